package com.zalrizo.util.expr.math.functions;

import com.zalrizo.util.expr.visitor.IExprVisitor;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * currentDayOfWeek() / currentDayOfWeek('zone'): today's day of the week, 1 (Sunday) to 7
 * (Saturday), in the time zone (local when none is given).
 */
public class CurrentDayOfWeekFunction extends AbstractNoArgsFunction {

	private final String timeZoneString;
	private final TimeZone timeZone;

	public CurrentDayOfWeekFunction(String timeZoneString) {
		this.timeZoneString = timeZoneString;
		// The zone is resolved once, when the function is built.
		this.timeZone = TimeZoneSupport.getTimeZone(timeZoneString);
	}

	public String getTimeZoneString() {
		return timeZoneString;
	}

	public String getStringPresentation() {
		return "currentDayOfWeek";
	}

	/**
	 * A new calendar holds the current instant in the zone. Calendar numbers Sunday 1 to Saturday
	 * 7 whatever the locale.
	 */
	protected double calculate() {
		return new GregorianCalendar(timeZone, Locale.US).get(Calendar.DAY_OF_WEEK);
	}

	public void accept(IExprVisitor visitor) {
		visitor.visit(this);
	}
}
