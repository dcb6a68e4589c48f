package com.zalrizo.jmx;

import com.zalrizo.util.FIFOQueue;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.SimpleCalendar;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.management.Notification;

/**
 * This class models multiple forms of {@link Notification} blocking mechanism.
 * The supported notification blocking mechanism are by time of the day or by
 * notification rate. Multiple blocking mechanism could be used together.
 *
 * <p>Not synchronized.</p>
 */
class NotificationRegulator
{
    /**
     * Configuration constant for time formatting, a optional attribute.
     */
    protected static final String ATTR_TIME_FORMAT =  "timeFormat";

    /**
     * Configuration constant for start time, a optional attribute.
     */
    protected static final String ATTR_START_TIME =  "startTime";

    /**
     * Configuration constant for end time, a optional attribute.
     */
    protected static final String ATTR_END_TIME =  "endTime";

    /**
     * Configuration constant for maximum rate, a optional attribute, the format of value
     * is [max notification count]:[max notification window time in second].
     */
    protected static final String ATTR_MAX_RATE =  "maxRate";

    /**
     * The separator between rate and windows sizes in maxRate attribute.
     */
    protected static final String SEPARATOR = ":";

    /**
     * One hour in milliseconds: 1000 * 60 * 60 = 3,600,000.
     */
    protected static final int MSC_IN_AN_HOUR = 1000 * 60 * 60;

    /**
     * One day in milliseconds, 86,400,000, which still fits in an int; it is added to endTime_
     * when the end wraps past midnight.
     */
    protected static final int MSC_IN_A_DAY = MSC_IN_AN_HOUR * 24;

    /**
     * The formatter for the timestamp of the notification which is currently presented
     * in the application timezone.
     */
    protected SimpleDateFormat notificationTimeStampFormater_;

    /**
     * The queue used to determine the window of rates in number of notification.
     * The size of this queue is for the internal max rate in number of notification.
     * When it is null, the notification rate is not a blocking criterial.
     */
    protected FIFOQueue notificationQueue_;

    /**
     * Temporary time holder to reduce creation of object while mediates and filters
     * outgoing alarms.
     */
    protected Date timestampHolder_;

    /**
     * In millisecond, the time window of the rate in notification count.
     */
    protected long maxWindow_;

    /**
     * The count of the max notification in the window represented by maxWindow_.
     */
    protected int maxCount_;

    /**
     * Owner of this notification filter, used for debugging.
     */
    protected String name_;

    /**
     * The formatter for time only that can also be used to format the start time and end time
     * during reporting.
     */
    protected SimpleDateFormat timeFormater_;

    /**
     * The start of the period during which the notification is allowed to be send out,
     * in the time zone of this application. If it is not null, the notification is
     * blocked before it reaches this specific time.
     */
    protected Date startTime_;

    /**
     * The end of the period during which the notification is allowed to be send out,
     * in the time zone of this application. If it is not null, the notification is
     * blocked from this specific time on.
     */
    protected Date endTime_;

    /**
     * Initialize the notification blocking by time of the day and notification rate.
     * The rate is given by the attribute 'maxRate' and the start and end time by the
     * attributes 'startTime' and 'endTime' representing the time only.
     *
     * @param data an input {@link XMLData} object which provide all configuration data,
     * which is expected to have 'maxRate' to determine whether this is enable. If this
     * is not specified, mechanism of notification rate throttlling would be disabled. The
     * optional attribute 'startTime' and 'endTime' determines how the notification is
     * throttled by time of day. If only the 'startTime' is specified, the notification
     * will be blocked until the startTime is reached.
     * @param name the name to be used in debug log messages to indiciate who is blocking
     * the notification.
     *
     * @exception IllegalArgumentException if any attribute value cannot be translated or
     * the attribute value is incorrect.
     */
    public NotificationRegulator(XMLData data, String name)
    {
        // Set first so the queue name built below can include it.
        name_ = name;

        // Get max rates and build the queue to be tested before any offending event to
        // be logged.
        String maxRate = data.getAttributeStringValue(ATTR_MAX_RATE, null);
        // With no maxRate attribute the queue stays null and rate throttling is off.
        if (null != maxRate)
        {
            // Must use maxRate = X:Y format
            int separatorPos = maxRate.indexOf(SEPARATOR);
            if (-1 == separatorPos)
            {
                throw new IllegalArgumentException("Attribute " + ATTR_MAX_RATE +
                                                   " does not contain the separator '" +
                                                   SEPARATOR + '\'');
            }
            // The part after the separator is in seconds, so "5:60" gives a 60,000 ms window. A
            // non-numeric part throws NumberFormatException, which is an IllegalArgumentException.
            maxWindow_ = 1000 * Long.parseLong(maxRate.substring(separatorPos + 1));
            // The part before the separator is the count, and it also sets the queue capacity:
            // "5:60" allows five notifications in any 60 second span.
            maxCount_ = Integer.parseInt(maxRate.substring(0, separatorPos));
            notificationQueue_ = new FIFOQueue(name_ + " notification queue", maxCount_);
        }

        // Prepare the format for parsing start time and end time
        timestampHolder_ = new Date(0L);
        // This format is used only for debug output of notification, start and end times in the
        // local zone.
        notificationTimeStampFormater_ = new SimpleDateFormat("H:mm:ss.SSS z");
        notificationTimeStampFormater_.setTimeZone(GlobalSystem.getLocalTimeZone());
        // The pattern from timeFormat parses both startTime and endTime. It defaults to hours and
        // minutes, such as "8:30".
        timeFormater_ = new SimpleDateFormat(data.getAttributeStringValue(ATTR_TIME_FORMAT, "H:mm"));
        timeFormater_.setTimeZone(GlobalSystem.getLocalTimeZone());
        SimpleCalendar calendar = new SimpleCalendar(GlobalSystem.getLocalTimeZone());
        // The same "now" is used for both times so that they fall on the same calendar date before
        // they are compared.
        Date now = new Date();

        // If there is a start time, enable this mechanism
        String startTimeString = data.getAttributeStringValue(ATTR_START_TIME, null);
        if (null != startTimeString)
        {
            try
            {
                // The parsed Date holds only a time of day relative to the epoch. The next call
                // moves it onto today's date so it can be compared with notification timestamps.
                startTime_ = timeFormater_.parse(startTimeString);
                UtilityFunctions.convertTimeOnlyToCurrentDate(startTime_, now, calendar,
                                                              GlobalSystem.getLocalTimeZone());
            }
            catch (ParseException x)
            {
                // Log the reason and reject the configuration
                GlobalSystem.getLogFacility().error().write(x);
                // The ParseException is logged first because only the message text goes into the
                // thrown exception.
                throw new IllegalArgumentException("startTime '" + startTimeString +
                                                   "' is not in the correct format of '" +
                                                   timeFormater_.toPattern() + '\'');
            }
        }

        // If there is an end time, enable this mechanism
        String endTimeString = data.getAttributeStringValue(ATTR_END_TIME, null);
        if (null != endTimeString)
        {
            try
            {
                endTime_ = timeFormater_.parse(endTimeString);
                UtilityFunctions.convertTimeOnlyToCurrentDate(endTime_, now, calendar,
                                                              GlobalSystem.getLocalTimeZone());
                // If we receieve an endtime before the start time, we assume the end time
                // occurs on the next day
                if (null != startTime_ && startTime_.getTime() >= endTime_.getTime())
                {
                    // For example, start 22:00 and end 06:00 becomes 22:00 today to 06:00
                    // tomorrow. Equal start and end times give a full 24-hour window.
                    endTime_.setTime(endTime_.getTime() + MSC_IN_A_DAY);
                }
            }
            catch (ParseException x)
            {
                // Log the reason and reject the configuration
                GlobalSystem.getLogFacility().error().write(x);
                throw new IllegalArgumentException("endTime '" + endTimeString +
                                                   "' is not in the correct format of '" +
                                                   timeFormater_.toPattern() + '\'');
            }
        }
    }

    /**
     * This method tests whether a specific incoming Notification is transmitable
     * at this time. It assumes that the notification is transmitable, then begins
     * testing for unqualifying conditions (like out of time frame transmission or
     * offending frequency rate).
     *
     * @param notification the value which will be tested. Its only important field
     * is the time and its type. If it is within the time frame and the rate
     * limitation module is available, this object is logged in the internal queue.
     *
     * @return true if the notification is qualified to be transmitted out now,
     * false otherwise.
     */
    protected boolean isWithinNotificationPeriod(Notification notification)
    {
        // A notification is allowed unless one of the checks below rejects it.
        boolean result = true;

        // Once the next day's period has begun, move the configured times forward by a day
        while (null != endTime_ && notification.getTimeStamp() >= getNextPeriodStart())
        {
            if (null != startTime_)
            {
                startTime_.setTime(startTime_.getTime() + MSC_IN_A_DAY);
            }
            endTime_.setTime(endTime_.getTime() + MSC_IN_A_DAY);
        }

        // If the notification is outside the configured time frame, it is blocked
        if ((null != startTime_ && notification.getTimeStamp() < startTime_.getTime()) ||
            (null != endTime_ && endTime_.getTime() <= notification.getTimeStamp() ))
        {
            // The debugging message will not be created if the debug cannot support
            if (2 <= GlobalSystem.getLogFacility().debug().getOutputLevel())
            {
                StringBuffer logBuffer = new StringBuffer();
                logBuffer.append(name_);
                logBuffer.append(" is blocking notification type='");
                logBuffer.append(notification.getType());
                logBuffer.append("', current=");
                timestampHolder_.setTime(notification.getTimeStamp());
                logBuffer.append(notificationTimeStampFormater_.format(timestampHolder_));
                if (null != startTime_)
                {
                    logBuffer.append(", start=");
                    logBuffer.append(notificationTimeStampFormater_.format(startTime_));
                }
                if (null != endTime_)
                {
                    logBuffer.append(", end=");
                    logBuffer.append(notificationTimeStampFormater_.format(endTime_));
                }
                GlobalSystem.getLogFacility().debug().write(logBuffer);
            }
            // A notification blocked by time is not added to the rate queue, so it does not count
            // toward the rate.
            result = false;
        }

        // If rate throttling is enabled, make sure this notification does not occur
        // within the windows specified previously.
        else if (null != notificationQueue_)
        {
            // Throttling starts only once maxCount_ timestamps are held. Until then every
            // notification passes.
            if (notificationQueue_.getSize() == maxCount_)
            {
                // Test the oldest element in the queue which will represent the oldest
                // notification in the past window of clock time.
                Notification oldest = (Notification)notificationQueue_.pop();
                // If the ellapsed time is less than the allowable window, we are blocking
                // this notification. Of course we are using the timestamp available directly
                // from the notification themselves.
                if (notification.getTimeStamp() - oldest.getTimeStamp() < maxWindow_)
                {
                    // For efficient, check the debug level first, then if there is a need to
                    // write, create the string and log the data
                    if (2 <= GlobalSystem.getLogFacility().debug().getOutputLevel())
                    {
                        StringBuffer logBuffer = new StringBuffer();
                        logBuffer.append(name_);
                        logBuffer.append(" is blocking notification type='");
                        logBuffer.append(notification.getType());
                        logBuffer.append("', current=");
                        timestampHolder_.setTime(notification.getTimeStamp());
                        logBuffer.append(notificationTimeStampFormater_.format(timestampHolder_));
                        logBuffer.append(", [");
                        // After the pop, the oldest entry was at index maxCount_ - 1 of the full
                        // window.
                        logBuffer.append(maxCount_ - 1);
                        logBuffer.append("]=");
                        timestampHolder_.setTime(oldest.getTimeStamp());
                        logBuffer.append(notificationTimeStampFormater_.format(timestampHolder_));
                        GlobalSystem.getLogFacility().debug().write(logBuffer);
                    }

                    // The oldest entry has already been popped and the current one is still pushed
                    // below, so blocked notifications count toward the rate too. The queue always
                    // ends up back at maxCount_ entries.
                    result = false;
                }
            }
            // Now insert the current notification which could be the newest or the only
            notificationQueue_.push(notification);
        }

        return result;
    }

    /**
     * Returns the start of the following day's period: the start time plus one day, or the
     * local midnight after the end time when no start time is configured.
     */
    private long getNextPeriodStart()
    {
        if (null != startTime_)
        {
            return startTime_.getTime() + MSC_IN_A_DAY;
        }
        Calendar calendar = Calendar.getInstance(GlobalSystem.getLocalTimeZone());
        calendar.setTime(endTime_);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }
}
