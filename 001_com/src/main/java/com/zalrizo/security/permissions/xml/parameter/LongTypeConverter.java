/*
 * Converts Long values to and from decimal text, writing "0" for any non-Long value, an Integer
 * included.
 */
package com.zalrizo.security.permissions.xml.parameter;

class LongTypeConverter extends AbstractSimpleTypeConverter{
	private static final Long defaultValue = 0L;
	private static final String defaultString = defaultValue.toString();
	public String getIdentifier()
	{
		return "long";
	}
	public String convertToString(Object value)
	{
		if(value instanceof Long)
		{
			return ((Long)value).toString();
		}else
		{
			return defaultString;
		}
	}
	public Object convertFromString(String data)
	{
		Long result = defaultValue;
		try
		{
			// Null skips parsing, and rejected text, such as " 5" with a leading space, is caught,
			// so both return 0L.
			if (data != null)
			{
				result = Long.valueOf(data);
			}
		} catch (NumberFormatException e)
		{
			//nothing to do
		}
		return result;
	}
	public Class getTypeClass()
	{
		return Long.class;
	}
}
