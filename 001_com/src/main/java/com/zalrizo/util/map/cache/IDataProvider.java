package com.zalrizo.util.map.cache;

/**
 * A representation of a data provider.
 * 
 * @param <K> type of keys
 * @param <V> type of values
 */
public interface IDataProvider<K, V> {
	/**
	 * Gets a loaded data of necessary type for the specified key. 
	 * 
	 * @param key a key for which the value should be obtained
	 * @return loaded data
	 */
	V get(K key);
}
