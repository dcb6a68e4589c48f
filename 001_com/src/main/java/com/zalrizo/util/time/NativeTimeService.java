package com.zalrizo.util.time;

/**
 * Wraps a platform specific native implementation in order to obtain OS wall clock time in nanosecond resolution.
 */
public class NativeTimeService extends AbstractNanosBasedTimeService {
    static {
        // Library name is the base name plus the os.arch property, e.g. nanotime_amd64.
        String libName = System.getProperty("nanotime.library", "nanotime");
        System.loadLibrary(libName + '_' + System.getProperty("os.arch"));
        // Runs once when the class loads; a missing library fails class initialization.
        init();
    }

    private static native void init();

    private static native long currentTimeNanos0();

    private static native String getInfo0();

    private static final NativeTimeService instance = new NativeTimeService();

    public static NativeTimeService getInstance() {
        return instance;
    }

    @Override
    protected long currentTimeNanosImpl() {
        return currentTimeNanos0();
    }

    public String getInfo() {
        return getInfo0();
    }
}
