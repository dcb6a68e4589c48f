package com.zalrizo.util.text.date;

import com.zalrizo.util.ObjectHolder;
import com.zalrizo.util.map.ObjectToIntHashMap;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * <code>ShiftedDateFormat</code> extends the capabilities of the
 * <code>SerialDateFormat</code> class by providing ability to parse date
 * lines that apply week part shifts and week day offsets.
 * 
 * @see com.zalrizo.util.text.date.SerialDateFormat
 */
public class ShiftedDateFormat extends SerialDateFormat {
	
	private static final long serialVersionUID = -6519858509137250977L;

	/**
	 * Basic constructor
	 * 
	 * @param locale localization object
	 * @param handlers handlers for the non-standard elements of the date
	 * 					formatting pattern
	 */
	public ShiftedDateFormat(Locale locale, IDateFormatHandler... handlers) {
		// A null pattern skips applyPattern, leaving the format without a pattern.
		this(null, locale, handlers);
	}

	/**
	 * Extended constructor
	 * 
	 * @param pattern parsing pattern
	 * @param locale localization object
	 * @param handlers handlers for the non-standard elements of the date
	 * 					formatting pattern
	 */
	public ShiftedDateFormat(String pattern, Locale locale, IDateFormatHandler... handlers) {
		super(locale, handlers);
		
		// Both handlers are registered before the pattern is applied, so the 'P' and 'O' letters
		// are already known when the pattern is parsed.
		addDateFormatHandler(new WeekpartDateFormatHandler(locale));
		addDateFormatHandler(new OffsetDateFormatHandler(locale));
		
		if (pattern != null) {
			applyPattern(pattern);
		}
	}
	
	/**
	 * <p>Class <code>WeekpartDateFormatHandler</code> handles pseudo date tokens
	 * weekdays casting.
	 * Legal tokens are:
	 * <ul>
	 * 	<li><code>WEEKDAY+</code> (casts the day on the next weekday if the
	 * 		day is weekend),</li>
	 * 	<li><code>WEEKDAY-</code> (casts the day on the previous weekday if the
	 * 		day is weekend),</li>
	 * 	<li><code>WEEKEND+</code> (casts the day on the next weekend if the
	 * 		day is weekday),</li>
	 * 	<li><code>WEEKEND-</code> (casts the day on the previous weekend if the
	 * 		day is weekday),</li>
	 * </ul>
	 * </p>
	 */
	protected static class WeekpartDateFormatHandler implements IDateFormatHandler {
		
		private static enum ShiftDirection { NEXT, PREVIOUS, NONE };
		
		private final Calendar calendar;
		
		/**
		 * Tokens are compared after upper-casing, so "weekday+" is accepted as well.
		 */
		private static final Set<String> weekdayTokens = Collections.<String>unmodifiableSet(new HashSet<String>(Arrays.asList("WEEKDAY+", "WEEKDAY-")));
		private static final Set<String> weekendTokens = Collections.<String>unmodifiableSet(new HashSet<String>(Arrays.asList("WEEKEND+", "WEEKEND-")));
		
		/**
		 * Simple constructor
		 * 
		 * @param locale localization object
		 */
		protected WeekpartDateFormatHandler(Locale locale) {
			calendar = Calendar.getInstance(locale);
		}
		
		/**
		 * {@inheritDoc}
		 */
		public char getPatternLetter() {
			return 'P';
		}

		/**
		 * {@inheritDoc}
		 */
		public SourcePresentation getSourcePresentation() {
			return SourcePresentation.TEXT;
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean isSourceLegal(String source, int count, DateFormatSymbols symbolSet) {
			if (source == null) {
				return false;
			}
			
			String req = source.toUpperCase();
			return weekdayTokens.contains(req) || weekendTokens.contains(req);
		}

		/**
		 * {@inheritDoc}
		 */
		public Date parse(Date baseDate, String source, DateFormatSymbols symbolSet) {
			if (source == null) {
				throw new IllegalArgumentException("Source substring cannot be null");
			}
			
			String req = source.toUpperCase();
			// The direction comes from the last character of the token, so "+" means NEXT and "-"
			// means PREVIOUS.
			ShiftDirection direction = parseDirection(req);
			
			// WEEKDAY tokens move a weekend date; WEEKEND tokens move a weekday date.
			if (weekdayTokens.contains(req)) {
				return shiftWeekendDate(baseDate, direction);
			} else if (weekendTokens.contains(req)) {
				return shiftWeekdayDate(baseDate, direction);
			} else {
				throw new IllegalArgumentException("Illegal source substring '" + req + "'");
			}
		}
		
		private ShiftDirection parseDirection(String source) {
			// An empty string has no last character, so it yields NONE instead of throwing.
			if (source.length() == 0) {
				return ShiftDirection.NONE;
			}
			
			switch (source.charAt(source.length() - 1)) {
			case '+': return ShiftDirection.NEXT;
			case '-': return ShiftDirection.PREVIOUS;
			default: return ShiftDirection.NONE;
			}
		}
		
		private Date shiftWeekendDate(Date baseDate, ShiftDirection direction) {
			// The calendar is shared by every call, so one handler instance must not be used from
			// several threads at once.
			calendar.setTime(baseDate);
			int wd = calendar.get(Calendar.DAY_OF_WEEK);
			if (wd != Calendar.SATURDAY && wd != Calendar.SUNDAY) {
				return calendar.getTime();
			}
			
			switch (direction) {
			// Saturday moves 2 days and Sunday moves 1 day, both landing on Monday.
			case NEXT: calendar.add(Calendar.DAY_OF_YEAR, wd == Calendar.SUNDAY ? 1 : 2); break;
			// Saturday moves back 1 day and Sunday moves back 2 days, both landing on Friday.
			case PREVIOUS: calendar.add(Calendar.DAY_OF_YEAR, wd == Calendar.SUNDAY ? -2 : -1); break;
			default:
			}
			return calendar.getTime();
		}
		
		private Date shiftWeekdayDate(Date baseDate, ShiftDirection direction) {
			calendar.setTime(baseDate);
			int wd = calendar.get(Calendar.DAY_OF_WEEK);
			// Calendar.SUNDAY is 1 and Calendar.SATURDAY is 7, so only Monday through Friday get
			// past this check.
			if (wd <= Calendar.SUNDAY || wd >= Calendar.SATURDAY) {
				return calendar.getTime();
			}
			
			switch (direction) {
			// NEXT lands on Saturday; for example Wednesday (4) moves 7 - 4 = 3 days.
			case NEXT: calendar.add(Calendar.DAY_OF_YEAR, Calendar.SATURDAY - wd); break;
			// PREVIOUS lands on Sunday; for example Wednesday (4) moves back 4 - 1 = 3 days.
			case PREVIOUS: calendar.add(Calendar.DAY_OF_YEAR, -(wd - Calendar.SUNDAY)); break;
			default:
			}
			return calendar.getTime();
		}
		
	}
	
	/**
	 * Class <code>OffsetDateFormatHandler</code> handles pseudo date token
	 * weekday offset.
	 * Legal tokens are:
	 * <ul>
	 * 	<li><code>-?\d+:&lt;week day&gt;([+-]\d+)?</code> (offsets the date by an amount of weeks to a certain week day)</li>
	 * </ul>
	 */
	protected static class OffsetDateFormatHandler implements IDateFormatHandler {
		
		/**
		 * The source must be a week count, a colon, a day name and then either a signed number or
		 * a last character that is not a sign; for example "2:Monday+1" or "-1:Fri".
		 */
		private static final Pattern offsetPattern = Pattern.compile("\\-?\\d+:.+([+-]\\d+{1}|[^+-])");
		private static final Pattern signedNumberPattern = Pattern.compile("[+-]\\d+");
		
		/**
		 * Day arrays index from Calendar.SUNDAY (1), and slot 0 is skipped.
		 */
		private static final int minIndex = 1;
		
		private static final int daysInWeek = 7;

		private final Calendar calendar;
		private DateFormatSymbols cachedSymbols;
		private final ObjectToIntHashMap<String> dayIndexes = new ObjectToIntHashMap<String>();
		
		/**
		 * Simple constructor
		 * 
		 * @param locale localization object
		 */
		protected OffsetDateFormatHandler(Locale locale) {
			calendar = Calendar.getInstance(locale);
		}
		
		/**
		 * {@inheritDoc}
		 */
		public char getPatternLetter() {
			return 'O';
		}

		/**
		 * {@inheritDoc}
		 */
		public SourcePresentation getSourcePresentation() {
			return SourcePresentation.TEXT;
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean isSourceLegal(String source, int count, DateFormatSymbols symbolSet) {
			ObjectHolder<Integer> dayEnd = new ObjectHolder<Integer>();
			int dayIndex = findDayIndex(source, symbolSet, dayEnd);
			if (dayIndex < minIndex) {
				return false;
			}
			// When a trailing sign is found, the text from that sign to the end must be a signed
			// number, or the source is illegal.
			if (!dayEnd.isNull()) {
				Integer ofs = parseOffset(source, dayEnd.getObject());
				return ofs != null;
			}
			return true;
		}

		/**
		 * {@inheritDoc}
		 */
		public Date parse(Date baseDate, String source, DateFormatSymbols symbolSet) {
			ObjectHolder<Integer> dayEnd = new ObjectHolder<Integer>();
			int dayIndex = findDayIndex(source, symbolSet, dayEnd);
			// An unknown day name leaves the base date unchanged instead of failing.
			if (dayIndex < minIndex) {
				return baseDate;
			}
			
			int ofs;
			if (!dayEnd.isNull()) {
				Integer x = parseOffset(source, dayEnd.getObject());
				ofs = x == null ? 0 : x;
			} else {
				ofs = 0;
			}
			
			// The week count is the signed number before the first colon; a leading "+" is
			// excluded by offsetPattern.
			int weekOffset = Integer.parseInt(source.substring(0, source.indexOf(':')));
			
			calendar.setTime(baseDate);
			int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
			
			int weekDaysOffset = dayIndex - weekDay;
			// When the day difference already points the same way as the week count, one week is
			// taken off the count. For example, from Monday (2) with "1:Friday", the result is
			// Friday of the same week (+4 days), not +11 days.
			if (Math.signum(weekDaysOffset) == Math.signum(weekOffset)) {
				weekOffset -= Math.signum(weekOffset);
			}
			
			// Example: "-1:Monday+2" applied on Wednesday (4) gives 7*(-1) + (2-4) + 2 = -7 days.
			calendar.add(Calendar.DAY_OF_YEAR, daysInWeek * weekOffset + weekDaysOffset + ofs);
			return calendar.getTime();
		}
		
		private int findDayIndex(String str, DateFormatSymbols symbolSet, ObjectHolder<Integer> dayEnd) {
			if (str == null || !offsetPattern.matcher(str).matches()) {
				return -1;
			}

			// The name map is rebuilt whenever the symbols change. cachedSymbols is never assigned
			// here, so as written the map is rebuilt on every call.
			if (dayIndexes.isEmpty() || cachedSymbols == null || !cachedSymbols.equals(symbolSet)) {
				dayIndexes.clear();
				indexDayNames(symbolSet.getWeekdays());
				indexDayNames(symbolSet.getShortWeekdays());
			}
			
			int dayStart = str.indexOf(':') + 1;
			
			// The last '+' after the colon marks the end of the day name; if there is none, the
			// last '-' is used instead.
			int dayEndIndex = str.lastIndexOf('+');
			if (dayEndIndex < dayStart) {
				dayEndIndex = str.lastIndexOf('-');
			}
			if (dayEndIndex < dayStart) {
				dayEndIndex = str.length();
			} else {
				dayEnd.setObject(dayEndIndex);
			}
			
			String dn = str.substring(dayStart, dayEndIndex).toUpperCase();
			// Long and short day names both map to their Calendar index. A name that is not in the
			// map returns whatever ObjectToIntHashMap gives for a missing key, which callers
			// compare against minIndex.
			return dayIndexes.get(dn);
		}
		
		private void indexDayNames(String[] dayNames) {
			for (int i = minIndex; i < dayNames.length; ++i) {
				dayIndexes.put(dayNames[i].toUpperCase(), i);
			}
		}
		
		private Integer parseOffset(String source, int dayEnd) {
			String ofs = source.substring(dayEnd);
			if (!signedNumberPattern.matcher(ofs).matches()) {
				return null;
			}
			// The '+' sign is stripped before parsing the number.
			return Integer.parseInt(ofs.replace("+", ""));
		}
	}
	
}
