/*
 * Collects the settings for one RPTTargetingFieldSet before it is built. The source name and
 * subscription data are fixed by the constructor, targeted field indices are appended one at a
 * time, and the condition field index may be set at any point. createFieldSet passes the current
 * values, with the index list turned into an int array, to a new field set; the builder can keep
 * taking indices afterwards and build again.
 */
package com.zalrizo.report.targeting;

import com.zalrizo.util.IntArrayList;

import java.util.Arrays;
import java.util.Objects;

/**
 * Targeting field set settings.
 *
 * Mutable. Consider using {@link RPTTargetingFieldSet}
 */
public class RPTTargetingFieldSetBuilder {

    /** Targeted source name. */
    private final String sourceName;
    private final Object[] subscriptionParameters;
    private final Object[] subscriptionFieldIds;
    private final int[] subscriptionFieldIndices;
    private IntArrayList targetedFieldIndices;
    /**
     * -1 means no condition field and stays so unless setConditionFieldIndex is called.
     */
    private int conditionFieldIndex = -1;

    public RPTTargetingFieldSetBuilder(String sourceName, Object[] subscriptionParameters,
                                       Object[] subscriptionFieldIds, int[] subscriptionFieldIndices) {

        this.sourceName = sourceName;
        this.subscriptionParameters = subscriptionParameters;
        this.subscriptionFieldIds = subscriptionFieldIds;
        this.subscriptionFieldIndices = subscriptionFieldIndices;

        this.targetedFieldIndices = new IntArrayList(1, true);
    }

    public String getSourceName() {
        return sourceName;
    }

    public Object[] getSubscriptionFieldIds() {
        return subscriptionFieldIds;
    }

    public void setConditionFieldIndex(int conditionFieldIndex) {
        this.conditionFieldIndex = conditionFieldIndex;
    }

    public void addTargetedFieldIndex(int fieldIndex) {
        targetedFieldIndices.add(fieldIndex);
    }

    /**
     * Creates RPTTargetingFieldSet instance. Before this method call
     * all field settings (targetedFieldIndices, conditionFieldIndex) should be set.
     */
    public RPTTargetingFieldSet createFieldSet() {
        return new RPTTargetingFieldSet(sourceName, subscriptionParameters, subscriptionFieldIds,
                subscriptionFieldIndices, targetedFieldIndices.toArray(), conditionFieldIndex);
    }

    /**
     * Equality covers the source name, subscription parameters, subscription field indices,
     * targeted field indices and condition index; subscriptionFieldIds are not compared, so two
     * builders that differ only in field ids count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RPTTargetingFieldSetBuilder that = (RPTTargetingFieldSetBuilder) o;

        if (conditionFieldIndex != that.conditionFieldIndex)
            return false;

        if (!Objects.equals(sourceName, that.sourceName))
            return false;

        if (!Arrays.equals(subscriptionParameters, that.subscriptionParameters))
            return false;

        if (!Arrays.equals(subscriptionFieldIndices, that.subscriptionFieldIndices))
            return false;

        return Objects.equals(targetedFieldIndices, that.targetedFieldIndices);
    }

    @Override
    public int hashCode() {
        // Leaves out subscriptionFieldIds just as equals does, so equal builders keep equal hash
        // codes.
        int result = sourceName.hashCode();
        result = 31 * result + Arrays.hashCode(subscriptionParameters);
        result = 31 * result + Arrays.hashCode(subscriptionFieldIndices);
        result = 31 * result + targetedFieldIndices.hashCode();
        result = 31 * result + conditionFieldIndex;
        return result;
    }
}
