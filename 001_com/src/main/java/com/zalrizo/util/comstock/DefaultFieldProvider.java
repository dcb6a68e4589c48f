/*
 * Holds fields keyed by integer tag. Asking for a missing tag creates an ICLField for it and
 * stores it, so getField never returns null and repeated lookups return the same object.
 */
package com.zalrizo.util.comstock;

import com.zalrizo.util.comstock.icl.ICLField;
import com.zalrizo.util.map.IntToObjectHashMap;

public class DefaultFieldProvider
    implements IFieldProvider
{
    IntToObjectHashMap fieldMap_ = new IntToObjectHashMap();

    public DefaultFieldProvider()
    {
    }

    @Override
    public void setField(IField field)
    {
        // A field whose tag is already present replaces the earlier one.
        fieldMap_.put(field.getTag(), field);
    }

    @Override
    public IField getField(int tag)
    {
        IField field = (IField) fieldMap_.get(tag);
        if (field == null)
        {
            field = new ICLField(tag);
            setField(field);
        }
        return field;
    }

    public IField[] getFields()
    {
        // Returns a new array in the map's iteration order; toString joins these with single
        // spaces.
        return (IField[]) fieldMap_.values().toArray(new IField[fieldMap_.size()]);
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("DefaultFieldProvider [");
        IField[] fields = getFields();
        for(int i = 0; i < fields.length; i++)
        {
            if (i > 0)
            {
                sb.append(" ");
            }
            sb.append(fields[i].toString());
        }
        sb.append("]");

        return sb.toString();
    }
}
