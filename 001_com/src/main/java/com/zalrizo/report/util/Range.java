/*
 * Describes one bucket as a closed interval of doubles with a text label. It provides value-based
 * equality and checks for the sentinel bounds that mark an unbounded end. The sentinels are the
 * largest finite doubles, not infinities.
 */
package com.zalrizo.report.util;

/**
 * The class Range contains minimum and maximum value for the set. Used for
 * origin functionality. The array of ranges used to specify the structure of the
 * data set.
 * 
 */
public class Range
{

    public static final double OPEN_MIN_BOUND = -Double.MAX_VALUE;
    public static final double OPEN_MAX_BOUND = Double.MAX_VALUE;

    // Minimal value for the range bucket.
    private double minValue;
    // Maximum value for the range bucket.
    private double maxValue;
    // Description of the range.
    private String description;

    public Range(double minVal, double maxVal, String descr)
    {
        this.description = descr;
        this.minValue = minVal;
        this.maxValue = maxVal;
    }

    public double getMin()
    {
        return minValue;
    }

    public double getMax()
    {
        return maxValue;
    }

    public boolean isInRange(double value)
    {
        // Both ends are inclusive, so with buckets [0,10] and [10,20] the value 10 lies in both.
        return value >= minValue && value <= maxValue;
    }

    public String getDescription()
    {
        return description;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        long temp;
        // Hashing the raw bit patterns keeps hashCode consistent with equals, which compares bits.
        // As a result 0.0 and -0.0 count as different, and NaN equals NaN.
        temp = Double.doubleToLongBits(maxValue);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(minValue);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Range other = (Range) obj;
        if (description == null)
        {
            if (other.description != null)
                return false;
        }
        else if (!description.equals(other.description))
            return false;
        if (Double.doubleToLongBits(maxValue) != Double.doubleToLongBits(other.maxValue))
            return false;
        if (Double.doubleToLongBits(minValue) != Double.doubleToLongBits(other.minValue))
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        return "Range [min=" + minValue + ", max=" + maxValue + ", description=" + description + "]";
    }

    public static boolean isOpenMinimumRange(double minimum)
    {
        // The comparison is exact: only the sentinel itself counts as open, and
        // Double.NEGATIVE_INFINITY does not.
        return OPEN_MIN_BOUND == minimum;
    }

    public static boolean isOpenMaximumRange(double maximum)
    {
        return OPEN_MAX_BOUND == maximum;
    }

}
