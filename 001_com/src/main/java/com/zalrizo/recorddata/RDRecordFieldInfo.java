/*
 * Holds a field's tag, name and type, together with runtime details: whether the field is numeric
 * and where it sits in the value array and in the context.
 */
package com.zalrizo.recorddata;

/**
 * Extended RDField descriptor to include run time information
 */
public final class RDRecordFieldInfo
{
    public int tag;
    public String name;
    public int type;
    /**
     * The constructor does not set these last three fields, so they start as false and 0.
     */
    public boolean isNumeric;
    public int indexInValueArray;
    public int indexInContext;

    public RDRecordFieldInfo(int tag, String name, int type)
    {
        // Tag 32767 itself is refused, so accepted tags stop at 32766.
        if (tag >= 32767)
        {
            throw new IllegalStateException("RDRecord tag cannot be larger than 32767");
        }
        this.tag = tag;
        this.name = name;
        this.type = type;
    }

    @Override
    public String toString()
    {
        return "tag = " + tag + ", name = " + name + ", type = " + type;
    }
}
