/*
 * Server-side RMI adapter that exposes one RPTDistributedReport through the IRPTRmiReport
 * contract. The constructor wraps the config provider for the RMI base class and stores the
 * report. Spec, statistics, topic, state and cross-report calls are forwarded to the report, with
 * any RuntimeException written to the global error log and rethrown. initConnection and
 * uninitConnection instead record a start or stop listening transaction on the report, and
 * getAccessInfo publishes how to reach this adapter.
 */
package com.zalrizo.report.distribution.adapters.rmi;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTElementStats;
import com.zalrizo.report.IRPTReportRuntimeInfo;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.RPTReportRuntimeInfo;
import com.zalrizo.report.distribution.RPTCannotConnectException;
import com.zalrizo.report.distribution.RPTDistributedReport;
import com.zalrizo.report.distribution.adapters.IRPTAccessibleInwardAdapter;
import com.zalrizo.report.distribution.adapters.RPTAccessInfoXMLData;
import com.zalrizo.report.distribution.domain.RPTUserTransaction;
import com.zalrizo.rmi.RMIInwardAdapterBase;
import com.zalrizo.rmi.RMIInwardAdapterConfigProvider;
import com.zalrizo.rmi.RMIUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.configprovider.IInwardAdapterConfigProvider;

import java.rmi.RemoteException;
import java.util.Date;

public class RPTRmiInwardReportAdapter extends RMIInwardAdapterBase 
  implements IRPTAccessibleInwardAdapter, IRPTRmiReport {

  /**
   * Private and assigned only in the constructor, so the adapter stays bound to one report for its
   * lifetime.
   */
  private RPTDistributedReport distributedReport;

  public RPTRmiInwardReportAdapter(IInwardAdapterConfigProvider The_connectionProvider,
                                   RPTDistributedReport The_distributedReport) throws RemoteException {
    super( new RMIInwardAdapterConfigProvider( The_connectionProvider ) );
    
    distributedReport = The_distributedReport;
    
  }

  @Override
  public boolean setSpec(IRPTElementSpec The_spec)
  throws RemoteException, RPTAccessException {
    
    // Catch order matters: RuntimeException is caught first so it is logged and rethrown as is.
    // Any other Exception, being checked, is wrapped in RPTAccessException without logging, which
    // keeps the throws clause to the declared types.
    try {
      return distributedReport.setSpec( The_spec );
    } catch ( RuntimeException e ) {
      GlobalSystem.getLogFacility().error().write(e);
      throw e;
    } catch ( Exception e ) {
      throw new RPTAccessException(e);
    }
    
  }

  @Override
  public IRPTElementSpec getSpec() throws RemoteException, RPTAccessException {
    
    try {
      return distributedReport.getSpec();
    } catch ( RuntimeException e ) {
      GlobalSystem.getLogFacility().error().write(e);
      throw e;
    } catch ( Exception e ) {
      throw new RPTAccessException(e);
    }
    
  }

  @Override
  public IRPTReportRuntimeInfo getRuntimeInfo() throws RemoteException, RPTAccessException {
    
    try {
      // The caller gets a new RPTReportRuntimeInfo built from the report's runtime info, not the
      // object the report returned.
      return new RPTReportRuntimeInfo(distributedReport.getRuntimeInfo());
    } catch ( RuntimeException e ) {
      GlobalSystem.getLogFacility().error().write(e);
      throw e;
    }
    
  }

  @Override
  public String getTopicNameForQuery(IRPTStateQuery The_Query) throws RemoteException {
    
    try {
      return distributedReport.getTopicNameForQuery( The_Query );
    } catch ( RuntimeException e ) {
      GlobalSystem.getLogFacility().error().write(e);
      throw e;
    }
    
  }

  @Override
  public IRPTElementStats getStatistics() throws RemoteException, RPTAccessException {
    
    try {
      return distributedReport.getStatistics();
    } catch ( RuntimeException e ) {
      GlobalSystem.getLogFacility().error().write(e);
      throw e;
    }
    
  }

  @Override
  public void requestState(String The_UUID, IRPTStateQuery The_query, int The_transactionId)
  throws RemoteException, RPTAccessException, RPTIllegalListenerException  {
    
    try {
      // The first parameter, the topic name in the remote interface, is handed to the report
      // together with the transaction id. Checked access and illegal-listener exceptions pass
      // through unlogged.
      distributedReport.requestState( The_UUID, The_query, The_transactionId );
    } catch ( RuntimeException e ) {
      GlobalSystem.getLogFacility().error().write(e);
      throw e;
    }
    
  }

  /**
   * Declares only RPTCannotConnectException though the interface also allows RemoteException; an
   * implementing method may narrow its throws clause.
   */
  @Override
  public void handShake (String The_topicName, IRPTStateQuery The_Query, UserTicket The_ticket) 
    throws RPTCannotConnectException {
    
    try {
      distributedReport.handShake(The_topicName, The_Query);
    } catch ( RuntimeException e ) {
      GlobalSystem.getLogFacility().error().write(e);
      throw e;
    }
    
  }
    
  @Override
  public void initConnection (IRPTStateQuery The_Query, UserTicket The_ticket) {

    RPTUserTransaction transaction;
    // Records a START_LISTENING_REPORT transaction stamped with the caller's ticket, the report's
    // name, the current time and this process's handle. No try/catch wraps it, so a failure
    // propagates unlogged.
    transaction = new RPTUserTransaction ( RPTUserTransaction.START_LISTENING_REPORT, 
                                           The_ticket,
                                           distributedReport.getName(),
                                           new Date(),
                                           GlobalSystem.getProcessHandle() );
    distributedReport.setTransaction( transaction );

  }

  @Override
  public void uninitConnection (IRPTStateQuery The_Query, UserTicket The_ticket) {
    
    RPTUserTransaction transaction;
    // Mirror of initConnection using STOP_LISTENING_REPORT, so stopping a listener is recorded as
    // its own transaction.
    transaction = new RPTUserTransaction ( RPTUserTransaction.STOP_LISTENING_REPORT, 
                                           The_ticket,
                                           distributedReport.getName(),
                                           new Date(),
                                           GlobalSystem.getProcessHandle() );
    distributedReport.setTransaction( transaction );
    
  }

  @Override
  public String getAccessInfo() {
    
    // object_to_string renders this exported adapter as a string, which RPTAccessInfoXMLData pairs
    // with the base class's adapter kind; its string value is returned.
    return new RPTAccessInfoXMLData(getAdapterKind(), RMIUtilityFunctions.object_to_string(this)).stringValue(); 
    
  }

  @Override
  public void connectToReport(String The_reportName,
                              String The_topicName,
                              IRPTStateQuery The_query,
                              UserTicket The_ticket)
  throws RPTAccessException, RPTIllegalListenerException {
  
    try {
      // connectToReport, disconnectFromReport and requestStateFromReport forward the target report
      // name and topic name unchanged. Only a RuntimeException is logged, so access and
      // illegal-listener failures reach the caller without a server log entry.
      distributedReport.connectToReport( The_reportName, The_topicName, The_query, The_ticket );
    } catch ( RuntimeException e ) {
      GlobalSystem.getLogFacility().error().write(e);
      throw e;
    }
  
  }

  @Override
  public void disconnectFromReport(String The_reportName,
                                   String The_topicName,
                                   UserTicket The_ticket)
  throws RPTAccessException {
  
    try {
      distributedReport.disconnectFromReport( The_reportName, The_topicName, The_ticket );
    } catch ( RuntimeException e ) {
      GlobalSystem.getLogFacility().error().write(e);
      throw e;
    }
  
  }

  @Override
  public void requestStateFromReport(String The_reportName,
                                     String The_topicName,
                                     IRPTStateQuery The_query)
  throws RPTAccessException, RPTIllegalListenerException {
  
    try {
      distributedReport.requestStateFromReport( The_reportName, The_topicName, The_query );
    } catch ( RuntimeException e ) {
      GlobalSystem.getLogFacility().error().write(e);
      throw e;
    }
  
  }
  
}
