/*
 * Alert rule for columns whose names fully match a regex. It parses the value as a double and
 * reports it when it falls outside the range or does not parse.
 */
package com.zalrizo.net.broker.daemon.perf;

import com.zalrizo.util.GlobalSystem;

import java.util.Collection;
import java.util.regex.Pattern;

public class RangeAlertChecker implements IAlertChecker {

	private final Pattern pattern;
	private final double min;
	private final double max;
	
	public RangeAlertChecker(Pattern pattern, double min, double max) {
		this.pattern = pattern;
		this.min = min;
		this.max = max;
	}

	@Override
	public void checkAlert(String field, String value, Collection<String> alerts) {
		boolean match = pattern.matcher(field).matches();
		GlobalSystem.getLogFacility().debug().write(pattern + " " + field + " -> " + match);
		if(match) {
			try {
				double v = Double.parseDouble(value);
				boolean inRange = isInRange(min, v, max);
				GlobalSystem.getLogFacility().debug().write(v + " [" + min + ".." + max + "] -> " + inRange);
				if(!inRange) {
					alerts.add(context(field, value) + v + " is out of range [" + min + ".." + max + "]");
				}
			}
			catch(NumberFormatException e) {
				// A value that does not parse is reported with the exception text instead of being
				// skipped.
				alerts.add(context(field, value) + e.toString());
			}
		}
	}

	boolean isInRange(double min, double v, double max) {
		// With min above max the range wraps: min 90, max 10 accepts 95 and 5 but rejects 50. NaN
		// fails every comparison, so it is always reported.
		return min <= max ? min <= v && v <= max : min <= v || v <= max;
	}

	String context(String field, String value) {
		return "field=<" + field + "> value=<" + value + ">: ";
	}
}
