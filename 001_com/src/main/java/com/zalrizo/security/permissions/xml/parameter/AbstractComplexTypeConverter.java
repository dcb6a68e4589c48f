package com.zalrizo.security.permissions.xml.parameter;

import com.zalrizo.report.util.xml.RPTXmlUtilityFunctions;
import com.zalrizo.util.xml.XMLData;

/**
 * Affine class for implementing of converters, which does not have simple
 * presentation. Provides implementation of {@link #hasSimplePresentation()}
 */
public abstract class AbstractComplexTypeConverter implements ITypeConverter{
	public final boolean hasSimplePresentation()
	{
		return false;
	}	
	/**
	 * Complex values are serialized through their XML form, so the string is always the
	 * pretty-printed result of convertToXml.
	 */
	public String convertToString(Object value)
	{
		return RPTXmlUtilityFunctions.getPrettyString(convertToXml(value));
	}
	/**
	 * Null or empty text reaches convertFromXml as null, so subclasses must treat a null XMLData
	 * as "no value".
	 */
	public Object convertFromString(String str)
	{
		return convertFromXml(str == null || str.length() <= 0 ? null : XMLData.valueOf(str));
	}
}
