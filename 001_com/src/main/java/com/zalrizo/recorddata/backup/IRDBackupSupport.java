package com.zalrizo.recorddata.backup;

import com.zalrizo.util.Configurator;

import java.util.Map;

/**
 * Remote interface for switching which server's facility is active within each facility group.
 */
public interface IRDBackupSupport {
    /**
     * Default server name
     */
    static final String RD_BACKUP_DEFAULT_SERVER_NAME = "Primary";
    
    /**
     * Permission levels, kept as strings.
     */
    static final String RD_BACKUP_PERMISSION_NONE = "None";
    static final String RD_BACKUP_PERMISSION_READ_ONLY = "ReadOnly";
    static final String RD_BACKUP_PERMISSION_FULL = "Full";
    
    /**
     * Name of RMI the streaming backup support
     * 
     * <p>
     * It SHOULD looked up from RMI registry.  The interface bound to it is 
     * {@link IRDBackupSupport}.
     * 
     * @see IRDBackupSupport
     */
    static final String RD_BACKUP_RMI_NAME = "rdBackupRmi";

    /**
     * Parameter keys that go with a facility registration.
     */
    static final String RD_BACKUP_PARAM_FACILITY_NAME = "facilityName";
    static final String RD_BACKUP_PARAM_TOPIC_NAME_SUFFIX = "topicNameSuffix";
    
    /**
     * Returns the name of the server of the given record facility name.
     * 
     * @param facilityName The name of the facility name from which the 
     *        switch might be controlled.
     * @return The name of the server for the given name.  Return 
     *        <code>null</code> if the given facility doesn't exist for some
     *        reason. 
     */
    public String getCurrentServerName(String facilityName);

    /**
     * Set the current server for switching.
     * 
     * @param facilityName The name of the facility for which server is selected.
     * @param serverName The name of the server to select.
     * @see #getCurrentServerName(String)
     */
    public void setCurrentServerName(String facilityName, String serverName);
    /**
     * Sets the server for several facilities at once, keyed by facility name.
     */
    public void setCurrentServerName(Map<String, String> serverNames); 
    
    public String[] getSubscribedNamesSnapshot(String subscribedType);
    
    public boolean isFacilityGroupRegistered(String groupName);
    
    public boolean isFacilityRegistered(String facilityName);

    /**
     * Returns the state of each facility group, keyed by name.
     */
    public Map<String, RDFacilityGroupInfo> getStateSnapshot();            

    public boolean tryToUnsubscribe(String rdFClassName, String facilityName);
    public void tryToSubscribe(String rdFClassName, String facilityName);
    
    
    public void registerFacility(String class_name);
    
    public String validateFacilityInfo(Configurator<String, String> facInfo);
}
