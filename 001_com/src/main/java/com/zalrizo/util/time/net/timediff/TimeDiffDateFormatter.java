/*
 * Formats epoch milliseconds as month, day, time with milliseconds and zone offset, using US month
 * names and the default time zone; each thread gets its own SimpleDateFormat because that class is
 * not thread-safe.
 */
package com.zalrizo.util.time.net.timediff;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatter for logging purposes.
 */
final class TimeDiffDateFormatter
{
	static final ThreadLocal<DateFormat> DateFormat_ = new ThreadLocal<DateFormat>()
	{
        @Override
	    protected DateFormat initialValue()
	    {
	        return new SimpleDateFormat("MMM d HH:mm:ss.SSS Z", Locale.US);
	    }
	};

    public static String formatTimemillis(long timeMillis)
    {
        return DateFormat_.get().format(new Date(timeMillis));
    }
}
