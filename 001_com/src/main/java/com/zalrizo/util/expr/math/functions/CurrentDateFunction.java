/*
 * Today's date: TimeZoneSupport.dateOf applied to the current milliseconds in the stored zone. No
 * field is read, so every evaluation in the same day and zone gives the same value.
 */
package com.zalrizo.util.expr.math.functions;

import com.zalrizo.util.expr.visitor.IExprVisitor;

import java.util.TimeZone;

/**
 * currentDate() / currentDate('zone'): today's date in the time zone (local when none is given).
 */
public class CurrentDateFunction extends AbstractNoArgsFunction {

	private final String timeZoneString;
	private final TimeZone timeZone;

	public CurrentDateFunction(String timeZoneString) {
		this.timeZoneString = timeZoneString;
		// The zone is resolved once here and reused by every evaluation; a null name goes to
		// getTimeZone.
		this.timeZone = TimeZoneSupport.getTimeZone(timeZoneString);
	}

	public String getTimeZoneString() {
		return timeZoneString;
	}

	public String getStringPresentation() {
		return "currentDate";
	}

	protected double calculate() {
		return TimeZoneSupport.dateOf(System.currentTimeMillis(), timeZone);
	}

	public void accept(IExprVisitor visitor) {
		visitor.visit(this);
	}
}
