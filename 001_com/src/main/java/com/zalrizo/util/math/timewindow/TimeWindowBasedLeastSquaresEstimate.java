/*
 * Adapts LeastSquaresEstimate to a sliding window, fitting values against time offsets from the
 * owning calculator. Predictions convert absolute timestamps to offsets, or offsets back to
 * timestamps, through that calculator, which is why setCalculator rejects any other calculator
 * type.
 */
package com.zalrizo.util.math.timewindow;

import com.zalrizo.util.math.ICalculator;
import com.zalrizo.util.math.LeastSquaresEstimate;

public class TimeWindowBasedLeastSquaresEstimate extends LeastSquaresEstimate
        implements ITimeWindowBasedCalculation {

    public void setCalculator(ICalculator calculator) {
        if (!(calculator instanceof ITimeWindowBasedCalculator)) {
            throw new IllegalArgumentException(
                    calculator.getClass().getName() + " is invalid; only "
                    + ITimeWindowBasedCalculator.class.getName()
                    + " is permitted.");
        }
        super.setCalculator(calculator);
    }

    public void add(long timeOffset, double value) {
        super.add(timeOffset, value);
    }

    public void remove(long timeOffset, double value) {
        super.remove(timeOffset, value);
    }

    /**
     * Returns the fitted slope in value per unit of offset, or NaN when the window holds no
     * samples.
     */
    public double getTrend() {
        return !getCalculator().isEmpty() ? calculateSlope() : Double.NaN;
    }

    public long getTimePrediction(double dependentValue) {
        return (long)getExplanatoryValuePrediction(dependentValue);
    }

    /**
     * The fit yields an offset, which is truncated and shifted back to an absolute time. It
     * returns 0 when the window is empty.
     */
    public double getExplanatoryValuePrediction(double dependentValue) {
        return !getCalculator().isEmpty()
                ? convertToTime(super.getExplanatoryValuePrediction(dependentValue))
                : 0;
    }

    /**
     * The timestamp is turned into an offset first, because the fit was built on offsets.
     */
    public double getValuePrediction(long timestamp) {
        return !getCalculator().isEmpty()
                ? getDependentValuePrediction(convertToOffsetWithinWindow(timestamp))
                : Double.NaN;
    }

    protected long convertToTime(double timeOffset) {
        return ((ITimeWindowBasedCalculator)getCalculator()).convertToTime((long)timeOffset);
    }

    protected long convertToOffsetWithinWindow(long timestamp) {
        return ((ITimeWindowBasedCalculator)getCalculator()).convertToOffsetWithinWindow(timestamp);
    }
}
