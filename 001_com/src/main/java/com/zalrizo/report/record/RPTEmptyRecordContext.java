/*
 * Acts as a singleton record context with no fields: counts are zero, lookups give null or -1, and
 * per-field type queries throw because there is no field to describe. clone returns the same
 * instance, so copies of a record keep sharing INSTANCE.
 */
package com.zalrizo.report.record;

import com.zalrizo.util.EmptyArrays;

public class RPTEmptyRecordContext extends RPTRecordContext
{
    public static final RPTEmptyRecordContext INSTANCE = new RPTEmptyRecordContext();
    
    private static final long serialVersionUID = -305771439990002633L;

    protected RPTEmptyRecordContext()
    {
        // Sets the inherited field-id array to the shared empty array instead of leaving it null.
        fieldIds_ = EmptyArrays.OBJECT_ARRAY;
    }
    
    public int getFieldCount()
    {
        return 0;
    }

    public int getNumericFieldCount()
    {
        return 0;
    }

    public int getStringFieldCount()
    {
        return 0;
    }

    public Object getFieldIdentifierAt(int index)
    {
        return null;
    }

    public int getFieldIndex(Object identifier)
    {
        return -1;
    }

    public boolean isFieldNumericAt(int index)
    {
        throw new UnsupportedOperationException();
    }

    public int getFieldTypeAt(int index)
    {
        throw new UnsupportedOperationException();
    }

    public Object clone()
    {
        return this;
    }
}
