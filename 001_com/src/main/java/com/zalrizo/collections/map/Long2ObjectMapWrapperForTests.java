/*
 * Adapts the entry-index Long2ObjectMap to the IMutableLongToObjectMap interface. Lookups turn a
 * key into an int entry with getEntry, where -1 means absent, and then read the key or value at
 * that entry. getFirstEntry, getNextEntry and getEntry all move one shared cursor and return one
 * reused Entry object. An Entry handed out earlier therefore shows whatever entry the latest of
 * those calls selected. containsValue, put of a whole map, the key iterator, the key array and
 * values throw UnsupportedOperationException.
 */
package com.zalrizo.collections.map;

import com.zalrizo.util.ILongIterator;
import com.zalrizo.util.map.ILongToObjectMap;
import com.zalrizo.util.map.IMutableLongToObjectMap;

import java.util.Collection;

public class Long2ObjectMapWrapperForTests<V> implements IMutableLongToObjectMap<V> {

	private final Long2ObjectMap<V> backingMap;
	
	public Long2ObjectMapWrapperForTests( int capacity) {
		backingMap = new Long2ObjectMap<V>(capacity);
	}

	@Override
	public V get(long key) {
		int entry = backingMap.getEntry(key);
		if (entry != -1) return backingMap.getValue(entry);
		else return null;
	}

	@Override
	public boolean containsKey(long key) {
		return backingMap.getEntry(key)!= -1;
	}

	@Override
	public boolean containsValue(Object value) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Cursor read by entryHolder_; any of getFirstEntry, getNextEntry or getEntry overwrites it.
	 */
	int entryEntry_; // holds current entry
	
	/**
	 * A single Entry reused for every result; its getters read through entryEntry_ at call time
	 * instead of copying the key and value.
	 */
	ILongToObjectMap.Entry<V> entryHolder_ = new ILongToObjectMap.Entry<V>() {

		@Override
		public final long getKey() {
			return backingMap.getKey(entryEntry_);
		}

		@Override
		public final V getValue() {
			return backingMap.getValue(entryEntry_);
		}
		
	};

	@Override
	public ILongToObjectMap.Entry<V> getFirstEntry() {
		entryEntry_ = backingMap.firstEntry();
		if(entryEntry_ != -1) return entryHolder_;
		else return null;
	}

	@Override
	public ILongToObjectMap.Entry<V> getNextEntry() {
		// nextEntry takes no position, so this continues whatever walk the backing map is on.
		entryEntry_ = backingMap.nextEntry();
		if(entryEntry_ != -1) return entryHolder_;
		else return null;
	}

	@Override
	public V put(long key, V value) {
		backingMap.put(key, value);
		// Returns null whatever value the key held before.
		return null;
	}

	@Override
	public void put(ILongToObjectMap<V> map) {
		throw new UnsupportedOperationException();
	}

	@Override
	public V remove(long key) {
		int entry = backingMap.getEntry(key); 
		if(entry == -1) return null;
		// The value is read before removeByEntry so it can be returned.
		V value = backingMap.getValue(entry);
		backingMap.removeByEntry(entry);
		return value;
	}

	@Override
	public ILongIterator longKeyIterator() {
		throw new UnsupportedOperationException();
	}

	@Override
	public long[] longKeyArray() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<V> values() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	@Override
	public ILongToObjectMap.Entry<V> getEntry(long key) {
		entryEntry_ = backingMap.getEntry(key);
		if(entryEntry_ != -1) return entryHolder_;
		else return null;
	}

	@Override
	public int size() {
		return backingMap.size();
	}

	@Override
	public void clear() {
		backingMap.clear();
	}

}
