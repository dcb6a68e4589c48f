/*
 * Keeps a sliding window of samples and feeds each added or evicted sample to every registered
 * time-window calculation. Timestamps are stored as offsets from referenceTime_, which is set by
 * the first sample, or by any sample that arrives while the window is empty. Each add, and each
 * explicit calculate, first evicts entries older than the span through removeStaleEntries, so
 * calculations see removals before the new value. initialize must run first, because most other
 * methods dereference window_.
 */
package com.zalrizo.util.math.timewindow;

import com.zalrizo.util.TimeWindowNumericList;
import com.zalrizo.util.math.BaseCalculator;
import com.zalrizo.util.math.ICalculation;

public class TimeWindowBasedCalculator extends BaseCalculator implements ITimeWindowBasedCalculator {

    protected TimeWindowNumericList window_;
    /**
     * Shared scratch buffer that collects the entries window_.remove drops; it is cleared after
     * every eviction pass.
     */
    protected TimeWindowNumericList removedEntries_ = new TimeWindowNumericList(Long.MAX_VALUE, 100);
    protected long referenceTime_;
    protected long windowStartTime_;

    public boolean isInitialized() {
        return null != window_;
    }

    /**
     * The first call creates the window with the span in milliseconds and starts the fill clock.
     * Later calls resize the window and evict at once. When shrinking, the start is kept no
     * earlier than now minus the new span: going from 60 s to 30 s with a start 45 s ago moves the
     * start to 30 s ago.
     */
    public void initialize(int timeWindowInSeconds) {
        if (null == window_) {
            window_ = new TimeWindowNumericList(timeWindowInSeconds*1000, timeWindowInSeconds);
            windowStartTime_ = System.currentTimeMillis();
        }
        else {
            long newTimeWindow = timeWindowInSeconds*1000;
            if (newTimeWindow < window_.getTimeWindow()) {
                long now = System.currentTimeMillis();
                if (windowStartTime_ < now - newTimeWindow) {
                    windowStartTime_ = now - newTimeWindow;
                }
            }
            window_.setTimeWindow(newTimeWindow);
            calculate();
        }
    }

    public int getTimeWindow() {
        return (int)(window_.getTimeWindow() / 1000);
    }

    /**
     * Returns false until a sample has set referenceTime_. With a 60000 ms span and a start at
     * 1000, it first returns true at currentTime 61000.
     */
    public boolean isWindowFilled(long currentTime) {
        if (null == window_ || 0 >= referenceTime_) {
            return false;
        }
        else {
            return window_.getTimeWindow() <= currentTime - windowStartTime_;
        }
    }

    public long getWindowStartTime() {
        return windowStartTime_;
    }

    public void reset() {
        super.reset();
        window_.clear();
        referenceTime_ = 0;
        windowStartTime_ = System.currentTimeMillis();
    }

    /**
     * Only ITimeWindowBasedCalculation is accepted, because the sample and eviction paths cast
     * every registered calculation to that type.
     */
    public ICalculation add(Object key, ICalculation calculation) {
        if (!(calculation instanceof ITimeWindowBasedCalculation)) {
            throw new IllegalArgumentException(
                    calculation.getClass().getName()+" is invalid; only "
                    +ITimeWindowBasedCalculation.class.getName()+" are permitted");
        }
        return super.add(key, calculation);
    }

    /**
     * Before any sample, referenceTime_ is 0 and values pass through unchanged; with reference
     * 5000, offset 250 becomes 5000 + 250 = 5250.
     */
    public long convertToTime(long timeOffset) {
        return 0 < referenceTime_ ? timeOffset + referenceTime_ : timeOffset;
    }

    public long convertToOffsetWithinWindow(long timestamp) {
        return 0 < referenceTime_ ? timestamp - referenceTime_ : timestamp;
    }

    public long getLatestSampleTime() {
        return !window_.isEmpty() ? convertToTime(window_.getTimestamp(0)) : 0;
    }

    public double getLatestSampleValue() {
        return !window_.isEmpty() ? window_.getValue(0) : Double.NaN;
    }

    public boolean isEmpty() {
        return window_.isEmpty();
    }

    public int getSampleCount() {
        return window_.size();
    }

    public void calculate() {
        calculate(System.currentTimeMillis());
    }

    public void calculate(long currentTime) {
        long timeOffset = convertToOffsetWithinWindow(currentTime);
        removeStaleEntries(timeOffset);
    }

    public void calculate(double timestamp, double value) {
        // Resetting the reference when the window is empty makes offsets restart at zero after the
        // window drains; the timestamp is truncated to a long.
        if (0 == referenceTime_ || isEmpty()) {
            referenceTime_ = (long)timestamp;
        }
        long timeOffset = convertToOffsetWithinWindow((long)timestamp);
        removeStaleEntries(timeOffset);
        window_.add(value, timeOffset);
        for (ICalculation calculation: calculationsList_) {
            ((ITimeWindowBasedCalculation)calculation).add(timeOffset, value);
        }
    }

    /**
     * The finally block leaves the shared buffer empty for the next pass even if a calculation
     * throws.
     */
    protected void removeStaleEntries(long timeOffset) {
        try {
            window_.remove(timeOffset, removedEntries_);
            if (removedEntries_.isEmpty()) {
                return;
            }
            for (ICalculation calculation: calculationsList_) {
                removeStaleEntries((ITimeWindowBasedCalculation)calculation);
            }
        }
        finally {
            removedEntries_.clear();
        }
    }

    /**
     * Replays the evicted entries from the last index to the first, then resets the calculation
     * once the window holds no samples.
     */
    protected void removeStaleEntries(ITimeWindowBasedCalculation calculation) {
        for (int idx = removedEntries_.size()-1; 0 <= idx; --idx) {
            calculation.remove(removedEntries_.getTimestamp(idx), removedEntries_.getValue(idx));
        }
        if (isEmpty()) {
            calculation.reset();
        }
    }

}
