/*
 * Encodes doubles as longs for IPC and decodes them back, mapping NaN and both infinities to three
 * reserved long codes. Prices are scaled by 1e8 and rounded, while plain doubles are truncated.
 * Each unwrap method reverses its wrap method, and the WithClean variants decode the NaN code as
 * negative infinity instead of NaN.
 */
package com.zalrizo.ipc;

public class IPCUtils {
	/**
	 * Values to represent NaN and +/- INF as long integers.
	 */
	public static long LONG_VALUE_FOR_NAN = -1234567890;
	public static long LONG_VALUE_FOR_NEGATIVE_INFINITY = -1234567891;
	public static long LONG_VALUE_FOR_POSITIVE_INFINITY = -1234567892;

	/**
	 * Keeps eight decimal places: 1.23456789 wraps to 123456789 and unwraps back to 1.23456789.
	 */
	public static double PRICE_MULTIPLIER_DOUBLE_TO_LONG = 100000000.0;

	/**
	 * Multiply double values by 1e8 and then store the integer value of it.
	 *
	 * We exchange NaN and +/-INF values with arbitrary assigned long integer values.
	 *
	 * */
	public static long wrapPrice(double value)
	{
		if (Double.isNaN(value))
			return LONG_VALUE_FOR_NAN;

		if (Double.NEGATIVE_INFINITY == value)
			return LONG_VALUE_FOR_NEGATIVE_INFINITY;

		if (Double.POSITIVE_INFINITY == value)
			return LONG_VALUE_FOR_POSITIVE_INFINITY;

		// Rounds to the nearest integer and saturates at Long.MIN_VALUE or MAX_VALUE for values
		// beyond about 9.2e10.
		return Math.round(value*PRICE_MULTIPLIER_DOUBLE_TO_LONG);
	}

	public static double unwrapPrice(long wrappedValue)
	{
		// A finite value that lands on a reserved code decodes as the special value, for example
		// the price -12.3456789 wraps to -1234567890 and unwraps as NaN.
		if (wrappedValue == LONG_VALUE_FOR_NAN)
			return Double.NaN;

		if (wrappedValue == LONG_VALUE_FOR_NEGATIVE_INFINITY)
			return Double.NEGATIVE_INFINITY;

		if (wrappedValue == LONG_VALUE_FOR_POSITIVE_INFINITY)
			return Double.POSITIVE_INFINITY;

		return ((double)wrappedValue/PRICE_MULTIPLIER_DOUBLE_TO_LONG);
	}

	public static double unwrapPriceWithClean(long wrappedValue)
	{
		// The NaN code is returned as negative infinity here, unlike unwrapPrice.
		if (wrappedValue == LONG_VALUE_FOR_NAN)
			return Double.NEGATIVE_INFINITY;

		if (wrappedValue == LONG_VALUE_FOR_NEGATIVE_INFINITY)
			return Double.NEGATIVE_INFINITY;

		if (wrappedValue == LONG_VALUE_FOR_POSITIVE_INFINITY)
			return Double.POSITIVE_INFINITY;

		return ((double)wrappedValue/PRICE_MULTIPLIER_DOUBLE_TO_LONG);
	}

	public static long wrapDouble(double value)
	{
		if (Double.isNaN(value))
			return LONG_VALUE_FOR_NAN;

		if (Double.NEGATIVE_INFINITY == value)
			return LONG_VALUE_FOR_NEGATIVE_INFINITY;

		if (Double.POSITIVE_INFINITY == value)
			return LONG_VALUE_FOR_POSITIVE_INFINITY;

		// The cast drops the fraction toward zero, so 2.9 becomes 2 and -2.9 becomes -2; values
		// beyond the long range saturate at Long.MIN_VALUE or Long.MAX_VALUE.
		return (long)(value);
	}

	public static double unwrapDouble(long wrappedValue)
	{
		if (wrappedValue == LONG_VALUE_FOR_NAN)
			return Double.NaN;

		if (wrappedValue == LONG_VALUE_FOR_NEGATIVE_INFINITY)
			return Double.NEGATIVE_INFINITY;

		if (wrappedValue == LONG_VALUE_FOR_POSITIVE_INFINITY)
			return Double.POSITIVE_INFINITY;

		return wrappedValue;
	}

	public static double unwrapDoubleWithClean(long wrappedValue)
	{
		// As in unwrapPriceWithClean, the NaN code maps to negative infinity.
		if (wrappedValue == LONG_VALUE_FOR_NAN)
			return Double.NEGATIVE_INFINITY;

		if (wrappedValue == LONG_VALUE_FOR_NEGATIVE_INFINITY)
			return Double.NEGATIVE_INFINITY;

		if (wrappedValue == LONG_VALUE_FOR_POSITIVE_INFINITY)
			return Double.POSITIVE_INFINITY;

		return wrappedValue;
	}

    /**
     * Shows that casting positive infinity to long saturates at Long.MAX_VALUE, which is what
     * wrapDouble would produce without its reserved codes.
     */
    public static void main(String[] args) {
        double pinf = Double.POSITIVE_INFINITY;
        
        System.out.println(pinf);
        System.out.println((long)pinf);
        System.out.println((double)(long)pinf);
        
    }
}
