package com.zalrizo.util.timer;

import java.util.Random;

/**
 * Task whose period can be randomized within a maximum deviation; state, times and period are read
 * and changed under lock.
 */
public abstract class RandomizableTimerTask
    implements Runnable
{
    static final long UNDEFINED_DEVIATION = 0;

    /**
     * This object is used to control access to the fields.
     */
    final Object lock = new Object();


    /**
     * The state of this task, chosen from the constants below.
     */
    int state = VIRGIN;


    /**
     * This task has not yet been scheduled.
     */
    static final int VIRGIN = 0;

    /**
     * This task is scheduled for execution. If it is a non-repeating task, it has not yet been executed.
     */
    static final int SCHEDULED = 1;

    /**
     * This non-repeating task has already executed (or is currently executing) and has not been cancelled.
     */
    static final int EXECUTED = 2;

    /**
     * This task has been cancelled (with a call to TimerTask.cancel).
     */
    static final int CANCELLED = 3;

    /**
     * Next scheduled time in milliseconds since 12:00 AM, Jan 1, 1970 or -1 if this task should be
     * executed immediately.
     */
    long nextExecutionTime;

    /**
     * Execution period in milliseconds in the form used by the TimerSun Timer.Schedule and
     * Timer.ScheduleAtFixedRate methods). 0 if non-repeating. Positive if fixed-rate-execution.
     * Negative if fixed-delay-execution. Interval is the absolute value.
     */
    long period = 0;

    /**
     * A long integer, which will be used as maximum deviation for a defined period. Actual period
     * can differ from desired on a value from -<b>deviation_</b> to +<b>deviation_</b>. Value of
     * zero means no deviation applied.
     */
    final long deviation_;
    final Random r_;

    protected RandomizableTimerTask()
    {
        this(UNDEFINED_DEVIATION);
    }

    /**
     * Stored doubled because it is later multiplied by a value in [-0.5, 0.5): maxDeviation 100
     * gives an offset in [-100, 100). Zero means no randomization.
     */
    protected RandomizableTimerTask(long maxDeviation)
    {
        // Splits deviation between diff and sum.
        this.deviation_ = maxDeviation == UNDEFINED_DEVIATION ? UNDEFINED_DEVIATION
                : maxDeviation * 2;
        this.r_ = new Random();
    }

    /**
     * A new offset is drawn on every call. Example: period 2000, maxDeviation 100 gives 1900 to
     * 2099, the cast truncating toward zero. Negative periods are shifted the same way.
     */
    public long getRandomizedPeriod()
    {
        return this.deviation_ == UNDEFINED_DEVIATION
                ? this.period
                : (long)(this.period + (this.r_.nextDouble() - 0.5) * this.deviation_);
    }

    @Override
    public abstract void run();

    /**
     * Denote this task as cancelled. Once cancelled, this task will not be ran again. It can be
     * rescheduled as dictated by the Timer rules. Outstanding execution of this task (if any) will
     * be allowed to complete normally. Provides the return indication of the cancelled action from
     * <b>TimerTask.cancel()</b> to the timer internals.
     *
     * @return true if this task was scheduled, false otherwise.
     * @see java.util.TimerTask#cancel
     */
    public boolean cancel()
    {
        synchronized (this.lock)
        {
            // Reports whether the task was pending, but the state becomes CANCELLED in every case,
            // repeat calls included.
            boolean result = (this.state == SCHEDULED);
            this.state = CANCELLED;

            return result;
        }
    }

    /**
     * Returns the scheduled execution time of the most recent actual execution of this task. (If
     * this method is invoked while task is running, the returned time is its current scheduled
     * execution time, not the time that task was scheduled previously.)
     *
     * Returns the time at which the most recent execution of this task was scheduled to occur, in
     * the format returned by Date.getTime(). The return value is undefined if the task has yet to
     * commence its first execution.
     */
    public long scheduledExecutionTime()
    {
        synchronized (this.lock)
        {
            // Steps back one interval from the next run: nextExecutionTime 10000 with period 2000
            // or -2000 gives 8000; a one-shot task, period 0, returns nextExecutionTime itself.
            return (this.period < 0 ? this.nextExecutionTime + this.period
                    : this.nextExecutionTime - this.period);
        }
    }
}
