/*
 * Maps int keys to int values by keeping the keys in an IntSet and each value in an array, at the
 * entry number the set gives its key. A caller can get an entry number once and then read or
 * change its key and value by that number. Removing an entry zeroes its value slot.
 */
package com.zalrizo.collections.map;

import com.zalrizo.collections.set.IntSet;

import java.util.Arrays;

/**
 * Map from ints to ints; values share entry numbers with the key set.
 */
public class Int2IntMap {
	
	private final IntSet keys;
	private int[] values;
	
	public Int2IntMap( int capacity) {
		keys = new IntSet(capacity) {
			@Override
			protected void onCapacityChange(int newCapacity) {
				// Resizes values whenever the key set reports a new capacity; each value stays at
				// its entry number.
				values = Arrays.copyOf( values, newCapacity);
			}
		};
		values = new int[keys.getElementsCapacity()];
	}
	
	public int size() {
		return keys.size();
	}
	
	public void clear() {
		keys.clear();
		Arrays.fill(values, 0);
	}
	
	public int put( int key, int value) {
		int entry = keys.intern(key);
		values[entry] = value;
		return entry;
	}
	
	public void setValueForEntry( int entry, int value) {
		values[entry] = value;
	}
	
	public int getEntry( int key) {
		return keys.getEntry(key);
	}
	
	public int getKey( int entry) {
		return keys.getKeyByEntry(entry);
	}
	
	public int getValue( int entry) {
		return values[entry];
	}
	
	public void removeByEntry( int entry) {
		keys.removeByEntry( entry);
		values[entry] = 0;
	}
	
	public void removeByKey( int key) {
		int entry = getEntry(key);
		// -1 marks an absent key here, so removing a key that is not present does nothing.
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
		for( int entry = keys.firstEntry(); entry != -1; entry = keys.nextEntry() )
			System.out.format( "  %s -> %s%n", String.valueOf(getKey(entry)), String.valueOf(getValue(entry)));
	}

}
