/*
 * Builds RMI adapters for the admin assistant and keeps track of the inward ones it creates. An
 * outward adapter is constructed, connected and handed back without being recorded. Inward
 * adapters are stored in a map keyed by the service they expose. This lets destroyInwardAdapter
 * later find, disconnect and drop the adapter for a given service.
 */
package com.zalrizo.security.distribution.assistant.adapters.rmi;

import com.zalrizo.security.assistant.IAdminAssistant;
import com.zalrizo.security.distribution.assistant.adapters.IAdminAssistantAdapterFactory;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IMiddlewareAdapter;
import com.zalrizo.util.configprovider.IInwardAdapterConfigProvider;
import com.zalrizo.util.configprovider.IOutwardAdapterConfigProvider;

import java.rmi.RemoteException;
import java.util.HashMap;

/**
 * This class creates an adapter especially for RMI
 */
public class RMIAdminAssistantAdapterFactory implements IAdminAssistantAdapterFactory {

    /**
     * Maps each exposed service to its inward adapter; 10 is only the initial capacity and the map
     * grows past it.
     */
    private HashMap inwardAdapters = new HashMap(10);
	
	public RMIAdminAssistantAdapterFactory() {
		super();
	}

	public IAdminAssistant createOutwardAdapter(IOutwardAdapterConfigProvider configProvider)
		throws CannotConnectException {
			    
		RMIAdminAssistantOutwardAdapter o = new RMIAdminAssistantOutwardAdapter(configProvider);
        // Connecting happens before return, so callers receive a ready adapter or the
        // CannotConnectException.
        o.connect();
		return o;
	}

	public void createInwardAdapter(IInwardAdapterConfigProvider configProvider, IAdminAssistant service) throws CannotConnectException{

	        try {
					IMiddlewareAdapter adapter = new RMIAdminAssistantInwardAdapter(configProvider, service);
					adapter.connect();
					// Recorded only after connect succeeds; a second call for the same service
					// replaces the entry, so destroy then reaches only the newest adapter.
					inwardAdapters.put(service, adapter);
				} catch (RemoteException e) {
		            GlobalSystem.getLogFacility().debug().write(this, 0, e);
		            // The RemoteException is logged at debug level and rewrapped, so callers deal
		            // with CannotConnectException alone.
		            throw new CannotConnectException(e);
				}

    }

	public void destroyInwardAdapter(IAdminAssistant o)  {

        IMiddlewareAdapter adapter = (IMiddlewareAdapter) inwardAdapters.get(o);
        // An unknown or already destroyed service finds no entry, so the call does nothing.
        if (adapter != null) {
            adapter.disconnect();
            inwardAdapters.remove(o);
        }

	}

}
