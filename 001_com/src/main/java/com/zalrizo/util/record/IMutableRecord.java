package com.zalrizo.util.record;

/**
 * Defines functionality of a record that can be modified.
 */
public interface IMutableRecord extends IRecord {
    /**
     * Sets field's value.
     *
     * @param identifier identifier of a field whose value is set.
     * @param value new value.
     * @return old value.
     */
    public Object setFieldValue(Object identifier, Object value);

    /**
     * Removes field from the record.
     *
     * @param identifier identifier of a field that should be removed
     * @return old value
     */
    public Object removeFieldValue(Object identifier);
}
