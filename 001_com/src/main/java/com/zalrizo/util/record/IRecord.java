package com.zalrizo.util.record;

/**
 * Defines very simple functionality of a record.
 */
public interface IRecord {
    /**
     * Returns all identifiers of set fields of this record.
     *
     * @return all identifiers of set fields of this record.
     */
    public Object[] getFieldIdentifiers();

    /**
     * Returns field's value by its identifier.
     *
     * @param identifier identifier of requested field.
     * @return field's value.
     */
    public Object getFieldValue(Object identifier);
}
