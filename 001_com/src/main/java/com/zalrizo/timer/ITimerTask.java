package com.zalrizo.timer;

/**
 * Callback invoked by the timers manager when a scheduled timer fires.
 */
public interface ITimerTask
{
	/**
	 * The handle is the one returned when the timer was scheduled.
	 */
	void onTimer(int timerHandle, long currentTime) throws Exception;
}
