/*
 * Maps object keys to object values through an ObjectSet that gives each key an int entry. The
 * value sits at that index of a parallel array, which the set's onCapacityChange hook resizes.
 * Entries returned by put or getEntry are used directly with getValue and setValueForEntry.
 * Removing or clearing sets slots to null, so the map holds no reference to old values.
 * getValuesArray copies values out in the set's iteration order.
 */
package com.zalrizo.collections.map;

import com.zalrizo.collections.set.ObjectSet;

import java.util.Arrays;

public class Object2ObjectMap<K,V> {
	
	private final ObjectSet<K> keys;
	private V[] values;
	
	@SuppressWarnings("unchecked")
	public Object2ObjectMap( int capacity) {
		keys = new ObjectSet<K>(capacity) {
			@Override
			public void onCapacityChange(int newCapacity) {
				values = Arrays.copyOf( values, newCapacity);
			}
		};
		// Java cannot create a V[] directly, so an Object[] is cast; the array is private and is
		// not returned as V[].
		values = (V[]) new Object[capacity];
	}
	
	public int size() {
		return keys.size();
	}
	
	public void clear() {
		keys.clear();
		Arrays.fill(values, null);
	}
	
	public int put( K key, V value) {
		int entry = keys.intern(key);
		values[entry] = value;
		return entry;
	}
	
	public void setValueForEntry( int entry, V value) {
		values[entry] = value;
	}
	
	public int getEntry( K key) {
		return keys.getEntry(key);
	}
	
	public K getKey( int entry) {
		return keys.getKeyByEntry(entry);
	}
	
	public V getValue( int entry) {
		return values[entry];
	}
	
	public void removeByEntry( int entry) {
		keys.removeByEntry( entry);
		values[entry] = null;
	}
	
	public void removeByKey( K key) {
		int entry = getEntry(key);
		if (entry != -1) removeByEntry(entry);
	}
	
	public int firstEntry() {
		return keys.firstEntry();
	}
	
	public int nextEntry() {
		return keys.nextEntry();
	}

	public void dump() {
		keys.dump();
		System.out.println(" Values:");
		for( int entry = firstEntry(); entry != -1; entry = nextEntry() )
			System.out.format( "  %s -> %s%n", getKey(entry).toString(), getValue(entry).toString());
	}

	public Object[] getValuesArray() {
		Object[] os = new Object[size()];
		// Takes exactly size() steps: the first slot comes from firstEntry, each later one from
		// nextEntry.
		for( int i = 0; i < os.length; i++ ) os[i] = getValue( (i == 0) ? firstEntry() : nextEntry() );
		return os;
	}

}
