package com.zalrizo.security.permissions.xml.parameter;

import com.zalrizo.util.xml.XMLData;

/**
 * Affine class for implementing of converters, which has simple presentation.
 * Provides implementation of {@link #hasSimplePresentation()}
 */
public abstract class AbstractSimpleTypeConverter implements ITypeConverter{
	public final boolean hasSimplePresentation()
	{
		return true;
	}
	/**
	 * Final: simple types store their string form as the node's text value, so subclasses only
	 * define the string conversion.
	 */
	public final XMLData convertToXml(Object value)
	{
		XMLData res = new XMLData();
		res.setNodeValue(convertToString(value));
		return res;
	}
	public final Object convertFromXml(XMLData value)
	{
		// A missing node is passed on as null text, leaving the default choice to
		// convertFromString.
		return convertFromString(value == null ? null : value.getTextValueOfNode());
	}
}
