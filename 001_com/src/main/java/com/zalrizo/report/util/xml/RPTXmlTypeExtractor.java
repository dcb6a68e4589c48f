package com.zalrizo.report.util.xml;

import com.zalrizo.report.util.IRPTTypeExtractor;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

/**
 * Extract XML-type values for RPTElementSpec objects
 */
public class RPTXmlTypeExtractor implements IRPTTypeExtractor
{
	private static final  String DEFAULT_ATTRIBUTE_NAME = "type";
	
	private String attributeName;

	public RPTXmlTypeExtractor()
	{
		this(DEFAULT_ATTRIBUTE_NAME);
	}
	
	public RPTXmlTypeExtractor(String xmlTypeAttributeName)
	{
		this.attributeName = xmlTypeAttributeName;
	}

	/**
	 * @param xmlText attribute with attributeName will be searched
	 * @return extracted attribute value or null
	 */
	public String extractTypeString(String xmlText)
	{
		try
		{
			XMLData xmlData = XMLData.valueOfWithException(xmlText);
			return xmlData.getAttributeStringValue(attributeName,null);
		}
		catch(XMLBadDataException e)
		{
			return null;
		}
	}
	
	public void putTypeString(XMLData xmlData, String xmlType)
	{
		xmlData.setAttributeValue(attributeName, xmlType);
	}
	
}
