package com.zalrizo.util;

/**
 * The steps that turn name/value strings of a configuration into typed keys and values and put
 * them into a target.
 *
 * @param <K> key type
 * @param <V> value type
 * @param <T> type of the target the pairs are put into
 */
public abstract class MapAttributesUnfolder<K, V, T>
{
	protected abstract K getKey(String key);

	/**
	 * Receives both the raw key text and its converted form, so value conversion may depend on the
	 * key.
	 */
	protected abstract V getValue(String value, String key, K convertedKey);

	protected abstract void put(T target, K key, V value);
}
