package com.zalrizo.util.timer;

/**
 * Provides default timer instance to the client or timer allocation functionality.
 * 
 */
public final class TimerFactory
{
    /**
     * Created on first use by getDefault and shared by all its callers.
     */
    private static ITimer defaultTimer;

    /**
     * Creates default timer, if it is <i>null</i>.
     */
    public static synchronized ITimer getDefault()
    {
        // The method is synchronized on the class, so concurrent first calls get the same
        // instance.
        if (null == defaultTimer)
        {
            defaultTimer = createTimer("TimerFactory Default Timer");
        }
        return defaultTimer;
    }

    /**
     * Creates Timer instance with default Id generator for scheduled tasks.
     *
     * @param timerName -- name of the Timer being allocated
     */
    public static ITimer createTimer(String timerName)
    {
        // Every call returns a new timer; getDefault gives the shared one.
        return new TimerSun(timerName, new TimerTaskIdGeneratorDefault());
    }

    /**
     * Creates Timer instance with specified Id generator for scheduled tasks.
     *
     * @param timerName -- name of the Timer being allocated
     * @param timerTaskIdGenerator -- an instance of the Timer Task Id Generator
     */
    public static ITimer createTimer(String timerName, ITimerTaskIdGenerator timerTaskIdGenerator)
    {
        return new TimerSun(timerName, timerTaskIdGenerator);
    }
}
