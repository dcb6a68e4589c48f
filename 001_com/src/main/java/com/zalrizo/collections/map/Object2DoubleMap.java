/*
 * Maps object keys to double values. An ObjectSet gives each key an int entry, and the value is
 * stored at that index in a parallel array. The set's onCapacityChange hook copies the array to
 * the new capacity, keeping the two in step. Callers can look up an entry once and then use
 * getValue or setValueForEntry with it; put returns the entry for the same purpose. Removed and
 * cleared slots are set to NaN.
 */
package com.zalrizo.collections.map;

import com.zalrizo.collections.set.ObjectSet;

import java.util.Arrays;

public class Object2DoubleMap<K> {
	
	private final ObjectSet<K> keys;
	private double[] values;
	
	public Object2DoubleMap( int capacity) {
		keys = new ObjectSet<K>(capacity) {
			@Override
			public void onCapacityChange(int newCapacity) {
				// Arrays.copyOf keeps values at the same indexes and pads new slots with 0.0.
				values = Arrays.copyOf( values, newCapacity);
			}
		};
		values = new double[capacity];
	}
	
	public int size() {
		return keys.size();
	}
	
	public void clear() {
		keys.clear();
		// NaN goes into every slot, including ones never used.
		Arrays.fill(values, Double.NaN);
	}
	
	public int put( K key, double value) {
		int entry = keys.intern(key);
		values[entry] = value;
		return entry;
	}
	
	public void setValueForEntry( int entry, double value) {
		values[entry] = value;
	}
	
	public int getEntry( K key) {
		return keys.getEntry(key);
	}
	
	public K getKey( int entry) {
		return keys.getKeyByEntry(entry);
	}
	
	public double getValue( int entry) {
		return values[entry];
	}
	
	public void removeByEntry( int entry) {
		keys.removeByEntry( entry);
		values[entry] = Double.NaN;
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
		for( int entry = keys.firstEntry(); entry != -1; entry = keys.nextEntry() )
			System.out.format( "  %s -> %s%n", getKey(entry).toString(), String.valueOf(getValue(entry)));
	}

}
