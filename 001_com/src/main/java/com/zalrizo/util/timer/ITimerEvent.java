package com.zalrizo.util.timer;

/**
 * This interface is used to provide information to the timer task handler.
 */
public interface ITimerEvent
{
    /**
     * The timer that fired the task.
     */
    ITimer getOriginator();
    /**
     * The ID that the scheduling call returned for this task.
     */
    long getTimerTaskId();
}
