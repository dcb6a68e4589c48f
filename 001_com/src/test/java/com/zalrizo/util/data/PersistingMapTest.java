package com.zalrizo.util.data;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/**
 * A persisting map queues each change of its content for the table.
 */
public class PersistingMapTest {

	@Test
	public void removalsThroughClearAndTheKeysAreQueued() {
		PersistingMap<String, String> map = new PersistingMap<String, String>(null);
		map.put("a", "1");
		map.put("b", "2");
		map.createPersistTask();
		map.keySet().remove("a");
		map.clear();
		assertEquals(new HashSet<String>(Arrays.asList("a", "b")), map.delete_);
		assertEquals(2, map.getEventsNumber());
	}
}
