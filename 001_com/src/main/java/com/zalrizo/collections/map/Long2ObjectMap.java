/*
 * Maps long keys to objects by keeping each value at the entry number its key has in a LongSet;
 * the set's capacity hook resizes the value array to match.
 */
package com.zalrizo.collections.map;

import com.zalrizo.collections.set.LongSet;

import java.util.Arrays;

/**
 * Map from longs to objects; values share entry numbers with the key set.
 */
public class Long2ObjectMap<V> {
	
	private final LongSet keys;
	private V[] values;
	
	@SuppressWarnings("unchecked")
	public Long2ObjectMap( int capacity) {
		keys = new LongSet(capacity) {
			@Override
			protected void onCapacityChange(int newCapacity) {
				values = Arrays.copyOf( values, newCapacity);
			}
		};
		values = (V[]) new Object[keys.getElementsCapacity()];
	}
	
	public int size() {
		return keys.size();
	}
	
	public void clear() {
		keys.clear();
		Arrays.fill(values, null);
	}
	
	public int put( long key, V value) {
		int entry = keys.intern(key);
		values[entry] = value;
		return entry;
	}
	
	public int getEntry( long key) {
		return keys.getEntry(key);
	}
	
	public long getKey( int entry) {
		return keys.getKeyByEntry(entry);
	}
	
	public V getValue( int entry) {
		return values[entry];
	}
	
	public void removeByEntry( int entry) {
		keys.removeByEntry( entry);
		// Nulls the slot so the removed value is no longer reachable through the array.
		values[entry] = null;
	}
	
	public int firstEntry() {
		return keys.firstEntry();
	}
	
	public int nextEntry() {
		// nextEntry takes no argument, so the iteration position that firstEntry starts lives in
		// the key set.
		return keys.nextEntry();
	}
}
