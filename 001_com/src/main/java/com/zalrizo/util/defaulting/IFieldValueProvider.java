package com.zalrizo.util.defaulting;

/**
 * Provider of value for field.
 * <p>
 * Implementations of this interface may be used within <i>set field value</i>
 * action - it will compute value for field using it before actual <i>set field
 * value</i> action is related.
 * <p>
 *
 */
public interface IFieldValueProvider {

    /**
     * Gets a value for field.
     *
     * @param targetFieldId
     *            the field identifier
     * @param dataProvider
     *            the data provider for this defaulter execution
     * @param fieldCurrentValue
     *            the field current value
     *
     * @return value of field
     *
     * @see IDefaulter
     * @see IDefaulterDataProvider
     */
    Object getValue(Object targetFieldId, IDefaulterDataProvider dataProvider, Object fieldCurrentValue);

}
