/*
 * Builds bound arrays for Histogram, spaced either geometrically or evenly, and prints a histogram
 * as a table of bound, count and cumulative percentage.
 */
package com.zalrizo.util.math.histogram;

import java.io.PrintStream;

public class HistogramUtil {

    /**
     * Returns numberOfBuckets+1 rounded bounds from minBound to maxBound, each the previous times
     * a fixed ratio; for example (1, 1000, 3) gives 1, 10, 100, 1000.
     */
    public static long[] makeLogBounds(long minBound, long maxBound, int numberOfBuckets) {
        double ratio = (double)maxBound / (double)minBound;
        double bucketsAsDoubles = (double)numberOfBuckets;
        long[] bounds = new long[numberOfBuckets+1];
        for (int ii = 0; ii < bounds.length; ++ii) {
            double multiplier = Math.pow(ratio, ii/bucketsAsDoubles);
            bounds[ii] = Math.round(minBound*multiplier);
        }
        return bounds;
    }

    /**
     * Returns numberOfBuckets+1 evenly spaced, rounded bounds; for example (0, 100, 4) gives 0,
     * 25, 50, 75, 100.
     */
    public static long[] makeLinBounds(long minBound, long maxBound, int numberOfBuckets) {
        double range = maxBound - (double)minBound;
        double bucketsAsDoubles = (double)numberOfBuckets;
        long[] bounds = new long[numberOfBuckets+1];
        for (int ii = 0; ii < bounds.length; ++ii) {
            bounds[ii] = Math.round(minBound + ii*range/bucketsAsDoubles);
        }
        return bounds;
    }

    public static void printHistogram(PrintStream out, String title, Histogram histogram) {
        final long[] bins = histogram.getBounds();
        final long[] counters = histogram.getCounters();
        final double[] percentiles = histogram.generatePercentiles();

        out.printf("Histogram: %s%n", title);
        out.printf("Total count: %d%n", histogram.getTotalCount());
        out.printf("\tBin:\tFrequency:\tCumulative %%:%n");
        // Row ii counts values above the previous bound (any lower value for the first row) up to
        // and including bounds[ii].
        for (int ii = 0; ii < bins.length; ++ii) {
            out.printf("\t%d\t%d\t%.2f%%%n", bins[ii], counters[ii], 100.0 * percentiles[ii]);
        }
        // Histogram keeps one more counter than bounds, so this last row, with an empty bin
        // column, holds the values above the highest bound.
        out.printf("\t\t%d\t%.2f%%%n", counters[bins.length], 100.0 * percentiles[bins.length]);
    }
}
