package com.zalrizo.util.array;

import java.util.Comparator;

/**
 * IntArrayComparator is a Comparator implementation that orders int []s. The
 * elements are first ordered by their array length, then from the first
 * element until the last element, each one following the natural ordering of
 * their data types.
 */
public class IntArrayComparator
        implements Comparator<int[]> {
    public IntArrayComparator() {
    }

    public int compare(int ai[], int ai1[]) {
        // Length decides first; a shorter array always sorts before a longer one.
        int i = ai.length - ai1.length;
        if (i != 0) {
            return i;
        }
        for (int j = 0; j < ai.length; j++) {
            i = Integer.compare(ai[j], ai1[j]);
            if (i != 0) {
                return i;
            }
        }

        return 0;
    }

    public static IntArrayComparator Instance() {
        return INSTANCE;
    }

    public static final IntArrayComparator INSTANCE = new IntArrayComparator();
}
