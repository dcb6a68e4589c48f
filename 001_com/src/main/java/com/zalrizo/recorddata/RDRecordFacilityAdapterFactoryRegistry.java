package com.zalrizo.recorddata;

import com.zalrizo.recorddata.rmi.RDRmiRecordFacilityAdapterFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of all registered IRDRecordFacilityAdapterFactory implementations.<br>
 * Table of all registered implementations is stored in this class. 
 * 
 */
public class RDRecordFacilityAdapterFactoryRegistry {
    

    /**
     * Lazy creation without synchronization. Concurrent first calls can build more than one
     * instance.
     */
    public static RDRecordFacilityAdapterFactoryRegistry getInstance() {
        if (instance == null) {
            instance = new RDRecordFacilityAdapterFactoryRegistry();
        }
        return instance;
    }
    
    /***
     * Adds concrete factory implementation to registry
     * @param adapterFactory - object or child of it which implement
     * IRDRecordFacilityAdapterFactory interface
     * @param adapterKind - string that define implemented adapter
     */
    public void register (IRDRecordFacilityAdapterFactory adapterFactory, String adapterKind) {
        // Registering an existing kind replaces its factory.
        adapterFactories.put(adapterKind, adapterFactory);
    }
    
    /***
     * Removes concrete factory implementation from registry
     * @param adapterKind
     */
    public void unregister(String adapterKind) {
        adapterFactories.remove(adapterKind);
    }
    
    /***
     *
     * @param adapterKind - string that define implemented adapter
     * @return object which implements IRDRecordFacilityAdapterFactory
     * @throws NoClassDefFoundError if implementation isn't registered
     */
    public IRDRecordFacilityAdapterFactory get(String adapterKind) {
        // This never returns null; a kind that is not registered throws an Error here rather than
        // an exception.
        IRDRecordFacilityAdapterFactory factory = 
        (IRDRecordFacilityAdapterFactory)adapterFactories.get(adapterKind);
        if (factory == null) {
            throw new NoClassDefFoundError("No implementation of IRDRecordFacilityAdapterFactory "
                    +"registered for "+ adapterKind);
        }
        return factory;
    }
    
    // Privates
    
    private static RDRecordFacilityAdapterFactoryRegistry instance;
    
    private Map adapterFactories;
    
    // Constructor
    
    private RDRecordFacilityAdapterFactoryRegistry() {
        // The "RMI" kind is always registered when the registry is built.
        adapterFactories = new HashMap(5);
        
        register (new RDRmiRecordFacilityAdapterFactory(), "RMI");
    }
}
