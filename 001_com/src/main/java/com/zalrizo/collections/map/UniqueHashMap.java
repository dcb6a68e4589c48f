/*
 * HashMap that refuses to overwrite. put checks containsKey first and, for a key already present,
 * hands the key and its current value to an exception generator before super.put runs. The default
 * generator throws IllegalArgumentException. putAll goes through put entry by entry, so a
 * duplicate stops it partway with earlier entries already added.
 */
package com.zalrizo.collections.map;

import java.util.HashMap;
import java.util.Map;

public class UniqueHashMap<K,V> extends HashMap<K, V>{

	private static final long serialVersionUID = -6775447985166666536L;
	
	private interface IExceptionGenerator<K,V> {
		void throwKeyIsAlreadyPresentException( K key, V value );
	}
	
	/**
	 * One raw-typed instance serves every map, since it only concatenates key and value into the
	 * message.
	 */
	private final static IExceptionGenerator defaultExceptionGenerator = new IExceptionGenerator() {
		@Override
		public void throwKeyIsAlreadyPresentException(Object key, Object value) {
			throw new IllegalArgumentException("Map already has key " + key + " with value " + value);
		}
	};
	
	private IExceptionGenerator<K, V> exceptionGenerator = defaultExceptionGenerator;
	
	public UniqueHashMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	public UniqueHashMap(int initialCapacity) {
		super(initialCapacity);
	}

	public UniqueHashMap() {
		super();
	}

	public UniqueHashMap(Map<? extends K, ? extends V> m) {
		super(m);
	}
	
	public UniqueHashMap(int initialCapacity, float loadFactor, IExceptionGenerator<K,V> gen) {
		super(initialCapacity, loadFactor);
		exceptionGenerator = gen;
	}

	public UniqueHashMap(int initialCapacity, IExceptionGenerator<K,V> gen) {
		super(initialCapacity);
		exceptionGenerator = gen;
	}

	public UniqueHashMap(IExceptionGenerator<K,V> gen) {
		super();
		exceptionGenerator = gen;
	}

	public UniqueHashMap(Map<? extends K, ? extends V> m, IExceptionGenerator<K,V> gen) {
		super(m);
		exceptionGenerator = gen;
	}
	
	public void setExceptionGenerator(IExceptionGenerator<K,V> gen) {
		exceptionGenerator = gen;
	}

	@Override
	public V put(K key, V value) {
		// If a generator returns without throwing, the put goes on and replaces the value.
		if (containsKey(key)) exceptionGenerator.throwKeyIsAlreadyPresentException(key, get(key));
		return super.put(key, value);
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		// Unlike the inherited putAll, each entry passes the duplicate check.
		m.forEach(this::put);
	}
	
}
