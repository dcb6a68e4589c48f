package com.zalrizo.util.map.lazy;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map which lazily instantiates its values using a {@link IFactory}.
 *
 */
public class LazyMap<K, V> implements Map<K, V> {
	/**
	 * Every method but get passes straight through, so containsKey and similar methods never
	 * create values.
	 */
	private Map<K, V> delegate;
	private IFactory<K, V> factory;

	/**
	 * Decorates another map making all <b>get</b> operations lazy.
	 *
	 * @param map is the map to decorate, which could be a <b>synchronized</b> or
	 * some weak reference map etc.
	 * @param factory is the factory to create objects requested from the Map.
	 * @return the decorated Map
	 */
	public static <K, V> LazyMap<K, V> decorate(Map<K, V> map, IFactory<K, V> factory) {
		return new LazyMap<K, V>(map, factory);
	}

	/**
	 * Creates a new lazy HashMap.
	 * Notice that the returned map is not thread safe.
	 * 
	 * @param factory a factory to create new entries in the map. 
	 * @return a LazyMap instance.
	 */
	public static <K, V> LazyMap<K, V> create(IFactory<K, V> factory) {
		return LazyMap.decorate(new HashMap<K, V>(), factory);
	}

	private LazyMap(Map<K, V> map, IFactory<K, V> factory) {
		this.delegate = map;
		this.factory = factory;
	}	
	
	public int size() {
		return delegate.size(); 
	}

	public boolean isEmpty() {
		return delegate.isEmpty(); 
	}
	
	public boolean containsKey(Object key) {
		return delegate.containsKey(key); 
	}

	public boolean containsValue(Object value) {
		return delegate.containsValue(value); 
	}

	/**
	 * If the key already exists return the value. Otherwise
	 * {@link IFactory#create(Object)} is used for create
	 * a new value in this map against the specified key.
	 */
	public V get(Object key) {
		// A key stored with a null value is treated as missing and replaced by a new value from
		// the factory.
		V  value = delegate.get(key);
		if (value == null) {
			// The cast is unchecked: a key of the wrong type only fails later, inside the factory
			// or the delegate.
			@SuppressWarnings("unchecked")
			K k = (K)key;
			// The lookup, creation and put are not atomic; two threads may each create a value,
			// and the last put wins even over a synchronized delegate.
			value = factory.create(k);
			put(k, value);
		}
		return value;
	}

	public V put(K key, V value) {
		return delegate.put(key, value);
	}
	
	public V remove(Object key) {
		return delegate.remove(key);
	}

	public void putAll(Map<? extends K, ? extends V> t) {
		delegate.putAll(t);
	}

	public void clear() {
		delegate.clear();
	}

	public Set<K> keySet() {
		return delegate.keySet();
	}

	public Collection<V> values() {
		return delegate.values();
	}

	public Set<Map.Entry<K, V>> entrySet() {
		return delegate.entrySet();
	}

	public int hashCode() {
		return delegate.hashCode();
	}

	public boolean equals(Object o) {
		return delegate.equals(o);
	}

	public String toString() {
		return delegate.toString();
	}

}
