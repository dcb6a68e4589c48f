package com.zalrizo.util;

/**
 * Small arithmetic helpers.
 */
public final class MathUtils
{
    private MathUtils()
    {
    }

    /**
     * The value brought into [min, max].
     */
    public static int clamp(int value, int min, int max)
    {
        // If min exceeds max, the result is always min or max.
        return value < min ? min : (value > max ? max : value);
    }

    public static long clamp(long value, long min, long max)
    {
        return value < min ? min : (value > max ? max : value);
    }
}
