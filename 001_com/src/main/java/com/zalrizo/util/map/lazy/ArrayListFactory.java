package com.zalrizo.util.map.lazy;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements <tt>IFactory</tt> interface to create
 * instances of <tt>ArrayList</tt>.
 *
 */
public class ArrayListFactory<K, V> implements IFactory<K, List<V>> {
	/**
	 * One raw instance serves every type pairing, because create ignores the key and keeps no
	 * state.
	 */
	private static ArrayListFactory sharedInstance = new ArrayListFactory();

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
	public static <K, V> ArrayListFactory<K, V> Instance() {
		// The unchecked cast is harmless because the instance has no fields that depend on its
		// type arguments.
		return (ArrayListFactory<K, V>)sharedInstance;
	}
	
	private ArrayListFactory() {}
	
	public ArrayList<V> create(K key) {
		return new ArrayList<V>();
	}
}
