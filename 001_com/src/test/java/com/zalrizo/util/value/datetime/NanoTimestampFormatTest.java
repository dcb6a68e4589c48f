/*
 * Checks that parseTime turns a time of day into nanoseconds since midnight, in the colon form and
 * in the digits-only form.
 */
package com.zalrizo.util.value.datetime;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Fractions of a second are read whole, whatever their width.
 */
public class NanoTimestampFormatTest {

    /**
     * Twelve hours in nanoseconds: 12 × 3600 × 10^9 = 43,200,000,000,000.
     */
    private static final long NOON = 12L * 60 * 60 * 1000 * 1000 * 1000;

    @Test
    public void twoCharFractionIsRead() throws Exception {
        NanoTimestampFormat format = new NanoTimestampFormat();
        assertEquals(NOON + 500000000L, format.parseTime("12:00:00.5"));
        // After hhmmss, the two digits "12" are read as the fraction .12, giving 120,000,000 ns
        // and not 12 ns.
        assertEquals(NOON + 120000000L, format.parseTime("12000012"));
    }
}
