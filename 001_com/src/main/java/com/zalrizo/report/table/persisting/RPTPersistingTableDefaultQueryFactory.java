/*
 * Creates or checks a table for report records and prepares three statements on one connection: an
 * insert, an update by id and a delete by id. It then wraps each record in a query object that
 * binds that record's values to the shared statement. initialize must run before any create
 * method, because it builds the table (the id column plus one column per record field) and then
 * prepares the statements from that table's SQL types. Insert and update both bind plain numeric
 * fields first, then nanosecond time fields, then strings, and the record id last, so the SQL
 * column lists and the value arrays keep that order. Fields named as constant are left out of
 * updates.
 */
package com.zalrizo.report.table.persisting;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.persistence.RPTBasicSQLTable;
import com.zalrizo.report.persistence.query.IRPTReportPersistingQuery;
import com.zalrizo.report.persistence.query.RPTReportPersistingAbstractPreparedQuery;
import com.zalrizo.report.persistence.query.RPTReportPersistingPreparedQuery;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.util.BaseFieldMetaData;
import com.zalrizo.util.BaseFieldsMetaData;
import com.zalrizo.util.DoubleArrayList;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.IInitializable;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.LongArrayList;
import com.zalrizo.util.data.SQL;
import com.zalrizo.util.data.SQLTable;
import com.zalrizo.util.data.SQLdb;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RPTPersistingTableDefaultQueryFactory implements IRPTPersistingTableQueryFactory, IInitializable {
    /**
     * Key column holding the record identifier as a string; createTableImpl passes it as both key
     * column and sole primary-key field.
     */
    protected static final String RECORD_ID_FIELD_NAME = "id";
    
    /**
     * Parallel arrays forming the condition id = ? that the update and delete statements share;
     * the single placeholder receives the record id.
     */
    protected static final String[] SQL_WHERE_KEYS   = {RECORD_ID_FIELD_NAME};
    protected static final String[] SQL_WHERE_OPERS  = {"="};
    protected static final String[] SQL_WHERE_VALUES = {"?"};

    /**
     * Field names that update statements never write; UpdateQuery.Context reads this array's
     * length, so it is set before initialize(SQLdb, ...) builds the statements.
     */
    private String[] constantFields; 
    
    /**
     * Table built by initialize; insert and update queries are created against it.
     */
    protected RPTBasicSQLTable<?> dbTable_;

    /**
     * Prepared once in initializeStatements and passed to each query this factory creates, so
     * every query rebinds its parameters on the same statement.
     */
    private InsertQuery.Context insertContext; 
    private UpdateQuery.Context updateContext; 
    private PreparedStatement deleteStatement;
    
    public void setConstantFields(String[] constantFields) {
        this.constantFields = constantFields;
    }

    public void initialize(XMLData input) {
        // Uses the given empty array as default when the attribute is absent, in which case
        // updates cover all fields.
        setConstantFields(input.getAttributeArrayValue("constantFields", new String[] {}));
    }

    public void initialize(SQLdb sqlDb, Connection con, String tableName, IRPTRecordContext recordContext, IFieldsMetaData columnsInfo) throws SQLException {
        // Order matters: the statements read SQL types from the table, so it must exist and be
        // checked before they are prepared.
        dbTable_ = createTable(sqlDb, tableName, recordContext, columnsInfo);
        initializeStatements(con, recordContext, dbTable_);
    }

    protected RPTBasicSQLTable<?> createTable(SQLdb sqlDb, String tableName, IRPTRecordContext recordContext, IFieldsMetaData columnsInfo) throws SQLException {
        // One slot more than the record fields because id goes first, e.g. fields a and b give
        // columns id, a, b.
        String[] fieldNames = new String[recordContext.getFieldCount() + 1];
        IFieldsMetaData fieldsMetaData = new BaseFieldsMetaData(columnsInfo);
        fieldNames[0] = RECORD_ID_FIELD_NAME;
        ((BaseFieldsMetaData) fieldsMetaData).addFieldMetaData(new BaseFieldMetaData(RECORD_ID_FIELD_NAME, 3));
        for(int i = 0; i < recordContext.getFieldCount(); ++i) {
            fieldNames[i + 1] = recordContext.getFieldIdentifierAt(i).toString();
        }
        
        RPTBasicSQLTable<?> dbTable = createTableImpl(sqlDb, tableName, fieldNames, fieldsMetaData);
        // A missing table is created together with its primary key; an existing one only has its
        // structure checked against these columns.
        if(!dbTable.exists()) {
            dbTable.create();
            dbTable.createPrimaryKey();
        } else {
            dbTable.checkStructure();
        }
        
        return dbTable;
    }

    /**
     * Overridable so subclasses can supply another table type.
     */
    protected RPTBasicSQLTable<?> createTableImpl(SQLdb sqlDb, String tableName, String[] fieldNames, IFieldsMetaData fieldsMetaData) throws SQLException {
        return new RPTBasicSQLTable(sqlDb, tableName, fieldsMetaData, fieldNames, RECORD_ID_FIELD_NAME, new String[] {RECORD_ID_FIELD_NAME});
    }
    
    protected void initializeStatements(Connection con, IRPTRecordContext context, RPTBasicSQLTable<?> dbTable) throws SQLException {
        // All three statements are prepared on the connection passed to initialize.
        insertContext = InsertQuery.createContext(con, dbTable, context);
        updateContext = UpdateQuery.createContext(con, dbTable, context, constantFields);
        deleteStatement = DeleteQuery.createPreparedStatement(con, dbTable);
    }

    public IRPTReportPersistingQuery createInsertQuery(IRPTRecord record) {
        return new InsertQuery(dbTable_, insertContext, record);
    }

    public IRPTReportPersistingQuery createUpdateQuery(IRPTRecord record) {
        return new UpdateQuery(dbTable_, updateContext, record);
    }

    public IRPTReportPersistingQuery createUpdateQuery(IRPTRecordUpdate update) {
        IRPTRecord record = update.getUpdatedRecord();
        return new UpdateQuery(dbTable_, updateContext, record);
    }

    public IRPTReportPersistingQuery createDeleteQuery(IRPTRecord record) {
        // The delete statement is shared; only the record id travels with the query.
        return new DeleteQuery(deleteStatement, record.getIdentifier().toString());
    }

    public IRPTReportPersistingQuery createCustomEventQuery(RPTEvent event) {
        // No custom events are persisted by default; the element skips a null query and just
        // forwards the event.
        return null;
    }

    /**
     * Binds one record's field values and its id to the shared insert statement.
     */
    protected static class InsertQuery extends RPTReportPersistingAbstractPreparedQuery {

        /**
         * Holds the prepared INSERT, the normalized SQL type of each column in binding order split
         * by value kind, and the precision of each string column.
         */
        private static class Context {
            private PreparedStatement statement;
            private int[] stringTypes;
            private int[] numericTypes;
            private int[] nanosTypes;
            private int[] stringPrecisions;

            private Context(PreparedStatement statement, int[] numericFieldsTypes, int[] nanosFieldsTypes, int[] stringFieldsTypes, int[] stringPrecisions) {
                this.statement = statement;
                this.stringTypes = stringFieldsTypes;
                this.numericTypes = numericFieldsTypes;
                this.nanosTypes = nanosFieldsTypes;
                this.stringPrecisions = stringPrecisions;
            }
        }
        
        protected String recordId_;

        /**
         * Walks the record fields once, sorting each into plain numeric, nanosecond time or string
         * groups and noting its normalized SQL type; only string fields keep their precision.
         */
        public static Context createContext(Connection con, RPTBasicSQLTable<?> dbTable, IRPTRecordContext recordContext) throws SQLException {
            int fieldCount = recordContext.getFieldCount();
            IntArrayList stringTypes = new IntArrayList(recordContext.getStringFieldCount(), true);
            IntArrayList stringPrecisions = new IntArrayList(recordContext.getStringFieldCount(), true);
            IntArrayList numericTypes = new IntArrayList(recordContext.getNumericFieldCount(), true);
            IntArrayList nanosTypes = new IntArrayList(recordContext.getNumericFieldCount(), true);

            ArrayList numericFieldNames = new ArrayList();
            ArrayList nanosFieldNames = new ArrayList();
            ArrayList stringFieldNames = new ArrayList();
            
            for(int i = 0; i <fieldCount; ++i) {
                String fieldSQLType = dbTable.getSqlType(recordContext.getFieldIdentifierAt(i).toString());
                int normalizedSQLType = dbTable.getDb().getNormalizedSqlType(fieldSQLType);
                int precision = SQL.getTypePrecision(fieldSQLType);
                String fieldName = SQL.adjustName((String) recordContext.getFieldIdentifierAt(i));
                if(recordContext.isFieldNumericAt(i)) {
                    if(Value.isNanosRepresentation(recordContext.getFieldTypeAt(i))) {
                        nanosTypes.add(normalizedSQLType);
                        nanosFieldNames.add(fieldName);
                    } else {
                        numericTypes.add(normalizedSQLType);
                        numericFieldNames.add(fieldName);
                    }
                } else {
                    stringTypes.add(normalizedSQLType);
                    stringPrecisions.add(precision);
                    stringFieldNames.add(fieldName);
                }
            }
            
            // Builds the column order numeric, nanos, strings by appending onto the numeric list,
            // e.g. fields a (numeric), t (nanos), s (string), b (numeric) give a, b, t, s.
            numericFieldNames.addAll(nanosFieldNames);
            numericFieldNames.addAll(stringFieldNames);

            // The target array is one longer than the names, so toArray leaves its last slot free
            // for the id column; in the example above id becomes the fifth column and fifth
            // parameter.
            String[] insertFields = (String[]) numericFieldNames.toArray(new String[fieldCount + 1]);
            insertFields[fieldCount] = RECORD_ID_FIELD_NAME;
            
            String[] parameterValues = new String[insertFields.length];
            Arrays.fill(parameterValues, "?");
            String sql = dbTable.makeINSERT_INTO(insertFields, parameterValues);
            
            // Type arrays are passed in the numeric, nanos, string order the Context constructor
            // takes.
            return new Context(con.prepareStatement(sql), numericTypes.toArray(), nanosTypes.toArray(), stringTypes.toArray(), stringPrecisions.toArray());
        }

        public InsertQuery(RPTBasicSQLTable<?> table, Context statementContext, IRPTRecord record) {
            super(table, statementContext.statement);
            // The id and the field values are read from the record here, when the query is
            // created, not when it runs.
            recordId_ = record.getIdentifier().toString();
            setFieldTypes(statementContext.numericTypes, statementContext.nanosTypes, statementContext.stringTypes, statementContext.stringPrecisions);
            fillRecordValues(record);
        }

        private void fillRecordValues(IRPTRecord record) {
            IRPTRecordContext recordContext = record.getRecordContext();
            // This walk classifies fields just as createContext does, so the i-th value of each
            // kind lines up with the i-th type of that kind.
            int fieldCount = recordContext.getNumericFieldCount() + recordContext.getStringFieldCount();
            DoubleArrayList numericValuesList = new DoubleArrayList();
            LongArrayList nanosValuesList = new LongArrayList();
            // Strings fill a fixed array through a running index, while numeric and nanos values
            // grow lists.
            String[] stringValues = new String[recordContext.getStringFieldCount()];
            int stringFieldIndex = 0;
            
            for(int i = 0; i < fieldCount; ++i) {
                if(recordContext.isFieldNumericAt(i)) {
                    if(Value.isNanosRepresentation(recordContext.getFieldTypeAt(i))) {
                        nanosValuesList.add(record.getNanosSinceEpochAt(i));
                    } else {
                        numericValuesList.add(record.getNumericFieldValueAt(i));
                    }
                } else {
                    stringValues[stringFieldIndex++] = record.getStringFieldValueAt(i);
                }
            }
            
            setFieldValues(numericValuesList.toArray(), nanosValuesList.toArray(), stringValues);
        }

        @Override
        protected void fillParameters(PreparedStatement st) throws SQLException {
            super.fillParameters(st);
            st.setString(getFieldsCount() + 1, recordId_);
        }
    }

    /**
     * Binds one record's non-constant field values to the shared UPDATE ... WHERE id = ?
     * statement.
     */
    private static class UpdateQuery extends RPTReportPersistingAbstractPreparedQuery {

        /**
         * Holds the prepared UPDATE plus, per value kind, the record field indices to read and
         * their normalized SQL types, so each query only copies values.
         */
        private static class Context {
            private PreparedStatement statement;
            private int[] numericIndices;
            private int[] nanosIndices;
            private int[] stringIndices;
            private int[] stringTypes;
            private int[] nanosTypes;
            private int[] numericTypes;
            private int[] stringPrecisions;

            public Context(Connection con, RPTBasicSQLTable<?> table, IRPTRecordContext recordContext, String[] constantFields) throws SQLException {
              // Constant names are matched against the raw field identifiers.
              Set constantFieldSet  = new HashSet(constantFields.length); 
              Collections.addAll(constantFieldSet, constantFields);
              
                int fieldCount = recordContext.getFieldCount();
                IntArrayList numericIndices = new IntArrayList();
                IntArrayList nanosIndices = new IntArrayList();
                IntArrayList stringIndices = new IntArrayList();
                IntArrayList stringTypes = new IntArrayList();
                IntArrayList numericTypes = new IntArrayList();
                IntArrayList nanosTypes = new IntArrayList();
                IntArrayList stringPrecisions = new IntArrayList();
                List fieldNames = new ArrayList(fieldCount + 1 - constantFieldSet.size());
                
                // Three passes, one per kind, make the SET list plain numeric fields, then nanos
                // fields, then strings, matching the binding order; e.g. fields a (numeric), t
                // (nanos), s (string) with a constant give SET t = ?, s = ? WHERE id = ?.
                for(int i = 0; i < fieldCount; ++i) {
                    // The empty branch skips strings and nanos fields, so only plain numeric
                    // fields pass.
                    if(!recordContext.isFieldNumericAt(i) || Value.isNanosRepresentation(recordContext.getFieldTypeAt(i))) {
                    } else {
                        String fieldName = (String) recordContext.getFieldIdentifierAt(i);
                        if(!constantFieldSet.contains(fieldName)) {
                            fieldNames.add(fieldName);
                            String fieldSQLType = table.getSqlType(fieldName);
                            int normalizedSQLType = table.getDb().getNormalizedSqlType(fieldSQLType);
                            int precision = SQL.getTypePrecision(fieldSQLType);
                            numericIndices.add(i);
                            numericTypes.add(normalizedSQLType);
                        }
                    }
                }
                
                for(int i = 0; i < fieldCount; ++i) {
                    // In this pass only nanosecond time fields pass.
                    if(!recordContext.isFieldNumericAt(i) || !Value.isNanosRepresentation(recordContext.getFieldTypeAt(i))) {
                    } else {
                        String fieldName = (String) recordContext.getFieldIdentifierAt(i);
                        if(!constantFieldSet.contains(fieldName)) {
                            fieldNames.add(fieldName);
                            String fieldSQLType = table.getSqlType(fieldName);
                            int normalizedSQLType = table.getDb().getNormalizedSqlType(fieldSQLType);
                            int precision = SQL.getTypePrecision(fieldSQLType);
                            nanosIndices.add(i);
                            nanosTypes.add(normalizedSQLType);
                        }
                    }
                }
                
                for(int i = 0; i < fieldCount; ++i) {
                    // In this pass only string fields pass, and precision is kept for strings
                    // alone.
                    if(recordContext.isFieldNumericAt(i)) {
                    } else {
                        String fieldName = (String) recordContext.getFieldIdentifierAt(i);
                        if(!constantFieldSet.contains(fieldName)) {
                            fieldNames.add(fieldName);
                            stringIndices.add(i);
                            String fieldSQLType = table.getSqlType(fieldName);
                            stringTypes.add(table.getDb().getNormalizedSqlType(fieldSQLType));
                            stringPrecisions.add(SQL.getTypePrecision(fieldSQLType));
                        }
                    }
                }
                
                String[] parameterValues = new String[fieldNames.size()];
                Arrays.fill(parameterValues, "?");
                // The WHERE placeholder for id follows all SET placeholders, which is why
                // fillParameters binds the id last.
                String sql = table.makeUPDATE_WHERE((String[]) fieldNames.toArray(new String[fieldNames.size()]), parameterValues, SQL_WHERE_KEYS, SQL_WHERE_OPERS, SQL_WHERE_VALUES);
                statement = con.prepareStatement(sql);
                this.numericIndices = numericIndices.toArray();
                this.nanosIndices = nanosIndices.toArray();
                this.stringIndices = stringIndices.toArray();
                this.stringTypes = stringTypes.toArray();
                this.nanosTypes = nanosTypes.toArray();
                this.numericTypes = numericTypes.toArray();
                this.stringPrecisions = stringPrecisions.toArray();
            }

            /**
             * Reads each stored index from the record, so the values follow the SET order, e.g.
             * indices {0, 3} give the values of fields 0 and 3.
             */
            public double[] getNumericFieldValues(IRPTRecord record) {
                double[] values = new double[numericIndices.length];
                
                for(int i = 0; i < numericIndices.length; ++i) {
                    values[i] = record.getNumericFieldValueAt(numericIndices[i]);
                }
                
                return values;
            }

            public long[] getNanosFieldValues(IRPTRecord record) {
                long[] values = new long[nanosIndices.length];
                
                for(int i = 0; i < nanosIndices.length; ++i) {
                    values[i] = record.getNanosSinceEpochAt(nanosIndices[i]);
                }
                
                return values;
            }
            
            public String[] getStringFieldValues(IRPTRecord record) {
                String[] values = new String[stringIndices.length];
                
                for(int i = 0; i < stringIndices.length; ++i) {
                    values[i] = record.getStringFieldValueAt(stringIndices[i]);
                }
                
                return values;
            }
        }

        private String recordId;
        
        public static Context createContext(Connection con, RPTBasicSQLTable<?> dbTable, IRPTRecordContext recordContext, String[] constantFields) throws SQLException {
            return new Context(con, dbTable, recordContext, constantFields);
        }

        public UpdateQuery(RPTBasicSQLTable<?> table, Context statementContext, IRPTRecord record) {
            // Values are read from the record now, through the context's index arrays.
            super(table, statementContext.statement, statementContext.numericTypes, statementContext.nanosTypes, statementContext.stringTypes, statementContext.stringPrecisions, statementContext.getNumericFieldValues(record), statementContext.getNanosFieldValues(record), statementContext.getStringFieldValues(record));
            recordId = record.getIdentifier().toString();
        }

        protected void fillParameters(PreparedStatement st) throws SQLException {
            super.fillParameters(st);
            // The id fills the WHERE placeholder after all SET parameters.
            st.setString(getFieldsCount() + 1, recordId);
        }
    }

    /**
     * Deletes the row whose id matches, binding only that id.
     */
    protected static class DeleteQuery extends RPTReportPersistingPreparedQuery {

        public static PreparedStatement createPreparedStatement(Connection con, SQLTable<?> table) throws SQLException {
            String deleteSQL = table.makeDELETE_WHERE(SQL_WHERE_KEYS, SQL_WHERE_OPERS, SQL_WHERE_VALUES);
            return con.prepareStatement(deleteSQL);
        }

        private String recordId;
        
        public DeleteQuery(PreparedStatement statement, String id) {
            super(statement);
            recordId = id;
        }

        protected void fillParameters(PreparedStatement st) throws SQLException {
            // Parameter 1 is the only placeholder, from the id = ? condition.
            st.setString(1, recordId);
        }
    }
}
