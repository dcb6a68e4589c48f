/*
 * A fixed valid-values provider that ignores configuration and the data provider and returns two
 * values built from the field id.
 */
package com.zalrizo.util.defaulting;

import com.zalrizo.util.xml.XMLData;

public class TestFieldValidValuesConfigurableProvider implements IFieldValidValuesConfigurableProvider {

    @Override
    public String[] getValidValues(Object targetFieldId, IDefaulterDataProvider dataProvider) {
        // For example, field id "color" gives "color_value1" and "color_value2", and a null id
        // gives "null_value1" and "null_value2".
        return new String[] {
                targetFieldId + "_value1",
                targetFieldId + "_value2"
        };
    }

    @Override
    public void initialize(Object configuration, XMLData configurationData) {
    }
}
