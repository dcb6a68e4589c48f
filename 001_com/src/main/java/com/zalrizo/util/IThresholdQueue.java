package com.zalrizo.util;

/**
 * Queue that treats its elements differently once their number passes a threshold.
 */
public interface IThresholdQueue<T> extends IQueue<T>
{
    /**
     * Elements past this count are handled differently from those below it.
     */
    public void setThreshold(int threshold);
}
