/*
 * Contract for a calculator that keeps samples within a sliding time span, converts between
 * absolute times and offsets from a reference time, and reports whether the span has filled.
 */
package com.zalrizo.util.math.timewindow;

import com.zalrizo.util.math.ICalculator;

public interface ITimeWindowBasedCalculator extends ICalculator {

    void initialize(int windowInSeconds);

    boolean isInitialized();

    boolean isWindowFilled(long currentTime);

    long getWindowStartTime();

    int getTimeWindow();

    void calculate(long currentTime);

    void calculate(double timestamp, double value);

    long convertToTime(long timeOffset);

    long convertToOffsetWithinWindow(long timestamp);

    long getLatestSampleTime();

    double getLatestSampleValue();
}
