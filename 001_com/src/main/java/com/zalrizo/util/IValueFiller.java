package com.zalrizo.util;

import com.zalrizo.util.value.Value;

/**
 * Fills the value for a key into the given recipient.
 */
public interface IValueFiller
{
    /**
     * @return true when the key is known and the value was filled, false to leave it untouched
     */
    public boolean fillValue(Object key, Value value);
}
