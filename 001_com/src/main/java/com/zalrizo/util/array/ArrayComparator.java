/*
 * Orders arrays shorter-first, then by the first differing element, which compareItem compares;
 * Instance hands out one shared, stateless comparator.
 */
package com.zalrizo.util.array;

import java.util.Comparator;

public class ArrayComparator<T>
        implements Comparator<T[]> {
    public int compare(T[] paramArray1, T[] paramArray2) {
        if (paramArray1 == paramArray2) {
            return 0;
        }
        // Length decides first, so comparing {9} with {1,2} gives 1 - 2 = -1 before any element is
        // compared.
        int i = paramArray1.length - paramArray2.length;
        if (i != 0) {
            return i;
        }
        for (int j = 0; j < paramArray1.length; j++) {
            i = compareItem(paramArray1[j], paramArray2[j]);
            if (i != 0) {
                return i;
            }
        }
        return 0;
    }

    protected int compareItem(T comparable1, T comparable2) {
        return ((Comparable) comparable1).compareTo(comparable2);
    }

    public static <T> ArrayComparator<T> Instance() {
        return INSTANCE;
    }

    private static final ArrayComparator INSTANCE = new ArrayComparator();
}
