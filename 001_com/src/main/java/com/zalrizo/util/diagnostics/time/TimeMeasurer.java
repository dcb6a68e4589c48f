/*
 * Logs the time elapsed since construction in microseconds, the nanoTime difference divided by
 * 1000; each report() call measures from the same start.
 */
package com.zalrizo.util.diagnostics.time;

import com.zalrizo.util.GlobalSystem;

public class TimeMeasurer {

    private final long startTime;

    public TimeMeasurer() {
        startTime = System.nanoTime();
    }

    public void report(String operationLabel) {
        long endTime = System.nanoTime();

        GlobalSystem.getLogFacility().info().write(String.format("'%s' took %,d mks", operationLabel, (endTime - startTime) / 1000));
    }
}
