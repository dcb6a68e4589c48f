package com.zalrizo.util;

/**
 * Task that tells listeners how far it has got.
 */
public interface IRunnableProgressNotifier extends Runnable
{
  /**
   * The listener is notified whenever the execution percentage of this task changes.
   */
  public void addExecutionPercentageChangesListener(IEventListener listener);

  public void removeExecutionPercentageChangesListener(IEventListener listener);
}
