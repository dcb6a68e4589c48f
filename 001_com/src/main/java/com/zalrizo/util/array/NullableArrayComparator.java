/*
 * Extends the array ordering to null arrays: null sorts before any array, two nulls compare equal,
 * and non-null pairs use the inherited length-then-element order.
 */
package com.zalrizo.util.array;

public class NullableArrayComparator<T>
        extends ArrayComparator<T> {
    public int compare(T[] paramArray1, T[] paramArray2) {
        return paramArray1 != null && paramArray2 != null ? super
                .compare(paramArray1, paramArray2) : paramArray1 == paramArray2 ? 0 : paramArray1 == null ? -1 : 1;
    }

    public static <T> NullableArrayComparator<T> Instance() {
        return INSTANCE;
    }

    private static final NullableArrayComparator INSTANCE = new NullableArrayComparator();
}
