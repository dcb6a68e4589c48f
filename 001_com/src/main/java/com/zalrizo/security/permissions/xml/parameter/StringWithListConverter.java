/*
 * Stores a StringWithList as a "Data" XML element whose attributes hold its value, its predefined
 * values with "," as list separator, and its use-only-predefined flag, and reads that element
 * back. String conversion goes through the inherited complex-type path, which pretty-prints this
 * XML and parses it again.
 */
package com.zalrizo.security.permissions.xml.parameter;

import com.zalrizo.security.permissions.util.StringWithList;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.xml.XMLData;

public class StringWithListConverter extends AbstractComplexTypeConverter{
	public static final String IDENTIFIER = "stringWithList";
	
	private static final String rootElementName = "Data";
	private static final String valueAttributeName = "value";
	private static final String predefinedValuesAttributeName = "predefinedValues";
	private static final String useOnlyPredefinedAttributeName = "useOnlyPredefined";
	private static final String listSeparator = ",";
	private static final String emptyString = "";
	
	public String getIdentifier()
	{
		return IDENTIFIER;
	}
	public XMLData convertToXml(Object value)
	{
		// Null and any other type are rejected with IllegalArgumentException rather than written
		// with defaults.
		if (!(value instanceof StringWithList))
		{
			throw new IllegalArgumentException("Value should be an instance of StringFromList");
		}
		StringWithList sfl = (StringWithList) value;
		XMLData data = XMLData.newInstance(rootElementName);
		data.setAttributeValue(valueAttributeName, sfl.getValue());
		data.setAttributeValue(predefinedValuesAttributeName, sfl.getPredefinedValues(), listSeparator);
		data.setAttributeValue(useOnlyPredefinedAttributeName, sfl.useOnlyPredefined());
		return data;
	}
	public Object convertFromXml(XMLData data)
	{
		String value = emptyString;
		String[] predefinedValues = EmptyArrays.STRING_ARRAY;
		boolean useOnly = false;
		// Missing input, or input without a "Data" part, yields a StringWithList with an empty
		// value, no predefined values and the flag false; each attribute read is passed that same
		// default.
		data = data == null ? null : data.getDocumentPart(rootElementName);
		if (data != null)
		{
			value = data.getAttributeStringValue(valueAttributeName, value);
			predefinedValues = data.getAttributeArrayValue(predefinedValuesAttributeName, listSeparator, false,
					predefinedValues);
			useOnly = data.getAttributeBooleanValue(useOnlyPredefinedAttributeName, useOnly);
		}
		return new StringWithList(value, predefinedValues, useOnly);
	}
	public Class<?> getTypeClass()
	{
		return StringWithList.class;
	}
}
