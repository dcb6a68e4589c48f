/*
 * Manual check of a timer built by TimerFactory. It schedules one-shot and repeating tasks with
 * scheduleAt and scheduleWithDelay, and records the expected time of each in a shared listener
 * keyed by task ID. The listener throws a RuntimeException when a firing falls in a different
 * wall-clock second. A separate listener, scheduled with a deviation, checks the gaps between its
 * own firings. testTimer then sleeps past the last expected time and stops the timer.
 */
package com.zalrizo.util.timer;

import com.zalrizo.util.map.LongToObjectHashMap;

import java.util.Date;

class TestTimer
{
    // -----------------------------------------------------------------------------------------------
    // Lists types
    // -----------------------------------------------------------------------------------------------

    private static class TimerTaskProp
    {
        private long scheduledTime;

        public TimerTaskProp(long time)
        {
            this.scheduledTime = time;
        }

        public long getExpectedTime()
        {
            return this.scheduledTime;
        }
    }

    /**
     * Expected times for a repeating task: each call returns the next firing time, so it must be
     * called exactly once per firing.
     */
    private static class TimerTaskPropRepeating extends TimerTaskProp
    {
        private long period;
        private long repeatCount = 0;

        public TimerTaskPropRepeating(long scheduledTime, long period)
        {
            super(scheduledTime);
            this.period = period;
        }

        @Override
        public long getExpectedTime()
        {
            // The nth call, counting from 0, returns scheduledTime + n*period; with 10000 and 2000
            // the calls return 10000, 12000, 14000.
            long scheduledTime = super.getExpectedTime() + this.repeatCount * this.period;

            this.repeatCount++;

            return scheduledTime;
        }
    }

    // -----------------------------------------------------------------------------------------------
    // Timer Listener
    // -----------------------------------------------------------------------------------------------

    private static class TimerListener implements ITimerListener
    {
        /**
         * Maps task IDs to TimerTaskProp entries; one listener instance serves all twelve tasks
         * from the scheduling loop.
         */
        private LongToObjectHashMap tasks = new LongToObjectHashMap();

        public void registerTask(long taskID, long scheduledTime)
        {
            this.tasks.put(taskID, new TimerTaskProp(scheduledTime));
        }

        public void registerTask(long taskID, long scheduledTime, long period)
        {
            this.tasks.put(taskID, new TimerTaskPropRepeating(scheduledTime, period));
        }

        public long getScheduledAt(long taskID)
        {
            // An unknown task ID yields Long.MIN_VALUE, which never falls in the current second,
            // so an unregistered task makes onTimerEvent throw.
            return (this.tasks.containsKey(taskID))
                    ? ((TimerTaskProp)this.tasks.get(taskID)).getExpectedTime() : Long.MIN_VALUE;
        }

        @Override
        public void onTimerEvent(ITimerEvent event)
        {
            Date currentDate = new Date(System.currentTimeMillis());
            
            Date expectedDate = new Date(this.getScheduledAt(event.getTimerTaskId()));

            // A firing counts as on time when the expected and actual times share the same whole
            // second; for example, expected 12000 and actual 12850 both truncate to 12000.
            if (truncateToSecond(expectedDate.getTime()) != truncateToSecond(currentDate.getTime()))
            {
                throw new RuntimeException("Task " + event.getTimerTaskId()
                    + " was scheduled to be ran at " + expectedDate + " but got executed at "
                    + currentDate + ".");
            }
            else
            {
                System.out.println(
                    "Task " + event.getTimerTaskId() + " was executed in time (" + currentDate + ").");
            }
        }
    }
    
    /**
     * Truncates a time to whole seconds.
     *
     * @param millis Time in milliseconds.
     * @return Number of full seconds, converted back to milliseconds.
     */
    private static final long truncateToSecond(final long millis)
    {
        // Integer division drops the millisecond part, so 12345 becomes 12000.
        return (millis / 1000) * 1000;
    }


    // -----------------------------------------------------------------------------------------------
    // Main
    // -----------------------------------------------------------------------------------------------
    
    public void testTimer()
    {
        long            taskID ;
        long            scheduledTime;
        ITimer          timer ;
        TimerListener   timerListener = new TimerListener();

        /**
         * Popular config of periods and delays.
         */
        final long    COUNT_REPEAT = 3;
        final long    DELAY_SHORT = 1000;
        final long    DELAY_LONG = 2000;
        final long    PERIOD = DELAY_LONG;
        final long    DEVIATION = 100;

        long          delay;

        // Init timer
        timer = TimerFactory.createTimer("TestTimer");

        // Schedule tasks, four per cycle.
        delay = DELAY_SHORT;
        // Each pass adds 2000 ms before each of its four tasks, so delays run 3000, 5000 and so on
        // up to 25000 ms after three passes. The smallest delay is 3000 ms, which leaves time to
        // register each task before it fires.
        for (int i = 0; i < COUNT_REPEAT; i++)
        {
            // 0 - non-repeatable task, scheduleAt
            delay += DELAY_LONG;
            // scheduleAt gets the already truncated absolute time, so the task is due at the start
            // of that second.
            scheduledTime = truncateToSecond(System.currentTimeMillis() + delay);
            taskID = timer.scheduleAt(timerListener, scheduledTime);
            System.out.println("TaskID=" + taskID + " scheduled for " + new Date(scheduledTime));
            timerListener.registerTask(taskID, scheduledTime);

            // 1 - repeatable task, scheduleAt
            delay += DELAY_LONG;
            scheduledTime = truncateToSecond(System.currentTimeMillis() + delay);
            taskID = timer.scheduleAt(timerListener, scheduledTime, PERIOD);
            System.out.println("TaskID=" + taskID
                + " scheduled for " + new Date(scheduledTime)
                + " with period " + PERIOD);
            timerListener.registerTask(taskID, scheduledTime, PERIOD);

            // 2 - non-repeatable task, scheduleWithDelay
            delay += DELAY_LONG;
            scheduledTime = truncateToSecond(System.currentTimeMillis() + delay);
            // scheduleWithDelay gets the raw delay while the recorded time is truncated; a firing
            // near now plus delay truncates to that same recorded second, which is what
            // onTimerEvent compares.
            taskID = timer.scheduleWithDelay(timerListener, delay);
            System.out.println("TaskID=" + taskID + " scheduled for " + new Date(scheduledTime));
            timerListener.registerTask(taskID, scheduledTime);

            // 3 - repeatable task, scheduleWithDelay
            delay += DELAY_LONG;
            scheduledTime = truncateToSecond(System.currentTimeMillis() + delay);
            taskID = timer.scheduleWithDelay(timerListener, delay, PERIOD);
            System.out.println("TaskID=" + taskID
                + " scheduled for " + new Date(scheduledTime)
                + " with period " + PERIOD);
            timerListener.registerTask(taskID, scheduledTime, PERIOD);
        }

        // This raises the final sleep to 25000 + 63000 = 88000 ms, which lengthens the run and so
        // the number of deviation-task firings that get checked.
        delay += 63000;
        // This task fires first after 2000 ms and then every 2000 ms with a deviation of 100 ms;
        // its listener compares each firing with the previous one.
        timer.scheduleWithDelay(new ITimerListener()
        {
            // Check that deviation works as expected.
            long previous = 0;

            @Override
            public void onTimerEvent(ITimerEvent timerEvent)
            {
                long curent = System.currentTimeMillis();
                // The first firing only records its time, since there is no earlier firing to
                // measure from.
                if (this.previous != 0)
                {
                    // The measured gap must lie strictly between 1900 and 2110 ms, allowing 10 ms
                    // of firing latency.
                    long interval = curent - this.previous;
                    if (interval > (PERIOD - DEVIATION) && interval < (PERIOD + DEVIATION + 10))
                    {
                        System.out.println("+++ interval: " + interval);
                    } else
                    {
                        throw new RuntimeException("interval is out of deviation: " + interval);
                    }
                }

                this.previous = curent;
            }
        }
        , PERIOD, PERIOD, DEVIATION);

        try
        {
            // Sleeps 88000 + 2000 = 90000 ms, one period past the lengthened delay, before
            // stopping the timer; an interrupt just ends the wait early.
            Thread.sleep(delay + PERIOD);
        }
        catch (InterruptedException e)
        {
        }

        // Stops the timer, ending the repeating tasks that would otherwise keep firing.
        timer.stop();
    }

    public static void main(String[] args)
    {
        new TestTimer().testTimer();
    }
}
