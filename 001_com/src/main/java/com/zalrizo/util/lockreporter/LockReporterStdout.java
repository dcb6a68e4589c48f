/*
 * Prints one line per distinct call stack that reaches a lock report and drops repeats. Each
 * callback passes a label to report, which captures the current stack by creating an exception and
 * uses its printed text as the key in a concurrent map shared by all threads. Only the first time
 * that text is seen does it print the thread, label, lock class, identity hash and the stack.
 */
package com.zalrizo.util.lockreporter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;

/**
 * Reports lock report information to the standard output; this implementation prohibits to log exactly the one message for concrete particular report in
 * hierarchy of execution.
 * 
 */
public class LockReporterStdout implements ILockReporter {

    /** Stack traces already reported. */
    private final ConcurrentHashMap<String, String> reportedKeys = new ConcurrentHashMap<String, String>();

    /*
     * (non-Javadoc)
     * 
     * @see com.zalrizo.util.lockreporter.ILockReporter#onSynchronizedMethodEnter(java.lang.Object, java.lang.Object)
     */
    @Override
    public void onSynchronizedMethodEnter(Object lockObject, Object context) {
        report("synchronized method", lockObject, context);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalrizo.util.lockreporter.ILockReporter#onSynchronizedBlockEnter(java.lang.Object, java.lang.Object)
     */
    @Override
    public void onSynchronizedBlockEnter(Object lockObject, Object context) {
        report("synchronized block", lockObject, context);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalrizo.util.lockreporter.ILockReporter#onLockMethodCalled(java.util.concurrent.locks.Lock, java.lang.Object)
     */
    @Override
    public void onLockMethodCalled(Lock lock, Object context) {
        report("lock() method", lock, context);
    }

    private void report(String reportType, Object lockObject, Object context) {

        // The exception is never thrown; its message is the label, so the same call site reported
        // as a block and as a lock() call gives two different keys.
        Exception exceptionToReportAsContext = new Exception(reportType);

        String stackTrace = stackTraceToString(exceptionToReportAsContext);

        // Keys are never removed, so the map grows with each distinct stack for the life of this
        // reporter.
        if (this.reportedKeys.containsKey(stackTrace)) {
            return;
        }
        this.reportedKeys.put(stackTrace, stackTrace);

        Thread currentThread = Thread.currentThread();

        // identityHashCode ignores any hashCode override, so the printed id follows the lock
        // object itself rather than its value.
        System.out.printf(
                "%s: thread: %s(id=0x%s); report type: %s; lockObject class: %s; lockObject identityID: 0x%s; location: %s%n",
                LockReporterDefs.LOCKREPORTER_OUT_PREFIX,
                currentThread.getName(),
                Long.toHexString(currentThread.getId()),
                reportType,
                lockObject.getClass().getName(),
                Integer.toHexString(System.identityHashCode(lockObject)),
                stackTrace);
    }

    /**
     * printStackTrace writes the message and every frame, so the text includes the report and
     * callback frames above the instrumented caller.
     */
    private static String stackTraceToString(Throwable exc) {
        StringWriter writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);
        exc.printStackTrace(pw);

        pw.flush();

        return writer.toString();
    }

}
