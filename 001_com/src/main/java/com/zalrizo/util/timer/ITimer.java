package com.zalrizo.util.timer;

/**
 * Interface to <b>Timer</b>.
 */
public interface ITimer
{
    /**
     * Used as a default value for invalid timer task ID.
     */
    static final long INVALID_TIMER_ID = Long.MIN_VALUE;

    /**
     * @return Id of the scheduled task.
     */
    long scheduleAt(ITimerListener timerListener, long timeMillis);

	/**
	 * Schedules periodic task.
	 *
     * @return Id of the scheduled task.
	 */
    long scheduleAt(ITimerListener timerListener, long initialTimeMillis, long periodMillis);

	/**
	 * Like the periodic overload, with a deviation in milliseconds applied to each period.
	 */
	long scheduleAt(ITimerListener timerListener, long initialTimeMillis, long periodMillis, long deviationMillis);

    /**
     * One-shot task run after delayMillis.
     */
    long scheduleWithDelay(ITimerListener timerListener, long delayMillis);

	/**
	 * Schedules periodic task.
	 *
	 * @param delayMillis
	 *            time in milliseconds before task is to be executed.
	 * @param periodMillis
	 *            time in milliseconds between successive task executions.
	 */
    long scheduleWithDelay(ITimerListener timerListener, long delayMillis, long periodMillis);

    /**
     * Periodic task starting after initialDelayMillis, with a deviation in milliseconds applied to
     * each period.
     */
    long scheduleWithDelay(ITimerListener timerListener, long initialDelayMillis, long periodMillis, long deviationMillis);

	// Cancels task.
    void cancel(long timerTaskId);

	/**
	 * Cancels all scheduled tasks. Tasks that have already expired or currently running are not affected.
	 */
    void cancelAll();

	// Cancels timer with all its pending and running tasks.
	void stop();

	/**
	 * In order to access its API timer is not to be invalidated, i.e. not stopped.
	 */
	void purge();
}
