/*
 * Keeps long-keyed values in insertion order using three parallel structures: values holds the
 * values by position, keyIndexMap maps each key to its position, and indexEntries holds
 * keyIndexMap's own entry objects at the same positions. Because indexEntries points at the live
 * hash entries, inserting or removing at a position shifts later positions by editing those
 * entries' value_ fields in place, without rehashing. Key lookups go through keyIndexMap, whose
 * get and remove return Integer.MIN_VALUE for an absent key. Iteration, toString and the
 * getFirstEntry/getNextEntry pair use MapIterator, which walks positions and checks modCount;
 * serialization writes and rebuilds the transient structures by hand.
 */
package com.zalrizo.util.map;

import com.zalrizo.util.DefaultEqualComparator;
import com.zalrizo.util.ISizedIterator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Implements a Map from {@link Long} keys to Objects with
 * predictable iteration order based on order of key insertion.
 */
public class LongToObjectOrderedMap<V> implements ILongToObjectMap<V>, Serializable, Cloneable {
	private static final long serialVersionUID = 7969976372403215840L;

	protected static final int DEFAULT_INITIAL_CAPACITY = 11;
	protected static final float DEFAULT_LOAD_FACTOR = 0.75f;

	private transient ArrayList<V> values;
	private transient LongToIntHashMap keyIndexMap; // long key -> index in values
	private transient ArrayList<LongToIntHashMap.Entry> indexEntries; // entries of keyIndexMap, in the same order as values
	
	/**
	 * Increased by put, clear, ensureCapacity, remove(int) and add, and compared by MapIterator to
	 * detect changes during iteration.
	 */
	private transient int modCount;
	
	/**
	 * Traversal state shared by getFirstEntry and getNextEntry; null until getFirstEntry is first
	 * called.
	 */
	LongToObjectOrderedMap<V>.MapIterator longToObjectMapIterator_;

	// ---------------------

	public LongToObjectOrderedMap() {
		this(DEFAULT_INITIAL_CAPACITY);
	}

	public LongToObjectOrderedMap(final int initialCapacity) {
		this(initialCapacity, DEFAULT_LOAD_FACTOR);
	}

	public LongToObjectOrderedMap(final int initialCapacity, final float loadFactor) {
		values = new ArrayList<V>(initialCapacity);
		keyIndexMap = new LongToIntHashMap(initialCapacity, loadFactor);
		indexEntries = new ArrayList<LongToIntHashMap.Entry>(initialCapacity);
	}

	// ---------------------

	@Override
	public int size() {
		return values.size();
	}

	@Override
	public boolean isEmpty() {
		return values.isEmpty();
	}

	@Override
	public boolean containsKey(final long key) {
		return keyIndexMap.containsKey(key);
	}

	@Override
	public boolean containsValue(final Object value) {
		return values.contains(value);
	}

	@Override
	public V get(final long key) {
		int i = keyIndexMap.get(key);
		// Integer.MIN_VALUE marks an absent key; null is returned both for that case and for a key
		// stored with a null value.
		return i == Integer.MIN_VALUE ? null : values.get(i);
	}

	public V put(final long key, final V value) {
		modCount++;
		// A new key's hash entry is created with index values.size(), the position its value is
		// appended at; an existing key keeps its position and only its value is replaced.
		final int i = keyIndexMap.get(key);
		if (i == Integer.MIN_VALUE) {
			indexEntries.add(keyIndexMap.putAndReturnNewEntry(key, values.size()));
			values.add(value);
			return null;
		}
		return values.set(i, value);
	}

	public V remove(final long key) {
		int i = keyIndexMap.remove(key);
		if (i == Integer.MIN_VALUE) {
			return null;
		}
		// The entry leaves indexEntries first, so decrementIndexesFrom(i) lowers exactly the
		// entries that moved down. With keys a, b, c at 0, 1, 2, removing b leaves [a, c] and c's
		// index becomes 1.
		indexEntries.remove(i);
		decrementIndexesFrom(i);
		return values.remove(i);
	}

	public void clear() {
		modCount++;
		values.clear();
		keyIndexMap.clear();
		indexEntries.clear();
	}

	public void ensureCapacity(int minCapacity) {
		modCount++;
		values.ensureCapacity(minCapacity);
		keyIndexMap.ensureCapacity(minCapacity);
		indexEntries.ensureCapacity(minCapacity);
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}

		if (!(o instanceof LongToObjectOrderedMap<?>)) {
			return false;
		}

		LongToObjectOrderedMap<?> that = (LongToObjectOrderedMap<?>)o;
		int size = size();
		// Equal only when values match in order and keys match position by position, so the same
		// pairs in a different order are not equal.
		boolean equal = (size == that.size() && values.equals(that.values));

		for (int i = 0; equal && i < size; ++i) {
			LongToIntHashMap.Entry thisEntry = indexEntries.get(i);
			LongToIntHashMap.Entry otherEntry =  that.indexEntries.get(i);
			equal = thisEntry.key_ == otherEntry.key_;
		}

		return equal;
	}

	@Override
	public int hashCode() {
		// Size alone is a consistent hash, because equal maps always have equal sizes.
		return size();
	}

	@Override
	public Object clone() {
		try {
			@SuppressWarnings("unchecked")
			LongToObjectOrderedMap<V> that = (LongToObjectOrderedMap<V>)super.clone();
			// Shallow list copy, so both maps share the value objects.
			that.values = (ArrayList<V>)values.clone();
			int size = values.size();
			// Sized to at least DEFAULT_INITIAL_CAPACITY and refilled below with each key at
			// positions 0 to size-1.
			that.keyIndexMap = new LongToIntHashMap(Math.max(size, DEFAULT_INITIAL_CAPACITY));
			// The clone gets its own hash entries, so index shifts in one map never touch the
			// other's entries.
			that.indexEntries = new ArrayList<LongToIntHashMap.Entry>(size);
			for (int i = 0; i < size; ++i) {
				that.indexEntries.add(that.keyIndexMap.putAndReturnNewEntry(indexEntries.get(i).key_, i));
			}
			that.modCount = 0;
			return that;
		}
		catch (CloneNotSupportedException cloneNotSupportedException) {
			// this should never happen
			throw (InternalError)new InternalError(cloneNotSupportedException.getMessage()).initCause(cloneNotSupportedException);
		}
	}

	/**
	 * Removes by position: the key is read from the hash entry at that index, then later positions
	 * shift down as in remove(long).
	 */
	public Object remove(int index) {
		modCount++;
		LongToIntHashMap.Entry e = indexEntries.remove(index);
		keyIndexMap.remove(e.key_);
		decrementIndexesFrom(index);
		return values.remove(index);
	}

	public V get(int index) {
		return values.get(index);
	}

	public long getKey(int index) {
		return indexEntries.get(index).key_;
	}

	public int indexOfKey(long key) {
		return keyIndexMap.get(key);
	}
	
	public boolean add(long key, V value) {
		return add(size(), key, value);
	}

	public boolean add(int index, long key, V value) {
		// An existing key is left untouched and false is returned; unlike put, add never replaces
		// a value.
		if (keyIndexMap.containsKey(key)) {
		    return false;
		}
		// values.add runs first, so an index outside 0..size() throws IndexOutOfBoundsException
		// before keyIndexMap or indexEntries change.
		values.add(index, value);
		indexEntries.add(index, keyIndexMap.putAndReturnNewEntry(key, index));
		int iMax = indexEntries.size();
		// Entries after the insertion point move up one position; inserting x at 1 into [a, b]
		// gives [a, x, b], and b's index goes from 1 to 2.
		for (int i = index + 1; i < iMax; ++i) {
			LongToIntHashMap.Entry e = indexEntries.get(i);
			e.value_++;
		}
		modCount++;
		return true;
	}

	public Iterator keyIterator() {
		return new MapIterator(MapIterator.KEYS);
	}

	public Object[] keyArray() {
		// Taken from keyIndexMap's key set rather than indexEntries, so the order is that set's
		// and not necessarily insertion order.
		return keyIndexMap.keySet().toArray();
	}

	public Object[] keyArray(Object[] oneSidedArray) {
		return keyIndexMap.keySet().toArray(oneSidedArray);
	}

	public ISizedIterator<V> valueIterator() {
		return new MapIterator(MapIterator.VALUES);
	}

	public Object[] valueArray() {
		return values.toArray();
	}


	public <T> T[] valueArray(T[] oneSidedArray) {
		return values.toArray(oneSidedArray);
	}
	
	@Override
	public String toString() {
		StringBuffer _sb = new StringBuffer();
		_sb.append("{");
		Iterator<Entry<V>> _it = new MapIterator(MapIterator.ENTRIES);
		boolean _bHasNext = _it.hasNext();
		while (_bHasNext) {
			Entry<V> _ent =  _it.next();
			_sb.append(_ent.toString());
			_bHasNext = _it.hasNext();
			if (_bHasNext) {
				_sb.append(", ");
			}
		}
		_sb.append("}");
		return _sb.toString();
	}
	


	/**
	 * Writes the size followed by each key and value in order.
	 */
	private void writeObject(final java.io.ObjectOutputStream stream) throws IOException {
		final int size = size();
		stream.writeInt(size);
		// All fields are transient, so these pairs are the whole serialized state, written in
		// position order.
		for (int i = 0; i < size; ++i) {
			stream.writeLong(getKey(i));
			stream.writeObject(get(i));
		}
	}

	private void readObject(java.io.ObjectInputStream stream) throws IOException, ClassNotFoundException {
		int size = stream.readInt();

		// The transient structures are rebuilt first; replaying the pairs through put in written
		// order restores each position.
		values = new ArrayList<V>(size);
		keyIndexMap = new LongToIntHashMap(size);
		indexEntries = new ArrayList<LongToIntHashMap.Entry>(size);

		for (int i = 0; i < size; ++i) {
			put(stream.readLong(), (V)stream.readObject());
		}
	}

	/**
	 * Lowers the stored index of every entry from fromIndex on by one; callers remove the entry at
	 * fromIndex from indexEntries first.
	 */
	private void decrementIndexesFrom(int fromIndex) {
		int iMax = indexEntries.size();
		for (int i = fromIndex; i < iMax; ++i) {
			LongToIntHashMap.Entry e = indexEntries.get(i);
			e.value_--;
		}
	}

	/**
	 * Walks positions 0 to size()-1; type_ chooses whether next returns a new Entry, a boxed key
	 * or a value.
	 */
	private class MapIterator implements ISizedIterator {
		static final int ENTRIES = 1;
		static final int KEYS = 2;
		static final int VALUES = 3;

		int index_ = 0;

		private int expectedModCount;

		int type_;

		MapIterator(int type) {
			type_ = type;
			expectedModCount = modCount;
		}

		@Override
		public boolean hasNext() {
			return index_ < size();
		}

		@Override
		public Object next() {
			// Any change made outside this iterator since it was created throws here.
			if (modCount != expectedModCount) {
				throw new ConcurrentModificationException();
			}
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			Object ret;
			switch (type_) {
				case ENTRIES:
					// Each entry is a new object, so entries already returned stay valid after
					// further next calls.
					ret = new Entry<V>(indexEntries.get(index_).key_, values.get(index_));
					break;
				case KEYS:
					ret = indexEntries.get(index_).key_;
					break;
				case VALUES:
					ret = values.get(index_);
					break;
				default:
					throw new IllegalStateException("Illegal iterator type " + type_);
			}
			index_++;
			return ret;
		}

		@Override
		public void remove() {
			if (index_ == 0) {
				throw new IllegalStateException();
			}
			if (modCount != expectedModCount) {
				throw new ConcurrentModificationException();
			}
			// Raised in step with the modCount++ inside remove(int), so this iterator stays usable
			// after its own removal; index_ steps back to the removed position, where the
			// following element now sits.
			expectedModCount++;
			LongToObjectOrderedMap.this.remove(--index_);
		}

		@Override
		public int size() {
			return LongToObjectOrderedMap.this.size();
		}

	}

	static class Entry<V> implements ILongToObjectMap.Entry<V> {
		private V value;
		private Long key;

		@SuppressWarnings("rawtypes")
		private DefaultEqualComparator keyComparator = DefaultEqualComparator.getInstance();

		public Entry(final Long key, final V value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public long getKey() {
			return key;
		}

		@Override
		public V getValue() {
			return value;
		}

		public V setValue(final V value) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}

			if (!(o instanceof Entry<?>)) {
				return false;
			}

			Entry<?> that = (Entry<?>)o;
			return this.keyComparator.isEqual(this.key, that.key) && this.keyComparator.isEqual(this.value, that.value);
		}

		@Override
		public int hashCode() {
			// A null key or value contributes 13 or 17 respectively to the XOR.
			return ((key != null) ? key.hashCode() : 13) ^ ((value != null) ? value.hashCode() : 17);
		}

		@Override
		public String toString() {
			return key + "=" + value;
		}

	}

	@Override
	public ILongToObjectMap.Entry<V> getEntry(final long key) {
		// Always returns an entry, even for an absent key, whose value is then null.
		return new Entry<V>(key, get(key));
	}

	@Override
	public LongToObjectOrderedMap.Entry<V> getFirstEntry() {
		// Starts a fresh entry iterator and stores it for getNextEntry to continue, so
		// getFirstEntry must be called before getNextEntry.
		longToObjectMapIterator_ = new MapIterator(MapIterator.ENTRIES);
		return longToObjectMapIterator_.hasNext() ? (Entry<V>) longToObjectMapIterator_.next() : null;
	}

	@Override
	public ILongToObjectMap.Entry<V> getNextEntry() {
		return longToObjectMapIterator_.hasNext() ? (Entry<V>) longToObjectMapIterator_.next() : null;
	}

	public Iterable<V> getValueIterable() {
		// Returns the backing value list itself, in insertion order, not a copy.
		return values;
	}
	

}
