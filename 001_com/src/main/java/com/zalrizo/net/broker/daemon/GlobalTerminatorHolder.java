package com.zalrizo.net.broker.daemon;

/**
 * Holds one process-wide terminator behind synchronized accessors; it is null until DaemonMain.run
 * sets it.
 */
public class GlobalTerminatorHolder {
  private static IDaemonTerminator terminator;
  
  public synchronized static void setTerminator(IDaemonTerminator terminator) {
    GlobalTerminatorHolder.terminator = terminator;
  }
  
  public synchronized static IDaemonTerminator getTerminator() {
    return terminator;
  }
}
