/*
 * Remote RMI contract for a domain manager assistant. Callers read its name and state, ask whether
 * it can create reports, have it create a report from a spec, and unregister a report from the
 * domain by element name. Every method declares RemoteException, as RMI requires.
 */
package com.zalrizo.report.distribution.adapters.rmi;

import com.zalrizo.report.IRPTReportSpec;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.RPTReportRegistrationException;
import com.zalrizo.report.distribution.domain.IRPTAssistantState;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IRPTRmiDomainManagerAssistant extends Remote {
  
  public String getName () throws RemoteException ;

  public IRPTAssistantState getState () throws RemoteException ;
  
  public boolean canCreateReports() throws RemoteException ;

  public String createReport(IRPTReportSpec The_IRPTReportSpec) 
  throws RemoteException, RPTReportCreationException, RPTReportRegistrationException ;
  
  void unregisterReportFromDomain(String The_elementName) 
  throws RemoteException, RPTReportRegistrationException ;
  
}
