/*
 * Forwards permission requests to an outward adapter obtained from the adapter manager. It keeps
 * the configuration and the constructor argument so that it can repeat the creation later. Until a
 * delegate exists, every request gets a non-granted permission.
 */
package com.zalrizo.security.distribution.provider.adapters;

import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.security.permissions.NonGrantedPermission;
import com.zalrizo.security.provider.IPermissionProvider;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.configprovider.IOutwardAdapterConfigProvider;

//------------------------------------------------------------------------------

public class RemotePermissionProviderProxy
	implements IPermissionProvider {
	private IPermissionProvider myDelegate;
	private final IOutwardAdapterConfigProvider myOutwardAdapterConfig;
	private final Object myCtorArg;

	public RemotePermissionProviderProxy(
		IOutwardAdapterConfigProvider	outwardAdapterConfig,
		Object								ctorArg) {
		// The adapter is created here; after a failure creation is tried again on the next
		// permission request.
		myOutwardAdapterConfig = outwardAdapterConfig;
		// Kept so that getPermission can repeat the creation with the same arguments.
		myCtorArg = ctorArg;
		myDelegate = createOutwardAdapter(outwardAdapterConfig, ctorArg);
	}
	
	protected IPermissionProvider createOutwardAdapter(
		IOutwardAdapterConfigProvider outwardAdapterConfig, 
		Object ctorArg  ) {
		IPermissionProvider ret = null;
		if(outwardAdapterConfig != null) {
			try {
				// The string form of ctorArg becomes the adapter name. An unknown adapter kind
				// raises NoClassDefFoundError, which is not caught here.
				ret = PermissionProviderAdapterManager.getInstance().createOutwardAdapter(ctorArg.toString(), outwardAdapterConfig);
			}
			catch (CannotConnectException ex) {
				// logged only; without a delegate every permission is non-granted
				GlobalSystem.getLogFacility().error().write(new Object[] {
				"Cannot connect to PermissionProvider, exception: ",
					ex
					});
			}
		}
    	return ret;
	}

	//	--- interface IPermissionProvider ---
	public BasePermission getPermission(UserTicket ticket, String area) {
		// The lock makes concurrent requests with no delegate try creation one at a time. Once one
		// succeeds, the others find the delegate set and skip creation.
		synchronized (this) {
			if(myDelegate == null) {
				myDelegate = createOutwardAdapter(myOutwardAdapterConfig, myCtorArg);
			}
		}
		if(myDelegate != null) {
			return myDelegate.getPermission(ticket, area);
		}

		// default permission is always not granted
		return new NonGrantedPermission(ticket.getProcessType());
	}

	/**
	 * Does nothing, so this proxy never uninitializes the outward adapter or, through it, the
	 * remote provider.
	 */
	@Override
	public void uninitialize() {
	}
}

//------------------------------------------------------------------------------
