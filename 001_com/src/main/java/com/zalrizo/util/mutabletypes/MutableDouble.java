/*
 * Wraps one double that can be read, replaced or added to in place. Equality and hashing follow
 * the current value.
 */
package com.zalrizo.util.mutabletypes;

/**
 * Mutable double value.
 */
public final class MutableDouble
{

    private double value;


    public MutableDouble()
    {
        this(0);
    }

    public MutableDouble(double value)
    {
        this.value = value;
    }

    public double getValue()
    {
        return value;
    }

    public void setValue(final double value)
    {
        this.value = value;
    }

    /**
     * Adds to the held value, stores the sum and returns it. For example, holding 1.5, addValue(2)
     * stores and returns 3.5.
     */
    public double addValue(final double value)
    {
        return this.value += value;
    }

    @Override
    public String toString()
    {
        return Double.toString(value);
    }

    @Override
    public int hashCode()
    {
        return Double.hashCode(value);
    }

    @Override
    public boolean equals(final Object obj)
    {
        // Double.compare makes NaN equal to NaN and 0.0 differ from -0.0, which agrees with
        // Double.hashCode.
        return (obj instanceof MutableDouble) && (Double.compare(value, ((MutableDouble) obj).value) == 0);
    }


}
