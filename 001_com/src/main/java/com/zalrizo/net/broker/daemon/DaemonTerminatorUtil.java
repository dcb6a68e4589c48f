package com.zalrizo.net.broker.daemon;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.log.ILogger;

/**
 * Runs a daemon task between the start and stop of a terminator and returns the terminator's
 * termination result as the exit code. The stops happen in reverse order of the starts, and a
 * stop's failure is only logged, so the other stop still runs and the result is kept.
 */
public class DaemonTerminatorUtil {
  public static int runDaemonTask(
     IDaemonTerminator terminator,
     IDaemonTask task
  ) {
    return runDaemonTask(terminator, task, GlobalSystem.getLogFacility().debug());
  }

  public static int runDaemonTask(
     IDaemonTerminator terminator,
     IDaemonTask task,
     ILogger log
  ) {
    // The terminator must also implement IDaemonTask, or this cast throws ClassCastException.
    IDaemonTask terminatorTask = (IDaemonTask) terminator;
    terminatorTask.start();
    try {
      task.start();
      try {
        return terminator.waitForTermination();
      } finally {
        stopGuarded(task, log);
      }
    } finally {
      stopGuarded(terminatorTask, log);
    }
  }
  
  static void stopGuarded(IDaemonTask task, ILogger log) {
    try {
      task.stop();
    } catch (Throwable t) {
      log.write(t);
    }
  }
}
