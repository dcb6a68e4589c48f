/*
 * Reads converter system settings from XML for RPTConverterSystem.initialize. The constructor
 * requires a ConverterSystem part and hands it to load. load may create a custom registry class by
 * name and may build converters from a separate XML resource. Both results stay null when their
 * attributes are absent, and the getters report that as no registry and zero converters.
 */
package com.zalrizo.report.system.converter.xml;

import com.zalrizo.report.RPTBadResourceException;
import com.zalrizo.report.RPTConfigurationException;
import com.zalrizo.report.converter.IRPTEventConverter;
import com.zalrizo.report.converter.RPTEventConverterRegistry;
import com.zalrizo.report.system.RPTDefaultElementSystemConfigProvider;
import com.zalrizo.report.system.converter.IRPTConverterSystemConfigProvider;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.report.util.xml.RPTXmlUtilityFunctions;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

public class RPTXmlConverterSystemConfigProvider extends RPTDefaultElementSystemConfigProvider
                                              implements IRPTConverterSystemConfigProvider
{
	protected static final String ELEMENT_CONVERTER_SYSTEM   = "ConverterSystem";
	protected static final String ELEMENT_CONVERTER_LIST     = "ConverterList";
	protected static final String ELEMENT_CONVERTER          = "Converter";
	protected static final String ELEMENT_CONVERTERS         = "Converters";

	protected static final String ATTR_CONVERTER_REGISTRY_CLASS = "converterRegistryClass";
	protected static final String ATTR_CONFIG_RESOURCE_CLASS = "configurationResource";
	protected static final String ATTR_CONVERTER_CLASS = "className";
	protected static final String ATTR_CONVERTER_ID    = "id";
	
	
	public RPTXmlConverterSystemConfigProvider()
	{
	}
	
	public RPTXmlConverterSystemConfigProvider(String resourceName)
		throws RPTConfigurationException, RPTBadResourceException
	{
		this(RPTXmlUtilityFunctions.createXmlDataFromResource(resourceName));
	}
	
	public RPTXmlConverterSystemConfigProvider(XMLData input)
		throws RPTConfigurationException, RPTBadResourceException
	{
		super();
		if (input == null) throw new RPTConfigurationException(ELEMENT_CONVERTER_SYSTEM);
		XMLData config = input.getDocumentPart(ELEMENT_CONVERTER_SYSTEM);
		// Unlike the chart provider, this provider treats a missing ConverterSystem part as an
		// error instead of falling back to the input.
		if (config == null) throw new RPTConfigurationException(ELEMENT_CONVERTER_SYSTEM);
		load(config);
	}
	
	public void load(XMLData input)
		throws RPTConfigurationException, RPTBadResourceException
	{
		// An empty or absent converterRegistryClass attribute keeps the default registry; any
		// failure to create or cast the object is wrapped in RPTConfigurationException.
		String clazz = input.getAttributeStringValue(ATTR_CONVERTER_REGISTRY_CLASS,"");
		if (clazz.length() > 0)
		{
			try
			{
				converterRegistry = (RPTEventConverterRegistry)RPTUtilityFunctions.createObjectByReflection(clazz);
			} catch (Exception e)
			{
				throw new RPTConfigurationException(e);
			}
		}
		XMLData converterList = input.getDocumentPart(ELEMENT_CONVERTERS);
		if (converterList != null)
		{
			// Converter entries are read only from the resource named by configurationResource;
			// without that attribute no converters are created, whatever the Converters element
			// contains.
			String configResource = converterList.getAttributeStringValue(ATTR_CONFIG_RESOURCE_CLASS,"");
			if (configResource.length() > 0)
			{
				converterList = new XMLData(configResource);
				if (converterList == null)
					throw new RPTConfigurationException(XMLException.createElementNotFound(ELEMENT_CONVERTER_LIST));
				ISizedIterator converterIter = converterList.getDocumentPartsByTagName(ELEMENT_CONVERTER);
				// The array is sized from the iterator, so three Converter tags give three slots,
				// filled in document order.
				converters = new IRPTEventConverter[converterIter.size()];
				try
				{
					for (int i=0;i!=converters.length;i++)
					{
						XMLData converterData = (XMLData)converterIter.next();
						String converterClass = converterData.getAttributeStringValue(ATTR_CONVERTER_CLASS);
						String converterId    = converterData.getAttributeStringValue(ATTR_CONVERTER_ID);
						// Each converter class needs a public constructor taking one Object, which
						// receives the id attribute string. Any reflection failure, missing class
						// or bad cast stops the whole load with RPTConfigurationException.
						converters[i] = (IRPTEventConverter)Class.forName(converterClass).getConstructor(new Class[] {Object.class}).newInstance(new Object[] {converterId});
					}
				}
				catch (Exception e)
				{
					throw new RPTConfigurationException(e);
				}
			}
			
		}
	}
	
	public RPTEventConverterRegistry getEventConverterRegistry() {return converterRegistry;}
	public int getEventConverterCount() {return converters != null ? converters.length : 0;}
	/**
	 * An index at or past the count gives null.
	 */
	public IRPTEventConverter getEventConverterAt(int i) {return (converters != null) && (i < converters.length) ? converters[i] : null;}
	
	
	private RPTEventConverterRegistry converterRegistry;
	private IRPTEventConverter[] converters;
}
