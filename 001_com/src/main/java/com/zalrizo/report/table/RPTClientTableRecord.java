/*
 * Keeps the field values of one row that belongs to a client table element, and pushes each change
 * back to that owner. Setting a string or numeric field with notify marks the field changed in the
 * shared table data, can recalculate the whole record, and fires a table event to the owner. While
 * calculateAllFieldValues runs, the idle flag is false, so shouldRecalculateFieldAt also takes
 * fields copied from the source. When idle, it takes only local fields. Changes to the record's
 * subscription are passed to the owner through updateRecordSubscription.
 */
package com.zalrizo.report.table;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.fields.processor.IRPTFieldProcessorRule;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.table.targetedtable.RPTTargetedTableRecord;
import com.zalrizo.util.UtilityFunctions;

public class RPTClientTableRecord extends RPTTargetedTableRecord implements IRPTClientTableRecord {
    
    private static final long serialVersionUID = -5960166702829294419L;
    private RPTClientTableElement tableElement;
    /**
     * True at all times except during calculateAllFieldValues. While it is true,
     * shouldRecalculateFieldAt accepts only local fields.
     */
    private boolean idle = true;

    public RPTClientTableRecord() {
    }

    public RPTClientTableRecord(RPTClientTableElement tableElement,
                                 RPTClientTableData tableData,
                                 IRPTRecord sourceRecord) {
        super(tableData, sourceRecord);
        this.tableElement = tableElement;
        // Calls the superclass setter directly, so this class's override does not run and the
        // owner is not asked to update the subscription during construction.
        super.setTargetedFieldsSubscribed(this.tableElement.isRecordSubscribedByDefault());
    }

    /**
     * This constructor does not touch the subscription flag, so the record keeps the superclass
     * default.
     */
    public RPTClientTableRecord(RPTClientTableElement tableElement, Object indentifier, RPTClientTableData tableData) {
        super(indentifier, tableData);
        this.tableElement = tableElement;
    }

    public RPTClientTableElement getOwner() {
        return tableElement;
    }

    /**
     * Sets the string value; if it changed, marks the field as changed,
     * recalculates all fields when {@code notify} is set and fires a table event
     * to the owner.
     */
    public boolean setStringFieldValueAt(String value, int index, boolean notify) {
        boolean changed = setStringFieldValueAt(value, index);
        if (changed) notifyFieldChanged(index, notify);
        return changed;
    }

    public boolean setNumericFieldValueAt(double value, int index, boolean notify) {
        boolean changed = setNumericFieldValueAt(value, index);
        if (changed) notifyFieldChanged(index, notify);
        return changed;
    }

    /**
     * Passes a null event, so the field-processor rule step in the three-argument
     * calculateFieldValues is skipped. The two-argument overload uses the REGULAR reason.
     */
    public void calculateAllFieldValues() {
        final RPTClientTableData tableData =
                ((RPTClientTableData)getTableData());
        try {
            idle = false;

            calculateFieldValues(getOwner(), null);
            // The owner can be null after unbindOwner, so subscription updates are sent only while
            // the record is still bound.
            if (getOwner() != null && tableData.wereSubscriptionFieldsChanged()) {
                getOwner().updateRecordSubscription(this, false, false);
            }
        }
        finally {
            // Runs in finally, so even a failed calculation restores idle and clears every change
            // mark in the table data.
            idle = true;
            tableData.markAllFieldsNonChanged();
        }
    }

    /**
     * The field is marked changed before any recalculation. When notify is true,
     * calculateAllFieldValues clears all change marks before the event is fired.
     */
    private void notifyFieldChanged(int index, boolean notify) {
        getTableData().setFieldChangedAt(index);
        if (notify) {
            calculateAllFieldValues();
        }
        if (tableElement != null) {
            tableElement.fireRPTEvent(new RPTTableEvent(tableElement, tableElement.getEventContext(), this, false));
        }
    }

    public String toString() {
        return getIdentifier().toString();
    }

    public void calculateFieldValues(RPTAbstractTableElement source, RPTEvent event, RPTCalculationReason reason) {
        super.calculateFieldValues(source, event, reason);
        if (event != null) {
            // Rules are looked up by the object that raised the event, so only events from a
            // source with a registered rule go further.
            IRPTFieldProcessorRule rule = getFieldProcessorRule(event.getSource());
            if (rule != null) {
                rule.updateForContext(getRecordContext());

                int[] indices = rule.getAffectedFieldIndices();

                // An empty affected-index array means the rule never applies, so the scan is
                // skipped.
                if (indices.length > 0) {
                    boolean applyRule = false;
                    final int dataEFCount = getUpdatedNumericFieldCount() + getUpdatedStringFieldCount();
                    // Stops at the first changed field that the rule affects. Example: affected
                    // {3,5} and changed field indices [1,5] give no match at i=0 and a match at
                    // i=1, so the rule is applied.
                    for (int i = 0; i < dataEFCount && !applyRule; i++) {
                        applyRule =
                            (UtilityFunctions.indexOfInArray(
                                getUpdatedFieldIndexInRecord(i), indices) >= 0);

                    }

                    if (applyRule) {
                        rule.applyRuleIfNeeded(this);
                    }
                }
            }
        }
    }

    /**
     * During calculateAllFieldValues (idle false) any field qualifies, otherwise only local fields
     * do. A field that depends on the source record is skipped when no source record is set.
     * Otherwise RECORD_CREATED forces the calculation and any other reason defers to the table
     * data.
     */
    protected boolean shouldRecalculateFieldAt(int index, RPTCalculationReason reason) {
        final RPTClientTableData data = (RPTClientTableData)getTableData();
        final IRPTRecord sourceRecord = getSourceRecord();
        final boolean fieldIsLocal = data.isFieldLocalAt(index);
        if (!idle || fieldIsLocal) {
            if (data.isFieldDependsOnSourceRecordAt(index) && sourceRecord == null) {
                return false;
            } else {
                return reason == RPTCalculationReason.RECORD_CREATED ||
                    data.shouldRecalculateFieldAt(index);
            }
        }
        return false;
    }

    protected void unbindOwner() {
        // After this, getOwner returns null, and field changes and subscription changes are no
        // longer sent to any element.
        tableElement = null;
    }

    IRPTFieldProcessorRule getFieldProcessorRule(Object source) {
        return ((RPTClientTableData)getTableData()).getFieldProcessingRuleForSource(source);
    }

    public void setTargetedFieldsSubscribed(boolean targetedFieldsSubscribed) {
        // Acts only on a real change. The owner gets the new flag and its negation, for example
        // true and false when subscribing.
        if (areTargetedFieldsSubscribed() != targetedFieldsSubscribed) {
            super.setTargetedFieldsSubscribed(targetedFieldsSubscribed);
            if (tableElement != null) {
                tableElement.updateRecordSubscription(this, targetedFieldsSubscribed, !targetedFieldsSubscribed);
            }
        }
    }
}
