/*
 * Adds a running sum of squares to the mean's running sum, so the population standard deviation
 * comes from the two sums alone.
 */
package com.zalrizo.util.math;

/**
 * Calculates the <code>n</code> level deviation for all samples.
 *
 */
public class StandardDeviation extends Mean 
{
    protected double sumOfValueSquares_;

    public double getStandardDeviation() {
        int sampleCount = getSampleCount();
        // Computes sqrt(n·Σx² − (Σx)²) / n; e.g. values 2 and 4 give sqrt(2·20 − 36) / 2 = 1.
        return Math.sqrt(
            (sampleCount * sumOfValueSquares_ 
            - (sumOfValues_ * sumOfValues_))) / sampleCount;
    }

    @Override
    public void add(double value) {
        super.add(value);

        // Both sums must change together in add, remove and reset.
        sumOfValueSquares_ += value * value;
    }

    @Override
    public void remove(double value) {
        super.remove(value);

        sumOfValueSquares_ -= value * value;
    }

    @Override
    public void reset() {
        super.reset();

        sumOfValueSquares_ = 0.0;
    }
}
