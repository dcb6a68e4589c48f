/*
 * Gives wall-clock microseconds from either the native clock or the nanoTime-based approximation,
 * chosen once by the timeUtilsUseNativeTime system property. main counts how many consecutive
 * calls return the same microsecond value before it advances.
 */
package com.zalrizo.time;

import org.apache.commons.lang3.time.DurationFormatUtils;

public class TimeUtils {

  private static final boolean USE_NATIVE_TIME = Boolean.getBoolean("timeUtilsUseNativeTime");

  public static final long currentTimeMicros() {
    return USE_NATIVE_TIME ? NativeTimeUtils.currentTimeMicros() : ApproxTimeUtils.currentTimeMicros();
  }

  public static String formatDurationWords(long durationMillis) {
    // Leading and trailing zero units are dropped, so 90000 ms becomes "1 minute 30 seconds".
    return DurationFormatUtils.formatDurationWords(durationMillis, true, true);
  }

  public static void main(String[] args) {

    {
      long us = currentTimeMicros();
      int c = 0;
      for (int i = 0; i < 1000_000; i++) {
        long now = currentTimeMicros();
        long diff = now - us;
        us = now;
        if (diff > 0) {
          System.out.printf("skipped: %d calls, diff from prev: %d us\n", c, diff);
          c = 0;
        } else {
          c++;
        }
      }
    }
  }

}
