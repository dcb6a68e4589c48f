package com.zalrizo.util.map.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A thread-safe map-based cache that is constructed over another data provider
 * and loads cached values on demand.
 * <p>
 * Values are loaded lazily, at most once per key while the key stays in the cache.
 * 
 * @param <K> type of keys
 * @param <V> type of values
 */
public class Cache<K, V> implements IDataProvider<K, V> {
	/**
	 * Shared counters used by {@link #get(Object)}: element 0 counts created holders,
	 * element 1 counts loaded values.
	 */
	private static final int[] counts = new int[2];
	
	/**
	 * Creates a new cache.
	 * 
	 * @param factory a factory to be used for creating new maps 
	 * @param provider a data provider that should actually load values
	 */ 
	public Cache(IMapFactory factory, IDataProvider<K, ? extends V> provider) {
		// The map comes from the factory and is only touched while holding this cache's lock, so
		// it need not be thread safe itself.
		holders = factory.newMap();
		this.provider = provider;
	}
	
	/**
	 * Loads one key's value at most once; the loaded flag separates a loaded null from a value not
	 * yet loaded.
	 */
	static class Holder<K, V> {
		private final K key;
		private final IDataProvider<K, ? extends V> provider;
		private boolean loaded;
		private V storedValue;
		
		Holder(K key, IDataProvider<K, ? extends V> provider) {
			this.key = key;
			this.provider = provider;
		}
		
		boolean isSet() {
			// Callers must hold the holder's lock, the same one value() uses, so the flag and
			// value are seen consistently.
			assert Thread.holdsLock(this);
			return loaded;
		}

		V rawValue() {
			assert Thread.holdsLock(this);
			return storedValue;
		}
		
		/**
		 * Loading runs under the holder's lock, not the cache's, so a slow provider blocks only
		 * callers of the same key.
		 */
		synchronized V value(int[] counts, int pos) {
			if (!loaded) {
				storedValue = provider.get(key);
				loaded = true;
				// The counter is bumped only on a real load, not on a cached hit.
				++counts[pos];
			}
			return storedValue;
		}
	}
	
	private final Map<K, Holder<K, V>> holders;
	private final IDataProvider<K, ? extends V> provider;
	
	/**
	 * Creates a new cache over the specified data provider.
	 * 
	 * @param <K> type of keys
	 * @param <V> type of values
	 * @param factory a factory to be used for creating new maps
	 * @param provider a data provider that should actually load values
	 * @return created cache
	 */ 
	public static <K, V> Cache<K, V> newInstance(IMapFactory factory, IDataProvider<K, ? extends V> provider) {
		return new Cache<K, V>(factory, provider);
	}

	/**
	 * Gets a value for the specified key.
	 * <p>
	 * This is the lazy and thread-safe loading method.
	 * <p>
	 * There is no need to synchronize when using this method.
	 * 
	 * @param key a key for which the value should be obtained
	 * @return value for the specified key
	 */
	public V get(K key) {
		// Uses the shared static counters, so every Cache instance updates the same two elements.
		return lookup(key, counts, 0);
	}
	
	/**
	 * Gets a value for the specified key, incrementing {@code counts[pos]} when a
	 * holder is created and {@code counts[pos + 1]} when a value is loaded.
	 * 
	 * @param key a key for which the value should be obtained
	 * @param counts counters to be updated
	 * @param pos index of the first counter to be used
	 * @return value for the specified key
	 */
	public V get(K key, int[] counts, int pos) {
		if (counts == null) throw new NullPointerException("counts");
		// Two slots are needed, pos and pos + 1; with a length of 3 the valid values of pos are 0
		// and 1.
		if (pos < 0 || pos >= counts.length - 1) throw new IndexOutOfBoundsException("pos = " + pos + ", counts.length = " + counts.length);
		return lookup(key, counts, pos);
	}

	private V lookup(K key, int[] counts, int pos) {
		// The cache lock is released after the holder is found and before the value loads, so
		// loads of different keys can run in parallel.
		return holder(key, counts, pos).value(counts, pos + 1);
	}
	
	/**
	 * Removes all holders from this cache.
	 */
	public synchronized void clear() {
		holders.clear();
	}
	
	/**
	 * Snapshots the holders under the cache lock; values are read afterwards without it, so a
	 * holder not yet loaded at that point is skipped.
	 */
	private synchronized ArrayList<Holder<K, V>> takeHolders(boolean erasing /* else copying */) {
		ArrayList<Holder<K, V>> holdersCopy = new ArrayList<Holder<K,V>>(this.holders.values());
		if (erasing) this.holders.clear();
		return holdersCopy;
	}
	
	private static <K, V> int copyHolderValues(
			List<Holder<K, V>> holders, Collection<? super V> collection
	) {
		int putCount = 0;
		for (Holder<K, V> holder : holders) {
			V value = null;
			boolean set;
			// isSet and rawValue must be read under the holder's lock
			synchronized (holder) {
				set = holder.isSet();
				if (set) value = holder.rawValue();
			}
			if (set) {
				collection.add(value);
				++putCount;
			}
		}
		return putCount;
	}
	
	/**
	 * Copies or drains all values in this cache to the specified collection.
	 * <p>
	 * If {@code erasing} is {@code true} values in this cache will be drained.
	 * <p>
	 * Values that are not set yet will not be copied or drained.
	 * <p>
	 * This method is thread safe.
	 * 
	 * @param collection collection where copied or drained values will be put
	 * @param erasing whether erasing or not
	 * @return number of values that have been copied or drained to the specified collection
	 */
	public int copyOrDrain(Collection<? super V> collection, boolean erasing) {
		if (collection == null) throw new NullPointerException("collection");
		ArrayList<Holder<K, V>> holdersCopy = takeHolders(erasing);
		return copyHolderValues(holdersCopy, collection);
	}

	/**
	 * Copies all values in this cache to the specified collection.
	 * <p>
	 * Values that are not set yet will not be copied.
	 * <p>
	 * This method is thread safe.
	 *  
	 * @param collection collection where copied values will be put
	 * @return number of values that have been copied to the specified collection
	 */
	public int copyTo(Collection<? super V> collection) {
		return copyOrDrain(collection, false);
	}
	
	/**
	 * Drains all values in this cache to the specified collection.
	 * <p>
	 * This is equivalent to first calling 
	 * {@link #copyTo(java.util.Collection)},
	 * then calling {@link #clear()}, except that
	 * taking the holders and clearing the cache
	 * are performed atomically.
	 * <p>
	 * This method is thread safe.
	 *
	 * @param collection collection where drained values will be put
	 * @return number of values that have been drained to the specified collection
	 */
	public int drainTo(Collection<? super V> collection) {
		return copyOrDrain(collection, true);
	}

	private synchronized ArrayList<Map.Entry<K, Holder<K, V>>> takeEntries(boolean erasing /* else copying */) {
		ArrayList<Map.Entry<K, Holder<K, V>>> entriesCopy = new ArrayList<Map.Entry<K, Holder<K, V>>>(this.holders.entrySet());
		if (erasing) this.holders.clear();
		return entriesCopy;
	}
	
	private static <K, V> int copyHolderEntries(
			List<Map.Entry<K, Holder<K, V>>> entries, Map<? super K, ? super V> map
	) {
		int putCount = 0;
		for (Map.Entry<K, Holder<K, V>> entry : entries) {
			K key = entry.getKey();
			Holder<K, V> holder = entry.getValue();
			V value = null;
			boolean set;
			// isSet and rawValue must be read under the holder's lock
			synchronized (holder) {
				set = holder.isSet();
				if (set) value = holder.rawValue();
			}
			if (set) {
				map.put(key, value);
				++putCount;
			}
		}
		return putCount;
	}
	
	private int copyOrDrainMap(Map<? super K, ? super V> map, boolean erasing /* else copying */) {
		if (map == null) throw new NullPointerException("map");
		ArrayList<Map.Entry<K, Holder<K, V>>> entriesCopy = takeEntries(erasing);
		return copyHolderEntries(entriesCopy, map);
	}

	/**
	 * Copies all entries in this cache to the specified map.
	 * <p>
	 * Values that are not set yet will not be copied.
	 * <p>
	 * This method is thread safe.
	 * 
	 * @param map map where copied entry will be put
	 * @return number of entries that have been copied to the specified map
	 */
	public int copyTo(Map<? super K, ? super V> map) {
		return copyOrDrainMap(map, false);
	}
	
	/**
	 * Drains all entries in this cache to the specified map.
	 * <p>
	 * This is equivalent to first calling 
	 * {@link #copyTo(java.util.Map)},
	 * then calling {@link #clear()}, except that
	 * taking the entries and clearing the cache
	 * are performed atomically.
	 * <p>
	 * This method is thread safe.
	 *
	 * @param map map where drained entries will be put
	 * @return number of entries that have been drained to the specified map
	 */
	public int drainTo(Map<? super K, ? super V> map) {
		return copyOrDrainMap(map, true);
	}
	
	/**
	 * Removes the holder for the specified key from this cache if present.
	 * <p>
	 * Returns the value stored in the removed holder, or {@code null}
	 * if there was no holder or its value was not loaded.
	 * 
	 * @param key the key whose holder to be removed
	 * @return previous value associated with the specified key, or {@code null} if none
	 */
	public synchronized V remove(K key) {
		Holder<K, V> holder = holders.remove(key);
		// Reads storedValue without the holder's lock; a holder never loaded yields null.
		return holder != null ? holder.storedValue : null;
	}
	
	/**
	 * Returns {@code true} if this cache contains any holder for the specified key.
	 * 
	 * @param key key whose holder presence in this cache is to be tested
	 * @return {@code true} if this cache contains any holder for the specified key
	 */
	public synchronized boolean containsKey(K key) {
		return holders.containsKey(key);
	}
	
	/**
	 * Creates and registers the holder under the cache lock, so concurrent first requests for one
	 * key share a single holder.
	 */
	synchronized Holder<K, V> holder(K key, int[] counts, int pos) {
		Holder<K, V> holder = holders.get(key);
		if (holder == null) {
			holder = new Holder<K, V>(key, provider);
			holders.put(key, holder);
			++counts[pos];
		}
		return holder;
	}
}
