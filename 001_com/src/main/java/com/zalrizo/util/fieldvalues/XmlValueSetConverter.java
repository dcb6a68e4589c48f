/*
 * Converts a ValueSet to and from an XML fragment in which each entry is a Field element carrying
 * id and value attributes. Reading walks the Field children and turns each value string into an
 * object through DefaultValueConverter, and writing does the reverse with the same converter. A
 * round trip therefore keeps a value only as far as that converter's string forms allow. One
 * lazily created instance is shared by all callers.
 */
package com.zalrizo.util.fieldvalues;

import com.zalrizo.util.DefaultValueConverter;
import com.zalrizo.util.xml.XMLData;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class XmlValueSetConverter
{
    public static final String VALUE_SET_ELEMENT = "ValueSet";

    private static final String FIELD_ELEMENT = "Field";

    private static final String ID_ATTRIBUTE = "id";

    private static final String VALUE_ATTRIBUTE = "value";

    private DefaultValueConverter valueConverter = new DefaultValueConverter();

    private static XmlValueSetConverter instance;

    public static XmlValueSetConverter getInstance()
    {        
        if (instance == null)
        {
            instance = new XmlValueSetConverter();
        }

        return instance;
    }

    private XmlValueSetConverter()
    {
    }

    public ValueSet xmlToValueSet(XMLData xmlData)
    {        
        Map<String, Object> values = new HashMap<String, Object>();

        // Field children with the same id overwrite each other, so a later one in iteration order
        // replaces an earlier one.
        for (XMLData field : xmlData.getChildrenByTagName(FIELD_ELEMENT))
        {
            String fieldId = field.getAttributeStringValue(ID_ATTRIBUTE);
            Object value = valueConverter.stringToValue(field.getAttributeStringValue(VALUE_ATTRIBUTE));
            values.put(fieldId, value);
        }

        return new ValueSet(values);
    }

    public XMLData valueSetToXmlData(ValueSet valueSet)
    {
        XMLData selectionXmlData = new XMLData();
        selectionXmlData.setDocumentRoot(selectionXmlData.createNewElement(VALUE_SET_ELEMENT));
        Map<String, Object> values = valueSet.getValues();
        String[] fieldIds = values.keySet().toArray(new String[values.size()]);
        // Sorting the ids gives the output a fixed Field order whatever the HashMap order is, e.g.
        // ids b, a are written as a then b.
        Arrays.sort(fieldIds);

        for (String fieldId : fieldIds)
        {
            XMLData fieldXml = new XMLData();
            fieldXml.setDocumentRoot(fieldXml.createNewElement(FIELD_ELEMENT));
            fieldXml.setAttributeValue(ID_ATTRIBUTE, fieldId);
            fieldXml.setAttributeValue(VALUE_ATTRIBUTE, valueConverter.valueToString(values.get(fieldId)));
            selectionXmlData.addData(fieldXml);
        }

        return selectionXmlData;
    }

}
