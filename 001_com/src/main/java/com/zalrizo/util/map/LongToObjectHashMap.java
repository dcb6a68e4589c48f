/*
 * Stores object values under primitive long keys in a chained hash table, with AbstractHashMap
 * holding the table array, size, threshold and modification counter. This class supplies the
 * long-specific hashing, lookup, insertion, removal, resize transfer, serialization and view
 * iterators. Every lookup follows one path: fold the key into an int hash, pick a bucket from the
 * table length, then walk the nextEntry chain comparing the stored hash and the key. New entries
 * are pushed onto the head of their bucket, and removals pass the previous and next links found
 * during the walk to removeEntry. A shared empty instance and two timing benchmarks against
 * java.util.HashMap complete the file.
 */
package com.zalrizo.util.map;

import com.zalrizo.util.ArrayUtilityFunctions;
import com.zalrizo.util.ILongIterator;
import com.zalrizo.util.iterator.IteratorUtils;
import com.zalrizo.util.UserPreferences;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * A hash map from primitive long keys to object values. This implementation
 * isn't synchronized.
 */
public class LongToObjectHashMap<V> extends AbstractHashMap<LongToObjectHashMap.Entry<V>, Long, V> implements IMutableLongToObjectMap<V> {

	/**
	 * Shared instance whose three put methods throw UnsupportedOperationException and whose
	 * queries answer as empty; readResolve keeps it a single instance across serialization.
	 */
	public static final LongToObjectHashMap<Object> EMPTY_MAP = new EmptyMap();

	public static <T> LongToObjectHashMap<T> empty() {
		// The unchecked cast hands the one EMPTY_MAP to callers of any value type; its get returns
		// null and its puts throw, so no value of the wrong type can come out of it.
		return (LongToObjectHashMap<T>) EMPTY_MAP;
	}

	private static final long serialVersionUID = 9147872513656588371L;

	/**
	 * Constructs a new HashMap with the specified initial capacity and load factor.
	 * 
	 * @param initialCapacity
	 *            the initial capacity.
	 * @param loadFactor
	 *            the load factor.
	 */
	public LongToObjectHashMap(final int initialCapacity, final float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	/**
	 * Constructs an new, empty HashMap with the specified initial capacity and default load factor.
	 * 
	 * @param initialCapacity
	 *            the initial capacity of the HashMap.
	 */
	public LongToObjectHashMap(final int initialCapacity) {
		this(initialCapacity, DEFAULT_LOAD_FACTOR);
	}

	/**
	 * Constructs an new, empty HashMap with default initial capacity (11) and load factor (0.75).
	 */
	public LongToObjectHashMap() {
		this(DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR);
	}

	/**
	 * Constructs a new LongToObjectHashMap<V> with the same mappings as the specified map.
	 * 
	 * @param t
	 *            the map whose mappings are to be placed in this map.
	 */
	public LongToObjectHashMap(final LongToObjectHashMap<V> t) {
		super(t);
	}

	// -------------- ILongToObjectMap<V> methods -------------------- //

	public void put(final ILongToObjectMap<V> map) {
		final int size = map.size();
		// A zero-size source leaves this map untouched. Otherwise capacity for the source's entry
		// count is requested before copying, and each pair goes through put(long, V), so keys
		// already present here take the source's value.
		if (size > 0) {
			ensureCapacity(size);
			// The source is walked with its own getFirstEntry/getNextEntry cursor rather than with
			// an iterator object.
			for (ILongToObjectMap.Entry<V> entry = map.getFirstEntry(); entry != null; entry = map.getNextEntry()) {
				put(entry.getKey(), entry.getValue());
			}
		}
	}

	public V put(final long key, final V value) {
		// Storing the map inside itself is refused; the check is by identity, so an equal but
		// distinct map is accepted.
		if (value == this) {
			throw new IllegalArgumentException("Can't map 'long' to this LongToObjectHashMap.");
		}
		// hash the key
		final int hash = computeHash(key);
		// index the entry table to find right bucket
		final int index = indexFor(hash, ((Entry[]) table_).length);
		// make sure the entry doesn't already exist
		Entry<V> currentEntry = ((Entry[]) table_)[index];
		// Bucket scan: the cached hash is compared first as a cheap filter, then the key itself,
		// because distinct keys can share a hash (0 and -1 both hash to 0).
		while (currentEntry != null) {
			if (currentEntry.hash_ == hash && currentEntry.key == key) {
				// replace the value of the existing entry
				final V oldEntryValue = currentEntry.value;
				// Replacing a value leaves the chain shape unchanged, so modCount_ is left alone;
				// the previous value, possibly null, is returned.
				currentEntry.value = value;
				return oldEntryValue;
			}
			currentEntry = currentEntry.nextEntry;
		}
		// Only a new key counts as a structural change; the new entry is linked in front of the
		// current bucket head and handed to addEntry with its bucket index.
		modCount_++;
		// add new entry to the head of the list
		final Entry<V> headEntry = ((Entry[]) table_)[index];
		addEntry(createLongToObjectEntry(hash, key, value, headEntry), index);
		// null marks a new key here, but the replace branch also returns null when the old value
		// was null, so callers can't tell the two cases apart by the result.
		return null;
	}

	public V remove(final long key) {
		// null comes back both for an absent key and for a key that was mapped to null.
		final Entry<V> entry = removeByKey(key);
		return entry == null ? null : entry.value;
	}

	public long getAnyKey() {
		// Throws IllegalStateException when getAnyEntry finds nothing, so callers should check
		// isEmpty first; which key comes back depends on getAnyEntry.
		final Entry anyEntry = getAnyEntry();
		if (anyEntry == null) {
			throw new IllegalStateException("LongToObjectHashMap is empty.");
		}
		return anyEntry.getKey();
	}

	public V getAnyValue() {
		final Entry anyEntry = getAnyEntry();
		if (anyEntry == null) {
			throw new IllegalStateException("LongToObjectHashMap is empty.");
		}
		return (V) anyEntry.getValue();
	}

	public V get(final long key) {
		// Same bucket walk as put. A null result can mean either no mapping or a null value;
		// containsKey tells these apart.
		final int hash = computeHash(key);
		final int index = indexFor(hash, ((Entry[]) table_).length);
		Entry<V> currentEntry = ((Entry[]) table_)[index];
		while (currentEntry != null) {
			if (currentEntry.hash_ == hash && currentEntry.key == key) {
				return currentEntry.value;
			}
			currentEntry = currentEntry.nextEntry;
		}
		return null;
	}

	public boolean containsKey(final long key) {
		final int hash = computeHash(key);
		final int index = indexFor(hash, ((Entry[]) table_).length);
		Entry<V> currentEntry = ((Entry[]) table_)[index];
		while (currentEntry != null) {
			if (currentEntry.hash_ == hash && currentEntry.key == key) {
				return true;
			}
			currentEntry = currentEntry.nextEntry;
		}
		return false;
	}

	public boolean containsValue(final Object value) {
		// A null argument can't be asked to equals anything, so that case is answered by a
		// separate scan for entries holding null.
		if (value == null) {
			return hasNullValue();
		}
		final Entry[] currentTable = (Entry[]) table_;
		// Scans every bucket of the table, so cost grows with capacity plus size rather than with
		// where the match sits.
		for (int i = 0; i < currentTable.length; i++) {
			Entry<V> currentEntry = currentTable[i];
			while (currentEntry != null) {
				if (value.equals(currentEntry.value)) {
					return true;
				}
				currentEntry = currentEntry.nextEntry;
			}
		}
		return false;
	}

	/**
	 * Returns the live chain entry, not a copy: setValue on it changes this map directly.
	 */
	public Entry<V> getEntry(final long key) {
		final int hash = computeHash(key);
		final int index = indexFor(hash, ((Entry[]) table_).length);
		Entry<V> currentEntry = ((Entry[]) table_)[index];
		while (currentEntry != null) {
			if (currentEntry.hash_ == hash && currentEntry.key == key) {
				return currentEntry;
			}
			currentEntry = currentEntry.nextEntry;
		}
		return null;
	}

	public ILongIterator longKeyIterator() {
		return createLongKeyIterator();
	}

	public long[] longKeyArray() {
		// The array is sized from size() and filled in the key iterator's order, so keys are not
		// sorted.
		final long[] a = new long[size()];
		final ILongIterator iterator = longKeyIterator();
		int j = 0;
		while (iterator.hasNext()) {
			a[j++] = iterator.next();
		}
		return a;
	}

	public boolean equals(final Object object2) {
		if (object2 == this) {
			return true;
		}
		// Only other LongToObjectHashMap instances can be equal, so a java.util.Map holding the
		// same boxed pairs compares false.
		if (!(object2 instanceof LongToObjectHashMap)) {
			return false;
		}
		final LongToObjectHashMap h = (LongToObjectHashMap) object2;
		if (h.size() != size()) {
			return false;
		}
		try {
			for (final AbstractHashMap.Entry<Long, V> entry : entrySet()) {
				final Entry<V> e = (Entry<V>) entry;
				final long key = e.key;
				final V value = e.value;
				// For a null value, get alone can't tell absent from mapped-to-null, so
				// containsKey confirms the key is really present in the other map.
				if (value == null) {
					if (h.get(key) == null && h.containsKey(key)) {
						continue;
					}
					return false;
				}
				else if (!value.equals(h.get(key))) {
					return false;
				}
			}
		}
		catch (final ClassCastException unused) {
			// A value whose equals throws ClassCastException or NullPointerException makes the
			// maps unequal instead of letting the exception escape.
			return false;
		}
		catch (final NullPointerException unused) {
			return false;
		}
		return true;
	}

	protected void put(final Entry<V> entry) {
		// Copies key and value into an entry owned by this map instead of linking the passed
		// entry.
		put(entry.key, entry.value);
	}

	protected void putAllForCreate(final AbstractHashMap t) {
		// Only LongToObjectHashMap sources are copied; any other AbstractHashMap adds nothing.
		// Pairs go through putOrUpdate, so there is no modCount_ change and no self-map check.
		if (t instanceof LongToObjectHashMap) {
			for (final Object o : ((LongToObjectHashMap) t).entrySet()) {
				final LongToObjectHashMap.Entry entry = (LongToObjectHashMap.Entry) o;
				putOrUpdate(entry.key, (V) entry.value);
			}
		}
	}

	protected Entry<V>[] createEntryTable(final int size) {
		return new Entry[size];
	}

	protected void transfer(final Entry<V>[] newTable) {
		// Each entry keeps its cached hash_, so keys are not rehashed; only the bucket index is
		// recomputed for the new length.
		final int newCapacity = newTable.length;
		for (int j = 0; j < ((Entry[]) table_).length; j++) {
			Entry<V> e = ((Entry[]) table_)[j];
			if (e != null) {
				((Entry[]) table_)[j] = null;
				// Old slots are nulled while their chains are pushed head-first into the new
				// table, which reverses entries that land in the same new bucket. Example: chain A
				// then B, both moving to bucket 3, ends as B then A.
				do {
					final Entry<V> next = e.nextEntry;
					int i = indexFor(e.hash_, newCapacity);
					e.nextEntry = newTable[i];
					newTable[i] = e;
					e = next;
				}
				while (e != null);
			}
		}
	}

	protected void writeEntry(final Entry<V> entry, final ObjectOutputStream s) throws IOException {
		// Writes the key as a raw long and then the value as an object; readEntry must read them
		// back in exactly this order.
		s.writeLong(entry.key);
		s.writeObject(entry.value);
	}

	protected void readEntry(final ObjectInputStream s) throws IOException, ClassNotFoundException {
		// Rebuilds each pair through putOrUpdate, which links it without touching modCount_; a
		// duplicate key in the stream keeps the last value read.
		putOrUpdate(s.readLong(), (V) s.readObject());
	}

	// -------------- Factory AbstractHashMap methods ---------------- //

	protected Set createKeySet() {
		// Each factory returns a view or iterator from a non-static inner class, bound to this
		// instance through the enclosing-instance reference.
		return new LongKeySet();
	}

	protected Iterator createKeyIterator() {
		return new LongKeyIterator();
	}

	protected Collection createValueCollection() {
		return new ObjValues();
	}

	protected Iterator createValueIterator() {
		return new ObjValueIterator();
	}

	protected Set createEntrySet() {
		return new EntrySet();
	}

	protected Iterator createEntryIterator() {
		return new EntryIterator();
	}

	// ---------------- Hash iterator methods ---------------- //

	protected ILongIterator createLongKeyIterator() {
		// Yields primitive longs, avoiding the per-key boxing that LongKeyIterator does.
		return new LongIntKeyIterator();
	}

	// ---------------- Private methods ---------------- //

	private void putOrUpdate(final long key, final V value) {
		// hash the key
		final int hash = computeHash(key);
		// index the entry table to find the right bucket
		final int index = indexFor(hash, ((Entry[]) table_).length);
		// make sure the entry doesn't already exist
		Entry<V> currentEntry = ((Entry[]) table_)[index];
		// Same replace-or-insert logic as put(long, V), but without the self-reference check,
		// without bumping modCount_, and with createEntry instead of addEntry; the copy and
		// deserialization paths use it.
		while (currentEntry != null) {
			if (currentEntry.hash_ == hash && currentEntry.key == key) {
				// replace the value of the existing entry
				currentEntry.value = value;
				return;
			}
			currentEntry = currentEntry.nextEntry;
		}
		// create new entry
		final Entry<V> headEntry = ((Entry[]) table_)[index];
		createEntry(createLongToObjectEntry(hash, key, value, headEntry), index);
	}

	private Entry<V> removeByKey(final long key) {
		Entry<V> entry = null;
		final int hash = computeHash(key);
		final int index = indexFor(hash, ((Entry[]) table_).length);
		// previousEntry starts equal to the head, so on a head match previous and current are the
		// same entry when passed to removeEntry. The result is the entry removeEntry returns, or
		// null when the key is absent.
		Entry<V> previousEntry = ((Entry[]) table_)[index];
		Entry<V> currentEntry = previousEntry;
		while (currentEntry != null) {
			final Entry<V> nextEntry = currentEntry.nextEntry;
			if (currentEntry.hash_ == hash && currentEntry.key == key) {
				entry = removeEntry(currentEntry, index, previousEntry, nextEntry);
				break;
			}
			previousEntry = currentEntry;
			currentEntry = nextEntry;
		}
		return entry;
	}

	private Entry removeMatchingEntry(final Object entry) {
		Entry<V> matchingEntry = null;
		// Removes only when both key and value match under Entry.equals, so an entry with the
		// right key but another value stays; a non-Entry argument gives null.
		if (entry instanceof Entry) {
			final Entry<V> o = (Entry<V>) entry;
			final int hash = computeHash(o.key);
			final int index = indexFor(hash, ((Entry[]) table_).length);
			Entry<V> previousEntry = ((Entry[]) table_)[index];
			Entry<V> currentEntry = previousEntry;
			while (currentEntry != null) {
				final Entry<V> nextEntry = currentEntry.nextEntry;
				if (currentEntry.hash_ == hash && currentEntry.equals(o)) {
					matchingEntry = removeEntry(currentEntry, index, previousEntry, nextEntry);
					break;
				}
				previousEntry = currentEntry;
				currentEntry = nextEntry;
			}
		}
		return matchingEntry;
	}

	private boolean hasNullValue() {
		final Entry[] currentTable = (Entry[]) table_;
		// Full-table scan, called by containsValue only for a null argument.
		for (int i = 0; i < currentTable.length; i++) {
			Entry<V> currentEntry = currentTable[i];
			while (currentEntry != null) {
				if (currentEntry.value == null) {
					return true;
				}
				currentEntry = currentEntry.nextEntry;
			}
		}
		return false;
	}

	// ---------------- Operations ---------------- //

	protected Entry<V> createLongToObjectEntry(final int hash, final long key, final V value, final Entry<V> next) {
		// Subclasses can override this to supply their own entry; the new entry points at the old
		// head, which is what makes insertion head-first.
		return new Entry<V>(hash, key, value, next);
	}

	private static int computeHash(final long key) {
		// Folds the high 32 bits into the low 32 by XOR and keeps the low 32. Example: key
		// 0x1_0000_0002 gives 0x1_0000_0003, so the hash is 3. The shift is arithmetic, so
		// negative keys fold in sign bits: -1 becomes 0.
		return (int) (key ^ (key >> 32));
	}

	// ---------------- Entry ---------------- //

	public static class Entry<V> extends AbstractHashMap.Entry<Long, V> implements ILongToObjectMap.Entry<V> {

		/**
		 * Key stored unboxed; callers in this class pass computeHash(key) as the hash, so hash_ is
		 * always the cached hash of this key.
		 */
		private long key;

		private V value;

		/**
		 * Link to the next entry in the same bucket, null at the chain end; transfer and setNext
		 * rewrite it.
		 */
		private Entry<V> nextEntry;

		private Entry(final int hash, final long key, final V value, final Entry<V> next) {
			super(hash);
			this.value = value;
			this.key = key;
			nextEntry = next;
		}

		protected Object clone() {
			// Copies the rest of the chain recursively, one call per entry; the value reference is
			// shared, not copied.
			return new Entry<V>(hash_, key, value, (nextEntry == null ? null : (Entry<V>) nextEntry.clone()));
		}

		public long getKey() {
			return key;
		}

		public V getValue() {
			return value;
		}

		public V setValue(final V value) {
			final V oldValue = this.value;
			this.value = value;
			return oldValue;
		}

		/**
		 * Compares key and value but not hash_, which follows from the key; values match when both
		 * are null or when equals says so.
		 */
		public boolean equals(final Object object2) {
			if (!(object2 instanceof Entry)) {
				return false;
			}
			final Entry object2Entry = (Entry) object2;
			if (key != object2Entry.key) {
				return false;
			}
			final Object object1Value = value;
			final Object object2Value = object2Entry.value;
			return ((object1Value == object2Value)
					|| ((object1Value != null) && object1Value.equals(object2Value)));
		}

		public String toString() {
			return key + "=" + value;
		}

		public int hashCode() {
			// XOR of the cached key hash and the value's hash, with a null value contributing 0.
			return hash_
					^ ((value == null) ? 0 : value.hashCode());
		}

		/**
		 * next and setNext let AbstractHashMap walk and relink chains without knowing this
		 * concrete entry type.
		 */
		protected AbstractHashMap.Entry<Long, V> next() {
			return nextEntry;
		}

		protected void setNext(final AbstractHashMap.Entry<Long, V> abstractHashMapEntry) {
			nextEntry = (Entry) abstractHashMapEntry;
		}

	}

	// ---------------- EmptyMap ---------------- //

	private static final class EmptyMap extends LongToObjectHashMap<Object> {

		private static final long serialVersionUID = -713696854165294992L;

		/**
		 * A zero-length table with a zero threshold; the lookups overridden below answer without
		 * indexing it.
		 */
		EmptyMap() {
			threshold_ = 0;
			table_ = createEntryTable(0);
		}

		@Override
		public Object clone() {
			// Returning itself keeps clones of the empty map to one instance.
			return this;
		}

		@Override
		public boolean containsKey(final long key) {
			return false;
		}

		@Override
		public boolean containsValue(final Object value) {
			return false;
		}

		@Override
		public Set entrySet() {
			return Collections.EMPTY_SET;
		}

		@Override
		public boolean equals(final Object o) {
			// Equality is by identity, so an ordinary map with no entries is not equal to this
			// one.
			return this == o;
		}

		@Override
		public Object get(final long key) {
			return null;
		}

		@Override
		public long getAnyKey() {
			throw new IllegalStateException("LongToObjectHashMap is empty.");
		}

		@Override
		public Object getAnyValue() {
			throw new IllegalStateException("LongToObjectHashMap is empty.");
		}

		@Override
		public Entry getEntry(final long key) {
			return null;
		}

		@Override
		public Iterator getFastEntryIterator() {
			return IteratorUtils.emptyIterator();
		}

		@Override
		public boolean isEmpty() {
			return true;
		}

		@Override
		public Set keySet() {
			return Collections.emptySet();
		}

		@Override
		public long[] longKeyArray() {
			return ArrayUtilityFunctions.EMPTY_LONG_ARRAY;
		}

		public ILongIterator longKeyIterator() {
			return IteratorUtils.EMPTY_LONG_ITERATOR;
		}

		@Override
		public Object remove(final long key) {
			return null;
		}

		@Override
		public int size() {
			return 0;
		}

		@Override
		public Collection values() {
			return Collections.emptyList();
		}

		/**
		 * clear and ensureCapacity do nothing, since there is nothing to drop and every put form
		 * throws.
		 */
		@Override
		public void clear() {
		}

		@Override
		public void ensureCapacity(final int c) {
		}

		@Override
		public Entry getAnyEntry() {
			return null;
		}

		@Override
		public Entry getFirstEntry() {
			return null;
		}

		@Override
		public Entry getNextEntry() {
			return null;
		}

		@Override
		public int hashCode() {
			return 7;
		}

		@Override
		public void put(final ILongToObjectMap newMap) {
			// All three put forms throw, keeping the shared instance empty.
			throw new UnsupportedOperationException();
		}

		@Override
		public Object put(final long key, final Object value) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void putAll(final AbstractHashMap m) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected Entry removeEntry(final Entry e, final int index, final Entry previous, final Entry next) {
			// Removal through the superclass path removes nothing and returns null.
			return null;
		}

		@Override
		public String toString() {
			return "{}";
		}

		private Object readResolve() {
			// Deserialization yields the shared EMPTY_MAP instead of a second empty instance, so
			// the identity-based equals keeps working.
			return EMPTY_MAP;
		}

	}

	// ---------------- ObjValueIterator ---------------- //

	class ObjValueIterator extends LongHashIterator implements Iterator {

		public Object next() {
			// The iterators below reuse LongHashIterator's traversal and differ only in what
			// next() takes from the entry.
			return ((Entry) nextEntry()).value;
		}

	}

	// ---------------- LongKeyIterator ---------------- //

	class LongKeyIterator extends LongHashIterator implements Iterator {

		public Object next() {
			// Boxes the key, because java.util.Iterator must return an Object.
			return new Long(((Entry) nextEntry()).key);
		}

	}

	// ---------------- LongIntKeyIterator ---------------- //

	class LongIntKeyIterator extends LongHashIterator implements ILongIterator {

		public long next() {
			return ((Entry) nextEntry()).key;
		}

	}

	// ---------------- LongHashIterator ---------------- //

	class LongHashIterator extends AbstractHashMap.HashIterator {

		public void remove() {
			// remove needs a prior next() and no outside structural change since this iterator
			// last synced.
			if (getCurrentEntry() == null) {
				throw new IllegalStateException();
			}
			if (modCount_ != expectedModCount_) {
				throw new ConcurrentModificationException();
			}
			final Entry<V> currentEntry = (Entry<V>) getCurrentEntry();
			final long key = currentEntry.key;
			// The current entry is cleared first, so a second remove() throws; removal goes by
			// key, and expectedModCount_ is resynced afterwards so this iterator's own change
			// isn't reported as concurrent.
			setCurrentEntry(null);
			removeByKey(key);
			expectedModCount_ = modCount_;
		}

	}

	// ---------------- EntryIterator ---------------- //

	class EntryIterator extends LongHashIterator implements Iterator {

		public Object next() {
			return nextEntry();
		}

	}

	// ---------------- LongKeySet ---------------- //

	class LongKeySet extends AbstractHashMap.KeySet {

		public boolean contains(final Object key) {
			// Any Number is accepted and narrowed by longValue(), so Integer 5 and Long 5 find the
			// same key, and Double 5.7 looks up key 5.
			if (key instanceof Number) {
				return containsKey(((Number) key).longValue());
			}
			return false;
		}

		public boolean remove(final Object key) {
			if (key instanceof Number) {
				// Same Number narrowing as contains; true only when removeByKey actually removed
				// an entry.
				return LongToObjectHashMap.this.removeByKey(((Number) key).longValue()) != null;
			}
			else {
				return false;
			}
		}

	}

	// ---------------- ObjValues ---------------- //

	class ObjValues extends AbstractHashMap.Values {

		public boolean contains(final Object value) {
			// Delegates to containsValue, so a null argument goes to the null-value scan.
			return containsValue(value);
		}

	}

	// ---------------- EntrySet ---------------- //

	class EntrySet extends AbstractHashMap.EntrySet {

		public boolean contains(Object object) {
			if (!(object instanceof Entry)) {
				return false;
			}
			final Entry<V> o = (Entry<V>) object;
			// Looks up by the probe's key, then requires the stored entry to equal the probe in
			// both key and value.
			final Entry<V> entry = LongToObjectHashMap.this.getEntry(o.key);
			return entry != null && entry.equals(o);
		}

		public boolean remove(final Object object) {
			// Same key-and-value rule as contains, applied through removeMatchingEntry.
			return removeMatchingEntry(object) != null;
		}

	}

	protected String getBucketsFillingState() {
		// Lists each bucket's chain length, comma-separated in table order; a four-bucket table
		// with two entries in bucket 1 and one in bucket 3 yields 0,2,0,1.
		final StringBuffer bucketsFillingState = new StringBuffer();
		for (int bucket = 0; bucket < ((Entry[]) table_).length; bucket++) {
			final Entry aBucket = ((Entry[]) table_)[bucket];
			Entry bucketEntry = aBucket;
			int bucketNumber = 0;
			while (bucketEntry != null) {
				bucketEntry = bucketEntry.nextEntry;
				bucketNumber++;
			}
			bucketsFillingState.append(bucketNumber);
			if (bucket < ((Entry[]) table_).length - 1) {
				bucketsFillingState.append(",");
			}
		}
		return bucketsFillingState.toString();
	}

	protected String getStateString() {
		// Diagnostic summary of size, threshold, load factor, table length, per-bucket chain
		// lengths and the toString content.
		final StringBuffer state = new StringBuffer();
		state.append("size: ").append(size_).append(",");
		state.append("threshold: ").append(threshold_).append(",");
		state.append("loadFactor: ").append(loadFactor_).append(",");
		state.append("buckets number [").append(((Entry[]) table_).length).append("],");
		state.append("buckets length [").append(getBucketsFillingState()).append("],");
		state.append("content: ").append(toString());

		return state.toString();
	}

	public static void main(final String[] arg) {
		// Runs the same timed sequence on this map and then on java.util.HashMap, with a full
		// garbage collection before each; a dummy preferences entry is stored and read before any
		// timing starts.
		boolean printDetailed = false;
		// timeMultiplier scales every loop count; at 500 the put phase does 2,500,000 puts.
		int timeMultiplier = 500;

		UserPreferences.getInstance().put("dummykey", "dummy string");
		UserPreferences.getInstance().get("dummykey");

		UtilityFunctions.runFullGarbageCollection();
		System.out.println(">>>>>>>> LongTest");
		runLongMapBenchmark(printDetailed, timeMultiplier);

		UtilityFunctions.runFullGarbageCollection();
		System.out.println("\n\n>>>>>>>> hashMapTest");
		runHashMapBenchmark(printDetailed, timeMultiplier);
	}

	private static void runLongMapBenchmark(final boolean printDetailed, final int timeMultiplier) {
		long totalTime = 0;
		long startTime = System.currentTimeMillis();

		LongToObjectHashMap intObjMap = new LongToObjectHashMap();
		// Keys come from Math.round over [0, 10*timeMultiplier], so at 500 there are at most 5001
		// distinct keys and most of the 2,500,000 puts replace an existing value.
		for (int i = 0; i < 5000 * timeMultiplier; i++) {
			intObjMap.put(Math.round(Math.random() * 10 * timeMultiplier), new Integer((int) Math
					.round(Math.random() * i * 1000)));
		}
		// Each phase is timed from the previous checkpoint to now and added into totalTime.
		long spentTime = System.currentTimeMillis() - startTime;
		long checkpointTime = System.currentTimeMillis();
		totalTime += spentTime;
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (put) = " + spentTime);

		for (int i = 0; i < 5000 * timeMultiplier; i++) {
			intObjMap.get(Math.round(Math.random() * 10 * timeMultiplier));
		}
		spentTime = System.currentTimeMillis() - checkpointTime;
		totalTime += spentTime;
		checkpointTime = System.currentTimeMillis();
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (get) = " + spentTime);

		if (printDetailed) {
			System.out.println("keys = " + intObjMap.keySet());
		}
		if (printDetailed) {
			System.out.println("values = " + intObjMap.values());
		}
		if (printDetailed) {
			System.out.println("entrySet = " + intObjMap.entrySet());
		}
		if (printDetailed) {
			System.out.println("map = " + intObjMap);
		}

		// The clone is taken once and then re-cloned timeMultiplier times, each copy replacing
		// intObjMap.
		LongToObjectHashMap clone = (LongToObjectHashMap) intObjMap.clone();
		for (int i = 0; i < 1 * timeMultiplier; i++) {
			intObjMap = (LongToObjectHashMap) clone.clone();
		}
		spentTime = System.currentTimeMillis() - checkpointTime;
		totalTime += spentTime;
		checkpointTime = System.currentTimeMillis();
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (clone) = " + spentTime);

		if (printDetailed) {
			System.out.println("clone = " + clone);
		}

		LongToObjectHashMap clearCheck = (LongToObjectHashMap) intObjMap.clone();
		// Each round empties intObjMap and refills it from the clone, timing clear and putAll
		// together.
		for (int i = 0; i < 1 * timeMultiplier; i++) {
			intObjMap.clear();
			intObjMap.putAll(clearCheck);
		}
		spentTime = System.currentTimeMillis() - checkpointTime;
		totalTime += spentTime;
		checkpointTime = System.currentTimeMillis();
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (clear/putAll) = " + spentTime);

		for (int i = 0; i < 1000 * timeMultiplier; i++) {
			// The key range widens with i, so early rounds probe small keys repeatedly; each map
			// removes the key only where it is present.
			final int randomKey = (int) Math.round(Math.random() * i);
			if (intObjMap.containsKey(randomKey)) {
				intObjMap.remove(randomKey);
			}
			if (clearCheck.containsKey(randomKey)) {
				clearCheck.remove(randomKey);
			}
		}
		spentTime = System.currentTimeMillis() - checkpointTime;
		totalTime += spentTime;
		checkpointTime = System.currentTimeMillis();
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (remove/containsKey) = " + spentTime);

		for (int i = 0; i < 10 * timeMultiplier; i++) {
			final int randomKey = (int) Math.round(Math.random() * i);
			final Integer randomValue = new Integer((int) Math.round(Math.random() * i * 1000));
			// The value probe is a fresh random Integer; when it is found, a separately drawn
			// random key is removed, not the key that holds that value.
			if (intObjMap.containsValue(randomValue)) {
				intObjMap.remove(randomKey);
			}
			if (clearCheck.containsValue(randomValue)) {
				clearCheck.remove(randomKey);
			}
		}
		spentTime = System.currentTimeMillis() - checkpointTime;
		totalTime += spentTime;
		checkpointTime = System.currentTimeMillis();
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (remove/containsValue) = " + spentTime);

		if (printDetailed) {
			System.out.println("equals = " + intObjMap.equals(clearCheck));
		}
		if (printDetailed) {
			System.out.println("hashes, map = " + intObjMap.hashCode() + ",   clone = "
					+ clearCheck.hashCode());
		}

		for (int i = 0; i < 500 * timeMultiplier; i++) {
			// Round-trips the map through UserPreferences put and get in each round; this phase's
			// printed label is serialization/deserialization.
			UserPreferences.getInstance().put("dummykey", intObjMap);
			intObjMap = (LongToObjectHashMap) UserPreferences.getInstance().get(
					"dummykey");
		}

		if (printDetailed) {
			System.out.println(">>>>>> after serialization");
		}
		if (printDetailed) {
			System.out.println("map = " + intObjMap);
		}
		if (printDetailed) {
			System.out.println("equals = " + intObjMap.equals(clearCheck));
		}
		if (printDetailed) {
			System.out.println("hashes, map = " + intObjMap.hashCode() + ",   clone = "
					+ clearCheck.hashCode());
		}

		spentTime = System.currentTimeMillis() - checkpointTime;
		totalTime += spentTime;
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (serialization/deserialization) = "
				+ spentTime);

		System.out.println(">>>>>>>>>>>>>>>>>>> total time = " + totalTime);
	}

	private static void runHashMapBenchmark(final boolean printDetailed, final int timeMultiplier) {
		long totalTime = 0;
		// Mirrors runLongMapBenchmark phase by phase with boxed Integer keys in java.util.HashMap,
		// so the two printed timing series line up.
		long startTime = System.currentTimeMillis();

		final String dummyObject = "dummy object";
		HashMap hashmapIntStr = new HashMap();
		for (int i = 0; i < 5000 * timeMultiplier; i++) {
			hashmapIntStr.put(new Integer((int) Math.round(Math.random() * 10 * timeMultiplier)),
					new Integer((int) Math.round(Math.random() * i * 1000)));
		}
		long spentTime = System.currentTimeMillis() - startTime;
		long checkpointTime = System.currentTimeMillis();
		totalTime += spentTime;
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (put) = " + spentTime);

		for (int i = 0; i < 5000 * timeMultiplier; i++) {
			hashmapIntStr.get(new Integer((int) Math.round(Math.random() * 10 * timeMultiplier)));
		}
		spentTime = System.currentTimeMillis() - checkpointTime;
		totalTime += spentTime;
		checkpointTime = System.currentTimeMillis();
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (get) = " + spentTime);

		if (printDetailed) {
			System.out.println("keys = " + hashmapIntStr.keySet());
		}
		if (printDetailed) {
			System.out.println("values = " + hashmapIntStr.values());
		}
		if (printDetailed) {
			System.out.println("entrySet = " + hashmapIntStr.entrySet());
		}
		if (printDetailed) {
			System.out.println("hashmap = " + hashmapIntStr);
		}

		HashMap clone = (HashMap) hashmapIntStr.clone();
		for (int i = 0; i < 1 * timeMultiplier; i++) {
			hashmapIntStr = (HashMap) clone.clone();
		}
		spentTime = System.currentTimeMillis() - checkpointTime;
		totalTime += spentTime;
		checkpointTime = System.currentTimeMillis();
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (clone) = " + spentTime);

		if (printDetailed) {
			System.out.println("hash clone = " + clone);
		}

		HashMap clearCheck = (HashMap) hashmapIntStr.clone();
		for (int i = 0; i < 1 * timeMultiplier; i++) {
			hashmapIntStr.clear();
			hashmapIntStr.putAll(clearCheck);
		}
		spentTime = System.currentTimeMillis() - checkpointTime;
		totalTime += spentTime;
		checkpointTime = System.currentTimeMillis();
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (clear/putAll) = " + spentTime);

		for (int i = 0; i < 1000 * timeMultiplier; i++) {
			final Integer randomKey = new Integer((int) Math.round(Math.random() * i));
			if (hashmapIntStr.containsKey(randomKey)) {
				hashmapIntStr.remove(randomKey);
			}
			if (clearCheck.containsKey(randomKey)) {
				clearCheck.remove(randomKey);
			}
		}
		spentTime = System.currentTimeMillis() - checkpointTime;
		totalTime += spentTime;
		checkpointTime = System.currentTimeMillis();
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (remove/containsKey) = " + spentTime);

		for (int i = 0; i < 10 * timeMultiplier; i++) {
			final Integer randomKey = new Integer((int) Math.round(Math.random() * i));
			final Integer randomValue = new Integer((int) Math.round(Math.random() * i * 1000));
			if (hashmapIntStr.containsValue(randomValue)) {
				hashmapIntStr.remove(randomKey);
			}
			if (clearCheck.containsValue(randomValue)) {
				clearCheck.remove(randomKey);
			}
		}
		spentTime = System.currentTimeMillis() - checkpointTime;
		totalTime += spentTime;
		checkpointTime = System.currentTimeMillis();
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (remove/containsValue) = " + spentTime);

		if (printDetailed) {
			System.out.println("equals = " + hashmapIntStr.equals(clearCheck));
		}
		if (printDetailed) {
			System.out.println("hashes, map = " + hashmapIntStr.hashCode() + ",   clone = "
					+ clearCheck.hashCode());
		}

		for (int i = 0; i < 500 * timeMultiplier; i++) {
			UserPreferences.getInstance().put("dummykey", hashmapIntStr);
			hashmapIntStr = (HashMap) UserPreferences.getInstance().get("dummykey");
		}

		if (printDetailed) {
			System.out.println(">>>>>> after serialization");
		}
		if (printDetailed) {
			System.out.println("hashmap = " + hashmapIntStr);
		}
		if (printDetailed) {
			System.out.println("equals = " + hashmapIntStr.equals(clearCheck));
		}
		if (printDetailed) {
			System.out.println("hashes, hashmap = " + hashmapIntStr.hashCode() + ",   clone = "
					+ clearCheck.hashCode());
		}

		spentTime = System.currentTimeMillis() - checkpointTime;
		totalTime += spentTime;
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (serialization/deserialization) = "
				+ spentTime);

		System.out.println(">>>>>>>>>>>>>>>>>>> total time = " + totalTime);
	}

}
