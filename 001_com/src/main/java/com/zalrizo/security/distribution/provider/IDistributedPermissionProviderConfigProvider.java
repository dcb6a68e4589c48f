/*
 * Extends the permission provider configuration with the two adapter configurations used in
 * distribution: a list of inward adapters, which publish a local provider, and a single outward
 * adapter, which reaches a remote provider.
 */
package com.zalrizo.security.distribution.provider;

import com.zalrizo.security.provider.IPermissionProviderConfigProvider;
import com.zalrizo.util.configprovider.InwardAdapterListConfigProvider;
import com.zalrizo.util.configprovider.OutwardAdapterConfigProvider;

//------------------------------------------------------------------------------

public interface IDistributedPermissionProviderConfigProvider
	extends IPermissionProviderConfigProvider {
	public InwardAdapterListConfigProvider	getInwardAdapterListConfigProvider	();
	public OutwardAdapterConfigProvider		getOutwardAdapterConfigProvider		();
}

//------------------------------------------------------------------------------
