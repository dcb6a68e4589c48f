/*
 * Holds the resolved targeting definition for one record group: subscription parameters, field ids
 * and indices, targeted field indices and an optional condition field index, all fixed at
 * construction. The only mutable state is the event source, which is looked up by name in
 * RPTTargetingEventSourceManager on first use and then cached. The getters hand out the stored
 * arrays themselves, so callers share them with this object.
 */
package com.zalrizo.report.targeting;

import com.zalrizo.util.GlobalSystem;

import java.util.Arrays;

/**
 * Processed and cooked targeting definition for a target record group.
 */
public class RPTTargetingFieldSet
{
    /** Targeted source name. */
    private final String sourceName;
    /**
     * Null until getEventSource finds a registered source; not final because it is filled in
     * lazily.
     */
    private IRPTTargetingEventSource eventSource;

    private final Object[] subscriptionParameters;
    private final Object[] subscriptionFieldIds;
    private final int[] subscriptionFieldIndices;
    private final int[] targetedFieldIndices;
    /**
     * Negative when there is no condition field, matching the builder's default of -1; toString
     * prints it only when it is zero or more.
     */
    private final int conditionFieldIndex;

    public RPTTargetingFieldSet(String sourceName, Object[] subscriptionParameters, Object[] subscriptionFieldIds,
                                int[] subscriptionFieldIndices, int[] targetedFieldIndices, int conditionFieldIndex)
    {
        this.sourceName = sourceName;
        this.subscriptionParameters = subscriptionParameters;
        this.subscriptionFieldIds = subscriptionFieldIds;
        this.subscriptionFieldIndices = subscriptionFieldIndices;
        this.targetedFieldIndices = targetedFieldIndices;
        this.conditionFieldIndex = conditionFieldIndex;
    }

    public int[] getTargetedFieldIndices()
    {
        return targetedFieldIndices;
    }

    public String getSourceName()
    {
        return sourceName;
    }

    /**
     * Needs the manager instance to exist, because getInstance is dereferenced directly. For an
     * unregistered name an error is logged and null is returned; the field stays null, so the next
     * call looks the source up again and logs again.
     */
    public IRPTTargetingEventSource getEventSource()
    {
        if (eventSource == null) {
            eventSource = RPTTargetingEventSourceManager.getInstance().getTargetingSource(sourceName);
            if (eventSource == null) {
                GlobalSystem.getLogFacility().error().write("Targeting event source '" + sourceName + "' is not registered");
            }
        }

        return eventSource;
    }

    /**
     * Returns additional parameters for subscription. May be {@code null}.
     */
    public Object[] getSubscriptionParameters()
    {
        return subscriptionParameters;
    }

    public Object[] getSubscriptionFieldIds()
    {
        return subscriptionFieldIds;
    }

    public int[] getSubscriptionFieldIndices()
    {
        return subscriptionFieldIndices;
    }

    /** Returns the index of condition field.
     *
     * @return condition field index, or -1 if none
     */
    public int getConditionFieldIndex()
    {
        return conditionFieldIndex;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("RPTTargetingFieldSet{");
        sb.append("sourceName_='").append(sourceName).append('\'');
        sb.append(", subscriptionFieldIds_=").append(Arrays.toString(subscriptionFieldIds));

        // A null array and an empty array are both left out, so they print the same.
        if (subscriptionParameters != null && subscriptionParameters.length > 0) {
            sb.append(", subscriptionParameters_=").append(Arrays.toString(subscriptionParameters));
        }

        if (conditionFieldIndex >= 0) {
            sb.append(", conditionFieldIndex_=").append(conditionFieldIndex);
        }

        sb.append(", targetedFieldIndices_=").append(Arrays.toString(targetedFieldIndices));

        sb.append('}');
        return sb.toString();
    }
}
