package com.zalrizo.util;

import java.util.Map;

/**
 * Turns name/value strings of a configuration into typed keys and values and puts them into a
 * target.
 *
 * @param <K> key type
 * @param <V> value type
 * @param <T> type of the target the pairs are put into
 */
public abstract class MapAttributesUnfolder<K, V, T>
{
	protected abstract K getKey(String key);

	protected abstract V getValue(String value, String key, K convertedKey);

	protected abstract void put(T target, K key, V value);

	/**
	 * Converts each name/value pair and puts it into the target, which is returned.
	 */
	public T unfold(Map<String, String> attributes, T target)
	{
		for (Map.Entry<String, String> attribute : attributes.entrySet())
		{
			K key = getKey(attribute.getKey());
			put(target, key, getValue(attribute.getValue(), attribute.getKey(), key));
		}
		return target;
	}
}
