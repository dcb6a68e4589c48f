/*
 * Wraps one char that can be read and replaced in place. Equals and hashCode use the current
 * value, so the hash changes after setValue.
 */
package com.zalrizo.util.mutabletypes;

/**
 * Mutable char value.
 */
public final class MutableCharacter
{

    private char value;


    public MutableCharacter(char value)
    {
        this.value = value;
    }

    public char getValue()
    {
        return value;
    }

    public void setValue(final char value)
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
        // The char's UTF-16 code unit, from 0 to 65535, is the hash itself.
        return (int) value;
    }

    @Override
    public boolean equals(final Object obj)
    {
        return (obj instanceof MutableCharacter) && (value == ((MutableCharacter) obj).value);
    }


}
