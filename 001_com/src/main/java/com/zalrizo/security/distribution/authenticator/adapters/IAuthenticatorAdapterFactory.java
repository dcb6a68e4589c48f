/*
 * Contract for one adapter transport. It builds an outward adapter that acts as an IAuthenticator
 * from its configuration, and it attaches inward adapters to an existing authenticator or detaches
 * them again, identified by that authenticator.
 */
package com.zalrizo.security.distribution.authenticator.adapters;

import com.zalrizo.security.authenticator.IAuthenticator;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.configprovider.IInwardAdapterConfigProvider;
import com.zalrizo.util.configprovider.IOutwardAdapterConfigProvider;

public interface IAuthenticatorAdapterFactory {
    IAuthenticator createOutwardAdapter(IOutwardAdapterConfigProvider configProvider) throws CannotConnectException;
    
    void createInwardAdapter(IInwardAdapterConfigProvider configProvider, IAuthenticator authenticator) throws CannotConnectException;
    
    void destroyInwardAdapter(IAuthenticator authenticator);
}
