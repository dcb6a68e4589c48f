package com.zalrizo.util;

import java.util.List;

/**
 * This class defines a List which mimics the behavior of a queue wherein elements are added to the tail
 * and removed from the head. A queue has an associated threshold value which determines when it is ready
 * for processing. The List implementation specified when the queue is created determines the behavior of
 * the queue in terms of expansion or round-robin properties.
 */
public abstract class ThresholdQueue extends ArrayQueue implements IThresholdQueue
{
    /**
     * A threshold of zero marks the queue as not configured; setThreshold itself does not reject
     * it.
     */
    public static final int INVALID_THRESHOLD = 0;

    /**
     * Holds value of threshold.
     */
    protected int threshold_;

    /**
     * Creates new ThresholdQueue
     * @param aThreshold Threshold for the queue
     * @param aList List implementation to use for storage of queue data
     */
    public ThresholdQueue(int aThreshold, List aList)
    {
        // The supplied List becomes the queue's storage, so its implementation decides whether the
        // queue expands or wraps round-robin.
        super(aList); // This is setting up a List as a queue
        setThreshold(aThreshold);
    }

    /**
     * Leaves storage unset and the threshold at zero, so a subclass must set both before use.
     */
    protected ThresholdQueue()
    {
        /* Only there for inheritance purposes */
    }

    /**
     * Setter for property threshold.
     * @param aThreshold New value of property threshold.
     */
    public void setThreshold(int aThreshold)
    {
        threshold_ = aThreshold;
    }

}
