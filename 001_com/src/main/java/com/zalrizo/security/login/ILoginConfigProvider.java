package com.zalrizo.security.login;

/**
 * Supplies the configuration of the login: which login module is used and what it needs.
 */
public interface ILoginConfigProvider
{
    /**
     * The kind (name) of the login module to use.
     */
    String getLoginKind();

    /**
     * True when no login is configured and the defaults are used.
     */
    boolean isDefault();

    /**
     * These three name the native login libraries and method; the XML provider returns null for
     * each whose attribute is not set.
     */
    String getNativeLoginFactoryLibraryName();

    String getNativeLoginLibraryName();

    String getNativeLoginMethodName();

    /**
     * Class name of a login module that replaces the one registered for the login kind, or null.
     */
    String getCustomLoginModuleClassName();

    /**
     * User name of the implicit login.
     */
    String getImplicitUserName();

    /**
     * Password of the implicit login.
     */
    String getImplicitPassword();
}
