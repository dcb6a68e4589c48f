/*
 * A table record that copies values from its latest source record or update and keeps that
 * source's record context. The context stays after the source record is set to null, and
 * RPTCopyingTableElement reads it when the record is removed. Its value setters also mark the
 * field as changed in the table data.
 */
package com.zalrizo.report.table;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.table.targetedtable.RPTTargetedTableRecord;

/**
 * Table record that copies the field values of its source record.
 */
public class RPTCopyingTableRecord extends RPTTargetedTableRecord {
    private static final long serialVersionUID = 5504857772891169324L;
    private IRPTRecordContext sourceRecordContext;

    public RPTCopyingTableRecord(RPTCopyingTableData tableData, IRPTRecord sourceRecord) {
        super(tableData, sourceRecord);
        // Calls this class's setSourceRecord so that the context is stored and the source values
        // are copied when the record is built.
        setSourceRecord(sourceRecord);
    }

    public void setSourceRecord(IRPTRecord sourceRecord) {
        super.setSourceRecord(sourceRecord);
        // A null source clears only the reference. The stored context and the copied values
        // remain.
        if (sourceRecord != null ) { //do not allow to update with nulls
            sourceRecordContext = sourceRecord.getRecordContext();
            updateFieldValues(sourceRecord, false);
        }
    }

    public void setSourceRecordUpdate(IRPTRecordUpdate sourceRecordUpdate) {
        super.setSourceRecordUpdate(sourceRecordUpdate);
        if (sourceRecordUpdate != null) {
            sourceRecordContext = sourceRecordUpdate.getRecordContext();
            // Copies only the fields that the update carries, and records the update's own
            // context.
            updateFieldValues(sourceRecordUpdate);
        }
    }

    public IRPTRecordContext getSourceRecordContext() {
        return sourceRecordContext;
    }

    /**
     * Marks every changed value in the table data, so that readers of the updated-field list see
     * copied values as well as calculated ones.
     */
    public boolean setNumericFieldValueAt(double value, int index) {
        boolean result = super.setNumericFieldValueAt(value, index);
        if (result)
            getTableData().setFieldChangedAt(index);

        return result;
    }

    public boolean setStringFieldValueAt(String value, int index) {
        boolean result = super.setStringFieldValueAt(value, index);
        if (result)
            getTableData().setFieldChangedAt(index);

        return result;
    }
}
