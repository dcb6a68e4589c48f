/*
 * Supplies a field value by reading a named source field and passing its text through a converter.
 * initialize must run before getValue, because it sets both the field name and the converter.
 */
package com.zalrizo.recorddata;

import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.defaulting.IDefaulterDataProvider;
import com.zalrizo.util.defaulting.IFieldValueConfigurableProvider;
import com.zalrizo.util.xml.XMLData;

/**
 * <p>Implementation of IFieldValueConfigurableProvider which takes value of the field specified by
 * field name, and converts it using provided converter.</p> 
 */
public class RDNameConverterFieldValueProvider implements IFieldValueConfigurableProvider {

    private IRDNameConverter converter;
    private String fieldName;

    public RDNameConverterFieldValueProvider() {
        super();
    }

    public void initialize(Object name, XMLData data) {
        this.fieldName = String.valueOf(name); 
        // The converter class is named by the converterImplementationClass attribute of the same
        // configuration.
        this.converter = (IRDNameConverter) UtilityFunctions.instantiateObject(data, data.getAttributeStringValue("converterImplementationClass"));
    }

    /**
     * targetFieldId is ignored. A missing source value becomes the string "null" through
     * String.valueOf before conversion.
     */
    public Object getValue(Object targetFieldId, IDefaulterDataProvider provider) {
        String orig = String.valueOf(provider.getValue(fieldName));
        return converter.convert(orig);
    }
}
