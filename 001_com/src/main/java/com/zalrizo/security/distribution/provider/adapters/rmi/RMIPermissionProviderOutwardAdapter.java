/*
 * Client side of the RMI link: looks up the remote permission provider on connect and forwards
 * getPermission and uninitialize to it. The remote reference is the only connection state, and
 * null means disconnected. Each call connects lazily and retries once after a dropped connection.
 */
package com.zalrizo.security.distribution.provider.adapters.rmi;

import com.zalrizo.rmi.RMIOutwardAdapterBase;
import com.zalrizo.rmi.RMIOutwardAdapterConfigProvider;
import com.zalrizo.rmi.RMIUtilityFunctions;
import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.security.permissions.NonGrantedPermission;
import com.zalrizo.security.provider.IPermissionProvider;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.configprovider.IOutwardAdapterConfigProvider;

import java.rmi.RemoteException;

//------------------------------------------------------------------------------

public class RMIPermissionProviderOutwardAdapter
	extends RMIOutwardAdapterBase
	implements IPermissionProvider {
	public void connect() throws CannotConnectException {
		// The lookup uses this adapter's own RMI settings. A failure throws
		// CannotConnectException, which both callers below catch.
		remoteProvider = (IRMIPermissionProvider)RMIUtilityFunctions.lookup(this);
	}

	public void disconnect() {
		remoteProvider = null;
	}
	
	public boolean isConnected() {
		return null != remoteProvider;
	}

	//	Attempt to reconnect if lost_connection occurs.
	//	Both a (re)connect and a failed call use up one of the two attempts.
	public BasePermission getPermission(UserTicket ticket, String area) {
		// i counts attempts. Starting disconnected: connecting makes i 1, and a failed call makes
		// it 2 and ends with an error log. Starting connected: a failed call makes i 1 and logs a
		// warning, the next pass reconnects (i 2), and a second failure makes 3 and ends.
		try {
			int i = 0;
			while (i < 2) {
				if (! isConnected()) {
					connect();
					i++;
				}
				try {
					return remoteProvider.getPermission(ticket, area);
				}
				catch (RemoteException ex) {
				// Clearing the reference forces the next pass to look the provider up again.
				remoteProvider = null;

					if (++i > 1) {
						// no attempts left, log the exception, and return
						GlobalSystem.getLogFacility().error().write(0,
							"Unable to communicate with the PermissionProvider.");
						GlobalSystem.getLogFacility().error().write(0, ex);
						break;
					}
					else {
						GlobalSystem.getLogFacility().warning().write(2, new Object[] {
							"Connection to PermissionProvider has dropped, attempting to reconnect: ",
							ex.getMessage()
							});
					}
				}
			}
		}
		catch (CannotConnectException ex2) {
			// A lookup failure at any point ends all retries at once.
			GlobalSystem.getLogFacility().error().write(0,
				"PermissionProvider inaccessible.");
			GlobalSystem.getLogFacility().error().write(0, ex2);
		}

		// default permission is always not granted
		return new NonGrantedPermission(ticket.getProcessType());
	}

	public void uninitialize() {			
		try {
			int i = 0;
			// Uses the same attempt counting as getPermission. Success returns at once, and
			// failure is only logged, so callers never see an exception.
			while (i < 2) {
				if (! isConnected()) {
					connect();
					i++;
				}
				try {
					remoteProvider.uninitialize();
					return;
				}
				catch (RemoteException ex) {
					remoteProvider = null;

					if (++i > 1) {
						// no attempts left, log the exception, and return
						GlobalSystem.getLogFacility().error().write(0,
							"Unable to communicate with the PermissionProvider.");
						GlobalSystem.getLogFacility().error().write(0, ex);
						break;
					}
					else {
						GlobalSystem.getLogFacility().warning().write(2, new Object[] {
							"Connection to PermissionProvider has dropped, attempting to reconnect: ",
							ex.getMessage()
							});
					}
				}
			}
		}
		catch (CannotConnectException ex2) {
			GlobalSystem.getLogFacility().error().write(0,
				"PermissionProvider inaccessible.");
			GlobalSystem.getLogFacility().error().write(0, ex2);
		}
	}
	
	public String getStringReference() {
		// Returns the string form of the current reference, whether or not the adapter is
		// connected.
		return RMIUtilityFunctions.object_to_string(remoteProvider);
	}

	//  RMIOutwardAdapterBase
	public RMIPermissionProviderOutwardAdapter(IOutwardAdapterConfigProvider config) {
		// Only wraps the config for the RMI base; no connection is made until connect or the first
		// call.
		super(new RMIOutwardAdapterConfigProvider(config));
	}
	private IRMIPermissionProvider	remoteProvider;
}

//------------------------------------------------------------------------------
