/*
 * Converts between CSV text and table data models and plugs that conversion into the resource
 * loader framework. The static csvToModel and modelToCsv methods do the parsing and writing with a
 * given CsvPreference and an optional ITableRowProcessor. The instance methods getModel and
 * getCsvString call them with the preference and processor this loader holds. initialize reads the
 * delimiter and processor class from the loader definition, so it must run before load or save for
 * those settings to apply. load decodes the provider's bytes into a string and parses it, and save
 * writes the model as CSV and hands the bytes to the provider.
 */
package com.zalrizo.util.resourceloader.tabledata;

import com.zalrizo.report.util.RPTWorkspaceResourceInfo;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.Pair;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.resourceloader.AbstractDataObjectLoader;
import com.zalrizo.util.resourceloader.DataResourceLoaderException;
import com.zalrizo.util.resourceloader.IDataResourceLoader;
import com.zalrizo.util.resourceloader.ILoadedResource;
import com.zalrizo.util.tabledata.ITableDataModel;
import com.zalrizo.util.tabledata.TableDataModel;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.supercsv.io.CsvListReader;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * <pre><code>&lt;TableDataLoader ... delimiter="," rowProcessor="processor class"/&gt;</code></pre>
 */
public class TableDataModelLoader extends AbstractDataObjectLoader< ITableDataModel, String, byte[] >{
    /**
     * The shorter csvToModel and modelToCsv overloads use this preference, and it is also the
     * starting value of csvPreference.
     */
    static final CsvPreference DEFAULT_CSV_PREF = CsvPreference.STANDARD_PREFERENCE;
    /**
     * In IOExceptions from both directions this is followed by the zero-based index of the
     * offending data row, not counting the header.
     */
    static final String WRONG_COLUMNS_NUMBER_MESSAGE = "Wrong columns number in row ";

    private static final String DELIMITER_ATTRIBUTE = "delimiter";
    private static final String ROW_PROCESSOR_ATTRIBUTE = "rowProcessor"; 
    
    /**
     * Replaced in initialize when a delimiter attribute is set, keeping the quote character and
     * line endings of the current preference.
     */
    private CsvPreference csvPreference = DEFAULT_CSV_PREF;
    // some kind of serializer/deserializer of value objects
    private ITableRowProcessor rowProcessor;

    
    @Override
    public void initialize( XMLData loaderDef ) {
        super.initialize( loaderDef );
        String delimiter = loaderDef.getAttributeStringValue( DELIMITER_ATTRIBUTE, null );
        if ( delimiter != null ) {
            if ( delimiter.length() > 1 ) {
                throw new IllegalArgumentException( "Wrong delimiter: '" + delimiter + "' specified in " + DELIMITER_ATTRIBUTE + ". Delimiter must be a single character." );
            }
            // Only the delimiter changes: for example ";" gives a preference that splits on
            // semicolons but still quotes and ends lines as before.
            this.csvPreference = new CsvPreference.Builder( csvPreference.getQuoteChar(), delimiter.charAt( 0 ), csvPreference.getEndOfLineSymbols() ).build();
        }

        String rowProcessorClass = loaderDef.getAttributeStringValue( ROW_PROCESSOR_ATTRIBUTE, null );
        if ( rowProcessorClass != null ) {
            ITableRowProcessor processor = ( ITableRowProcessor ) UtilityFunctions.instantiateObject( rowProcessorClass );
            // If the class name yields no instance, any processor set earlier stays in place.
            if ( processor != null ) {
                // The processor is initialized from the same loader definition, so its own
                // attributes sit on the same element.
                processor.initialize( loaderDef );
                setRowProcessor( processor );
            }
        }
    }
    
    /**
     * Uses no row processor, so every cell stays a String or null.
     */
    public static TableDataModel csvToModel( String csvContent ) throws IOException {
        return csvToModel( csvContent, DEFAULT_CSV_PREF, ( ITableRowProcessor ) null );
    }
    public static TableDataModel csvToModel( String csvContent, IFieldsMetaData typeData ) throws IOException {
        // With metadata, each cell is wrapped by a ValueWrappingProcessor; with null typeData the
        // rows stay as strings.
        return csvToModel( csvContent, DEFAULT_CSV_PREF, typeData != null ? new ValueWrappingProcessor( typeData ) : null );
    }
    public static TableDataModel csvToModel( String csvContent, ITableRowProcessor processor ) throws IOException {
        return csvToModel( csvContent, DEFAULT_CSV_PREF, processor );
    }
    
    public static TableDataModel csvToModel( String csvContent, CsvPreference preferences , ITableRowProcessor processor) throws IOException {
        // Null or blank content returns the shared empty model without parsing.
        if ( csvContent == null || csvContent.trim().isEmpty() ) {
            return TableDataModel.EMPTY_DATA_MODEL;
        }

        CsvListReader reader = null;
        StringReader sourceReader = null;
        try {
            sourceReader = new StringReader( csvContent );
            reader = new CsvListReader( sourceReader, preferences);
            // The first CSV line is taken as the header, and its length sets the column count
            // every later row is checked against.
            final String[] header = reader.getHeader( true );
            List<Object[]> rows = new ArrayList<Object[]>();
            final int columnCount = header.length;
            int rowIndex = 0;
            int columnDiff;
            List<String> row;
            while ( ( row = reader.read() ) != null ) {
                // Shorter rows are padded with nulls and longer rows are rejected: with a
                // three-column header, "a,b" becomes [a, b, null], while "a,b,c,d" as the first
                // data row fails with index 0.
                columnDiff = columnCount - row.size();
                if ( columnDiff < 0 ) {
                    throw new IOException( WRONG_COLUMNS_NUMBER_MESSAGE + rowIndex );

                } else if ( columnDiff > 0 ) {
                    for ( int i = 0; i < columnDiff; i++ ) {
                        row.add( null );
                    }
                }
                if ( processor != null ) {
                    // After padding, the row and the header passed here always have the same
                    // length.
                    rows.add( processor.processLoadingRow( row, header ).toArray() );

                } else {
                    rows.add( row.toArray() );
                }

                rowIndex++;
            }
            // The header is transformed only after all rows are read, so processLoadingRow always
            // gets the unprocessed column names.
            final String[] newHeader = processor != null ? processor.processLoadingHeader( header ) : header;
            return new TableDataModel( newHeader, rows );

        } finally {
            // Runs whether parsing finished or threw.
            if ( reader != null ) {
                reader.close();
            }
        }
    }
    public static String modelToCsv( ITableDataModel dtm ) throws IOException {
        return modelToCsv( dtm, DEFAULT_CSV_PREF, ( ITableRowProcessor ) null );
    }
    public static String modelToCsv( ITableDataModel dtm, ITableRowProcessor processor ) throws IOException {
        return modelToCsv( dtm, DEFAULT_CSV_PREF, processor );
    }
    public static String modelToCsv( ITableDataModel dtm, CsvPreference preferences, ITableRowProcessor processor ) throws IOException {
        // A model with no columns gives an empty string, without even a header line.
        if ( dtm.getColumnCount() == 0 ) {
            return "";
        }

        final int columns = dtm.getColumnCount();
        final int rows = dtm.getRowCount();

        CsvListWriter writer = null;
        StringWriter targetWriter = new StringWriter();

        try {
            writer = new CsvListWriter( targetWriter, preferences );
            final String[] header = new String[ columns ];
            for ( int i = 0; i < columns; i++ ) {
                header[ i ] = dtm.getColumnName( i );
            }

            // Only the written header goes through processSavingHeader; the rows below are
            // processed against the unprocessed header array.
            writer.writeHeader( processor != null ? processor.processSavingHeader( header ) : header );

            int j;
            for ( int i = 0; i < rows; i++ ) {
                List<Object> row = new ArrayList<Object>( columns );
                for ( j = 0; j < columns; j++ ) {
                    try {
                        // A row holding fewer values than the column count becomes an IOException
                        // naming its row index.
                        row.add( dtm.getValueAt( i, j ) );
                    } catch ( ArrayIndexOutOfBoundsException ex ) {
                        throw new IOException( WRONG_COLUMNS_NUMBER_MESSAGE + i, ex );
                    }
                }

                if ( processor != null ) {
                    row = processor.processSavingRow( row, header );
                }
                writer.write( row );
            }
        } finally {
            if ( writer != null ) {
                // Closing the writer flushes its output into targetWriter, so the string is read
                // only after this block.
                writer.close();
            }
        }
        return targetWriter.toString();
    }

    @Override
    public Pair< ITableDataModel, String > load( IDataResourceLoader< byte[] > provider, String resourceID ) throws DataResourceLoaderException {
        // The resource is looked up by this loader's resource type and the given ID.
        ILoadedResource< byte[] > ldResource = provider.loadResource( new RPTWorkspaceResourceInfo( getResourceType(), resourceID ) );
        // With no content, the pair still carries the file name but holds a null model.
        if ( ldResource.getContent() != null ) {
            final String csvData = UtilityFunctions.bytesToString( ldResource.getContent() );
            try {
                ITableDataModel tdm = getModel( csvData );
                return new Pair<ITableDataModel, String>( tdm, ldResource.getFullFileName() );
            } catch ( IOException e ) {
                // Parse failures, including wrong column counts, are rethrown as
                // DataResourceLoaderException.
                throw new DataResourceLoaderException( e );
            }
        }
        return new Pair<ITableDataModel, String>( null, ldResource.getFullFileName() );
    }

    @Override
    public String save( IDataResourceLoader< byte[] > provider, String resourceID, ITableDataModel object ) throws DataResourceLoaderException {
        final byte[] serialized;
        try {
            // Serializes with the same preference and processor that load uses, so a saved table
            // is read back with the same settings.
            serialized = UtilityFunctions.stringToBytes( getCsvString( object ) );
        } catch ( IOException e ) {
            throw new DataResourceLoaderException( "Can not save provided table data model", e );
        }
        // Returns the string the provider reports for the saved resource.
        return provider.saveResource( new RPTWorkspaceResourceInfo( getResourceType(), resourceID ), serialized );
    }

    /**
     * Subclasses can override these two conversions while load and save stay the same.
     */
    protected ITableDataModel getModel( String csvData ) throws IOException {
        return csvToModel( csvData, csvPreference, rowProcessor );
    }

    protected String getCsvString( ITableDataModel tdm ) throws IOException {
        return modelToCsv( tdm, csvPreference, rowProcessor );
    }
    
    protected void setRowProcessor( ITableRowProcessor rowProcessor ) {
        this.rowProcessor = rowProcessor;
    }
    protected ITableRowProcessor getRowProcessor() {
        return this.rowProcessor;
    }
}
