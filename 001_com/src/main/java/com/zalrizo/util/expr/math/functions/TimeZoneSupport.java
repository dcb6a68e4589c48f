package com.zalrizo.util.expr.math.functions;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time zone handling shared by the date and time functions. Dates are held as the UTC midnight of
 * the day and time-only values as milliseconds since midnight, as Value holds them.
 */
public final class TimeZoneSupport {

	private TimeZoneSupport() {
	}

	/**
	 * Time zone of the given id; the local one for null. An unknown id is an error.
	 */
	public static TimeZone getTimeZone(String tzName) {
		if (tzName == null)
			return TimeZone.getDefault();
		TimeZone tz = TimeZone.getTimeZone(tzName);
		// TimeZone.getTimeZone gives GMT for an id it does not know, so a returned id that differs
		// from the requested one marks it as unknown.
		if (!tz.getID().equals(tzName) && !"GMT".equals(tzName))
			throw new IllegalArgumentException("Unknown time zone: " + tzName);
		return tz;
	}

	/**
	 * Date (UTC midnight of the day) of the given instant as seen in the time zone.
	 */
	public static double dateOf(double millis, TimeZone tz) {
		if (Double.isNaN(millis))
			return Double.NaN;
		Calendar c = new GregorianCalendar(tz, Locale.US);
		c.setTimeInMillis((long) millis);
		Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
		// Clearing the fields zeroes the hour, minute, second and millisecond, so only the date is
		// set.
		utc.clear();
		// The date is the one seen in tz. For example, 23:30 on 1 March at UTC-5 is 04:30 UTC on 2
		// March, but the result is 1 March 00:00 UTC.
		utc.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		return utc.getTimeInMillis();
	}
}
