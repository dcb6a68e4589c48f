package com.zalrizo.componentrunner.sample;

import com.zalrizo.componentrunner.CRComponentRunner;

/**
 * Sample main that instantiate a Active and a Passive component.
 * Active component invokes repeatedly the Passive one and measures
 * latency statistics, which are written to the trace facility at the end
 * of the run.
 */
public final class CRSampleMain {

  public static void main(String[] s) throws Exception {
    // The collector stops the run after this many samples.
    final int expectedMeasures = 1000;

    // Components are passed in any order; the active one waits for its dependencies to become
    // READY.
    new CRComponentRunner()
            .start(
                new CRSampleActiveComponent(),
                new CRLatencyStatsCollector(expectedMeasures),
                new CRSamplePassiveComponent());
    
  }
}
