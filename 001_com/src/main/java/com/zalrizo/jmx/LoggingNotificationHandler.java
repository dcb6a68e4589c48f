package com.zalrizo.jmx;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.log.ILogFacility;
import com.zalrizo.util.log.ILogger;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.management.InstanceNotFoundException;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;

/**
 * Writes each received notification as one log line, using the level, facility, label and
 * timestamp format given in its configuration.
 */
public class LoggingNotificationHandler extends NotificationHandlerBase
{
    // ----------------------------- Constants -----------------------------
    /**
     * Configuration attribute name used on notification handler instances that
     * specifies the log level used when writing notification information.
     */
    protected static final String ATTR_LOG_LEVEL = "logLevel";

    /**
     * Configuration attribute name used on notification handler instances that
     * specifies the name of the log facility used to write out the
     * notification information.
     */
    protected static final String ATTR_LOG_FACILITY_NAME = "logFacilityName";

    /**
     * Configuration attribute name used on notification handler instances that
     * specifies the Java style timestamp format of the data displayed in the
     * log.
     */
    protected static final String ATTR_TIMESTAMP_FORMAT = "timestampFormat";

    /**
     * Configuration attribute name used on notification handler instances that
     * specifies the String constant used when printing the notification
     * information.
     */
    protected static final String ATTR_LABEL = "label";

    /**
     * Configuration value of the debug log level.
     */
    protected static final String LOG_LEVEL_DEBUG = "debug";

    /**
     * Configuration value of the info log level.
     */
    protected static final String LOG_LEVEL_INFO = "info";

    /**
     * Configuration value of the warning log level.
     */
    protected static final String LOG_LEVEL_WARNING = "warning";

    /**
     * Configuration value of the error log level.
     */
    protected static final String LOG_LEVEL_ERROR = "error";

    // ----------------------------- Fields -----------------------------
    /**
     * Formatter used to process timestamps and present them in a human
     * readable format.
     */
    protected SimpleDateFormat          dateFormater_;

    /**
     * Date instance used to hold the timestamp to write out.
     * @see #dateFormater_
     */
    protected Date                      timestampHolder_;

    /**
     * The logger used to write notification information.
     */
    protected ILogger                   logger_;

    /**
     * String label to include in log output that identifies the
     * notifications.
     */
    protected String                    label_;

    // ----------------------- INotificationHandler Implementation --------
    /**
     * Initializes this notification handler.
     *
     * @param   cfgData Configuration data for the handler.
     * @exception   MalformedObjectNameException
     * @exception   IOException
     * @exception   InstanceNotFoundException
     */
    @Override
    public void initialize(XMLData cfgData)
    throws MalformedObjectNameException,
           IOException,
           InstanceNotFoundException
    {
        // The base class starts the configured listeners before the logger and formatter below are
        // set up.
        super.initialize(cfgData);

        // create date instance to hold timestamp found on notifications
        timestampHolder_ = new Date(0L);

        // obtain a reference to the appropriate logger facility to use
        // when this notification handler writes notification information
        String logFacilityName = cfgData.getAttributeStringValue(
            ATTR_LOG_FACILITY_NAME,
            null);

        // default to system-wide log facility
        ILogFacility facility = (null != logFacilityName)
            ? GlobalSystem.getLogFacility(logFacilityName)
            : GlobalSystem.getLogFacility();

        // A named facility that cannot be found is rejected; an absent name falls back to the
        // system-wide facility.
        if(null == facility)
        {
            throw new IllegalArgumentException(
                "Unable to find log facility "+logFacilityName);
        }

        // get the logger associated with the appropriate log level
        String level = cfgData.getAttributeStringValue(ATTR_LOG_LEVEL);
        // logLevel is compared case-insensitively; any value other than the four levels throws.
        if (level.equalsIgnoreCase(LOG_LEVEL_DEBUG))
        {
            logger_ = facility.debug();
        }
        else if (level.equalsIgnoreCase(LOG_LEVEL_INFO))
        {
            logger_ = facility.info();
        }
        else if (level.equalsIgnoreCase(LOG_LEVEL_WARNING))
        {
            logger_ = facility.warning();
        }
        else if (level.equalsIgnoreCase(LOG_LEVEL_ERROR))
        {
            logger_ = facility.error();
        }
        else
        {
            throw new IllegalArgumentException(level+" is not valid log level");
        }

        // The default gives 12-hour time with milliseconds, AM/PM and zone, followed by
        // month-day-year.
        String timestampFormat = cfgData.getAttributeStringValue(
            ATTR_TIMESTAMP_FORMAT,
            "h:mm:ss.SSS a z MM-dd-yyyy");

        dateFormater_ = new SimpleDateFormat(timestampFormat);
        // Timestamps are shown in GlobalSystem's local time zone, not in the JVM default zone.
        dateFormater_.setTimeZone(GlobalSystem.getLocalTimeZone());

        // The label prefixes every line. The default is "Notification: ".
        label_ = cfgData.getAttributeStringValue(ATTR_LABEL, "Notification: ");
    }

    // ----------------------------- Methods -----------------------------
    /**
     * This method writes the notification information to the log, via the
     * configured logger.
     *
     * @param   notification The notification object.
     * @param   handback User object to associate with the notification.
     */
    @Override
    public void handleNotification(
        Notification notification,
        Object handback)
    {
        // update the timestamp
        timestampHolder_.setTime(notification.getTimeStamp());

        // The line has the form "<label>type=T, msg=M[, userData=U], timeStamp=..., seqNum=N".
        StringBuffer buffer = new StringBuffer();

        buffer.append(label_); buffer.append("type=");
        buffer.append(notification.getType()); buffer.append(", msg=");
        buffer.append(notification.getMessage());

        // userData is left out entirely when it is null.
        if (null != notification.getUserData())
        {
            buffer.append(", userData=");
            buffer.append(notification.getUserData());
        }

        buffer.append(", timeStamp=");
        buffer.append(dateFormater_.format(timestampHolder_));
        buffer.append(", seqNum=");
        buffer.append(notification.getSequenceNumber());

        // write out the notification information
        logger_.write(buffer);
    }
}
