/*
 * Static helpers that compiled code calls in place of the interpreted expression elements, in
 * three groups: comparisons, math functions and time functions. Numbers arrive as double, with NaN
 * for a missing value; text arrives as String, with null for a missing value. A comparison with a
 * missing operand is false, except equal on two NaNs and the isNull checks. Several time functions
 * build the same function objects the interpreter uses and evaluate them with a null filler.
 */
package com.zalrizo.util.expr.compile;

import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.expr.math.MathExpr;
import com.zalrizo.util.expr.math.functions.ConvertTimeOnlyFunction;
import com.zalrizo.util.expr.math.functions.CurrentDayOfWeekFunction;
import com.zalrizo.util.expr.math.functions.TimeFunction;
import com.zalrizo.util.expr.math.functions.TimeZoneSupport;
import com.zalrizo.util.value.Value;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Functions a compiled expression calls (see {@link ExprToJavaStringVisitor}): the comparisons of
 * boolean expression elements and the math functions, with the same results as the interpreted
 * expressions. A missing numeric value is NaN, a missing text null.
 */
public class Functions {

    /**
     * Passed as the value filler to the function objects built below. Those objects are built here
     * only from constants and zone names, not from field references.
     */
    private static final IValueFiller NO_FIELDS = null;

    // comparisons -------------------------------------------------------------------------------

    public static boolean equal(double a, double b) {
        // Two NaNs count as equal, so a missing value equals a missing value. A NaN against a
        // number is false, because abs(NaN) < tolerance is false. Numbers within
        // VALUE_COMPARISON_TOLERANCE of each other are equal.
        return (Double.isNaN(a) && Double.isNaN(b)) || Math.abs(a - b) < Value.VALUE_COMPARISON_TOLERANCE;
    }

    public static boolean equal(String a, String b) {
        // A null first argument is never equal, not even to null.
        return a != null && a.equals(b);
    }

    public static boolean equalIgnoringCase(String a, String b) {
        return a != null && a.equalsIgnoreCase(b);
    }

    private static int compare(double a, double b) {
        // Values closer than the tolerance compare as 0 before the < check, so lt and gt treat
        // nearly equal numbers as equal.
        return equal(a, b) ? 0 : (a < b ? -1 : 1);
    }

    public static boolean lt(double a, double b) {
        // A NaN on either side makes every ordering test false. This includes lte and gte on two
        // NaNs, even though equal calls them equal.
        return !Double.isNaN(a) && !Double.isNaN(b) && compare(a, b) < 0;
    }

    public static boolean gt(double a, double b) {
        return !Double.isNaN(a) && !Double.isNaN(b) && compare(a, b) > 0;
    }

    public static boolean lte(double a, double b) {
        return !Double.isNaN(a) && !Double.isNaN(b) && compare(a, b) <= 0;
    }

    public static boolean gte(double a, double b) {
        return !Double.isNaN(a) && !Double.isNaN(b) && compare(a, b) >= 0;
    }

    public static boolean lt(String a, String b) {
        // Case-sensitive lexicographic order via compareTo. A null on either side gives false.
        return a != null && b != null && a.compareTo(b) < 0;
    }

    public static boolean gt(String a, String b) {
        return a != null && b != null && a.compareTo(b) > 0;
    }

    public static boolean lte(String a, String b) {
        return a != null && b != null && a.compareTo(b) <= 0;
    }

    public static boolean gte(String a, String b) {
        return a != null && b != null && a.compareTo(b) >= 0;
    }

    public static boolean between(double a, double from, double till) {
        // Both bounds are inclusive and the tolerance applies: between(5, 5, 10) is true. A NaN
        // value or bound gives false.
        return gte(a, from) && lte(a, till);
    }

    public static boolean between(String a, String from, String till) {
        return gte(a, from) && lte(a, till);
    }

    public static boolean in(double a, double... values) {
        for (double v : values) {
            // A NaN value never matches, not even a NaN in values, unlike equal(double, double).
            if (!Double.isNaN(a) && equal(a, v))
                return true;
        }
        return false;
    }

    public static boolean in(String a, String... values) {
        for (String v : values) {
            // A null value never matches, because equal(String, String) requires a non-null first
            // argument.
            if (equal(a, v))
                return true;
        }
        return false;
    }

    /**
     * True when the value is one of the comma separated items of the text.
     */
    public static boolean inCss(String a, String commaSeparated) {
        if (a == null || commaSeparated == null)
            return false;
        for (String item : commaSeparated.split(",")) {
            // Same rule as the interpreted comparator: items are trimmed, the value is not.
            if (item.trim().equals(a))
                return true;
        }
        return false;
    }

    public static boolean like(String a, String mask) {
        // Makes the same isStringLike call as the interpreted comparator, with case sensitivity. A
        // null text or null mask gives false.
        return a != null && mask != null && UtilityFunctions.isStringLike(a, mask, false, true);
    }

    public static boolean likeIgnoringCase(String a, String mask) {
        return a != null && mask != null && UtilityFunctions.isStringLike(a, mask, true, true);
    }

    public static boolean matches(String a, String regex) {
        return a != null && a.matches(regex);
    }

    public static boolean isNull(double a) {
        return Double.isNaN(a);
    }

    public static boolean isNull(String a) {
        // Empty text counts as missing here, whereas the double version treats only NaN as
        // missing.
        return a == null || a.isEmpty();
    }

    public static boolean isNotNull(double a) {
        return !isNull(a);
    }

    public static boolean isNotNull(String a) {
        return !isNull(a);
    }

    // math functions ----------------------------------------------------------------------------

    public static double ABS(double a) {
        return Math.abs(a);
    }

    public static double ROUND(double a) {
        // NaN is checked first because Math.round(NaN) returns 0. The long result of Math.round is
        // widened back to double.
        return Double.isNaN(a) ? Double.NaN : Math.round(a);
    }

    public static double ROUND(double a, double digits) {
        // The digits argument is rounded to a whole number first. For ROUND(3.14159, 2): scale is
        // 100, Math.round(314.159) is 314, and 314 / 100 gives 3.14. Negative digits round to tens
        // or more.
        double scale = Math.pow(10, Math.round(digits));
        return Double.isNaN(a) ? Double.NaN : Math.round(a * scale) / scale;
    }

    public static double MIN(double a, double b) {
        return Math.min(a, b);
    }

    public static double MAX(double a, double b) {
        return Math.max(a, b);
    }

    public static double SQRT(double a) {
        return Math.sqrt(a);
    }

    public static double EXP(double a) {
        return Math.exp(a);
    }

    public static double SIN(double a) {
        return Math.sin(a);
    }

    public static double COS(double a) {
        return Math.cos(a);
    }

    public static double AGE(double time) {
        // Same computation as AgeFunction: milliseconds from the argument up to now.
        return System.currentTimeMillis() - time;
    }

    public static double RANDOMINT(double a, double b) {
        // The bounds are ordered and then narrowed to the integers inside the range. For
        // RANDOMINT(4, 1.5): from is 2 and to is 4, so the result is 2 plus floor(random * 3),
        // which is 2, 3 or 4.
        long from = (long) Math.ceil(Math.min(a, b));
        long to = (long) Math.floor(Math.max(a, b));
        return from + (long) (Math.random() * (to - from + 1));
    }

    public static double LENGTH(String s) {
        // Null text has length 0, not NaN.
        return s == null ? 0 : s.length();
    }

    public static double SYS_PROPERTY(String name) {
        String value = System.getProperty(name);
        try {
            // A missing property or a non-numeric property gives NaN instead of an exception.
            return value == null ? Double.NaN : Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    public static double convertToType(String value, String type) {
        // Null or empty text returns NaN before any Value is built.
        if (value == null || value.isEmpty())
            return Double.NaN;
        // The type name is mapped by Value.convertType, as in ConvertToTypeFunction.
        Value v = new Value(value, Value.convertType(type));
        return v.isNull() ? Double.NaN : v.doubleValue();
    }

    // time functions ----------------------------------------------------------------------------

    public static double currentTime() {
        return System.currentTimeMillis();
    }

    public static double currentHour() {
        // Uses the default time zone; no zone argument is accepted here.
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    public static double currentMinute() {
        return Calendar.getInstance().get(Calendar.MINUTE);
    }

    public static double currentDate() {
        // The null zone is resolved by TimeZoneSupport.getTimeZone, the same way
        // CurrentDateFunction resolves it.
        return currentDate(null);
    }

    public static double currentDate(String tz) {
        return TimeZoneSupport.dateOf(System.currentTimeMillis(), TimeZoneSupport.getTimeZone(tz));
    }

    public static double date(double time) {
        return date(time, null);
    }

    public static double date(double time, String tz) {
        return TimeZoneSupport.dateOf(time, TimeZoneSupport.getTimeZone(tz));
    }

    public static double currentDayOfWeek() throws Exception {
        return currentDayOfWeek(null);
    }

    public static double currentDayOfWeek(String tz) throws Exception {
        // Builds the interpreter's function object on each call, so the zone is resolved every
        // time.
        return new CurrentDayOfWeekFunction(tz).evaluate(NO_FIELDS);
    }

    public static double time(String text, String format) throws Exception {
        return time(text, format, null);
    }

    public static double time(String text, String format, String tz) throws Exception {
        return new TimeFunction(text, format, tz).evaluate(NO_FIELDS);
    }

    public static double convertTimeOnly(double timeOnly) throws Exception {
        return convertTimeOnly(timeOnly, null);
    }

    public static double convertTimeOnly(double timeOnly, String tz) throws Exception {
        // The constant is wrapped in a MathExpr so it can be given to ConvertTimeOnlyFunction. The
        // midnight arithmetic is then shared with the interpreter.
        return new ConvertTimeOnlyFunction(new MathExpr(new Object[] {Double.valueOf(timeOnly)}), tz).evaluate(NO_FIELDS);
    }

    public static double timeOffset(double time, int years, int months, int days, int hours, int minutes, int seconds) {
        return timeOffset(time, years, months, days, hours, minutes, seconds, null);
    }

    public static double timeOffset(double time, int years, int months, int days, int hours, int minutes, int seconds, String tz) {
        // Without this check, NaN cast to long would become 0 and the offset would be taken from
        // the epoch.
        if (Double.isNaN(time))
            return Double.NaN;
        Calendar c = new GregorianCalendar(TimeZoneSupport.getTimeZone(tz), Locale.US);
        c.setTimeInMillis((long) time);
        // Fields are added from largest to smallest, each in the given zone, and the order matters
        // at month ends. From Jan 31, adding 1 month gives the last day of February, and the day
        // offset is added after that.
        c.add(Calendar.YEAR, years);
        c.add(Calendar.MONTH, months);
        c.add(Calendar.DAY_OF_MONTH, days);
        c.add(Calendar.HOUR_OF_DAY, hours);
        c.add(Calendar.MINUTE, minutes);
        c.add(Calendar.SECOND, seconds);
        // Calendar works in whole milliseconds, so the fractional part of time is added back. For
        // time 1000.5, the calendar uses 1000 and the result keeps the .5.
        return c.getTimeInMillis() + (time - (long) time);
    }
}
