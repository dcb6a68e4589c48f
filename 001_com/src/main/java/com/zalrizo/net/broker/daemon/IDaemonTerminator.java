/*
 * DaemonTerminatorUtil uses the result of waitForTermination as the daemon's exit code.
 */
package com.zalrizo.net.broker.daemon;

public interface IDaemonTerminator {
  void terminateForebear(String passcode);
  int waitForTermination();
}
