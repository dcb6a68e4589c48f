/*
 * Maps int keys to objects. The key set gives each key an entry number, and the value sits at that
 * index of an array that the set's capacity hook resizes. put returns the entry number, and clear
 * nulls the whole array so it keeps no old references.
 */
package com.zalrizo.collections.map;

import com.zalrizo.collections.set.IntSet;

import java.util.Arrays;

/**
 * Map from ints to objects; values share entry numbers with the key set.
 */
public class Int2ObjectMap<V> {
	
	private final IntSet keys;
	private V[] values;
	
	@SuppressWarnings("unchecked")
	public Int2ObjectMap( int capacity) {
		keys = new IntSet(capacity) {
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
	
	public int put( int key, V value) {
		int entry = keys.intern(key);
		values[entry] = value;
		return entry;
	}
	
	public V getValue( int entry) {
		return values[entry];
	}
	
	public int firstEntry() {
		return keys.firstEntry();
	}
	
	public int nextEntry() {
		return keys.nextEntry();
	}
}
