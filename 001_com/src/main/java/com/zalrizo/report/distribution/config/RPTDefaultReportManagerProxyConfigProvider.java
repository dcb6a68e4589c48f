/*
 * Holds report manager proxy configuration as values fixed at construction and returns them
 * unchanged through the getters, with no setters.
 */
package com.zalrizo.report.distribution.config;

import com.zalrizo.util.configprovider.InwardAdapterConfigProvider;
import com.zalrizo.util.configprovider.OutwardAdapterConfigProvider;

public class RPTDefaultReportManagerProxyConfigProvider implements IRPTReportManagerProxyConfigProvider {

  private IRPTReportProxyConfigProvider   reportProxyConfig;
  private InwardAdapterConfigProvider    inwardAdapterConfig;
  private OutwardAdapterConfigProvider   outwardAdapterConfig;
  
  public OutwardAdapterConfigProvider getOutwardDomainReportManagerAdapterConfig() {
    return outwardAdapterConfig;
  }
  
  public InwardAdapterConfigProvider inwardEventListenerAdapterConfig() {
   return inwardAdapterConfig;    
  }
  
  
  /**
   * Without an explicit proxy config, a default one is created: static JMS session mode and no
   * thread per listener.
   */
  public RPTDefaultReportManagerProxyConfigProvider(InwardAdapterConfigProvider eventAdapterConfig, OutwardAdapterConfigProvider outwardAdapterConfig) {
    this.reportProxyConfig = new RPTDefaultReportProxyConfigProvider();
    this.inwardAdapterConfig = eventAdapterConfig;
    this.outwardAdapterConfig = outwardAdapterConfig;
  }
  
 
  /**
   * Stores the given objects as they are; a null proxy config is returned as null by
   * getReportProxyConfig and appended as "null" by toString.
   */
  public RPTDefaultReportManagerProxyConfigProvider(IRPTReportProxyConfigProvider reportProxyConfig, InwardAdapterConfigProvider eventInAdapterConfig, OutwardAdapterConfigProvider outwardAdapterConfig) {
    this.reportProxyConfig = reportProxyConfig;
    this.inwardAdapterConfig = eventInAdapterConfig;
    this.outwardAdapterConfig = outwardAdapterConfig;
  }
  
  
  
  public IRPTReportProxyConfigProvider getReportProxyConfig(){
    return reportProxyConfig;
  }
  
 
  /**
   * Shows only the nested proxy config; the inward and outward adapter configs are left out.
   */
  public String toString() {
   StringBuffer sb = new  StringBuffer("RPTDefaultReportManagerProxyConfigProvider[ ");
   sb.append(reportProxyConfig);
   sb.append("]");
   return sb.toString(); 
  }


}
