/*
 * Wraps a non-empty array of Range buckets and validates that they cover the whole number line
 * without gaps. The constructor rejects only null or empty input. The stricter layout rules are
 * enforced by checkStructure, which has to be called separately.
 */
package com.zalrizo.report.util;

import com.zalrizo.util.UtilityFunctions;

/**
 * The class RangeSet creates a range set(or bucket) for certain data with the
 * minimum and maximum value for each bucket. Used for origin functionality.
 * 
 */
public class RangeSet
{

    // Array of ranges for categories show.
    private Range[] ranges;

    public RangeSet(Range[] values)
    {
        if (values == null || values.length == 0)
        {
            throw new IllegalArgumentException("Range array cannot be empty.");
        }
        // The caller's array is kept as is, so later changes to its elements show through this
        // set.
        this.ranges = values;
    }

    public RangeSet(RangeSet other)
    {
        // No copy, because Range is immutable.
        this(other.ranges);
    }

    public int getRangeCount()
    {
        return this.ranges.length;
    }

    public Range getRangeAt(int index)
    {
        return this.ranges[index];
    }

    @Override
    public boolean equals(Object object)
    {
        if (object == this)
            return true;
        if (!(object instanceof RangeSet))
            return false;
        RangeSet other = (RangeSet) object;
        return UtilityFunctions.propertiesEqual(ranges, other.ranges);
    }

    public void checkStructure() throws RangeStructureException
    {
        int length = ranges.length;
        // At least two buckets are needed because the first must start at the open minimum and the
        // last must end at the open maximum.
        if (length < 2)
            throw new RangeStructureException("Range set cannot be empty or have closed range.");

        if (ranges[0].getMin() != Range.OPEN_MIN_BOUND)
            throw new RangeStructureException("Range set cannot have closed minimum range.");
        if (ranges[ranges.length - 1].getMax() != Range.OPEN_MAX_BOUND)
            throw new RangeStructureException("Range set cannot have closed maximium range.");

        // Each bucket must have a min no greater than its max and a non-null, non-empty
        // description.
        for (int i = 0; i < length; i++)
        {
            if (ranges[i].getMin() > ranges[i].getMax())
            {
                throw new RangeStructureException("Maximum value of any range in the array cannot be less than minimum.");
            }
            if (ranges[i].getDescription() == null || ranges[i].getDescription().isEmpty())
            {
                throw new RangeStructureException("Range description should not be empty.");
            }
        }

        // Neighbours must share a bound exactly. For example, [-MAX,0,"low"] followed by
        // [0,MAX,"high"] passes, while a max of 0 followed by a min of 1 fails.
        for (int j = 1; j < length; j++)
        {
            if (ranges[j - 1].getMax() != ranges[j].getMin())
            {
                throw new RangeStructureException("Maximum value of any range in the array should have the same value as min" + " value"
                                                  + " of the " + "next one.");
            }
        }

    }

    protected void setRanges(Range[] ranges)
    {
        // The replacement array is not checked here, not even for null or empty, so checkStructure
        // must be run again afterwards.
        this.ranges = ranges;
    }

}
