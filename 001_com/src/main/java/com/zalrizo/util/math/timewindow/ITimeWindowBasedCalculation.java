package com.zalrizo.util.math.timewindow;

import com.zalrizo.util.math.ICalculation;

public interface ITimeWindowBasedCalculation extends ICalculation {

    /**
     * Implementations may ignore the offset; the second argument is the sample value.
     */
    void add(long timeOffset, double value);
    void remove(long timeOffset, double value);
}
