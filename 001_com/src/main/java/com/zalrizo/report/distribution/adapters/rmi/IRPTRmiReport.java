/*
 * Remote RMI contract for a single distributed report. It covers reading and replacing its element
 * spec, runtime info and statistics, resolving a topic name for a state query, opening and closing
 * listener connections, handshakes, and state requests. It also covers connecting to,
 * disconnecting from and requesting state from another report by name. Every method declares
 * RemoteException, and arguments and results travel over RMI by serialization unless remote.
 */
package com.zalrizo.report.distribution.adapters.rmi;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTElementStats;
import com.zalrizo.report.IRPTReportRuntimeInfo;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.distribution.RPTCannotConnectException;
import com.zalrizo.util.UserTicket;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IRPTRmiReport extends Remote {

  public String getTopicNameForQuery (IRPTStateQuery The_Query)
          throws RemoteException ;
  
  public IRPTElementSpec getSpec () throws RemoteException, RPTAccessException ;

  public boolean setSpec (IRPTElementSpec The_IRPTElementSpec)
          throws RemoteException, RPTAccessException, RPTElementStructureException ;
  
  public IRPTReportRuntimeInfo getRuntimeInfo () 
          throws RemoteException, RPTAccessException ;

  /**
   * initConnection and uninitConnection declare only RemoteException, so they raise no checked
   * report exception to the caller.
   */
  public void initConnection (IRPTStateQuery The_Query, UserTicket The_ticket)
          throws RemoteException ;

  public void uninitConnection (IRPTStateQuery The_Query, UserTicket The_ticket)
          throws RemoteException ;
  
  public void handShake (String The_topicName, IRPTStateQuery The_Query, UserTicket The_ticket) 
          throws RemoteException, RPTCannotConnectException ;

  public IRPTElementStats getStatistics() 
          throws RemoteException, RPTAccessException ;
  
  /**
   * Identifies the listener by a topic name and a caller-supplied int transaction id, and takes no
   * ticket, unlike the connection methods.
   */
  public void requestState(String The_topicName, IRPTStateQuery The_query, int The_transactionId)
          throws RemoteException, RPTAccessException, RPTIllegalListenerException ;
  
  public void connectToReport(String The_reportName, String The_topicName, IRPTStateQuery The_query, UserTicket The_ticket) 
          throws RemoteException, RPTAccessException, RPTIllegalListenerException ;

  public void disconnectFromReport(String The_reportName, String The_topicName, UserTicket The_ticket)
          throws RemoteException, RPTAccessException ;

  public void requestStateFromReport(String The_reportName, String The_topicName, IRPTStateQuery The_query) 
          throws RemoteException, RPTAccessException, RPTIllegalListenerException ;
  
}
