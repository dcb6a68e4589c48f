/*
 * Persists provider records into a SQL table through JDBC as a postprocessor. initialize(XMLData)
 * runs first: it reads the table, field and index settings and registers a console command that
 * toggles persisting. initialize with the record facility then opens a connection, creates the
 * table if absent and prepares one INSERT statement held in a shared Context. Each qualifying
 * record passed to process becomes an InsertQuery bound to that statement and is handed to the
 * configured query executor.
 */
package com.zalrizo.recorddata.postprocessor;

import com.zalrizo.recorddata.IRDProviderPostprocessor;
import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.recorddata.IRDRecordContext;
import com.zalrizo.recorddata.IRDRecordFacilityForProvider;
import com.zalrizo.recorddata.IRDRecordFieldChecker;
import com.zalrizo.report.persistence.RPTBasicSQLTable;
import com.zalrizo.report.persistence.query.IRPTReportPersistingQueryExecutor;
import com.zalrizo.report.persistence.query.RPTReportPersistingAbstractPreparedQuery;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.AutonomicCmdHandler;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IHiddenCmdHandler;
import com.zalrizo.util.IInitializable;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.data.Database;
import com.zalrizo.util.data.SQL;
import com.zalrizo.util.data.SQLdb;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;

import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Market data persistence engine.
 *
 * Store quotes data into database. Supports data persistence in SQL databases through JDBC.
 */
public class RDPersistRecordsPostprocessor implements IRDProviderPostprocessor, IInitializable {

    /**
     * One INSERT of a single record, reusing the prepared statement and column layout built once
     * by createContext.
     */
    private static class InsertQuery extends RPTReportPersistingAbstractPreparedQuery {

        /**
         * Parallel arrays per value kind: each record field index lines up with the SQL type at
         * the same position. stringPrecisions lines up with stringTypes.
         */
        private static class Context {

            private PreparedStatement statement;
            private int[] doubleIndices;
            private int[] nanosIndices;
            private int[] stringIndices;
            private int[] doubleTypes;
            private int[] nanosTypes;
            private int[] stringTypes;
            private int[] stringPrecisions;
            /**
             * Position of the "LastPx" column within the double-valued group, or -1 when that
             * group has no such column.
             */
            public int lastPxIndex_;
            /**
             * Record tags of every configured field in configuration order, used to decide whether
             * any persisted field changed.
             */
            public int[] tags_;

            private Context(PreparedStatement statement, int[] doubleIndices, int[] nanosIndices, int[] stringIndices, int[] doubleTypes, int[] nanosTypes, int[] stringTypes, int[] stringPrecisions) {
                this.statement = statement;
                this.doubleIndices = doubleIndices;
                this.nanosIndices = nanosIndices;
                this.stringIndices = stringIndices;
                this.doubleTypes = doubleTypes;
                this.nanosTypes = nanosTypes;
                this.stringTypes = stringTypes;
                this.stringPrecisions = stringPrecisions;
            }

        }

        /**
         * Sorts each configured field into one of three groups: numeric stored as a double,
         * numeric with a nanosecond representation, or string. It records the field's record index
         * and normalized SQL type for that group, then prepares an INSERT whose columns list all
         * doubles, then all nanos fields, then all strings.
         */
        public static <T> Context createContext(Connection connection, RPTBasicSQLTable<?> table, IRDRecordContext metadata, String[] fieldNames)
                throws SQLException
        {
            IntArrayList doubleIndexes = new IntArrayList();
            IntArrayList nanosIndexes = new IntArrayList();
            IntArrayList stringIndexes = new IntArrayList();
            IntArrayList doubleTypes = new IntArrayList();
            IntArrayList nanosTypes = new IntArrayList();
            IntArrayList stringTypes = new IntArrayList();
            IntArrayList stringPrecisions = new IntArrayList();
            List<String> doubleFieldNames = new ArrayList<String>();
            List<String> nanosFieldNames = new ArrayList<String>();
            List<String> stringFieldNames = new ArrayList<String>();
            IntArrayList tags = new IntArrayList();

            for (String fieldName : fieldNames) {
                int index = metadata.getFieldIndex(fieldName);
                String scrStringFieldName = SQL.adjustName(fieldName);
                tags.add(metadata.getFieldTagAt(index));
                if (metadata.isFieldNumericAt(index)) {
                    String fieldType = table.getSqlType(fieldName);
                    // Numeric fields whose record type has a nanosecond representation are bound
                    // as longs, not doubles.
                    if (Value.isNanosRepresentation(metadata.getFieldTypeAt(index))) {
                        nanosIndexes.add(index);
                        nanosFieldNames.add(scrStringFieldName);
                        nanosTypes.add(table.getDb().getNormalizedSqlType(fieldType));
                    } else {
                        doubleIndexes.add(index);
                        doubleFieldNames.add(scrStringFieldName);
                        doubleTypes.add(table.getDb().getNormalizedSqlType(fieldType));
                    }
                } else {
                    stringIndexes.add(index);
                    stringFieldNames.add(scrStringFieldName);
                    String fieldType = table.getSqlType(fieldName);
                    stringTypes.add(table.getDb().getNormalizedSqlType(fieldType));
                    // Only string columns carry a precision taken from their SQL type.
                    stringPrecisions.add(SQL.getTypePrecision(fieldType));
                }
            }
            // Every field lands in exactly one group, so one placeholder per configured field
            // matches the column count.
            String[] params = new String[fieldNames.length];
            Arrays.fill(params, "?");

            // Column order here must match the order the value arrays are grouped in InsertQuery:
            // doubles, nanos, then strings.
            String statement = table.makeINSERT_INTO(
                    UtilityFunctions.uniteArrays(
                            UtilityFunctions.uniteArrays(
                                    doubleFieldNames.toArray(new String[doubleFieldNames.size()]),
                                    nanosFieldNames.toArray(new String[nanosFieldNames.size()])),
                            stringFieldNames.toArray(new String[stringFieldNames.size()])),
                    params);

            Context context = new Context(
                    connection.prepareStatement(statement),
                    doubleIndexes.toArray(),
                    nanosIndexes.toArray(),
                    stringIndexes.toArray(),
                    doubleTypes.toArray(),
                    nanosTypes.toArray(),
                    stringTypes.toArray(),
                    stringPrecisions.toArray());
            context.lastPxIndex_ = doubleFieldNames.indexOf("LastPx");
            context.tags_ = tags.toArray();
            return context;
        }

        /**
         * Reads the current record values into three arrays by the Context's stored indices. The
         * array order must stay aligned with the INSERT column order.
         */
        public InsertQuery(RPTBasicSQLTable table, Context context, IRPTRecord record) {
            super(table, context.statement);
            setFieldTypes(context.doubleTypes, context.nanosTypes, context.stringTypes, context.stringPrecisions);

            double[] dArray = new double[context.doubleIndices.length];
            long[] lArray = new long[context.nanosIndices.length];
            String[] sArray = new String[context.stringIndices.length];

            for (int i = 0; i < dArray.length; i++) {
                dArray[i] = record.getNumericFieldValueAt(context.doubleIndices[i]);
            }
            for (int i = 0; i < lArray.length; i++) {
                lArray[i] = record.getNanosSinceEpochAt(context.nanosIndices[i]);
            }
            for (int i = 0; i < sArray.length; i++) {
                sArray[i] = record.getStringFieldValueAt(context.stringIndices[i]);
            }
            setFieldValues(dArray, lArray, sArray);
        }
    }

    /**
     * SQL table built from the record metadata for the configured fields. When it creates the
     * table, it also adds the configured single-column indexes.
     */
    private static class Table extends RPTBasicSQLTable {

        private final String[] indexFields2;

        public Table(SQLdb db, Connection connection, String tableName, IRDRecordContext metadata, String[] fieldNames, String[] indexFields)
                throws SQLException
        {
            super(db, connection, tableName, true);
            indexFields2 = indexFields;
            initialize(RPTUtilityFunctions.createMetaData(metadata), fieldNames, null, null);
        }

        /**
         * Each index is named after the table and its column, so table "Quotes" with index field
         * "Symbol" gets "Quotes_Symbol".
         */
        @Override
        public void create() throws SQLException {
            super.create();
            for (String indexField : indexFields2) {
                createIndex(name() + '_' + indexField , new String[] {indexField});
            }
        }

    }

    /**
     * Hidden console command "enableMarketDataPersister" that flips the enabled flag of the
     * enclosing postprocessor.
     */
    private class EnableCommandHandler extends AutonomicCmdHandler implements IHiddenCmdHandler {

        private EnableCommandHandler() {
            super("enableMarketDataPersister", null, null);
        }

        @Override
        public int commandEntered(Writer writer, String str, String[] args) throws IllegalArgumentException {
            // No argument enables. Otherwise only "true", in any case, enables, and any other word
            // such as "yes" or "false" disables.
            boolean enabled = (args.length == 0 || Boolean.parseBoolean(args[0]));
            RDPersistRecordsPostprocessor.this.enabled = enabled;
            if (enabled) {
                UtilityFunctions.writeln(writer, "Market data persister enabled");
            } else {
                UtilityFunctions.writeln(writer, "Market data persister disabled");
            }
            return 0;
        }

    }

    private IRPTReportPersistingQueryExecutor queryExecutor;

    /**
     * Checked at the start of every process call, so turning it off stops writes without releasing
     * the connection or statement.
     */
    private boolean          enabled = true;
    private String           dbAlias;
    private String           tableName;
    private String[]         fieldNames;
    private String[]         indexNames;
    private boolean          clearLastPxForQuotes;
    /**
     * Null when no names are configured, which lets records of every name be persisted.
     */
    private Set<String>      recordNamesToPersist;

    private Table table;
    private InsertQuery.Context insertContext;

    @Override
    public void initialize(XMLData xmlData) {
        final XMLData[] executors = xmlData.getChildrenByTagName("QueryExecutor");
        // Exactly one QueryExecutor child is required. None, or more than one, throws
        // IllegalStateException before any other setting is read.
        if (executors.length != 1) {
            throw new IllegalStateException("QueryExecutor section should be defined for postprocessor");
        }
        queryExecutor = (IRPTReportPersistingQueryExecutor) UtilityFunctions.instantiateObject(executors[0]);

        enabled = xmlData.getAttributeBooleanValue("enabled", enabled);
        dbAlias = xmlData.getAttributeStringValue("dbAlias");
        tableName = xmlData.getAttributeStringValue("tableName");
        fieldNames = xmlData.getAttributeArrayValue("fields");
        indexNames = xmlData.getAttributeArrayValue("indices");
        clearLastPxForQuotes = xmlData.getAttributeBooleanValue("clearLastPxForQuotes", false);
        final String[] recordNames = xmlData.getAttributeArrayValue("recordNamesToPersist", EmptyArrays.STRING_ARRAY);
        // An empty list leaves the filter null rather than an empty set, which would block every
        // record.
        if (recordNames.length > 0) {
            recordNamesToPersist = new HashSet<String>(Arrays.asList(recordNames));
        }

        // The command is registered on each call, so each configured instance adds its own
        // handler.
        GlobalSystem.getCmdInterpreter().registerCmdHandler(new EnableCommandHandler());
    }

    @Override
    public void initialize(IRDRecordFacilityForProvider recordFacility) {
        // Must follow initialize(XMLData), which supplies dbAlias, tableName, fieldNames and
        // indexNames.
        try {
            IRDRecordContext metadata = recordFacility.getContext();
            SQLdb db = Database.getFailoverDB(dbAlias);
            Connection connection = db.createConnection();
            table = new Table(db, connection, tableName, metadata, fieldNames, indexNames);
            if (!table.exists()) {
                table.create();
            }
            insertContext = InsertQuery.createContext(connection, table, metadata, fieldNames);
        } catch (SQLException e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
    }

    @Override
    public void process(IRDRecord record, IRDRecordFieldChecker changedChecker) {
        // Skips work when persisting is switched off or when the statement could not be prepared
        // during initialization.
        if (!enabled || insertContext == null) {
            return;
        }
        // Records with no positive timestamp, and updates that touched none of the persisted
        // fields, produce no row.
        if (record.getTimestamp() > 0 && !allTagsUnchanged(changedChecker)) {

            // When a name filter is configured, records outside it are dropped after the change
            // check.
            if (null != recordNamesToPersist && !recordNamesToPersist.contains(record.getName())) return;

            InsertQuery query = new InsertQuery(table, insertContext, record);
            // When configured, the LastPx column is written as NaN whenever record field tag 1000
            // was not updated in this change.
            if (clearLastPxForQuotes && !record.isFieldUpdated(1000)) {
                query.getNumericFieldValues()[insertContext.lastPxIndex_] = Double.NaN;
            }
            queryExecutor.execute(Collections.singletonList(query));
        }
    }

    /**
     * True only when none of the persisted fields' tags changed. With no configured fields it
     * returns true, so nothing is ever written.
     */
    private boolean allTagsUnchanged(IRDRecordFieldChecker changedChecker) {
        for (int tag : insertContext.tags_) {
            if (changedChecker.hasFieldChanged(tag)) return false;
        }
        return true;
    }

}
