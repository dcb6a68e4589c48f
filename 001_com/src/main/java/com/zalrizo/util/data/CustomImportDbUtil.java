/*
 * Runs the DBUtil import with a caller-supplied ISQLTableImporter receiving the table data in
 * place of the default importer. initialize stores the importer and passes the temp path and main
 * alias to the base initialize as option strings. initializeImpl then installs a single
 * CustomImportCommand, whose executeImpl hands the stored importer to the SQLdbProcessor before
 * running the inherited import.
 */
package com.zalrizo.util.data;

import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.GlobalSystem;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Performs custom import of database data
 * using implementation of #ISQLTableImporter interface instead
 * of default table importer
 *
 *
 */
public class CustomImportDbUtil extends DBUtil { 
    private ISQLTableImporter importer;
    
    public final void initialize(final ISQLTableImporter _importer, String tempPath, String mainAlias) {
        importer = _importer;
        
        // importer is assigned first because initializeImpl throws BadConfigInfoException while it
        // is still null.
        initialize(new String[]{"-tempPath", tempPath, "-mainAlias", mainAlias, "-preservedTables", ""});
    }

    @Override
    protected IDBProcessor createDbProcessor(String jdbcUrl) throws SQLException, IOException {
        return new SQLdbProcessor(this, jdbcUrl, false);
    }

    @Override
    protected void initializeImpl() {
        if(importer == null)
            throw new BadConfigInfoException("Custom importer is not defined.");
        
        command_ = new CustomImportCommand();
        // there will be just one import command
        command_.initialize(this);
    }

    public static class CustomImportCommand extends ImportCommand {

        public String getName() {
            return "Custom import";
        }
        
        @Override
        public void executeImpl(IDBProcessor dbProcessor, String dbFullName)
                throws Exception {
            // Any other processor type gets no import; the database name is only logged as an
            // error.
            if(dbProcessor instanceof SQLdbProcessor) {
                ((SQLdbProcessor)dbProcessor).setImporter(((CustomImportDbUtil)dbUtil_).importer);
                super.executeImpl(dbProcessor, dbFullName);
            } else
                GlobalSystem.getLogFacility().error().write("Could not perform custom import for non SQL DB \"" + dbFullName + "\".");
        }
    }

}
