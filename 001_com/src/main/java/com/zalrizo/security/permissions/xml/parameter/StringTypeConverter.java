/*
 * Passes strings through as they are; a non-String value fails the cast with ClassCastException.
 */
package com.zalrizo.security.permissions.xml.parameter;

class StringTypeConverter extends AbstractSimpleTypeConverter{
	public String getIdentifier()
	{
		return "string";
	}
	public String convertToString(Object value)
	{
		return (String)value;
	}
	public Object convertFromString(String data)
	{
		// Null text reads back as an empty string.
		return data == null ? "" : data;
	}
	public Class getTypeClass()
	{
		return String.class;
	}
}
