package com.zalrizo.eltrader.engine;

import com.zalrizo.util.CircularLongBuffer;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;

/**
 * Class that detects speed limit overflows and blocks for the time that is needed to be waited
 * until next message could be sent/received without limit overflowing.
 */
public final class ELTSpeedLimitDetector
{
    private final static String CLASS_NAME = ELTSpeedLimitDetector.class.getName();
    public final static String DEBUG_PROPERTY_NAME = CLASS_NAME + ".debug";
    public final static String DEBUG_NAME_MASK_PROPERTY_NAME = DEBUG_PROPERTY_NAME + ".nameMask";
    private final static int NANOS_PER_MILLI = 1000000;

    private final String connectionName;
    private final int maxMessages;
    private final long intervalNanos;

    /** Whether debug logging is enabled for this detector. */
    private final boolean debugEnabled;

    private final CircularLongBuffer timestamps;
    private final String limitDescription;

    ELTSpeedLimitDetector(String connectionName, int maxMessages, int intervalUnits,
                          ELTSpeedLimitDetectorTimeUnit timeUnit)
    {
        this.connectionName = connectionName;
        this.maxMessages = maxMessages;
        // The int count is widened to long before the multiply, so large intervals do not
        // overflow: 5 minute units give 5 * 60,000,000,000 = 300,000,000,000 ns.
        this.intervalNanos = intervalUnits * timeUnit.nanosInTheUnit_;

        // The buffer holds maxMessages timestamps, so the limit is reached once that many ticks
        // fall inside one interval.
        timestamps = new CircularLongBuffer(maxMessages);

        // Gives "10 msgs/sec" for one unit and "10 msgs/(5 min)" for several.
        limitDescription = "" + maxMessages + " msgs/" +
                           ((intervalUnits == 1) ? timeUnit.abbreviation_ :
                            "(" + intervalUnits + " " + timeUnit.abbreviation_ + ")");

        // Evaluated once here, so changing the debug properties later has no effect on an existing
        // detector.
        debugEnabled = isDebugEnabled(connectionName);
        if (debugEnabled) log("debug is on. Limit: " + limitDescription + ".");
    }

    /** Forget everything except maximum message count per known time interval.  */
    public void reset()
    {
        timestamps.reset();
    }

    /**
     * If speed limit is reached, sleeps for the time that is needed
     * until next message could be sent/received.
     */
    public void enforceSpeedLimit() throws InterruptedException
    {
        // Nothing happens until the buffer is full and its oldest and newest ticks are closer than
        // the interval.
        if (isLimitReached())
        {
            long sleepNanos = getTimeUntilNextAllowed();
            if (sleepNanos > 0)
            {
                // The deadline is fixed before logging, so the time spent building the log message
                // counts toward the wait.
                long exitTime = System.nanoTime() + sleepNanos;
                if (debugEnabled)
                {
                    long sleepMillis = sleepNanos / NANOS_PER_MILLI;
                    int nanos = (int)(sleepNanos % NANOS_PER_MILLI);
                    long spanNanos = timestamps.getBack() - timestamps.getFront();
                    log("Speed limit " + limitDescription + " is reached within last " +
                        (spanNanos / NANOS_PER_MILLI) + " ms. Sleeping for " + sleepMillis +
                        " ms and " + nanos + " ns.");
                }

                // Re-measured from the deadline so the sleep is not longer than needed.
                sleepNanos = exitTime - System.nanoTime();
                while (sleepNanos > 0L)
                {
                    // Thread.sleep can return early, so the loop keeps sleeping until the fixed
                    // deadline has passed.
                    Thread.sleep(sleepNanos / NANOS_PER_MILLI, (int)(sleepNanos % NANOS_PER_MILLI));
                    if (exitTime > System.nanoTime())
                        sleepNanos = exitTime - System.nanoTime();
                    else
                        sleepNanos = 0L;
                }
            }
        }
    }

    /**
     * Gets time (in nanos) that is necessary to wait before next message could be sent/received.
     *
     * @return time (in nanos) that is necessary to wait before next message could be sent/received. Or
     *         0 if it could be done now.
     */
    private long getTimeUntilNextAllowed()
    {
        long currentTimeNanos = System.nanoTime();
        // The next message is allowed once the oldest recorded tick leaves the window. With 10
        // msgs/sec, oldest tick at t and now at t+300 ms, the wait is 700 ms.
        long timeDelta = (timestamps.getFront() + intervalNanos) - currentTimeNanos;
        if (timeDelta > 0)
            return timeDelta;
        else
            return 0;
    }

    /**
     * Records the current time as a message timestamp.
     */
    public void tick()
    {
        // The monotonic clock is used, so changes to the wall clock do not affect the limit.
        long currentTimeNanos = System.nanoTime();
        timestamps.pushBack(currentTimeNanos);
    }

    /**
     * Checks whether speed limit is reached by last received messages.
     */
    public boolean isLimitReached()
    {
        boolean isLimitReached = false;

        int messageCount = timestamps.getSize();
        if (messageCount > 0)
        {
            long timeSpan = timestamps.getBack() - timestamps.getFront();
            // Fewer than maxMessages recorded ticks can never reach the limit, however close
            // together they are.
            if (messageCount == maxMessages)
                isLimitReached = (timeSpan < intervalNanos);
        }

        return isLimitReached;
    }

    /**
     * Checks whether speed limit will be reached in case if next message will be sent.
     */
    public boolean willLimitBeExceeded()
    {
        boolean isLimitReached = false;

        int messageCount = timestamps.getSize();

        if (messageCount > 0)
        {
            if (messageCount == maxMessages)
            {
                // Unlike isLimitReached, this measures from now rather than from the newest tick,
                // so it predicts the effect of a message sent at this moment.
                long timeSpan = System.nanoTime() - timestamps.getFront();

                isLimitReached = (timeSpan < intervalNanos);
            }
        }

        return isLimitReached;

    }

    private synchronized void log(String msg)
    {
        GlobalSystem.logForcedly(CLASS_NAME + " [" + connectionName + "]: " + msg);
    }

    private static boolean isDebugEnabled(String connectionName)
    {
        // Debug is on only when the property is exactly "true" (ignoring case); the name mask
        // defaults to "*".
        boolean isDebugEnabled = Boolean.getBoolean(DEBUG_PROPERTY_NAME);
        String nameMask = System.getProperty(DEBUG_NAME_MASK_PROPERTY_NAME, "*");
        if (isDebugEnabled)
            return UtilityFunctions.isStringLike(connectionName, nameMask);
        else
            return isDebugEnabled;
    }
}
