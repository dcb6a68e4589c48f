package com.zalrizo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A full list whose data wraps around the array end grows on an insertion in its wrapped part.
 */
public class CircularNumericListTest {

    @Test
    public void insertIntoWrappedPartOfFullListGrowsInOrder() {
        CircularNumericList list = new CircularNumericList(4);
        for (int i = 0; i < 4; i++) {
            list.add(i);
        }
        list.remove(0);
        list.remove(0);
        list.add(4);
        list.add(5);
        assertTrue(list.add(3, 9));
        assertArrayEquals(new double[] {2, 3, 4, 9, 5}, list.toArray(), 0);
    }
}
