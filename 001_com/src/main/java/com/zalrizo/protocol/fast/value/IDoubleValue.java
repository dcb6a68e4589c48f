package com.zalrizo.protocol.fast.value;

import com.zalrizo.protocol.fast.api.IFastMessage;

/**
 * Double holder in which NaN marks null and the two infinities are valid values.
 */
public interface IDoubleValue extends INumericValue {

    /**
     * {@link Double#NaN} analog of Double type, used as Not-a-number here
     */
    public final static double NaN_DECIMAL_VALUE = Double.NaN;

    /**
     * {@link Double#POSITIVE_INFINITY} analog of Double type, used as "+inf"
     */
    public final static double POSITIVE_INFINITY_DECIMAL_VALUE = Double.POSITIVE_INFINITY;

    /**
     * {@link Double#NEGATIVE_INFINITY} analog of Double type, used as "-inf"
     */
    public final static double NEGATIVE_INFINITY_DECIMAL_VALUE = Double.NEGATIVE_INFINITY;

    double getValueFromMessage(final IFastMessage message, int tag);

    double toDouble();

    void set(double value);

    boolean isNaN();

    boolean isInfinity();

    boolean isPositiveInfinity();

    boolean isNegativeInfinity();
}
