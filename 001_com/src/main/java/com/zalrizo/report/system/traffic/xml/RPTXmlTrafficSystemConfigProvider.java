/*
 * Reads traffic-system configuration from XML: an optional converter-registry class name and a
 * Converters element that points to a separate resource listing the converters. The constructor
 * prefers a TrafficSystem section and falls back to the whole document, then fills both fields.
 * The interface getters only read those fields.
 */
package com.zalrizo.report.system.traffic.xml;

import com.zalrizo.report.RPTBadClassException;
import com.zalrizo.report.RPTBadResourceException;
import com.zalrizo.report.RPTConfigurationException;
import com.zalrizo.report.system.RPTDefaultElementSystemConfigProvider;
import com.zalrizo.report.system.traffic.IRPTTrafficSystemConfigProvider;
import com.zalrizo.report.traffic.IRPTEventToStringConverter;
import com.zalrizo.report.traffic.RPTEventToStringConverterRegistry;
import com.zalrizo.report.traffic.xml.RPTXmlEventToStringConverterRegistry;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.report.util.xml.RPTXmlUtilityFunctions;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

public class RPTXmlTrafficSystemConfigProvider extends RPTDefaultElementSystemConfigProvider implements IRPTTrafficSystemConfigProvider {

	protected static final String ELEMENT_TRAFFIC_SYSTEM = "TrafficSystem";
	protected static final String ATTR_CONVERTER_REGISTRY_CLASS = "converterRegistryClass";
	protected static final String ELEMENT_CONVERTER_SET = "Converters";	
	protected static final String ATTRIBUTE_CONFIGURATION_RESOURCE = "configurationResource";

	/**
	 * Null unless converterRegistryClass is set, which leaves the traffic system to use its
	 * default registry.
	 */
	protected RPTEventToStringConverterRegistry eventConverterRegistry_;

	protected IRPTEventToStringConverter[] converters_;

	public RPTXmlTrafficSystemConfigProvider() {
	}	

	public RPTXmlTrafficSystemConfigProvider(String resourceName) throws RPTConfigurationException, RPTBadClassException, RPTBadResourceException {
		this(RPTXmlUtilityFunctions.createXmlDataFromResource(resourceName));
	}

	public RPTXmlTrafficSystemConfigProvider(XMLData xmlData) throws RPTConfigurationException, RPTBadClassException, RPTBadResourceException {
		if (xmlData == null) {
			throw new RPTConfigurationException(ELEMENT_TRAFFIC_SYSTEM);
		}
		XMLData subData = xmlData.getDocumentPart(ELEMENT_TRAFFIC_SYSTEM);
		initialize((subData != null) ? subData : xmlData);
	}

	protected void initialize(XMLData xmlData) throws RPTConfigurationException, RPTBadResourceException, RPTBadClassException {
		// A missing attribute defaults to the empty string, so both an absent and an empty value
		// skip reflection.
		String cn = xmlData.getAttributeStringValue(ATTR_CONVERTER_REGISTRY_CLASS, "");
		if (cn != null && cn.length() > 0) {			
			try {
				// Reflection builds the class named in the attribute; a class that is not a
				// converter registry raises ClassCastException, which is rethrown as
				// RPTBadClassException.
				eventConverterRegistry_ = (RPTEventToStringConverterRegistry) RPTUtilityFunctions.createObjectByReflection(cn);
			} catch (ClassCastException ce) {
				throw new RPTBadClassException(ce);
			}
		}
		XMLData data = xmlData.getDocumentPart(ELEMENT_CONVERTER_SET);
		// The Converters element is required; without it, construction fails with an
		// element-not-found configuration error.
		if (data == null) {
			throw new RPTConfigurationException(XMLException.createElementNotFound(ELEMENT_CONVERTER_SET));	
		}
		String cr = data.getAttributeStringValue(ATTRIBUTE_CONFIGURATION_RESOURCE, null);
		// Unlike the registry class, the configurationResource attribute has a null default, so
		// leaving it out is an error.
		if (cr == null) {
			throw new RPTConfigurationException(new XMLException(ATTRIBUTE_CONFIGURATION_RESOURCE, ELEMENT_CONVERTER_SET));
		}
		// The converters come from the named resource, parsed by the XML converter registry, not
		// from this document.
		converters_ = new RPTXmlEventToStringConverterRegistry(cr).getConverters();
	}
	
	public RPTEventToStringConverterRegistry getEventToStringConverterRegistry() {
		return eventConverterRegistry_;
	}	
	
	public int getEventToStringConverterCount() {
		return (converters_ != null) ? converters_.length : 0;
	}	
	
	public IRPTEventToStringConverter getEventToStringConverterAt(int i) {
		return (converters_ != null && i < converters_.length) ? converters_[i] : null;
	}		

}
