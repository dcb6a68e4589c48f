/*
 * Base table record whose values live in its table data, which is also its record context. It
 * serves as its own record update, reporting the fields marked changed in that table data.
 * Calculation walks the table data's calculation order for the given reason and recalculates each
 * field that passes the reason's predicate. A failed field is set to NaN or "Err" and the failure
 * is logged. fillValue reads one field into a Value, found by identifier or by an Integer column.
 */
package com.zalrizo.report.table;

import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTDefaultRecordUpdate;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IIntIterator;
import com.zalrizo.util.value.Value;

public class RPTDefaultTableRecord extends RPTDefaultRecord implements IRPTRecordUpdate, IRPTTableRecord {
    private static final long serialVersionUID = 149718153323716027L;
    /**
     * A shared zero-length array, so callers do not have to allocate an empty result.
     */
    public static final IRPTTableRecord[] EMPTY_ARRAY = new IRPTTableRecord[0];
    private IRPTRecord sourceRecord;
    private IRPTRecordUpdate sourceRecordUpdate;

    public RPTDefaultTableRecord() {
    }

    public RPTDefaultTableRecord(RPTTableData tableData, IRPTRecord sourceRecord) {
        // The record takes its identifier from its source record, so sourceRecord must not be null
        // here.
        this(sourceRecord.getIdentifier(), tableData);
        this.sourceRecord = sourceRecord;
    }

    public RPTDefaultTableRecord(Object indentifier, RPTTableData tableData) {
        super(indentifier, tableData);
    }

    protected RPTTableData getTableData() {
        // The record context is always the table data passed to the constructor, hence the cast.
        return (RPTTableData)getRecordContext();
    }

    public boolean updateFieldValues(IRPTRecordUpdate recordUpdate) {
        // Applying the record to itself as an update would only rewrite the same values, so it
        // reports success without copying.
        if (recordUpdate != this)
            return super.updateFieldValues(recordUpdate);
        else
            return true;
    }

    public void calculateFieldValues(RPTAbstractTableElement source, RPTEvent e) {
        calculateFieldValues(source, e, RPTCalculationReason.REGULAR);
    }

    public void calculateFieldValues(RPTAbstractTableElement source, RPTEvent e, RPTCalculationReason calculationReason) {
        final boolean shouldCollectTimeStatistics;
        // Time statistics are collected only when a source element exists and asks for them.
        if (source != null)
            shouldCollectTimeStatistics = source.shouldCollectFieldTimeStats();
        else
            shouldCollectTimeStatistics = false;
        for (IIntIterator calculationOrderIterator =
                getTableData().getCalculationOrderIterator(calculationReason)
                ; calculationOrderIterator.hasNext();) {
            int index = calculationOrderIterator.next();
            boolean shouldRecalculate = false;
            // Summary updates use their own predicate, so the usual local and changed rules do not
            // apply to them.
            if (calculationReason == RPTCalculationReason.SUMMARY_UPDATED) {
                shouldRecalculate = shouldRecalculateSummaryDependentFieldAt(index);
            } else {
                shouldRecalculate = shouldRecalculateFieldAt(index, calculationReason);
            }
            if (shouldRecalculate) {
                calculateFieldValue(e, source, index, shouldCollectTimeStatistics);
            }
        }
    }

    protected void calculateFieldValue(RPTEvent e, RPTAbstractTableElement source, int index, boolean collectFieldCalculationTimeStatistics) {
        IRPTTableField field = null;
        try {
            // Stays -1 when timing is off. The elapsed time is then neither computed nor reported.
            final long l = collectFieldCalculationTimeStatistics ? System.currentTimeMillis() : -1;
            field = getTableData().getFieldAt(index);
            if (field.isNumeric()) {
                setCalculatedNumericFieldValueAt(field.getNumericValue(this, source, e), index);
            } else {
                setCalculatedStringFieldValueAt(field.getStringValue(this, source, e), index);
            }
            if (collectFieldCalculationTimeStatistics) {
                source.updateFieldTimeStatistics(field.getIdentifier(), System.currentTimeMillis() - l);
            }
        } catch (Throwable ex) {
            if (field != null) {
                try {
                    if (field.isNumeric()) {
                        // The fallback uses the plain setters, not the calculated ones, so this
                        // class does not mark the field changed. Errors while setting it are
                        // ignored.
                        this.setNumericFieldValueAt(Double.NaN, index);
                    } else {
                        this.setStringFieldValueAt("Err", index);
                    }
                } catch(Throwable e1) {//this is just to set value safely
                }
            }
            // The descriptive message and the exception are written as two separate error entries.
            GlobalSystem.getLogFacility().error().write(getMessageForFieldCalculationError(field, index, source, e));
            GlobalSystem.getLogFacility().error().write(ex);
        }
    }

    /**
     * Sets the calculated string value and marks the field as changed if the value changed.
     *
     * @param index the index
     * @param value the string value
     * @return true if the value changed
     */
    protected boolean setCalculatedStringFieldValueAt(String value, final int index) {
        // A value equal to the stored one returns false and leaves the change marks as they are.
        if(setStringFieldValueAt(value, index)) {
            getTableData().setFieldChangedAt(index);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets the calculated numeric value and marks the field as changed if the value changed.
     *
     * @param index the index
     * @param value the double value
     * @return true if the value changed
     */
    protected boolean setCalculatedNumericFieldValueAt(double value, final int index) {
        if(setNumericFieldValueAt(value, index)) {
            getTableData().setFieldChangedAt(index);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gen error message text
     *
     * @param field - error field
     * @param fieldIndex - error field index
     * @param source - error source table element
     * @param e - error event
     * @return message text
     */
    protected String getMessageForFieldCalculationError(final IRPTTableField field, final int fieldIndex, final RPTAbstractTableElement source,
            final RPTEvent e) {
        // Example: field "price" at index 2 of record R1 gives "<field class> field with index 2
        // and name 'price' couldn't calculate for R1 record of <record class> class". Metadata and
        // event-source parts are added when available.
        final StringBuilder builder = new StringBuilder();
        Object name= null;
        if (null != field) {
            builder.append(field.getClass().getName());
            name = field.getIdentifier();
        }
        builder.append(" field with index ").append(fieldIndex).append(" and name '").append(name).append("' couldn't calculate");
        builder.append(" for ").append(getIdentifier()).append(" record of ").append(getClass().getName()).append(" class");
        final RPTTableElementSpec spec = source != null ? source.getTableSpec() : null;
        if (null != spec) {
            builder.append(" in table report with '").append(spec.getTableMetaDataIdentifier()).append("' metadata");
        }
        if (null != e && e.getSource() instanceof IRPTReport) {
            builder.append(", event source report: '").append(((IRPTReport)e.getSource()).getName()).append("'");
        }
        return builder.toString();
    }

    public IRPTRecord getSourceRecord() {
        return sourceRecord;
    }

    public void setSourceRecord(IRPTRecord sourceRecord) {
        this.sourceRecord = sourceRecord;
    }

    public IRPTRecordUpdate getSourceRecordUpdate() {
        return sourceRecordUpdate;
    }

    public void setSourceRecordUpdate(IRPTRecordUpdate sourceRecordUpdate) {
        this.sourceRecordUpdate = sourceRecordUpdate;
    }

    public int getUpdatedNumericFieldCount() {
        // Change marks are kept by the shared table data, not by each record, so these counts
        // describe the current changed set of that data.
        return getTableData().getChangedNumericFieldCount();
    }

    public int getUpdatedStringFieldCount() {
        return getTableData().getChangedStringFieldCount();
    }

    public double getUpdatedNumericFieldValueAt(int index) {
        return getNumericFieldValueAt(getUpdatedFieldIndexInRecord(index));
    }

    public long getUpdatedNanosSinceEpochAt(int index) {
        return getNanosSinceEpochAt(getUpdatedFieldIndexInRecord(index));
    }

    public String getUpdatedStringFieldValueAt(int index) {
        return getStringFieldValueAt(getUpdatedFieldIndexInRecord(index));
    }

    public boolean isUpdatedFieldNumericAt(int index) {
        int fieldIndex = getUpdatedFieldIndexInRecord(index);
        return getTableData().isFieldNumericAt(fieldIndex);
    }

    public int getUpdatedFieldIndexInRecord(int index) {
        // Maps a position in the changed-field list to the field's index in the record. All the
        // getUpdated accessors go through this.
        return getTableData().getChangedFieldIndexInRecord(index);
    }

    public IRPTRecord getUpdatedRecord() {
        return this;
    }

    public RPTDefaultRecordUpdate createDefaultUpdate() {
        return getTableData().createUpdate(getIdentifier(), this);
    }

    protected boolean shouldRecalculateFieldAt(int index, RPTCalculationReason calculationReason) {
        // By default only local fields are recalculated. RECORD_CREATED forces them, and any other
        // reason defers to the table data.
        return getTableData().isFieldLocalAt(index) &&
                (calculationReason == RPTCalculationReason.RECORD_CREATED ||
                getTableData().shouldRecalculateFieldAt(index));
    }

    protected boolean shouldRecalculateSummaryDependentFieldAt(int index) {
        return getTableData().shouldRecalculateSummaryDependentFieldAt(index);
    }

    protected void setIdentifier(Object identifier) {
        super.setIdentifier(identifier);
    }

    public boolean fillValue(Object columnIdentifier, Value value) {
        boolean dataRead = false;
        RPTTableData tableData = getTableData();
        int fieldIndex = -1;
        // An Integer identifier is resolved by position through getFieldIndex(int). A negative
        // value is not resolved and leaves fieldIndex at -1.
        if (columnIdentifier instanceof Integer) {
            int index = ((Integer)columnIdentifier).intValue();
            if (index >= 0)
                fieldIndex = tableData.getFieldIndex(index);
        } else {
            fieldIndex = tableData.getFieldIndex(columnIdentifier);
        }
        if (fieldIndex >= 0) {
            // The type is set before the value, so the Value knows how to take the numeric or
            // string data.
            value.setType(tableData.getFieldTypeAt(fieldIndex));
            if (tableData.isFieldNumericAt(fieldIndex)) {
                value.setValue(getNumericFieldValueAt(fieldIndex));
            } else {
                value.setValue(getStringFieldValueAt(fieldIndex));
            }
            dataRead = true;
        }
        // False means the column is not known to this record's table data, and value is left
        // untouched.
        return dataRead;
    }


}
