/*
 * Builds the permission-provider configuration from XML and adds the adapter settings needed for
 * distribution. The superclass parses configData first. The constructor then builds at most one
 * adapter config. It builds an inward adapter list when the XML has an "InwardAdapterList" part.
 * Otherwise it builds an outward adapter, but only if the inherited sourceProviderName_ is still
 * null. Each getter returns its config or null when the other one was chosen.
 */
package com.zalrizo.security.distribution.provider.xml;

import com.zalrizo.security.distribution.provider.IDistributedPermissionProviderConfigProvider;
import com.zalrizo.security.provider.xml.XmlPermissionProviderConfigProvider;
import com.zalrizo.util.configprovider.InwardAdapterListConfigProvider;
import com.zalrizo.util.configprovider.OutwardAdapterConfigProvider;
import com.zalrizo.util.xml.XMLData;

public class XmlDistributedPermissionProviderConfigProvider extends XmlPermissionProviderConfigProvider implements IDistributedPermissionProviderConfigProvider
{
    protected InwardAdapterListConfigProvider inwardAdapterListConfigProvider_;
    protected OutwardAdapterConfigProvider outwardAdapterConfigProvider_;
    
    public XmlDistributedPermissionProviderConfigProvider(XMLData configData, boolean validateConfiguration) {
        super(configData, validateConfiguration);
        if (configData != null) {
            if (configData.getDocumentPart("InwardAdapterList") != null) {
                inwardAdapterListConfigProvider_ = new InwardAdapterListConfigProvider(configData);
            } else if (sourceProviderName_ == null) { //Only if provider name is not defined
                outwardAdapterConfigProvider_ = new OutwardAdapterConfigProvider(configData);
            }
        } else if (sourceProviderName_ == null) { //Only if provider name is not defined
            // Without XML and without a source provider name, the validate flag alone decides the
            // adapter: true gives an empty outward config and false gives an empty inward list.
            if (validateConfiguration) {
                outwardAdapterConfigProvider_ = new OutwardAdapterConfigProvider();
            } else {
                inwardAdapterListConfigProvider_ = new InwardAdapterListConfigProvider();
            }
        }
    }
    
    @Override
    public InwardAdapterListConfigProvider getInwardAdapterListConfigProvider() {
        return inwardAdapterListConfigProvider_;
    }
    
    @Override
    public OutwardAdapterConfigProvider getOutwardAdapterConfigProvider() {
        return outwardAdapterConfigProvider_;
    }
}
