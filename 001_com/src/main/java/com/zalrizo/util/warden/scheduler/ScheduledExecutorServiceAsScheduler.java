/*
 * Adapts a ScheduledExecutorService to IScheduler, using wall-clock milliseconds as time. An
 * absolute deadline becomes a delay from now, and a deadline already past gives a delay of zero or
 * less, which the executor runs at once. Close calls shutdownNow on the executor.
 */
package com.zalrizo.util.warden.scheduler;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ScheduledExecutorServiceAsScheduler implements IScheduler {
    private final ScheduledExecutorService executor;

    public ScheduledExecutorServiceAsScheduler(final ScheduledExecutorService executor) {
        if (executor == null) throw new NullPointerException("service");
        this.executor = executor;
    }

    public IScheduler.ITask schedule(final Runnable action, final long deadline) {
        if (action == null) throw new NullPointerException("action");
        return new Task(this.executor.schedule(ExceptionSafeRunnable.wrap(action), deadline - this.time(), TimeUnit.MILLISECONDS));
    }

    public long time() {
        return System.currentTimeMillis();
    }

    public void close() {
        this.executor.shutdownNow();
    }

    static class Task implements IScheduler.ITask {
        private final Future<?> future;

        Task(final Future<?> future) {
            this.future = future;
        }

        public void abolish() {
            // Passing false means a task that is already running is not interrupted; the cancel
            // only stops it from starting.
            this.future.cancel(false);
        }
    }
}
