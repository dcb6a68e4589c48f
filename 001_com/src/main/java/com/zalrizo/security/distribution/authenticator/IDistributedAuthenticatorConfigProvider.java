/*
 * Extends the authenticator configuration contract with the inward adapter list and outward
 * adapter configuration from which distributed authenticators set up their adapters.
 */
package com.zalrizo.security.distribution.authenticator;

import com.zalrizo.security.authenticator.IAuthenticatorConfigProvider;
import com.zalrizo.util.configprovider.InwardAdapterListConfigProvider;
import com.zalrizo.util.configprovider.OutwardAdapterConfigProvider;

public interface IDistributedAuthenticatorConfigProvider extends IAuthenticatorConfigProvider {
	InwardAdapterListConfigProvider getInwardAdapterListConfigProvider();
	
	OutwardAdapterConfigProvider getOutwardAdapterConfigProvider();
}
