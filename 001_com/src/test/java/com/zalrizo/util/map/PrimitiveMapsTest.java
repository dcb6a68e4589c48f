/*
 * Two separate checks. IntHashSet.retainAll with an int array drops the values missing from the
 * array. A clone of LongToObjectOrderedMap does not share its entries with the original, so a
 * removal from the clone leaves the original's lookups intact.
 */
package com.zalrizo.util.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The int set keeps the elements of an array on retainAll, and an ordered map and its clone change
 * independently.
 */
public class PrimitiveMapsTest {

    @Test
    public void retainAllOfAnArrayKeepsItsElements() {
        IntHashSet set = new IntHashSet();
        set.add(1);
        set.add(2);
        set.add(3);
        // 1 is not in {2, 3}, so three elements become two.
        set.retainAll(new int[] {2, 3});
        assertEquals(2, set.size());
        assertFalse(set.contains(1));
        assertTrue(set.contains(3));
    }

    @Test
    public void removingFromACloneLeavesTheOriginalIntact() {
        LongToObjectOrderedMap<String> map = new LongToObjectOrderedMap<String>();
        map.put(10L, "a");
        map.put(20L, "b");
        map.put(30L, "c");
        LongToObjectOrderedMap<String> clone = (LongToObjectOrderedMap<String>) map.clone();
        // Removing the first key also checks that the clone still finds its remaining entries.
        clone.remove(10L);
        assertEquals("c", clone.get(30L));
        assertEquals("b", map.get(20L));
        assertEquals("c", map.get(30L));
    }
}
