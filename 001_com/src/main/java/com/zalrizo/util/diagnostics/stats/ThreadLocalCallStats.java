/*
 * Gives each thread its own CallStats named "<thread name>:<name>", so each thread is enabled,
 * timed and reported separately.
 */
package com.zalrizo.util.diagnostics.stats;

public class ThreadLocalCallStats {

    final ThreadLocal<CallStats> stats_;

    public ThreadLocalCallStats(final String name, final int reportEveryNSeconds) {
        // Being inheritable, a thread started after its parent created a value reuses the parent's
        // CallStats.
        stats_ = new InheritableThreadLocal<CallStats>() {
            @Override
            protected CallStats initialValue() {
                return new CallStats(Thread.currentThread().getName() + ":" + name, reportEveryNSeconds);
            }
        };
    }

    public void start() {
        stats_.get().start();
    }

    public void end() {
        stats_.get().end();
    }
}
