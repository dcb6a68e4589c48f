/*
 * Handles XMLData parameters by returning a new XMLData built from the given one, or a no-argument
 * XMLData for null or other types; the string form comes from the complex-type base class.
 */
package com.zalrizo.security.permissions.xml.parameter;

import com.zalrizo.util.xml.XMLData;

public class XmlTypeConverter extends AbstractComplexTypeConverter
{
	public String getIdentifier()
	{
		return "xml";
	}

	public XMLData convertToXml(Object value)
	{
		XMLData converted;
		if (value instanceof XMLData)
		{
			converted = new XMLData((XMLData) value);
		} else
		{
			converted = new XMLData();
		}
		return converted;
	}

	public Object convertFromXml(XMLData value)
	{
		if (value == null)
		{
			value = new XMLData();
		} else
		{
			value = new XMLData(value);
		}
		return value;
	}

	public Class getTypeClass()
	{
		return XMLData.class;
	}
}
