package com.zalrizo.report.distribution.domain;

/**
 * Tells which assistants are registered in a domain and which reports each of them hosts.
 */
public interface IRPTDomainRegistrationInfoProvider
{
  public String[] getDomainManagerAssistantNames();

  /**
   * Names of the reports hosted by the named assistant.
   */
  public String[] getReportNamesOnAssistant(String assistantName);
}
