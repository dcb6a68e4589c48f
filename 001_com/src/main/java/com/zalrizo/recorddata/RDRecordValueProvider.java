/*
 * Looks up a record's field by key through the record's context and returns its value as a Value.
 * It returns null when the key is an Integer or names no field, and every call also prints a trace
 * line to standard error.
 */
package com.zalrizo.recorddata;

import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.value.Value;

/**
 * Provides access to the record's values.
 */
public class RDRecordValueProvider implements IValueProvider<Object, Object>
{
    private final IRDRecord record;

    public RDRecordValueProvider(IRDRecord record)
    {
        this.record = record;
    }

    @Override
    public Object getValue(Object key)
    {
        Value result = null;

        // Integer keys are not resolved; they fall through with a null result.
        if (!(key instanceof Integer))
        {
            IRDRecordContext context = record.getContext();
            int fieldIndex = context.getFieldIndex(key);
            // Integer.MIN_VALUE is the context's marker for an unknown key, which also leaves the
            // result null.
            if (fieldIndex != Integer.MIN_VALUE)
            {
                if (context.isFieldNumericAt(fieldIndex))
                {
                    // The numeric value is converted to its string form before it is wrapped.
                    result = new Value(String.valueOf(record.getNumericFieldValueAt(fieldIndex)), 2);
                }
                else
                {
                    result = new Value(record.getStringFieldValueAt(fieldIndex), 3);
                }
            }
        }

        System.err.println(
                         "RDRecordValueProvider#getValue(<" + key + ">, type <" +
                             (key != null ? key.getClass().getName() : "null") + ">) " +
                             "returns <" + result + ">, " +
                             "type <" + (result != null ? result.getClass().getName() : "null") + ">");
        return result;
    }
}
