/*
 * Keeps one shared map from adapter kind names to factories, created on the first getInstance call
 * with the RMI factory filed under "RMI". Other kinds are added or removed at run time with
 * register and unregister.
 */
package com.zalrizo.security.distribution.assistant.adapters;

import com.zalrizo.security.distribution.assistant.adapters.rmi.RMIAdminAssistantAdapterFactory;

import java.util.HashMap;

public class AdminAssistantAdapterFactoryRegistry {
	private static AdminAssistantAdapterFactoryRegistry instance = null;

	private HashMap factories;

	private AdminAssistantAdapterFactoryRegistry() {
		factories = new HashMap();

		register(new RMIAdminAssistantAdapterFactory(), "RMI");
	}
	
	public static AdminAssistantAdapterFactoryRegistry getInstance() {
		if (instance == null) {
			instance = new AdminAssistantAdapterFactoryRegistry();
		}

		return instance;
	}

	public void register(IAdminAssistantAdapterFactory factory, String adapterKind) {
		factories.put(adapterKind, factory);
	}

	public void unregister(String adapterKind) {
		factories.remove(adapterKind);
	}

	public IAdminAssistantAdapterFactory get(String adapterKind) {
		IAdminAssistantAdapterFactory factory = (IAdminAssistantAdapterFactory) factories.get(adapterKind);
		if (factory == null) {
			// This is an Error rather than an Exception, so callers' catch blocks for Exception do
			// not stop it.
			throw new NoClassDefFoundError("No implementation of IAdminAssistantAdapterFactory registered for " + adapterKind);
		}
		return factory;
	}
}
