package com.zalrizo.util.map.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements <tt>IMapFactory</tt> interface to create
 * instances of <tt>HashMap</tt>.
 *
 */
public class HashMapFactory implements IMapFactory {

	/**
	 * Creates instance of <tt>HashMap</tt>.
	 */
	public <K, V> Map<K, V> newMap() {
		// Each call returns a new unsynchronized HashMap; Cache provides the locking around it.
		return new HashMap<K, V>();
	}

}
