package com.zalrizo.util.map.lazy;

import java.util.Map;

/**
 * Creates, for any key, a new {@link LazyMap} whose values are
 * created lazily by the given value factory.
 *
 */
public class LazyMapFactory<K, MK, MV> implements IFactory<K, Map<MK, MV>> {
	private IFactory<MK, MV> valueFactory;

	/**
	 * Creates a factory of lazy maps.
	 * 
	 * @param valueFactory a factory used by created maps to create their values
	 */
	public LazyMapFactory(IFactory<MK, MV> valueFactory) {
		this.valueFactory = valueFactory;
	}

	/**
	 * Returns a new map on each call, and all those maps share the one value factory.
	 */
	public LazyMap<MK, MV> create(K key) {
		return LazyMap.create(valueFactory);
	}
}
