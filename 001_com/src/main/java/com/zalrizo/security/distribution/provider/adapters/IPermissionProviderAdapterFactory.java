/*
 * Creates and removes middleware adapters of one kind for permission providers. An inward adapter
 * publishes an existing local provider and is later removed by naming that same provider. An
 * outward adapter is itself a provider that forwards requests.
 */
package com.zalrizo.security.distribution.provider.adapters;

import com.zalrizo.security.provider.IPermissionProvider;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.configprovider.IInwardAdapterConfigProvider;
import com.zalrizo.util.configprovider.IOutwardAdapterConfigProvider;

//------------------------------------------------------------------------------

public interface IPermissionProviderAdapterFactory {
	//	---	inward adapter ---
	void					createInwardAdapter		(IInwardAdapterConfigProvider configProvider, 
													 IPermissionProvider permissionProvider)
		throws CannotConnectException;
	/**
	 * Takes the provider rather than an adapter, so implementations must remember which adapter
	 * they built for each provider.
	 */
	void					destroyInwardAdapter	(IPermissionProvider permissionProvider);

	//	--- outward adapter ---
	IPermissionProvider		createOutwardAdapter
		(IOutwardAdapterConfigProvider configProvider) throws CannotConnectException;
}

//------------------------------------------------------------------------------
