/*
 * Extends tree persisting with node records, written to a separate table with one row per record
 * that carries node id, record id and record index. applySpec splits the spec's record fields into
 * numeric, nanosecond and string groups. initializeDatabaseTables uses those groups, so it must
 * run after applySpec, and it prepares the table, an insert statement and a delete statement. Each
 * node update then deletes a node's records or inserts its newest record. Insertion happens only
 * if the cache of last persisted indexes shows that record is missing. The database reader fills
 * the same cache when a tree is loaded back.
 */
package com.zalrizo.report.tree.persistence.records;

import com.zalrizo.report.persistence.RPTBasicSQLTable;
import com.zalrizo.report.persistence.query.IRPTReportPersistingMergeableQuery;
import com.zalrizo.report.persistence.query.IRPTReportPersistingQuery;
import com.zalrizo.report.persistence.query.RPTReportPersistingAbstractPreparedQuery;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.tree.IRPTNodeUpdate;
import com.zalrizo.report.tree.RPTNodeWithRecords;
import com.zalrizo.report.tree.persistence.RPTTreePersistingElement;
import com.zalrizo.report.tree.persistence.RPTTreePersistingUtilities;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.data.SQL;
import com.zalrizo.util.data.SQLTable;
import com.zalrizo.util.map.LongToIntHashMap;
import com.zalrizo.util.value.Value;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RPTTreeWithRecordsPersistingElement<Spec extends RPTTreeWithRecordsPersistingElementSpec> extends RPTTreePersistingElement<Spec> {
    /**
     * Read once when the class loads; only the value 'true', in any letter case, turns on the gap
     * reports in onPersistRecord.
     */
    private static final boolean recordsConsistencyChecks = Boolean.getBoolean("RPTTreePersister.performRecordsConsistencyChecks");

    protected RPTBasicSQLTable recordTable_;

    /**
     * Shared by all insert queries of this element; it holds the prepared insert statement and the
     * field layout resolved on first use.
     */
    private InsertRecordQuery.Context insertQueryContext;
    /**
     * Holds the statement from DeleteAllRecordsQuery.createPreparedStatement, which
     * createDeleteAllRecordsQuery passes to every delete query.
     */
    private PreparedStatement insertStatement;

    // Preprocessed data from the Spec
    private String recordFieldNames[];
    /**
     * Parallel to recordFieldNames: entry i tells whether field i has a numeric, or a nanosecond,
     * representation according to its Value type.
     */
    private boolean[] numericRecordFields;
    private boolean[] nanosRecordFields;

    // Cache for last persisted record indexes
    private LongToIntHashMap lastPersistedIndexes = new LongToIntHashMap();


    /**
     * The flag arrays are sized by the type array while createContext walks the name array, so the
     * spec must return as many types as names.
     */
    protected void applySpec(Spec spec) {
        super.applySpec(spec);

        recordFieldNames = spec.getRecordFieldsToPersist();
        int[] recordFieldTypes = spec.getRecordFieldTypes();

        numericRecordFields = new boolean[recordFieldTypes.length];
        nanosRecordFields = new boolean[recordFieldTypes.length];

        for (int i = 0; i < recordFieldTypes.length; i++) {
            numericRecordFields[i] = Value.canHaveNumericRepresentation(recordFieldTypes[i]);
            nanosRecordFields[i] = Value.isNanosRepresentation(recordFieldTypes[i]);
        }
    }

    protected void persistNodeUpdate(IRPTNodeUpdate nodeUpdate, int updateType) throws SQLException {
        super.persistNodeUpdate(nodeUpdate, updateType);
        persistNodeRecordsUpdate(nodeUpdate, updateType);
    }

    /**
     * The update type selects the action: 1 deletes the node's records, 3 (a move) is only logged,
     * and any other type inserts the newest record.
     */
    protected void persistNodeRecordsUpdate(IRPTNodeUpdate nodeUpdate, int updateType) {
        RPTNodeWithRecords node = (RPTNodeWithRecords) nodeUpdate.getSourceNode();
        long nodeId = node.getIdentifier();

        if (updateType == 1) {
            // Node deletion
            lastPersistedIndexes.remove(nodeId);

            // The delete is issued only when the node holds records; the cache entry is dropped
            // either way, so a later node with the same id counts as having nothing persisted.
            if (node.getRecordCount() > 0) {
                executeQuery(createDeleteAllRecordsQuery(nodeUpdate));
            }
        } else if (updateType == 3) {
            // Node move
            GlobalSystem.getLogFacility().error().write("Move action is not supported for persisting " + nodeUpdate, new Exception());
        } else {
            // Only the newest record is inserted per update. Example: 3 records with cached index
            // 1 insert index 2; with cached index 0 index 2 is also inserted, and with checks on
            // the skipped index 1 is reported.
            int lastRecordIndex = node.getRecordCount() - 1;
            if (lastRecordIndex >= 0 && !isRecordPersisted(nodeId, lastRecordIndex)) {
                onPersistRecord(nodeId, lastRecordIndex);
                executeQuery(createInsertRecordQuery(node, lastRecordIndex));
            }
        }
    }

    /**
     * Integer.MIN_VALUE from the map means no entry for this node. Example: cached 4 makes indexes
     * 0 to 4 persisted and 5 not.
     */
    private boolean isRecordPersisted(long nodeId, int idx) {
        int val = lastPersistedIndexes.get(nodeId);
        return (val != Integer.MIN_VALUE) && (val >= idx);
    }

    /**
     * Called for each record inserted here and, from RPTTreeWithRecordsElementFromDBCreator, for
     * each restored row; it always overwrites the cached index, even with a smaller one.
     */
    void onPersistRecord(long nodeId, int idx) {
        int prev = lastPersistedIndexes.put(nodeId, idx);

        if (!recordsConsistencyChecks) return;

        // A missing entry counts as index -1, so a node's first record is expected at index 0.
        if (prev == Integer.MIN_VALUE) prev = -1;

        // Example: previous 2 and new 5 report records #3 till #4 as not persisted, while the
        // cache still moves to 5.
        if (prev + 1 != idx) {
            // We're missing something.
            reportMissingRecords(nodeId, prev + 1, idx);
        }
    }

    private static void reportMissingRecords(long nodeId, int fromIdx, int tillIdx) {
        String msg = String.format("Records for node=%d from #%d till #%d were not persisted", nodeId, fromIdx, tillIdx - 1);
        GlobalSystem.getLogFacility().error().write(new Exception(msg));
    }

    protected IRPTReportPersistingQuery createDeleteAllRecordsQuery(IRPTNodeUpdate nodeUpdate) {
        RPTNodeWithRecords node = (RPTNodeWithRecords) nodeUpdate.getSourceNode();
        return new DeleteAllRecordsQuery(insertStatement, node.getIdentifier());
    }

    /**
     * The record's values are read when the query is constructed, not when it executes.
     */
    protected IRPTReportPersistingQuery createInsertRecordQuery(RPTNodeWithRecords node, int idx) {
        return new InsertRecordQuery(recordTable_, insertQueryContext, node, idx);
    }

    protected void initializeDatabaseTables() throws SQLException {
        super.initializeDatabaseTables();
        recordTable_ = createRecordsTable();
        // With clearing requested, an existing table is dropped and recreated below; otherwise an
        // existing table is only checked against the expected structure.
        if (spec_.isClearTablesBeforePersisting() && db_.tableExists(recordTable_.name())) {
            recordTable_.drop();
        }
        if (!db_.tableExists(recordTable_.name())) {
            recordTable_.create();
            recordTable_.createPrimaryKey();
        } else {
            recordTable_.checkStructure();
        }

        // Both statements are prepared for the table set up above, and createContext needs the
        // flag arrays filled by applySpec.
        insertQueryContext = InsertRecordQuery.createContext(connection_, recordTable_, recordFieldNames, numericRecordFields, nanosRecordFields);
        insertStatement = DeleteAllRecordsQuery.createPreparedStatement(connection_, recordTable_);
    }

    protected RPTBasicSQLTable createRecordsTable() throws SQLException {
        return new RPTNodeRecordsSQLTable(db_, (RPTTreeWithRecordsPersistingElementSpec) spec_);
    }

    /**
     * Reuses the base class's node delete query with the records-table statement; it overrides
     * only the reported record id.
     */
    protected static class DeleteAllRecordsQuery extends RPTTreePersistingElement.DeleteQuery {

        public DeleteAllRecordsQuery(PreparedStatement statement, long nodeId) {
            super(statement, nodeId);
        }

        /**
         * -1 stands for all records of the node, next to the node/index ids of insert queries;
         * node 42 gives "42/-1".
         */
        public Object getRecordId() {
            return nodeId_ + "/-1";
        }
    }

    /**
     * Inserts one record row: numeric, nanosecond and string values go through the base class, and
     * fillParameters appends the three key columns.
     */
    protected final static class InsertRecordQuery extends RPTReportPersistingAbstractPreparedQuery implements IRPTReportPersistingMergeableQuery {
        /**
         * Insert state for one table: the prepared statement and the field names per group in
         * column order, plus, after initialize, each field's index in the record context and its
         * SQL type.
         */
        public static class Context {

            private PreparedStatement statement;
            private String[] numericFieldNames;
            private String[] nanosFieldNames;
            private String[] stringFieldNames;
            private boolean initialized = false;
            private int[] numericFieldIndexes;
            private int[] nanosFieldIndexes;
            private int[] stringFieldIndexes;
            private int[] stringFieldTypes;
            private int[] numericFieldTypes;
            private int[] nanosFieldTypes;
            private int[] stringFieldPrecisions;

            public Context(PreparedStatement statement, List<String> numericNames, List<String> nanosNames, List<String> stringNames) {
                this.statement = statement;
                this.numericFieldNames = numericNames.toArray(new String[numericNames.size()]);
                this.nanosFieldNames = nanosNames.toArray(new String[nanosNames.size()]);
                this.stringFieldNames = stringNames.toArray(new String[stringNames.size()]);
            }

            public boolean isInitialized() {
                return initialized;
            }

            /**
             * Indexes are resolved once, from the context of the first record inserted, and reused
             * for every later record, so all records must share that field layout.
             */
            public void initialize(IRPTRecordContext context, RPTBasicSQLTable<?> table) {
                numericFieldIndexes = new int[numericFieldNames.length];
                numericFieldTypes = new int[numericFieldNames.length];
                for (int i = 0; i < numericFieldIndexes.length; i++) {
                    String fieldName = numericFieldNames[i];
                    numericFieldIndexes[i] = context.getFieldIndex(fieldName);
                    String sqlTypeName = table.getSqlType(fieldName);
                    int type = table.getDb().getNormalizedSqlType(sqlTypeName);
                    numericFieldTypes[i] = type;
                }
                nanosFieldIndexes = new int[nanosFieldNames.length];
                nanosFieldTypes = new int[nanosFieldNames.length];
                for (int i = 0; i < nanosFieldIndexes.length; i++) {
                    String fieldName = nanosFieldNames[i];
                    nanosFieldIndexes[i] = context.getFieldIndex(fieldName);
                    String sqlTypeName = table.getSqlType(fieldName);
                    int type = table.getDb().getNormalizedSqlType(sqlTypeName);
                    nanosFieldTypes[i] = type;
                }
                stringFieldIndexes = new int[stringFieldNames.length];
                stringFieldTypes = new int[stringFieldNames.length];
                stringFieldPrecisions = new int[stringFieldNames.length];
                for (int i = 0; i < stringFieldIndexes.length; i++) {
                    String fieldName = stringFieldNames[i];
                    stringFieldIndexes[i] = context.getFieldIndex(fieldName);
                    String sqlTypeName = table.getSqlType(fieldName);
                    int type = table.getDb().getNormalizedSqlType(sqlTypeName);
                    stringFieldTypes[i] = type;
                    // String columns also keep the precision that SQL.getTypePrecision reads from
                    // the column's type name.
                    stringFieldPrecisions[i] = SQL.getTypePrecision(sqlTypeName);
                }
                this.initialized = true;
            }

            /**
             * Values come out in numericFieldNames order, which is the column order of the insert
             * statement; the nanos and string getters follow the same rule.
             */
            public double[] getNumericFieldValues(IRPTRecord record) {
                double[] numericFieldValues = new double[numericFieldIndexes.length];
                for (int i = 0; i < numericFieldIndexes.length; i++) {
                    numericFieldValues[i] = record.getNumericFieldValueAt(numericFieldIndexes[i]);
                }
                return numericFieldValues;
            }

            public long[] getNanosFieldValues(IRPTRecord record) {
                long[] nanosFieldValues = new long[nanosFieldIndexes.length];
                for (int i = 0; i < nanosFieldIndexes.length; i++) {
                    nanosFieldValues[i] = record.getNanosSinceEpochAt(nanosFieldIndexes[i]);
                }
                return nanosFieldValues;
            }

            public String[] getStringFieldValues(IRPTRecord record) {
                String[] stringFieldValues = new String[stringFieldIndexes.length];
                for (int i = 0; i < stringFieldIndexes.length; i++) {
                    stringFieldValues[i] = record.getStringFieldValueAt(stringFieldIndexes[i]);
                }
                return stringFieldValues;
            }
        }

        /**
         * Splits the field names into the three groups Context fills in the same order, then
         * passes the column names and one '?' per column to makeINSERT_INTO and prepares the
         * result.
         */
        public static Context createContext(Connection connection, SQLTable table, String[] recordFieldNames, boolean[] recordFieldNumeric, boolean[] recordFieldNanos) throws SQLException {
            int count = recordFieldNames.length;
            List<String> numericNames = new ArrayList<String>();
            List<String> nanosNames = new ArrayList<String>();
            List<String> stringNames = new ArrayList<String>();

            // Record columns come grouped numeric, nanosecond, string, followed by the three key
            // columns; each field lands in exactly one group, so the groups fill slots 0 to
            // count-1. Example: A numeric, T nanos, S string, B numeric give A, B, T, S, NODE_ID,
            // RECORD_ID, RECORD_INDEX.
            String[] dbFieldNames = new String[count + 3];
            int fieldNameIndex = 0;
            // Numeric fields
            for (int i = 0; i < count; i++) {
                if (recordFieldNumeric[i] && !recordFieldNanos[i]) {
                    numericNames.add(recordFieldNames[i]);
                    String dbFieldId = RPTTreePersistingUtilities.convertFieldIdIntoDBFieldId(recordFieldNames[i]);
                    dbFieldNames[fieldNameIndex++] = dbFieldId;
                }
            }
            // Date/time fields
            for (int i = 0; i < count; i++) {
                // A field flagged nanos but not numeric is not taken here; it falls into the
                // string group below.
                if (recordFieldNumeric[i] && recordFieldNanos[i]) {
                    nanosNames.add(recordFieldNames[i]);
                    String dbFieldId = RPTTreePersistingUtilities.convertFieldIdIntoDBFieldId(recordFieldNames[i]);
                    dbFieldNames[fieldNameIndex++] = dbFieldId;
                }
            }
            // String fields
            for (int i = 0; i < count; i++) {
                if (!recordFieldNumeric[i]) {
                    stringNames.add(recordFieldNames[i]);
                    String dbFieldId = RPTTreePersistingUtilities.convertFieldIdIntoDBFieldId(recordFieldNames[i]);
                    dbFieldNames[fieldNameIndex++] = dbFieldId;
                }
            }
            // NODE_ID, RECORD_ID, RECORD_INDEX
            dbFieldNames[count] = "NODE_ID";
            dbFieldNames[count + 1] = "RECORD_ID";
            dbFieldNames[count + 2] = "RECORD_INDEX";
            // Parameter placeholders
            String[] dbFieldValues = new String[dbFieldNames.length];
            Arrays.fill(dbFieldValues, "?");
            String sql = table.makeINSERT_INTO(dbFieldNames, dbFieldValues);
            PreparedStatement statement = connection.prepareStatement(sql);
            return new Context(statement, numericNames, nanosNames, stringNames);
        }

        private long nodeId;
        private int recordIndex;
        private Object recordId;

        public InsertRecordQuery(RPTBasicSQLTable table, InsertRecordQuery.Context context, RPTNodeWithRecords node, int recordIndex) {
            super(table, context.statement);
            IRPTRecord record = node.getRecord(recordIndex);
            if (!context.isInitialized()) {
                context.initialize(record.getRecordContext(), table);
            }
            super.setFieldValues(context.getNumericFieldValues(record), context.getNanosFieldValues(record), context.getStringFieldValues(record));
            super.setFieldTypes(context.numericFieldTypes, context.nanosFieldTypes, context.stringFieldTypes, context.stringFieldPrecisions);

            this.nodeId = node.getIdentifier();
            this.recordIndex = recordIndex;
            this.recordId = record.getIdentifier();
        }

        protected void fillParameters(PreparedStatement preparedStatement) throws SQLException {
            super.fillParameters(preparedStatement);
            // JDBC parameters start at 1, so the key values take the positions right after the
            // getFieldsCount() field parameters, in the same order as in the column list.
            int idx = getFieldsCount() + 1;
            // NODE_ID
            preparedStatement.setLong(idx++, nodeId);
            // RECORD_ID
            preparedStatement.setString(idx++, recordId.toString());
            // RECORD_INDEX
            preparedStatement.setLong(idx, recordIndex);
        }

        /**
         * Example: node 42 and index 3 give "42/3", matching the row's NODE_ID and RECORD_INDEX.
         */
        public Object getRecordId() {
            return nodeId + "/" + recordIndex;
        }

        public IRPTReportPersistingMergeableQuery merge(IRPTReportPersistingMergeableQuery query) {
            return null;
        }
    }
}
