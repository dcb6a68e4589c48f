/*
 * Sets up CPU usage monitoring from the CpuUsage part of the configuration. processBase reads the
 * probe interval and builds a process monitor and a thread monitor when the JVM supports them.
 * processChildren then registers one diagnosable per Process or Thread element with the
 * DiagnosticsCenter, each raising its monitor's history size to fit its period. Only when
 * something was registered does processBase start a daemon Timer, whose thread first raises its
 * own priority and then samples each monitor every probe interval. Any failure during setup is
 * logged and leaves monitoring off rather than propagating.
 */
package com.zalrizo.util.diagnostics.cpu;

import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.TimeUnitUtil;
import com.zalrizo.util.diagnostics.DiagnosticsCenter;
import com.zalrizo.util.xml.XMLData;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class CpuUsageConfigProcessor
{
    static final String ELEM_CPU_USAGE = "CpuUsage";

    static final String ATTR_PROBE_INTERVAL = "probeInterval";

    static final String ATTR_HISTORY_SIZE = "historySize";

    static final String ELEM_PROCESS = "Process";

    static final String ELEM_THREAD = "Thread";

    static final String ATTR_PREFIX = "prefix";

    static final String ATTR_NAME = "name";
    
    static final String ATTR_PERIOD = "period";

    static final String ATTR_NUMBER_OF_TOP_THREADS = "numberOfTopThreads";

    static final int DEFAULT_NUMBER_OF_TOP_THREADS = 5;

    static final String ATTR_THREAD_STACK_DEPTH = "threadStackDepth";

    static final int DEFAULT_THREAD_STACK_DEPTH = Integer.MAX_VALUE;

    public static void process(
            DiagnosticsCenter diagCenter,
            XMLData element)
    {
        // Setting noMXBeanSupport to true turns CPU monitoring off entirely, the same property
        // that makes ThreadMonitor work without a bean.
        if (Boolean.getBoolean("noMXBeanSupport"))
        {
            return;
        }
        
        // processBase returns at once for a null part, so a configuration without CpuUsage sets
        // nothing up.
        if (element != null)
            processBase(diagCenter, element.getDocumentPart(ELEM_CPU_USAGE, false));
    }

    static void processBase(
            DiagnosticsCenter diagCenter,
            XMLData element)
    {
        if (element == null)
            return;

        try
        {
            
            // Both this interval and each period are converted to milliseconds, so getDistance can
            // divide a period into a whole number of samples.
            long probeInterval = TimeUnitUtil.valueOf(element.getAttributeStringValue(ATTR_PROBE_INTERVAL), TimeUnit.MILLISECONDS);
            
            // Thrown into the catch below, which logs the problem and leaves monitoring disabled.
            if (probeInterval <= 0 )
                throw new BadConfigInfoException("probeInterval=" + probeInterval);

            // Either monitor may be null when the JVM lacks the needed support; processChildren
            // then skips elements of that kind.
            ProcessCpuUsageMonitor processCpuUsageMonitor = newProcessCpuUsageMonitor();
            ThreadCpuUsageMonitor threadCpuUsageMonitor = newThreadCpuUsageMonitor();

            // The ensureDistance calls happen here, before any timer task runs, which the monitors
            // need because they size their history on the first sample.
            if (!processChildren(diagCenter, element, probeInterval, processCpuUsageMonitor, threadCpuUsageMonitor))
                return;

            // The true argument makes the timer thread a daemon, so it never keeps the JVM alive.
            Timer timer = new Timer("CpuUsage::Timer", true);
            setTimerThreadPriority(timer, Thread.MAX_PRIORITY);
            startMonitoring(timer, probeInterval, processCpuUsageMonitor, threadCpuUsageMonitor);
        }
        catch (Throwable e)
        {
            GlobalSystem.getLogFacility().warning().write(ELEM_CPU_USAGE, "cpu usage monitoring is disabled due to initialization problems");
            GlobalSystem.getLogFacility().warning().write(ELEM_CPU_USAGE, e.toString());
            GlobalSystem.getLogFacility().warning().write(ELEM_CPU_USAGE, element);
        }
    }
    
    static boolean processChildren(
            DiagnosticsCenter diagCenter,
            XMLData element,
            long probeInterval,
            ProcessCpuUsageMonitor processCpuUsageMonitor,
            ThreadCpuUsageMonitor threadCpuUsageMonitor)
    {
        boolean haveSomethingToMonitor = false;
        
        // Children that are neither Process nor Thread are searched recursively, so monitored
        // elements may sit inside grouping elements at any depth.
        for (Iterator iter = element.getChildElementsAsArrayList().iterator(); iter.hasNext();)
        {
            XMLData child = (XMLData)iter.next();
            // Ties the child to its parent element as default data before any of the child's
            // attributes are read.
            child.setDefaultData(element);

            String elemName = child.getName();

            if (elemName.equals(ELEM_PROCESS))
            {
                if (processCpuUsageMonitor != null)
                {
                    int distance = getDistance(child, probeInterval);
                    processCpuUsageMonitor.ensureDistance(distance);
                    diagCenter.registerDiagnosable(new ProcessCpuUsageDiagnosable(getName(child), distance, probeInterval, processCpuUsageMonitor));
                    haveSomethingToMonitor = true;
                }
            }
            else if (elemName.equals(ELEM_THREAD))
            {
                if (threadCpuUsageMonitor != null)
                {
                    int distance = getDistance(child, probeInterval);
                    threadCpuUsageMonitor.ensureDistance(distance);
                    // The top-thread count and stack depth come from the element being scanned,
                    // not from the Thread child, with defaults 5 and Integer.MAX_VALUE.
                    diagCenter.registerDiagnosable(new ThreadCpuUsageDiagnosable(getName(child), distance, probeInterval,
                            threadCpuUsageMonitor, element.getAttributeIntegerValue(
                                    ATTR_NUMBER_OF_TOP_THREADS, DEFAULT_NUMBER_OF_TOP_THREADS),
                            element.getAttributeIntegerValue(ATTR_THREAD_STACK_DEPTH, DEFAULT_THREAD_STACK_DEPTH)));

                    haveSomethingToMonitor = true;
                }
            }
            else
            {
                // The |= operator keeps the result true once any branch has registered something.
                haveSomethingToMonitor |= processChildren(diagCenter, child,
                        probeInterval, processCpuUsageMonitor, threadCpuUsageMonitor);
            }
        }
        return haveSomethingToMonitor;
    }

    static String getName(XMLData xml)
    {
        // Without a name attribute a label is built; for example, with no prefix it reads "CPU
        // Monitor - Thread - <period> avg".
        String name = xml.getAttributeStringValue(ATTR_NAME, null);
        if (name == null)
            name = xml.getAttributeStringValue(ATTR_PREFIX, "CPU Monitor") + " - " +
                xml.getName() + " - " + xml.getAttributeStringValue(ATTR_PERIOD) + " avg";
        return name;
    }
    
    static int getDistance(XMLData xml, long probeInterval)
    {
        // For example, a period of 60000 ms with a 5000 ms interval gives 12 samples; a period
        // shorter than the interval gives 0, which is raised to 1 so the window covers one sample.
        long distance = 
            TimeUnitUtil.valueOf(xml.getAttributeStringValue(ATTR_PERIOD),TimeUnit.MILLISECONDS) / probeInterval;
        
        if(distance <= 0) distance = 1;
        return (int) distance;
    }

    static ProcessCpuUsageMonitor newProcessCpuUsageMonitor()
    {
        try
        {
            OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
            if (osBean instanceof com.sun.management.OperatingSystemMXBean)
            {
                com.sun.management.OperatingSystemMXBean sunOsBean = 
                    (com.sun.management.OperatingSystemMXBean) osBean;

                // getProcessCpuTime returns -1 when the platform cannot measure it, so such JVMs
                // get no process monitor.
                if (sunOsBean.getProcessCpuTime() != -1)
                    return new ProcessCpuUsageMonitor(sunOsBean);
            }
        }
        catch (Throwable e)
        {
            GlobalSystem.getLogFacility().warning().write(ELEM_CPU_USAGE, e.toString());
        }

        GlobalSystem.getLogFacility().warning().write(ELEM_CPU_USAGE, "Monitoring Process CPU Time is not supported by JVM");

        return null;
    }

    static ThreadCpuUsageMonitor newThreadCpuUsageMonitor()
    {
        try
        {
            ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
            if (threadBean.isThreadCpuTimeSupported())
            {
                // Thread CPU time measurement can be off even where it is supported, so it is
                // switched on before the monitor samples it.
                threadBean.setThreadCpuTimeEnabled(true);
                return new ThreadCpuUsageMonitor(threadBean);
            }
        }
        catch (Throwable e)
        {
            GlobalSystem.getLogFacility().warning().write(ELEM_CPU_USAGE, e.toString());
        }

        GlobalSystem.getLogFacility().warning().write(ELEM_CPU_USAGE, "Monitoring Thread CPU Time is not supported by JVM");

        return null;
    }
    
    static void setTimerThreadPriority(Timer timer, final int priority)
    {
        // A one-shot task with no delay runs on the Timer's own thread, which Timer does not
        // otherwise expose, and raises that thread's priority there.
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                try
                {
                    int originalPriority = Thread.currentThread().getPriority();
                    Thread.currentThread().setPriority(priority);
                    int finalPriority = Thread.currentThread().getPriority();
                    GlobalSystem.getLogFacility().debug().write("timer thread priority is changed from " + originalPriority + " to " + finalPriority);
                }
                catch (Throwable e)
                {
                    GlobalSystem.getLogFacility().warning().write(e);
                }
            }
        }, 0L);
    }
    
    static void startMonitoring(
            Timer timer,
            long probeInterval,
            ProcessCpuUsageMonitor processCpuUsageMonitor,
            ThreadCpuUsageMonitor threadCpuUsageMonitor)
    {
        // Fixed-rate scheduling keeps samples probeInterval apart on average, so a distance of n
        // samples spans about n intervals, which usagePct relies on.
        if (processCpuUsageMonitor != null)
            timer.scheduleAtFixedRate(new UpdateHistoryWithRecentValues(processCpuUsageMonitor), 0, probeInterval);

        if (threadCpuUsageMonitor != null)
            timer.scheduleAtFixedRate(new UpdateHistoryWithRecentValues(threadCpuUsageMonitor), 0, probeInterval);
    }

    private static class UpdateHistoryWithRecentValues extends TimerTask
    {
        private final Runnable target_;

        UpdateHistoryWithRecentValues(Runnable target)
        {
            target_ = target;
        }

        @Override
        public void run()
        {
            try
            {
                // Catching every Throwable keeps the Timer alive; an uncaught exception in a
                // TimerTask ends the Timer's thread and cancels all its tasks.
                target_.run();
            }
            catch (Throwable e)
            {
                GlobalSystem.getLogFacility().warning().write(e);
            }
        }
    }
}
