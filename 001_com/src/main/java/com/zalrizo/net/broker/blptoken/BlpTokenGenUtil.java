/*
 * Builds the timestamp format for tokens: UTC time to the millisecond, prefixed by a sign in place
 * of the era.
 */
package com.zalrizo.net.broker.blptoken;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class BlpTokenGenUtil {
	public static final String TOKEN_CMD = "token";
	public static final String TIMEZONE = "UTC";
	public static final String FORMAT = "Gyyyy-MM-dd HH:mm:ss.SSS";

	/**
	 * Returns a new instance per call; SimpleDateFormat is not thread-safe, so one instance should
	 * not be shared across threads.
	 */
	public static DateFormat newDateFormat() {
		DateFormatSymbols syms = new DateFormatSymbols(Locale.US);

		// Replaces BC/AD with "-"/"+", so time 0 formats as "+1970-01-01 00:00:00.000".
		syms.setEras(new String[] { "-", "+" });
		SimpleDateFormat df = new SimpleDateFormat("Gyyyy-MM-dd HH:mm:ss.SSS",syms);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df;
	}
}
