package com.zalrizo.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** A 1-to-1 map: both a keyToValue and a valueToKey mapping are maintained,
 *  so neither keys nor values may be duplicated.
 */
public class DualHashMap<K, V> implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	private Map<K, V> keyToValue;
	private Map<V, K> valueToKey;

	public DualHashMap()
	{
		valueToKey = new HashMap<V, K>();
		keyToValue = new HashMap<K, V>();
	}

	public DualHashMap(int initialCapacity)
	{
		valueToKey = new HashMap<V, K>(initialCapacity);
		keyToValue = new HashMap<K, V>(initialCapacity);
	}

	public DualHashMap(int initialCapacity, float loadFactor)
	{
		valueToKey = new HashMap<V, K>(initialCapacity, loadFactor);
		keyToValue = new HashMap<K, V>(initialCapacity, loadFactor);
	}

	/**
	* Associates the specified value with the specified key
	* in this 1-to-1 map. If the map already contains a mapping
	* for this key or for this value, nothing is changed and
	* false is returned.
	* @param key key with which the specified value is to be associated with
	* @param value value to be associated with the specified key
	* @return True if the mapping was added, false if the key or the value
	*         was already mapped.
	*/
	public boolean put(K key, V value) {
		// Rejecting a duplicate key or value keeps both maps inverse to each other.
		if (containsKey(key) || containsValue(value))
			return false;
		keyToValue.put(key, value);
		valueToKey.put(value, key);

		return true;
	}

	// Empties out both mappings in this DualHashMap object
	public void clear() {
		valueToKey.clear();
		keyToValue.clear();
	}

	// Returns a String representation of this DualHashMap: the string
	// representation of the keyToValue mapping, immediately followed
	// by the string representation of the valueToKey mapping.

	@Override
    public String toString() {
		// Both maps print back to back with no separator, e.g. {a=1}{1=a}.
		return keyToValue.toString() + valueToKey.toString();
	}

	// Returns the number of distinct associations in this map.
	public int getSize() {
		// Both maps always have the same size, so either one gives the count.
		return keyToValue.size();
	}

	// Returns true if this 1-to-1 map contains no key-and-value mappings.
	public boolean isEmpty() {
		return (getSize() == 0);
	}

	// Returns true if this 1-to-1 map contains mappings to the specified value.
	public boolean containsValue(Object value) {
		return valueToKey.containsKey(value);
	}

	// Returns true if this 1-to-1 map contains mappings for the specified key.
	public boolean containsKey(Object key) {
		return keyToValue.containsKey(key);
	}

	/**
	* Removes the mapping for this value from this map if present.
	* @param value value whose mapping is to be removed from this map
	* @return previous key associated with specified value, or null
	*          if there was no mapping for the value.
	*/
	public K removeByValue(V value)
	{
		if (containsValue(value))
		{
			// The key is looked up before either map is changed, so both entries are removed as a
			// pair.
			K key = getKey(value);
			keyToValue.remove(key);
			valueToKey.remove(value);
			return key;
		}
		return null;
	}

	/**
	* Removes the mapping for this key from this map if present.
	* @param key key whose mapping is to be removed from this map
	* @return previous value associated with specified key, or null
	*     if there was no mapping for key.
	*/
	public V removeByKey(K key)
	{
		if (containsKey(key))
		{
			// The value is read first, so the reverse entry can still be found and removed.
			V value = getValue(key);
			valueToKey.remove(value);
			keyToValue.remove(key);
			return value;
		}
		return null;
	}

	// Returns the value to which this map maps the specified key.
	// Returns null if the map contains no mapping for this key.
	public V getValue(K key) { return keyToValue.get(key); }

	// Returns the key to which this map maps the specified value.
	// Return null if the map contains no mapping for this value
	public K getKey(V value) { return valueToKey.get(value); }

	// Returns an Iterator over this DualHashMap's keys
	public Iterator<K> keyIterator()   { return keyToValue.keySet().iterator(); }

	// Returns an Iterator over this DualHashMap's values
	public Iterator<V> valueIterator() { return valueToKey.keySet().iterator(); }

    // Returns a Set of keys
    public Set<K> keySet() { return keyToValue.keySet(); }

    // Returns a Set of values
    public Set<V> valueSet() { return valueToKey.keySet(); }

    // Clones the two internal maps so the copy is independent of this map.
    @SuppressWarnings("unchecked") 
    @Override
    public Object clone(){
    	DualHashMap<K, V> clone = null;
        try {
            clone = (DualHashMap<K, V>)super.clone();
            // The maps are copied shallowly; keys and values are shared with the original.
            clone.keyToValue = (HashMap<K,V>)((HashMap<K,V>)this.keyToValue).clone();
            clone.valueToKey = (HashMap<V,K>)((HashMap<V,K>)this.valueToKey).clone(); 
        } 
        catch (CloneNotSupportedException e) { 
        	throw new InternalError(e.toString()); 
        } 
        return clone; 
    } 
}
