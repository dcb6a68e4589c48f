/*
 * Builds RMI adapters for permission providers. Inward adapters are kept in a map keyed by the
 * provider they publish, so they can be disconnected when that provider is destroyed. Outward
 * adapters are connected before being returned and are not tracked.
 */
package com.zalrizo.security.distribution.provider.adapters.rmi;

import com.zalrizo.security.distribution.provider.adapters.IPermissionProviderAdapterFactory;
import com.zalrizo.security.provider.IPermissionProvider;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IMiddlewareAdapter;
import com.zalrizo.util.configprovider.IInwardAdapterConfigProvider;
import com.zalrizo.util.configprovider.IOutwardAdapterConfigProvider;

import java.rmi.RemoteException;
import java.util.HashMap;

//------------------------------------------------------------------------------

public class RMIPermissionProviderAdapterFactory implements IPermissionProviderAdapterFactory {

	public RMIPermissionProviderAdapterFactory() {
	}

	//	IPermissionProviderAdapterFactory ---
	@Override
	public IPermissionProvider createOutwardAdapter(IOutwardAdapterConfigProvider outward) throws CannotConnectException {
		RMIPermissionProviderOutwardAdapter out = new RMIPermissionProviderOutwardAdapter(outward);
		// A failed lookup propagates as CannotConnectException, and the unconnected adapter is
		// discarded.
		out.connect();
		return out;
	}

	@Override
	public void createInwardAdapter(IInwardAdapterConfigProvider inward, IPermissionProvider permissionProvider)
	throws CannotConnectException {
		try {
			IMiddlewareAdapter adapter = new RMIPermissionProviderInwardAdapter(inward, permissionProvider);
			adapter.connect();
			// The adapter is stored only after a successful connect. A second adapter for the same
			// provider replaces the earlier map entry.
			inwardAdapters.put(permissionProvider, adapter);
		}
		catch (RemoteException ex) {
			// A RemoteException from building or connecting the adapter is logged at debug level
			// and rethrown as CannotConnectException, the type the manager declares.
			GlobalSystem.getLogFacility().debug().write(this, 0, ex);
			throw new CannotConnectException(ex);
		}
	}
	
	@Override
	public void destroyInwardAdapter(IPermissionProvider permissionProvider) {
		// A provider with no adapter here is ignored.
		IMiddlewareAdapter inwardAdapter = (IMiddlewareAdapter)inwardAdapters.get(permissionProvider);

		if (inwardAdapter != null) {
			inwardAdapter.disconnect();
			inwardAdapters.remove(permissionProvider);
		}
	}

	private HashMap inwardAdapters = new HashMap();
}

//------------------------------------------------------------------------------
