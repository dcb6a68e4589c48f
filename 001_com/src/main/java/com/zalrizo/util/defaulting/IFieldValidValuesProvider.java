package com.zalrizo.util.defaulting;

/**
 * Provider of list of valid values for filed.
 * <p>
 * Implementations of this interface may be used within <i>set valid values</i>
 * action - it will compute list of valid values for field using it before
 * actual <i>set valid values</i> action is related.
 * <p>
 *
 */
public interface IFieldValidValuesProvider {

    /**
     * Gets a list of valid values for field.
     *
     * @param targetFieldId
     *            the field identifier
     * @param dataProvider
     *            the data provider for this defaulter execution
     * @param fieldCurrentValue
     *            the field current value
     *
     * @return list of valid values
     *
     * @see IDefaulter
     * @see IDefaulterDataProvider
     */
    String[] getValidValues(Object targetFieldId, IDefaulterDataProvider dataProvider, Object fieldCurrentValue);

}
