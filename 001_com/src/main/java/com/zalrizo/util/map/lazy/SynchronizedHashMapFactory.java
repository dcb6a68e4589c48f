package com.zalrizo.util.map.lazy;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements <tt>IFactory</tt> interface to create
 * instances of <tt>HashMap</tt> wrapped with
 * <tt>Collections.synchronizedMap()</tt>.
 *
 */
public class SynchronizedHashMapFactory<K, MK, MV> implements IFactory<K, Map<MK, MV>> {
	/**
	 * The shared instance holds no state; every created map gets its own lock.
	 */
	private static SynchronizedHashMapFactory sharedInstance = new SynchronizedHashMapFactory();
	
	/**
	 * Gets a shared instance.
	 * <p>
	 * This type of factory is stateless and thread safe.
	 * <p>
	 * This method is thread safe.
	 * 
	 * @return a shared instance
	 */
	@SuppressWarnings("unchecked")
	public static <K, MK, MV> SynchronizedHashMapFactory<K, MK, MV> Instance() {
		return (SynchronizedHashMapFactory<K, MK, MV>)sharedInstance;
	}
	
	private SynchronizedHashMapFactory() {}

	public Map<MK, MV> create(K key) {
		// Each map is synchronized on its own, but a compound step such as LazyMap.get over it
		// still is not atomic.
		return Collections.synchronizedMap(new HashMap<MK, MV>());
	}

}
