package com.zalrizo.report.distribution.domain;

import com.zalrizo.report.IRPTReportSpec;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.RPTReportRegistrationException;
import com.zalrizo.report.RPTSecurityException;
import com.zalrizo.util.UserTicket;

/**
 * A domain report manager: it knows the reports of a domain and the assistants hosting them,
 * and has the assistants create reports.
 */
public interface IRPTDomainReportManager extends IRPTUserTransactionsKeeper
{
  public String getName();

  public boolean canCreateReports();

  /**
   * @return access info of the created (or already registered) report
   */
  public String createReport(IRPTReportSpec reportSpec, UserTicket userTicket)
    throws RPTReportCreationException, RPTReportRegistrationException, RPTSecurityException;

  /**
   * @return access info of the report, empty when it is not registered
   */
  public String getReport(String name, UserTicket userTicket)
    throws RPTSecurityException;

  public int getRegisteredReportCount(UserTicket userTicket)
    throws RPTSecurityException;

  public String[] getReportNames(UserTicket userTicket)
    throws RPTSecurityException;

  public boolean isReportRegistered(String reportName, UserTicket userTicket)
    throws RPTSecurityException;

  /**
   * Records that the report is hosted by the named assistant and reachable through the access
   * info.
   */
  public void registerReport(String reportName, String assistantName, String reportAccessInfo, UserTicket userTicket)
    throws RPTReportRegistrationException, RPTSecurityException;

  public void unregisterReport(String reportName, UserTicket userTicket)
    throws RPTSecurityException, RPTReportRegistrationException;

  /**
   * Throws RPTAssistantRegistrationException, among other cases when the assistant is already
   * registered.
   */
  public void registerAssistant(String assistantName, String assistantAccessInfo, UserTicket userTicket)
    throws RPTAssistantRegistrationException, RPTSecurityException;

  /**
   * Throws RPTAssistantRegistrationException, among other cases when the assistant cannot be
   * unregistered.
   */
  public void unregisterAssistant(String assistantName, UserTicket userTicket)
    throws RPTSecurityException, RPTAssistantRegistrationException;

  /**
   * Fires the domain state answering the query to the manager's listeners.
   */
  public void requestState(IRPTStateQuery query)
    throws RPTIllegalListenerException;

  /**
   * Registers a facade report by its spec under the named container.
   */
  public void registerFacadeReport(IRPTReportSpec reportSpec, String containerName, UserTicket userTicket)
    throws RPTReportRegistrationException, RPTSecurityException;

  public void unregisterFacadeReport(String reportName, UserTicket userTicket)
    throws RPTSecurityException, RPTReportRegistrationException;

  /**
   * Unlike the other lookups, this one declares no RPTSecurityException.
   */
  public IRPTReportSpec getFacadeReportSpec(String reportName, UserTicket userTicket);
}
