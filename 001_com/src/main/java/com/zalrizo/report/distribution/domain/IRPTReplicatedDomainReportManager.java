package com.zalrizo.report.distribution.domain;

import com.zalrizo.report.IRPTReportSpec;
import com.zalrizo.report.RPTSecurityException;
import com.zalrizo.util.UserTicket;

/**
 * A domain report manager of replicated reports: it keeps the spec of each report so that every
 * process can build its own replica.
 */
public interface IRPTReplicatedDomainReportManager extends IRPTDomainReportManager
{
  /**
   * The spec from which each process builds its replica of the named report.
   */
  public IRPTReportSpec getReportSpec(String reportName, UserTicket userTicket)
    throws RPTSecurityException;
}
