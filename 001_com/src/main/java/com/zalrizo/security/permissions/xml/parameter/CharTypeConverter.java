/*
 * Converts Character values to and from one-character text, using a single space for non-Character
 * values and for null or empty text.
 */
package com.zalrizo.security.permissions.xml.parameter;

class CharTypeConverter extends AbstractSimpleTypeConverter{
	private static final Character defaultValue = ' ';
	private static final String defaultString = defaultValue.toString();
	public String getIdentifier()
	{
		return "char";
	}
	public String convertToString(Object value)
	{
		if(value instanceof Character)
		{
			return ((Character)value).toString();
		}else
		{
			return defaultString;
		}
	}
	public Object convertFromString(String data)
	{
		Character c = null;
		// Only the first character is kept, so "abc" reads as 'a'.
		if(data != null && data.length() > 0)
		{
			c = new Character(data.charAt(0));
		}else
		{
			c = defaultValue;
		}
		return c;
	}
	public Class getTypeClass()
	{
		return Character.class;
	}
}
