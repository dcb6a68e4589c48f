package com.zalrizo.util.expr.math.functions;

import java.util.Calendar;

/**
 * currentHour(): hour of the day (0-23) in the local time zone.
 */
public class CurrentHourFunction extends AbstractNoArgsFunction {

	public String getStringPresentation() {
		return "currentHour";
	}

	protected double calculate() {
		// Uses the JVM default zone and reads the clock on every evaluation.
		return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
	}
}
