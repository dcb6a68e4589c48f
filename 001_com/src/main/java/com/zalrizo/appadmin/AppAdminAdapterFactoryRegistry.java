/*
 * Keeps one lazily created registry that maps names to adapter factories, starting with an RMI
 * factory under "RMI"; callers register or unregister factories by name and look one up with get.
 */
package com.zalrizo.appadmin;

import com.zalrizo.appadmin.rmi.RMIAppAdminAdapterFactory;

import java.util.HashMap;
import java.util.Map;

public class AppAdminAdapterFactoryRegistry {
	private AppAdminAdapterFactoryRegistry(){
		register(new RMIAppAdminAdapterFactory(), "RMI");
	}
	private static AppAdminAdapterFactoryRegistry instance = null;
	
	public static AppAdminAdapterFactoryRegistry getInstance(){
		if(instance == null){
			instance = new AppAdminAdapterFactoryRegistry();
		}
		return instance;
	}
	
	/**
	 * Registering under a name already present replaces the earlier factory.
	 */
	public void register(IAppAdminAdapterFactory factory, String factoryName) {
		factories.put(factoryName, factory);
	}
	
	public void unregister(String factoryName) {
		factories.remove(factoryName);
	}
	
	public IAppAdminAdapterFactory get(String factoryName){
		IAppAdminAdapterFactory factory = (IAppAdminAdapterFactory) factories.get(factoryName);
		// An unknown name raises NoClassDefFoundError instead of returning null.
		if (factory == null) {
			throw new NoClassDefFoundError("No implementation of IAppAdminAdapterFactory registered for "
					+ factoryName);
		}
		return factory;
	}
	
	private Map factories = new HashMap();
}
