/*
 * Maps permission parameter class names to the names of their XML converter classes, read once
 * from PermissionParameterEditors.xml under the security home when the lazily created single
 * instance is first requested. The lookup methods then resolve those names by reflection:
 * getConverterClass loads the mapped converter class and getConverter instantiates it.
 */
package com.zalrizo.security.permissions.xml;

import com.zalrizo.security.SecuritySystem;
import com.zalrizo.security.permissions.xml.parameter.ITypeConverter;
import com.zalrizo.util.BadResourceException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataUtil;

import java.util.HashMap;
import java.util.Iterator;

public class XmlPermissionParameterConvertersProvider
{
	protected static final String PARAMETERS_LIST_ELEMENT = "PermissionParameterInfos";
	protected static final String PARAMETER_ELEMENT = "PermissionParameterInfo";
	protected static final String PARAMETER_CLASS_TAG = "parameterClass";
	protected static final String XML_CONVERTER_CLASS_TAG = "xmlConverterClass";

	static XmlPermissionParameterConvertersProvider instance_;
	/**
	 * Keyed by parameter class name, with converter class names as values.
	 */
	HashMap convertersClassesMap_ = new HashMap();
	protected static final String PARAMETERS_LIST_RESOURCE = "PermissionParameterEditors.xml";

	private XmlPermissionParameterConvertersProvider()
	{
		try
		{
			// On load failure the error is only logged and the map stays empty, so later lookups
			// find no mappings.
			convertersClassesMap_ = loadConvertersMap(SecuritySystem.getSecurityHome() +
			                                          PARAMETERS_LIST_RESOURCE);
		}
		catch (BadResourceException e)
		{
			GlobalSystem.getLogFacility().debug().write(e);
		}
		catch (XMLBadDataException e)
		{
			GlobalSystem.getLogFacility().debug().write(e);
		}
	}

	public static XmlPermissionParameterConvertersProvider getInstance()
	{
		if (instance_ == null)
			instance_ = new XmlPermissionParameterConvertersProvider();
		return instance_;
	}

	public String[] getParametersClassNames()
	{
		final String [] EMPTY = new String[0];
		// Returns a fresh array of the map's keys, empty when nothing was loaded.
		return (String[])convertersClassesMap_.keySet().toArray(EMPTY);
	}

	public String getConverterClassName(String parameterClass)
	{
		return (String)convertersClassesMap_.get(parameterClass);
	}

	public Class getParameterClass(String parameterClass) throws ClassNotFoundException
	{
		// Resolves the given name directly and does not consult the map.
		return Class.forName(parameterClass);
	}

	public Class getConverterClass(String parameterClass) throws ClassNotFoundException
	{
		// For a class name with no mapping the map yields null, which is passed straight to
		// Class.forName.
		return Class.forName((String)convertersClassesMap_.get(parameterClass));
	}

	public ITypeConverter getConverter(String parameterClass) throws Exception
	{
		// Instantiates through Class.newInstance, so the converter class needs an accessible
		// no-argument constructor; reflection failures propagate as Exception.
		return (ITypeConverter)getConverterClass(parameterClass).newInstance();
	}

	private HashMap loadConvertersMap(String resourceName) throws BadResourceException
	                                                              , XMLBadDataException
	{
		XMLData xmlData = XMLDataUtil.createXmlDataFromResource(resourceName);
		return parseConvertersMap(xmlData);
	}

	private HashMap parseConvertersMap(XMLData xmlData)
	{
		XMLData parametersList = xmlData.getDocumentPart(PARAMETERS_LIST_ELEMENT);
		HashMap convertersMap = new HashMap();
		// Entries lacking either attribute are skipped, and a repeated parameterClass keeps the
		// last converter listed.
		for (Iterator i = parametersList.getDocumentPartsByTagName(PARAMETER_ELEMENT); i.hasNext();)
		{
			XMLData parameterInfo = (XMLData)i.next();
			String parameterClass = parameterInfo.getAttributeStringValue(PARAMETER_CLASS_TAG, null);
			if (parameterClass == null)
				continue;
			String converterClass = parameterInfo.getAttributeStringValue(XML_CONVERTER_CLASS_TAG,
			                                                              null);
			if (converterClass == null)
				continue;
			convertersMap.put(parameterClass, converterClass);
		}
		return convertersMap;
	}
}
