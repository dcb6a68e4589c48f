/*
 * LinkedHashMap, keeping its iteration order, that refuses to overwrite. put checks containsKey
 * and, for a present key, passes the key and its current value to an exception generator before
 * super.put runs. By default that generator throws IllegalArgumentException. putAll calls put per
 * entry, so a duplicate stops it after earlier entries went in.
 */
package com.zalrizo.collections.map;

import java.util.LinkedHashMap;
import java.util.Map;

public class UniqueLinkedHashMap<K,V> extends LinkedHashMap<K, V> {

private static final long serialVersionUID = -6775447985166666536L;
	
	private interface IExceptionGenerator<K,V> {
		void throwKeyIsAlreadyPresentException( K key, V value );
	}
	
	/**
	 * Shared raw-typed default; it works for any key and value types because it only builds a
	 * message string.
	 */
	private final static IExceptionGenerator defaultExceptionGenerator = new IExceptionGenerator() {
		@Override
		public void throwKeyIsAlreadyPresentException(Object key, Object value) {
			throw new IllegalArgumentException("Map already has key " + key + " with value " + value);
		}
	};
	
	private IExceptionGenerator<K, V> exceptionGenerator = defaultExceptionGenerator;
	
	public UniqueLinkedHashMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	public UniqueLinkedHashMap(int initialCapacity) {
		super(initialCapacity);
	}
	
	public UniqueLinkedHashMap() {
		super();
	}

	public UniqueLinkedHashMap(Map<? extends K, ? extends V> m) {
		super(m);
	}
	
	public UniqueLinkedHashMap(int initialCapacity, float loadFactor, IExceptionGenerator<K,V> gen) {
		super(initialCapacity, loadFactor);
		exceptionGenerator = gen;
	}

	public UniqueLinkedHashMap(int initialCapacity, IExceptionGenerator<K,V> gen) {
		super(initialCapacity);
		exceptionGenerator = gen;
	}

	public UniqueLinkedHashMap(IExceptionGenerator<K,V> gen) {
		super();
		exceptionGenerator = gen;
	}

	public UniqueLinkedHashMap(Map<? extends K, ? extends V> m, IExceptionGenerator<K,V> gen) {
		super(m);
		exceptionGenerator = gen;
	}
	
	public void setExceptionGenerator(IExceptionGenerator<K,V> gen) {
		exceptionGenerator = gen;
	}

	@Override
	public V put(K key, V value) {
		// A generator that returns without throwing lets the put replace the existing value.
		if (containsKey(key)) exceptionGenerator.throwKeyIsAlreadyPresentException(key, get(key));
		return super.put(key, value);
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		// Unlike the inherited putAll, each entry passes the duplicate check.
		m.forEach(this::put);
	}
	
}
