package com.zalrizo.report.distribution.domain;

import com.zalrizo.report.IRPTReportSpec;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.RPTReportRegistrationException;

/**
 * An assistant of a domain report manager: it hosts the reports the manager creates on it.
 */
public interface IRPTDomainManagerAssistant
{
  /**
   * The assistant's name, as used by the domain.
   */
  public String getName();

  /**
   * Creates a report by its spec and makes it accessible remotely.
   *
   * @return access info of the created report
   */
  public String createReport(IRPTReportSpec reportSpec)
    throws RPTReportCreationException, RPTReportRegistrationException;

  /**
   * Whether this assistant may currently be asked to create reports.
   */
  public boolean canCreateReports();

  /**
   * Stops hosting the report the domain manager has unregistered.
   */
  public void unregisterReportFromDomain(String reportName)
    throws RPTReportRegistrationException;

  /**
   * @return the assistant's load, or null when it is not available
   */
  public IRPTAssistantState getState();
}
