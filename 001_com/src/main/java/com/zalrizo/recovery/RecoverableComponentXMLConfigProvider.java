/*
 * Config provider for a recoverable component. It reads the RecoverableComponent section of the
 * given XML and builds an RMI inward adapter config from that section's InwardAdapter child. If
 * the section or the child is missing, an empty InwardAdapter element is used, so an adapter
 * config always exists.
 */
package com.zalrizo.recovery;

import com.zalrizo.rmi.RMIInwardAdapterConfigProvider;
import com.zalrizo.util.xml.XMLData;

public class RecoverableComponentXMLConfigProvider extends BaseXMLConfigProvider
{   
    private static final String recoverableComponentKey = "RecoverableComponent";
    
    private final RMIInwardAdapterConfigProvider inwardAdapterConfig;
        
    RecoverableComponentXMLConfigProvider( XMLData data)
    {
        super(data);
        // The section is looked up again because the base constructor keeps only the derived
        // strings.
        final XMLData recoveryComponentData = getConfigDataFromParent(data);
        final XMLData inwardAdapterConfigData;
        
        if (null == recoveryComponentData)
        {
            // Without a section, the adapter config comes from an empty element and so uses the
            // adapter's own defaults.
            inwardAdapterConfigData = XMLData.valueOf(DEFAULT_XML_HEADER + "<InwardAdapter/>");
        }
        else
        {
            final XMLData xmlInwardAdapterConfigProvider = recoveryComponentData.getDocumentPart("InwardAdapter");
            inwardAdapterConfigData = null != xmlInwardAdapterConfigProvider
                                                ? xmlInwardAdapterConfigProvider
                                                : XMLData.valueOf(DEFAULT_XML_HEADER + "<InwardAdapter/>");
        }
        this.inwardAdapterConfig = new RMIInwardAdapterConfigProvider(inwardAdapterConfigData);
    }
    
    @Override
    protected final XMLData getConfigDataFromParent( XMLData data)
    {
        // This is also called from the base constructor; it uses only a static key, so it works
        // before this class's fields are set.
        return data.getDocumentPart(recoverableComponentKey);
    }

    public final RMIInwardAdapterConfigProvider getInwardAdapterConfig()
    {
        return inwardAdapterConfig;
    }
}
