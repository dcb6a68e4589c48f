/*
 * Supplies a report manager proxy with outward and inward adapter settings plus the nested
 * report-proxy settings.
 */
package com.zalrizo.report.distribution.config;

import com.zalrizo.util.configprovider.InwardAdapterConfigProvider;
import com.zalrizo.util.configprovider.OutwardAdapterConfigProvider;

public interface IRPTReportManagerProxyConfigProvider {
  
  public OutwardAdapterConfigProvider getOutwardDomainReportManagerAdapterConfig();

  public InwardAdapterConfigProvider inwardEventListenerAdapterConfig();
  
  public IRPTReportProxyConfigProvider getReportProxyConfig();

}
