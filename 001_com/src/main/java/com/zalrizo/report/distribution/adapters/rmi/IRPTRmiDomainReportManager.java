/*
 * Remote RMI contract for a domain report manager. It creates, looks up, counts, lists and
 * registers reports and facade reports, registers and unregisters assistants, accepts user
 * transactions and takes state requests. Thirteen of its sixteen methods take a UserTicket, and
 * each of those declares RPTSecurityException alongside RemoteException; getName, canCreateReports
 * and setTransaction take no ticket. Arguments and results cross the RMI boundary, so they travel
 * by serialization unless they are remote objects themselves.
 */
package com.zalrizo.report.distribution.adapters.rmi;

import com.zalrizo.report.IRPTReportSpec;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.RPTReportRegistrationException;
import com.zalrizo.report.RPTSecurityException;
import com.zalrizo.report.distribution.domain.RPTAssistantRegistrationException;
import com.zalrizo.report.distribution.domain.RPTUserTransaction;
import com.zalrizo.util.UserTicket;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IRPTRmiDomainReportManager extends Remote {
  
  public String getName () throws RemoteException ;
  
  public boolean canCreateReports() throws RemoteException ;

  public String createReport(IRPTReportSpec The_IRPTReportSpec, UserTicket The_ticket) 
  throws RemoteException, RPTReportCreationException, RPTReportRegistrationException, RPTSecurityException ;
  
  public String getReport(String The_elementName, UserTicket The_ticket) 
  throws RemoteException, RPTSecurityException ;
  
  public int getRegisteredReportCount(UserTicket The_ticket) throws RemoteException, RPTSecurityException ;

  public String[] getReportNames(UserTicket The_ticket) throws RemoteException, RPTSecurityException ;
  
  public IRPTReportSpec getFacadeReportSpec(String The_reportName, UserTicket The_ticket) 
  throws RemoteException, RPTSecurityException ;
  
  public boolean isReportRegistered(String The_reportName, UserTicket The_ticket) 
  throws RemoteException, RPTSecurityException ;
  
  public void registerReport(String The_elementName, String The_reportDescription, String The_elementType, UserTicket The_ticket) 
  throws RemoteException, RPTReportRegistrationException, RPTSecurityException ;

  public void registerFacadeReport(IRPTReportSpec The_spec, String The_elementName, UserTicket The_ticket) 
  throws RemoteException, RPTReportRegistrationException, RPTSecurityException ;

  public void unregisterReport(String The_elementName, UserTicket The_ticket ) 
  throws RemoteException, RPTReportRegistrationException, RPTSecurityException ;

  public void unregisterFacadeReport(String The_elementName, UserTicket The_ticket) 
  throws RemoteException, RPTReportRegistrationException, RPTSecurityException ;

  /**
   * An assistant is registered by name and URL; unregisterAssistant removes it by name alone.
   */
  public void registerAssistant(String The_name, String The_url, UserTicket The_ticket) 
  throws RemoteException, RPTAssistantRegistrationException, RPTSecurityException ;

  public void unregisterAssistant(String The_name, UserTicket The_ticket) 
  throws RemoteException, RPTSecurityException, RPTAssistantRegistrationException ;
  
  /**
   * No ticket parameter is taken here: the transaction object carries its own UserTicket.
   * RPTRmiInwardReportAdapter builds one from a kind, a ticket, the report name, the time and the
   * process handle.
   */
  public void setTransaction(RPTUserTransaction The_transaction) 
  throws RemoteException ;

  /**
   * Returns void, so any state produced is not delivered through this call's return value.
   */
  public void requestState(IRPTStateQuery The_stateQuery, UserTicket The_ticket) 
  throws RemoteException, RPTSecurityException ;

}
