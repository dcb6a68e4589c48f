/*
 * A tree node that is also a targeted report record, keeping one subscription id per targeted
 * field set. When a targeting source delivers a record, each targeted field is written from it,
 * then the level's node update calculation runs so other fields see the new values. Clearing a
 * targeted field resets it to NaN or null and recursively recalculates the higher-index fields
 * that depend on it. Targeted fields decide recalculation from the level data alone; other fields
 * follow the normal node rules.
 */
package com.zalrizo.report.tree.targetedtree;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.targeting.IRPTTargetedReportRecord;
import com.zalrizo.report.targeting.RPTTargetingFieldSet;
import com.zalrizo.report.targeting.RPTTargetingRecordEvent;
import com.zalrizo.report.targeting.RPTTargetingRecordSubscriptions;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeLevelData;
import com.zalrizo.util.GlobalSystem;

public class RPTTargetedNode extends RPTNode implements IRPTTargetedReportRecord<RPTTargetedTreeElement>{

    private static final long serialVersionUID = 1599049963652190586L;

    // Array containing subscriptions ID set for each targeted field group
    protected Object[] subscriptionIds_;

    public RPTTargetedNode() {
        super();
    }

    /**
     * The subscription array has one slot per field set of the level's targeting context helper,
     * indexed by field set index.
     */
    public RPTTargetedNode(RPTTargetedTreeLevelData treeLevelData, long number, Object groupValue) {
        super(treeLevelData, number, groupValue);
        this.subscriptionIds_ = new Object[treeLevelData.getTargetedReportRecordContextHelper().getFieldSets().length];
    }

    /**
     * The copy starts with its own empty subscription array sized the same way.
     */
    public RPTTargetedNode(RPTTargetedTreeLevelData treeLevelData, RPTNode node, long number, boolean shareFieldValues) {
        super(treeLevelData, node, number, shareFieldValues);
        this.subscriptionIds_ = new Object[treeLevelData.getTargetedReportRecordContextHelper().getFieldSets().length];
    }

    public void processTargetingDataSourceEvent(RPTTargetingRecordEvent event, RPTTargetingRecordSubscriptions subscriptions, RPTTargetedTreeElement treeElement){
        String sourceName = event.getTargetingSourceName();
        IRPTRecord record = event.getNewRecord();
        RPTTargetedTreeLevelData treeLevelData = (RPTTargetedTreeLevelData)getLevelData();
        Iterable<RPTTargetingFieldSet> fieldSets = subscriptions.getFieldSets();
        for (RPTTargetingFieldSet fieldSet:fieldSets){
            int[] targetedFields = fieldSet.getTargetedFieldIndices();
            for (int fieldIndex:targetedFields){
                // Each failing field is handled inside this call, so one bad field does not stop
                // the rest of the loop.
                calculateFieldValueBasedOnRecordFromDataSource(sourceName, treeElement, fieldIndex, record);
            }
        }
        // Runs only after all targeted values are written, so fields calculated from them use the
        // new record's data.
        calculateFieldValues(treeLevelData.getNodeUpdateCalculationOrderIterator(), event, treeElement, null, REASON_THIS_NODE_CHANGED);
    }

    @Override
    public Object getSubscriptionId(int fieldSetIndex) {
        return subscriptionIds_[fieldSetIndex];
    }

    @Override
    public void setSubscriptionId(int fieldSetIndex, Object subscriptionId) {
        subscriptionIds_[fieldSetIndex] = subscriptionId;
    }

    @Override
    public void cleanTargetedFieldValueAt(int fieldIndex, RPTTargetedTreeElement treeElement) {
        if(isFieldNumericAt(fieldIndex)){
            setNumericFieldValueAt(Double.NaN, fieldIndex);
        }else{
            setStringFieldValueAt(null, fieldIndex);
        }
        recalculateDependentFields(fieldIndex, treeElement);
    }

    /**
     * Only fields after fieldIndex are checked, and each recalculated field triggers its own
     * dependents recursively. Example: clearing field 2 where field 4 depends on 2 and field 5 on
     * 4 recalculates 4, then 5 through the recursion.
     */
    private void recalculateDependentFields(int fieldIndex, RPTTreeElement treeElement){
        RPTTargetedTreeLevelData treeLevelData = (RPTTargetedTreeLevelData)getLevelData();
        // Field indices run over numeric and string fields together, so the upper bound is their
        // sum.
        int fieldsCount = treeLevelData.getNumericFieldCount() + treeLevelData.getStringFieldCount();
        for (int i = fieldIndex + 1; i < fieldsCount; i++){
            if(treeLevelData.shouldRecalculateFieldBecauseOfAnotherFieldChanged(i, fieldIndex)){
                calculateFieldValue(null, treeElement, i, null, -1, treeElement.shouldCollectFieldTimeStats());
                recalculateDependentFields(i, treeElement);
            }
        }
    }

    @Override
    protected boolean shouldRecalculateFieldAt(int reason, int index){
        RPTTreeLevelData treeLevelData = getLevelData();
        if(treeLevelData.getFieldAt(index) instanceof IRPTTargetedTreeField){
            return treeLevelData.shouldRecalculateFieldAt(index);
        }else{
            return super.shouldRecalculateFieldAt(reason, index);
        }
    }

    /**
     * On any Throwable the field is set to NaN or "Err" and the error logged; a failure while
     * writing that fallback is swallowed so logging still happens. If the cast itself fails, no
     * fallback is written and the logged name is null.
     */
    protected void calculateFieldValueBasedOnRecordFromDataSource(String sourceName, RPTTreeElement treeElement, int fieldIndex, IRPTRecord record){
        IRPTTargetedTreeField field = null;
        try{
            field = (IRPTTargetedTreeField)getLevelData().getFieldAt(fieldIndex);
            if(field.isNumeric()){
                setNumericFieldValueAt(field.getNumericValueBasedOnRecordFromDataSource(sourceName, record, this, treeElement), fieldIndex);
            }else{
                setStringFieldValueAt(field.getStringValueBasedOnRecordFromDataSource(sourceName, record, this, treeElement), fieldIndex);
            }
        }catch (Throwable x){
            Object fieldId = null;
            if(field != null){
                fieldId = field.getIdentifier();
                try {
                    if (field.isNumeric()){
                        setNumericFieldValueAt(Double.NaN, fieldIndex);
                    }else{
                        setStringFieldValueAt("Err", fieldIndex);
                    }
                }catch (Throwable x1){
                }
            }
            GlobalSystem.getLogFacility().error().write("Targeted field with index " + fieldIndex + " and name " + fieldId + " for source " + sourceName + " couldn't calculate");
            GlobalSystem.getLogFacility().error().write(x);
        }
    }

}
