/*
 * Converts Boolean values to and from text, writing "false" for any non-Boolean value, null
 * included.
 */
package com.zalrizo.security.permissions.xml.parameter;

import com.zalrizo.util.value.Value;

class BooleanTypeConverter extends AbstractSimpleTypeConverter{
	private static final Boolean defaultValue = false;
	public String getIdentifier()
	{
		return "boolean";
	}
	public String convertToString(Object value)
	{
		if(value instanceof Boolean)
		{
			return ((Boolean)value).toString();
		}else
		{
			return defaultValue.toString();
		}
	}
	public Object convertFromString(String data)
	{
		Boolean result = null;
		// Text matching Value.YES is true; otherwise Boolean.valueOf gives true only for "true",
		// ignoring case, and false for null or anything else.
		if (String.valueOf(Value.YES).equals(data))
		{
			result = true;
		} else
		{
			result = Boolean.valueOf(data);
		}
		return result;
	}
	public Class getTypeClass()
	{
		return Boolean.class;
	}
}
