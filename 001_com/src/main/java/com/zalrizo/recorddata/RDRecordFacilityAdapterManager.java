package com.zalrizo.recorddata;

import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.configprovider.IInwardAdapterConfigProvider;
import com.zalrizo.util.configprovider.IInwardAdapterListConfigProvider;
import com.zalrizo.util.configprovider.IOutwardAdapterConfigProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/***
 * Factory&Singleton class.<br>
 * Realise standard functionality of all RecordFacility implementation that can
 * be created from configuration.
 * 
 * Is responsible for creation and initialization of all adapters which defined in
 * configuration(every record facility extends can have more than one adapter).
 */
public class RDRecordFacilityAdapterManager {

    // Getters / Setters

    public static RDRecordFacilityAdapterManager getInstance() {
        // Lazy creation without synchronization, as in the registry.
        if (instance == null) instance = new RDRecordFacilityAdapterManager();
        return instance;
    }
    
    /***
     * Creates and start all adapters which defined in configuration
     * @param adapterListConfig - configurations of the adapters to create
     * @param facility - reference to active listener of events from concrete adapters
     */
    public void createInwardAdapters(IInwardAdapterListConfigProvider adapterListConfig, IRDRecordFacility facility) throws CannotConnectException {     
        RDRecordFacilityAdapterFactoryRegistry registry = RDRecordFacilityAdapterFactoryRegistry.getInstance(); 

        List kinds = new LinkedList();
        
        try {
        for (Iterator iter = adapterListConfig.iterator(); iter.hasNext();) {
      
            IInwardAdapterConfigProvider adapterConfig = (IInwardAdapterConfigProvider) iter.next();
            String adapterKind = adapterConfig.getAdapterKind();
            
            // Adapters without a name get the default name "RecordFacility" before creation.
            if(adapterConfig.getAdapterName() == null) {
                adapterConfig.setAdapterName("RecordFacility");
            }
            // get throws for an unknown kind, so the null check never triggers. One unknown kind
            // aborts the loop after earlier adapters are already created; those kinds are still
            // recorded.
            IRDRecordFacilityAdapterFactory factory = registry.get(adapterKind);
            if (factory != null) {
                factory.createInwardAdapter(adapterConfig, facility);
                kinds.add(adapterKind);
            }
          
        }

        } finally {
        // Kinds are kept per facility so destroyInwardAdapters can find the factories later. A
        // second create call for the same facility replaces the earlier list.
        if (!kinds.isEmpty()) {
            inwardAdapterKinds.put(facility, kinds);
        }
        }
        
    }
    
    /**
     * Each recorded kind's factory destroys its adapter for this facility, and then the record is
     * dropped. A facility with nothing recorded is a no-op.
     */
    public void destroyInwardAdapters(IRDRecordFacility facility) {
        List kinds = (List) inwardAdapterKinds.get(facility);
        IRDRecordFacilityAdapterFactory factory;
        
        RDRecordFacilityAdapterFactoryRegistry registry = RDRecordFacilityAdapterFactoryRegistry.getInstance();
        
        if (kinds != null) {
            Iterator iter = kinds.iterator();
            while (iter.hasNext()) {
                String kind = (String)iter.next();
                factory = registry.get(kind);
                if (factory != null) {
                    factory.destroyInwardAdapter(facility);
                }
            }  
            inwardAdapterKinds.remove(facility);
        }
    }
    
    public IRDRecordFacility createOutwardAdapter(IOutwardAdapterConfigProvider adapterConfig)
    	throws CannotConnectException {
        
        String adapterKind = adapterConfig.getAdapterKind();
      
        RDRecordFacilityAdapterFactoryRegistry registry = RDRecordFacilityAdapterFactoryRegistry.getInstance();
        IRDRecordFacility outwardAdapter = null;
        IRDRecordFacilityAdapterFactory factory = registry.get(adapterKind);
        // The default name is set after the factory lookup, so an unknown kind throws before the
        // config is changed.
        if (adapterConfig.getAdapterName() == null) adapterConfig.setAdapterName("RecordFacility");
        if (factory != null) {
        	outwardAdapter = factory.createOutwardAdapter(adapterConfig);
        }
        return outwardAdapter;
    }
    
    
    // Privates

    private static RDRecordFacilityAdapterManager instance;
   
    private Map inwardAdapterKinds;
    
    // Constructor
   
    private RDRecordFacilityAdapterManager() {
        inwardAdapterKinds = new HashMap();
    }
}
