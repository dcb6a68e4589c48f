/*
 * Collects latency samples in a fixed ring of ints and, on uninitialize, computes and traces min,
 * max, total, mean, standard deviation, median, mode, percentiles and the share of samples at or
 * below the mean. trackLatency is the only writer. Filling the last slot wraps the index to zero
 * and requests termination with status 0, which ends the run once the expected number of samples
 * is in.
 */
package com.zalrizo.componentrunner.sample;

import com.zalrizo.componentrunner.CRAbstractPassiveComponent;
import com.zalrizo.componentrunner.CRBlackHole;
import com.zalrizo.componentrunner.CRComponentState;
import com.zalrizo.componentrunner.ICRContext;

import java.util.Arrays;

final class CRLatencyStatsCollector extends CRAbstractPassiveComponent {

  private final int[] samples;
  private int sampleIndex = 0;

  private int minValue;
  private int maxValue;
  private long totalTime;
  private int minIndex, maxIndex;

  private int minCount;
  private int maxCount;

  private int mean;
  private int median;

  private int mode;
  private int modeCount;

  private int stdDev;

  private int p99Value;
  private int p9999Value;

  private int belowMeanPercent;

  CRLatencyStatsCollector(int maxSamples) {
    // A non-positive size becomes 1, so indexing and the divisions by sample count below never see
    // an empty array.
    this.samples = new int[maxSamples > 0? maxSamples : 1];
  }

  void trackLatency(ICRContext ctx, int latency) {
    samples[sampleIndex++] = latency;
    if (sampleIndex == samples.length) {
      sampleIndex = 0;
      ctx.terminate(0);
    }
  }

  @Override
  protected void warmUpImpl(ICRContext ctx, CRBlackHole blackHole)
      throws Exception {
    // Points at the last slot, so the single trackLatency call below fills it, wraps the index
    // back to 0 and also calls terminate(0) on the context.
    sampleIndex = samples.length - 1;
    blackHole.consume(sampleIndex);
    trackLatency(ctx, blackHole.getContent());
  }

  @Override
  protected CRComponentState uninitializeImpl(ICRContext ctx) throws Exception {
    // Stats are computed before reporting, since reportStats only reads the fields.
    computeStats();
    reportStats(ctx);
    return CRComponentState.UNINITIALIZED;
  }

  private void computeStats() {
    // min, max, total and mean
    final int numberOfSamples = samples.length;
    minValue = Integer.MAX_VALUE;
    minIndex = -1;
    maxValue = Integer.MIN_VALUE;
    maxIndex = -1;
    totalTime = 0;
    for (int i = 0, n = samples.length; i < n; i++) {
      final int sample = samples[i];
      if (sample < minValue) {
        minValue = sample;
        minIndex = i;
      }
      if (sample > maxValue) {
        maxValue = sample;
        maxIndex = i;
      }
      totalTime += sample;
    }
    // Integer division truncates; e.g. samples 3, 4 and 4 total 11 and give mean 3.
    mean = (int) (totalTime / numberOfSamples);

    // stdDev
    double sumOfDeviations = 0;
    for (int sample : samples) {
      // Squared as a double, so deviations over 46340 ns don't overflow.
      sumOfDeviations += (double) (mean - sample) * (mean - sample);
    }
    int square = (int) Math.sqrt(sumOfDeviations / numberOfSamples);
    stdDev = (int) Math.floor(square);

    // Sorted copy for median, mode and percentiles
    int[] sortedArray = samples.clone();
    minCount = 0;
    maxCount = 0;

    Arrays.sort(sortedArray);

    // numberOfSamples/2 is integer division, so with 1000 samples this picks index 500, the upper
    // of the two middle values; with 5 it picks index 2.
    median = sortedArray[(int)Math.floor(numberOfSamples/2)];

    mode = -1;
    modeCount = 0;
    int current = -1;
    int len = 0;

    // Equal values sit in contiguous runs after sorting. A run's length is compared only when the
    // next value starts, so the last run is checked after the loop. Negative samples are skipped,
    // and on a tie the smaller value keeps the mode.
    for (int sample : sortedArray) {
      if (sample >= 0) {
        if (sample == minValue) {
          ++minCount;
        }
        if (sample == maxValue) {
          ++maxCount;
        }
        if (current == sample) {
          ++len;
        } else {
          if (modeCount < len) {
            mode = current;
            modeCount = len;
          }
          current = sample;
          len = 1;
        }
      }
    }

    if (modeCount < len) {
      mode = current;
      modeCount = len;
    }

    // With 1000 samples these take indexes 990 and 999.
    p99Value = sortedArray[(int)Math.floor(numberOfSamples*0.99)];
    p9999Value = sortedArray[(int)Math.floor(numberOfSamples*0.9999)];

    // A miss returns -(insertionPoint) - 1; the insertion point is the index of the first over mean.
    int mayBeIndexOfFirstOverMean = Arrays.binarySearch(sortedArray, mean);
    if (mayBeIndexOfFirstOverMean < 0) {
      mayBeIndexOfFirstOverMean = -mayBeIndexOfFirstOverMean - 1;
    }
    int numberOfUnderMeanFound = mayBeIndexOfFirstOverMean;
    // If the search hit one of several equal values, this walks past the remaining copies of the
    // mean, so the count becomes every sample at or below it.
    for (int i = mayBeIndexOfFirstOverMean; i < numberOfSamples && sortedArray[i] <= mean; ++i) {
      ++numberOfUnderMeanFound;
    }
    // E.g. 1000 samples with 637 at or below the mean give 63.
    belowMeanPercent = (int)Math.floor(numberOfUnderMeanFound*100/numberOfSamples);
  }

  private void reportStats(ICRContext ctx) {
    ctx.getTraceFacility().start().write("Measures: ").write(samples.length).finishln();
    ctx.getTraceFacility().start().write("Total time: ").write(totalTime).write(" ns").finishln();
    ctx.getTraceFacility().start().write("min: ").write(minValue).write(" ns, minIndx: ").write(minIndex).write("; minCount: ").write(minCount).finishln();
    ctx.getTraceFacility().start().write("max: ").write(maxValue).write(" ns, maxIndx: ").write(maxIndex).write("; maxCount: ").write(maxCount).finishln();
    ctx.getTraceFacility().start().write("mean=").write(mean).finishln();
    ctx.getTraceFacility().start().write("median=").write(median).finishln();
    ctx.getTraceFacility().start().write("mode=").write(mode).finishln();
    ctx.getTraceFacility().start().write("mode count=").write(modeCount).finishln();
    ctx.getTraceFacility().start().write("stdDev=").write(stdDev).finishln();
    ctx.getTraceFacility().start().write("99% samples under ").write(p99Value).finishln();
    ctx.getTraceFacility().start().write("99.99% samples under ").write(p9999Value).finishln();
    ctx.getTraceFacility().start().write("Below mean ").write(belowMeanPercent).write("% of samples.").finishln();
  }
}
