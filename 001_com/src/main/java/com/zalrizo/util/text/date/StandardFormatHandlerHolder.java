/*
 * Maps standard date pattern letters to handlers that only decide whether a piece of source text
 * is a legal value for that letter; none of them builds a date. The constructor fills a
 * letter-to-class table, and getHandler creates a handler from that table on request and caches
 * it. Text handlers upper-case the input and binary-search a sorted, upper-cased name array built
 * from the DateFormatSymbols argument. They rebuild that array whenever the symbols differ by
 * equals from the last set seen. Number handlers accept unsigned digit strings that fit in an int
 * and then apply a per-letter range check.
 */
package com.zalrizo.util.text.date;

import com.zalrizo.util.GlobalSystem;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * <p>Class <code>StandardFormatHandlerHolder</code> represents a factory
 * of standard date format handlers provided for line parsing.
 * Following handlers are supported:
 * <ul>
 * 	<li><code>G</code>. Era presentation</li>
 * 	<li><code>y</code>. Year number</li>
 * 	<li><code>M</code>. Month number</li>
 * 	<li><code>w</code>. Week number of a year</li>
 * 	<li><code>W</code>. Week number of a month</li>
 * 	<li><code>D</code>. Day number of a year</li>
 * 	<li><code>d</code>. Day number of a month</li>
 * 	<li><code>F</code>. Day number of week entry of a month</li>
 * 	<li><code>E</code>. Week day presentation</li>
 * 	<li><code>a</code>. Day part presentation</li>
 * 	<li><code>H</code>. Hour number (0-23)</li>
 * 	<li><code>k</code>. Hour number (1-24)</li>
 * 	<li><code>K</code>. Hour number in am/pm (0-11)</li>
 * 	<li><code>h</code>. Hour number in am/pm (1-12)</li>
 * 	<li><code>m</code>. Minute number</li>
 * 	<li><code>s</code>. Second number</li>
 * 	<li><code>S</code>. Millisecond number</li>
 * 	<li><code>z</code>. General time zone presentation</li>
 * 	<li><code>Z</code>. RFC 822 time zone presentation</li>
 * </ul>
 * </p>
 */
class StandardFormatHandlerHolder {
	
	/**
	 * Unsigned digits only, used by every number handler, so a leading sign makes a numeric field
	 * illegal.
	 */
	private static final Pattern digitsPattern = Pattern.compile("\\d+");
	/**
	 * Only the year takes an optional sign, so "-44" and "+2020" pass.
	 */
	private static final Pattern yearPattern = Pattern.compile("[\\-\\+]?\\d+");
	/**
	 * Matched against upper-cased input, so "gmt+5:30" passes; hours take one or two digits,
	 * minutes exactly two.
	 */
	private static final Pattern gmtOffsetPattern = Pattern.compile("GMT[\\-\\+]\\d{1,2}:\\d{2}");
	/**
	 * A sign plus exactly four digits, such as "-0800"; "+800" fails.
	 */
	private static final Pattern rfc822OffsetPattern = Pattern.compile("[\\-\\+]\\d{4}");
	
	/**
	 * Keyed by the letter the created handler reports, which is not always the letter that was
	 * requested.
	 */
	private Map<Character, IDateFormatHandler> handlerCache = new HashMap<Character, IDateFormatHandler>();
	/**
	 * Several letters share NumberFormatHandler, which accepts any int value without a range
	 * check.
	 */
	private Map<Character, Class<? extends DateFormatStub>> handlerClasses = new HashMap<Character, Class<? extends DateFormatStub>>();
		
	/**
	 * Creates the instance and populate handlers
	 */
	protected StandardFormatHandlerHolder() {
		handlerClasses.put('G', EraFormatHandler.class);
		
		handlerClasses.put('E', DayInWeekFormatHandler.class);
		handlerClasses.put('a', DayPartFormatHandler.class);
		handlerClasses.put('y', YearFormatHandler.class);
		handlerClasses.put('M', MonthFormatHandler.class);
		
		handlerClasses.put('H', HourZeroBasedFormatHandler.class);
		handlerClasses.put('k', HourOneBasedFormatHandler.class);
		handlerClasses.put('K', HourAmPmZeroBasedFormatHandler.class);
		handlerClasses.put('h', HourAmPmOneBasedFormatHandler.class);
		
		handlerClasses.put('z', GeneralTimeZoneFormatHandler.class);
		handlerClasses.put('Z', Rfc822TimeZoneFormatHandler.class);
		
		handlerClasses.put('w', NumberFormatHandler.class);
		handlerClasses.put('W', NumberFormatHandler.class);
		handlerClasses.put('D', NumberFormatHandler.class);
		handlerClasses.put('d', NumberFormatHandler.class);
		handlerClasses.put('F', NumberFormatHandler.class);
		
		handlerClasses.put('m', NumberFormatHandler.class);
		handlerClasses.put('s', NumberFormatHandler.class);
		handlerClasses.put('S', NumberFormatHandler.class);
	}
	
	/**
	 * Returns the cached handler, or else creates the registered class through its no-argument
	 * constructor and caches it. It returns null for an unregistered letter, or when creation
	 * throws, after logging the exception. NumberFormatHandler reports '\0', so its instances are
	 * cached under '\0'; a request for 'd' or 'm' then misses the cache and builds a new instance
	 * on each call.
	 */
	protected IDateFormatHandler getHandler(Character c) {
		IDateFormatHandler h = handlerCache.get(c);
		if (h == null) {
			Class<? extends DateFormatStub> hc = handlerClasses.get(c);
			if (hc != null) {
				try {
					h = hc.newInstance();
					if (h != null) {
						handlerCache.put(h.getPatternLetter(), h);
					}
				} catch (Exception ex) {
					GlobalSystem.getLogFacility().error().write(ex);
				}
			}
		}
		return h;
	}
	
	/**
	 * Upper-cases each element in place and returns the same array; callers then sort it, so
	 * positions no longer match the symbol indexes.
	 */
	private static String[] toUpperCaseAll(String[] strings) {
		for (int i = 0; i < strings.length; ++i) {
			strings[i] = strings[i].toUpperCase();
		}
		return strings;
	}
	
	/**
	 * parse always returns null here; these handlers only answer isSourceLegal, and subclasses
	 * supply the letter, presentation and check.
	 */
	protected static abstract class DateFormatStub implements IDateFormatHandler {
		public Date parse(Date baseDate, String source, DateFormatSymbols symbolSet) {
			return null;
		}
	}

	protected static class EraFormatHandler extends DateFormatStub {
		private String[] sortedEras;
		private DateFormatSymbols cachedSymbols;
		
		public char getPatternLetter() {
			return 'G';
		}
		public SourcePresentation getSourcePresentation() {
			return SourcePresentation.TEXT;
		}
		public boolean isSourceLegal(String source, int count, DateFormatSymbols symbolSet) {
			if (source == null) {
				return false;
			}
			String s = source.toUpperCase();

			// The sorted eras are rebuilt on first use or when a different symbol set arrives;
			// binary search needs an array sorted on the same upper-cased strings it is searched
			// with.
			if (sortedEras == null || cachedSymbols == null || !cachedSymbols.equals(symbolSet)) {
				String[] eras = toUpperCaseAll(symbolSet.getEras());
				Arrays.sort(eras);
				sortedEras = eras;
				cachedSymbols = symbolSet;
			}
			// binarySearch gives a non-negative index only on an exact match, so if the symbols
			// hold "AD", then "ad" matches but "A" does not.
			return Arrays.binarySearch(sortedEras, s) > -1;
		}
	}
	
	protected static class DayInWeekFormatHandler extends DateFormatStub {
		private String[] sortedNames;
		private DateFormatSymbols cachedSymbols;
		
		public char getPatternLetter() {
			return 'E';
		}
		public SourcePresentation getSourcePresentation() {
			return SourcePresentation.TEXT;
		}
		public boolean isSourceLegal(String source, int count, DateFormatSymbols symbolSet) {
			if (source == null) {
				return false;
			}
			String s = source.toUpperCase();

			if (sortedNames == null || cachedSymbols == null || !cachedSymbols.equals(symbolSet)) {
				String[] weekdays = symbolSet.getWeekdays();
				String[] shortWeekdays = symbolSet.getShortWeekdays();
				// Full and short names share one array, so either form is legal, e.g. "Monday" and
				// "Mon" for English symbols.
				String[] weekdayNames = new String[weekdays.length + shortWeekdays.length];
				System.arraycopy(weekdays, 0, weekdayNames, 0, weekdays.length);
				System.arraycopy(shortWeekdays, 0, weekdayNames, weekdays.length, shortWeekdays.length);
				
				weekdayNames = toUpperCaseAll(weekdayNames);
				Arrays.sort(weekdayNames);
				sortedNames = weekdayNames;
				cachedSymbols = symbolSet;
			}
			return Arrays.binarySearch(sortedNames, s) > -1;
		}
	}
	
	protected static class DayPartFormatHandler extends DateFormatStub {
		private DateFormatSymbols cachedSymbols;
		private String[] sortedAmPm;

		public char getPatternLetter() {
			return 'a';
		}
		public SourcePresentation getSourcePresentation() {
			return SourcePresentation.TEXT;
		}
		public boolean isSourceLegal(String source, int count, DateFormatSymbols symbolSet) {
			if (source == null) {
				return false;
			}
			String s = source.toUpperCase();

			// The same rebuild rule applies; the am/pm strings are the only legal values for 'a'.
			if (sortedAmPm == null || cachedSymbols == null || !cachedSymbols.equals(symbolSet)) {
				String[] amPm = toUpperCaseAll(symbolSet.getAmPmStrings());
				Arrays.sort(amPm);
				sortedAmPm = amPm;
				cachedSymbols = symbolSet;
			}
			return Arrays.binarySearch(sortedAmPm, s) > -1;
		}
	}

	protected static class YearFormatHandler extends DateFormatStub {
		public char getPatternLetter() {
			return 'y';
		}
		public SourcePresentation getSourcePresentation() {
			return SourcePresentation.YEAR;
		}
		public boolean isSourceLegal(String source, int count, DateFormatSymbols symbolSet) {
			// Only the form is checked here: any length of digits with an optional sign, and no
			// range.
			return source != null && yearPattern.matcher(source).matches();
		}
	}
	
	protected static abstract class AbstractNumberFormatHandler extends DateFormatStub {
		public SourcePresentation getSourcePresentation() {
			return SourcePresentation.NUMBER;
		}
		/**
		 * Digits are checked before parsing, so signs and spaces fail. A digit string too large
		 * for an int, such as "2147483648", throws NumberFormatException and is reported as
		 * illegal.
		 */
		public boolean isSourceLegal(String source, int count, DateFormatSymbols symbolSet) {
			if (source != null && digitsPattern.matcher(source).matches()) {
				try {
					return checkNubmber(Integer.parseInt(source));
				} catch (NumberFormatException ex) {
					return false;
				}
			}
			return false;
		}
		protected abstract boolean checkNubmber(int n);
	}
	
	protected static class NumberFormatHandler extends AbstractNumberFormatHandler {
		@Override
		public char getPatternLetter() {
			return '\0';
		}
		@Override
		protected boolean checkNubmber(int n) {
			return true;
		}
	}
	
	protected static class MonthFormatHandler extends AbstractNumberFormatHandler {
		private static final int textMonthMinWidth = 3;
		
		private String[] sortedMonths;
		private DateFormatSymbols cachedSymbols;
		
		public char getPatternLetter() {
			return 'M';
		}
		public SourcePresentation getSourcePresentation() {
			return SourcePresentation.MONTH;
		}
		@Override
		public boolean isSourceLegal(String source, int count, DateFormatSymbols symbolSet) {
			if (source == null) {
				return false;
			}
			String s = source.toUpperCase();
			// Fewer than three pattern letters means a numeric month, so "MM" with "07" is checked
			// as digits, and with no range "13" passes too. "MMM" with "Jul" is looked up among
			// full and short month names.
			if (count < textMonthMinWidth) {
				return super.isSourceLegal(s, count, symbolSet);
			}
			
			if (sortedMonths == null || cachedSymbols == null || !cachedSymbols.equals(symbolSet)) {
				String[] months = symbolSet.getMonths();
				String[] shortMonths = symbolSet.getShortMonths();
				String[] monthNames = new String[months.length + shortMonths.length];
				System.arraycopy(months, 0, monthNames, 0, months.length);
				System.arraycopy(shortMonths, 0, monthNames, months.length, shortMonths.length);
				
				monthNames = toUpperCaseAll(monthNames);
				Arrays.sort(monthNames);
				sortedMonths = monthNames;
				cachedSymbols = symbolSet;
			}
			
			return Arrays.binarySearch(sortedMonths, s) > -1;
		}
		@Override
		protected boolean checkNubmber(int n) {
			return true;
		}
	}
	
	protected static class HourZeroBasedFormatHandler extends AbstractNumberFormatHandler {
		private static final int minHour = 0;
		private static final int maxHour = 23;
		public char getPatternLetter() {
			return 'H';
		}
		@Override
		protected boolean checkNubmber(int n) {
			// For H, "0" through "23" pass and "24" fails.
			return minHour <= n && n <= maxHour;
		}
	}
	
	protected static class HourOneBasedFormatHandler extends AbstractNumberFormatHandler {
		private static final int minHour = 1;
		private static final int maxHour = 24;
		public char getPatternLetter() {
			return 'k';
		}
		@Override
		protected boolean checkNubmber(int n) {
			// For k, "24" passes and "0" fails.
			return minHour <= n && n <= maxHour;
		}
	}
	
	protected static class HourAmPmZeroBasedFormatHandler extends AbstractNumberFormatHandler {
		private static final int minHour = 0;
		private static final int maxHour = 11;
		public char getPatternLetter() {
			return 'K';
		}
		@Override
		protected boolean checkNubmber(int n) {
			// For K, "11" passes and "12" fails.
			return minHour <= n && n <= maxHour;
		}
	}
	
	protected static class HourAmPmOneBasedFormatHandler extends AbstractNumberFormatHandler {
		private static final int minHour = 1;
		private static final int maxHour = 12;
		public char getPatternLetter() {
			return 'h';
		}
		@Override
		protected boolean checkNubmber(int n) {
			// For h, "12" passes and "0" fails.
			return minHour <= n && n <= maxHour;
		}
	}
	
	protected static class GeneralTimeZoneFormatHandler extends DateFormatStub {
		private DateFormatSymbols cachedSymbols;
		private String[] sortedZoneNames;

		public char getPatternLetter() {
			return 'z';
		}
		public SourcePresentation getSourcePresentation() {
			return SourcePresentation.TEXT;
		}
		public boolean isSourceLegal(String source, int count, DateFormatSymbols symbolSet) {
			if (source == null) {
				return false;
			}
			String s = source.toUpperCase();
			if (s == null) {
				return false;
			}
			// Offsets of the GMT form are accepted before the name table is built, so they need no
			// symbol lookup.
			if (gmtOffsetPattern.matcher(s).matches()) {
				return true;
			}
			
			if (sortedZoneNames == null || cachedSymbols == null || !cachedSymbols.equals(symbolSet)) {
				// Every entry of every row is added, so zone IDs and long and short names all
				// match alike.
				String[][] zoneStrings = symbolSet.getZoneStrings();
				List<String> zoneStringsList = new LinkedList<String>();
				for (String[] zs : zoneStrings) {
					zoneStringsList.addAll(Arrays.asList(zs));
				}
				String[] zoneNames = toUpperCaseAll(zoneStringsList.toArray(new String[0])); 
				Arrays.sort(zoneNames);
				sortedZoneNames = zoneNames;
				cachedSymbols = symbolSet;
			}
			
			return Arrays.binarySearch(sortedZoneNames, s) > -1;
		}
	}
	
	protected static class Rfc822TimeZoneFormatHandler extends GeneralTimeZoneFormatHandler {
		public char getPatternLetter() {
			return 'Z';
		}
		/**
		 * Tries the four-digit numeric offset first and then falls back to the general-zone check.
		 * That makes "GMT+05:00" and zone names legal for Z too, using the sorted name cache
		 * inherited from the parent.
		 */
		public boolean isSourceLegal(String source, int count, DateFormatSymbols symbolSet) {
			if (source == null) {
				return false;
			}
			String s = source.toUpperCase();
			if (s == null) {
				return false;
			}
			if (rfc822OffsetPattern.matcher(s).matches()) {
				return true;
			}
			
			return super.isSourceLegal(s, count, symbolSet);
		}
	}
}
