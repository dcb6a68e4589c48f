package com.zalrizo.util;

/**
 * Object that refers to the fields metadata it belongs to.
 */
public interface IFieldsMetaDataAware
{
    /**
     * Lets the object reach the fields metadata it belongs to.
     */
    public IFieldsMetaData getFieldsMetaData();
}
