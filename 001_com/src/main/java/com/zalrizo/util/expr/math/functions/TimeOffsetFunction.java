/*
 * timeOffset step: the constructor parses the offset text once into per-unit amounts and resolves
 * the time zone, and calculate moves each evaluated time by those amounts on a Gregorian calendar
 * of that zone. Amounts of one unit are summed while parsing, so '+1D+1D' is the same as '+2D'.
 */
package com.zalrizo.util.expr.math.functions;

import com.zalrizo.util.expr.math.IMathEvaluatable;
import com.zalrizo.util.expr.math.MathExpr;
import com.zalrizo.util.expr.visitor.IExprVisitor;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * timeOffset(t, 'offset') / timeOffset(t, 'offset', 'zone'): the time t (milliseconds since epoch)
 * moved by the offset on the calendar of the time zone (local when none is given). The offset is a
 * list of signed amounts with a unit: Y years, M months, D days, h hours, m minutes, s seconds,
 * e.g. '-1D+2h'.
 */
public class TimeOffsetFunction extends AbstractFunction {

	private final String offsetString;
	private final String timeZoneString;
	private final Offset offset;
	private final TimeZone timeZone;

	public TimeOffsetFunction(MathExpr time, String offsetString, String timeZoneString) throws Exception {
		// No unary operation is passed, so timeOffset itself carries none.
		super(time, null);
		this.offsetString = offsetString;
		this.timeZoneString = timeZoneString;
		this.offset = new Offset(offsetString);
		// A null zone gives the default local zone; an unknown zone id throws here, at
		// construction, not during evaluation.
		this.timeZone = TimeZoneSupport.getTimeZone(timeZoneString);
	}

	public IMathEvaluatable getTime() {
		return getArgument();
	}

	public String getOffsetString() {
		return offsetString;
	}

	public String getTimeZoneString() {
		return timeZoneString;
	}

	public String getStringPresentation() {
		return "timeOffset";
	}

	protected double calculate(double time) {
		if (Double.isNaN(time))
			return Double.NaN;
		// A new calendar is made per call because add changes it.
		Calendar c = new GregorianCalendar(timeZone, Locale.US);
		c.setTimeInMillis((long) time);
		// Units are added from largest to smallest and the order matters: '+1M+1D' from the last
		// day of January first lands on the last day of February and only then adds the day.
		c.add(Calendar.YEAR, offset.yearOffset_);
		c.add(Calendar.MONTH, offset.monthOffset_);
		c.add(Calendar.DAY_OF_MONTH, offset.dayOfMonthOffset_);
		// Day steps keep the clock time while hour and smaller steps add elapsed time, so across a
		// daylight saving change '+24h' and '+1D' can differ by an hour.
		c.add(Calendar.HOUR_OF_DAY, offset.hourOffset_);
		c.add(Calendar.MINUTE, offset.minuteOffset_);
		c.add(Calendar.SECOND, offset.secondOffset_);
		// setTimeInMillis drops any fraction of a millisecond, so it is added back: 1000.25 comes
		// out as the moved time plus 0.25.
		return c.getTimeInMillis() + (time - (long) time);
	}

	public void accept(IExprVisitor visitor) {
		visitor.visit(this);
	}

	/**
	 * Parsed offset text.
	 */
	public static class Offset {
		/**
		 * One part is a required sign, digits and a unit letter; the letter case tells months (M)
		 * from minutes (m).
		 */
		private static final Pattern PART = Pattern.compile("([+-])(\\d+)([YMDhms])");

		public int yearOffset_;
		public int monthOffset_;
		public int dayOfMonthOffset_;
		public int hourOffset_;
		public int minuteOffset_;
		public int secondOffset_;

		public Offset(String offsetString) throws Exception {
			Matcher m = PART.matcher(offsetString);
			int end = 0;
			// m.start() == end makes the parts follow each other with nothing between, so stray
			// text stops the loop and is caught by the check below.
			while (m.find() && m.start() == end) {
				// Integer.parseInt throws NumberFormatException for more digits than fit in an
				// int.
				int amount = Integer.parseInt(m.group(2));
				if ("-".equals(m.group(1)))
					amount = -amount;
				switch (m.group(3).charAt(0)) {
				case 'Y': yearOffset_ += amount; break;
				case 'M': monthOffset_ += amount; break;
				case 'D': dayOfMonthOffset_ += amount; break;
				case 'h': hourOffset_ += amount; break;
				case 'm': minuteOffset_ += amount; break;
				// The pattern allows only six letters, so the default case is 's'.
				default: secondOffset_ += amount; break;
				}
				end = m.end();
			}
			// Empty text or any unmatched characters throw, e.g. '+2h30m' stops after '+2h'
			// because '30m' has no sign, leaving end at 3 of 6.
			if (end == 0 || end != offsetString.length())
				throw new Exception("Wrong time offset: " + offsetString);
		}
	}
}
