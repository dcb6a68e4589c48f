package com.zalrizo.util.expr.math.functions;

import com.zalrizo.util.expr.visitor.IExprVisitor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * time('text', 'format') / time('text', 'format', 'zone'): the text read with the
 * SimpleDateFormat pattern in the time zone (UTC when none is given). A pattern with only time
 * fields gives a time of day (milliseconds since midnight), one with date fields a time since epoch.
 */
public class TimeFunction extends AbstractNoArgsFunction {

	private final String timeString;
	private final String timeFormatString;
	private final String timeZoneString;
	private final double time;

	public TimeFunction(String timeString, String timeFormatString, String timeZoneString) throws ParseException {
		this.timeString = timeString;
		this.timeFormatString = timeFormatString;
		this.timeZoneString = timeZoneString;
		// Parsed once when built, so text that does not match fails at construction, not at
		// evaluation.
		SimpleDateFormat format = new SimpleDateFormat(timeFormatString, Locale.US);
		// Strict parsing: out-of-range fields such as hour 25 are rejected, not rolled over.
		format.setLenient(false);
		// Defaults to UTC, so "01:30" with pattern "HH:mm" gives 5400000.
		format.setTimeZone(timeZoneString == null ? TimeZone.getTimeZone("UTC") : TimeZoneSupport.getTimeZone(timeZoneString));
		this.time = format.parse(timeString).getTime();
	}

	public String getTimeString() {
		return timeString;
	}

	public String getTimeFormatString() {
		return timeFormatString;
	}

	public String getTimeZoneString() {
		return timeZoneString;
	}

	public String getStringPresentation() {
		return "time";
	}

	protected double calculate() {
		return time;
	}

	public void accept(IExprVisitor visitor) {
		visitor.visit(this);
	}
}
