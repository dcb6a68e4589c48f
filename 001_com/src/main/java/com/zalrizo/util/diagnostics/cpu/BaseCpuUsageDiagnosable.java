/*
 * Common base for the CPU usage diagnosables: it holds the name, the history distance in samples
 * and a factor that turns a CPU time difference into a percentage.
 */
package com.zalrizo.util.diagnostics.cpu;

import com.zalrizo.util.diagnostics.IDiagnosable;

abstract class BaseCpuUsageDiagnosable implements IDiagnosable
{
    protected final String name_;
    protected final int distance_;
    protected final double factor_;

    public BaseCpuUsageDiagnosable(String name, int distance, long probeInterval)
    {
        name_ = name;
        distance_ = distance;
        // For CPU time in nanoseconds and a probe interval in milliseconds, the window is
        // probeInterval*distance*1e6 ns, so percent = time*100/window; for example, interval 1000,
        // distance 5 and time 2.5e9 ns give 50.
        factor_ = 1 / (10000d * probeInterval * distance);
    }

    public String getName()
    {
        return name_;
    }
    
    protected double usagePct(long time)
    {
        return time * factor_;
    }
    
    public final String getDiagnosticMessage(
            boolean forDeadlockDetectorOnly)
    {
        // CPU usage is not deadlock related, so deadlock-only queries get null.
        return forDeadlockDetectorOnly ? null : getDiagnosticMessageImpl();
    }
    
    protected abstract String getDiagnosticMessageImpl();
}
