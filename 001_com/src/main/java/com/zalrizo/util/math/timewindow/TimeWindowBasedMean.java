/*
 * Windowed mean that ignores the time offset and passes only the value to Mean.
 */
package com.zalrizo.util.math.timewindow;

import com.zalrizo.util.math.Mean;

public class TimeWindowBasedMean extends Mean implements ITimeWindowBasedCalculation {

    public void add(long timeOffset, double value) {
        super.add(value);
    }

    public void remove(long timeOffset, double value) {
        super.remove(value);
    }
}
