package com.zalrizo.report.targeting;

import com.zalrizo.report.fields.IRPTField;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.map.ObjectToIntHashMap;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds precomputed targeting information (field sets, subscription and condition
 * fields) for a targeted report record context.
 */
public class RPTTargetedReportRecordContextHelper implements Cloneable {

    // Field sets that will be built from the builders.
    private RPTTargetingFieldSet[] fieldSets;

    // The array will contain true for the fields that are used as subscription
    // parameters.
    private boolean[] subscriptionFieldChangedFlags;

    // The array will contain true for the fields used as condition fields.
    private boolean[] conditionFieldFlags;

    // Condition information per data source name.
    private Map<String, DataSourceCondition> dataSourceConditions = new HashMap<String, DataSourceCondition>();

    // Field set builders for iterating them while building the fields sets.
    private Map<RPTTargetingEventSourceDependency, RPTTargetingFieldSetBuilder> fieldSetBuilders = new LinkedHashMap<RPTTargetingEventSourceDependency, RPTTargetingFieldSetBuilder>();

    // Whether any subscription field has been marked changed since the last reset.
    private boolean subscriptionFieldsChanged;

    // Whether any condition field has been marked changed since the last reset.
    private boolean conditionFieldsChanged;

    /**
     * Creates a helper and fills it with the targeting data derived from the
     * fields of the provided record context.
     */
    public RPTTargetedReportRecordContextHelper(IRPTTargetedReportRecordContext context) {
        // Both flag arrays are indexed by field position, so they have one slot per context field.
        final int fieldCount = context.getFieldCount();
        subscriptionFieldChangedFlags = new boolean[fieldCount];
        conditionFieldFlags = new boolean[fieldCount];
        subscriptionFieldsChanged = false;
        conditionFieldsChanged = false;

        // The first thing to do, is to go through each field to build the
        // initial field set
        for (int i = 0, n = subscriptionFieldChangedFlags.length; i < n; i++) {
            IRPTField field = context.getFieldAt(i);
            registerField(context, i, field);
        }

        // Now allocate the condition fields if applicable
        for (RPTTargetingFieldSetBuilder fieldSetBuilder : this.fieldSetBuilders.values()) {
            String dataSourceName = fieldSetBuilder.getSourceName();
            DataSourceCondition cond = dataSourceConditions.get(dataSourceName);
            if (cond != null) {
                fieldSetBuilder.setConditionFieldIndex(cond.getFieldIndex(fieldSetBuilder.getSubscriptionFieldIds()));
            }
        }

        // now that we have gone through all fields, build up all field sets
        this.fieldSets = fieldSetBuilders.values().stream().map(fieldSetBuilder -> context.createFieldSet(fieldSetBuilder)).toArray(RPTTargetingFieldSet[]::new);

        // clean up
        fieldSetBuilders = null;
    }

    private void registerField(IRPTTargetedReportRecordContext context, int i, IRPTField field) {
        if (field instanceof IRPTTargetedField) {
            processTargetedField(context, i, (IRPTTargetedField) field);
        } else if (field instanceof IRPTTargetedConditionField) {
            registerConditionField(i, (IRPTTargetedConditionField) field);
        }
    }

    /**
     * Registers the subscription dependencies of a targeted field.
     */
    protected void processTargetedField(IRPTTargetedReportRecordContext context, int i, IRPTTargetedField targetedField) {
        RPTTargetingEventSourceDependency[] dependencies = targetedField.getTargetingEventSourceDependencies();
        if (dependencies != null) {
            for (RPTTargetingEventSourceDependency dep : dependencies) {
                RPTTargetingFieldSetBuilder builder = this.fieldSetBuilders.get(dep);
                if (builder == null) {
                    final String srcName = dep.getEventSourceName();
                    // An unknown source is only logged, and only once the manager is up; the
                    // builder is still created.
                    if (RPTTargetingEventSourceManager.isInitialized()
                            && RPTTargetingEventSourceManager.getInstance().getTargetingSource(srcName) == null) {
                        GlobalSystem.getLogFacility().error().write(new Object[] {
                                "Targeted field \"",
                                targetedField.getIdentifier(),
                                "\" has unknown source name \"",
                                srcName,
                                "\" in metadata specification."});
                    }
                    Object[] subParamIds = dep.getSubscriptionFieldIdentifiers();
                    int n = subParamIds.length;
                    int[] subParamIndexes = new int[n];
                    for (int j = 0; j < n; j++) {
                        final int fieldIndex = context.getFieldIndex(subParamIds[j]);
                        // Every subscription parameter must be a field of this context.
                        if (fieldIndex < 0) {
                            throw new IllegalStateException("Subscription field index cannot be less than 0 here; field Identifier:" + subParamIds[j]);
                        }
                        subParamIndexes[j] = fieldIndex;
                        // Marking parameter fields lets setFieldChangedAt report when a
                        // subscription id may need recomputing.
                        subscriptionFieldChangedFlags[fieldIndex] = true;
                    }

                    builder = new RPTTargetingFieldSetBuilder(srcName, dep.getSubscriptionParameters(), subParamIds, subParamIndexes);

                    this.fieldSetBuilders.put(dep, builder);
                }
                // Several targeted fields sharing the same dependency end up in one field set.
                builder.addTargetedFieldIndex(i);
            }
        }
    }

    private void registerConditionField(int i, IRPTTargetedConditionField conditionField) {
        conditionFieldFlags[i] = true;
        final String dataSourceName = conditionField.getDataSourceName();
        DataSourceCondition cond = this.dataSourceConditions.get(dataSourceName);
        if (cond == null) {
            cond = new DataSourceCondition();
            this.dataSourceConditions.put(dataSourceName, cond);
        }
        cond.addField(conditionField, i);
    }

    /**
     * @return the fieldSets
     */
    public RPTTargetingFieldSet[] getFieldSets() {
        return this.fieldSets;
    }
    
    /**
     * @return whether targeted record should be cleared
     */

    public final boolean getClearOnUnsubscribe(IRPTTargetedConditionField conditionField) {
        DataSourceCondition cond = this.dataSourceConditions.get(conditionField.getDataSourceName());
        // With no condition registered for the data source, targeted values are cleared by
        // default.
        return cond != null ? cond.getClearOnUnsubscribe() : true;
    }

    /**
     * Marks that the field with the given index has been changed in the record.
     */
    public void setFieldChangedAt(int index) {
        // Index must be within the context's field count.
        if (subscriptionFieldChangedFlags[index]) {
            subscriptionFieldsChanged = true;
        }
        if (conditionFieldFlags[index]) {
            conditionFieldsChanged = true;
        }
    }

    /**
     * Marks that no field of the record has been changed. Should be called after
     * the previous field changes have been treated.
     */
    public void markAllFieldsNonChanged() {
        subscriptionFieldsChanged = false;
        conditionFieldsChanged = false;
    }

    /**
     * Marks all fields in the record as "changed", so that
     * wereSubscriptionFieldsChanged() returns "true".
     */
    public void markAllFieldsChanged() {
        subscriptionFieldsChanged = true;
        conditionFieldsChanged = true;
    }

    /**
     * Checks whether any of the subscription or condition fields has been marked
     * as "changed" using setFieldChangedAt() since the last call of
     * markAllFieldsNonChanged().
     * 
     * @return "true" if at least one such field has been marked as changed;
     *         "false" otherwise
     */
    public final boolean wereSubscriptionFieldsChanged() {
        return subscriptionFieldsChanged || conditionFieldsChanged;
    }

    private static class DataSourceCondition implements ITargetedUnsubscribeCondition {

        private int conditionFieldIndex = -1;
        private ObjectToIntHashMap<String> subscriptionFieldIndices = new ObjectToIntHashMap<String>();
        private boolean clearOnUnsubscribe;
        /**
         * Adds a targeted condition field to this data source condition. A field
         * without a subscription field becomes the general condition field;
         * otherwise its index is stored for its subscription field. Two
         * condition fields for the same target are rejected.
         */
        public void addField(IRPTTargetedConditionField conditionField, int index) {
            final String subscriptionFieldId = conditionField.getSubscriptionField();
            // The last added field sets the clear flag for the whole data source.
            this.clearOnUnsubscribe = conditionField.getClearOnUnsubscribe();
            if (subscriptionFieldId == null) {
                if (conditionFieldIndex != -1) {
                    throw new IllegalStateException("One targeting source cannot have two condition fields");
                }
                conditionFieldIndex = index;
            } else {
                // The put result is the previous index, or negative when there was none, so a
                // non-negative value means a duplicate.
                if (subscriptionFieldIndices.put(subscriptionFieldId, index) >= 0) {
                    throw new IllegalStateException("One targeting source cannot have two condition fields");
                }
            }
        }

        /**
         * Returns the index of the condition field that controls the subscription
         * represented by the given subscription field ids. If there is exactly one
         * id and a condition field is registered for it, that field's index is
         * returned; otherwise the general condition field index (-1 if none).
         */
        public int getFieldIndex(Object[] subscriptionFieldIds_) {
            if (subscriptionFieldIds_.length != 1) {
                return conditionFieldIndex;
            } else {
                // A lookup miss gives a negative index, falling back to the general condition
                // field.
                final int fieldIndex = subscriptionFieldIndices.get(subscriptionFieldIds_[0]);
                return fieldIndex < 0 ? conditionFieldIndex : fieldIndex;
            }
        }

        @Override
        public boolean getClearOnUnsubscribe() {
            return clearOnUnsubscribe;
        }
    }

    /**
     * 
     * @see java.lang.Object#clone()
     */
    @Override
    public RPTTargetedReportRecordContextHelper clone() throws CloneNotSupportedException {
        RPTTargetedReportRecordContextHelper result = (RPTTargetedReportRecordContextHelper) super.clone();
        // The flag arrays are copied so clones mark changes independently; field sets and
        // conditions stay shared.
        result.subscriptionFieldChangedFlags = subscriptionFieldChangedFlags.clone();
        result.conditionFieldFlags = this.conditionFieldFlags.clone();
        return result;
    }
}
