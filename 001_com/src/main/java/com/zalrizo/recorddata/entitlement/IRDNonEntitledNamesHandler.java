package com.zalrizo.recorddata.entitlement;

import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.recorddata.IRDRecordFacilityListener;

import java.util.Set;

/**
 * Basic interface which define how records from a service to be cached and served to subscribers. 
 * It decouples gateway side infoserver cache architecture from the actual caching layers
 */

public interface IRDNonEntitledNamesHandler 
{
    // proxy passed in for accessing some functions to derive the related entity type 
    // and access infoserver cache against a related service
    //
    void setProxy(RDEntitledRecordFacilityProxy proxy);
    
    // support all public methods from IRDRecordFacility, and assign the caching behaviors for NonEntitledNamesHandler.
    void subscribe(IRDRecordFacilityListener listener, String ... recordNames);
    
    /**
     * Removes the listener from the given record names only.
     */
    void unsubscribe(IRDRecordFacilityListener listener, String ... recordNames);
    
    /**
     * Removes the listener from every record it was subscribed to.
     */
    void unsubscribeListener(IRDRecordFacilityListener listenerToRemove);
    
    /**
     * Drops every listener subscribed to the given record names.
     */
    void unsubscribeAllListeners(String ... recordNames);
    
    /**
     * Returns records already held in the cache; the result is positional with recordNames.
     */
    IRDRecord[] getCachedRecords(String ... recordNames);
    
    /**
     * The timeout is in milliseconds, as for IRDRecordFacilityProxy.getRemoteRecords.
     */
    IRDRecord[] getRemoteRecords(long timeoutMillis, String ... recordNames);
    
    /**
     * Combines a fetch and a subscribe in one call; the result is positional with recordNames.
     */
    IRDRecord[] getRecordsAndSubscribe(IRDRecordFacilityListener listener, String ... recordNames);
    
    /**
     * Returns the names of the child records under the given parent record.
     */
    String[] getChildRecordNames(String parentName);
    
    /**
     * Returns every record name this handler knows about.
     */
    Set<String> getAllRecordNames();
}
