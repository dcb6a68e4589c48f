/*
 * Reads a configuration type and a configuration resource name from XML attributes once, at
 * construction, and returns them unchanged through the external-resource provider getters. The
 * string constructor loads the XML from the named resource and then delegates to the XMLData
 * constructor.
 */
package com.zalrizo.report.system.tree.xml;

import com.zalrizo.report.RPTBadResourceException;
import com.zalrizo.report.RPTConfigurationException;
import com.zalrizo.report.system.tree.IRPTExternalResourceProvider;
import com.zalrizo.report.util.xml.RPTXmlUtilityFunctions;
import com.zalrizo.util.xml.XMLData;

public class RPTXmlExternalResourceProvider implements IRPTExternalResourceProvider {

    protected static final String ATTRIBUTE_CONFIGURATION_TYPE = "configurationType";
    protected static final String ATTRIBUTE_CONFIGURATION_RESOURCE = "configurationResource";

    private String configurationType;
    private String configurationResourceName;

    public RPTXmlExternalResourceProvider(String resourceName) throws RPTConfigurationException, RPTBadResourceException {
        this(RPTXmlUtilityFunctions.createXmlDataFromResource(resourceName));
    }

    public RPTXmlExternalResourceProvider(XMLData xmlData) {
        super();
        // A missing configurationType attribute falls back to "XML". Both values are set only here
        // and never change afterwards.
        this.configurationType = xmlData.getAttributeStringValue(ATTRIBUTE_CONFIGURATION_TYPE, "XML");
        this.configurationResourceName = xmlData.getAttributeStringValue(ATTRIBUTE_CONFIGURATION_RESOURCE, "");
    }

    @Override
    public String getConfigurationType() {
        return configurationType;
    }

    @Override
    public String getConfigurationResourceName() {
        return configurationResourceName;
    }
}
