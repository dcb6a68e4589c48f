package com.zalrizo.util.map.lazy;

import java.util.HashSet;
import java.util.Set;

public class HashSetFactory<K, V> implements IFactory<K, Set<V>> {
	/**
	 * One raw instance serves every type pairing, because create ignores the key.
	 */
	private static HashSetFactory sharedInstance = new HashSetFactory();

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
	public static <K, V> HashSetFactory<K, V> Instance() {
		// The unchecked cast is harmless because the instance holds no typed state.
		return (HashSetFactory<K, V>)sharedInstance;
	}
	
	private HashSetFactory() {}
	
	public HashSet<V> create(K key) {
		return new HashSet<V>();
	}
}
