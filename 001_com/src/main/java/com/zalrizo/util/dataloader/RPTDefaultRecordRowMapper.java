/*
 * Maps each JDBC result row to a new record whose fields follow the record context's field order.
 * The first mapRow call caches the result's column labels, the total field count and a reusable
 * values array, and later rows reuse them until clear() discards them. For each row, values are
 * read by field type, optionally postprocessed, turned into a primary key and copied into the
 * record.
 */
package com.zalrizo.util.dataloader;

import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.util.data.SQLdb;
import com.zalrizo.util.value.Value;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class RPTDefaultRecordRowMapper implements DBTableDataLoader.IRowMapper {
    private IRPTRecordContext recordContext;
    private SQLdb sqlDb;
    private String[] primaryKeyFields;
    private IValuePostprocessor postprocessor;

    private String metaDataId;
    private Set<String> columnLabels;
    private SQLdb.BatchMappingContext batchContext;
    private int fieldCount;
    private Value[] values;

    RPTDefaultRecordRowMapper(IRPTRecordContext recordContext, String metaDataId, SQLdb sqlDb, String[] primaryKeyFields, IValuePostprocessor postprocessor) {
        this.recordContext = recordContext;
        this.sqlDb = sqlDb;
        this.primaryKeyFields = primaryKeyFields;
        this.postprocessor = postprocessor;
        this.metaDataId = metaDataId;
    }


    @Override
    public RPTDefaultRecord mapRow(ResultSet rs, int rowNum) throws SQLException {
        // This setup runs on the first row after construction or clear(). It assumes later rows
        // share the same columns, and the values array is overwritten for each row.
        if (columnLabels == null) {
            // The set is case-insensitive, so a field identifier "Name" matches a column labelled
            // "NAME".
            columnLabels = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            int columns = rs.getMetaData().getColumnCount();
            for (int i = 1; i <= columns; ++i) {
                columnLabels.add(rs.getMetaData().getColumnLabel(i));
            }
            // Numeric and string fields together form the index range 0 to fieldCount-1 used in
            // the loop below.
            fieldCount = recordContext.getNumericFieldCount() + recordContext.getStringFieldCount();
            values = new Value[fieldCount];
            this.batchContext = new SQLdb.BatchMappingContext();
        }

        for (int i = 0; i < fieldCount; ++i) {
            Object fi = recordContext.getFieldIdentifierAt(i);
            String colName = fi.toString();
            if (columnLabels.contains((colName))) {
                int type = recordContext.getFieldTypeAt(i);
                values[i] = sqlDb.getValue(colName, rs, type, this.batchContext);
                if (this.postprocessor != null)
                    values[i] = postprocessor.postprocess(fi.toString(), colName, values[i]);
            }
            else {
                // A field with no matching column becomes null. It is left unset in the record and
                // adds a null part to the primary key.
                values[i] = null;
            }
        }

        // Key parts come from the postprocessed values, so trimming or other postprocessing also
        // affects the key.
        List<Object> primkeyKey = DataLoaderUtil.generatePk(values, primaryKeyFields, recordContext);

        return buildRecord(fieldCount, values, primkeyKey);
    }


    /**
     * Build record from values.
     * 
     * @param fieldCount
     *            field count
     * @param values
     *            values got from DB
     * @param primkeyKey
     * 
     * @return built record
     */
    private RPTDefaultRecord buildRecord(int fieldCount, Value[] values, List<Object> primkeyKey) {

        RPTDefaultRecord record = new RPTDefaultRecord(primkeyKey, recordContext);
        for (int fieldNumber = 0; fieldNumber < fieldCount; fieldNumber++) {
            if (values[fieldNumber] != null) {
                if (recordContext.isFieldNumericAt(fieldNumber))
                    record.setNumericFieldValueAt(values[fieldNumber].doubleValue(), fieldNumber);
                else
                    record.setStringFieldValueAt(values[fieldNumber].stringValue(), fieldNumber);
            }

        }
        return record;
    }

    @Override
    public void clear() {
        // Nulling columnLabels makes the next mapRow repeat the column scan and reallocate the
        // buffers.
        columnLabels = null;
        batchContext = null;
        fieldCount = 0;
        values = null;
    }

	public IRPTRecordContext getRecordContext() {
		return recordContext;
	}
	
	public String getMetaDataId(){
		return metaDataId;
	}


}
