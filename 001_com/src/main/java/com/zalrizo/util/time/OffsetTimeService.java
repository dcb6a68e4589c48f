package com.zalrizo.util.time;

/**
 * Derives the OS wall clock by calibrating {@link System#nanoTime} with {@link System#currentTimeMillis} upon startup. Thus,
 * each timestamp is internally obtained relative to the original offset by {@link System#nanoTime}.
 */
public class OffsetTimeService extends AbstractNanosBasedTimeService {

    /**
     * Calibrates for 100 ms when the class loads.
     */
    private static final OffsetTimeService instance = new OffsetTimeService(calibrateOffset(100));

    private final long                     offset;

    public OffsetTimeService(long offset) {
        this.offset = offset;
    }

    public static OffsetTimeService getInstance() {
        return instance;
    }

    /**
     * Measures just after a millisecond tick, repeating until duration ms have passed, and returns
     * wall-clock nanoseconds minus nanoTime.
     */
    public static long calibrateOffset(int duration) {
        long timeout = System.currentTimeMillis() + duration;
        while (true) {
            long t1start = System.currentTimeMillis();
            long t1;
            long t2end;
            // wait for the millisecond clock to tick
            while (true) {
                t1 = System.nanoTime();
                t2end = System.currentTimeMillis();
                if (t1start != t2end) {
                    break;
                }
            }
            // Only a tick observed after the timeout is used, so calibration blocks at least
            // duration ms.
            if (t2end >= timeout) {
                return NanoUtil.convertMillisToNanos(t2end) - t1;
            }
        }
    }

    @Override
    protected long currentTimeNanosImpl() {
        return offset + System.nanoTime();
    }
}
