/*
 * Wraps one boolean that can be read and replaced in place. Equality and hashing follow the
 * current value, so an instance's hash changes after setValue or getAndSet.
 */
package com.zalrizo.util.mutabletypes;

/**
 * Mutable boolean value.
 */
public final class MutableBoolean
{

    private boolean value;


    public MutableBoolean()
    {
        this(false);
    }

    public MutableBoolean(final boolean value)
    {
        this.value = value;
    }

    public boolean getValue()
    {
        return value;
    }

    public void setValue(final boolean value)
    {
        this.value = value;
    }

    /**
     * Returns the value held before the call, then stores the new one. For example, holding true,
     * getAndSet(false) returns true and leaves false.
     */
    public final boolean getAndSet(boolean value)
    {
        boolean ret = this.value;
        this.value = value;
        return ret;
    }

    @Override
    public String toString()
    {
        return value ? "true" : "false";
    }

    @Override
    public int hashCode()
    {
        // Uses the same two constants as Boolean.hashCode, so the hash matches that of the equal
        // Boolean.
        return value ? 1231 : 1237;
    }

    @Override
    public boolean equals(final Object obj)
    {
        return (obj instanceof MutableBoolean) && (value == ((MutableBoolean) obj).value);
    }


}
