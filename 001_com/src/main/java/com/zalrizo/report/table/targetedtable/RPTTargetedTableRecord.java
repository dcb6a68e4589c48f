/*
 * Keeps a table record's targeted fields in step with external targeting sources. On a targeting
 * event, processTargetingDataSourceEvent clears the table data's change marks and recomputes each
 * targeted field index of the subscribed field sets from the event's new record. It then runs the
 * record's calculation once, and asks the element to refresh the subscription if subscription
 * fields changed. A failing field is logged and set to NaN or "Err" without stopping the others.
 * The record also keeps one subscription id slot per field set and a subscribed flag.
 */
package com.zalrizo.report.table.targetedtable;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.table.RPTAbstractTableElement;
import com.zalrizo.report.table.RPTCalculationReason;
import com.zalrizo.report.table.RPTDefaultTableRecord;
import com.zalrizo.report.table.RPTTableData;
import com.zalrizo.report.table.RPTTableElement;
import com.zalrizo.report.targeting.IRPTTargetedReportRecord;
import com.zalrizo.report.targeting.RPTTargetingFieldSet;
import com.zalrizo.report.targeting.RPTTargetingRecordEvent;
import com.zalrizo.report.targeting.RPTTargetingRecordSubscriptions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.field.IValueChangedTracker;

import java.util.Objects;

public class RPTTargetedTableRecord extends RPTDefaultTableRecord implements IRPTTargetedReportRecord<RPTTargetedTableElement> {
    private static final long serialVersionUID = -1446569159928356163L;

    /**
     * One subscription id per targeting field set, indexed by data source id. Only the two
     * constructors that take table data size it, so after the no-argument constructor it is null.
     * For example, 3 field sets give valid ids 0, 1 and 2.
     */
    private Object[] subscriptionIds;

    public RPTTargetedTableRecord() {
    }
    
    public RPTTargetedTableRecord(Object id,RPTTargetedTableData data){
        super(id, data);
        subscriptionIds = new Object[data.getTargetedReportRecordContextHelper().getFieldSets().length];
    }

    public RPTTargetedTableRecord(RPTTargetedTableData data, IRPTRecord record){
        super(data,record);
        subscriptionIds = new Object[data.getTargetedReportRecordContextHelper().getFieldSets().length];
    }

    public void processTargetingDataSourceEvent(RPTTargetingRecordEvent event, RPTTargetingRecordSubscriptions targetingRecordSubscriptions, RPTTargetedTableElement element) {
        IRPTRecord newRecord = event.getNewRecord();
        String targetingSourceName = event.getTargetingSourceName();
        RPTTargetedTableData tableData = (RPTTargetedTableData) getTableData();
        // Change marks are cleared before the loop, so setFieldChangedAt marks only the fields
        // whose value this event actually changes.
        tableData.markAllFieldsNonChanged();

        // Only the field sets in the given subscriptions are recomputed, not every field set of
        // the table data.
        Iterable<RPTTargetingFieldSet> targetingFieldSets = targetingRecordSubscriptions.getFieldSets();
        for (RPTTargetingFieldSet fieldSet : targetingFieldSets) {
            int[] targetedFieldIndices = fieldSet.getTargetedFieldIndices();
            for (int targetedFieldIndice : targetedFieldIndices) {
                calculateFieldValueBasedOnRecordFromDataSource(targetingSourceName, element, targetedFieldIndice, newRecord);
            }
        }
        // The record's calculation runs once, after every targeted value is stored, rather than
        // once per field.
        calculateFieldValues(element, event, RPTCalculationReason.TARGETED_FIELDS_UPDATED);

        if(tableData.wereSubscriptionFieldsChanged()){
            element.updateRecordSubscription(this, false, false);
        }
    }

    /**
     * Computes one targeted field from the source's new record, stores it only when it differs,
     * and marks the field changed. Numeric values are compared by shouldApplyNewValue and strings
     * by Objects.equals, so null to null counts as no change. Any Throwable is caught, including a
     * ClassCastException when the field at that index is not an IRPTTargetedTableField. It is
     * logged after the field is given an error value.
     */
    protected void calculateFieldValueBasedOnRecordFromDataSource(String targetingSourceName, RPTAbstractTableElement element, int targetedFieldIndice, IRPTRecord newRecord) {
        // Declared outside the try so the catch can tell whether the field was fetched and cast;
        // it is still null if either step threw.
        IRPTTargetedTableField targetedField = null;
        RPTTableData tableData = getTableData();
        try {
            targetedField = (IRPTTargetedTableField) tableData.getFieldAt(targetedFieldIndice);

            if (targetedField.isNumeric()) {
                double oldValue = getNumericFieldValueAt(targetedFieldIndice);
                double newValue = targetedField.getNumericValueBasedOnRecordFromDataSource(targetingSourceName, newRecord, this, element);
                boolean shouldApplyNewValue = shouldApplyNewValue(targetedField, oldValue, newValue);

                if (shouldApplyNewValue) {
                    setNumericFieldValueAt(newValue, targetedFieldIndice);
                    tableData.setFieldChangedAt(targetedFieldIndice);
                }
            } else {
                String oldValue = getStringFieldValueAt(targetedFieldIndice);
                String newValue = targetedField.getStringValueBasedOnRecordFromDataSource(targetingSourceName, newRecord, this, element);
                boolean shouldApplyNewValue = !Objects.equals(newValue,oldValue);

                if (shouldApplyNewValue) {
                    setStringFieldValueAt(newValue, targetedFieldIndice);
                    tableData.setFieldChangedAt(targetedFieldIndice);
                }
            }
        } catch (Throwable e) {

            Object targetedFieldName = null;
            // With a known field, the value becomes NaN for numeric fields or "Err" for strings,
            // again only if different, so a field that keeps failing is not marked changed again.
            if(targetedField != null) {
                targetedFieldName = targetedField.getIdentifier();
                try {


                    if (targetedField.isNumeric()) {
                        double oldValue = getNumericFieldValueAt(targetedFieldIndice);
                        double newValue = Double.NaN;
                        // doubleToLongBits maps every NaN to one bit pattern, so a field already
                        // holding NaN is left unchanged and unmarked.
                        if (Double.doubleToLongBits(newValue) != Double.doubleToLongBits(oldValue)) {
                            setNumericFieldValueAt(newValue, targetedFieldIndice);
                            tableData.setFieldChangedAt(targetedFieldIndice);
                        }
                    } else {
                        String oldValue = getStringFieldValueAt(targetedFieldIndice);
                        String newValue = "Err";
                        if (!Objects.equals(newValue, oldValue)) {
                            setStringFieldValueAt(newValue, targetedFieldIndice);
                            tableData.setFieldChangedAt(targetedFieldIndice);
                        }
                    }
                }catch (Throwable ex){
                    //IGNORE
                }
            }
            GlobalSystem.getLogFacility().error().write("Targeted field with index " + targetedFieldIndice + " and name " + targetedFieldName + " for source " +
                    targetingSourceName + " couldn't calculate");
            GlobalSystem.getLogFacility().error().write(e);
        }
    }

    protected static boolean shouldApplyNewValue(IRPTTargetedTableField f, double oldValue, double newValue) {
        boolean shouldApplyNewValue;
        if(f instanceof IValueChangedTracker){
            shouldApplyNewValue = ((IValueChangedTracker)f).isValueChanged(oldValue, newValue);
        } else {
            shouldApplyNewValue = defaultShouldApplyNewValue(oldValue, newValue);
        }
        return shouldApplyNewValue;
    }

    /**
     * Compares raw bits: 0.0 and -0.0 count as different, any two NaNs count as equal, and an old
     * 1.5 with a new 1.5 gives false.
     */
    public static boolean defaultShouldApplyNewValue(double oldValue, double newValue){
        return Double.doubleToLongBits(newValue) != Double.doubleToLongBits(oldValue);
    }

    /**
     * Resets one targeted field to NaN or null with the plain setters. It then recalculates only
     * the later fields that depend on it, instead of running a full calculateFieldValues pass.
     */
    @Override
    public void cleanTargetedFieldValueAt(int targetedFieldIndice,RPTTargetedTableElement element) {
        if (isFieldNumericAt(targetedFieldIndice)) {
            setNumericFieldValueAt(Double.NaN, targetedFieldIndice);
        } else {
            setStringFieldValueAt(null, targetedFieldIndice);
        }
        recalculateDependentFields(targetedFieldIndice, element);
    }

    /**
     * Resets every targeted field of every field set in the table data's context helper through
     * the calculated-value setters, then runs calculateFieldValues once with a null event.
     */
    public void cleanAllTargetedFields(RPTTargetedTableElement element) {
        RPTTargetedTableData tableData = (RPTTargetedTableData) getTableData();
        RPTTargetingFieldSet[] fieldSets = tableData.getTargetedReportRecordContextHelper().getFieldSets();
        for (RPTTargetingFieldSet targetingFieldSet : fieldSets) {
            int[] targetedFieldIndices = targetingFieldSet.getTargetedFieldIndices();
            for (int targetedFieldIndice : targetedFieldIndices) {
                if (isFieldNumericAt(targetedFieldIndice)) {
                    setCalculatedNumericFieldValueAt(Double.NaN, targetedFieldIndice);
                } else {
                    setCalculatedStringFieldValueAt(null, targetedFieldIndice);
                }
            }
        }
        calculateFieldValues(element,null, RPTCalculationReason.TARGETED_FIELDS_UPDATED);
    }

    @Override
    public Object getSubscriptionId(int dataSourceId) {
        return subscriptionIds[dataSourceId];
    }

    @Override
    public void setSubscriptionId(int dataSourceId, Object subscriptionId) {
        subscriptionIds[dataSourceId] = subscriptionId;
    }

    /**
     * Recalculates, recursively, the fields after the changed one that depend on it.
     */
    private void recalculateDependentFields(int changedFieldIndex,RPTTableElement rptElement) {
        boolean collectTime = rptElement != null ? rptElement.shouldCollectFieldTimeStats() : false;
        RPTTableData tableData = getTableData();
        int fieldCount = tableData.getNumericFieldCount() + tableData.getStringFieldCount();
        // Only fields with a higher index are examined, so a dependency on an earlier field is
        // never followed. For example, after field 2 changes, a dependent field 4 is recomputed
        // and fields 5 onward are then checked against 4. A field reachable through several paths
        // can be recomputed more than once.
        for (int i = changedFieldIndex + 1; i < fieldCount; i++) {
            if(tableData.shouldRecalculateFieldBecauseOfAnotherFieldChanged(i, changedFieldIndex)){
                calculateFieldValue(null, rptElement, i, collectTime);
                recalculateDependentFields(i, rptElement);
            }
        }
    }

    boolean subscribed_ = true;
    public boolean areTargetedFieldsSubscribed(){
        return subscribed_;
    }

    protected void setTargetedFieldsSubscribed(boolean isSubscribed){
        subscribed_ = isSubscribed;
    }
}
