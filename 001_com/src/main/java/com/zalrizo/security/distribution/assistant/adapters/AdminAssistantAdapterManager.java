/*
 * Creates and tears down adapters for admin assistants, looking up each adapter kind's factory in
 * AdminAssistantAdapterFactoryRegistry. For inward adapters it builds one per config entry for a
 * given assistant and remembers the kinds it built for that assistant. destroyInwardAdapters later
 * asks the same factories to remove them, in creation order. Outward adapters are built from one
 * config and returned, and no record of them is kept. The single instance and its map are shared
 * by all callers.
 */
package com.zalrizo.security.distribution.assistant.adapters;

import com.zalrizo.security.assistant.IAdminAssistant;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.configprovider.IInwardAdapterConfigProvider;
import com.zalrizo.util.configprovider.IInwardAdapterListConfigProvider;
import com.zalrizo.util.configprovider.IOutwardAdapterConfigProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class AdminAssistantAdapterManager {
	private static AdminAssistantAdapterManager instance = null;

	/**
	 * Keys are assistant objects, compared by their equals and hashCode. Values are lists of kind
	 * strings in creation order, and a kind that appears twice in the config is listed twice.
	 */
	private HashMap listsByAssistant = null;

	private AdminAssistantAdapterManager() {
		listsByAssistant = new HashMap();
	}

	public static AdminAssistantAdapterManager getInstance() {
		if (instance == null) {
			instance = new AdminAssistantAdapterManager();
		}

		return instance;
	}
	
	/**
	 * Creates one inward adapter per config entry, stamping each config with the shared adapter
	 * name first. An unknown kind throws NoClassDefFoundError from the registry. A
	 * CannotConnectException stops the loop. In either case, adapters already built are still
	 * recorded, so destroyInwardAdapters reaches them.
	 */
	public void createInwardAdapters(String adapterName,
									 IInwardAdapterListConfigProvider listConfigProvider,
									 IAdminAssistant assistant) throws CannotConnectException {
		LinkedList inwardAdapters = new LinkedList();

		Iterator adapterConfigProviders = listConfigProvider.iterator();

		try {
		while (adapterConfigProviders.hasNext()) {
			IInwardAdapterConfigProvider adapterConfigProvider = (IInwardAdapterConfigProvider) adapterConfigProviders.next();
			String adapterKind = adapterConfigProvider.getAdapterKind();

			adapterConfigProvider.setAdapterName(adapterName);
			
			IAdminAssistantAdapterFactory factory = AdminAssistantAdapterFactoryRegistry.getInstance().get(adapterKind);
			if (factory != null) {
				factory.createInwardAdapter(adapterConfigProvider, assistant);
				
				inwardAdapters.add(adapterKind);
			}
		}
		} finally {
		// An empty list is not stored, so an assistant with nothing built has no entry. A second
		// call for the same assistant replaces its earlier list rather than adding to it.
		if (!inwardAdapters.isEmpty()) {
			listsByAssistant.put(assistant, inwardAdapters);
		}
		}
	}

	public void destroyInwardAdapters(IAdminAssistant assistant) {
		LinkedList inwardAdapters = (LinkedList) listsByAssistant.get(assistant);
		if (inwardAdapters != null) {
			for (Iterator i = inwardAdapters.iterator(); i.hasNext();) {
				String adapterKind = (String) i.next();
				
				// If a kind was unregistered after creation, the registry throws here, which ends
				// the loop before the entry is removed.
				IAdminAssistantAdapterFactory factory = AdminAssistantAdapterFactoryRegistry.getInstance().get(adapterKind);
				
				if (factory != null) {
					factory.destroyInwardAdapter(assistant);
				}
			}

			listsByAssistant.remove(assistant);
		}
	}

	public IAdminAssistant createOutwardAdapter(String adapterName, IOutwardAdapterConfigProvider configProvider) throws CannotConnectException {
		String adapterKind = configProvider.getAdapterKind();

		IAdminAssistant adapter = null;
		
		IAdminAssistantAdapterFactory factory = AdminAssistantAdapterFactoryRegistry.getInstance().get(adapterKind);
		
		// The name is set after the lookup, so an unknown kind throws before the config is
		// changed.
		configProvider.setAdapterName(adapterName);
		
		if (factory != null) {
			adapter = factory.createOutwardAdapter(configProvider);
		}
		
		return adapter;
	}
}
