/*
 * Checks the primitive lists LongArrayList and IntArrayList. It covers growth from zero capacity
 * with order kept, insert and remove at an index, and iteration. It covers the shared-array mode,
 * in which toArray hands out one array instance only once the list is full. It also covers
 * sorting, binary search, and the intersection and containment checks between tag lists. Each test
 * builds its own lists, so no state is shared.
 */
package com.zalrizo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The primitive lists keep insertion order while they grow, and the sorted tag lists of the record
 * facility proxy answer intersection and containment.
 */
public class IntArrayListTest {

    @Test
    public void growsFromZeroCapacityKeepingOrder() {
        // A capacity of zero must still let add grow the backing array, and 100 adds go far past
        // it.
        LongArrayList longs = new LongArrayList(0);
        IntArrayList ints = new IntArrayList(0);
        for (int i = 0; i < 100; i++) {
            longs.add(1000L - i);
            ints.add(i * 3);
        }
        assertEquals(100, longs.size());
        assertEquals(1000L, longs.get(0));
        // The longs run from 1000 down to 1000 - 99 = 901, and the ints run from 0 up to 99 * 3 =
        // 297.
        assertEquals(901L, longs.get(99));
        assertEquals(297, ints.get(99));

        // Inserting -1 at index 0 shifts every element right and removing it shifts them back, so
        // index 1 again holds 3 and the array length is 100.
        ints.add(0, -1);
        assertEquals(-1, ints.remove(0));
        assertEquals(3, ints.get(1));
        assertEquals(100, ints.toArray().length);

        IIntIterator it = ints.iterator();
        int expected = 0;
        while (it.hasNext()) {
            assertEquals(expected, it.next());
            expected += 3;
        }
        // Elements 0, 3, ..., 297 leave the counter at 100 * 3 = 300, which also proves the
        // iterator yielded exactly 100 values.
        assertEquals(300, expected);
    }

    @Test
    public void sharedArrayIsHandedOutOnlyWhenFull() {
        // The second argument turns on shared mode with capacity 2. With one element toArray gives
        // a length-1 array; once full, each call returns the same instance.
        IntArrayList shared = new IntArrayList(2, true);
        shared.add(5);
        int[] partial = shared.toArray();
        assertEquals(1, partial.length);
        shared.add(6);
        assertSame(shared.toArray(), shared.toArray());
        assertArrayEquals(new int[] { 5, 6 }, shared.toArray());
    }

    @Test
    public void sortedListIntersectionAndContainment() {
        // Adds of 40, 10, 25 become 10, 25, 40 after sort, so binarySearch(25) returns index 1.
        IntArrayList updating = new IntArrayList();
        updating.add(40);
        updating.add(10);
        updating.add(25);
        updating.sort();
        assertArrayEquals(new int[] { 10, 25, 40 }, updating.toArray());
        assertEquals(1, updating.binarySearch(25));

        IntArrayList changed = new IntArrayList();
        changed.add(99);
        changed.add(25);
        // The flag is true only where the argument list has been sorted. {99, 25} shares 25, so it
        // intersects, but 99 is absent, so containment fails.
        assertTrue(updating.haveNotEmptyIntersection(changed, false));
        assertFalse(updating.contains(changed, false));

        // Replacing 99 by 10 gives {25, 10}, both present, so containment holds unsorted and,
        // after sorting the argument to {10, 25}, with the flag true.
        changed.removeValue(99);
        changed.add(10);
        assertTrue(updating.contains(changed, false));
        changed.sort();
        assertTrue(updating.contains(changed, true));

        IntArrayList other = new IntArrayList();
        other.add(11);
        other.add(41);
        // 11 and 41 sit between and beyond 10, 25, 40 without matching, so both modes report no
        // intersection, and EMPTY_LIST intersects nothing.
        assertFalse(updating.haveNotEmptyIntersection(other, true));
        assertFalse(updating.haveNotEmptyIntersection(other, false));
        assertFalse(IntArrayList.EMPTY_LIST.haveNotEmptyIntersection(changed, false));
    }

    @Test
    public void isSortedLeavesASharedListAsItIsAndEqualListsHashAlike() {
        // isSorted on a shared list holding 7, 3 returns false without reordering it. Its hash
        // equals that of a plain list with the same elements in the same order.
        IntArrayList shared = new IntArrayList(2, true);
        shared.add(7);
        shared.add(3);
        assertFalse(shared.isSorted());
        assertEquals(7, shared.get(0));
        IntArrayList other = new IntArrayList();
        other.add(7);
        other.add(3);
        assertEquals(other.hashCode(), shared.hashCode());
    }
}
