package com.zalrizo.eventsrvc.extern;

import java.util.HashMap;

/**
 * Process-wide registry of topic handler factories keyed by factory name; getInstance returns null
 * until initialize is called.
 */
public class ESExtTopicHandlerFactoryRegistry {
	
	protected ESExtTopicHandlerFactoryRegistry() {
		initializeInstance();
	}

	public static void initialize() {
		initialize(new ESExtTopicHandlerFactoryRegistry());
	}
	
	/**
	 * Replaces any previous instance; its registered factories are not carried over.
	 */
	public static void initialize(ESExtTopicHandlerFactoryRegistry instance) {
		Instance_ = instance;
	}
	
	public static ESExtTopicHandlerFactoryRegistry getInstance() {
		return Instance_;
	}
	
	public static boolean isInitialized() {
		return (Instance_ != null);
	}
	
	public static void uninitialize() {
		Instance_ = null;
	}
	
	public void initializeInstance() {
		factories_ = new HashMap();
	}
	
	/**
	 * Register factory for the external bus type
	 * @param factory - factory object
	 */
	public void registerFactory(IESExtTopicHandlerFactory factory) {
		// A factory with an existing name replaces the earlier one.
		factories_.put(factory.getFactoryName(), factory);
	}

	/** 
	 * Unregister factory for external bus type
	 * @param factory - factory object
	 */
	public void unregisterFactory(IESExtTopicHandlerFactory factory) {
		// Removes whatever factory holds this name, even a different object.
		factories_.remove(factory.getFactoryName());
	}
	
	public IESExtTopicHandlerFactory getFactory(String factoryName) {
		return (IESExtTopicHandlerFactory) factories_.get(factoryName);
	}


	protected HashMap	factories_	= null;					// key - String: factory name, value - IESExtTopicHandlerFactory: factory object
	protected static ESExtTopicHandlerFactoryRegistry	Instance_	= null;
	
}
