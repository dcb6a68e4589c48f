/*
 * Implements both clock methods from one subclass-supplied nanosecond reading, flooring it to
 * milliseconds for the millisecond value.
 */
package com.zalrizo.util.time;

public abstract class AbstractNanosBasedTimeService implements ITimeService {

  @Override
  public long currentTimeMillis() {
    return NanoUtil.convertNanosToMillis(currentTimeNanosImpl());
  }

  @Override
  public long currentTimeNanos() {
    return currentTimeNanosImpl();
  }

  protected abstract long currentTimeNanosImpl();

}
