/*
 * Converts RPTQueuingReportSpec objects to and from XML text. Writing builds a ReportSpecification
 * root, sets the notification flag on it, and lets the inherited savePropertiesToXML add the
 * remaining properties before the XML is serialized. Reading checks for that root, rebuilds the
 * spec from its notification and name attributes, then fills the rest through
 * loadPropertiesFromXML. createDefaultSpec uses the same defaults that reading applies to missing
 * attributes.
 */
package com.zalrizo.report.xml;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTBadClassException;
import com.zalrizo.report.RPTQueuingReportSpec;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.report.specconverters.xml.RPTXmlAbstractReportSpecToStringConverter;
import com.zalrizo.report.specconverters.xml.RPTXmlCannotConvertSpecException;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

/**
 *	Converts a RPTQueuingReportSpec to and from XML. The root element is "ReportSpecification";
 *	its "currentThreadNotification" attribute (default true) and "name" attribute are used
 *	to create the spec.
 */
public class RPTQueuingReportSpecToStringConverter extends RPTXmlAbstractReportSpecToStringConverter
{
	
	private static String ROOT_ELEMENT_NAME = "ReportSpecification";
	private static String NOTIFICATION_ATTRIBUTE_NAME ="currentThreadNotification";

	public Class getElementSpecClass()
	{
		return RPTQueuingReportSpec.class;
	}

	public String convertRPTElementSpecToString(IRPTElementSpec elementSpec)
		throws RPTCannotConvertSpecException
	{
		// Any other spec type is refused with a bad-class cause that names the expected class and
		// the actual class.
		if(!(elementSpec instanceof RPTQueuingReportSpec))
		{
			throw new RPTCannotConvertSpecException(new RPTBadClassException(RPTQueuingReportSpec.class.getName(),elementSpec.getClass().getName()));
		}
		
		RPTQueuingReportSpec queuingReportSpec = (RPTQueuingReportSpec) elementSpec;
		XMLData xmlData = new XMLData();
		xmlData.setDocumentRoot(xmlData.createNewElement(ROOT_ELEMENT_NAME));
		// The root element is set as the document root first, so the attribute lands on it.
		xmlData.setAttributeValue(NOTIFICATION_ATTRIBUTE_NAME, queuingReportSpec.isNotificationInCurrentThread());
		
		return savePropertiesToXML(queuingReportSpec ,xmlData).stringValue(true,true);
	}

	public IRPTElementSpec convertStringToRPTElementSpec(String value)
		throws RPTCannotConvertSpecException
	{
		// A null or empty string is rejected before any XML parsing is tried.
		if(value == null || value.length()<=0)
		{
			throw RPTCannotConvertSpecException.createStringIsNull();
		}
		
		try
		{
			XMLData xmlData = XMLData.valueOfWithException(value);
			
			XMLData xmlRootElement = xmlData.getDocumentPart(ROOT_ELEMENT_NAME);
			if(xmlRootElement == null)
			{
				throw new RPTXmlCannotConvertSpecException(ROOT_ELEMENT_NAME);
			}
			
			// A missing notification attribute counts as true and a missing name as null, matching
			// createDefaultSpec.
			boolean currentThreadNotification = xmlRootElement.getAttributeBooleanValue(NOTIFICATION_ATTRIBUTE_NAME, true);
			String reportSpecName = xmlRootElement.getAttributeStringValue("name", null);
			RPTQueuingReportSpec queuingReportSpec = new RPTQueuingReportSpec(currentThreadNotification,reportSpecName);
			return loadPropertiesFromXML(queuingReportSpec,xmlRootElement);
		}
		catch(XMLBadDataException e)
		{
			// Parse failures are wrapped together with the offending string.
			throw RPTCannotConvertSpecException.createStringCannotBeConverted(value,e);
		}
	}
	
	public IRPTElementSpec createDefaultSpec()
	{
		return new RPTQueuingReportSpec(true, null);
	}

}
