package com.zalrizo.util.expr.math.functions;

import java.util.Calendar;

/**
 * currentMinute(): minute of the hour (0-59) in the local time zone.
 */
public class CurrentMinuteFunction extends AbstractNoArgsFunction {

	public String getStringPresentation() {
		return "currentMinute";
	}

	protected double calculate() {
		// Uses the JVM default zone and reads the clock on every evaluation.
		return Calendar.getInstance().get(Calendar.MINUTE);
	}
}
