/*
 * Creates and destroys permission provider adapters by looking up a factory for each adapter kind
 * in the registry. For inward adapters it records, per provider, the kinds it created, so that
 * destroyInwardAdapters can later ask each of those factories to remove its adapter. Outward
 * adapters are not recorded, and the caller keeps the returned provider.
 */
package com.zalrizo.security.distribution.provider.adapters;

import com.zalrizo.security.provider.IPermissionProvider;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.configprovider.IInwardAdapterConfigProvider;
import com.zalrizo.util.configprovider.IInwardAdapterListConfigProvider;
import com.zalrizo.util.configprovider.IOutwardAdapterConfigProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

//------------------------------------------------------------------------------

public class PermissionProviderAdapterManager {
	//-- methods ---

	//	Singleton access
	public static PermissionProviderAdapterManager getInstance() {
		if (instance_ == null) {
			instance_ = new PermissionProviderAdapterManager();
		}
		return instance_;
	}

	//	Because this is a singleton, the ctor is private
	private PermissionProviderAdapterManager() {
	}

	public void createInwardAdapters(String domainName, 
									 IInwardAdapterListConfigProvider adapterList,
									 IPermissionProvider								permissionProvider)
		throws CannotConnectException {
		LinkedList list = new LinkedList();
		try {
		// Each config is renamed to domainName in place before use. A kind listed twice is
		// recorded twice, and destroy then calls its factory twice.
		for (Iterator it = adapterList.iterator(); it.hasNext();) {
			IInwardAdapterConfigProvider config = (IInwardAdapterConfigProvider)it.next();
			String adapterKind = config.getAdapterKind();
			//	update config with the adapter name
			config.setAdapterName(domainName);
			// An unregistered kind throws NoClassDefFoundError, ending the loop after any earlier
			// adapters were already created.
			IPermissionProviderAdapterFactory factory = PermissionProviderAdapterFactoryRegistry.getInstance().get(adapterKind);
			if(factory != null) {
				// If this throws, the kinds of the adapters already created are still recorded.
				factory.createInwardAdapter(config, permissionProvider);
	            list.add(adapterKind);
	        }
		}
		} finally {
		// Runs even when creation fails, so adapters already created can still be destroyed. An
		// existing record for the same provider is replaced, not merged.
		if (!list.isEmpty()) {
			kindsByProvider.put(permissionProvider, list);
		}
		}
	}

	public void destroyInwardAdapters(IPermissionProvider permissionProvider) {
		LinkedList	list	= (LinkedList)kindsByProvider.get(permissionProvider);

		if (list != null) {
			for (Iterator it = list.iterator(); it.hasNext();) {
				String								adapterKind	= (String)it.next();
				IPermissionProviderAdapterFactory	factory		= PermissionProviderAdapterFactoryRegistry.getInstance().get(adapterKind);
				if(factory != null)
					factory.destroyInwardAdapter(permissionProvider);
			}
			// The record is dropped after every factory has been asked, so a second call does
			// nothing.
			kindsByProvider.remove(permissionProvider);
		}
	}

	public IPermissionProvider createOutwardAdapter
		(String domainName, IOutwardAdapterConfigProvider config) throws CannotConnectException {
		String						adapterKind = config.getAdapterKind();
		IPermissionProvider ret         = null;
		// The factory is looked up before the config is renamed, so an unknown kind throws before
		// the config is touched.
		IPermissionProviderAdapterFactory factory = PermissionProviderAdapterFactoryRegistry.getInstance().get(adapterKind);
		//	update config with the adapter name
		config.setAdapterName(domainName);
		if(factory != null) {
			ret = factory.createOutwardAdapter(config);
		}
		return ret;
	}

	private static PermissionProviderAdapterManager	instance_ = null;
	
	//	HashMap of LinkedLists of adapter kinds, keyed by permission provider.
	private HashMap kindsByProvider = new HashMap	();
}

//------------------------------------------------------------------------------
