package com.zalrizo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * A sorted copy of an array leaves the caller's array as it was.
 */
public class ArrayUtilityFunctionsTest {

    @Test
    public void sortedCopyOfArrayLeavesArrayUnchanged() {
        String[] names = {"b", "c", "a"};
        assertEquals(Arrays.asList("a", "b", "c"), ArrayUtilityFunctions.sortedCopy(names));
        assertArrayEquals(new String[] {"b", "c", "a"}, names);
    }
}
