/*
 * Reports process CPU usage over its configured window. It takes the CPU time difference from the
 * shared ProcessCpuUsageMonitor, converts it with usagePct, and adds the processor count and the
 * load values the monitor reads live from the JVM.
 */
package com.zalrizo.util.diagnostics.cpu;

class ProcessCpuUsageDiagnosable extends BaseCpuUsageDiagnosable
{
    private final ProcessCpuUsageMonitor monitor_;

    ProcessCpuUsageDiagnosable(String name, int distance, long probeInterval, ProcessCpuUsageMonitor monitor)
    {
        super(name, distance, probeInterval);
        monitor_ = monitor;
    }

    @Override
    protected String getDiagnosticMessageImpl()
    {
        ProcessCpuUsageMonitor.ProcessCpuUsageInfo info = monitor_.getProcessCpuUsageInfo(distance_);

        // %% prints a literal percent sign after the usage value; the load figures are printed as
        // fractions to three decimals.
        return String.format("total cpu usage = %7.3f%%, available processors = %d, process cpu load = %5.3f, system cpu load = %5.3f, system load average = %5.3f",
                usagePct(info.totalCpuTime_), info.availableProcessors_, info.processCpuLoad_, info.systemCpuLoad_, info.systemLoadAverage_);
    }
}
