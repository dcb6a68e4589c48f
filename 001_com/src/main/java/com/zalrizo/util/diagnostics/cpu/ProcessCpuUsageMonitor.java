/*
 * Samples the process's cumulative CPU time on each run call from the timer, and answers usage
 * queries from that history plus live load figures from the OperatingSystemMXBean. ensureDistance
 * must see every distance before the first run, since the history is sized only then. run and
 * getProcessCpuUsageInfo are synchronized, so a query never sees a half-done update.
 */
package com.zalrizo.util.diagnostics.cpu;

import com.sun.management.OperatingSystemMXBean;

class ProcessCpuUsageMonitor implements
        Runnable
{
    private final OperatingSystemMXBean osBean_;

    private int maxDistance_;
    private CpuTimeHistory processCpuTime_;

    ProcessCpuUsageMonitor(OperatingSystemMXBean osBean)
    {
        osBean_ = osBean;
    }

    public synchronized void run()
    {
        long processCpuTime = osBean_.getProcessCpuTime();

        // The first sample creates the history filled with itself, so every diff starts at 0.
        if (processCpuTime_ == null)
            processCpuTime_ = new CpuTimeHistory(maxDistance_ + 1, processCpuTime);
        else
            processCpuTime_.put(processCpuTime);
    }

    public synchronized ProcessCpuUsageInfo getProcessCpuUsageInfo(int distance)
    {
        ProcessCpuUsageInfo info = new ProcessCpuUsageInfo();

        info.availableProcessors_ = osBean_.getAvailableProcessors();
        info.processCpuLoad_ = osBean_.getProcessCpuLoad();
        info.systemCpuLoad_ = osBean_.getSystemCpuLoad();
        info.systemLoadAverage_ = osBean_.getSystemLoadAverage();

        // Before the first run there is no history, and the CPU time difference is reported as 0.
        info.totalCpuTime_ = (processCpuTime_ != null) ? processCpuTime_.diff(distance) : 0;

        return info;
    }

    public static class ProcessCpuUsageInfo
    {
        public long totalCpuTime_;

        public int availableProcessors_;
        public double processCpuLoad_;
        public double systemCpuLoad_;
        public double systemLoadAverage_;
    }
    
    public void ensureDistance(int distance)
    {
        if (maxDistance_ < distance)
            maxDistance_ = distance;
    }
}
