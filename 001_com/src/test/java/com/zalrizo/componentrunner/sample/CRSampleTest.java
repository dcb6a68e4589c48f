package com.zalrizo.componentrunner.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.zalrizo.componentrunner.CRAbstractPassiveComponent;
import com.zalrizo.componentrunner.CRComponentRunner;
import com.zalrizo.componentrunner.CRTraceFacility;
import com.zalrizo.componentrunner.ICRAction;
import com.zalrizo.componentrunner.ICRClock;

/**
 * CRSampleMain's components run as its main starts them (given in any order, the active one waits
 * for the passive one and the collector), only on a clock that steps twice by each of 1, 3, 1, 3,
 * 1, 3, 1, 3, 1 and 100000 ns, so these are the ten latencies measured (a call spans one step),
 * and without the System.exit at the end. The collector
 * stops the run after its samples and writes their statistics to the trace.
 */
public class CRSampleTest {

    static final class StepClock extends CRAbstractPassiveComponent implements ICRClock {
        private static final long[] STEPS = { 1, 3, 1, 3, 1, 3, 1, 3, 1, 100000 };
        private long now;
        private int calls;

        public long nowMillis() {
            // Derived from the same counter without advancing it.
            return now / 1000000;
        }

        public long nowNanos() {
            // calls / 2 gives each step to two consecutive readings. The ten latencies sum to 5*1
            // + 4*3 + 100000 = 100017 ns.
            now += STEPS[calls++ / 2 % STEPS.length];
            return now;
        }

        public void initializeMicrosSinceStart(long microsSinceStart) {
        }

        public long microsSinceStart() {
            return 0;
        }
    }

    @Test
    public void collectorReportsTheLatenciesOfTheActiveComponent() throws Exception {
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        // The NOP action after termination keeps this JVM running for the assertions.
        int status = new CRComponentRunner()
            .doWarmUp(10)
            .withClock(new StepClock())
            .withTraceFacility(new CRTraceFacility(new PrintStream(trace, true)))
            .runActionAfterTermination(ICRAction.NOP)
            .start(
                new CRSampleActiveComponent(),
                new CRLatencyStatsCollector(10),
                new CRSamplePassiveComponent());

        assertEquals(0, status);
        String out = trace.toString();
        // Mean 100017 / 10 = 10001; sorted, the samples are five 1s, four 3s and one 100000, so
        // the median is 3 and the mode is 1 with count 5.
        String[] expected = {
            "Main loop has terminated with status 0",
            "Measures: 10",
            "Total time: 100017 ns",
            "min: 1 ns", "minCount: 5",
            "max: 100000 ns", "maxCount: 1",
            "mean=10001", "median=3", "mode=1", "mode count=5", "stdDev=29999",
            "99% samples under 100000",
            "Below mean 90% of samples.",
        };
        for (String line : expected)
            assertTrue(line + " in:\n" + out, out.contains(line));
    }
}
