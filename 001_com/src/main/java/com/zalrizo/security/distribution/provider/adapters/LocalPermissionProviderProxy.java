/*
 * Wraps a local permission provider and, when constructed, publishes it through the inward
 * adapters listed in the configuration, using the adapter manager. Permission requests are
 * answered by the wrapped provider.
 */
package com.zalrizo.security.distribution.provider.adapters;

import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.security.permissions.NonGrantedPermission;
import com.zalrizo.security.provider.IPermissionProvider;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.configprovider.IInwardAdapterListConfigProvider;

//------------------------------------------------------------------------------

public class LocalPermissionProviderProxy
	implements IPermissionProvider {
	private IPermissionProvider myDelegate;

	public LocalPermissionProviderProxy(
		IInwardAdapterListConfigProvider	inwardAdapterListConfig,
		Object								ctorArg,
		IPermissionProvider					permissionProvider) {

		myDelegate = permissionProvider;
		// The delegate has to be set first, because the inward adapters are created around it.
		createInwardAdapter(inwardAdapterListConfig, ctorArg);
	}
	
	protected void createInwardAdapter(
		IInwardAdapterListConfigProvider inwardAdapterListConfig, 
		Object ctorArg) {
		if(inwardAdapterListConfig != null) {
			try {
				// The string form of ctorArg becomes the name of each inward adapter, so ctorArg
				// must not be null whenever a list is given. An unknown adapter kind raises
				// NoClassDefFoundError, which is an Error and passes this catch.
				PermissionProviderAdapterManager.getInstance().createInwardAdapters(ctorArg.toString(), inwardAdapterListConfig, myDelegate);
			}
			catch (CannotConnectException ex) {
				// logged only, not rethrown
				GlobalSystem.getLogFacility().error().write(new Object[] {
				"Cannot connect to PermissionProvider service, exception: ",
					ex
					});
			}
		}
	}
	
	@Override
	public BasePermission getPermission(UserTicket ticket, String area) {
		// With no delegate the result is a non-granted permission for the ticket's process type,
		// so ticket must not be null.
		if(myDelegate != null) {
			return myDelegate.getPermission(ticket, area);
		}

		// default permission is always not granted
		return new NonGrantedPermission(ticket.getProcessType());
	}

	@Override
	public void uninitialize() {
		// Only the delegate is uninitialized; the inward adapters created in the constructor are
		// left in place.
		if(myDelegate != null) {
			myDelegate.uninitialize();
		}
	}

}

//------------------------------------------------------------------------------
