/*
 * Common base for restartable timeouts. It holds the scheduler, delay and action, and runs start,
 * stop and restart under the instance lock before handing off to the subclass's doStart and
 * doStop. Each deadline is the scheduler's current time plus the delay, clamped rather than
 * wrapped on overflow.
 */
package com.zalrizo.util.warden.reusable;

import com.zalrizo.util.warden.scheduler.ExceptionSafeRunnable;
import com.zalrizo.util.warden.scheduler.IScheduler;

abstract class BaseReusableWarden implements IReusableWarden {
    protected final IScheduler scheduler_;
    protected final long delay_;
    private final Runnable action;

    public BaseReusableWarden(final IScheduler scheduler, final long delay, final Thread.UncaughtExceptionHandler eh, final Runnable action) {
        if (scheduler == null) throw new NullPointerException("scheduler");
        if (eh == null) throw new NullPointerException("eh");
        if (action == null) throw new NullPointerException("action");
        this.scheduler_ = scheduler;
        this.delay_ = delay;
        // Wrapping sends any exception from the action to eh instead of the scheduler thread. An
        // action that is already an ExceptionSafeRunnable is used as-is and keeps its own handler.
        this.action = ExceptionSafeRunnable.wrap(eh, action);
    }

    protected abstract void doStart();

    protected abstract void doStop();

    public synchronized void start() {
        doStart();
    }

    public synchronized void stop() {
        doStop();
    }

    /**
     * Stop and start run under one lock, so no other start or stop can slip in between them.
     */
    public synchronized void restart() {
        doStop();
        doStart();
    }

    protected long deadline() {
        return sum(scheduler_.time(), delay_);
    }

    /**
     * Saturating addition. Two non-negative values that overflow clamp to Long.MAX_VALUE, so
     * sum(Long.MAX_VALUE, 1) is Long.MAX_VALUE. Two negatives that underflow clamp to
     * Long.MIN_VALUE. Mixed signs cannot overflow.
     */
    static long sum(final long a, final long b) {
        long c = a + b;
        if (a >= 0L) {
            if (b >= 0L && c < 0L) c = Long.MAX_VALUE;
        } else {
            if (b < 0L && c >= 0L) c = Long.MIN_VALUE;
        }
        return c;
    }

    protected void runAction() {
        action.run();
    }
}
