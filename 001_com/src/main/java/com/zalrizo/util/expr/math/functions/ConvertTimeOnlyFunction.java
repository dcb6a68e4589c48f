package com.zalrizo.util.expr.math.functions;

import com.zalrizo.util.expr.math.IMathEvaluatable;
import com.zalrizo.util.expr.visitor.IExprVisitor;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * convertTimeOnly(t) / convertTimeOnly(t, 'zone'): the time of day t (milliseconds since midnight)
 * taken as today's time in the time zone (UTC when none is given), as milliseconds since epoch.
 */
public class ConvertTimeOnlyFunction extends AbstractFunction {

	private final String timeZoneString;
	private final TimeZone timeZone;

	public ConvertTimeOnlyFunction(IMathEvaluatable timeOnly) {
		this(timeOnly, null);
	}

	public ConvertTimeOnlyFunction(IMathEvaluatable timeOnly, String timeZoneString) {
		super(timeOnly, null);
		this.timeZoneString = timeZoneString;
		// No zone means UTC here. date() and currentDate() instead pass a null zone on as it is.
		this.timeZone = timeZoneString == null ? TimeZone.getTimeZone("UTC") : TimeZoneSupport.getTimeZone(timeZoneString);
	}

	public String getTimeZoneString() {
		return timeZoneString;
	}

	public String getStringPresentation() {
		return "convertTimeOnly";
	}

	/**
	 * NaN is returned before any calendar work.
	 */
	protected double calculate(double timeOnly) {
		if (Double.isNaN(timeOnly))
			return Double.NaN;
		// Midnight of today in the zone, found from the current instant. E.g. timeOnly 3600000
		// gives 01:00 today, and a value over a day runs into tomorrow.
		Calendar c = new GregorianCalendar(timeZone, Locale.US);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis() + timeOnly;
	}

	public void accept(IExprVisitor visitor) {
		visitor.visit(this);
	}
}
