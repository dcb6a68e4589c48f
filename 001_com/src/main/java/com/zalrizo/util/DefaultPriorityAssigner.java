package com.zalrizo.util;

/**
 * Default implementation of IQueuePriorityAssigner interface. This class assign all the items
 * zero priority.
 */
public class DefaultPriorityAssigner implements IQueuePriorityAssigner {

    /**
     * Returns array of weight factors for qualifying priority levels for this priority assigner.
     *
     * @return weight factors for qualifying priority levels
     */
    @Override
    public int[] getWeightFactors()
    {
        // Returns the internal array itself, so changes made by a caller affect this assigner.
        return weightFactors_;
    }

    /**
     * Returns the priority level for the given object.
     *
     * @return priority level for the given object
     */
    @Override
    public int getPriority(Object obj)
    {
        return 0;
    }

    /* priorities represented as an array of weights */
    protected int weightFactors_[] = { 1 };
}
