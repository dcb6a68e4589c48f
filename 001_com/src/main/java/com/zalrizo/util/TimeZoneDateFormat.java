package com.zalrizo.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A date formatter that has a time zone and specifier and can process DateFormat patterns with a
 * time zone appended.<br>
 * <br>
 * The format is &lt;SimpleDateFormatpattern&gt; <i><b>"TZ:'ID-OF-TIME-ZONE'"</b></i><br>
 * <br>
 * <b>"ID-OF-TIME-ZONE"</b> can be a java.util.TimeZone ID (e.g. "America/New_York"), "&lt;local&gt;"
 * (for the local time zone, i.e. the one from GlobalSystem.getLocalTimeZone()), or blank for
 * TimeZone.getDefault().<br>
 * <br>
 * An example of creating a formatter for the local time zone is:<br>
 * <br>
 * new TimeZoneDateFormat().setFormat("HH:mm:ss " + TimeZoneDateFormat.TIME_ZONE_MARK + "'" + TimeZoneDateFormat.LOCAL_TIME_ZONE
 * + "'")<br>
 * <br>
 * or just "HH:mm:ss TZ:'&lt;local&gt;'"<br>
 * <br>
 * Any errors are just logged to GlobalSystem.getLogFacility().error() (if the TimeZone specification
 * is invalid).
 */

public class TimeZoneDateFormat extends SimpleDateFormat
{
    public static final String LOCAL_TIME_ZONE = "<local>";
    /** the global indicator that a timezone has been specified. */
    public static final String TIME_ZONE_MARK = "TZ:";

    /** the delimiter for the date format & timezone */
    public static final String TIME_ZONE_DELIMITER = " ";

    /** Default constructor. */
    public TimeZoneDateFormat()
    {
    }

    /**
     * initialize with a SimpleDateFormat pattern.
     * 
     * @param aPattern the pattern
     */
    public TimeZoneDateFormat(String aPattern)
    {
        super(aPattern);
    }

    /**
     * Constructor that initializes the local time zone calculation.
     * <b>Note:</b> the local time zone is ONLY used by default if "useLocalTimeZoneByDefault" is specified
     * AND if the format does not already specify a time zone.
     * 
     * @param aPattern the pattern
     * @param useLocalTimeZoneByDefault flag to specify that if no timezone is specified, use GlobalSystem.getLocalTimeZone().
     */
    public TimeZoneDateFormat(String aPattern, boolean useLocalTimeZoneByDefault)
    {
        applyFormat(aPattern, true, useLocalTimeZoneByDefault);
    }

    /**
     * Sets the format.
     * 
     * @param aPattern to use
     * @return this
     */
    public TimeZoneDateFormat setFormat(String aPattern)
    {
        return applyFormat(aPattern, true, false);
    }

    /**
     * Explicitly Sets the format. (allows exception to be thrown)
     * 
     * @param aPattern pattern to use
     * @return this
     * @throws IllegalArgumentException if the timezone ID is not recognized
     */
    public TimeZoneDateFormat setFormatWithException(String aPattern) throws IllegalArgumentException
    {
        return applyFormat(aPattern, false, false);
    }

    /**
     * Set whether to turn on or off error logging. By default, it is on. <br>
     * In some cases, turning it off (making it <code>false</code>) is useful if this class is initialized
     * very early in the system startup and the logger is not yet initialized.
     * 
     * @param aLogErrors if set to <code>true</code>, errors in loading the <code>TimeZone</code> will be
     *            sent to the error logger. Otherwise, they are ignored.
     */
    public void setLogErrors(boolean aLogErrors)
    {
        logErrors = aLogErrors;
    }

    /**
     * Get the string of the format.
     * 
     * @return a valid String representation of the format, which <br>
     *         includes all pertinent formatting information.
     */
    public String getFormat()
    {
        String timeFormat = toPattern();
        // The time zone is always written, so feeding this string back through setFormat rebuilds
        // the same zone, including the local marker.
        String timeZone = TIME_ZONE_PREFIX + (isLocalTimeZone() ? LOCAL_TIME_ZONE : getTimeZoneId()) + QUOTE_END;
        // For an empty pattern the result is the zone part alone, with no leading delimiter.
        return isBlank(timeFormat) ? timeZone : timeFormat + TIME_ZONE_DELIMITER + timeZone;
    }

    public void setTimeZone(String aTimeZoneName)
    {
        applyTimeZone(aTimeZoneName, true);
    }

    public String getTimeZoneId()
    {
        return getTimeZone().getID();
    }

    /**
     * Get a flag to determine if the time zone is using the local time zone or not
     * (GlobalSystem.getLocalTimeZone() localhost time zone)
     */
    public boolean isLocalTimeZone()
    {
        return localTimeZone;
    }

    /**
     * Expects the zone, when present, to be the last part of the pattern, preceded by one space
     * and closed by a single quote. For "HH:mm TZ:'GMT'" this gives the pattern "HH:mm" and the
     * zone "GMT".
     */
    private TimeZoneDateFormat applyFormat(String aFormat, boolean aCatchErrors, boolean aUseLocalTimeZoneByDefault)
        throws IllegalArgumentException
    {
        String timeFormat = "";
        String timeZoneName = null;
        if(!isBlank(aFormat))
        {
            int tzIndex = aFormat.indexOf(TIME_ZONE_PREFIX);
            if(tzIndex == -1)
            {
                timeFormat = aFormat;
            } else
            {
                // gather the timezone name, stripping out any tick marks OUTSIDE of
                // the TIME_ZONE_ID
                timeZoneName = aFormat.substring(tzIndex + TIME_ZONE_PREFIX.length(), aFormat.length() - QUOTE_END.length());
                // When the mark starts the string there is no pattern and no delimiter to strip,
                // so timeFormat stays empty.
                if(tzIndex > 0)
                    timeFormat = aFormat.substring(0, tzIndex - TIME_ZONE_DELIMITER.length());
            }
        }
        // A blank format still applies an empty pattern, which clears any pattern set earlier.
        applyPattern(timeFormat);
        // The local default is used only if the format names no zone; an explicit blank zone in
        // the format still means TimeZone.getDefault().
        if(timeZoneName == null && aUseLocalTimeZoneByDefault)
            applyTimeZone(LOCAL_TIME_ZONE, aCatchErrors);
        else
            applyTimeZone(timeZoneName, aCatchErrors);
        return this;
    }

    /**
     * Resets the local flag first so that only the "<local>" name leaves it true.
     */
    private void applyTimeZone(String aTimeZoneName, boolean catchErrors) throws IllegalArgumentException
    {
        localTimeZone = false;
        TimeZone timeZone = null;
        if(LOCAL_TIME_ZONE.equals(aTimeZoneName))
        {
            localTimeZone = true;
            timeZone = GlobalSystem.getLocalTimeZone();
            // Falls back to the JVM default when no local zone is available.
            if(timeZone == null)
                timeZone = TimeZone.getDefault();
        } else if(aTimeZoneName == null || aTimeZoneName.trim().length() == 0)
            timeZone = TimeZone.getDefault();
        else
            if(catchErrors)
            {// catch errors and send to Error logger if appropriate
                try
                {
                    timeZone = UtilityFunctions.getTimeZoneWithException(aTimeZoneName, true);
                } catch(IllegalArgumentException exp)
                {
                    // Not reached for an unknown ID, which gives GMT when invalid IDs are ignored;
                    // any other failure falls back to the JVM default zone.
                    timeZone = TimeZone.getDefault();
                    if(logErrors)
                        GlobalSystem.getLogFacility().error().write(exp);
                }
            } else
                timeZone = UtilityFunctions.getTimeZoneWithException(aTimeZoneName, false);
        setTimeZone(timeZone);
    }

    private static final boolean isBlank(String aString)
    {
        return aString == null || aString.trim().length() == 0;
    }

    /** whether the local time zone is used by this format. */
    private boolean localTimeZone = false;
    /** Flag to turn on or off error logging. */
    private boolean logErrors = true;

    private static final String QUOTE = "'";
    /**
     * Must match TIME_ZONE_MARK followed by QUOTE, since parsing and getFormat both depend on this
     * exact prefix.
     */
    private static final String TIME_ZONE_PREFIX = "TZ:'";
    private static final String QUOTE_END = "'";
    private static final long serialVersionUID = 1L;

    /**
     * Simple main to test time zone format.
     * 
     * @param aArguments not used.
     */
    public static void main(String[] aArguments)
    {
        TimeZoneDateFormat tzFormat = new TimeZoneDateFormat();
        tzFormat.applyPattern("HH:mm");
        tzFormat.setTimeZone("GMT");
        System.out.println("!!! getFormat()=" + tzFormat.format(new Date()));
    }

}
