/*
 * Exposes a local IRPTDomainManagerAssistant over RMI. The constructor wraps the given config
 * provider for the RMI base class and stores the assistant, and each remote call is forwarded to
 * it. Most calls log a RuntimeException through the global log facility before rethrowing it
 * unchanged, so the server keeps a record while the client still sees the failure. getAccessInfo
 * publishes how to reach this object as access data.
 */
package com.zalrizo.report.distribution.adapters.rmi;

import com.zalrizo.report.IRPTReportSpec;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.RPTReportRegistrationException;
import com.zalrizo.report.distribution.adapters.IRPTAccessibleInwardAdapter;
import com.zalrizo.report.distribution.adapters.RPTAccessInfoXMLData;
import com.zalrizo.report.distribution.domain.IRPTAssistantState;
import com.zalrizo.report.distribution.domain.IRPTDomainManagerAssistant;
import com.zalrizo.rmi.RMIInwardAdapterBase;
import com.zalrizo.rmi.RMIInwardAdapterConfigProvider;
import com.zalrizo.rmi.RMIUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.configprovider.IInwardAdapterConfigProvider;

import java.rmi.RemoteException;

public class RPTRmiInwardDomainAssistantAdapter  extends RMIInwardAdapterBase 
  implements IRPTAccessibleInwardAdapter, IRPTRmiDomainManagerAssistant {
  
  /**
   * Package-private and assigned by the constructor after the base class is built. Every forwarded
   * call dereferences it, so a null assistant fails with NullPointerException on the first remote
   * call.
   */
  IRPTDomainManagerAssistant domainAssistant_;
  
  public RPTRmiInwardDomainAssistantAdapter(IInwardAdapterConfigProvider The_connectionProvider,
                                            IRPTDomainManagerAssistant The_manager) throws RemoteException {
    
    super(new RMIInwardAdapterConfigProvider(The_connectionProvider));
    domainAssistant_ = The_manager;
    
  }

  @Override
  public String createReport(IRPTReportSpec The_IRPTReportSpec)
          throws RemoteException, RPTReportCreationException, RPTReportRegistrationException {
    
    // Unlike the other methods, createReport also logs its two checked exceptions before
    // rethrowing them, so creation and registration failures are recorded on the server side.
    try {
      return domainAssistant_.createReport(The_IRPTReportSpec);
    } catch (RPTReportCreationException e) {
      GlobalSystem.getLogFacility().error().write(e);
      throw e;
    } catch (RPTReportRegistrationException e) {
      GlobalSystem.getLogFacility().error().write(e);
      throw e;
    } catch ( RuntimeException e ) {
      GlobalSystem.getLogFacility().error().write(e);
      throw e;
    }
    
  }

  @Override
  public boolean canCreateReports() throws RemoteException {
    
    try {
      return domainAssistant_.canCreateReports();
    } catch ( RuntimeException e ) {
      GlobalSystem.getLogFacility().error().write(e);
      throw e;
    }
    
  }

  @Override
  public void unregisterReportFromDomain(String The_elementName)
          throws RemoteException, RPTReportRegistrationException {
    
    try {
      domainAssistant_.unregisterReportFromDomain( The_elementName );
    } catch ( RuntimeException e ) {
      GlobalSystem.getLogFacility().error().write(e);
      throw e;
    }
    
  }

  /**
   * getName and getState forward without the log-and-rethrow wrapper, so a runtime failure there
   * propagates unlogged.
   */
  @Override
  public String getName() {
    return domainAssistant_.getName();
  }

  @Override
  public IRPTAssistantState getState() throws RemoteException {
    
    return domainAssistant_.getState();
    
  }

  @Override
  public String getAccessInfo() {
    return new RPTAccessInfoXMLData(getAdapterKind(), RMIUtilityFunctions.object_to_string(this)).stringValue(); 
  }

}
