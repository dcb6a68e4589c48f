/*
 * Adds the replicated-manager lookup to the domain manager adapter. Construction requires an
 * IRPTReplicatedDomainReportManager, and getReportSpec casts the inherited manager field back to
 * that type before forwarding, logging and rethrowing any RuntimeException.
 */
package com.zalrizo.report.distribution.adapters.rmi;

import com.zalrizo.report.IRPTReportSpec;
import com.zalrizo.report.RPTSecurityException;
import com.zalrizo.report.distribution.domain.IRPTReplicatedDomainReportManager;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.configprovider.IInwardAdapterConfigProvider;

import java.rmi.RemoteException;

public class RPTRmiInwardReplicatedDomainManagerAdapter extends RPTRmiInwardDomainManagerAdapter
                                                        implements IRPTRmiReplicatedDomainReportManager {
  
  public RPTRmiInwardReplicatedDomainManagerAdapter( IInwardAdapterConfigProvider The_connectionProvider,
                                                     IRPTReplicatedDomainReportManager The_manager) throws RemoteException {
    
    super(The_connectionProvider, The_manager);
    
  }
  
  @Override
  public IRPTReportSpec getReportSpec(String The_reportName, UserTicket The_ticket) 
  throws RemoteException, RPTSecurityException {
  
    try {
      // The cast holds because the constructor accepts only the replicated type; reassigning
      // domainManager_ to a plain manager would make it throw ClassCastException.
      return ((IRPTReplicatedDomainReportManager)domainManager_).getReportSpec(The_reportName, The_ticket);
    } catch ( RuntimeException e ) {
      GlobalSystem.getLogFacility().error().write(e);
      throw e;
    }
  
  }
  
}
