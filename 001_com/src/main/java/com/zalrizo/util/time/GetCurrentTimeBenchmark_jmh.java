/*
 * Measures with JMH the average cost in nanoseconds of System.currentTimeMillis, System.nanoTime
 * and the millis, offset and native time services. A baseline that only returns a constant shows
 * the harness overhead. One forked JVM runs 5 warmup and 10 measured iterations.
 */
package com.zalrizo.util.time;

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
@Measurement(iterations = 10)
public class GetCurrentTimeBenchmark_jmh {

    MillisTimeService  millis_;

    OffsetTimeService  offset_;

    NativeTimeService  native_;

    /**
     * Runs once per trial. Fetching the native instance loads its library here, so a load failure
     * stops the run before measuring. Each service reading is printed between two readings of
     * System.currentTimeMillis scaled to nanoseconds, so the outputs can be checked by eye against
     * the wall clock.
     */
    @Setup
    public void setUp() {
        millis_ = MillisTimeService.getInstance();
        offset_ = OffsetTimeService.getInstance();
        native_ = NativeTimeService.getInstance();

        System.out.println();
        System.out.println(System.currentTimeMillis() * NanoUtil.NS_PER_MS);
        System.out.println(millis_.currentTimeNanos());
        System.out.println(offset_.currentTimeNanos());
        System.out.println(native_.currentTimeNanos());
        System.out.println(System.currentTimeMillis() * NanoUtil.NS_PER_MS);
        System.out.println(native_.getInfo());
        System.out.println();
    }

    @Benchmark
    public long baseline() throws Exception {
        return Long.MIN_VALUE;
    }

    /**
     * Returning each result keeps JMH from treating the call as dead code.
     */
    @Benchmark
    public long testCurrentTimeMillis() throws Exception {
        return System.currentTimeMillis();
    }

    @Benchmark
    public long testNanoTime() throws Exception {
        return System.nanoTime();
    }

    @Benchmark
    public long testMillis() throws Exception {
        return millis_.currentTimeNanos();
    }

    @Benchmark
    public long testOffset() throws Exception {
        return offset_.currentTimeNanos();
    }

    @Benchmark
    public long testNative() throws Exception {
        return native_.currentTimeNanos();
    }

    public static void main(String[] args) throws RunnerException {
        // The pattern picks every benchmark method of this class by its fully qualified name.
        Options options = new OptionsBuilder().include(
                GetCurrentTimeBenchmark_jmh.class.getName() + ".*").build();

        new Runner(options).run();
    }
}
