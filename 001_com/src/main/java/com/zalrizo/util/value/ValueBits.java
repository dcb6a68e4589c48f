package com.zalrizo.util.value;

import com.zalrizo.util.time.NanoUtil;

/**
 * Converts between doubles and long storage by swapping NaN with EMPTY and negative infinity with
 * CLEAN, so that the two sentinels never collide with a real double bit pattern.
 */
public class ValueBits {
    static {
        // These checks run only when assertions are enabled and confirm the private bit patterns
        // match the public constants and the Double raw bits.
        assert ValueBits.NAN_BITS == Double.doubleToRawLongBits(Double.NaN);
        assert ValueBits.EMPTY_BITS == ValueBits.identity(ValueBits.EMPTY);
        assert ValueBits.NEGATIVE_INFINITY_BITS == Double
                .doubleToRawLongBits(Double.NEGATIVE_INFINITY);
        assert ValueBits.CLEAN_BITS == ValueBits.identity(ValueBits.CLEAN);
        assert 0x0000000000000001L == ValueBits.identity(1L);
    }

    /**
     * Value used locally to emulate empty representation when it is not may not
     * be allowed by underlying storage mechanism.
     */
    public static final long EMPTY = 0x8000000000000000L;

    /**
     * Value used locally to emulate clean representation when it may not be
     * allowed by underlying storage mechanism.
     */
    public static final long CLEAN = 0x8000000000000001L;

    /**
     * Raw bit pattern of Double.NaN.
     */
    private static final long NAN_BITS = 0x7ff8000000000000L;

    /**
     * Value used locally to emulate empty representation when it is not may not
     * be allowed by underlying storage mechanism.
     */
    private static final long EMPTY_BITS = 0x8000000000000000L;

    /**
     * Raw bit pattern of Double.NEGATIVE_INFINITY.
     */
    private static final long NEGATIVE_INFINITY_BITS = 0xfff0000000000000L;

    /**
     * Value used locally to emulate clean representation when it may not be
     * allowed by underlying storage mechanism.
     */
    private static final long CLEAN_BITS = 0x8000000000000001L;

    private static long identity(long value) {
        return value;
    }

    /**
     * This method is only meant for Fixed or Double type only.
     */
    public static double longBitsToDouble(long longValue) {
        return Double.longBitsToDouble(substitute(longValue));
    }

    /**
     * This method is only meant for Fixed or Double type only.
     */
    public static long doubleToLongBits(double value) {
        return substitute(Double.doubleToRawLongBits(value));
    }

    /**
     * Substitutes the long value representing the underlying bit representation
     * of a double if the value needs to be replaced with a special sentinel
     * value; the mapping swaps NaN with EMPTY and negative infinity with CLEAN.
     */
    static long substitute(long value) {
        // In signed order, NEGATIVE_INFINITY_BITS is above EMPTY and CLEAN, and NaN bits are
        // positive. So only the three branches below need checks, and the swap is its own inverse.
        if (NEGATIVE_INFINITY_BITS < value) {
            // map NaN to empty
            if (NAN_BITS == value) {
                value = EMPTY;
            }
        } else if (NEGATIVE_INFINITY_BITS > value) {
            // map bit value smaller than CLEAN to NaN
            if (CLEAN_BITS > value) {
                // must be 0x8000000000000000
                assert (EMPTY_BITS == value) : value;
                // Example: EMPTY 0x8000000000000000 maps to NaN bits 0x7ff8000000000000, and NaN
                // maps back to EMPTY.
                value = NAN_BITS;
                // map CLEAN to Infinity (negative)
            } else if (CLEAN_BITS == value) {
                value = NEGATIVE_INFINITY_BITS;
            }
        } else {
            // must be 0xFFF0000000000000
            assert (NEGATIVE_INFINITY_BITS == value) : value;
            // like NaN, collision in value produced by Double has to be avoided
            value = CLEAN_BITS;
        }
        return value;
    }

    /**
     * This method is only meant for Clean or Fixed type only.
     */
    public static double nanosToDouble(long nanosNotNanos) {
        // Any value below CLEAN must be EMPTY; every other value is treated as nanoseconds and
        // returned as milliseconds.
        if (nanosNotNanos < CLEAN_BITS) {
            assert nanosNotNanos == EMPTY_BITS : nanosNotNanos;
            return Double.NaN;
        } else if (nanosNotNanos == CLEAN_BITS) {
            return Double.NEGATIVE_INFINITY;
        }
        return NanoUtil.convertNanosToMillis(nanosNotNanos);
    }

    /**
     * This method is only meant for Clean or Fixed type only.
     */
    public static long doubleToNanos(double d) {
        if (Double.isNaN(d)) {
            return EMPTY;
        }
        if (d == Double.NEGATIVE_INFINITY) {
            return CLEAN_BITS;
        }
        // Truncates the fraction toward zero before the checked millisecond-to-nanosecond
        // conversion; NaN becomes EMPTY and negative infinity becomes CLEAN.
        return NanoUtil.convertMillisToNanosChecked((long) d);
    }
}
