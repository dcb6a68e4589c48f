/*
 * Times calls between start() and end() in nanoseconds, and logs total, average, max and call
 * count once the report interval has passed, then resets those counters. A registry listener keyed
 * by the stats name switches collection on and off, and enable() sets that variable to "true".
 * start() records a start time only while enabled, and end() does nothing while the start time is
 * 0.
 */
package com.zalrizo.util.diagnostics.stats;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.GlobalVariableRegistry;

/**
 * Collects call timing statistics. Collection is enabled while the global
 * variable with the stats name has the value "true".
 */
public class CallStats {

    private boolean enabled;
    private String name;
    private long reportDeadline;
    private long reportIntervalNanos;
    private long startTime;
    private long callCount;
    private long totalTime;
    private long maxTime;

    public CallStats(String name, int updateIntervalSeconds) {
        this.name = name;

        // The long literal makes the product long, so 2 seconds becomes 2,000,000,000 ns without
        // int overflow.
        reportIntervalNanos = updateIntervalSeconds * 1000000000L;
        reportDeadline = System.nanoTime() + reportIntervalNanos;

        GlobalVariableRegistry.getInstance().addListener(this.name,
                new GlobalVariableRegistry.IGlobalVariableListener() {

                    @Override
                    public void onEvent(GlobalVariableRegistry.GlobalVariableEvent event) {
                        String val = event.getValue();
                        // The comparison ignores case, so "TRUE" also enables; null or any other
                        // value disables.
                        enabled = val != null && "true".compareToIgnoreCase(val) == 0;
                        if (!enabled) {
                            // Zeroing the start time makes a pending end() return without counting
                            // the call.
                            startTime = 0;
                        }
                    }
                });
    }

    public void enable() {
        GlobalVariableRegistry.getInstance().setVariable(name, "true");
    }

    public void start() {
        if (!enabled) {
            return;
        }

        startTime = System.nanoTime();
    }

    public void end() {
        if (startTime == 0) {
            return;
        }

        // callCount is raised before the report, so the average's divisor is at least 1.
        ++callCount;

        long endTime = System.nanoTime();

        long callTime = endTime - startTime;
        if (callTime > maxTime) {
            maxTime = callTime;
        }
        totalTime += callTime;

        if (endTime >= reportDeadline) {
            GlobalSystem.getLogFacility().info().write(
                    name,
                    String.format("total time: %,d ns, avg call time: %,d ns, max time: %,d ns, calls: %,d", totalTime,
                            totalTime / callCount, maxTime, callCount)
            );

            reportDeadline = endTime + reportIntervalNanos;
            callCount = 0;
            totalTime = 0;
            maxTime = 0;
        }
    }
}
