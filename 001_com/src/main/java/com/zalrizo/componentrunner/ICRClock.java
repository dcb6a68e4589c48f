/*
 * Time source giving wall-clock millis, monotonic nanos, and micros counted from a reset point.
 */
package com.zalrizo.componentrunner;

/**
 * Clock. Provide system-time metrics.
 */
public interface ICRClock extends ICRPassiveComponent {

  long nowMillis();
  
  long nowNanos();
  
  void initializeMicrosSinceStart(long microsSinceStart);
  
  long microsSinceStart();
}
