package com.zalrizo.util.field;

/**
 * Implementations decide what counts as a significant change between two doubles.
 */
public interface IValueChangedTracker {
    /**
     * Determine condition when value is changed, return true when newValue is significantly different.
     */
    boolean isValueChanged(double oldValue, double newValue);
}
