package com.zalrizo.util.timer;

/**
 *  Generates unique Id for a task scheduled in the specified timer.
 */
public interface ITimerTaskIdGenerator
{
    /**
     * @param aTimer timer that schedules a task, for which the ID is generated.
     * @return Unique timer task ID of a long type; it must be always > 0,
     *      if <b>INVALID_TIMER_ID</b> is not returned.
     */
    long generateId(ITimer aTimer);
}
