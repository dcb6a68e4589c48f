package com.zalrizo.util;

/**
 * Tells a priority queue the priority of each item and how often each priority is served.
 */
public interface IQueuePriorityAssigner
{
    /**
     * One yield factor per priority.
     */
    public int[] getWeightFactors();

    /**
     * The result picks one entry of getWeightFactors, which holds one factor per priority.
     */
    public int getPriority(Object obj);
}
