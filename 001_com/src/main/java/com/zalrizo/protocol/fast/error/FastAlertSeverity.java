package com.zalrizo.protocol.fast.error;

/**
 * Alert Severity Levels
 */
public enum FastAlertSeverity
{
  /**
   * Fatal
   * 致命
   */
  FATAL(1, "FATAL", "Fatal")
  ,
  
  /**
   * Error
   * 错误
   */
  ERROR(2, "ERROR", "Error")
  ,
  
  /**
   * Warning
   * 警告
   */
  WARN(3, "WARN", "Warning")
  ,
  
  /**
   * Information
   * 信息
   */
  INFO(4, "INFO", "Information")
  ;
  
  /**
   * Level runs from 1 (FATAL) to 4 (INFO); a lower number is more severe. It is not ordinal(),
   * which runs from 0 to 3.
   */
  private final int code;
  private final String shortName, description;
  
  public int getCode()
  {
    return code;
  }
  
  public String getShortName()
  {
    return shortName;
  }
  
  public String getDescription()
  {
    return description;
  }

  /**
   * Alert Severity constructor.
   * @param severity
   * @param text
   * @param description
   */
  FastAlertSeverity(final int severity,
                    final String text,
                    final String description)
  {
    code = severity;
    shortName = text;
    this.description = description;
  }

}
