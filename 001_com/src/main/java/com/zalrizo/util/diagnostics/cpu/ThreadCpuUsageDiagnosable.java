/*
 * Reports the threads using the most CPU over its window, taken from the shared
 * ThreadCpuUsageMonitor. The regular diagnostic message passes stack depth 0. getDetailedMessage,
 * from IDiagnosableEx, passes the configured depth, so stack frames follow each thread line.
 */
package com.zalrizo.util.diagnostics.cpu;

import com.zalrizo.util.diagnostics.IDiagnosableEx;

class ThreadCpuUsageDiagnosable extends BaseCpuUsageDiagnosable implements IDiagnosableEx
{
    private final ThreadCpuUsageMonitor monitor_;
    private final int topThreadCount_;
    private final int stackDepth_;

    ThreadCpuUsageDiagnosable(String name, int distance, long probeInterval,
            ThreadCpuUsageMonitor monitor, int topThreadCount, int stackDepth)
    {
        super(name, distance, probeInterval);

        monitor_ = monitor;
        topThreadCount_ = topThreadCount;
        stackDepth_ = stackDepth;
    }

    @Override
    protected String getDiagnosticMessageImpl()
    {
        return getMessage(0);
    }

    public String getDetailedMessage()
    {
        return getMessage(stackDepth_);
    }

    String getMessage(int stackDepth)
    {
        String indent = "        ";

        StringBuilder sb = new StringBuilder();
        sb.append("  Total    User   Thread\n");

        for (ThreadCpuUsageMonitor.ThreadCpuUsageInfo info : monitor_.getThreadCpuUsageInfos(distance_, topThreadCount_, stackDepth))
        {
            // Each row shows total and user CPU as percentages of the window, then the thread id
            // and title joined by '#'.
            sb.append(String.format("%s%7.3f%% %7.3f%% %d#%s\n", indent, usagePct(info.totalCpuTime_),
                    usagePct(info.userCpuTime_), info.id_, info.title_));

            for (StackTraceElement ste : info.stackTrace_)
                sb.append("        \tat ").append(ste).append("\n");
        }

        // Drops the final newline; the header line means the builder is never empty.
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }
}
