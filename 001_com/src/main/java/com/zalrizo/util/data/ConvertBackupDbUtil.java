/*
 * Turns database backups into delimited text files, one per table, by running CustomImportDbUtil
 * over a folder of backup data and feeding it a SQLTableToTextImporter that writes what it
 * receives. main reads the command-line options and calls startConverting, which checks the option
 * combination and calls processInput once for a plain folder or a single .zip, or once per .zip
 * found in a folder. For a zip, processInput unpacks it into a fresh sibling folder, runs the
 * import on that folder and then deletes it. The importer writes a header line of column names
 * followed by one line per row, optionally limited to chosen tables and columns, with a date
 * prefix taken from the zip name.
 */
package com.zalrizo.util.data;

import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.CmdArgParser;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.BitSet;

/**
 * This utility can be used to convert zipped backup files
 * into text format. Using this util you can extract separate tables 
 * from a backup to separate txt file with custom column delimiter.
 * 
 * <p> This class is wrapper around {@link CustomImportDbUtil}.
 * Input folder is passed to CustomImportDbUtil as a <tt>tempPath</tt> parameter.
 * Tables are written through an implementation of the
 * {@link ISQLTableImporter SQL importer interface}.
 * 
 * 
 */
public class ConvertBackupDbUtil {
    /**
     * Default column delimiter; it is written before every column name or value and once more at
     * the end of each line, so a two-column row a,b comes out as |\t|a|\t|b|\t|.
     */
    public static final String TEXT_COLUMN_DELIMITER = "|\t|";
    public static final Charset DFLT_CHARSET = StandardCharsets.UTF_8;
    
    private static final String TXT_EXTENSION = ".txt";

    /**
     * Option names read by CmdArgParser in main; zip and appendDate are flags, the rest take
     * values.
     */
    private static final String INPUT_FOLDER_OPTION = "inputFolder";
    private static final String OUTPUT_FOLDER_OPTION = "outputFolder";
    private static final String TABLE_NAMES_OPTION = "tableNames";
    private static final String COLUMN_NAMES_OPTION = "columnNames";
    private static final String DELIMITER_OPTION = "delimiter";
    private static final String APPEND_DATE_OPTION = "appendDate";
    private static final String ZIP_OPTION = "zip";
    public static final String ZIP_EXT = ".zip";
    
    /**
     * Per-table state lives in writer and selectedColumns, which onImportStarted creates and
     * onImportFinished clears, so one instance can serve table after table.
     */
    private static class SQLTableToTextImporter implements ISQLTableImporter {
        private String outputFolder;
        private String datePrefix;
        private BufferedWriter writer;
        private String delimiter;
        private String[] tableNames;
        private String[] columnNames;
        private BitSet selectedColumns;
        
        public SQLTableToTextImporter(final String _outputFolder, final String _datePrefix, final String _delimiter, 
                final String _tableNames, final String _columnNames) {
            outputFolder = _outputFolder;
            datePrefix = _datePrefix;
            delimiter = _delimiter;
            // Comma-separated filters are split into tokens; a missing or empty list becomes null,
            // which the callbacks read as taking everything.
            tableNames = _tableNames != null && _tableNames.length() > 0 
                    ? UtilityFunctions.getTokens(_tableNames, ",", true, true) 
                    : EmptyArrays.STRING_ARRAY;
            if(tableNames.length == 0)
                tableNames = null;
            
            columnNames = _columnNames != null && _columnNames.length() > 0
                    ? UtilityFunctions.getTokens(_columnNames, ",", true, true) 
                    : EmptyArrays.STRING_ARRAY;
            if(columnNames.length == 0)
                columnNames = null;
        }
        
        @Override
        public boolean onImportStarted(final String tableName) throws Exception {
            // Tables not matched by the filter return false and open no file; writer then stays
            // null, as onImportFinished or the constructor left it, so the writing callbacks do
            // nothing if they are still called.
            if(tableNames != null && UtilityFunctions.indexOfInTemplateArray(tableName, tableNames, true) <= -1) {
                return false;
            }
            // The file name is the optional date prefix plus the table name, so prefix pre_ and
            // table ORDERS give pre_ORDERS.txt in outputFolder; an existing file of that name is
            // truncated and overwritten.
            String fileName = (datePrefix != null ? datePrefix : "") + tableName + TXT_EXTENSION;
            writer = Files.newBufferedWriter(Paths.get(outputFolder, fileName), ConvertBackupDbUtil.DFLT_CHARSET);
            
            // A fresh BitSet per table, filled by onColumnMetaData, records which column indexes
            // passed the column filter; it stays null when all columns are wanted.
            if(columnNames != null)
                selectedColumns = new BitSet();
            
            return true;
        }

        @Override
        public void onFormatDataStarted(String tableName) throws Exception {
            
        }

        @Override
        public void onColumnMetaData(final int columnIndex, final String columnName, final String typeName, final Long size,
                final Integer precision, final Integer scale, boolean nullable) throws Exception {
            
            // Builds the header line: each selected column name is preceded by the delimiter and
            // its index is marked so onCellData skips the same columns in the rows, which means
            // metadata must arrive before any cell data.
            if(writer != null) {
                boolean selectedColumn = false;
                if(columnNames == null)
                    selectedColumn = true;
                else if(UtilityFunctions.indexOfInTemplateArray(columnName, columnNames, true) > -1) {
                    selectedColumn = true;
                    selectedColumns.set(columnIndex);
                }
                
                if(selectedColumn) {
                    writer.write(delimiter);
                    writer.write(columnName);
                }
            }
        }

        @Override
        public void onPrimaryKeyMetaData(String primaryKeyName, String[] primaryKeyColumns) throws Exception {
            
        }

        @Override
        public void onIndexMetaData(final String indexName, final String[] indexColumns, final boolean indexUnique)
                throws Exception {
            
        }

        /**
         * Ends the header line with a trailing delimiter, giving it the same shape as the data
         * lines.
         */
        @Override
        public void onFormatDataFinished() throws Exception {
            if(writer != null) {
                writer.write(delimiter);
                writer.newLine();
            }
        }

        @Override
        public void onTableDataStarted() throws Exception {
            
        }

        @Override
        public void onRowDataStarted() throws Exception {
            
        }

        @Override
        public void onCellData(final int columnIndex, final int sqlTypeIndex, Object cellValue) throws Exception {
            // A cell is written only when no column filter is set or its index was marked during
            // metadata; a null value is written as the text null, so it cannot be told apart from
            // a string holding that word.
            if(writer != null && (selectedColumns == null || selectedColumns.get(columnIndex))) {
                writer.write(delimiter);
                writer.write(cellValue == null ? "null" : cellValue.toString());
            }
        }

        /**
         * Closes each data line with the trailing delimiter and the platform line separator from
         * newLine.
         */
        @Override
        public void onRowDataFinished() throws Exception {
            if(writer != null) {
                writer.write(delimiter);
                writer.newLine();
            }
        }

        @Override
        public void onTableDataFinished() throws Exception {
            
        }

        /**
         * Closing the writer flushes the table's file; resetting both fields gives the next
         * onImportStarted a clean start and keeps a rejected table from writing into the previous
         * file.
         */
        @Override
        public void onImportFinished() throws Exception {
            selectedColumns = null;
            if(writer != null)
                writer.close();
            writer = null;
        }
    }

    /**
     * Logs the raw arguments, then reads options with defaults: input from admin/temp, no output
     * folder, the default delimiter, and empty table and column lists, which the importer treats
     * as no filter.
     */
    public static void main(String[] args) throws Exception {
        GlobalSystem.setGlobalNameSpace("");
        GlobalSystem.getLogFacility().debug().write("\n\n\n");
        
        for(String arg : args)
            GlobalSystem.getLogFacility().debug().write(arg);

        GlobalSystem.getLogFacility().debug().write("\n\n\n");
        
        CmdArgParser argParser = new CmdArgParser(args);
        String inputFolder = argParser.getOptionValue(INPUT_FOLDER_OPTION, "admin/temp");
        boolean zip = argParser.isOptionSet(ZIP_OPTION);
        String outputFolder = argParser.getOptionValue(OUTPUT_FOLDER_OPTION, null);
        String delimiter = argParser.getOptionValue(DELIMITER_OPTION, TEXT_COLUMN_DELIMITER);
        boolean appendDate = argParser.isOptionSet(APPEND_DATE_OPTION);
        String tableNames = argParser.getOptionValue(TABLE_NAMES_OPTION, "");
        String columnNames = argParser.getOptionValue(COLUMN_NAMES_OPTION, "");

        startConverting(inputFolder, zip, outputFolder, delimiter, appendDate, tableNames, columnNames);
    }
    
    public static void startConverting(String input, boolean zip, String outputFolder, String delimiter,
            final boolean appendDate, final String tableNames, final String columnNames) 
                    throws Exception {
        // Input counts as zip when its name ends in .zip or when the zip flag is set; with the
        // flag, the input is a folder to scan for .zip files, as the branch below shows.
        boolean checkedZip = input.endsWith(ZIP_EXT) || zip;
        
        // The date prefix is cut from the zip file name, so plain folder input has no source for
        // it and is rejected up front.
        if(appendDate && !checkedZip)
            throw new BadConfigInfoException("appendDate option is applicable only in case of zip input.");
        
        // A plain folder gets its text files written back into itself; a zip's unpacked folder is
        // deleted afterwards, so zip input needs an explicit output folder.
        if(outputFolder == null) {
            if(checkedZip) {
                throw new BadConfigInfoException("outputFolder is required in case of input from zip.");
            }
            outputFolder = input;
        }
        
        if(zip) {
            String inputFolder = input;
            File[] zipFiles = new File(inputFolder).listFiles(new FilenameFilter() {
                
                @Override
                public boolean accept(final File dir, final String name) {
                    return name.endsWith(ZIP_EXT);
                }
            });
            
            // listFiles returns null when the path is not a readable directory; that case and an
            // empty listing both end the run with an error.
            if(zipFiles == null || zipFiles.length == 0)
                throw new BadConfigInfoException("Could not find any *" + ZIP_EXT + " in " + inputFolder);
            
            for(File zipFile : zipFiles) {
                processInput(zipFile.getPath(), true, appendDate, delimiter, tableNames, columnNames, outputFolder);
            }
        } else
            processInput(input, checkedZip, appendDate, delimiter, tableNames, columnNames, outputFolder);
    }
    
    private static void processInput(String input, final boolean zip, final boolean appendDate, final String delimiter, 
            final String tableNames, final String columnNames, final String outputFolder) throws IOException {
        GlobalSystem.getLogFacility().debug().write("Started processing " + input);
        
        File f = new File(input);
        String datePrefix = null;
        
        if(appendDate && zip) {
            // Takes the first 18 characters, the length of the pattern yyyyMMdd[HH-mm-ss], and
            // appends an underscore; a shorter file name raises IndexOutOfBoundsException, which
            // is reported as a configuration error.
            try {
                // the zip file name starts with its date
                datePrefix = f.getName().substring(0, "yyyyMMdd[HH-mm-ss]".length()) + "_";
            } catch(IndexOutOfBoundsException e) {
                throw new BadConfigInfoException("Could not extract date from filename '" + f.getName() + "': "
                        + e.getMessage());
            }
        }
        
        if(zip) {
            String zipPath = new File(f.getAbsolutePath()).getAbsolutePath();
            // The unzip folder sits next to the zip and is named after it without the extension;
            // if that name exists, _1, _2 and so on are tried until one is free, so backup.zip
            // with backup and backup_1 present unpacks into backup_2.
            String directoryPath = zipPath.substring(0, zipPath.lastIndexOf(ZIP_EXT));
            f = new File(directoryPath);
            int count = 0;
            while(f.exists())
                f = new File(directoryPath + "_" + ++count);

            // From here on, input names the unpacked folder, which the import reads as its temp
            // path.
            input = f.getAbsolutePath();

            GlobalSystem.getLogFacility().debug().write("Creating temporary folder for unzipped files " + input);
            f.mkdirs();
            UtilityFunctions.unZipFile(zipPath, f.getAbsolutePath());
        }
        
        File f2 = new File(outputFolder);
        // The output folder is created on demand, including any missing parent folders.
        if(!f2.exists()) {
            GlobalSystem.getLogFacility().debug().write("Creating output folder " + f2.getAbsolutePath());
            f2.mkdirs();
        }
        
        CustomImportDbUtil util = new CustomImportDbUtil();
        
        // The unpacked or given folder is passed as CustomImportDbUtil's temp path with an empty
        // main alias, and execute runs the import through the text importer.
        util.initialize(new SQLTableToTextImporter(outputFolder, datePrefix, delimiter, tableNames, columnNames), input, "");
        util.getCommand().execute();
        
        // Deletes each direct entry of the unpacked folder, then the folder itself.
        if(zip) {
            GlobalSystem.getLogFacility().debug().write("Removing temporary folder for unzipped files " + input);
            File[] tempFiles = f.listFiles();
            if(tempFiles != null)
                for(File file : tempFiles) {
                    file.delete();
                }
            f.delete();
        }

    }

}
