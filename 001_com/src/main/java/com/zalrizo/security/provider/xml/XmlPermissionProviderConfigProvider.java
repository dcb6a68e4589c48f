/*
 * Builds a permission provider's settings from the attributes of an XML element. When no element
 * is given, it uses defaults chosen by the isInternal argument. The values are fixed after
 * construction and read back through the getters.
 */
package com.zalrizo.security.provider.xml;

import com.zalrizo.security.provider.IPermissionProviderConfigProvider;
import com.zalrizo.util.xml.XMLData;

public class XmlPermissionProviderConfigProvider implements IPermissionProviderConfigProvider
{
    protected static final String ATTR_NAME = "name";
    protected static final String ATTR_IS_INTERNAL = "isInternal";
    protected static final String ATTR_IS_PROXY = "isProxy";
    protected static final String ATTR_IS_CACHEABLE = "isCacheable";
    protected static final String ATTR_SOURCE_PROVIDER = "sourceProvider";

    protected static final String DEFAULT_PERMISSION_PROVIDER_SERVER = "PermissionProviderServer";
    protected static final String DEFAULT_PERMISSION_PROVIDER_INTERNAL = "PermissionProviderInternal";

    protected static final boolean DEFAULT_IS_INTERNAL = false;
    protected static final boolean DEFAULT_IS_PROXY = true;
    protected static final boolean DEFAULT_IS_CACHEABLE = true;

    protected String permissionProviderName_;
    protected boolean isInternal_;
    protected boolean isProxy_;
    protected boolean isCacheable_ ;
    protected String sourceProviderName_; // name of the provider used as the source

    public XmlPermissionProviderConfigProvider(XMLData configData, boolean isInternal) {
        if(configData != null)
        {
            // When an element is present, the isInternal argument only picks the default name;
            // isInternal_ itself comes from the attribute and defaults to false.
            permissionProviderName_ = configData.getAttributeStringValue
                                      (ATTR_NAME, isInternal ? DEFAULT_PERMISSION_PROVIDER_INTERNAL : DEFAULT_PERMISSION_PROVIDER_SERVER);
            isInternal_ = configData.getAttributeBooleanValue(ATTR_IS_INTERNAL, DEFAULT_IS_INTERNAL);
            // Proxy and cacheable both default to true here, so an empty element gives a caching
            // proxy for both internal and server providers.
            isProxy_ = configData.getAttributeBooleanValue(ATTR_IS_PROXY, DEFAULT_IS_PROXY);
            isCacheable_ = configData.getAttributeBooleanValue(ATTR_IS_CACHEABLE, DEFAULT_IS_CACHEABLE);
            sourceProviderName_ = configData.getAttributeStringValue
                                  (ATTR_SOURCE_PROVIDER, DEFAULT_PERMISSION_PROVIDER_SERVER);
        }
        else
        {
            // Without an element, an internal provider is named PermissionProviderInternal and
            // uses PermissionProviderServer as its source. A server provider is named
            // PermissionProviderServer and has a null source.
            permissionProviderName_ = isInternal ? DEFAULT_PERMISSION_PROVIDER_INTERNAL :
                                                   DEFAULT_PERMISSION_PROVIDER_SERVER;
            isInternal_ = isInternal;
            // Unlike the attribute branch, a server provider with no element is neither proxy nor
            // cacheable, while one with an empty element is both.
            isProxy_ = isInternal ? true : false;
            isCacheable_ = isInternal ? true : false;
            sourceProviderName_ = isInternal ? DEFAULT_PERMISSION_PROVIDER_SERVER : null;
        }
    }

    public String getPermissionProviderName() {
        return permissionProviderName_;
    }

    public boolean isInternal() {
        return isInternal_;
    }

    public boolean isProxy() {
        return isProxy_;
    }

    public String getSourceProviderName() {
        return sourceProviderName_;
    }

    public boolean isCacheable() {
      return isCacheable_;
    }
}
