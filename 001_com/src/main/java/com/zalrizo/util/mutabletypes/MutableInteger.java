/*
 * Wraps one int counter with pre- and post-increment forms. Every increment and decrement,
 * including the no-argument ones, goes through preIncrement(int) or postIncrement(int) with a
 * delta of 1 or -1.
 */
package com.zalrizo.util.mutabletypes;

/**
 * Mutable integer value.
 */
public final class MutableInteger
{

    private static final int ONE = 1;

    private static final int MINUS_ONE = -1;

    private int value;


    public MutableInteger()
    {
        this(0);
    }

    public MutableInteger(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public void setValue(final int value)
    {
        this.value = value;
    }

    public void increment()
    {
        preIncrement(ONE);
    }

    public void decrement()
    {
        preIncrement(MINUS_ONE);
    }

    public int preIncrement()
    {
        return preIncrement(ONE);
    }

    public int preDecrement()
    {
        return preIncrement(MINUS_ONE);
    }

    /**
     * Adds delta and returns the new value, like ++x. For example, holding 5, preIncrement(3)
     * returns 8. Overflow wraps around, as int arithmetic does.
     */
    public int preIncrement(int delta)
    {
        value += delta;
        return value;
    }

    public int postIncrement()
    {
        return postIncrement(ONE);
    }

    public int postDecrement()
    {
        return postIncrement(MINUS_ONE);
    }

    /**
     * Adds delta but returns the value from before the change, like x++. For example, holding 5,
     * postIncrement(3) returns 5 and leaves 8.
     */
    public int postIncrement(int delta)
    {
        int oldValue = value;
        value += delta;
        return oldValue;
    }

    @Override
    public String toString()
    {
        return String.valueOf(value);
    }

    @Override
    public int hashCode()
    {
        return value;
    }

    @Override
    public boolean equals(final Object obj)
    {
        return (obj instanceof MutableInteger) && (value == ((MutableInteger) obj).value);
    }


}
