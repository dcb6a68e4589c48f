/*
 * Wraps one long that can be read and replaced in place. It is Serializable, and its only instance
 * field, value, is what gets serialized.
 */
package com.zalrizo.util.mutabletypes;

import java.io.Serializable;

/**
 * Mutable long value.
 */
public final class MutableLong implements Serializable
{

    private static final long serialVersionUID = 1L;

    private long value;


    public MutableLong()
    {
        this(0L);
    }

    public MutableLong(long value)
    {
        this.value = value;
    }

    public long getValue()
    {
        return value;
    }

    public void setValue(final long value)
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
        // XORs the high 32 bits onto the low 32, then keeps the low 32, so both halves of the
        // value affect the hash.
        return (int) (value ^ (value >> 32));
    }

    @Override
    public boolean equals(final Object obj)
    {
        return (obj instanceof MutableLong) && (value == ((MutableLong) obj).value);
    }


}
