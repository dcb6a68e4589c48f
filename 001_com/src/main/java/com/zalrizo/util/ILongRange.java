package com.zalrizo.util;

/**
 * A closed range of longs, min and max included.
 */
public interface ILongRange
{
    /**
     * Both ends are inclusive; a single-value range has min equal to max.
     */
    public long getMin();

    public long getMax();
}
