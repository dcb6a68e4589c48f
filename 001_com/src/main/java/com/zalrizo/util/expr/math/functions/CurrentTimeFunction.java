package com.zalrizo.util.expr.math.functions;

/**
 * currentTime(): the current time, milliseconds since epoch.
 */
public class CurrentTimeFunction extends AbstractNoArgsFunction {

	public String getStringPresentation() {
		return "currentTime";
	}

	protected double calculate() {
		// Read fresh on every evaluation. A double holds current epoch milliseconds exactly.
		return System.currentTimeMillis();
	}
}
