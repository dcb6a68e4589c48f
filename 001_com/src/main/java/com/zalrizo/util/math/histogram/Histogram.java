package com.zalrizo.util.math.histogram;

import java.util.Arrays;

/** Simple histogram class.  Maintains a set of bins and counts
 *  on the frequency each is seen.  Value ranges are bound and
 *  inclusive of each bound.
 */
public class Histogram {

    final long[] bounds_;

    final long[] counters_;

    long totalCount_ ;

    /**
     * Bounds must be sorted ascending for the binary search in add to work; the array is kept, not
     * copied, and one extra counter holds values above the last bound.
     */
    public Histogram(long[] bounds) {
        bounds_ = bounds;
        counters_ = new long[bounds_.length + 1];
    }

    public void add(long value) {
        int binIndex = Arrays.binarySearch(bounds_, value);
        if (0 > binIndex) {
            // binarySearch returns -(insertionPoint)-1 when not found, and XOR with -1 recovers
            // the insertion point; a value equal to a bound lands in that bound's own bin.
            binIndex ^= -1;    // if value isn't at a bin bounds, it's at the bin it would belong in
        }
        ++counters_[binIndex];
        ++totalCount_;
    }

    public long[] getBounds() {
        return bounds_;
    }

    public long[] getCounters() {
        return counters_;
    }

    public long getTotalCount() {
        return totalCount_;
    }

    /**
     * Each entry is the fraction of all samples at or below that bin; with no samples the division
     * is 0/0, so every entry is NaN.
     */
    public double[] generatePercentiles() {
        long cumulativeSum = 0;
        final double[] percentiles = new double[counters_.length];

        for (int ii = 0; ii < counters_.length; ++ii) {
            final long currentCount = counters_[ii];
            cumulativeSum += currentCount;
            percentiles[ii] = (double)cumulativeSum / (double)totalCount_;
        }
        return percentiles;
    }
}
