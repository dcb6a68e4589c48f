/*
 * Configurable factory for executor-backed schedulers. The pool size defaults to one and the
 * thread factory to Executors.defaultThreadFactory. Both can be changed through checked fluent
 * setters. Each newInstance call creates a new thread pool, owned by the scheduler it returns and
 * shut down by that scheduler's close.
 */
package com.zalrizo.util.warden.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ScheduledExecutorServiceAsSchedulerFactory implements ISchedulerFactory {
    private int corePoolSize = 1;
    private ThreadFactory threadFactory = Executors.defaultThreadFactory();

    public int getCorePoolSize() {
        return this.corePoolSize;
    }

    public ScheduledExecutorServiceAsSchedulerFactory withCorePoolSize(final int corePoolSize) {
        // Pool size must be at least one.
        if (corePoolSize <= 0) throw new IllegalArgumentException("corePoolSize(" + corePoolSize + ") <= 0");
        this.corePoolSize = corePoolSize;
        return this;
    }

    public ThreadFactory getThreadFactory() {
        return threadFactory;
    }

    public ScheduledExecutorServiceAsSchedulerFactory withThreadFactory(final ThreadFactory threadFactory) {
        if (threadFactory == null) throw new NullPointerException("threadFactory");
        this.threadFactory = threadFactory;
        return this;
    }

    public ScheduledExecutorServiceAsScheduler newInstance() {
        // Settings are read at call time, so a setter affects only schedulers created after it.
        return new ScheduledExecutorServiceAsScheduler(Executors.newScheduledThreadPool(this.corePoolSize, threadFactory));
    }
}
