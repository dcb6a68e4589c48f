package com.zalrizo.util.time;

/**
 * Time service offers methods to get the current time, either as millisecond or nanosecond wall clock time.
 */
public interface ITimeService {

    /**
     * Delivers the current time according to this time service
     */
    long currentTimeMillis();

  /**
   * Delivers the current time according to this time service
   */
  long currentTimeNanos();
}
