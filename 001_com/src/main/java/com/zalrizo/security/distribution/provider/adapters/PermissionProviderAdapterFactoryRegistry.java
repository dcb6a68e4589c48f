/*
 * Maps adapter kind names to the factories that build permission provider adapters, held in a
 * single lazily created instance that the adapter manager queries. The RMI factory is registered
 * under "RMI" when the instance is created, and other kinds can be added or removed at runtime.
 */
package com.zalrizo.security.distribution.provider.adapters;

import com.zalrizo.security.distribution.provider.adapters.rmi.RMIPermissionProviderAdapterFactory;

import java.util.HashMap;

//------------------------------------------------------------------------------

public class PermissionProviderAdapterFactoryRegistry {
	//-- methods ---

	//	Singleton access
	public static PermissionProviderAdapterFactoryRegistry getInstance() {
		if (instance == null) {
			instance = new PermissionProviderAdapterFactoryRegistry();
		}
		return instance;
	}

	//	Because this is a singleton, the ctor is private
	private PermissionProviderAdapterFactoryRegistry() {
		//	Default registrations.

		//	RMI
		register(new RMIPermissionProviderAdapterFactory(), "RMI");

	}

	public void register(IPermissionProviderAdapterFactory factory, String adapterKind) {
		// A second registration for the same kind replaces the earlier factory.
		factories.put(adapterKind, factory);
	}

	public void unregister(String adapterKind) {
		factories.remove(adapterKind);
	}

	public IPermissionProviderAdapterFactory get(String adapterKind) {
		IPermissionProviderAdapterFactory factory = (IPermissionProviderAdapterFactory)factories.get(adapterKind);
		// An unknown kind throws NoClassDefFoundError instead of returning null, so this method
		// never returns null.
		if(factory == null)
			throw new NoClassDefFoundError("No implementation of IPermissionProviderAdapterFactory registered for " + adapterKind);
		return factory;
	}

	//	--- data fields ---

	//	Singleton instance
	private static PermissionProviderAdapterFactoryRegistry	instance	= null;

	//	HashMap of factories, keyed by adapter kind.
	private HashMap factories = new HashMap	();
}

//------------------------------------------------------------------------------
