package com.zalrizo.security.authenticator;

/**
 * Interface to retrieve configuration information for an authenticator.
 */
public interface IAuthenticatorConfigProvider
{
    /**
     * Name of the authenticator to configure.
     */
    String getAuthenticatorName();

    /**
     * Storage type used to choose the IAuthenticator implementation in AuthenticatorFactory.
     */
    String getStorageType();
}
