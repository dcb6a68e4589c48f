package com.zalrizo.util;

/**
 * Gives the value stored under a key, or null when there is none.
 */
public interface IValueProvider<K, V>
{
    /**
     * Returns null when nothing is stored under key, so callers must check.
     */
    public V getValue(K key);
}
