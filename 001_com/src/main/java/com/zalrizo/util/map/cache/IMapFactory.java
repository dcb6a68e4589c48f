package com.zalrizo.util.map.cache;

import java.util.Map;

/**
 * Represents a factory of maps of necessary type.
 *
 */
public interface IMapFactory {
	<K, V> Map<K, V> newMap();
}
