package com.zalrizo.report.distribution.domain;

/**
 * Configuration of the domain manager's check that unregisters reports no one uses.
 */
public interface IRPTDomainStatusCheckerConfigProvider
{
  /**
   * @return period of the check
   */
  public long getCheckIntervalInSeconds();

  /**
   * @return time a report may stay without listeners before it is unregistered
   */
  public long getReportLifeTimeInSeconds();

  /**
   * @return time since the last request of a report after which it counts as unused
   */
  public long getConsiderUnusedAfterInSeconds();

  /**
   * @return name patterns of reports that are never unregistered, or null
   */
  public String[] getUntouchableReports();
}
