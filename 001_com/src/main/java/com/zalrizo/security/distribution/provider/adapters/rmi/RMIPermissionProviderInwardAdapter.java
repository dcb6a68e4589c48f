/*
 * Server side of the RMI link: receives remote permission requests and passes them unchanged to
 * the local provider given at construction. Its connection settings come from the inward adapter
 * config, wrapped for the RMI base class.
 */
package com.zalrizo.security.distribution.provider.adapters.rmi;

import com.zalrizo.rmi.RMIInwardAdapterBase;
import com.zalrizo.rmi.RMIInwardAdapterConfigProvider;
import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.security.provider.IPermissionProvider;
import com.zalrizo.util.IMiddlewareAdapter;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.configprovider.IInwardAdapterConfigProvider;

import java.rmi.RemoteException;

//------------------------------------------------------------------------------

public class RMIPermissionProviderInwardAdapter
	extends RMIInwardAdapterBase
	implements IRMIPermissionProvider, IMiddlewareAdapter {

	private IPermissionProvider permissionProvider;

	public RMIPermissionProviderInwardAdapter(IInwardAdapterConfigProvider config, IPermissionProvider delegate) throws RemoteException {
		// Constructing the RMI base can itself throw RemoteException, which the factory turns into
		// CannotConnectException.
		super(new RMIInwardAdapterConfigProvider(config));
		permissionProvider = delegate;
	}

	//	--- IRMIPermissionProvider methods (remote calls) ----------------
	@Override
	public BasePermission getPermission(UserTicket ticket, String area) throws RemoteException {
		// The delegate's result is returned to the remote caller, so it travels back over RMI.
		return permissionProvider.getPermission(ticket, area);
	}

	@Override
	public void uninitialize() throws RemoteException {
		// Lets a remote caller uninitialize the local provider.
		permissionProvider.uninitialize();
	}
}

//------------------------------------------------------------------------------
