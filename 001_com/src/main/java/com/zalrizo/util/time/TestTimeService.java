package com.zalrizo.util.time;

/**
 * A entirely artificial {@link ITimeService} implementation for unit- and integration-tests against time or timeout dependent
 * logic. Time is entirely manually controlled via the {@link #advanceNanos()}, {@link #advanceNanos(long)} as well as the
 * {@link #setCurrentTimeNanos} methods. This implementation is NOT thread-safe!
 */
public class TestTimeService extends AbstractNanosBasedTimeService {

  /**
   * Starts at zero and changes only through the setter and advance methods.
   */
  private long currentNanos;

  public void setCurrentTimeNanos(long nanos) {
    currentNanos = nanos;
  }

  public void advanceNanos() {
    advanceNanos(1);
  }

  public void advanceNanos(long count) {
    // Negative counts move time backwards; no overflow check.
    currentNanos += count;
  }

  @Override
  protected long currentTimeNanosImpl() {
    return currentNanos;
  }
}
