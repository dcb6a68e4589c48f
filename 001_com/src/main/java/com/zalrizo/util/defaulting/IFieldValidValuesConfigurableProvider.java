/*
 * A configurable source of a field's valid values. It is initialized with configuration and XML
 * data, then queried with a data provider.
 */
package com.zalrizo.util.defaulting;

import com.zalrizo.util.xml.XMLData;

public interface IFieldValidValuesConfigurableProvider {
    public void initialize(Object configuration, XMLData data);

    public String[] getValidValues(Object targetFieldId, IDefaulterDataProvider dataProvider);
}
