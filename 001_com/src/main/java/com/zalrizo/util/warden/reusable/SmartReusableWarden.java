/*
 * Reusable timeout that never abolishes a scheduled task: stop only clears a flag, and start
 * records a new deadline. When the single outstanding task fires, it compares its deadline with
 * the current one. It then either reschedules itself for the newer deadline or runs the action.
 */
package com.zalrizo.util.warden.reusable;

import com.zalrizo.util.warden.scheduler.IScheduler;

public class SmartReusableWarden extends BaseReusableWarden {
    private boolean started;
    private IScheduler.ITask task;
    /**
     * Deadline set by the latest start; runTask compares it with the deadline of the task that
     * fired.
     */
    private long deadline;

    public SmartReusableWarden(final IScheduler scheduler, final long timeout, final Thread.UncaughtExceptionHandler eh, final Runnable action) {
        super(scheduler, timeout, eh, action);
    }

    @Override
    protected void doStart() {
        if (!this.started) {
            this.started = true;
            this.deadline = this.deadline();
            // If a task from an earlier start is still outstanding, it is reused; when it fires it
            // sees the newer deadline and reschedules itself.
            if (this.task == null) this.rescheduleTask(new Task(this.deadline));
        }
    }

    @Override
    protected void doStop() {
        this.started = false;
    }

    void rescheduleTask(final Task task) {
        this.task = this.scheduler_.schedule(task, task.deadline_);
    }

    class Task implements Runnable {
        long deadline_;

        Task(final long deadline) {
            this.deadline_ = deadline;
        }

        public void run() {
            SmartReusableWarden.this.runTask(this);
        }
    }

    /**
     * Example: a start at time 0 with delay 100 schedules a task for 100. A stop and a new start
     * at 50 set the deadline to 150. At 100 the task moves to 150, and at 150 the action runs if
     * the warden is still started. A task that fires while stopped is dropped.
     */
    synchronized void runTask(final Task task) {
        // Cleared first so that, when this task is not rescheduled, the next start schedules a new
        // one.
        this.task = null;
        if (this.started) {
            if (this.deadline != task.deadline_) {
                task.deadline_ = this.deadline;
                this.rescheduleTask(task);
            } else {
                this.runAction();
            }
        }
    }
}
