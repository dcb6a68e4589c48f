/*
 * Absent keys and evaluation errors are handled alike. When a logger is present, it writes a
 * caret-marked message at the position plus a throwable. It then returns prefix + key + suffix,
 * for example <error:XX> for prefix <error: and suffix >.
 */
package com.zalrizo.util.text;

import com.zalrizo.util.log.ILogger;

class LoggingProblemResolver implements IEvaluationProblemResolver {
  
  private final String prefix;
  private final String suffix;
  private final ILogger logger;

  LoggingProblemResolver(String prefix, String suffix, ILogger logger) {
    this.prefix = prefix;
    this.suffix = suffix;
    this.logger = logger;
  }
  
  @Override
  public String onAbsentKey(SyntaxPosition position, Object key) {
    if (logger != null) {  
      String errorMessage = LogUtil.message("Cannot find value for key (" + key + ")", position.text(), position.start(), position.end());
      this.logger.write(errorMessage);
      // A new Exception carrying the key supplies a stack trace, since no throwable exists here.
      logger.write(new Exception(String.valueOf(key)));
    }
    return prefix + key + suffix;
  }
  

  @Override
  public String onEvaluationError(SyntaxPosition position, Object key, Throwable e) {
    if (logger != null) {
      String errorMessage = LogUtil.message("Cannot evaluate expression (" + key + ")", position.text(), position.start(), position.end());
      this.logger.write(errorMessage);
      logger.write(e);
    }
    return prefix + key + suffix;
  }

}
