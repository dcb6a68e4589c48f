/*
 * Windowed standard deviation that ignores the time offset and passes only the value to
 * StandardDeviation.
 */
package com.zalrizo.util.math.timewindow;

import com.zalrizo.util.math.StandardDeviation;

public class TimeWindowBasedStandardDeviation extends StandardDeviation implements ITimeWindowBasedCalculation {

    public void add(long timeOffset, double value) {
        super.add(value);
    }

    public void remove(long timeOffset, double value) {
        super.remove(value);
    }

}
