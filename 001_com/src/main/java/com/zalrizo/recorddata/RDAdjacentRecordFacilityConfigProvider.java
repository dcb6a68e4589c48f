/*
 * Holds the process name, facility name, server name and outward adapter config for one facility
 * in a chain. Values are fixed at construction, since no setters exist. toString reports
 * everything except the server name.
 */
package com.zalrizo.recorddata;

/**
 * Provides configuration of a single record facility from a chain to a {@link RDRecordFacilityProxy}.
 */
public class RDAdjacentRecordFacilityConfigProvider {
    
    private String processName;
    
    private String recordFacilityName;
    
    private String serverName;
    
    private IRDOutwardAdapterConfigProvider outwardAdapterConfigProvider;
    
    public RDAdjacentRecordFacilityConfigProvider(String processName,
            String recordFacilityName, 
            String serverName, 
            IRDOutwardAdapterConfigProvider outwardAdapterConfigProvider) {
        this.processName = processName;
        this.recordFacilityName = recordFacilityName;
        this.serverName = serverName;
        this.outwardAdapterConfigProvider = outwardAdapterConfigProvider;
    }

    public String getProcessName() {
        return processName;
    }

    public String getRecordFacilityName() {
        return recordFacilityName;
    }

    public String getServerName() {
        return serverName;
    }

    public IRDOutwardAdapterConfigProvider getOutwardAdapterConfigProvider() {
        return outwardAdapterConfigProvider;
    }
    
    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Calls getAdapterKind and getAdapterName on the outward adapter config, so this throws
        // NullPointerException when that provider was given as null.
        return "RDAdjacentRecordFacilityConfigProvider - [" 
        		+ "processName_: " + processName + ", "
                + "recordFacilityName_: " + recordFacilityName + ", "
                + "outwardAdapterConfigProvider_.getAdapterKind(): " + outwardAdapterConfigProvider.getAdapterKind() + ", "
                + "outwardAdapterConfigProvider_.getAdapterName(): " + outwardAdapterConfigProvider.getAdapterName() + "]";
    }
}
