/*
 * Converts Double values to and from text, falling back to 0.0 for anything it cannot handle.
 */
package com.zalrizo.security.permissions.xml.parameter;

class DoubleTypeConverter extends AbstractSimpleTypeConverter{
	private static final Double defaultValue = new Double(0);
	private static final String defaultString = defaultValue.toString();
	public String getIdentifier()
	{
		return "double";
	}
	public String convertToString(Object value)
	{
		if(value instanceof Double)
		{
			return ((Double)value).toString();
		}else
		{
			return defaultString;
		}
	}
	public Object convertFromString(String data)
	{
		Double result = defaultValue;
		try
		{
			// Null and unparsable text such as "abc" leave the 0.0 default, while Double.valueOf
			// also accepts forms like "1e3", giving 1000.0.
			if (data != null)
			{
				result = Double.valueOf(data);
			}
		} catch (NumberFormatException e)
		{
			//nothing to do
		}
		return result;
	}
	public Class getTypeClass()
	{
		return Double.class;
	}
}
