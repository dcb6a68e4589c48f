/*
 * Stores a JMS session mode code and a per-listener thread flag fixed at construction, and formats
 * both in toString.
 */
package com.zalrizo.report.distribution.config;

public class RPTDefaultReportProxyConfigProvider implements IRPTReportProxyConfigProvider {

  private boolean createThreadPerListener;
  private int     jmsSessionMode;
  
  
  public int getJMSSessionMode(){
    return jmsSessionMode;
  }

  public boolean shouldCreateThreadPerListener(){
    return createThreadPerListener;
  }
  
  
  public RPTDefaultReportProxyConfigProvider(int jmsSessionMode, boolean createThreadPerListener) {
    this.createThreadPerListener = createThreadPerListener;
    this.jmsSessionMode = jmsSessionMode;
  }
  
  /**
   * Defaults: static session mode (code 0) and no thread per listener.
   */
  public RPTDefaultReportProxyConfigProvider() {
    this.createThreadPerListener = false;
    this.jmsSessionMode = JMS_SESSION_IS_STATIC_MODE;
  }
  
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer("RPTDefaultReportProxyConfigProvider[");
    sb.append(" shouldCreateThreadPerListener_ = ");
    sb.append(createThreadPerListener);
    sb.append(" ,");
    sb.append(" JMSSessionMode_ = ");
    // Known codes print their text, so mode 1 prints "session per query", while a code of 2 or
    // more prints as the bare number.
    if (jmsSessionMode < JMS_MODE_PRESENTATIONS.length)
      sb.append(JMS_MODE_PRESENTATIONS[jmsSessionMode]);
    else
      sb.append(jmsSessionMode);
    sb.append("]");
    return sb.toString();
  }
  
}
