package com.zalrizo.util;

/**
 * Formats a field value in a given style, using the field's metadata.
 */
public interface IStyledValueProvider
{
    /**
     * fieldsMetaData describes fieldId, so one value may format differently per field.
     */
    public String getStyledValue(String fieldId, Object value, ValueStyle style, IFieldsMetaData fieldsMetaData);
}
