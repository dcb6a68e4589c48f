/*
 * Creates and tears down authenticator adapters through the factories held in
 * AuthenticatorAdapterFactoryRegistry. For inward adapters it walks each entry of an inward list
 * config, stamps the adapter name on it and has the factory for its kind create an adapter around
 * the given authenticator. It then remembers the kinds used for that authenticator, so
 * destroyInwardAdapters can later ask the same factories to remove them. Outward adapters are
 * created in a single call and returned to the caller rather than recorded.
 */
package com.zalrizo.security.distribution.authenticator.adapters;

import com.zalrizo.security.authenticator.IAuthenticator;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.configprovider.IInwardAdapterConfigProvider;
import com.zalrizo.util.configprovider.IInwardAdapterListConfigProvider;
import com.zalrizo.util.configprovider.IOutwardAdapterConfigProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class AuthenticatorAdapterManager {
	private static AuthenticatorAdapterManager instance_=null;
	
	/**
	 * Maps each authenticator to the LinkedList of factory kinds that created inward adapters for
	 * it, in creation order. A kind that appears twice in the list config is recorded twice and
	 * destroyed twice.
	 */
	private HashMap inwardAdapterKinds;

	private AuthenticatorAdapterManager(){
		inwardAdapterKinds = new HashMap();
	}

	public static AuthenticatorAdapterManager getInstance(){
		if ( instance_ == null )
			instance_ = new AuthenticatorAdapterManager();
		return instance_;
	}

	public void createInwardAdapters(String adapterName, IInwardAdapterListConfigProvider configProvider,
			IAuthenticator authenticator) throws CannotConnectException {
		
		LinkedList factoryKinds = new LinkedList();
		try {
		for(Iterator i = configProvider.iterator(); i.hasNext(); ) {
			IInwardAdapterConfigProvider confProvider = (IInwardAdapterConfigProvider)i.next();
			String factoryKind = confProvider.getAdapterKind();
			confProvider.setAdapterName(adapterName);
			// get throws for an unregistered kind, so the null check below never skips anything; a
			// failure stops the loop, and the adapters already created are still recorded.
			IAuthenticatorAdapterFactory factory = AuthenticatorAdapterFactoryRegistry.getInstance().get(factoryKind);
			if ( factory != null ) {
				factory.createInwardAdapter(confProvider,authenticator);
				factoryKinds.add(factoryKind);
			}			
		}
		} finally {
		if ( !factoryKinds.isEmpty() ) {
			// put replaces any earlier list for the same authenticator, so a second call for it
			// forgets the kinds recorded by the first.
			inwardAdapterKinds.put(authenticator,factoryKinds);
		}
		}
	}

	public void destroyInwardAdapters(IAuthenticator authenticator) {
		LinkedList factoryKinds = (LinkedList)inwardAdapterKinds.get(authenticator);
		if ( factoryKinds != null ) {
			for(Iterator i = factoryKinds.iterator(); i.hasNext(); ) {
				String factoryKind = (String)i.next();
				IAuthenticatorAdapterFactory factory = AuthenticatorAdapterFactoryRegistry.getInstance().get(factoryKind);
				if ( factory != null ) {
					factory.destroyInwardAdapter(authenticator);
				}
			}
			// The entry is removed only after every factory was asked to destroy its adapter, so a
			// throw from get or destroyInwardAdapter leaves it recorded.
			inwardAdapterKinds.remove(authenticator);
		}
	}

	public IAuthenticator createOutwardAdapter(String adapterName, IOutwardAdapterConfigProvider configProvider)
			throws CannotConnectException {

		String factoryKind = configProvider.getAdapterKind();		
		IAuthenticator authenticator = null;
		IAuthenticatorAdapterFactory factory = AuthenticatorAdapterFactoryRegistry.getInstance().get(factoryKind);
		configProvider.setAdapterName(adapterName);
		if ( factory != null ) {
			authenticator = factory.createOutwardAdapter(configProvider);			
		}
		
		return authenticator;
	}	
}
