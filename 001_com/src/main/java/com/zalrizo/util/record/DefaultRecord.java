package com.zalrizo.util.record;

import java.util.HashMap;

/**
 * Fields live in a HashMap, so getFieldIdentifiers returns them in hash order, not insertion
 * order.
 */
public class DefaultRecord implements IMutableRecord {
    protected HashMap values_;

    public DefaultRecord() {
        values_ = new HashMap();
    }

    /**
     * These constructors get their map from fillFields, which always creates a new one.
     */
    public DefaultRecord(Object[] identifiers, Object[] values) {
        fillFields(identifiers, values);
    }

    public DefaultRecord(Object[] identifiers, IRecord record) {
        fillFields(identifiers, record);
    }

    /**
     * Fills record with fields from identifiers.
     *
     * Note: the number of fields and size of identifiers should be the same.
     *
     * @param identifiers list of fields
     * @param values values that should be assigned to the fields
     */
    protected void fillFields(Object[] identifiers, Object[] values) {
        // Extra identifiers or values are ignored: 3 identifiers with 2 values give 2 fields.
        int numberOfFields = Math.min(identifiers.length, values.length);
        values_ = new HashMap(numberOfFields);

        for (int i = 0; i < numberOfFields; ++i) {
            setFieldValue(identifiers[i], values[i]);
        }
    }

    protected void fillFields(Object[] identifiers, IRecord srcRecord) {
        // note: there is no check for usability of this method.
        // if values are incorrect, may be an exception, or there
        // may be uninitialized values. It is good.
        int numberOfFields = identifiers.length;
        // The new map discards any earlier fields. Every identifier gets an entry, even when the
        // source returns null for it.
        values_ = new HashMap(numberOfFields);

        for (int i = 0; i < numberOfFields; ++i) {
            setFieldValue(identifiers[i], srcRecord.getFieldValue(identifiers[i]));
        }
    }

    /**
     * Returns the previous value, or null if the field was unset or held null.
     */
    public Object setFieldValue(Object identifier, Object value) {
        return values_.put(identifier, value);
    }

    public Object removeFieldValue(Object identifier) {
        return values_.remove(identifier);
    }

    /**
     * Returns all identifiers of set fields of this record.
     *
     * @return all identifiers of set fields of this record.
     */
    public Object[] getFieldIdentifiers() {
        // Each call returns a new array.
        return values_.keySet().toArray();
    }

    /**
     * Returns field's value by its identifier.
     *
     * @param identifier identifier of requested field.
     * @return field's value.
     */
    public Object getFieldValue(Object identifier) {
        return values_.get(identifier);
    }

    public void clearAllFields() {
        values_.clear();
    }

    public String toString() {
        return "Values: " + values_.toString();
    }
}
