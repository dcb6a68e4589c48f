package com.zalrizo.util.expr.math.functions;

import com.zalrizo.util.expr.math.IMathEvaluatable;
import com.zalrizo.util.expr.visitor.IExprVisitor;

import java.util.TimeZone;

/**
 * date(t) / date(t, 'zone'): the date of the time t (milliseconds since epoch) in the time zone
 * (local when none is given).
 */
public class DateFunction extends AbstractFunction {

	private final String timeZoneString;
	private final TimeZone timeZone;

	public DateFunction(IMathEvaluatable time) {
		this(time, null);
	}

	public DateFunction(IMathEvaluatable time, String timeZoneString) {
		super(time, null);
		this.timeZoneString = timeZoneString;
		// The zone is resolved once here, and a null zone string is passed on as it is.
		this.timeZone = TimeZoneSupport.getTimeZone(timeZoneString);
	}

	public IMathEvaluatable getTime() {
		return getArgument();
	}

	public String getTimeZoneString() {
		return timeZoneString;
	}

	public String getStringPresentation() {
		return "date";
	}

	/**
	 * One instant can fall on different dates in different zones, so the zone must match the
	 * data's meaning.
	 */
	protected double calculate(double time) {
		return TimeZoneSupport.dateOf(time, timeZone);
	}

	public void accept(IExprVisitor visitor) {
		visitor.visit(this);
	}
}
