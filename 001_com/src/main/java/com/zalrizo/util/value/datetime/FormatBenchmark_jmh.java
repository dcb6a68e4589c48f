/*
 * Times, with JMH in average nanoseconds per call, formatting a nanosecond timestamp as date, time
 * and date-time text by NanoTimestampFormat (the New methods) against
 * StringConvertUtilityFunctions reading a UTC GregorianCalendar (the Old methods). JMH runs each
 * benchmark separately for every combination of the cached and nanos parameters. For each
 * combination, setUp derives the millisecond value the Calendar path needs and fixes which
 * day-splitting routine the formatter calls. Each benchmark prints its first result of a trial so
 * the two paths' output can be compared by eye, and returns it so JMH consumes it.
 */
package com.zalrizo.util.value.datetime;

import com.zalrizo.util.StringConvertUtilityFunctions;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.openjdk.jmh.annotations.Benchmark;
import org.openjdk.jmh.annotations.BenchmarkMode;
import org.openjdk.jmh.annotations.Fork;
import org.openjdk.jmh.annotations.Level;
import org.openjdk.jmh.annotations.Measurement;
import org.openjdk.jmh.annotations.Mode;
import org.openjdk.jmh.annotations.OutputTimeUnit;
import org.openjdk.jmh.annotations.Param;
import org.openjdk.jmh.annotations.Scope;
import org.openjdk.jmh.annotations.Setup;
import org.openjdk.jmh.annotations.State;
import org.openjdk.jmh.annotations.Warmup;
import org.openjdk.jmh.runner.Runner;
import org.openjdk.jmh.runner.RunnerException;
import org.openjdk.jmh.runner.options.Options;
import org.openjdk.jmh.runner.options.OptionsBuilder;

@BenchmarkMode(Mode.AverageTime)
@OutputTimeUnit(TimeUnit.NANOSECONDS)
@State(Scope.Benchmark)
@Fork(1)
@Warmup(iterations = 5)
@Measurement(iterations = 5)
public class FormatBenchmark_jmh {
    /**
     * When true the formatter's destructDaysSinceEpoch delegates to destructDaysSinceEpochCached,
     * otherwise to destructDaysSinceEpochDirect; for the Old benchmarks it only decides whether
     * setUpIteration resets the calendar.
     */
    @Param({"false", "true"})
    private boolean cached;

    /**
     * A recent instant and its negation, zero, -1 and both ends of the long range.
     */
    @Param({"1490918450123456789", "0", "9223372036854775807", "-1", "-1490918450123456789", "-9223372036854775808"})
    private long nanos;
    private long millis;

    private NanoTimestampFormat format;
    private Calendar calendar;
    private boolean printed;

    @Setup
    public void setUp() {
        // Turns truncating division into a floor, so millis is the millisecond containing nanos:
        // nanos = -1 gives quotient 0 and remainder -1, hence millis -1; Long.MIN_VALUE gives
        // -9223372036854 with remainder -775808, hence -9223372036855.
        millis = nanos / 1000000L;
        if (nanos % 1000000L < 0) {
            millis -= 1L;
        }

        if (cached) {
            format = new NanoTimestampFormat() {
                @Override
                protected int destructDaysSinceEpoch(int daysSinceEpoch) {
                    return destructDaysSinceEpochCached(daysSinceEpoch);
                }
            };
        } else {
            format = new NanoTimestampFormat() {
                @Override
                protected int destructDaysSinceEpoch(int daysSinceEpoch) {
                    return destructDaysSinceEpochDirect(daysSinceEpoch);
                }
            };
        }

        calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(2000000000000L);
        printed = false;
    }

    /**
     * Level.Invocation runs this before every benchmark call; with cached false it restores the
     * instant set in setUp, with cached true the calendar keeps whatever the previous call left in
     * it.
     */
    @Setup(Level.Invocation)
    public void setUpIteration() {
        if (!cached) {
            calendar.setTimeInMillis(2000000000000L);
        }
    }

    @Benchmark
    public String formatDateNew() throws Exception {
        String result = format.formatDate(nanos);
        // printed is cleared only in setUp, so one line is printed per trial; the check runs
        // inside the timed code of New and Old alike.
        if (!printed) {
            System.out.println(result);
            printed = true;
        }
        return result;
    }

    @Benchmark
    public String formatDateOld() throws Exception {
        // The Old path loads millis into the shared calendar on every call, so that step is timed
        // too and no digits below a millisecond reach dateToString.
        calendar.setTimeInMillis(millis);
        String result = StringConvertUtilityFunctions.dateToString(calendar);
        if (!printed) {
            System.out.println(result);
            printed = true;
        }
        return result;
    }

    @Benchmark
    public String formatTimeMillisNew() throws Exception {
        // The second argument is 3 here, 0 in the Secs methods and 9 in the Nanos ones, the
        // numbers SubSecondPrecision holds for MILLISECONDS, NONE and NANOSECONDS.
        String result = format.formatTime(nanos, 3);
        if (!printed) {
            System.out.println(result);
            printed = true;
        }
        return result;
    }

    @Benchmark
    public String formatTimeMillisOld() throws Exception {
        calendar.setTimeInMillis(millis);
        // true here and false in formatTimeSecsOld pair with the New calls at 3 and 0; no Old
        // method covers 9.
        String result = StringConvertUtilityFunctions.timeToString2(calendar, true);
        if (!printed) {
            System.out.println(result);
            printed = true;
        }
        return result;
    }

    @Benchmark
    public String formatTimeSecsNew() throws Exception {
        String result = format.formatTime(nanos, 0);
        if (!printed) {
            System.out.println(result);
            printed = true;
        }
        return result;
    }

    @Benchmark
    public String formatTimeSecsOld() throws Exception {
        calendar.setTimeInMillis(millis);
        String result = StringConvertUtilityFunctions.timeToString2(calendar, false);
        if (!printed) {
            System.out.println(result);
            printed = true;
        }
        return result;
    }

    @Benchmark
    public String formatTimeNanosNew() throws Exception {
        String result = format.formatTime(nanos, 9);
        if (!printed) {
            System.out.println(result);
            printed = true;
        }
        return result;
    }

    @Benchmark
    public String formatDateTimeMillisNew() throws Exception {
        String result = format.formatDateTime(nanos, 3);
        if (!printed) {
            System.out.println(result);
            printed = true;
        }
        return result;
    }

    @Benchmark
    public String formatDateTimeMillisOld() throws Exception {
        calendar.setTimeInMillis(millis);
        String result = StringConvertUtilityFunctions.dateTimeToString(calendar, true);
        if (!printed) {
            System.out.println(result);
            printed = true;
        }
        return result;
    }

    @Benchmark
    public String formatDateTimeSecsNew() throws Exception {
        String result = format.formatDateTime(nanos, 0);
        if (!printed) {
            System.out.println(result);
            printed = true;
        }
        return result;
    }

    @Benchmark
    public String formatDateTimeSecsOld() throws Exception {
        calendar.setTimeInMillis(millis);
        String result = StringConvertUtilityFunctions.dateTimeToString(calendar, false);
        if (!printed) {
            System.out.println(result);
            printed = true;
        }
        return result;
    }

    @Benchmark
    public String formatDateTimeNanosNew() throws Exception {
        String result = format.formatDateTime(nanos, 9);
        if (!printed) {
            System.out.println(result);
            printed = true;
        }
        return result;
    }

    /**
     * The include pattern is a regular expression over benchmark names, so every benchmark of this
     * class runs.
     */
    public static void main(String[] args) throws RunnerException {
        Options opt = new OptionsBuilder()
                .include(FormatBenchmark_jmh.class.getName() + ".*")
                .build();

        new Runner(opt).run();
    }
}
