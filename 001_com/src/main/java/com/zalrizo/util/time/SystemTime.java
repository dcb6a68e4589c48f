package com.zalrizo.util.time;

/**
 * A static nanosecond wall clock time provider
 */
public class SystemTime {

    /**
     * Chosen once at class load from the nanotime.mode system property, default millis.
     */
    private static final ITimeService timeService = getTimeServiceByMode(System.getProperty("nanotime.mode", "millis"));

    /**
     * Returns the (singleton) {@link ITimeService} instance according to the provided mode. If native access fails
     * the millis based implementation is returned.
     *
     * @param mode one of: native, millis, offset
     */
    static ITimeService getTimeServiceByMode(String mode) {
        // Unknown modes fall through to native; a native failure is reported to the
        // uncaught-exception handler and falls through to millis.
        switch (mode.toLowerCase()) {
        case "native":
        default:
            try {
                ITimeService timeService = NativeTimeService.getInstance();
                timeService.currentTimeNanos(); // verify that the native call works
                return timeService;
            } catch (Throwable t) {
                Thread t0 = Thread.currentThread();
                t0.getUncaughtExceptionHandler().uncaughtException(t0, t);
            }
        case "millis":
            return MillisTimeService.getInstance();
        case "offset":
            return OffsetTimeService.getInstance();
        }
    }

    /**
     * Returns a nanosecond wall clock time provider
     */
    public static ITimeService getSystemTimeService() {
        return timeService;
    }
}
