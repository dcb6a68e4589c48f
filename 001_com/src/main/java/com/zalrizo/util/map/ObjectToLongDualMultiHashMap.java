package com.zalrizo.util.map;

import java.util.HashSet;
import java.util.Set;

/**
 * Bidirectional map with a long value. The map can have multiple keys for a given value (dual) and
 * each key can have a unique value (notice that multi refers to the value direction: a value can
 * have multiple keys).
 * 
 */
public class ObjectToLongDualMultiHashMap<K>
{
  /**
   * Matches what ObjectToLongHashMap returns for a missing key, and remove checks for it before
   * touching the reverse index.
   */
  public final static long UNDEFINED_VALUE = Long.MIN_VALUE;

  private ObjectToLongHashMap<K> keyToValue = new ObjectToLongHashMap<K>();
  private LongToObjectHashMap<Set<K>> valueToKeys = new LongToObjectHashMap<Set<K>>();
  
  public long get(K key) {
  	return keyToValue.get(key);
  }
  
  public void put(K k, long v) {
  	// When k already had another value, remove takes k out of the old value's key set first.
  	remove(k);
  	keyToValue.put(k, v);
  	Set<K> s = valueToKeys.get(v);
  	if (s == null) {
  		s = new HashSet<K>();
  		valueToKeys.put(v,s);
  	}
  	s.add(k);
  }
  
  public long remove(K k) {
  	long v = keyToValue.remove(k);
  	if (v != UNDEFINED_VALUE) {
    	Set<K> s = valueToKeys.get(v);
    	if (s != null) {
    		s.remove(k);
    		// Deletes empty key sets so the value index never keeps keys for values with no
    		// mappings.
    		if (s.isEmpty()) {
    			valueToKeys.remove(v);
    		}
    	}
  	}
  	return v;
  }
  
  public Set<K> removeValue(long v) {
  	// Returns the removed key set itself, or null when no key had the value v.
  	Set<K> s = valueToKeys.remove(v);
  	if (s != null) {
  		for (K k : s) {
  	  	keyToValue.remove(k);
  		}
  	}
  	return s;
  }
  
  public void clear() {
  	keyToValue.clear();
  	valueToKeys.clear();
  }
}
