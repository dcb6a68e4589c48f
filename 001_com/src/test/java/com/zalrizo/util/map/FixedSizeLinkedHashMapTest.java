package com.zalrizo.util.map;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/**
 * A map built from a larger map keeps only its newest entries up to the size limit.
 */
public class FixedSizeLinkedHashMapTest {

    @Test
    public void copyOfLargerMapKeepsNewestEntriesWithinLimit() {
        Map<String, Integer> source = new LinkedHashMap<String, Integer>();
        for (int i = 0; i < 5; i++) {
            source.put("k" + i, i);
        }
        FixedSizeLinkedHashMap<String, Integer> map = new FixedSizeLinkedHashMap<String, Integer>(3, source);
        map.put("k5", 5);
        assertEquals("[k3, k4, k5]", map.keySet().toString());
    }
}
