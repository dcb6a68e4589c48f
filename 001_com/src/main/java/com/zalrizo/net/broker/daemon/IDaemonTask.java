package com.zalrizo.net.broker.daemon;

/**
 * A service that is started once and later told to stop.
 */
public interface IDaemonTask {
  /**
    Starts task.
  */
  public abstract void start();

  /**
    Signals the task to finish.
  */
  public abstract void stop();
}
