/*
 * Formats epoch times as fixed-width log timestamps and parses them back, in GMT or in the
 * engine's local time zone. Each instance reuses one Calendar and one StringBuilder, so an
 * instance is not shared between threads. The static helpers instead take a per-thread instance
 * from gmtFormatter or localFormatter, which ThreadLocal creates on the first use in each thread.
 * Timestamps carry six digits below the millisecond: zeros when formatting plain milliseconds, and
 * the nanosecond remainder in the nanosecond variants. Parsing reads the digit positions of
 * timestampPattern_ directly instead of using a date-format parser.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.util.StringConvertUtilityFunctions;

import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public class ELTLogTimestampFormat {
    private static ThreadLocal<ELTLogTimestampFormat> gmtFormatter =
            new ThreadLocal<ELTLogTimestampFormat>() {
                protected ELTLogTimestampFormat initialValue() {
                    return new ELTLogTimestampFormat(TimeZone.getTimeZone("GMT"));
                }
            };
    private static ThreadLocal<ELTLogTimestampFormat> localFormatter =
            new ThreadLocal<ELTLogTimestampFormat>() {
                protected ELTLogTimestampFormat initialValue() {
                    // The local zone is read when a thread first uses the local helpers, and that
                    // thread keeps the same formatter afterwards.
                    return new ELTLogTimestampFormat(ELTSystem.getLocalTimeZone());
                }
            };

    public static final String formatLocal(long millis) {
        return localFormatter.get().format(millis);
    }

    public static final long parseLocal(String time) throws ParseException {
        return localFormatter.get().parse(time);
    }

    public static final String formatNanosSinceEpochLocal(long timestampInNanosSinceEpoch) {
        return localFormatter.get().formatNanosSinceEpoch(timestampInNanosSinceEpoch);
    }

    public static final long parseNanosSinceEpochLocal(String time) throws ParseException {
        return localFormatter.get().parseNanosSinceEpoch(time);
    }

    public static final String formatGMT(long millis) {
        return gmtFormatter.get().format(millis);
    }

    public static final long parseGMT(String time) throws ParseException {
        return gmtFormatter.get().parse(time);
    }

    /**
     * Only the length and character layout of this pattern are used: parse expects four year
     * digits, then two digits each for month, day, hour, minute and second, a '.' at offset 14,
     * and three millisecond digits.
     */
    private static final String timestampPattern_ = "yyyyMMddHHmmss.SSS";

    /**
     * LENGTH is 18, which is both the smallest input parse accepts and the number of characters it
     * inspects.
     */
    public static final int LENGTH = timestampPattern_.length();

    /**
     * Appended by format so that millisecond timestamps have the same width as the nanosecond
     * form, whose last six digits are the part below one millisecond.
     */
    private static final String zeroMicrosSuffix = "000000";
    private Calendar calendar_;
    private StringBuilder builder_;

    public ELTLogTimestampFormat(TimeZone tz) {
        calendar_ = Calendar.getInstance(tz);
        builder_ = new StringBuilder(LENGTH);
    }

    public String format(long millis) {
        return formatTimestamp(millis) + zeroMicrosSuffix;
    }

    private String formatTimestamp(long millis) {
        Calendar calendar = calendar_;
        StringBuilder buf = builder_;
        calendar.setTimeInMillis(millis);
        // The builder is reused, so the previous call's text must be cleared before appending.
        buf.setLength(0);
        StringConvertUtilityFunctions.appendDate(buf, calendar);
        StringConvertUtilityFunctions.appendTime(buf, calendar, true, false);
        return buf.toString();
    }

    public String formatNanosSinceEpoch(long timestampInNanosSinceEpoch) {
        // The last six decimal digits of the nanosecond count are the part below one millisecond.
        // For 1234567890123 nanoseconds, the prefix is formatted from 1234567 ms and 890123 is
        // appended. The value needs at least six digits for the substring.
        String fractionOfMilliseconds = String.valueOf(timestampInNanosSinceEpoch);
        return formatTimestamp(timestampInNanosSinceEpoch / 1000000) +
                fractionOfMilliseconds.substring(fractionOfMilliseconds.length() - 6, fractionOfMilliseconds.length());
    }

    public long parseNanosSinceEpoch(String timestampInNanosSinceEpoch) throws ParseException{
        // A 24-character input is the 18-character timestamp plus six sub-millisecond digits. The
        // prefix is parsed to milliseconds and scaled by 1,000,000, then the six digits are added,
        // so 123 ms with suffix 000456 gives 123000456. Any other length is parsed as milliseconds
        // and scaled: characters past the 18th are ignored, and a shorter input throws
        // ParseException.
        if (timestampInNanosSinceEpoch.length() == timestampPattern_.length() + 6) {
            return parse(timestampInNanosSinceEpoch, 0, timestampInNanosSinceEpoch.length() - 6) * 1000000 +
                    Long.valueOf(timestampInNanosSinceEpoch.substring(timestampInNanosSinceEpoch.length() - 6, timestampInNanosSinceEpoch.length()));
        } else {
            return parse(timestampInNanosSinceEpoch) * 1000000;
        }
    }

    public long parse(String s) throws ParseException {
        return parse(s, 0, s.length());
    }

    long parse(String s, int startIndex, int endIndex) throws ParseException {
        // The error offset is endIndex when the range is too short, and otherwise the index of the
        // first bad character.
        if (endIndex - startIndex < LENGTH)
            throw new ParseException(s, endIndex);
        // The range holds at least LENGTH characters here, so this is always startIndex + LENGTH;
        // characters beyond it are neither checked nor used.
        int length = Math.min(endIndex, startIndex + LENGTH);
        for (int i = startIndex; i < length; ++i) {
            if (i - startIndex == 14) {
                if (s.charAt(i) != '.')
                    throw new ParseException(s, i);
            } else if (s.charAt(i) < '0' || s.charAt(i) > '9')
                throw new ParseException(s, i);
        }
        int year = (s.charAt(startIndex) - '0') * 1000 + (s.charAt(startIndex + 1) - '0') * 100
                + (s.charAt(startIndex + 2) - '0') * 10 + (s.charAt(startIndex + 3) - '0');
        int month = (s.charAt(startIndex + 4) - '0') * 10 + (s.charAt(startIndex + 5) - '0');
        int day = (s.charAt(startIndex + 6) - '0') * 10 + (s.charAt(startIndex + 7) - '0');
        int hours = (s.charAt(startIndex + 8) - '0') * 10 + (s.charAt(startIndex + 9) - '0');
        int minutes = (s.charAt(startIndex + 10) - '0') * 10 + (s.charAt(startIndex + 11) - '0');
        int seconds = (s.charAt(startIndex + 12) - '0') * 10 + (s.charAt(startIndex + 13) - '0');
        int millis = (s.charAt(startIndex + 15) - '0') * 100 + (s.charAt(startIndex + 16) - '0') * 10
                + (s.charAt(startIndex + 17) - '0');
        Calendar calendar = calendar_;
        // Calendar months count from zero, hence month - 1. A Calendar from getInstance is lenient
        // by default, so out-of-range digits such as month 13 roll over into the next year instead
        // of failing.
        calendar.set(year, month - 1, day, hours, minutes, seconds);
        // The six-argument set leaves the millisecond field from the previous use in place, so it
        // is overwritten here explicitly.
        calendar.set(Calendar.MILLISECOND, millis);
        return calendar.getTimeInMillis();
    }
}
