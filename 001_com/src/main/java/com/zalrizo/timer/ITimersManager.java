package com.zalrizo.timer;

/**
 * To conserve resources, timer's are scheduled in a specific resolution (e.g. 1 second).  The user polls the 
 * manager to run timers that are due (even if they are actually due earlier; say. 900 milliseconds in the past). 
 * <p>Special consideration is made for minimizing GC.  
 * 
 * <p>This class uses heap (i.e. priority queue) for scheduling timers. The beauty is that heap 
 * resizes fast (think growing an array several times per second), but it only sorts the timers by 
 * logN operations. There is no need to re-sort thousands of timers, just sift up/down. 
 * 
 * <p>Timers interface consists of 2 methods to schedule timers (single shot and repetitive) with optional delay, 
 * and 2 methods to cancel or reschedule any already scheduled timer (single-shot or repetitive).  Whenever the timer
 * callback is called, it's called with the handle of the timer that just occured.  The handler can reschedule the timer to 
 * have it run again.
 * 
 *  <p>Timers are of type int to save cycles by not doing boxing and unboxing.  Think 
 *  performance and memory management. 
 *
 */
public interface ITimersManager 
{
	/** Schedule single-shot timer. */
	int scheduleTimer(long triggerTime, ITimerTask task);
	
	/** Reschedule single-shot timer. */
	void rescheduleTimer(int timerHandle, long triggerTime);
	
	/** Schedule periodic timer. */
	int scheduleTimer(long triggerTime, long interval, ITimerTask task);
	
	/**
	 * Reschedule the trigger time and of the timer. This code is here to save on timer-cancellation effort 
	 * by user. After firing, for instance, it's typical to reschedule the same timer. Separating this method 
	 * from {@link #scheduleTimer(long, long, ITimerTask)} allows for smaller public interface and less confusion
	 * when to call what.	 
	 */
	void rescheduleTimer(int timerHandle, long triggerTime, long interval);
	
	/** Cancel timer specified, it's ok to pass in -1 as the timerHandle. */
	void cancelTimer(int timerHandle);
	
	/** 
	 * Runs timers where {@link TimersManager.TimerInfo#triggerTime} is not later than currentTime. If timer is
	 * repetitive, then adds the {@link TimersManager.TimerInfo#interval} to the triggerTime and resorts the
	 * timer.  Each call runs at most as many timers as were scheduled when the call started.
	 */
	void runTimers(long currentTime);
	
	/** Returns time of the nearest timer.  If no timers are running, returns {@link Long#MAX_VALUE}. */
	long getNearestTimerTime();
	
	/** Cancels all timers. */
	void cancelAllTimers();
}
