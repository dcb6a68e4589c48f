/*
 * Builds RMI authenticator adapters in two directions: an outward adapter that is connected before
 * it is handed back as an IAuthenticator, and inward adapters that expose a local authenticator
 * over RMI. Inward adapters are kept in a map keyed by the authenticator they serve, so
 * destroyInwardAdapter can later find the adapter, disconnect it and drop it.
 */
package com.zalrizo.security.distribution.authenticator.adapters.rmi;

import com.zalrizo.security.authenticator.IAuthenticator;
import com.zalrizo.security.distribution.authenticator.adapters.IAuthenticatorAdapterFactory;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IMiddlewareAdapter;
import com.zalrizo.util.configprovider.IInwardAdapterConfigProvider;
import com.zalrizo.util.configprovider.IOutwardAdapterConfigProvider;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

public class RMIAuthenticatorAdapterFactory implements IAuthenticatorAdapterFactory {

	public RMIAuthenticatorAdapterFactory() {
		super();
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.security.distribution.authenticator.adapters.IAuthenticatorAdapterFactory#createOutwardAdapter(IOutwardAdapterConfigProvider)
	 */
        @Override
	public IAuthenticator createOutwardAdapter(IOutwardAdapterConfigProvider configProvider) throws CannotConnectException {
		
		// Connecting before returning means a caller only ever gets an adapter whose lookup
		// succeeded; a failed lookup surfaces as CannotConnectException and no adapter is
		// returned.
		RMIAuthenticatorOutwardAdapter adapter = new RMIAuthenticatorOutwardAdapter(configProvider);
		adapter.connect(); // throws CannotConnectException
		return adapter;
	}
	
	/* (non-Javadoc)
	 * @see com.zalrizo.security.distribution.authenticator.adapters.IAuthenticatorAdapterFactory#createInwardAdapter(IInwardAdapterConfigProvider, IAuthenticator)
	 */
        @Override
	public void createInwardAdapter(IInwardAdapterConfigProvider configProvider, IAuthenticator authenticator) throws CannotConnectException {
		try {
			IMiddlewareAdapter adapter = new RMIAuthenticatorInwardAdapter(configProvider, authenticator); // throws RemoteException 
			adapter.connect(); // throws CannotConnectException
			// Stored only after connect succeeded; a second call for the same authenticator
			// replaces the entry, so the earlier adapter can no longer be reached by
			// destroyInwardAdapter.
			adapters.put(authenticator, adapter);
		} catch (RemoteException e) {
			// A RemoteException is logged at debug level and rewrapped, so callers handle a single
			// exception type.
			GlobalSystem.getLogFacility().debug().write(this, 0, e);
			throw new CannotConnectException (e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.zalrizo.security.distribution.authenticator.adapters.IAuthenticatorAdapterFactory#destroyInwardAdapter(IAuthenticator)
	 */
        @Override
	public void destroyInwardAdapter(IAuthenticator authenticator) {
		IMiddlewareAdapter adapter = (IMiddlewareAdapter)adapters.get(authenticator);
		// An unknown or already destroyed authenticator is ignored.
		if (adapter != null) {
			adapter.disconnect();
			adapters.remove(authenticator);
		}
	}
	
	/**
	 * Raw map from IAuthenticator to IMiddlewareAdapter, hence the cast on lookup; as a plain
	 * HashMap it is not synchronized.
	 */
	private Map adapters = new HashMap(10);
}
