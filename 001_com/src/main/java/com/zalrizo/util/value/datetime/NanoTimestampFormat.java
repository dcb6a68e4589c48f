/*
 * Formats nanosecond counts since the epoch as fixed-width date, year-month, time and date-time
 * text, and parses such text back to nanoseconds. Formatting uses NanoUtil to split the count into
 * whole days and nanoseconds within the day. It grows the target StringBuilder to its exact final
 * length once, then fills each slot by index through setDate, setYearMonth, setSecs and setSubs;
 * the Appendable overloads build into a fresh builder and append the result. GregorianDateHelper
 * breaks day numbers into a packed date, and date-time formatting reuses the last result through a
 * one-entry cache kept in the volatile field c. Parsing is static and ignores the configured
 * separators: it detects per field whether separators are present, reads digits by position,
 * range-checks them and sums days, time of day and fraction into one long.
 */
package com.zalrizo.util.value.datetime;

import com.zalrizo.util.time.NanoUtil;

import java.io.IOException;
import java.text.ParseException;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;

/**
 * Instances hold mutable separator settings and the cache without locking; the separator fields
 * are plain fields that each format call reads at its start.
 */
public class NanoTimestampFormat {

    /**
     * Atomic view of the field c, looked up by its name, so renaming c or changing it from a
     * volatile long makes class initialization fail; updateCache writes through it.
     */
    private final static AtomicLongFieldUpdater<NanoTimestampFormat> cacheUpdater =
            AtomicLongFieldUpdater.newUpdater(NanoTimestampFormat.class, "c");

    /**
     * 86,400 seconds times 1,000,000,000, i.e. 86,400,000,000,000 nanoseconds per day, computed in
     * long because it does not fit an int.
     */
    private final static long NANOS_PER_DAY = 24L * 60L * 60L * 1000000000L;

    /**
     * Inclusive day range accepted by evaluateDaysChecked, chosen so days times NANOS_PER_DAY fits
     * a long: 106,751 days is 9,223,286,400,000,000,000 nanoseconds, just under Long.MAX_VALUE of
     * about 9.2233720e18.
     */
    public final static int MIN_PARSEABLE_DAYS = -106751;
    public final static int MAX_PARSEABLE_DAYS = 106750;

    public final static long MIN_PARSEABLE_NANOS = (((long) MIN_PARSEABLE_DAYS) * NANOS_PER_DAY);
    /**
     * The last nanosecond of the last allowed day, (106,750 + 1) days of nanoseconds minus one,
     * which is 9,223,286,399,999,999,999.
     */
    public final static long MAX_PARSEABLE_NANOS = (((long) MAX_PARSEABLE_DAYS) * NANOS_PER_DAY) + (NANOS_PER_DAY - 1);

    // last decomposed day: days since epoch in the high 32 bits, decomposed date in the low 32 bits
    private volatile long c;
    /**
     * A char value of 0 here or in any other separator field, or in formatEnding, means that char
     * is left out and the output is that much shorter.
     */
    private char yearMonthDaySeparator;
    private char dateTimeSeparator;
    private char hourMinSecSeparator;
    private char subsecondSeparator;
    private char formatEnding;

    /**
     * Defaults give date-time text such as 20240102-12:34:56.123 for width 3: no date separators,
     * '-' between date and time, ':' inside the time, '.' before the fraction and no ending char.
     * The cache starts with the decomposition of day 0 paired with day 0, so its first entry is
     * already consistent.
     */
    public NanoTimestampFormat() {
        yearMonthDaySeparator = 0;
        dateTimeSeparator = '-';
        hourMinSecSeparator = ':';
        subsecondSeparator = '.';
        formatEnding = 0;
        c = combineForCache(0, GregorianDateHelper.destructDaysSinceEpoch(0));
    }

    public char getFormatYearMonthDaySeparator() {
        return yearMonthDaySeparator;
    }

    /**
     * Affects appendDate, appendYearMonth and appendDateTime alike; the parse methods never read
     * it and accept either layout.
     */
    public void setFormatYearMonthDaySeparator(final char yearMonthDaySeparator) {
        this.yearMonthDaySeparator = yearMonthDaySeparator;
    }

    public char getFormatHourMinSecSeparator() {
        return hourMinSecSeparator;
    }

    public void setFormatHourMinSecSeparator(final char hourMinSecSeparator) {
        this.hourMinSecSeparator = hourMinSecSeparator;
    }

    public char getFormatDateTimeSeparator() {
        return dateTimeSeparator;
    }

    /**
     * Only date-time output uses this; with 0 the time digits follow the day digits directly.
     */
    public void setFormatDateTimeSeparator(final char dateTimeSeparator) {
        this.dateTimeSeparator = dateTimeSeparator;
    }

    public char getFormatSubsecondSeparator() {
        return subsecondSeparator;
    }

    public void setFormatSubsecondSeparator(final char subsecondSeparator) {
        this.subsecondSeparator = subsecondSeparator;
    }

    public char getFormatEnding() {
        return formatEnding;
    }

    /**
     * When not 0, the ending is written after the fraction in time and date-time output, even when
     * the fraction width is 0.
     */
    public void setFormatEnding(final char formatEnding) {
        this.formatEnding = formatEnding;
    }

    /**
     * Shifts high into the upper 32 bits and ORs in low; destructDaysSinceEpochCached takes the
     * day back with a 32-bit right shift and the value with an int cast.
     */
    static long combineForCache(final int high, final int low) {
        return (((long) high) << 0x20) | low;
    }

    /**
     * lazySet is an ordered write without a full volatile fence. A thread that still sees an older
     * pair only recomputes, because every read compares the stored day before using the value, and
     * the long is written as one unit so day and value stay paired.
     */
    private void updateCache(final int days, final int value) {
        cacheUpdater.lazySet(this, combineForCache(days, value));
    }

    /**
     * Hook used by appendDateTime; a subclass can override it to skip the cache. appendDate and
     * appendYearMonth call destructDaysSinceEpochDirect instead and never touch the cache.
     */
    protected int destructDaysSinceEpoch(final int days) {
        return destructDaysSinceEpochCached(days);
    }

    /**
     * Delegates to GregorianDateHelper; the packed int it returns is read back through year,
     * month_hi, month_lo, dayom_hi and dayom_lo.
     */
    protected final int destructDaysSinceEpochDirect(final int days) {
        return GregorianDateHelper.destructDaysSinceEpoch(days);
    }

    protected final int destructDaysSinceEpochCached(final int days) {
        // Reading c once into a local means the day compared and the value returned come from the
        // same write, even if another thread replaces the entry meanwhile.
        final long cache = this.c;
        if ((int) (cache >> 0x20) == days) {
            // Masking with all ones keeps every bit, so the int cast alone selects the lower 32
            // bits holding the decomposed date.
            return (int) (cache & ~(0L));
        }
        // On a miss the single entry is replaced, so formatting many times of one day computes the
        // date once and then hits.
        final int decomposed = destructDaysSinceEpochDirect(days);
        updateCache(days, decomposed);
        return decomposed;
    }

    /**
     * Overwrites exactly four chars at index..index+3 with no sign or trimming, so it fits years 0
     * to 9999. Each digit is a quotient minus ten times the next coarser quotient: for 2024, q3=2,
     * q2=20, q1=202, so i3=20-20=0, i2=202-200=2, i1=2024-2020=4, giving 2024.
     */
    static void setYear(final StringBuilder appendable, final int index, final int year) {
        int r = year;
        final int q3 = r / 1000;
        final int q2 = r / 100;
        final int q1 = r / 10;
        final int i3 = q2 - q3 * 10;
        final int i2 = q1 - q2 * 10;
        final int i1 = r - q1 * 10;
        appendable.setCharAt(index + 0, (char) ('0' + q3));
        appendable.setCharAt(index + 1, (char) ('0' + i3));
        appendable.setCharAt(index + 2, (char) ('0' + i2));
        appendable.setCharAt(index + 3, (char) ('0' + i1));
    }

    /**
     * Overwrites 8 chars (yyyyMMdd) or, with a separator, 10 chars (yyyy-MM-dd) from index; the
     * caller must have sized the builder already, since setCharAt throws past its length. Month
     * and day each come as separate high and low digits from the packed date.
     */
    void setDate(final StringBuilder appendable, final int index, final char separator, final int date) {
        final int dayms;
        if (separator != 0) {
            dayms = date;
            setYear(appendable, index, GregorianDateHelper.year(dayms));
            appendable.setCharAt(index + 4, separator);
            int m = GregorianDateHelper.month_hi(dayms);
            appendable.setCharAt(index + 5, (char) ('0' + m));
            m = GregorianDateHelper.month_lo(dayms);
            appendable.setCharAt(index + 6, (char) ('0' + m));
            appendable.setCharAt(index + 7, separator);
            m = GregorianDateHelper.dayom_hi(dayms);
            appendable.setCharAt(index + 8, (char) ('0' + m));
            m = GregorianDateHelper.dayom_lo(dayms);
            appendable.setCharAt(index + 9, (char) ('0' + m));
        } else {
            dayms = date;
            setYear(appendable, index, GregorianDateHelper.year(dayms));
            int m = GregorianDateHelper.month_hi(dayms);
            appendable.setCharAt(index + 4, (char) ('0' + m));
            m = GregorianDateHelper.month_lo(dayms);
            appendable.setCharAt(index + 5, (char) ('0' + m));
            m = GregorianDateHelper.dayom_hi(dayms);
            appendable.setCharAt(index + 6, (char) ('0' + m));
            m = GregorianDateHelper.dayom_lo(dayms);
            appendable.setCharAt(index + 7, (char) ('0' + m));
        }
    }

    /**
     * Same as setDate but stops after the month: 6 chars (yyyyMM), or 7 with a separator.
     */
    void setYearMonth(final StringBuilder appendable, final int index, final char separator, final int date) {
        final int dayms;
        if (separator != 0) {
            dayms = date;
            setYear(appendable, index, GregorianDateHelper.year(dayms));
            appendable.setCharAt(index + 4, separator);
            int m = GregorianDateHelper.month_hi(dayms);
            appendable.setCharAt(index + 5, (char) ('0' + m));
            m = GregorianDateHelper.month_lo(dayms);
            appendable.setCharAt(index + 6, (char) ('0' + m));
        } else {
            dayms = date;
            setYear(appendable, index, GregorianDateHelper.year(dayms));
            int m = GregorianDateHelper.month_hi(dayms);
            appendable.setCharAt(index + 4, (char) ('0' + m));
            m = GregorianDateHelper.month_lo(dayms);
            appendable.setCharAt(index + 5, (char) ('0' + m));
        }
    }

    /**
     * Writes seconds of the day as HHmmss, or HH:mm:ss with a separator. Digit pairs alternate
     * base 10 and base 6, so tens of minutes and tens of seconds subtract six times the coarser
     * quotient; 06 is an octal literal equal to 6. For 45296: q5=1, q4=12, q3=75, q2=754, q1=4529,
     * then i5=2, i4=75-72=3, i3=4, i2=4529-4524=5, i1=6, giving 12:34:56.
     */
    void setSecs(final StringBuilder appendable, final int index, final char separator, final int secs) {
        int r = secs;
        final int q5 = r / (10 * 60 * 60);
        final int q4 = r / (60 * 60);
        final int q3 = r / (10 * 60);
        final int q2 = r / 60;
        final int q1 = r / 10;
        final int i5 = q4 - q5 * 10;
        final int i4 = q3 - q4 * 06;
        final int i3 = q2 - q3 * 10;
        final int i2 = q1 - q2 * 06;
        final int i1 = r - q1 * 10;
        if (separator != 0) {
            appendable.setCharAt(index + 0, (char) ('0' + q5));
            appendable.setCharAt(index + 1, (char) ('0' + i5));
            appendable.setCharAt(index + 2, separator);
            appendable.setCharAt(index + 3, (char) ('0' + i4));
            appendable.setCharAt(index + 4, (char) ('0' + i3));
            appendable.setCharAt(index + 5, separator);
            appendable.setCharAt(index + 6, (char) ('0' + i2));
            appendable.setCharAt(index + 7, (char) ('0' + i1));
        } else {
            appendable.setCharAt(index + 0, (char) ('0' + q5));
            appendable.setCharAt(index + 1, (char) ('0' + i5));
            appendable.setCharAt(index + 2, (char) ('0' + i4));
            appendable.setCharAt(index + 3, (char) ('0' + i3));
            appendable.setCharAt(index + 4, (char) ('0' + i2));
            appendable.setCharAt(index + 5, (char) ('0' + i1));
        }
    }

    /**
     * Writes all nine digits of a value below 1,000,000,000, zero-padded on the left; the first
     * digit is the plain quotient by 100,000,000 since no higher digit exists. For example
     * 5,000,000 gives 005000000.
     */
    void setSubsDigits9(final StringBuilder nanosStringBuilder, final int index, final int nanos) {
        int r = nanos;
        final int q8 = r / (10 * 10 * 10 * 10 * 10 * 10 * 10 * 10);
        final int q7 = r / (10 * 10 * 10 * 10 * 10 * 10 * 10);
        final int q6 = r / (10 * 10 * 10 * 10 * 10 * 10);
        final int q5 = r / (10 * 10 * 10 * 10 * 10);
        final int q4 = r / (10 * 10 * 10 * 10);
        final int q3 = r / (10 * 10 * 10);
        final int q2 = r / (10 * 10);
        final int q1 = r / 10;
        final int i8 = q7 - q8 * 10;
        final int i7 = q6 - q7 * 10;
        final int i6 = q5 - q6 * 10;
        final int i5 = q4 - q5 * 10;
        final int i4 = q3 - q4 * 10;
        final int i3 = q2 - q3 * 10;
        final int i2 = q1 - q2 * 10;
        final int i1 = r - q1 * 10;
        nanosStringBuilder.setCharAt(index + 0, (char) ('0' + q8));
        nanosStringBuilder.setCharAt(index + 1, (char) ('0' + i8));
        nanosStringBuilder.setCharAt(index + 2, (char) ('0' + i7));
        nanosStringBuilder.setCharAt(index + 3, (char) ('0' + i6));
        nanosStringBuilder.setCharAt(index + 4, (char) ('0' + i5));
        nanosStringBuilder.setCharAt(index + 5, (char) ('0' + i4));
        nanosStringBuilder.setCharAt(index + 6, (char) ('0' + i3));
        nanosStringBuilder.setCharAt(index + 7, (char) ('0' + i2));
        nanosStringBuilder.setCharAt(index + 8, (char) ('0' + i1));
    }

    /**
     * Same digit extraction as setSubsDigits9 but without the last digit, so it truncates rather
     * than rounds: 123,456,789 gives 12345678. The narrower variants below follow the same
     * pattern, each keeping one leading digit fewer.
     */
    void setSubsDigits8(final StringBuilder nanosStringBuilder, final int index, final int nanos) {
        int r = nanos;
        final int q8 = r / (10 * 10 * 10 * 10 * 10 * 10 * 10 * 10);
        final int q7 = r / (10 * 10 * 10 * 10 * 10 * 10 * 10);
        final int q6 = r / (10 * 10 * 10 * 10 * 10 * 10);
        final int q5 = r / (10 * 10 * 10 * 10 * 10);
        final int q4 = r / (10 * 10 * 10 * 10);
        final int q3 = r / (10 * 10 * 10);
        final int q2 = r / (10 * 10);
        final int q1 = r / 10;
        final int i8 = q7 - q8 * 10;
        final int i7 = q6 - q7 * 10;
        final int i6 = q5 - q6 * 10;
        final int i5 = q4 - q5 * 10;
        final int i4 = q3 - q4 * 10;
        final int i3 = q2 - q3 * 10;
        final int i2 = q1 - q2 * 10;
        nanosStringBuilder.setCharAt(index + 0, (char) ('0' + q8));
        nanosStringBuilder.setCharAt(index + 1, (char) ('0' + i8));
        nanosStringBuilder.setCharAt(index + 2, (char) ('0' + i7));
        nanosStringBuilder.setCharAt(index + 3, (char) ('0' + i6));
        nanosStringBuilder.setCharAt(index + 4, (char) ('0' + i5));
        nanosStringBuilder.setCharAt(index + 5, (char) ('0' + i4));
        nanosStringBuilder.setCharAt(index + 6, (char) ('0' + i3));
        nanosStringBuilder.setCharAt(index + 7, (char) ('0' + i2));
    }

    /**
     * Seven leading digits; the quotients for the two lowest digits are not computed because those
     * digits are not written. 123,456,789 gives 1234567.
     */
    void setSubsDigits7(final StringBuilder nanosStringBuilder, final int index, final int nanos) {
        int r = nanos;
        final int q8 = r / (10 * 10 * 10 * 10 * 10 * 10 * 10 * 10);
        final int q7 = r / (10 * 10 * 10 * 10 * 10 * 10 * 10);
        final int q6 = r / (10 * 10 * 10 * 10 * 10 * 10);
        final int q5 = r / (10 * 10 * 10 * 10 * 10);
        final int q4 = r / (10 * 10 * 10 * 10);
        final int q3 = r / (10 * 10 * 10);
        final int q2 = r / (10 * 10);
        final int i8 = q7 - q8 * 10;
        final int i7 = q6 - q7 * 10;
        final int i6 = q5 - q6 * 10;
        final int i5 = q4 - q5 * 10;
        final int i4 = q3 - q4 * 10;
        final int i3 = q2 - q3 * 10;
        nanosStringBuilder.setCharAt(index + 0, (char) ('0' + q8));
        nanosStringBuilder.setCharAt(index + 1, (char) ('0' + i8));
        nanosStringBuilder.setCharAt(index + 2, (char) ('0' + i7));
        nanosStringBuilder.setCharAt(index + 3, (char) ('0' + i6));
        nanosStringBuilder.setCharAt(index + 4, (char) ('0' + i5));
        nanosStringBuilder.setCharAt(index + 5, (char) ('0' + i4));
        nanosStringBuilder.setCharAt(index + 6, (char) ('0' + i3));
    }

    /**
     * Six leading digits, i.e. microseconds: 123,456,789 gives 123456.
     */
    void setSubsDigits6(final StringBuilder nanosStringBuilder, final int index, final int nanos) {
        int r = nanos;
        final int q8 = r / (10 * 10 * 10 * 10 * 10 * 10 * 10 * 10);
        final int q7 = r / (10 * 10 * 10 * 10 * 10 * 10 * 10);
        final int q6 = r / (10 * 10 * 10 * 10 * 10 * 10);
        final int q5 = r / (10 * 10 * 10 * 10 * 10);
        final int q4 = r / (10 * 10 * 10 * 10);
        final int q3 = r / (10 * 10 * 10);
        final int i8 = q7 - q8 * 10;
        final int i7 = q6 - q7 * 10;
        final int i6 = q5 - q6 * 10;
        final int i5 = q4 - q5 * 10;
        final int i4 = q3 - q4 * 10;
        nanosStringBuilder.setCharAt(index + 0, (char) ('0' + q8));
        nanosStringBuilder.setCharAt(index + 1, (char) ('0' + i8));
        nanosStringBuilder.setCharAt(index + 2, (char) ('0' + i7));
        nanosStringBuilder.setCharAt(index + 3, (char) ('0' + i6));
        nanosStringBuilder.setCharAt(index + 4, (char) ('0' + i5));
        nanosStringBuilder.setCharAt(index + 5, (char) ('0' + i4));
    }

    void setSubsDigits5(final StringBuilder nanosStringBuilder, final int index, final int nanos) {
        int r = nanos;
        final int q8 = r / (10 * 10 * 10 * 10 * 10 * 10 * 10 * 10);
        final int q7 = r / (10 * 10 * 10 * 10 * 10 * 10 * 10);
        final int q6 = r / (10 * 10 * 10 * 10 * 10 * 10);
        final int q5 = r / (10 * 10 * 10 * 10 * 10);
        final int q4 = r / (10 * 10 * 10 * 10);
        final int i8 = q7 - q8 * 10;
        final int i7 = q6 - q7 * 10;
        final int i6 = q5 - q6 * 10;
        final int i5 = q4 - q5 * 10;
        nanosStringBuilder.setCharAt(index + 0, (char) ('0' + q8));
        nanosStringBuilder.setCharAt(index + 1, (char) ('0' + i8));
        nanosStringBuilder.setCharAt(index + 2, (char) ('0' + i7));
        nanosStringBuilder.setCharAt(index + 3, (char) ('0' + i6));
        nanosStringBuilder.setCharAt(index + 4, (char) ('0' + i5));
    }

    /**
     * Four leading digits: 123,456,789 gives 1234.
     */
    void setSubsDigits4(final StringBuilder nanosStringBuilder, final int index, final int nanos) {
        int r = nanos;
        final int q8 = r / (10 * 10 * 10 * 10 * 10 * 10 * 10 * 10);
        final int q7 = r / (10 * 10 * 10 * 10 * 10 * 10 * 10);
        final int q6 = r / (10 * 10 * 10 * 10 * 10 * 10);
        final int q5 = r / (10 * 10 * 10 * 10 * 10);
        final int i8 = q7 - q8 * 10;
        final int i7 = q6 - q7 * 10;
        final int i6 = q5 - q6 * 10;
        nanosStringBuilder.setCharAt(index + 0, (char) ('0' + q8));
        nanosStringBuilder.setCharAt(index + 1, (char) ('0' + i8));
        nanosStringBuilder.setCharAt(index + 2, (char) ('0' + i7));
        nanosStringBuilder.setCharAt(index + 3, (char) ('0' + i6));
    }

    /**
     * Three leading digits, i.e. milliseconds: 123,456,789 gives 123.
     */
    void setSubsDigits3(final StringBuilder nanosStringBuilder, final int index, final int nanos) {
        int r = nanos;
        final int q8 = r / (10 * 10 * 10 * 10 * 10 * 10 * 10 * 10);
        final int q7 = r / (10 * 10 * 10 * 10 * 10 * 10 * 10);
        final int q6 = r / (10 * 10 * 10 * 10 * 10 * 10);
        final int i8 = q7 - q8 * 10;
        final int i7 = q6 - q7 * 10;
        nanosStringBuilder.setCharAt(index + 0, (char) ('0' + q8));
        nanosStringBuilder.setCharAt(index + 1, (char) ('0' + i8));
        nanosStringBuilder.setCharAt(index + 2, (char) ('0' + i7));
    }

    void setSubsDigits2(final StringBuilder nanosStringBuilder, final int index, final int nanos) {
        int r = nanos;
        final int q8 = r / (10 * 10 * 10 * 10 * 10 * 10 * 10 * 10);
        final int q7 = r / (10 * 10 * 10 * 10 * 10 * 10 * 10);
        final int i8 = q7 - q8 * 10;
        nanosStringBuilder.setCharAt(index + 0, (char) ('0' + q8));
        nanosStringBuilder.setCharAt(index + 1, (char) ('0' + i8));
    }

    /**
     * One digit, the tenths of a second: 987,654,321 / 100,000,000 = 9.
     */
    void setSubsDigits1(final StringBuilder nanosStringBuilder, final int index, final int nanos) {
        final int q8 = nanos / 100000000;
        nanosStringBuilder.setCharAt(index + 0, (char) ('0' + q8));
    }

    /**
     * Writes the optional fraction separator, width digits and the optional ending from index into
     * a builder that is already long enough. Width 0 writes neither separator nor digits, and the
     * ending, if any, lands at index.
     */
    void setSubs(
            final StringBuilder appendable,
            final int index,
            final char separator,
            final char ending,
            final int width,
            final long nanos) {
        assert width >= 0 : width;
        assert nanos >= 0 && nanos < 1000000000L : nanos;

        int digitsIndex = index;
        // The separator is written only when at least one digit follows, which matches the size
        // counted in appendTime and appendDateTime.
        if (width > 0) {
            if (separator != 0) {
                appendable.setCharAt(index, separator);
                digitsIndex = index + 1;
            }
            switch (width) {
                // Only nine digits are real, so wider fields are filled with '0' after them: width
                // 12 for 123,456,789 gives 123456789000.
                default:
                    assert width > 9 : width;
                    setSubsDigits9(appendable, digitsIndex, (int) nanos);
                    for (int i = 9; i < width; ++i) {
                        appendable.setCharAt(digitsIndex + i, '0');
                    }
                    break;
                case 9:
                    setSubsDigits9(appendable, digitsIndex, (int) nanos);
                    break;
                case 8:
                    setSubsDigits8(appendable, digitsIndex, (int) nanos);
                    break;
                case 7:
                    setSubsDigits7(appendable, digitsIndex, (int) nanos);
                    break;
                case 6:
                    setSubsDigits6(appendable, digitsIndex, (int) nanos);
                    break;
                case 5:
                    setSubsDigits5(appendable, digitsIndex, (int) nanos);
                    break;
                case 4:
                    setSubsDigits4(appendable, digitsIndex, (int) nanos);
                    break;
                case 3:
                    setSubsDigits3(appendable, digitsIndex, (int) nanos);
                    break;
                case 2:
                    setSubsDigits2(appendable, digitsIndex, (int) nanos);
                    break;
                case 1:
                    setSubsDigits1(appendable, digitsIndex, (int) nanos);
                    break;
                case 0:
            }
        }

        // digitsIndex + width is the slot right after the last digit, or index itself when width
        // is 0.
        if (ending != 0) {
            appendable.setCharAt(digitsIndex + width, ending);
        }
    }

    /**
     * setLength grows the builder with placeholder chars that setDate then overwrites, so this
     * size must equal the count setDate writes: 8, or 10 with separators. Uses the uncached
     * decomposition.
     */
    void appendDate(final int days, final StringBuilder appendable) {
        int targetAppendSize = 8;
        if (yearMonthDaySeparator != 0) {
            targetAppendSize += 2;
        }
        final int index = appendable.length();
        appendable.setLength(index + targetAppendSize);
        setDate(appendable, index, yearMonthDaySeparator, destructDaysSinceEpochDirect(days));
    }

    /**
     * Sizes 6 chars, or 7 with a separator, to match what setYearMonth writes.
     */
    void appendYearMonth(final int days, final StringBuilder appendable) {
        int targetAppendSize = 6;
        if (yearMonthDaySeparator != 0) {
            targetAppendSize += 1;
        }
        final int index = appendable.length();
        appendable.setLength(index + targetAppendSize);
        setYearMonth(appendable, index, yearMonthDaySeparator, destructDaysSinceEpochDirect(days));
    }

    /**
     * nanos is a time within one day. baseW counts the HHmmss part (6, or 8 with separators), and
     * the fraction starts right after it. With defaults and width 3, 45,296,123,000,000 gives 8 +
     * 3 + 1 = 12 chars: 12:34:56.123.
     */
    void appendTime(final long nanos, final int width, final StringBuilder appendable) {
        assert width >= 0 : width;

        long r = nanos;

        int baseW = 6;
        final char hms = hourMinSecSeparator;
        final char subs = subsecondSeparator;
        final char ending = formatEnding;
        if (hms != 0) {
            baseW += 2;
        }
        int targetAppendSize = width + baseW;
        if (width > 0 && subs != 0) {
            targetAppendSize += 1;
        }
        if (ending != 0) {
            targetAppendSize += 1;
        }

        final int index = appendable.length();
        appendable.setLength(index + targetAppendSize);

        // Whole seconds and the nanosecond remainder; for a time within a day the seconds stay
        // below 86,400, so the int cast holds them.
        final long subsEx = (r % 1000000000);
        final int secs = (int) (r / 1000000000);
        setSecs(appendable, index, hms, secs);
        setSubs(appendable, index + baseW, subs, ending, width, subsEx);
    }

    /**
     * Lays out date, optional date-time separator, time and fraction with one builder growth.
     * dateW counts the date digits, its separators and the date-time separator; baseW adds the
     * time. Defaults with width 3: dateW = 8 + 1 = 9, baseW = 9 + 6 + 2 = 17, total 17 + 3 + 1 =
     * 21, as in 20240102-12:34:56.123.
     */
    void appendDateTime(final int days, final long nanos, final int width, final StringBuilder appendable) {
        assert width >= 0 : width;

        long r = nanos;

        final char ymd = yearMonthDaySeparator;
        final char dt = dateTimeSeparator;
        final char hms = hourMinSecSeparator;
        final char subs = subsecondSeparator;
        final char ending = formatEnding;

        int dateW = 8;
        if (ymd != 0) {
            dateW += 2;
        }
        if (dt != 0) {
            dateW += 1;
        }
        int baseW = dateW + 6;
        if (hms != 0) {
            baseW += 2;
        }
        int targetAppendSize = width + baseW;
        if (width > 0 && subs != 0) {
            targetAppendSize += 1;
        }
        if (ending != 0) {
            targetAppendSize += 1;
        }

        final int index = appendable.length();
        appendable.setLength(index + targetAppendSize);

        final long subsEx = (r % 1000000000);
        final int secs = (int) (r / 1000000000);
        // Unlike appendDate, this goes through the overridable, cached decomposition.
        setDate(appendable, index, ymd, destructDaysSinceEpoch(days));
        if (dt != 0) {
            // The date-time separator fills the last slot counted in dateW, just before the time.
            appendable.setCharAt(index + dateW - 1, dt);
        }
        setSecs(appendable, index + dateW, hms, secs);
        setSubs(appendable, index + baseW, subs, ending, width, subsEx);
    }

    /**
     * Hook for the builders made by the String and Appendable overloads; capacity only sets the
     * starting size.
     */
    protected StringBuilder newStringBuilder(final int capacity) {
        return new StringBuilder(capacity);
    }

    /**
     * A StringBuilder target is written in place; any other Appendable receives text built in a
     * new builder and appended in one call, which may throw IOException.
     */
    public <A extends Appendable> A formatDateTime(final long nanos, final int width, final A appendable) throws IOException {
        if (appendable instanceof StringBuilder) {
            return (A) formatDateTime(nanos, width, (StringBuilder) appendable);
        } else {
            return formatDateTimeA(nanos, width, appendable);
        }
    }

    /**
     * 20 + width is only a starting capacity; the builder grows if separators or an ending need
     * more room.
     */
    public <A extends Appendable> A formatDateTimeA(final long nanos, final int width, final A appendable) throws IOException {
        final int baseW = 20;
        appendable.append(formatDateTime(nanos, width, newStringBuilder(baseW + width)));
        return appendable;
    }

    public String formatDateTime(final long nanos, final int width) {
        final int baseW = 20;
        return formatDateTime(nanos, width, newStringBuilder(baseW + width)).toString();
    }

    /**
     * Negative widths act as 0, and the day count is cast to int. setSubs asserts that the
     * sub-second part taken from exNanos lies in 0..999,999,999.
     */
    public StringBuilder formatDateTime(final long nanos, final int width, final StringBuilder appendable) {
        final int nwidth = width < 0 ? 0 : width;

        final long days = NanoUtil.convertNanosToDays(nanos);
        final long exNanos = nanos - NanoUtil.convertDaysToNanos(days);
        appendDateTime((int) days, exNanos, nwidth, appendable);
        return appendable;
    }

    /**
     * Same dispatch as formatDateTime: in place for a StringBuilder, otherwise build and then
     * append.
     */
    public <A extends Appendable> A formatDate(final long nanos, final A appendable) throws IOException {
        if (appendable instanceof StringBuilder) {
            return (A) formatDate(nanos, (StringBuilder) appendable);
        } else {
            return formatDateA(nanos, appendable);
        }
    }

    public <A extends Appendable> A formatDateA(final long nanos, final A appendable) throws IOException {
        final int targetAppendSize = 10;
        appendable.append(formatDate(nanos, newStringBuilder(targetAppendSize)));
        return appendable;
    }

    public String formatDate(final long nanos) {
        final int targetAppendSize = 10;
        return formatDate(nanos, newStringBuilder(targetAppendSize)).toString();
    }

    /**
     * Only the day part of nanos is used; the time of day is dropped.
     */
    public StringBuilder formatDate(final long nanos, final StringBuilder appendable) {
        final long days = NanoUtil.convertNanosToDays(nanos);
        appendDate((int) days, appendable);
        return appendable;
    }

    public <A extends Appendable> A formatYearMonth(final long nanos, final A appendable) throws IOException {
        if (appendable instanceof StringBuilder) {
            return (A) formatYearMonth(nanos, (StringBuilder) appendable);
        } else {
            return formatYearMonthA(nanos, appendable);
        }
    }

    public <A extends Appendable> A formatYearMonthA(final long nanos, final A appendable) throws IOException {
        final int targetAppendSize = 7;
        appendable.append(formatYearMonth(nanos, newStringBuilder(targetAppendSize)));
        return appendable;
    }

    public String formatYearMonth(final long nanos) {
        final int targetAppendSize = 7;
        return formatYearMonth(nanos, newStringBuilder(targetAppendSize)).toString();
    }

    /**
     * Only the day part is used, written as year and month.
     */
    public StringBuilder formatYearMonth(final long nanos, final StringBuilder appendable) {
        final long days = NanoUtil.convertNanosToDays(nanos);
        appendYearMonth((int) days, appendable);
        return appendable;
    }

    public <A extends Appendable> A formatTime(final long nanos, final int width, final A appendable) throws IOException {
        if (appendable instanceof StringBuilder) {
            return (A) formatTime(nanos, width, (StringBuilder) appendable);
        } else {
            return formatTimeA(nanos, width, appendable);
        }
    }

    public <A extends Appendable> A formatTimeA(final long nanos, final int width, final A appendable) throws IOException {
        final int baseW = 9;
        appendable.append(formatTime(nanos, width, newStringBuilder(baseW + width)));
        return appendable;
    }

    public String formatTime(final long nanos, final int width) {
        final int baseW = 9;
        return formatTime(nanos, width, newStringBuilder(baseW + width)).toString();
    }

    /**
     * Only the nanoseconds left after whole days are formatted, so timestamps on different days
     * with the same time of day give the same text.
     */
    public StringBuilder formatTime(final long nanos, final int width, final StringBuilder appendable) {
        final int nwidth = width < 0 ? 0 : width;

        final long days = NanoUtil.convertNanosToDays(nanos);
        final long exNanos = nanos - NanoUtil.convertDaysToNanos(days);
        appendTime(exNanos, nwidth, appendable);
        return appendable;
    }

    public StringBuilder formatDateTimeTZ(final long nanos, final long offsetMinutes, final StringBuilder appendable) {
        return appendable;
    }

    public StringBuilder formatTimeTZ(final long nanos, final long offsetMinutes, final StringBuilder appendable) {
        return appendable;
    }

    /**
     * Builds a message of the form "msg at N" followed by a newline and the full input, and stores
     * N as the error offset.
     */
    static ParseException newParseException(String emsg, final CharSequence s, final int errorOffset) {
        emsg += " at " + errorOffset;
        emsg += "\n" + s;
        return new ParseException(emsg, errorOffset);
    }

    /**
     * Takes a result of getMaybeDigitAt, so a non-digit char maps outside 0..9 and gives false.
     */
    static boolean isDigit(final int digit) {
        return digit >= 0 && digit < 10;
    }

    /**
     * Returns the char minus '0' without checking it: ':' gives 10 and '-' gives -3. Reading past
     * the end throws IndexOutOfBoundsException, which the public parse methods turn into a "too
     * short" ParseException.
     */
    static int getMaybeDigitAt(final CharSequence s, final int index) {
        return s.charAt(index) - '0';
    }

    /**
     * The offset of the failing char becomes the error offset.
     */
    static int getDigitAt(final CharSequence s, final int index) throws ParseException {
        final int maybeDigit = getMaybeDigitAt(s, index);
        if (isDigit(maybeDigit)) {
            return maybeDigit;
        }
        throw newParseException("Digit is expected", s, index);
    }

    /**
     * A digit at slashOffset means the field has no separators. Otherwise the char three places on
     * must be the same separator, as in 2024-01-02 (positions 4 and 7) or 12:34:56 (positions 2
     * and 5); comparing the offset values equals comparing the chars. A different char there, as
     * in 2024-01/02, is a ParseException at that position.
     */
    static boolean isShortFormat(final CharSequence f, final int slashOffset) throws ParseException {
        final int ld = getMaybeDigitAt(f, slashOffset);

        if (isDigit(ld)) {
            return true;
        } else {
            final int rd = getMaybeDigitAt(f, slashOffset + 3);
            if (ld == rd) {
                return false;
            } else {
                throw newParseException("Separator mismatch", f, slashOffset + 3);
            }
        }
    }

    /**
     * Requires 0 <= value < exclMax. Two parsed digits are never negative, so in practice this
     * catches values that are too large, such as hour 24 or minute 60.
     */
    static void rangeCheck(final int value, final int exclMax, final CharSequence s, final int offset) throws ParseException {
        if (value < 0 || value >= exclMax) {
            throw newParseException(value + " is out of range [0.." + exclMax + ")", s, offset);
        }
    }

    /**
     * Turns an IllegalArgumentException from GregorianDateHelper into a ParseException that
     * carries the helper's message and has the exception as its cause. It then requires the day
     * within MIN_PARSEABLE_DAYS..MAX_PARSEABLE_DAYS so the later nanosecond conversion fits a
     * long. Errors point at the first char of the year.
     */
    static int evaluateDaysChecked(final int year, final int month, final int dom, final CharSequence s, final int errorOffset) throws ParseException {
        final int evDays;
        try {
            evDays = GregorianDateHelper.evaluateDaysSinceEpoch(year, month, dom);
        } catch (final IllegalArgumentException e) {
            throw (ParseException) newParseException(e.getMessage(), s, errorOffset).initCause(e);
        }

        if (evDays < MIN_PARSEABLE_DAYS || evDays > MAX_PARSEABLE_DAYS) {
            throw newParseException("overflow: days since epoch is to be between " +
                    MIN_PARSEABLE_DAYS + " (i.e. 1677-09-22) and " + MAX_PARSEABLE_DAYS + " (i.e. 2262-04-10) inclusive, but got " + evDays, s, errorOffset);
        }

        return evDays;
    }

    /**
     * Reads yyyyMMdd from index, building the year from two two-digit halves, so 2024 is 20*100 +
     * 24; month and day go unchecked to evaluateDaysChecked.
     */
    static long processDateShortFormat(final CharSequence works, final int index) throws ParseException {
        final int year = (getDigitAt(works, index + 0) * 10 + getDigitAt(works, index + 1)) * 100
                + (getDigitAt(works, index + 2) * 10 + getDigitAt(works, index + 3));
        final int month = getDigitAt(works, index + 4) * 10 + getDigitAt(works, index + 5);
        final int dom = getDigitAt(works, index + 6) * 10 + getDigitAt(works, index + 7);
        final int evDays = evaluateDaysChecked(year, month, dom, works, index + 0);
        return NanoUtil.convertDaysToNanos(evDays);
    }

    /**
     * Reads yyyyMM and uses the first day of that month, so 202402 gives the nanoseconds of day
     * 2024-02-01.
     */
    static long processYearMonthShortFormat(final CharSequence works, final int index) throws ParseException {
        final int year = (getDigitAt(works, index + 0) * 10 + getDigitAt(works, index + 1)) * 100
                + (getDigitAt(works, index + 2) * 10 + getDigitAt(works, index + 3));
        final int month = getDigitAt(works, index + 4) * 10 + getDigitAt(works, index + 5);
        final int dom = 1;
        final int evDays = evaluateDaysChecked(year, month, dom, works, index + 0);
        return NanoUtil.convertDaysToNanos(evDays);
    }

    /**
     * Reads yyyy?MM?dd, skipping positions 4 and 7, which isShortFormat has already compared.
     */
    static long processDateLongFormat(final CharSequence works, final int index) throws ParseException {
        final int year = (getDigitAt(works, index + 0) * 10 + getDigitAt(works, index + 1)) * 100
                + (getDigitAt(works, index + 2) * 10 + getDigitAt(works, index + 3));
        final int month = getDigitAt(works, index + 5) * 10 + getDigitAt(works, index + 6);
        final int dom = getDigitAt(works, index + 8) * 10 + getDigitAt(works, index + 9);
        final int evDays = evaluateDaysChecked(year, month, dom, works, index + 0);
        return NanoUtil.convertDaysToNanos(evDays);
    }

    /**
     * Reads yyyy?MM with day 1; position 4 is skipped without any check here.
     */
    static long processYearMonthLongFormat(final CharSequence works, final int index) throws ParseException {
        final int year = (getDigitAt(works, index + 0) * 10 + getDigitAt(works, index + 1)) * 100
                + (getDigitAt(works, index + 2) * 10 + getDigitAt(works, index + 3));
        final int month = getDigitAt(works, index + 5) * 10 + getDigitAt(works, index + 6);
        final int dom = 1;
        final int evDays = evaluateDaysChecked(year, month, dom, works, index + 0);
        return NanoUtil.convertDaysToNanos(evDays);
    }

    /**
     * Reads HHmmss and sums nanoseconds: 12, 34, 56 give 12*3,600,000,000,000 + 34*60,000,000,000
     * + 56*1,000,000,000 = 45,296,000,000,000. The long constants keep every product in long
     * arithmetic.
     */
    static long processSecsShortFormat(final CharSequence time, final int index) throws ParseException {
        final int hour = getDigitAt(time, index + 0) * 10 + getDigitAt(time, index + 1);
        final int min = getDigitAt(time, index + 2) * 10 + getDigitAt(time, index + 3);
        final int sec = getDigitAt(time, index + 4) * 10 + getDigitAt(time, index + 5);

        rangeCheck(hour, 24, time, index + 0);
        rangeCheck(min, 60, time, index + 2);
        rangeCheck(sec, 60, time, index + 4);

        return ((long) hour) * ((60L * 60) * 1000 * 1000 * 1000)
                + ((long) min) * (60L * 1000 * 1000 * 1000)
                + ((long) sec) * (1000L * 1000 * 1000);
    }

    /**
     * Same as processSecsShortFormat, with separators at positions 2 and 5 skipped.
     */
    static long processSecsLongFormat(final CharSequence time, final int index) throws ParseException {
        final int hour = getDigitAt(time, index + 0) * 10 + getDigitAt(time, index + 1);
        final int min = getDigitAt(time, index + 3) * 10 + getDigitAt(time, index + 4);
        final int sec = getDigitAt(time, index + 6) * 10 + getDigitAt(time, index + 7);

        rangeCheck(hour, 24, time, index + 0);
        rangeCheck(min, 60, time, index + 3);
        rangeCheck(sec, 60, time, index + 6);

        return ((long) hour) * ((60L * 60) * 1000 * 1000 * 1000)
                + ((long) min) * (60L * 1000 * 1000 * 1000)
                + ((long) sec) * (1000L * 1000 * 1000);
    }

    /**
     * A fraction wider than one char may start with a separator and end with one non-digit char,
     * and both are dropped. A single char is read as at most one digit, and a lone non-digit
     * gives 0. Example: ".5Z" reads only "5" and gives 500,000,000.
     */
    static int processSubs(final CharSequence nanos, final int startIndex) throws ParseException {
        final int length = nanos.length();
        final int width = length - startIndex;
        assert width >= 0 : width + " " + startIndex + " " + length;

        if (width > 1) {
            final int startPlusOne;
            final int boundMinusOne;
            if (isDigit(getMaybeDigitAt(nanos, startIndex))) {
                startPlusOne = startIndex;
            } else {
                startPlusOne = startIndex + 1;
            }
            if (isDigit(getMaybeDigitAt(nanos, length - 1))) {
                boundMinusOne = length;
            } else {
                boundMinusOne = length - 1;
            }
            // For ".123", start moves past '.', the bound stays at the end, and three digits give
            // 123,000,000.
            return processSubsExactly(nanos, startPlusOne, boundMinusOne);
        } else if (width > 0) {
            final int maybeZero = getMaybeDigitAt(nanos, startIndex);
            if (isDigit(maybeZero)) {
                return maybeZero * (10 * 10 * 10 * 10 * 10 * 10 * 10 * 10);
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Scales the digits between startIndex and boundIndex to nanoseconds by position, so fewer
     * digits mean coarser units. More than nine digits keep the first nine and only check that the
     * rest are digits: 1234567891 gives 123,456,789. Width 0 gives 0.
     */
    static int processSubsExactly(final CharSequence subsMaybeGlued, final int startIndex, final int boundIndex) throws ParseException {
        final int width = boundIndex - startIndex;
        assert width >= 0 : width + " " + startIndex + " " + boundIndex;

        switch (width) {
            default: {
                final int digits = processSubsExactly9(subsMaybeGlued, startIndex);
                for (int j = startIndex + 9; j < boundIndex; ++j) {
                    getDigitAt(subsMaybeGlued, j);
                }
                return digits;
            }
            case 9:
                return processSubsExactly9(subsMaybeGlued, startIndex);
            case 8:
                return processSubsExactly8(subsMaybeGlued, startIndex);
            case 7:
                return processSubsExactly7(subsMaybeGlued, startIndex);
            case 6:
                return processSubsExactly6(subsMaybeGlued, startIndex);
            case 5:
                return processSubsExactly5(subsMaybeGlued, startIndex);
            case 4:
                return processSubsExactly4(subsMaybeGlued, startIndex);
            case 3:
                return processSubsExactly3(subsMaybeGlued, startIndex);
            case 2:
                return processSubsExactly2(subsMaybeGlued, startIndex);
            case 1:
                return processSubsExactly1(subsMaybeGlued, startIndex);
            case 0:
                return 0;
        }
    }

    /**
     * Nine digits, each weighted by its power of ten, most significant first; any non-digit raises
     * a ParseException at its index.
     */
    static int processSubsExactly9(CharSequence subs, int index) throws ParseException {
        return getDigitAt(subs, index + 0) * (10 * 10 * 10 * 10 * 10 * 10 * 10 * 10) +
                getDigitAt(subs, index + 1) * (10 * 10 * 10 * 10 * 10 * 10 * 10) +
                getDigitAt(subs, index + 2) * (10 * 10 * 10 * 10 * 10 * 10) +
                getDigitAt(subs, index + 3) * (10 * 10 * 10 * 10 * 10) +
                getDigitAt(subs, index + 4) * (10 * 10 * 10 * 10) +
                getDigitAt(subs, index + 5) * (10 * 10 * 10) +
                getDigitAt(subs, index + 6) * (10 * 10) +
                getDigitAt(subs, index + 7) * (10) +
                getDigitAt(subs, index + 8);
    }

    /**
     * Eight digits; the missing ninth counts as 0, so 12345678 gives 123,456,780.
     */
    static int processSubsExactly8(CharSequence subs, int index) throws ParseException {
        return getDigitAt(subs, index + 0) * (10 * 10 * 10 * 10 * 10 * 10 * 10 * 10) +
                getDigitAt(subs, index + 1) * (10 * 10 * 10 * 10 * 10 * 10 * 10) +
                getDigitAt(subs, index + 2) * (10 * 10 * 10 * 10 * 10 * 10) +
                getDigitAt(subs, index + 3) * (10 * 10 * 10 * 10 * 10) +
                getDigitAt(subs, index + 4) * (10 * 10 * 10 * 10) +
                getDigitAt(subs, index + 5) * (10 * 10 * 10) +
                getDigitAt(subs, index + 6) * (10 * 10) +
                getDigitAt(subs, index + 7) * (10);
    }

    static int processSubsExactly7(CharSequence subs, int index) throws ParseException {
        return getDigitAt(subs, index + 0) * (10 * 10 * 10 * 10 * 10 * 10 * 10 * 10) +
                getDigitAt(subs, index + 1) * (10 * 10 * 10 * 10 * 10 * 10 * 10) +
                getDigitAt(subs, index + 2) * (10 * 10 * 10 * 10 * 10 * 10) +
                getDigitAt(subs, index + 3) * (10 * 10 * 10 * 10 * 10) +
                getDigitAt(subs, index + 4) * (10 * 10 * 10 * 10) +
                getDigitAt(subs, index + 5) * (10 * 10 * 10) +
                getDigitAt(subs, index + 6) * (10 * 10);
    }

    static int processSubsExactly6(CharSequence subs, int index) throws ParseException {
        return getDigitAt(subs, index + 0) * (10 * 10 * 10 * 10 * 10 * 10 * 10 * 10) +
                getDigitAt(subs, index + 1) * (10 * 10 * 10 * 10 * 10 * 10 * 10) +
                getDigitAt(subs, index + 2) * (10 * 10 * 10 * 10 * 10 * 10) +
                getDigitAt(subs, index + 3) * (10 * 10 * 10 * 10 * 10) +
                getDigitAt(subs, index + 4) * (10 * 10 * 10 * 10) +
                getDigitAt(subs, index + 5) * (10 * 10 * 10);
    }

    static int processSubsExactly5(CharSequence subs, int index) throws ParseException {
        return getDigitAt(subs, index + 0) * (10 * 10 * 10 * 10 * 10 * 10 * 10 * 10) +
                getDigitAt(subs, index + 1) * (10 * 10 * 10 * 10 * 10 * 10 * 10) +
                getDigitAt(subs, index + 2) * (10 * 10 * 10 * 10 * 10 * 10) +
                getDigitAt(subs, index + 3) * (10 * 10 * 10 * 10 * 10) +
                getDigitAt(subs, index + 4) * (10 * 10 * 10 * 10);
    }

    static int processSubsExactly4(CharSequence subs, int index) throws ParseException {
        return getDigitAt(subs, index + 0) * (10 * 10 * 10 * 10 * 10 * 10 * 10 * 10) +
                getDigitAt(subs, index + 1) * (10 * 10 * 10 * 10 * 10 * 10 * 10) +
                getDigitAt(subs, index + 2) * (10 * 10 * 10 * 10 * 10 * 10) +
                getDigitAt(subs, index + 3) * (10 * 10 * 10 * 10 * 10);
    }

    static int processSubsExactly3(CharSequence subs, int index) throws ParseException {
        return getDigitAt(subs, index + 0) * (10 * 10 * 10 * 10 * 10 * 10 * 10 * 10) +
                getDigitAt(subs, index + 1) * (10 * 10 * 10 * 10 * 10 * 10 * 10) +
                getDigitAt(subs, index + 2) * (10 * 10 * 10 * 10 * 10 * 10);
    }

    /**
     * Two digits, tenths and hundredths: 25 gives 250,000,000.
     */
    static int processSubsExactly2(CharSequence subs, int index) throws ParseException {
        return getDigitAt(subs, index + 0) * (10 * 10 * 10 * 10 * 10 * 10 * 10 * 10) +
                getDigitAt(subs, index + 1) * (10 * 10 * 10 * 10 * 10 * 10 * 10);
    }

    /**
     * One digit of tenths: 5 gives 500,000,000.
     */
    static int processSubsExactly1(CharSequence subs, int index) throws ParseException {
        return getDigitAt(subs, index + 0) * (10 * 10 * 10 * 10 * 10 * 10 * 10 * 10);
    }

    /**
     * Parses a date in short or long form, at most one non-digit separator, a time in short or
     * long form and an optional fraction, then adds their nanoseconds. For 2024-01-02T12:34:56.5Z
     * the date ends at 10, 'T' is skipped, the time ends at 19 and .5Z adds 500,000,000.
     */
    public long parseDateTime(final CharSequence dt) throws ParseException {
        try {

            int i = 0;
            final long date;
            if (isShortFormat(dt, i + 4)) {
                date = processDateShortFormat(dt, i);
                i += 8;
            } else {
                date = processDateLongFormat(dt, i);
                i += 10;
            }

            // Any single non-digit char is accepted here, whatever dateTimeSeparator is set to.
            if (!isDigit(getMaybeDigitAt(dt, i))) {
                i += 1;
            }

            final long time;
            if (isShortFormat(dt, i + 2)) {
                time = processSecsShortFormat(dt, i);
                i += 6;
            } else {
                time = processSecsLongFormat(dt, i);
                i += 8;
            }

            // All text from i to the end is treated as the fraction; beyond its digits only a
            // leading separator and one trailing non-digit are allowed.
            final long subs = processSubs(dt, i);

            return date + time + subs;

        } catch (final IndexOutOfBoundsException e) {
            // Any read past the end in the steps above ends here as a ParseException whose offset
            // is the input length.
            throw newParseException("too short", dt, dt.length());
        }
    }

    /**
     * Accepts exactly yyyyMMdd or yyyy?MM?dd with nothing after; extra chars give "too long" at
     * the first extra position.
     */
    public long parseDate(final CharSequence date) throws ParseException {
        try {

            int i = 0;
            final long r;
            if (isShortFormat(date, i + 4)) {
                r = processDateShortFormat(date, i);
                i += 8;
            } else {
                r = processDateLongFormat(date, i);
                i += 10;
            }

            if (i == date.length()) {
                return r;
            } else {
                throw newParseException("too long", date, i);
            }

        } catch (final IndexOutOfBoundsException e) {
            throw newParseException("too short", date, date.length());
        }
    }

    /**
     * Unlike parseDate, the layout depends only on whether char 4 is a digit, so the long form
     * yyyy?MM takes any non-digit at position 4 and has no second separator to compare.
     */
    public long parseYearMonth(final CharSequence date) throws ParseException {
        try {

            int i = 0;
            final long r;
            if (isDigit(getMaybeDigitAt(date, i + 4))) {
                r = processYearMonthShortFormat(date, i);
                i += 6;
            } else {
                r = processYearMonthLongFormat(date, i);
                i += 7;
            }

            if (i == date.length()) {
                return r;
            } else {
                throw newParseException("too long", date, i);
            }

        } catch (final IndexOutOfBoundsException e) {
            throw newParseException("too short", date, date.length());
        }
    }

    /**
     * Parses a time alone and returns nanoseconds within the day plus the fraction. processSubs
     * handles any trailing text, so 12:34:56 and 12:34:56.25 both parse, the latter adding
     * 250,000,000.
     */
    public long parseTime(final CharSequence time) throws ParseException {
        try {
            int i = 0;
            final long x;
            if (isShortFormat(time, i + 2)) {
                x = processSecsShortFormat(time, i);
                i += 6;
            } else {
                x = processSecsLongFormat(time, i);
                i += 8;
            }
            final long subs = processSubs(time, i);
            return x + subs;
        } catch (final IndexOutOfBoundsException e) {
            throw newParseException("too short", time, time.length());
        }
    }
}
