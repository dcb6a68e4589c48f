/*
 * Converts Integer values to and from decimal text, writing "0" for any non-Integer value.
 */
package com.zalrizo.security.permissions.xml.parameter;

class IntegerTypeConverter extends AbstractSimpleTypeConverter{
	private static final Integer defaultValue = 0;
	private static final String defaultString = defaultValue.toString();
	public String getIdentifier()
	{
		return "integer";
	}
	public String convertToString(Object value)
	{
		if(value instanceof Integer)
		{
			return ((Integer)value).toString();
		}else
		{
			return defaultString;
		}
	}
	public Object convertFromString(String data)
	{
		Integer result = defaultValue;
		try
		{
			// Null skips parsing, and text Integer.valueOf rejects, such as "2147483648" beyond
			// the int range, is caught, so both yield 0.
			if (data != null)
			{
				result = Integer.valueOf(data);
			}
		} catch (NumberFormatException e)
		{
			//nothing to do
		}
		return result;
	}
	public Class getTypeClass()
	{
		return Integer.class;
	}
}
