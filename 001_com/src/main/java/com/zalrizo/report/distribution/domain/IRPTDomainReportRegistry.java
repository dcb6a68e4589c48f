package com.zalrizo.report.distribution.domain;

import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTReportRegistrationException;

/**
 * Registry through which a process makes its local reports known to a domain report manager.
 */
public interface IRPTDomainReportRegistry
{
  /**
   * Registers a local report in the domain.
   */
  public void registerReport(IRPTReport report)
    throws RPTReportRegistrationException, RPTAccessException;

  /**
   * @return the local report registered in the domain through this registry under the name, or
   *         null
   */
  public IRPTReport getRegisteredLocalReport(String reportName);

  /**
   * Withdraws the registry and its reports from the domain.
   */
  public void unregister();
}
