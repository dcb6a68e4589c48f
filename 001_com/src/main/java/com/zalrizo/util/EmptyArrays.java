/*
 * Holds one zero-length array for each primitive type and for Object, String, Class and Value, as
 * public constants that any caller may return or pass along.
 */
package com.zalrizo.util;

import com.zalrizo.util.value.Value;

/**
 * Shared zero-length arrays, so callers need not allocate a new empty array each time.
 */
public final class EmptyArrays
{
    /**
     * A zero-length array has no element that could be written, so one instance can be handed out
     * everywhere.
     */
    public static final boolean[] BOOLEAN_ARRAY = new boolean[0];
    public static final byte[] BYTE_ARRAY = new byte[0];
    public static final char[] CHAR_ARRAY = new char[0];
    public static final short[] SHORT_ARRAY = new short[0];
    public static final int[] INT_ARRAY = new int[0];
    public static final long[] LONG_ARRAY = new long[0];
    public static final float[] FLOAT_ARRAY = new float[0];
    public static final double[] DOUBLE_ARRAY = new double[0];
    public static final Object[] OBJECT_ARRAY = new Object[0];
    public static final String[] STRING_ARRAY = new String[0];
    public static final Class[] CLASS_ARRAY = new Class[0];
    public static final Value[] VALUE_ARRAY = new Value[0];

    /**
     * The private constructor keeps the class from being instantiated, since it holds only
     * constants.
     */
    private EmptyArrays()
    {
    }
}
