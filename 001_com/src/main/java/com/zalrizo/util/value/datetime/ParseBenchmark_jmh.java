/*
 * Times, with JMH in average nanoseconds per call, parsing fixed date, time and date-time strings
 * with NanoTimestampFormat (the New methods) against StringConvertUtilityFunctions filling a UTC
 * GregorianCalendar (the Old methods). A New and an Old method with the same number and kind parse
 * the same input, so their times and printed values can be set side by side; the parse4 and parse5
 * inputs have only a New method. setUp builds the inputs, the formatter and the calendar once per
 * trial, and every method prints its first result of a trial and returns it so JMH consumes it.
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
import org.openjdk.jmh.annotations.Measurement;
import org.openjdk.jmh.annotations.Mode;
import org.openjdk.jmh.annotations.OutputTimeUnit;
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
public class ParseBenchmark_jmh {
    /**
     * Date and time inputs: a compact and a dashed form of the same date, and one time without and
     * one with three fractional digits.
     */
    private String dateCompact;
    private String dateDashed;
    private String time;
    private String timeMillis;

    /**
     * Date-time inputs: Compact forms join the eight-digit date to the time with '-', Text forms
     * use the dashed date and a space; the Millis pair adds ".789".
     */
    private String dateTimeCompact;
    private String dateTimeText;

    private String dateTimeCompactMillis;
    private String dateTimeTextMillis;

    /**
     * dateTimeCompactNanos has no separators, just eight date digits, six time digits and twelve
     * fraction digits; isoDateTimeNanos is the T-separated form with the same twelve fraction
     * digits and a trailing Z.
     */
    private String dateTimeCompactNanos;
    private String isoDateTimeNanos;
    private NanoTimestampFormat format;
    /**
     * Shared by every Old method and never reset between calls, so each parse starts from whatever
     * the previous one left in it.
     */
    private Calendar calendar;
    private boolean printed;

    @Setup
    public void setUp() {
        dateCompact = "20170331";
        dateDashed = "2017-03-31";
        time = "12:34:56";
        timeMillis = "12:34:56.789";
        dateTimeCompact = "20170331-12:34:56";
        dateTimeText = "2017-03-31 12:34:56";
        dateTimeCompactMillis = "20170331-12:34:56.789";
        dateTimeTextMillis = "2017-03-31 12:34:56.789";
        dateTimeCompactNanos = "20170331123456789012345678";
        isoDateTimeNanos = "2017-03-31T12:34:56.789012345678Z";
        // A plain formatter with no override, unlike the cached and direct subclasses in the
        // format benchmark.
        format = new NanoTimestampFormat();
        calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        printed = false;
    }

    @Benchmark
    public long parse0DateNew() throws Exception {
        // Dividing by 1_000_000L scales the formatter's result to the millisecond count that the
        // matching Old method reads from Date.getTime(); the long division truncates, dropping
        // anything below a millisecond.
        long result = format.parseDate(dateCompact) / 1_000_000L;
        // printed is cleared only in setUp, so one value is printed per trial, and the check costs
        // the same in every method.
        if (!printed) {
            System.out.println(result);
            printed = true;
        }
        return result;
    }

    @Benchmark
    public long parse0DateOld() throws Exception {
        // The Old path parses into the shared calendar and reads the instant back as milliseconds
        // through Calendar.getTime() and Date.getTime().
        long result = StringConvertUtilityFunctions.stringToDate(dateCompact, calendar).getTime().getTime();
        if (!printed) {
            System.out.println(result);
            printed = true;
        }
        return result;
    }

    @Benchmark
    public long parse1DateNew() throws Exception {
        long result = format.parseDate(dateDashed) / 1_000_000L;
        if (!printed) {
            System.out.println(result);
            printed = true;
        }
        return result;
    }

    @Benchmark
    public long parse1DateOld() throws Exception {
        long result = StringConvertUtilityFunctions.stringToDate(dateDashed, calendar).getTime().getTime();
        if (!printed) {
            System.out.println(result);
            printed = true;
        }
        return result;
    }

    @Benchmark
    public long parse0TimeNew() throws Exception {
        long result = format.parseTime(time) / 1_000_000L;
        if (!printed) {
            System.out.println(result);
            printed = true;
        }
        return result;
    }

    @Benchmark
    public long parse0TimeOld() throws Exception {
        // The same true and 0L are passed in parse1TimeOld, so the two Old time benchmarks differ
        // only in the ".789" suffix of the input.
        long result = StringConvertUtilityFunctions.stringToTime(time, calendar, true, 0L).getTime().getTime();
        if (!printed) {
            System.out.println(result);
            printed = true;
        }
        return result;
    }

    @Benchmark
    public long parse1TimeNew() throws Exception {
        long result = format.parseTime(timeMillis) / 1_000_000L;
        if (!printed) {
            System.out.println(result);
            printed = true;
        }
        return result;
    }

    @Benchmark
    public long parse1TimeOld() throws Exception {
        long result = StringConvertUtilityFunctions.stringToTime(timeMillis, calendar, true, 0L).getTime().getTime();
        if (!printed) {
            System.out.println(result);
            printed = true;
        }
        return result;
    }

    @Benchmark
    public long parse0DateTimeNew() throws Exception {
        // Date-time benchmarks 0 to 3 go through the compact, text, compact-with-millis and
        // text-with-millis inputs in that order; each Old twin parses the same string.
        long result = format.parseDateTime(dateTimeCompact) / 1_000_000L;
        if (!printed) {
            System.out.println(result);
            printed = true;
        }
        return result;
    }

    @Benchmark
    public long parse0DateTimeOld() throws Exception {
        long result = StringConvertUtilityFunctions.stringToDateTime(dateTimeCompact, calendar).getTime().getTime();
        if (!printed) {
            System.out.println(result);
            printed = true;
        }
        return result;
    }

    @Benchmark
    public long parse1DateTimeNew() throws Exception {
        long result = format.parseDateTime(dateTimeText) / 1_000_000L;
        if (!printed) {
            System.out.println(result);
            printed = true;
        }
        return result;
    }

    @Benchmark
    public long parse1DateTimeOld() throws Exception {
        long result = StringConvertUtilityFunctions.stringToDateTime(dateTimeText, calendar).getTime().getTime();
        if (!printed) {
            System.out.println(result);
            printed = true;
        }
        return result;
    }

    @Benchmark
    public long parse2DateTimeNew() throws Exception {
        long result = format.parseDateTime(dateTimeCompactMillis) / 1_000_000L;
        if (!printed) {
            System.out.println(result);
            printed = true;
        }
        return result;
    }

    @Benchmark
    public long parse2DateTimeOld() throws Exception {
        long result = StringConvertUtilityFunctions.stringToDateTime(dateTimeCompactMillis, calendar).getTime().getTime();
        if (!printed) {
            System.out.println(result);
            printed = true;
        }
        return result;
    }

    @Benchmark
    public long parse3DateTimeNew() throws Exception {
        long result = format.parseDateTime(dateTimeTextMillis) / 1_000_000L;
        if (!printed) {
            System.out.println(result);
            printed = true;
        }
        return result;
    }

    @Benchmark
    public long parse3DateTimeOld() throws Exception {
        long result = StringConvertUtilityFunctions.stringToDateTime(dateTimeTextMillis, calendar).getTime().getTime();
        if (!printed) {
            System.out.println(result);
            printed = true;
        }
        return result;
    }

    @Benchmark
    public long parse4DateTimeNew() throws Exception {
        // No Old method takes the separator-free or the T-separated form with twelve fraction
        // digits.
        long result = format.parseDateTime(dateTimeCompactNanos) / 1_000_000L;
        if (!printed) {
            System.out.println(result);
            printed = true;
        }
        return result;
    }

    @Benchmark
    public long parse5DateTimeNew() throws Exception {
        long result = format.parseDateTime(isoDateTimeNanos) / 1_000_000L;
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
                .include(ParseBenchmark_jmh.class.getName() + ".*")
                .build();

        new Runner(opt).run();
    }
}
