/*
 * Holds field values keyed by field id; the constructor keeps the given map itself, while
 * getValues returns a fresh copy, so changes to that copy do not reach the held map.
 */
package com.zalrizo.util.fieldvalues;

import java.util.HashMap;
import java.util.Map;

public class ValueSet
{
    private Map<String, Object> values;

    public ValueSet()
    {
        this(new HashMap<String, Object>());
    }

    public ValueSet(Map<String, Object> values)
    {
        this.values = values;
    }

    public Map<String, Object> getValues()
    {
        return new HashMap<String, Object>(values);
    }

    public String toString()
    {
        return values.toString();
    }
}
