/*
 * Answers each key with the wrapped map's value, so a key missing from the map gives null.
 */
package com.zalrizo.util;

import java.util.Map;

/**
 * Gives the values of a map.
 */
public class MapValueProvider<K, V> implements IValueProvider<K, V>
{
    private final Map<K, V> map;

    public MapValueProvider(Map<K, V> map)
    {
        this.map = map;
    }

    public V getValue(K key)
    {
        return map.get(key);
    }
}
