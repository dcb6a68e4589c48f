package com.zalrizo.util.mutabletypes;

/**
 * Mutable float value.
 */
public final class MutableFloat
{

    private float value;


    public MutableFloat()
    {
        this(0);
    }

    public MutableFloat(float value)
    {
        this.value = value;
    }

    public float getValue()
    {
        return value;
    }

    public void setValue(final float value)
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        return String.valueOf(value);
    }

    @Override
    public int hashCode()
    {
        // The hash uses the raw bits, the same bits that equals compares.
        return Float.floatToIntBits(value);
    }

    @Override
    public boolean equals(final Object obj)
    {
        // Raw bits are compared, so NaN equals itself and 0.0f differs from -0.0f.
        return (obj instanceof MutableFloat)
            && (Float.floatToIntBits(value) == Float.floatToIntBits(((MutableFloat) obj).value));
    }


}
