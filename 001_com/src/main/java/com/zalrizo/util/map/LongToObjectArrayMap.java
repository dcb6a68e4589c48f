/*
 * Stores values under long keys in a tree of fixed-size Object arrays: each key becomes a path of
 * indices, one per array level, and putAtKey creates intermediate arrays as they are needed. A
 * null value is kept as a private sentinel, so an empty slot can only mean an absent key. The map
 * records the paths of its lowest and highest occupied slots and keeps one shared cursor path,
 * which getFirstEntry and getNextEntry move through slots in path order. values(),
 * longKeyIterator(), entrySet(), containsValue and toString all run on that cursor, so only one
 * traversal can be active at a time, and a put or clear during it makes getNextEntry throw
 * ConcurrentModificationException.
 */
package com.zalrizo.util.map;

import com.zalrizo.util.ILongIterator;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Set;

public final class LongToObjectArrayMap<V> extends ArrayMapBase implements
		IMutableLongToObjectMap<V> {
	
	/**
	 * Stored in place of null values, so a null slot in a last-level array can only mean that the
	 * key is absent.
	 */
	private final static Object NULL_SENTINEL = new Object();

	/**
	 * The single Entry returned by getEntry, getFirstEntry and getNextEntry; each call overwrites
	 * its key and value, so callers must copy them before the next call.
	 */
	private final Entry<V> reusableEntry = new LongToObjectArrayMap.Entry<V>();

	public LongToObjectArrayMap() {
		this(ArrayMapDimensionSize._512);
	}

	public LongToObjectArrayMap(final ArrayMapDimensionSize size) {
		super(size, 64);
	}

	@Override
	public int size() {
		return size_;
	}

	@Override
	public boolean isEmpty() {
		return size_ == 0;
	}

	@Override
	public V put(final long key, final V value) {
		// Counted even when an existing key only has its value replaced, so any put ends a running
		// traversal.
		modCount_++;
		// putAtKey writes the key's path into currentEntryPath_, which is also the iteration
		// cursor; a null result means the slot was empty, so the key is new.
		Object old = putAtKey(this, key, toStoredValue(value), firstDimension_, currentEntryPath_);
		if (old == null) {
			size_++;
			// With one entry, that entry is both first and last; this also resets first and last
			// paths left stale by clear or by removing the final entry.
			if (size_ == 1) {
				System.arraycopy(currentEntryPath_, 0, firstEntryPath_, 0, firstEntryPath_.length);
				System.arraycopy(currentEntryPath_, 0, lastEntryPath_, 0, lastEntryPath_.length);
			} else {
				// A comparePaths result below 1 means the new path sorts at or before the current
				// first path, so it becomes the new first; the next test applies the same rule to
				// the last path from the other side.
				if (comparePaths(currentEntryPath_, firstEntryPath_) < 1) {
					System.arraycopy(currentEntryPath_, 0, firstEntryPath_, 0, firstEntryPath_.length);
				}
				if (comparePaths(lastEntryPath_, currentEntryPath_) < 1) {
					System.arraycopy(currentEntryPath_, 0, lastEntryPath_, 0, lastEntryPath_.length);
				}
			}
		}
		// Returns null both for a new key and for a replaced null value, because the sentinel maps
		// back to null.
		return fromStoredValue(old);
	}

	@Override
	public void put(final ILongToObjectMap<V> map) {
		if (map.size() > 0) {
			ILongToObjectMap.Entry<V> entry = map.getFirstEntry();
			while (entry != null) {
				put(entry.getKey(), entry.getValue());
				entry = map.getNextEntry();
			}
		}
	}

	@Override
	public V remove(final long key) {
		// removeAtKey only clears the last-level slot; emptied intermediate arrays stay allocated
		// and later searches scan them as empty slots.
		Object old = removeAtKey(this, key, firstDimension_, currentEntryPath_);
		// modCount_ and size_ change only when a value was actually present.
		if (old != null) {
			modCount_++;
			size_--;
			// If the removed key held the first path, nextValueFromPath moves firstEntryPath_
			// forward to the next occupied slot, and the last path is moved back in the same way;
			// when the map becomes empty both are left alone until the next put resets them.
			if (size_ > 0) {
				if (comparePaths(currentEntryPath_, firstEntryPath_) == 0) {
					nextValueFromPath(this, firstEntryPath_, firstDimension_);
				}
				if (comparePaths(currentEntryPath_, lastEntryPath_) == 0) {
					previousValueFromPath(this, lastEntryPath_, firstDimension_);
				}
			}
		}
		return fromStoredValue(old);
	}
	
	
	@Override
	public void clear() {
		modCount_++;
		size_ = 0;
		// Only the top-level array is cleared, which drops every subtree at once.
		Arrays.fill(firstDimension_, null);
	}
	
	@Override
	public V get(final long key) {
		// Uses a separate path buffer, so a lookup does not move the iteration cursor in
		// currentEntryPath_.
		longKeyToPath(this, key, currentEntryPathForGetting_);
		return fromStoredValue(getFromPath(this, currentEntryPathForGetting_, firstDimension_));
	}

	@Override
	public boolean containsKey(final long key) {
		longKeyToPath(this, key, currentEntryPathForGetting_);
		return getFromPath(this, currentEntryPathForGetting_, firstDimension_) != null;
	}

	@Override
	public boolean containsValue(Object value) {
		// Both the argument and each entry value pass through toStoredValue, so a null argument
		// matches entries holding null through the sentinel, and equals is never called on null.
		// The scan restarts the shared cursor.
		value = toStoredValue(value);
		Entry<V> entry = getFirstEntry();
		while (entry != null) {
			Object entryValue = toStoredValue(entry.value_);
			if (entryValue.equals(value)) {
				return true;
			}
			entry = getNextEntry();
		}
		return false;
	}

	@Override
	public Entry<V> getEntry(final long key) {
		// Unlike get, this fills currentEntryPath_, the same buffer that getNextEntry advances.
		longKeyToPath(this, key, currentEntryPath_);
		Object value = getFromPath(this, currentEntryPath_, firstDimension_);
		if (value != null) {
			reusableEntry.key_ = key;
			reusableEntry.value_ = fromStoredValue(value);
			return reusableEntry;
		}
		return null;
	}

	@Override
	public Entry<V> getFirstEntry() {
		if (size_ < 1) {
			return null;
		}
		// Snapshots modCount_ so that getNextEntry can detect later changes, then places the
		// cursor on the stored first path and decodes the key back from that path.
		currentModCount_ = modCount_;
		System.arraycopy(firstEntryPath_, 0, currentEntryPath_, 0,
				currentEntryPath_.length);
		reusableEntry.key_ = pathToLongKey(this, currentEntryPath_);
		reusableEntry.value_ = fromStoredValue(getFromPath(this, currentEntryPath_, firstDimension_));
		return reusableEntry;
	}

	@Override
	public Entry<V> getNextEntry() {
		if (currentModCount_ != modCount_) {
			throw new ConcurrentModificationException();
		}
		// Reaching the stored last path ends the traversal without scanning the rest of the tree.
		if (comparePaths(currentEntryPath_, lastEntryPath_) == 0) {
			reusableEntry.value_ = null;
			return null;
		}
		// nextValueFromPath moves currentEntryPath_ in place to the next occupied slot, so the key
		// is decoded afterwards from the moved path.
		reusableEntry.value_ = fromStoredValue(nextValueFromPath(this, currentEntryPath_, firstDimension_));
		reusableEntry.key_ = pathToLongKey(this, currentEntryPath_);
		return reusableEntry;
	}

	@Override
	public Collection<V> values() {
		return new AbstractCollection<V>() {
			@Override
			public Iterator<V> iterator() {
				return new Iterator<V>() {
					Entry<V> entry_ = getFirstEntry();
					@Override
					public boolean hasNext() {
						return entry_ != null;
					}
					@Override
					public V next() {
						// Reads the value before advancing, because getNextEntry overwrites the
						// shared entry.
						V ret = entry_.value_;
						entry_ = getNextEntry();
						return ret;
					}
					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}
			@Override
			public int size() {
				return LongToObjectArrayMap.this.size_;
			}
		};
	}	

	@Override
	public ILongIterator longKeyIterator() {
		return new ILongIterator() {
			Entry<V> entry_ = getFirstEntry();

			@Override
			public boolean hasNext() {
				return entry_ != null;
			}

			@Override
			public long next() {
				long ret = entry_.key_;
				entry_ = getNextEntry();
				return ret;
			}
		};
	}

	@Override
	public long[] longKeyArray() {
		long[] longArray = new long[size()];
		ILongIterator iter = longKeyIterator();
		for (int i = 0; iter.hasNext(); ++i) {
			longArray[i] = iter.next();
		}
		return longArray;
	}
	
	public Set<Entry<V>> entrySet() { // to be used for "for" loops
		return new AbstractSet<Entry<V>>() {
			@Override
			public Iterator<Entry<V>> iterator() {
				return new Iterator<Entry<V>>() {
					// Each iterator copies the shared entry into its own returnValue_, so a
					// returned entry changes only on this iterator's next call.
					final Entry<V> returnValue_ = new Entry<V>();
					Entry<V> currentEntry_ = getFirstEntry();
					@Override
					public boolean hasNext() {
						return currentEntry_ != null;
					}
					@Override
					public Entry<V> next() {
						returnValue_.key_ = currentEntry_.key_;
						returnValue_.value_ = currentEntry_.value_;
						currentEntry_ = getNextEntry();
						return returnValue_;
					}
					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}
			@Override
			public int size() {
				return LongToObjectArrayMap.this.size_;
			}
		};
	}
	
	@Override
	public String toString() {
		if (size_ == 0) {
			return "{}";
		}
		final StringBuilder sb = new StringBuilder();
		for (final Entry<V> entry: entrySet()) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(entry);
		}
		// Entries are joined first and the braces added at the end, giving for example {1=a,
		// 5=null}.
		sb.insert(0, "{").append("}");
		return sb.toString();
	}

	// ////////////////////////////////////////////////////////////////////
	// static utility methods
	// ////////////////////////////////////////////////////////////////////
	
	public static final class Entry<V> implements ILongToObjectMap.Entry<V>, Cloneable {
		/**
		 * Package-private so the map can rewrite the reusable instance directly.
		 */
		long key_;
		V value_;
		@Override
		public long getKey() { return key_; }
		@Override
		public V getValue() { return value_; }
		@Override
		public String toString() {	return "" + key_ + "=" + value_; }
	}
	

	/**
	 * Walks one array per level for the first lastDimensionIndex_ path indices and returns the
	 * slot chosen by the final index, or null as soon as a level is missing.
	 */
	private static Object getFromPath(final ArrayMapBase target, final int[] path, final Object[] firstDimension) {
		Object current = firstDimension;
		for (int i = 0, end=target.lastDimensionIndex_; i < end; ++i) { // recurse to last dimension
			Object next = ((Object[])current)[path[i]];
			if (next == null) {
				return null;
			}
			current = next;
		}
		return ((Object[])current)[path[target.lastDimensionIndex_]];

	}

	/**
	 * Forward-search variant: when a level is missing, every later path index is set to the
	 * largest index, dimensionSize_.size_ - 1, so the search moves past that empty subtree instead
	 * of visiting each of its slots. For example, with three levels of size 512, a missing array
	 * under path[0] turns the path into [path[0], 511, 511].
	 */
	private static Object getFromPathResettingTail(final ArrayMapBase target, final int[] path, final Object[] firstDimension) {
		int size = target.dimensionSize_.size_ - 1;
		Object current = firstDimension;
		for (int i = 0, end=target.lastDimensionIndex_; i < end; ++i) { // recurse to last dimension
			Object next = ((Object[])current)[path[i]];
			if (next == null) {
				Arrays.fill(path, i+1, path.length, size);
				return null;
			}
			current = next;
		}
		return ((Object[])current)[path[target.lastDimensionIndex_]];

	}
	
	/**
	 * Backward-search variant: a missing level sets every later index to 0, the lowest index, so
	 * decrementing moves past that empty subtree.
	 */
	private static Object getFromPathResettingToStart(final ArrayMapBase target, final int[] path, final Object[] firstDimension) {
		Object current = firstDimension;
		for (int i = 0, end=target.lastDimensionIndex_; i < end; ++i) { // recurse to last dimension
			Object next = ((Object[])current)[path[i]];
			if (next == null) {
				Arrays.fill(path, i+1, path.length, 0);
				return null;
			}
			current = next;
		}
		return ((Object[])current)[path[target.lastDimensionIndex_]];
	}	
	
	
	private static Object removeAtKey(final ArrayMapBase target, final long key,
			final Object[] firstDimension, final int[] path) {
		longKeyToPath(target, key, path);
		Object current = firstDimension;
		for (int i = 0, end=target.lastDimensionIndex_; i < end; ++i) { // recurse to last dimension
			Object next = ((Object[])current)[path[i]];
			if (next == null) {
				return null;
			}
			current = next;
		}
		final int lastIndex = path[target.lastDimensionIndex_];
		final Object old = ((Object[])current)[lastIndex];
		((Object[])current)[lastIndex] = null;
		return old;
	}

	/**
	 * Creates each missing intermediate array with createDimension on the way down, so the key's
	 * full path exists afterwards; returns the previous stored value or null.
	 */
	private static Object putAtKey(final ArrayMapBase target, final long key, final Object value,
			final Object[] firstDimension, final int[] path) {
		longKeyToPath(target, key, path);
		final ArrayMapDimensionSize size = target.dimensionSize_;
		Object current = firstDimension;
		for (int i = 0, end=target.lastDimensionIndex_; i < end; ++i) { // recurse to last dimension
			int arrayIndex = path[i];
			Object next = ((Object[])current)[arrayIndex];
			if (next == null) {
				next = createDimension(size);
				((Object[])current)[arrayIndex] = next;
			}
			current = next;
		}
		final int lastIndex = path[target.lastDimensionIndex_];
		final Object old = ((Object[])current)[lastIndex];
		((Object[])current)[lastIndex] = value;
		return old;

	}
	
	/**
	 * Steps path forward until an occupied slot is found, leaving path on that slot and returning
	 * its stored value; returns null once incrementPath reports no further path.
	 */
	private static Object nextValueFromPath(
			final ArrayMapBase target, final int[] path, final Object[] firstDimension) {
		final ArrayMapDimensionSize size = target.dimensionSize_;
		while (incrementPath(path, size.size_)) {
			Object ret = getFromPathResettingTail(target, path, firstDimension);
			if (ret != null) {
				return ret;
			}
		}
		return null;
	}

	/**
	 * Backward counterpart of nextValueFromPath, stepping with decrementPath and resetting missing
	 * levels to 0.
	 */
	private static Object previousValueFromPath(
			final ArrayMapBase target, final int[] path, final Object[] firstDimension) {
		final ArrayMapDimensionSize size = target.dimensionSize_;
		while (decrementPath(path, size.size_)) {
			Object ret = getFromPathResettingToStart(target, path, firstDimension);
			if (ret != null) {
				return ret;
			}
		}
		return null;
	}
	
	private static Object toStoredValue(final Object value) {
		if (value == null) {
			return NULL_SENTINEL;
		}
		return value;
	}
	
	@SuppressWarnings("unchecked")
	private static <V> V fromStoredValue(final Object storedValue) {
		if (storedValue == NULL_SENTINEL) {
			return null;
		}
		return (V)storedValue;
	}

}
