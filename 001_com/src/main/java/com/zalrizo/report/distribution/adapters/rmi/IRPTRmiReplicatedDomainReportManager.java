/*
 * Extends the remote domain report manager contract with getReportSpec, which fetches a report's
 * spec by name under a user ticket.
 */
package com.zalrizo.report.distribution.adapters.rmi;

import com.zalrizo.report.IRPTReportSpec;
import com.zalrizo.report.RPTSecurityException;
import com.zalrizo.util.UserTicket;

import java.rmi.RemoteException;

public interface IRPTRmiReplicatedDomainReportManager extends IRPTRmiDomainReportManager {
  
  public IRPTReportSpec getReportSpec(String The_reportName, UserTicket The_ticket) 
    throws RemoteException, RPTSecurityException ;
  
}
