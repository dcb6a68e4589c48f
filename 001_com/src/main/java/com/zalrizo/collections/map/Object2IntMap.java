/*
 * Maps object keys to int values. An ObjectSet assigns each key an int entry, and the value lives
 * at that index of a parallel int array. The set's onCapacityChange hook resizes the array, so
 * entries stay valid indexes after growth. put returns the entry, which getValue and
 * setValueForEntry then use without another lookup. Removed and cleared slots are reset to 0.
 */
package com.zalrizo.collections.map;

import com.zalrizo.collections.set.ObjectSet;

import java.util.Arrays;

public class Object2IntMap<K> {
	
	private final ObjectSet<K> keys;
	private int[] values;
	
	public Object2IntMap( int capacity) {
		keys = new ObjectSet<K>(capacity) {
			@Override
			public void onCapacityChange(int newCapacity) {
				values = Arrays.copyOf( values, newCapacity);
			}
		};
		values = new int[capacity];
	}
	
	public int size() {
		return keys.size();
	}
	
	public void clear() {
		keys.clear();
		Arrays.fill(values, 0);
	}
	
	public int put( K key, int value) {
		int entry = keys.intern(key);
		values[entry] = value;
		return entry;
	}
	
	public void setValueForEntry( int entry, int value) {
		values[entry] = value;
	}
	
	public int getEntry( K key) {
		return keys.getEntry(key);
	}
	
	public K getKey( int entry) {
		return keys.getKeyByEntry(entry);
	}
	
	public int getValue( int entry) {
		return values[entry];
	}
	
	public void removeByEntry( int entry) {
		keys.removeByEntry( entry);
		values[entry] = 0;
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
		// String.valueOf prints a null key as "null" instead of throwing.
		for( int entry = keys.firstEntry(); entry != -1; entry = keys.nextEntry() )
			System.out.format( "  %s -> %s%n", String.valueOf(getKey(entry)), String.valueOf(getValue(entry)));
	}

}
