/*
 * Reports thread health through the IDiagnosable interface: when threads are deadlocked it
 * describes them, and otherwise it gives thread counts. The ThreadMXBean is chosen once at
 * construction. With the noMXBeanSupport system property set, the no-argument constructor stores
 * null, and every report then treats the bean as unsupported. makeSimpleDeadlock starts two
 * threads that lock the same pair of objects in opposite order, so the detection path can be
 * exercised.
 */
package com.zalrizo.util.diagnostics;

import com.zalrizo.util.SystemUtilities;
import com.zalrizo.util.UtilityFunctions;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

public class ThreadMonitor implements IDiagnosable
{
    /**
     * May be null; getDiagnosticMessage checks it before each use.
     */
    private ThreadMXBean threadMXBean_;
    
    /**
     * Set by the first deadlock report, so the full stack dump happens at most once per instance
     * while later reports still list the deadlocked threads.
     */
    private boolean stacksDumped_;

    public ThreadMonitor()
    {
        this(getThreadMXBean());
    }
    
    /**
     * Boolean.getBoolean reads a system property, so this returns null only when noMXBeanSupport
     * is set to true.
     */
    static ThreadMXBean getThreadMXBean()
    {
        if(Boolean.getBoolean("noMXBeanSupport"))
            return null;
        
        return ManagementFactory.getThreadMXBean();
    }
    
    public ThreadMonitor(ThreadMXBean threadMXBean)
    {
        threadMXBean_ = threadMXBean;
    }
    
    
    public String getName()
    {
        return "Thread Monitor";
    }

    
    public String getDiagnosticMessage(
            boolean forDeadlockDetectorOnly)
    {
        // findDeadlockedThreads returns null when no thread is deadlocked, so null here means
        // either no bean or no deadlock.
        long deadlockedIds[] = threadMXBean_ != null? threadMXBean_.findDeadlockedThreads() : null;
        // A deadlock-only caller gets null both for no deadlock and for no bean, meaning there is
        // nothing to report.
        if (forDeadlockDetectorOnly && deadlockedIds == null)
        {
            // there is no deadlock found;
            return null;
        }
        
        if(threadMXBean_ == null)
        {
            return "noMXBeanSupport";
        }
        
        if (deadlockedIds == null)
        {
            // the threads are not deadlocked
            // Let's show you the statistics
            return "Thread count: total = " + threadMXBean_.getThreadCount() + 
                "; daemon = " + threadMXBean_.getDaemonThreadCount() + 
                "; total started = " + threadMXBean_.getTotalStartedThreadCount() +
                "; peek = " + threadMXBean_.getPeakThreadCount();
        }
        
        if (!stacksDumped_)
        {
            stacksDumped_ = true;
            UtilityFunctions.dumpAllStacks();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Deadlock found:\n");
        // The two true flags ask for locked monitors and locked ownable synchronizers in each
        // ThreadInfo.
        ThreadInfo[] threadInfos = threadMXBean_.getThreadInfo(deadlockedIds,true, true);
        for (ThreadInfo threadInfo : threadInfos)
        {
            sb.append(SystemUtilities.threadInfoToString(threadInfo)).append("\n\n");
        }
        
        
        return sb.toString();
        
    }
    
    // makes a simple deadlock between two threads, for testing deadlock detection
    public static void makeSimpleDeadlock()
    {
        Object l1 = new Object();
        Object l2 = new Object();
        
        // Each thread takes its first lock and sleeps 30 seconds, so the other thread surely holds
        // its own first lock, then blocks on its second; swapping l1 and l2 between the two
        // threads closes the cycle.
        new Thread(new DummyThread(l1, l2)).start();
        new Thread(new DummyThread(l2, l1)).start();
    }

    private static class DummyThread implements Runnable
    {
        
        final Object l1_;
        final Object l2_;
        
        DummyThread(Object l1, Object l2)
        {
            l1_ = l1;
            l2_ = l2;
        }
        
        public void run()
        {
            synchronized (l1_)
            {
                try
                {
                    Thread.sleep(30000L);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                synchronized (l2_)
                {
                    System.err.println("!!!AD_TEMP " + Thread.currentThread().getName());
                }
            }
        }
        
    }
}
