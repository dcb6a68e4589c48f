package com.zalrizo.eltrader.engine.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Time frames repeat every day; times of day are given in milliseconds since 1970 (UTC).
 */
public class ELTTimeFramesTest {

    private static final long HOUR = 3600000L;

    @Test
    public void frameOverMidnightExcludesMidday() {
        ELTTimeFrames frames = new ELTTimeFrames("22:00:00 GMT - 02:00:00 GMT");
        // 23 * HOUR is 23:00 UTC on the first day, which lies inside the frame that wraps past
        // midnight. Midday lies outside it.
        assertTrue(frames.isTimeWithinFrames(23 * HOUR));
        assertFalse(frames.isTimeWithinFrames(12 * HOUR));
    }

    @Test
    public void frameEastOfUtcShortlyAfterLocalMidnight() {
        // 01:30 - 03:00 at GMT+02:00 is 23:30 - 01:00 UTC, so 23:45 UTC lies within it
        ELTTimeFrames frames = new ELTTimeFrames("01:30:00 GMT+02:00 - 03:00:00 GMT+02:00");
        // 23 * 3600000 + 45 * 60000 = 85500000 ms, which is 23:45 UTC.
        assertTrue(frames.isTimeWithinFrames(23 * HOUR + 45 * 60000L));
    }
}
