/*
 * Converts between nanoseconds, milliseconds and days with long arithmetic; the plain conversions
 * wrap on overflow, while the checked one throws.
 */
package com.zalrizo.util.time;

public class NanoUtil {

    public static final long NS_PER_MS         = 1000000;

    public static final long NS_PER_DAY        = 86400000000000L;

    /**
     * The largest millisecond magnitudes whose nanosecond product still fits a long.
     */
    public static final long MIN_MS_FOR_NS     = Long.MIN_VALUE / NS_PER_MS;

    public static final long MAX_MS_FOR_NS     = Long.MAX_VALUE / NS_PER_MS;

    public static long convertNanosToMillis(long nanos) {
        // Negative input is floored, not truncated: for -1 ns, ~(-1) is 0, 0 / 1000000 is 0, and
        // ~0 gives -1 ms.
        return nanos >= 0 ? nanos / NS_PER_MS : ~(~nanos / NS_PER_MS);
    }

    public static long convertMillisToNanos(long millis) {
        return millis * NS_PER_MS;
    }

    public static long convertMillisToNanosChecked(long millis) {
        if (millis < MIN_MS_FOR_NS || millis > MAX_MS_FOR_NS) {
            throw new ArithmeticException("millis to nanos overflow, millis = " + millis + ", valid range is [" + MIN_MS_FOR_NS + ".."
                    + MAX_MS_FOR_NS + "]");
        }
        return convertMillisToNanos(millis);
    }

    public static long convertNanosToDays(long nanos) {
        return nanos >= 0 ? nanos / NS_PER_DAY : ~(~nanos / NS_PER_DAY);
    }

    public static long convertDaysToNanos(long days) {
        return days * NS_PER_DAY;
    }
}
