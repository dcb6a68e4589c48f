/*
 * Keeps a running sum of added and removed values and divides it by the parent calculator's sample
 * count.
 */
package com.zalrizo.util.math;

/**
 * Calculates the mean value of a calculator's samples.
 */
public class Mean extends BaseCalculation 
{
    protected double sumOfValues_;

    public double getMean() {
        // With zero samples this yields NaN or infinity rather than throwing.
        return sumOfValues_ / getSampleCount();
    }

    public void add(double value) {
        sumOfValues_ += value;
    }

    public void remove(double value) {
        sumOfValues_ -= value;
    }

    @Override
    public void reset() {
        sumOfValues_ = 0.0;
    }
}
