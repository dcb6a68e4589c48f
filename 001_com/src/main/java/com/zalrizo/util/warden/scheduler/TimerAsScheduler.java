/*
 * Adapts java.util.Timer to IScheduler, using wall-clock milliseconds as time. Each action runs on
 * the timer's background thread inside an exception-catching wrapper. The returned task cancels
 * through TimerTask.cancel.
 */
package com.zalrizo.util.warden.scheduler;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class TimerAsScheduler implements IScheduler {
    private final Timer timer;

    public TimerAsScheduler(final Timer timer) {
        if (timer == null) throw new NullPointerException("timer");
        this.timer = timer;
    }

    public ITask schedule(final Runnable action, final long deadline) {
        if (action == null) throw new NullPointerException("action");
        // Wrapping stops a throwing action from ending the Timer thread, which would end every
        // later task on that timer.
        final Task task = new Task(ExceptionSafeRunnable.wrap(action));
        this.timer.schedule(task, new Date(deadline));
        return task;
    }

    public long time() {
        return System.currentTimeMillis();
    }

    public void close() {
        // Cancelling the timer discards all its scheduled tasks, and it cannot take new ones
        // afterwards.
        this.timer.cancel();
    }

    static class Task extends TimerTask implements IScheduler.ITask {
        private final Runnable action;

        Task(final Runnable action) {
            this.action = action;
        }

        public void run() {
            this.action.run();
        }

        public void abolish() {
            this.cancel();
        }
    }
}
