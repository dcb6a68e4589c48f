package com.zalrizo.util.time;

/**
 * Delivers wall clock time based on {@link System#currentTimeMillis}.
 */
public class MillisTimeService extends AbstractMillisBasedTimeService {

  /**
   * Stateless, so one shared instance is enough.
   */
  private static final MillisTimeService instance = new MillisTimeService();

  public static MillisTimeService getInstance() {
    return instance;
  }

  @Override
  protected long currentTimeMillisImpl() {
    // Nanosecond values from this service are this value times one million.
    return System.currentTimeMillis();
  }
}
