package com.zalrizo.time;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * TimeUtils' main calls the microsecond clock a million times and prints each step forward with
 * the calls that returned the same value before it: the steps are positive, add up to no more than
 * the time the run took, and the clock reads the wall clock's time.
 */
public class TimeUtilsTest {

    @Test
    public void clockStepsForwardInMicroseconds() {
        // The wall clock in microseconds. The microsecond clock must lie within one second of it.
        long wallMicros = System.currentTimeMillis() * 1000;
        long before = TimeUtils.currentTimeMicros();
        assertTrue(before + " vs wall clock " + wallMicros, Math.abs(before - wallMicros) < 1000000);

        PrintStream saved = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            TimeUtils.main(new String[0]);
        } finally {
            System.setOut(saved);
        }
        long after = TimeUtils.currentTimeMicros();

        // Each line gives the calls that returned the same value, then the step to the new value.
        Matcher line = Pattern.compile("skipped: (\\d+) calls, diff from prev: (-?\\d+) us\n").matcher(buffer.toString());
        long steps = 0, calls = 0, stepped = 0;
        while (line.find()) {
            long diff = Long.parseLong(line.group(2));
            assertTrue("step " + diff, diff > 0);
            stepped += diff;
            // The skipped calls plus the one call that stepped forward.
            calls += Long.parseLong(line.group(1)) + 1;
            steps++;
        }
        assertTrue("no steps printed", steps > 0);
        // All steps fall between before and after, so their sum cannot exceed the elapsed time.
        assertTrue(stepped + " us stepped in " + (after - before) + " us", stepped <= after - before);
        // main makes a million calls, so no more can be counted.
        assertTrue(calls + " calls", calls <= 1000000);
    }
}
