package com.zalrizo.util.map.lazy;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements <tt>IFactory</tt> interface to create
 * instances of <tt>HashMap</tt>.
 *
 */
public class HashMapFactory<K, MK, MV> implements IFactory<K, Map<MK, MV>> {
	/**
	 * One raw instance serves every type pairing, because create keeps no state.
	 */
	private static HashMapFactory sharedInstance = new HashMapFactory();
	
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
	public static <K, MK, MV> HashMapFactory<K, MK, MV> Instance() {
		// The unchecked cast is harmless; every call to create returns a new, empty map.
		return (HashMapFactory<K, MK, MV>)sharedInstance;
	}

	private HashMapFactory() {}
	
	public HashMap<MK, MV> create(K key) {
		return new HashMap<MK, MV>();
	}

}
