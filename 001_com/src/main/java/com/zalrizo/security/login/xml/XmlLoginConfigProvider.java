/*
 * Turns the Login element of the security configuration into the values an ILoginConfigProvider
 * hands out. Every value is read once in the constructor and kept in a final field, so the getters
 * only return it. Without the element, isDefault is true and the login kind is the console kind.
 * With the element, a missing kind attribute also falls back to the console kind, while the other
 * attributes are read with null as the fallback.
 */
package com.zalrizo.security.login.xml;

import com.zalrizo.security.SecurityDefs;
import com.zalrizo.security.login.ILoginConfigProvider;
import com.zalrizo.util.xml.XMLData;

/**
 * Reads the login configuration from the Login element of the security configuration. Without the
 * element the default is used: the console login.
 */
public class XmlLoginConfigProvider implements ILoginConfigProvider
{
    /**
     * Attribute names looked up on the Login element; the native and custom-module ones are read
     * with null as the fallback.
     */
    protected static final String ATTR_KIND = "kind";
    protected static final String ATTR_NATIVE_LOGIN_FACTORY_LIBRARY = "nativeLoginFactoryLibrary";
    protected static final String ATTR_NATIVE_LOGIN_LIBRARY = "nativeLoginLibrary";
    protected static final String ATTR_NATIVE_LOGIN_METHOD = "nativeLoginMethod";
    protected static final String ATTR_CUSTOM_LOGIN_MODULE = "customLoginModule";

    /**
     * Used both when the element is missing and when the element has no kind attribute.
     */
    protected static final String DEFAULT_LOGIN_KIND = SecurityDefs.CONSOLE_LOGIN_MODULE;

    protected final boolean default_;
    protected final String loginKind_;
    protected final String nativeLoginFactoryLibraryName_;
    protected final String nativeLoginLibraryName_;
    protected final String nativeLoginMethodName_;
    protected final String customLoginModuleClassName_;
    protected final String implicitUserName_;
    protected final String implicitPassword_;

    /**
     * @param xmlData the Login element, or null to use the defaults
     */
    public XmlLoginConfigProvider(XMLData xmlData)
    {
        // Tells only whether an element was given: a Login element with no attributes still makes
        // isDefault false, even though its values match the defaults.
        default_ = xmlData == null;
        if (xmlData != null)
        {
            loginKind_ = xmlData.getAttributeStringValue(ATTR_KIND, DEFAULT_LOGIN_KIND);
            nativeLoginFactoryLibraryName_ = xmlData.getAttributeStringValue(ATTR_NATIVE_LOGIN_FACTORY_LIBRARY, null);
            nativeLoginLibraryName_ = xmlData.getAttributeStringValue(ATTR_NATIVE_LOGIN_LIBRARY, null);
            nativeLoginMethodName_ = xmlData.getAttributeStringValue(ATTR_NATIVE_LOGIN_METHOD, null);
            customLoginModuleClassName_ = xmlData.getAttributeStringValue(ATTR_CUSTOM_LOGIN_MODULE, null);
            // The implicit credentials are read from attribute names defined in SecurityDefs, not
            // from the constants of this class.
            implicitUserName_ = xmlData.getAttributeStringValue(SecurityDefs.IMPLICIT_USER_NAME, null);
            implicitPassword_ = xmlData.getAttributeStringValue(SecurityDefs.IMPLICIT_PASSWORD, null);
        }
        else
        {
            // Without the element every field except the kind is null, so callers of the getters
            // must handle null.
            loginKind_ = DEFAULT_LOGIN_KIND;
            nativeLoginFactoryLibraryName_ = null;
            nativeLoginLibraryName_ = null;
            nativeLoginMethodName_ = null;
            customLoginModuleClassName_ = null;
            implicitUserName_ = null;
            implicitPassword_ = null;
        }
    }

    public String getLoginKind()
    {
        return loginKind_;
    }

    public boolean isDefault()
    {
        return default_;
    }

    public String getNativeLoginFactoryLibraryName()
    {
        return nativeLoginFactoryLibraryName_;
    }

    public String getNativeLoginLibraryName()
    {
        return nativeLoginLibraryName_;
    }

    public String getNativeLoginMethodName()
    {
        return nativeLoginMethodName_;
    }

    public String getCustomLoginModuleClassName()
    {
        return customLoginModuleClassName_;
    }

    public String getImplicitUserName()
    {
        return implicitUserName_;
    }

    public String getImplicitPassword()
    {
        return implicitPassword_;
    }
}
