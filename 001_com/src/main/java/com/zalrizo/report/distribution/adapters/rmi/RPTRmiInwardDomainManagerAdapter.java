/*
 * Server-side RMI adapter that exposes a local IRPTDomainReportManager through the
 * IRPTRmiDomainReportManager remote contract. The constructor wraps the supplied config provider
 * in an RMIInwardAdapterConfigProvider for the RMI base class, then stores the manager. Every
 * remote method forwards its arguments to that manager and returns its result. A RuntimeException
 * from the manager is written to the global error log and rethrown unchanged, while declared
 * checked exceptions pass through unlogged. The replicated variant subclasses this class and
 * reuses the stored manager.
 */
package com.zalrizo.report.distribution.adapters.rmi;

import com.zalrizo.report.IRPTReportSpec;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.RPTReportRegistrationException;
import com.zalrizo.report.RPTSecurityException;
import com.zalrizo.report.distribution.domain.IRPTDomainReportManager;
import com.zalrizo.report.distribution.domain.RPTAssistantRegistrationException;
import com.zalrizo.report.distribution.domain.RPTUserTransaction;
import com.zalrizo.rmi.RMIInwardAdapterBase;
import com.zalrizo.rmi.RMIInwardAdapterConfigProvider;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.configprovider.IInwardAdapterConfigProvider;

import java.rmi.RemoteException;

public class RPTRmiInwardDomainManagerAdapter  extends RMIInwardAdapterBase 
  implements IRPTRmiDomainReportManager {
  
  /**
   * Package-private so RPTRmiInwardReplicatedDomainManagerAdapter, in the same package, can cast
   * it to the replicated manager type.
   */
  IRPTDomainReportManager domainManager_;
  
  public RPTRmiInwardDomainManagerAdapter ( IInwardAdapterConfigProvider The_connectionProvider,
                                       IRPTDomainReportManager The_manager) throws RemoteException {
    
    // Any RemoteException raised while building the base adapter aborts construction before the
    // manager is stored.
    super(new RMIInwardAdapterConfigProvider(The_connectionProvider));
    domainManager_ = The_manager;
    
  }
  
  @Override
  public String createReport(IRPTReportSpec The_IRPTReportSpec, UserTicket The_ticket) 
    throws RemoteException, RPTReportCreationException, RPTReportRegistrationException, RPTSecurityException {
    
    // Checked creation, registration and security exceptions from the manager reach the remote
    // caller as declared. Only a RuntimeException is intercepted, logged and rethrown, so the
    // server log records it.
    try {
      return domainManager_.createReport(The_IRPTReportSpec, The_ticket);
    } catch ( RuntimeException e ) {
      GlobalSystem.getLogFacility().error().write(e);
      throw e;
    }
    
  }
  
  @Override
  public boolean canCreateReports() throws RemoteException {
    
    try {
      return domainManager_.canCreateReports();
    } catch ( RuntimeException e ) {
      GlobalSystem.getLogFacility().error().write(e);
      throw e;
    }
    
  }
  
  @Override
  public String getReport(String The_elementName, UserTicket The_ticket) 
    throws RemoteException, RPTSecurityException {
    
    try {
      return domainManager_.getReport(The_elementName, The_ticket );
    } catch ( RuntimeException e ) {
      GlobalSystem.getLogFacility().error().write(e);
      throw e;
    }
    
  }
  
  @Override
  public int getRegisteredReportCount(UserTicket The_ticket) throws RemoteException, RPTSecurityException {
    
    // The count comes straight from the manager on each call; nothing is cached in this adapter.
    try {
      return domainManager_.getRegisteredReportCount(The_ticket);
    } catch ( RuntimeException e ) {
      GlobalSystem.getLogFacility().error().write(e);
      throw e;
    }
    
  }

  @Override
  public String[] getReportNames(UserTicket The_ticket) throws RemoteException, RPTSecurityException {
    
    try {
      // For a remote caller the returned array arrives as a serialized copy, so changes the client
      // makes to it do not reach the manager's data.
      return domainManager_.getReportNames(The_ticket);
    } catch ( RuntimeException e ) {
      GlobalSystem.getLogFacility().error().write(e);
      throw e;
    }
    
  }

  @Override
  public String getName() throws RemoteException {
    return domainManager_.getName();
  }
  
  @Override
  public boolean isReportRegistered(String The_reportName, UserTicket The_ticket) 
    throws RemoteException, RPTSecurityException {
    
    try {
      return domainManager_.isReportRegistered(The_reportName, The_ticket);
    } catch ( RuntimeException e ) {
      GlobalSystem.getLogFacility().error().write(e);
      throw e;
    }
    
  }
  
  @Override
  public void registerReport(String The_elementName, String The_reportDescription, String The_elementType, UserTicket The_ticket) 
    throws RemoteException, RPTReportRegistrationException, RPTSecurityException {
    
    try {
      // The three descriptive strings are forwarded unchanged. Handling of empty or null values is
      // left to the manager, since this adapter does no checking of its own.
      domainManager_.registerReport( The_elementName, The_reportDescription, The_elementType, The_ticket );
    } catch ( RuntimeException e ) {
      GlobalSystem.getLogFacility().error().write(e);
      throw e;
    }
    
  }
  
  @Override
  public void unregisterReport(String The_elementName, UserTicket The_ticket) 
    throws RemoteException, RPTReportRegistrationException, RPTSecurityException {
    
    try {
      domainManager_.unregisterReport( The_elementName, The_ticket );
    } catch ( RuntimeException e ) {
      GlobalSystem.getLogFacility().error().write(e);
      throw e;
    }
    
  }

  @Override
  public void registerAssistant(String The_name, String The_url, UserTicket The_ticket) 
    throws RemoteException, RPTAssistantRegistrationException, RPTSecurityException {
    
    try {
      // The assistant is identified by name and URL, matching the later unregisterAssistant call,
      // which needs only the name.
      domainManager_.registerAssistant( The_name, The_url, The_ticket );
    } catch ( RuntimeException e ) {
      GlobalSystem.getLogFacility().error().write(e);
      throw e;
    }
    
  }

  @Override
  public void requestState(IRPTStateQuery The_stateQuery, UserTicket The_ticket) 
    throws RemoteException, RPTSecurityException {
    
    // The remote signature does not declare RPTIllegalListenerException, so this checked exception
    // cannot be rethrown and is absorbed here after logging.
    try {
      domainManager_.requestState( The_stateQuery );
    } catch ( RPTIllegalListenerException e ) {
      // an illegal listener is only logged, the remote caller is not notified
      GlobalSystem.getLogFacility().error().write(e);
    } catch ( RuntimeException e ) {
      GlobalSystem.getLogFacility().error().write(e);
      throw e;
    }
    
  }

  @Override
  public void unregisterAssistant(String The_name, UserTicket The_ticket) 
    throws RemoteException, RPTSecurityException, RPTAssistantRegistrationException {
    
    try {
      domainManager_.unregisterAssistant( The_name, The_ticket );
    } catch ( RuntimeException e ) {
      GlobalSystem.getLogFacility().error().write(e);
      throw e;
    }
    
  }

  @Override
  public void setTransaction(RPTUserTransaction The_transaction) throws RemoteException {
    
    try {
      domainManager_.setTransaction( The_transaction );
    } catch ( RuntimeException e ) {
      GlobalSystem.getLogFacility().error().write(e);
      throw e;
    }
    
  }

  @Override
  public IRPTReportSpec getFacadeReportSpec(String The_reportName, UserTicket The_ticket) 
    throws RemoteException, RPTSecurityException {
    
    try {
      // Facade specs are fetched through getFacadeReportSpec; the plain getReportSpec lookup
      // exists only on the replicated adapter subclass.
      return domainManager_.getFacadeReportSpec(The_reportName, The_ticket);
    } catch ( RuntimeException e ) {
      GlobalSystem.getLogFacility().error().write(e);
      throw e;
    }
    
  }
  
  @Override
  public void registerFacadeReport(IRPTReportSpec The_spec, String The_elementName, UserTicket The_ticket) 
    throws RemoteException, RPTReportRegistrationException, RPTSecurityException {
    
    try {
      // Argument order is spec then element name, matching the remote interface; registerReport
      // instead takes element name, description and type as strings.
      domainManager_.registerFacadeReport(The_spec, The_elementName, The_ticket);
    } catch ( RuntimeException e ) {
      GlobalSystem.getLogFacility().error().write(e);
      throw e;
    }
    
  }

  @Override
  public void unregisterFacadeReport(String The_elementName, UserTicket The_ticket) 
    throws RemoteException, RPTReportRegistrationException, RPTSecurityException {
    
    try {
      domainManager_.unregisterFacadeReport(The_elementName, The_ticket);
    } catch ( RuntimeException e ) {
      GlobalSystem.getLogFacility().error().write(e);
      throw e;
    }
    
  }

}
