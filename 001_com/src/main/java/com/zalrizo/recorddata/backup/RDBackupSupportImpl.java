/*
 * Implements IRDBackupSupport by passing each call straight to the RDBackupService given at
 * construction, so every result and side effect comes from that service. A private static routine
 * also tries out server switching over RMI. It connects to the service bound under
 * RD_BACKUP_RMI_NAME and logs the current server for this process's record facility. It then
 * switches that facility to a target server and logs the server again.
 */
package com.zalrizo.recorddata.backup;

import com.zalrizo.rmi.RMIServiceProxyFactory;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.GlobalSystem;

import java.util.Map;

public class RDBackupSupportImpl implements IRDBackupSupport {
    public RDBackupSupportImpl(RDBackupService backupService) {
        // Every method calls through this service, so a null service fails on the first call.
        backupService_ = backupService;
    }

    /* (non-Javadoc)
     * @see com.zalrizo.recorddata.backup.IRDBackupSupport#getCurrentServerName(java.lang.String)
     */
    public String getCurrentServerName(String facilityName) {
        return backupService_.getCurrentServerName(facilityName);
    }

    /* (non-Javadoc)
     * @see com.zalrizo.recorddata.backup.IRDBackupSupport#setCurrentServerName(java.lang.String, java.lang.String)
     */
    public void setCurrentServerName(String facilityName, String serverName) {
        backupService_.setCurrentServerName(facilityName, serverName);
    }

    public void setCurrentServerName(Map<String,String> serverNames)
    {
    	backupService_.setCurrentServerName(serverNames);
    }
    
    public String[] getSubscribedNamesSnapshot(String subscribedType) {
        return backupService_.getSubscribedNames(subscribedType);
    }
    
    public boolean isFacilityGroupRegistered(String groupName) {
        return backupService_.isFacilityGroupRegistered(groupName);
    }
    
    public boolean isFacilityRegistered(String facilityName) {
        return backupService_.isFacilityRegistered(facilityName);
    }
    
    public Map<String, RDFacilityGroupInfo> getStateSnapshot() {
        return backupService_.getStateSnapshot();
    }            
    
    public boolean tryToUnsubscribe(String rdFClassName, String facilityName) {
        return backupService_.tryToUnsubscribe(rdFClassName, facilityName);
    }
    
    public void tryToSubscribe(String rdFClassName, String facilityName) {
        backupService_.tryToSubscribe(rdFClassName, facilityName);
    }
    
    public String validateFacilityInfo(Configurator<String, String> facInfo) {
    	return backupService_.validateFacilityInfo(facInfo);
    }
    
    public void registerFacility(String class_name)
    {
    	backupService_.registerFacility(class_name);
    }
    
    //==========================================================================
    private static void runServerSwitchTest(String targetServerName) {
        // Builds a proxy factory for IRDBackupSupport that uses the name RD_BACKUP_RMI_NAME for
        // lookup.
        RMIServiceProxyFactory<IRDBackupSupport> proxyFactory = 
                new RMIServiceProxyFactory<IRDBackupSupport>(IRDBackupSupport.class, IRDBackupSupport.RD_BACKUP_RMI_NAME);
     
        try {
            // The facility name comes from the process-wide record facility proxy, so only that
            // facility's server is switched.
            String rdfClass = GlobalSystem.getRecordFacilityProxy().getName();
            GlobalSystem.getLogFacility().debug().write("RDBackupSupport test: Connecting...");
            IRDBackupSupport backupSupport = proxyFactory.connect(false);
            
            // The server is read before and after the set, so the debug log shows whether the
            // switch took effect.
            GlobalSystem.getLogFacility().debug().write("RDBackupSupport test: current server is " + backupSupport.getCurrentServerName(rdfClass));
            backupSupport.setCurrentServerName(rdfClass, targetServerName);
            GlobalSystem.getLogFacility().debug().write("RDBackupSupport test: new server is " + backupSupport.getCurrentServerName(rdfClass));
        } catch (Exception e) {
            // Any exception, whether from connecting or from the remote calls, is logged as an
            // error and not rethrown.
            GlobalSystem.getLogFacility().error().write(e);
        }
    }
    
    //==========================================================================
    private RDBackupService backupService_;
    
}
