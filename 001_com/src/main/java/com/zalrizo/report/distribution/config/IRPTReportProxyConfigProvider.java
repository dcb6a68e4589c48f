/*
 * Defines report proxy settings: one of the two JMS session mode codes and a per-listener thread
 * flag.
 */
package com.zalrizo.report.distribution.config;

public interface IRPTReportProxyConfigProvider {

  public static final int JMS_SESSION_IS_STATIC_MODE         = 0;
  public static final int JMS_SESSION_IS_PER_QUERY_LISTENER  = 1;
  
  /**
   * Indexed by mode code, so its order must match the constants above.
   */
  public static final String[] JMS_MODE_PRESENTATIONS = {
      "static session",
      "session per query"
  };
  
  public int getJMSSessionMode();

  public boolean shouldCreateThreadPerListener();
}
