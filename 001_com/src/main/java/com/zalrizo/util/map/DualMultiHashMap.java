package com.zalrizo.util.map;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map which provides bi-directional relationship between keys and values. Each key has only one value,
 * but each value can have multiple keys. This class adds an extra reverse lookup table to the standard
 * HashMap, so keys can be looked up and removed by value.
 *
 * @param <K> The key class.
 * @param <V> The value class.
 */
public class DualMultiHashMap<K, V> {
  public static final long UNDEFINED_VALUE = Long.MIN_VALUE;

  private Map<K, V> keyToValue = new HashMap<K, V>();
  private Map<V, Set<K>> valueToKeys = new HashMap<V, Set<K>>();

  public V get(K key) {
    return keyToValue.get(key);
  }

  public Set<K> getKeys(V value) {
    Set<K> keys = valueToKeys.get(value);
    // Returns a copy, so callers cannot change the reverse index.
    return keys != null ? new HashSet<K>(keys) : null;
  }

  public V put(K key, V value) {
    V ret = keyToValue.put(key, value);

    // Drop the key from the reverse entry of the value it replaced
    if (ret != null && !ret.equals(value)) {
      Set<K> oldKeys = valueToKeys.get(ret);
      if (oldKeys != null) {
        oldKeys.remove(key);

        // Empty sets are dropped so getKeys() returns null for unmapped values.
        if (oldKeys.isEmpty()) {
          valueToKeys.remove(ret);
        }
      }
    }

    Set<K> keys = valueToKeys.get(value);
    if (keys == null) {
      keys = new HashSet<K>();
      valueToKeys.put(value, keys);
    }

    keys.add(key);

    return ret;
  }

  public V remove(K key) {
    V ret = keyToValue.remove(key);
    if (ret != null) {
      Set<K> keys = valueToKeys.get(ret);
      if (keys != null) {
        keys.remove(key);

        if (keys.isEmpty()) {
          valueToKeys.remove(ret);
        }
      }
    }
    return ret;
  }

  public Set<K> removeValue(V value) {
    // Each returned key is removed from the forward map, so the two maps stay in step.
    Set<K> ret = valueToKeys.remove(value);
    if (ret != null) {
      for (K k : ret) {
        keyToValue.remove(k);
      }
    }
    return ret;
  }

  public Set<K> keySet() {
    return keyToValue.keySet();
  }

  public int size() {
    return keyToValue.size();
  }

  public void clear() {
    keyToValue.clear();
    valueToKeys.clear();
  }
}
