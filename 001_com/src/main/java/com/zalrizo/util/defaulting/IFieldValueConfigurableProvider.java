/*
 * A configurable source of one field value. It is initialized with configuration and XML data and
 * queried through a data provider; a lookup may throw DefaulterException.
 */
package com.zalrizo.util.defaulting;

import com.zalrizo.util.xml.XMLData;

public interface IFieldValueConfigurableProvider {
    public void initialize(Object configuration, XMLData data);

    public Object getValue(Object targetFieldId, IDefaulterDataProvider dataProvider) throws DefaulterException;
}
