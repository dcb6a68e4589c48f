/*
 * Reusable timeout that schedules a fresh task on each start and abolishes the pending one on
 * stop. The generation counter lets a task that fires after being superseded see that it is stale
 * and do nothing.
 */
package com.zalrizo.util.warden.reusable;

import com.zalrizo.util.warden.scheduler.IScheduler;

public class PlainReusableWarden extends BaseReusableWarden implements Runnable {
    private IScheduler.ITask task;
    /**
     * Bumped on each start. A scheduled callback runs the action only if the generation it
     * captured is still current.
     */
    private long generation;

    public PlainReusableWarden(final IScheduler scheduler, final long delay, final Thread.UncaughtExceptionHandler eh, final Runnable action) {
        super(scheduler, delay, eh, action);
    }

    @Override
    protected void doStart() {
        // Start while a task is held is a no-op, so the first deadline is kept. The task stays
        // held after it fires, so a further start only takes effect after stop or restart.
        if (this.task == null) {
            final long gen = ++this.generation;
            this.task = this.scheduler_.schedule(new Runnable() {
                public void run() {
                    PlainReusableWarden.this.fire(gen);
                }
            }, this.deadline());
        }
    }

    private synchronized void fire(final long gen) {
        if (gen == this.generation) this.run();
    }

    @Override
    protected void doStop() {
        if (this.task != null) {
            this.task.abolish();
            this.task = null;
        }
    }

    /**
     * Runs the action only while a task is held. After stop the field is null, so a direct call
     * does nothing.
     */
    public synchronized void run() {
        if (this.task != null) this.runAction();
    }
}
