package com.zalrizo.util.timer;

/**
 * A default sequential generator of task ids.
 * <p>
 * The sequences generated are unique across all instances.
 * </p>
 */

public class TimerTaskIdGeneratorDefault implements ITimerTaskIdGenerator {
	@Override
    public long generateId(final ITimer timer) {
		// The counter is static, so ids are unique across instances; it is guarded by the class
		// lock because several generator instances may exist.
		synchronized (TimerTaskIdGeneratorDefault.class) {
			++s_seq;
			return s_seq;
		}
	}

	/**
	 * The sequence starts at the negative of the current time in milliseconds, so the first ids
	 * are negative.
	 */
	private static long s_seq = 0 - System.currentTimeMillis();
}
