/*
 * Logs the process's handle and GUI object counts at a fixed interval on a daemon thread, reading
 * them through two native methods backed by a library preloaded when the class initialises. The
 * constructor creates the check task, keeps it as the diagnosable delegate and starts the polling
 * thread. Diagnostic queries are forwarded to that task: it returns null when a trouble check is
 * asked for and "OK" otherwise, so this monitor never reports trouble.
 */
package com.zalrizo.util.diagnostics;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.SystemUtilities;

/**
 * A diagnostics monitor that periodically logs the process handle counts.
 */
public class ProcessCounterMonitor implements IDiagnosable
{
    public static final String HANDLE_COUNTER_LIB_NAME = "HandleCounter";

    static
    {
        // Runs once at class initialisation, before any call to the native count methods below.
        SystemUtilities.preloadLibrary(HANDLE_COUNTER_LIB_NAME, false);
    }

    /**
    * Real diagnosable implementation.
    */
    private IDiagnosable delegate;

    public ProcessCounterMonitor(long timeoutMillis)
    {
        ProcessHandlesCheckTask processHandlesCheckTask = new ProcessHandlesCheckTask();
        delegate = processHandlesCheckTask;
        // The thread starts inside the constructor and no reference to it is kept, so it runs
        // until interrupted or until the JVM exits.
        startPeriodicCheck(processHandlesCheckTask, timeoutMillis);
    }

    private void startPeriodicCheck(final Runnable clockCheckTask, final long timeoutMillis)
    {
        Thread checkThread = new Thread("ProcessCounterMonitor")
        {
            public void run()
            {
                try
                {
                    // The sleep comes before each run, so the first count is logged one full
                    // interval after construction; an interrupt during the sleep ends the loop.
                    while (!isInterrupted() && isAlive())
                    {
                        Thread.sleep(timeoutMillis);
                        clockCheckTask.run();
                    }
                }
                catch (InterruptedException e)
                {
                    // do nothing
                }
            }
        };
        // As a daemon, the polling thread does not keep the JVM alive on its own.
        checkThread.setDaemon(true);
        checkThread.start();
    }

    /**
     * @see IDiagnosable#getName()
     */
    public String getName()
    {
        // Returns its own name and does not call the delegate's getName, which throws.
        return "Handle Counter Monitor";
    }

    /**
     * @see IDiagnosable#getDiagnosticMessage(boolean)
     */
    public String getDiagnosticMessage(boolean checkTrouble)
    {
        return delegate.getDiagnosticMessage(checkTrouble);
    }

    public static native long getCurrentHandlesCount();

    public static native long getCurrentGUIHandlesCount();

    private static class ProcessHandlesCheckTask implements IDiagnosable, Runnable
    {
        public synchronized void run()
        {
            GlobalSystem.getLogFacility().info().write("Current handles count=" + getCurrentHandlesCount() +
                    ", GUI Objects=" + getCurrentGUIHandlesCount());
        }

        public synchronized String getDiagnosticMessage(boolean checkTrouble)
        {
            return checkTrouble ? null : "OK";
        }

        public String getName()
        {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Main for tests.
     */
    public static void main(String[] args) throws InterruptedException
    {
        // A 10 s interval within a 60 s sleep gives about six log lines before main returns and
        // the daemon thread stops with the JVM.
        new ProcessCounterMonitor(10 * 1000);
        Thread.sleep(60 * 1000);
    }
}
