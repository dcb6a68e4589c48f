/*
 * Reads the security system configuration from XML in the same way as its superclass. It overrides
 * the three factory methods so the admin assistant, authenticator and permission provider each get
 * the distributed form of their config provider. Each factory passes the XML section and the
 * validate flag through unchanged.
 */
package com.zalrizo.security.distribution.xml;

import com.zalrizo.security.assistant.IAdminAssistantConfigProvider;
import com.zalrizo.security.authenticator.IAuthenticatorConfigProvider;
import com.zalrizo.security.distribution.assistant.xml.XmlDistributedAdminAssistantConfigProvider;
import com.zalrizo.security.distribution.authenticator.xml.XmlDistributedAuthenticatorConfigProvider;
import com.zalrizo.security.distribution.provider.xml.XmlDistributedPermissionProviderConfigProvider;
import com.zalrizo.security.provider.IPermissionProviderConfigProvider;
import com.zalrizo.security.xml.XmlSecuritySystemConfigProvider;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

public class XmlDistributedSecuritySystemConfigProvider extends XmlSecuritySystemConfigProvider
{
    /**
     * Any XMLException comes from the superclass constructor, which does all the parsing.
     */
    public XmlDistributedSecuritySystemConfigProvider(XMLData configData) throws XMLException {
        super(configData);
    }

    @Override
    protected IAdminAssistantConfigProvider createAdminAssistantConfigProvider(XMLData configuration, boolean validateConfiguration) {
        return new XmlDistributedAdminAssistantConfigProvider(configuration, validateConfiguration);
    }

    @Override
    protected IAuthenticatorConfigProvider createAuthenticatorConfigProvider(XMLData configuration, boolean validateConfiguration) {
        return new XmlDistributedAuthenticatorConfigProvider(configuration, validateConfiguration);
    }

    @Override
    protected IPermissionProviderConfigProvider createPermissionProviderConfigProvider(XMLData configuration, boolean validateConfiguration) {
        // The returned provider picks an inward or outward adapter config from this XML and flag.
        return new XmlDistributedPermissionProviderConfigProvider(configuration, validateConfiguration);
    }

}
