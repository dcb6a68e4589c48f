/*
 * Builds a trigger-system configuration provider from XML data, either loaded from a resource id
 * or passed in directly. Both constructors end in the second one, which rejects null data, chooses
 * the TriggerSystem child element when it exists and hands that to initialize.
 */
package com.zalrizo.report.system.trigger.xml;

import com.zalrizo.report.RPTBadClassException;
import com.zalrizo.report.RPTBadResourceException;
import com.zalrizo.report.RPTConfigurationException;
import com.zalrizo.report.system.RPTDefaultElementSystemConfigProvider;
import com.zalrizo.report.system.trigger.IRPTTriggerSystemConfigProvider;
import com.zalrizo.report.util.xml.RPTXmlUtilityFunctions;
import com.zalrizo.util.xml.XMLData;

public class RPTXmlTriggerSystemConfigProvider extends RPTDefaultElementSystemConfigProvider implements IRPTTriggerSystemConfigProvider
{
    protected static final String ELEMENT_TRIGGER_SYSTEM = "TriggerSystem";
    

    public RPTXmlTriggerSystemConfigProvider(String id) throws RPTConfigurationException, RPTBadResourceException, RPTBadClassException
    {
        this(RPTXmlUtilityFunctions.createXmlDataFromResource(id));
    }

    
    public RPTXmlTriggerSystemConfigProvider(XMLData data) throws RPTConfigurationException, RPTBadResourceException, RPTBadClassException
    {
        if (data == null)
        {
            // Null data, such as a resource that yields nothing, fails here with the TriggerSystem
            // element name.
            throw new RPTConfigurationException(ELEMENT_TRIGGER_SYSTEM);
        }

        // Use the TriggerSystem element if present, otherwise the given data itself.
        XMLData triggerSystemData = data.getDocumentPart(ELEMENT_TRIGGER_SYSTEM);
        final XMLData initData = (triggerSystemData != null ? triggerSystemData : data);

        initialize(initData);
    }


    /**
     * Empty here. It runs inside the constructor, so a subclass override runs before that
     * subclass's own field initializers.
     */
    protected void initialize(XMLData initData) throws RPTConfigurationException, RPTBadResourceException, RPTBadClassException
    {
    }
}
