package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.util.xml.XMLData;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * This class represents schedule of weekly sequence reset.
 * 
 */
public class ELTWeeklyResetCalendar
{

    /** Type of container that keeps information about days of the week. */
    enum DayOfWeek
    {
        SUNDAY(Calendar.SUNDAY),
        MONDAY(Calendar.MONDAY),
        TUESDAY(Calendar.TUESDAY),
        WEDNESDAY(Calendar.WEDNESDAY),
        THURSDAY(Calendar.THURSDAY),
        FRIDAY(Calendar.FRIDAY),
        SATURDAY(Calendar.SATURDAY);

        private final int value;

        DayOfWeek(int dayOfWeek)
        {
            this.value = dayOfWeek;
        }

        int getValue()
        {
            return value;
        }
    }

    private static final String ATTR_DAY_OF_WEEK = "dayOfWeek";
    private static final String ATTR_TIME = "time";
    private static final String ATTR_TIME_ZONE = "timeZone";

    private final DayOfWeek dayOfWeek;
    private final int hours;
    private final int minutes;
    private final int seconds;
    private final TimeZone timeZone;
    private final DateFormat formatter;
    
    ELTWeeklyResetCalendar(XMLData config)
    {
        if (config == null)
        {
            throw new NullPointerException("'ResetTime' configuration is empty");
        }
    
        if (!config.isAttributeSet(ATTR_DAY_OF_WEEK))
        {
            throw new IllegalArgumentException("'" + ATTR_DAY_OF_WEEK + "' attr isn't set");
        }
        // The name is matched after upper-casing, so "monday" and "Monday" both work; an unknown
        // name throws IllegalArgumentException.
        dayOfWeek = DayOfWeek.valueOf(config.getAttributeStringValue(ATTR_DAY_OF_WEEK).toUpperCase());
    
        if (!config.isAttributeSet(ATTR_TIME_ZONE))
        {
            throw new IllegalArgumentException("'" + ATTR_TIME_ZONE + "' attr isn't set");
        }
        // TimeZone.getTimeZone returns GMT for an unrecognised ID instead of failing.
        timeZone = TimeZone.getTimeZone(config.getAttributeStringValue(ATTR_TIME_ZONE));
        
        formatter = createFormatter(timeZone);
        
        if (!config.isAttributeSet(ATTR_TIME))
        {
            throw new IllegalArgumentException("'" + ATTR_TIME + "' attr isn't set");
        }
    
        try
        {
            // The time is parsed and read back in the default zone, so the hour, minute and second
            // fields equal the configured text.
            Date time = new SimpleDateFormat("HH:mm:ss").parse(config.getAttributeStringValue(ATTR_TIME));
    
            hours = time.getHours();
            minutes = time.getMinutes();
            seconds = time.getSeconds();
        }
        catch (ParseException e)
        {
            throw new IllegalArgumentException("'" + ATTR_TIME + "' attr has incorrect format: " + e);
        }
    }

    ELTWeeklyResetCalendar(DayOfWeek dayOfWeek, int hours, int minutes, int seconds, TimeZone timeZone)
    {
        this.dayOfWeek = dayOfWeek;
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
        this.timeZone = timeZone;
        formatter = createFormatter(this.timeZone);
    }

    /**
     * Returns previous time of sequence weekly reset (this time can be in the past)
     * 
     * @param currentTime time relative to which weekly reset should be calculated
     * @return previous time of sequence weekly reset
     */
    Calendar getPrevTime(Calendar currentTime)
    {
        // Cloned so the caller's calendar is not changed.
        Calendar resetTime = (Calendar) currentTime.clone();
    
        applyResetTime(resetTime);
    
        // Setting the weekday stays in the current calendar week and can land later than now;
        // stepping back 7 days gives the latest reset at or before now.
        if (resetTime.after(currentTime))
        {
            resetTime.add(Calendar.DAY_OF_YEAR, -7);
        }
        
        return resetTime;
    }

    /**
     * Returns next time of sequence weekly reset (first time in the future)
     * 
     * @return next time of sequence weekly reset (first time in the future)
     */
    public Calendar getNextTime()
    {
        return getNextTime(currentTimeInZone());
    }

    /**
     * Returns next time of sequence weekly reset (first time in the future)
     * 
     * @param currentTime time relative to which weekly reset should be calculated
     * @return next time of sequence weekly reset (first time in the future)
     */
    Calendar getNextTime(Calendar currentTime)
    {
        Calendar resetTime = (Calendar) currentTime.clone();
        
        applyResetTime(resetTime);
    
        // A reset exactly at currentTime counts as the next one; only an earlier result is moved
        // forward a week.
        if (resetTime.before(currentTime))
        {
            resetTime.add(Calendar.DAY_OF_YEAR, 7);
        }
    
        return resetTime;
    }

    /**
     * Returns true if weekly reset must be done, false otherwise.
     * 
     * @param lastTimeMessageFiredInput time of last sent message
     * @return true if weekly reset must be done, false otherwise
     */
    public boolean mustDoReset(Date lastTimeMessageFiredInput)
    {
        return mustDoReset(lastTimeMessageFiredInput, currentTimeInZone());
    }
    
    boolean mustDoReset(Date lastTimeMessageFiredInput, Calendar currentTime)
    {
        Calendar prevTime = getPrevTime(currentTime);
        prevTime = convertToGMT(prevTime);
    
        // A null last-message time always forces a reset; otherwise a reset is due when the last
        // message came before the latest scheduled reset.
        return lastTimeMessageFiredInput == null || lastTimeMessageFiredInput.before(prevTime.getTime());
    }

    static Calendar convertToGMT(Calendar converted)
    {
        // Only the instant is kept; the result shows it in GMT.
        Calendar result = new GregorianCalendar(ELTSystem.TIME_ZONE_GMT);
        result.setTimeInMillis(converted.getTimeInMillis());
        return result;
    }

    /**
     * Synchronized because one SimpleDateFormat instance is shared, and SimpleDateFormat is not
     * thread-safe.
     */
    public synchronized String format(Calendar time)
    {
        return formatter.format(time.getTime());
    }

    private Calendar currentTimeInZone()
    {
        return new GregorianCalendar(timeZone);
    }

    int getHours()
    {
        return hours;
    }

    int getMinutes()
    {
        return minutes;
    }
    
    int getSeconds()
    {
        return seconds;
    }

    private static DateFormat createFormatter(TimeZone timeZone)
    {
        DateFormat result = new SimpleDateFormat("MMM d HH:mm:ss.SSS Z");
        result.setTimeZone(timeZone);
        return result;
    }

    private void applyResetTime(Calendar currentTime)
    {
        currentTime.set(Calendar.DAY_OF_WEEK, dayOfWeek.getValue());
        currentTime.set(Calendar.HOUR_OF_DAY, hours);
        currentTime.set(Calendar.MINUTE, minutes);
        currentTime.set(Calendar.SECOND, seconds);
        // Milliseconds are cleared so before and after comparisons hit the exact second.
        currentTime.set(Calendar.MILLISECOND, 0);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("[dayOfWeek = ").append(dayOfWeek);
        sb.append(", time = '").append(hours).append(':');
        sb.append(minutes).append(':').append(seconds).append('\'');
        sb.append(", timeZone = '").append(timeZone.getID()).append("']");

        return sb.toString();
    }
}
