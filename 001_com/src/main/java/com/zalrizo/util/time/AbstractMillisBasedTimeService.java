/*
 * Implements both clock methods from one subclass-supplied millisecond reading, scaling it by a
 * million for nanoseconds.
 */
package com.zalrizo.util.time;

public abstract class AbstractMillisBasedTimeService implements ITimeService {

  @Override
  public long currentTimeMillis() {
    return currentTimeMillisImpl();
  }

  @Override
  public long currentTimeNanos() {
    return NanoUtil.convertMillisToNanos(currentTimeMillisImpl());
  }

  protected abstract long currentTimeMillisImpl();

}
