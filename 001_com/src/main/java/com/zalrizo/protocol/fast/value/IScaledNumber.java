package com.zalrizo.protocol.fast.value;

/**
 * Exponent limits and special exponent values of the decimal value type.
 */
public interface IScaledNumber {

    /**
     * Maximal value of the {@link IScaledNumber#getExponent()}
     *
     * @see IScaledNumber#MIN_EXPONENT
     */
    public final static int MAX_EXPONENT = 0X3F;

    /**
     * Lowest value of the {@link IScaledNumber#getExponent()}
     *
     * @see IScaledNumber#MAX_EXPONENT
     */
    public final static int MIN_EXPONENT = -0X3F;

    /**
     * This exponent value means that Double NaN behind decimal field
     */
    public final static int NaN_EXPONENT = 0x40;

    /**
     * Exponent 0x41 marks positive infinity. It lies just above the NaN marker 0x40 and outside
     * the MIN_EXPONENT..MAX_EXPONENT range of real exponents, so it cannot be mistaken for one.
     */
    public final static int POSITIVE_INFINITY_EXPONENT = 0x41;

    /**
     * Exponent 0x42 marks negative infinity, also outside the valid range.
     */
    public final static int NEGATIVE_INFINITY_EXPONENT = 0x42;

    /**
     * Returns exponent value on decimal
     *
     * @return the exponent
     */
    public int getExponent();

    /**
     * Returns mantissa value on decimal
     *
     * @return the mantissa
     */
    public long getMantissa();

    /**
     * Exponent must be within MIN_EXPONENT..MAX_EXPONENT, or be one of the special marker
     * exponents.
     */
    public void set(final int exponent, final long mantissa);

    boolean isInfinity();

    boolean isPositiveInfinity();

    boolean isNegativeInfinity();
}
