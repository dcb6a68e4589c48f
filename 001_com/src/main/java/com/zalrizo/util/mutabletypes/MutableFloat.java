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
        // The hash uses the raw bits, so 0.0f and -0.0f hash differently even though == finds them
        // equal.
        return Float.floatToIntBits(value);
    }

    @Override
    public boolean equals(final Object obj)
    {
        // With ==, NaN never equals NaN, so a NaN instance does not even equal itself.
        return (obj instanceof MutableFloat) && (value == ((MutableFloat) obj).value);
    }


}
