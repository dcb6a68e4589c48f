package com.zalrizo.util.map.lazy;

/**
 * Represents a factory of values corresponding to keys. 
 *
 */
public interface IFactory<K, V> {
	/**
	 * Creates a new value for the specified {@code key}.
	 * 
	 * @param key a key of new value to be created 
	 * @return new value for {@code key}
	 * @see LazyMap#create(IFactory)
	 */
	V create(K key);
}
