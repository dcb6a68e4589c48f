/*
 * Recovers persisted rows into a table report. recover looks up a failover database by the spec's
 * alias and wraps the spec's table in an SQLTable whose row factory is createRecord. It then loads
 * that table into a data set that passes each non-null record to the report as a record-inserted
 * event. createRecord maps the "id" column to the record key and each report field to the column
 * named by that field's identifier, turning SQL NULLs into sentinel values. Nothing is kept here;
 * the report gets the records one at a time as the table loads.
 */
package com.zalrizo.report.table.persisting;

import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.table.RPTTableData;
import com.zalrizo.report.table.RPTTableEvent;
import com.zalrizo.util.data.Database;
import com.zalrizo.util.data.IRecordDataSet;
import com.zalrizo.util.data.SQLTable;
import com.zalrizo.util.data.SQLdb;
import com.zalrizo.util.value.Value;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;

/**
 * This class is responsible for loading persisted rpt data into table report. It reads data in database and broadcasts
 * it to table report as r.insert. During recovery table report is recovering itself
 */
public class RPTPersistingTableElementFromDBCreator {
    /**
     * Column whose string value becomes the key of each recovered record.
     */
    private static final String ID_COLUMN = "id";

    public void recover(IRPTReport report, RPTTableData tableData, RPTPersistingTableElementSpec spec)
            throws SQLException {
        String dbAlias = spec.getDBAlias();
        // Both checks fail fast with IllegalArgumentException before the table is touched, so an
        // unknown alias and a failed connection give different messages.
        SQLdb sqldb = Database.getFailoverDB(dbAlias);
        if (sqldb == null) {
            throw new IllegalArgumentException("Database configuration for alias: " + dbAlias
                    + " is either absent or incorrect");
        }
        if (sqldb.getConnection() == null) {
            throw new IllegalArgumentException("Could not connect to database " + dbAlias);
        }

        // The anonymous subclass sends row conversion to createRecord, so a subclass that
        // overrides createRecord changes how every loaded row is built.
        SQLTable<IRPTRecord> table = new SQLTable<IRPTRecord>(sqldb, spec.getTable()) {
            public IRPTRecord createRecordData(ResultSet rs) throws SQLException {
                return createRecord(rs, tableData);
            }
        };
        // A missing table is not an error: nothing is inserted and recover returns normally.
        if (table.exists()) {
            table.load(new TableReportRecordDataSet(report));
        }
    }

    /**
     * Creates a RPTRecord from {@link ResultSet}
     * 
     * @param rs
     *            {@link ResultSet} to take data from
     * @param data
     *            {@link RPTTableData}
     * @return {@link IRPTRecord}
     * @throws SQLException
     */
    protected IRPTRecord createRecord(ResultSet rs, RPTTableData data) throws SQLException {
        String key = rs.getString(ID_COLUMN);
        RPTDefaultRecord record = new RPTDefaultRecord(key, data);
        // Fields are filled by position i, and the identifier of field i is used as the column
        // name, so the table needs a column named after every field.
        int n = data.getFieldCount();
        for (int i = 0; i < n; i++) {
            String columnname = (String) data.getFieldIdentifierAt(i);
            if (data.isFieldNumericAt(i)) {
                if (Value.isNanosRepresentation(data.getFieldTypeAt(i))) {
                    long nanos = rs.getLong(columnname);
                    // JDBC getLong returns 0 for SQL NULL, so wasNull is needed to tell a stored
                    // zero from a missing time; a missing time is stored as Long.MIN_VALUE.
                    if (rs.wasNull()) {
                        nanos = Long.MIN_VALUE;
                    }
                    record.setNanosSinceEpochAt(nanos, i);
                } else {
                    double value = rs.getDouble(columnname);
                    // As with times, getDouble returns 0 for SQL NULL, so a missing number is
                    // stored as NaN instead of 0.
                    if (rs.wasNull()) {
                        value = Double.NaN;
                    }
                    record.setNumericFieldValueAt(value, i);
                }
            } else {
                // Non-numeric fields keep the column text as it is, including null.
                record.setStringFieldValueAt(rs.getString(columnname), i);
            }
        }
        return record;
    }

    /**
     * {@link IRecordDataSet} waraper for {@link IRPTReport}. It broadcasts data in ds to report as r.insert
     */
    private static class TableReportRecordDataSet implements IRecordDataSet<IRPTRecord> {
        private final IRPTReport report;

        public TableReportRecordDataSet(IRPTReport report) {
            this.report = report;
        }

        /**
         * Null records are skipped; each other record goes through processEvent as an
         * inserted-record event.
         */
        public void addElement(IRPTRecord record) {
            if (record != null) {
                RPTTableEvent event = new RPTTableEvent(report, RPTRecordEvent.EVENT_RECORD_INSERTED, record, false);
                report.processEvent(event);
            }
        }

        public String name() {
            return report.getName();
        }

        /**
         * The wrapper keeps no records, so it has nothing to enumerate.
         */
        public Enumeration<IRPTRecord> elements() {
            throw new UnsupportedOperationException();
        }
    }
}
