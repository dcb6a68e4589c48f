package com.zalrizo.util.map;

import com.zalrizo.util.DefaultEqualComparator;
import com.zalrizo.util.IEqualComparator;
import com.zalrizo.util.IIntIterator;
import com.zalrizo.util.UserPreferences;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.iterator.IIntSizedIterator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Hash table based map from primitive <tt>int</tt> keys to primitive
 * <tt>double</tt> values.  This class makes no guarantees as to the order
 * of the map; in particular, it does not guarantee that the order will
 * remain constant over time.<p>
 *
 * This implementation provides constant-time performance for the basic
 * operations (<tt>get</tt> and <tt>put</tt>), assuming the hash function
 * disperses the elements properly among the buckets.  Iteration over
 * collection views requires time proportional to the "capacity" of the
 * map instance (the number of buckets) plus its size (the number
 * of key-value mappings).<p>
 *
 * <b>Note that this implementation is not synchronized.</b> If multiple
 * threads access a hash map concurrently, and at least one of the threads
 * modifies the map structurally, it <i>must</i> be synchronized
 * externally.
 */
public class IntToDoubleHashMap extends AbstractHashMap<IntToDoubleHashMap.Entry,Number,Number> {

	private static final long serialVersionUID = 3994391492313386070L;

	/**
	 * Comparator used to compare values in equals.
	 */
	protected IEqualComparator comparator_ = DefaultEqualComparator.getInstance();

	/**
	 * constructor
	 * @param initialCapacity initial capacity
	 * @param loadFactor load factor
	 */
	public IntToDoubleHashMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}


	/**
	 * constructor
	 * @param initialCapacity initial capacity
	 */
	public IntToDoubleHashMap(int initialCapacity) {
		this(initialCapacity, DEFAULT_LOAD_FACTOR);
	}


	/**
	 * constructor
	 */
	public IntToDoubleHashMap() {
		this(DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR);
	}


	/**
	 * Creates a new <tt>IntToDoubleHashMap</tt> based on content of the parameter
	 * @param clone <tt>IntToDoubleHashMap</tt> to initialize on with content
	 */
	public IntToDoubleHashMap(IntToDoubleHashMap clone) {
		super(clone);
	}


	/**
	 * associate the specified value with the specified key in this map.
	 * If the map previously contained a mapping for this key,
	 * the old value is replaced.
	 * @param key int key with which the specified value is to be associated.
	 * @param value double value to be associated with the specified key.
	 * @return double previous value associated with specified key,
	 *         or Double.NaN if there was no mapping for key.
	 */
	public double put(int key, double value) {
		//does the key exist already?
		int hash = hashOf(key);
		int idx = indexFor(hash, this.table_.length);
		// Keys match only when the stored hash and the int key are both equal; hashOf returns the
		// key itself, so the hash check never rejects an entry the key check would accept.
		for (Entry e = this.table_[idx]; e != null; e = e.nextEntry) {
			if (e.hash_ == hash && e.key == key) {
				double oldValue = e.value;
				e.value = value;
				return oldValue;
			}
		}

		//does not exist so let's add
		this.modCount_++;
		this.addEntry(this.createIntToDoubleEntry(hash, key, value, this.table_[idx]), idx);
		// NaN is returned both when the key was absent and when it was mapped to NaN, so callers
		// that must tell these apart need containsKey.
		return Double.NaN;
	}


	/**
	 * Removes the mapping for this key from this map if present.
	 * @param key int key whose mapping is to be removed from the map.
	 * @return double previous value associated with specified key,
	 *         or Double.NaN if there was no mapping for key.  A Double.NaN return can
	 *         also indicate that the map previously associated Double.NaN with
	 *         the specified key.
	 */
	public double remove(int key) {
		Entry entry = this.removeIntKey(key);
		return entry == null ? Double.NaN : entry.value;
	}


	/**
	 * Returns any key belonging to this map
	 * @return any key
	 */
	public int getAnyKey() {
		// An empty map throws instead of returning a sentinel, since no int can mark absence.
		Entry entry = this.getAnyEntry();
		if (entry == null) {
			throw new IllegalStateException("IntToDoubleHashMap is empty.");
		}
		return entry.getKey();
	}


	/**
	 * Returns any value belonging to this map
	 * @return any value
	 */
	public double getAnyValue() {
		Entry entry = this.getAnyEntry();
		if (entry == null) {
			throw new IllegalStateException("IntToDoubleHashMap is empty.");
		}
		return entry.getValue();
	}


	/**
	 * Returns the value to which this map maps the specified key.  Returns
	 * Double.NaN if the map contains no mapping for this key.  A Double.NaN return
	 * does not <i>necessarily</i> indicate that the map contains no mapping
	 * for the key; it's also possible that the map explicitly maps the key
	 * to Double.NaN.  The containsKey operation may be used to
	 * distinguish these two cases.
	 * @param key int key whose associated value is to be returned.
	 * @return double value to which this map maps the specified key,
	 *         or Double.NaN if the map contains no mapping for this key.
	 */
	public double get(int key) {
		int hash = hashOf(key);
		for (Entry e = this.table_[indexFor(hash, this.table_.length)]; e != null; e = e.nextEntry) {
			if (e.hash_ == hash && e.key == key) {
				return e.value;
			}
		}

		return Double.NaN;
	}


	/**
	 * Returns <tt>true</tt> if this map contains a mapping for the specified
	 * key.
	 * @param key int key whose presence in this map is to be tested.
	 * @return <tt>true</tt> if this map contains a mapping for the specified
	 *         key.
	 */
	public boolean containsKey(int key) {
		int hash = hashOf(key);
		for (Entry e = this.table_[indexFor(hash, this.table_.length)]; e != null; e = e.nextEntry) {
			if (e.hash_ == hash && e.key == key) {
				return true;
			}
		}

		return false;
	}


	/**
	 * Returns <tt>true</tt> if this map maps one or more keys to the
	 * specified value.
	 * @param value double value whose prescence in this map is to be tested.
	 * @return <tt>true</tt> if this map maps one or more keys to the
	 *         specified value.
	 */
	public boolean containsValue(double value) {
		// Scans every bucket, so cost grows with capacity plus size, not with size alone.
		Entry[] values = this.table_;
		for (int i = 0, j = values.length; i < j; i++) {
			for (Entry e = values[i]; e != null
					; e = e.nextEntry) {
				// Uses primitive ==, so containsValue(Double.NaN) is always false even if NaN is
				// stored, and 0.0 matches -0.0; Entry.equals uses Double.compare and treats those
				// two cases the other way.
				if (value == e.value) {
					return true;
				}
			}
		}
		return false;
	}


	public Entry getEntry(int key) {
		int hash = hashOf(key);
		Entry e = this.table_[indexFor(hash, this.table_.length)];
		while (e != null) {
			if (e.hash_ == hash && e.key == key) {
				return e;
			}
			e = e.nextEntry;
		}
		// Reaching here e is null, so a missing key gives null.
		return e;
	}


	public Entry getFirstEntry() {
		return super.getFirstEntry();
	}


	public Entry getNextEntry() {
		return super.getNextEntry();
	}


	public IIntSizedIterator intKeyIterator() {
		return this.createIntKeyIterator();
	}


	public int[] intKeyArray() {
		// The array is sized from size() up front; the iterator must yield exactly that many keys.
		int[] result = new int[this.size()];
		IIntIterator iterator = this.intKeyIterator();
		int i = 0;
		while (iterator.hasNext()) {
			result[i++] = iterator.next();
		}
		return result;
	}


	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}

		if (!(o instanceof IntToDoubleHashMap)) {
			return false;
		}
		IntToDoubleHashMap t = (IntToDoubleHashMap) o;
		// Equal sizes plus every key of this map found with an equal value make the two key sets
		// identical.
		if (t.size() != this.size()) {
			return false;
		}

		// A foreign or malformed map gives false here instead of an exception from the comparator
		// or entry cast.
		try {
			Iterator iter = this.entrySet().iterator();
			while (iter.hasNext()) {
				Entry entry = (Entry)iter.next();
				int key = entry.key;
				double value = entry.value;
				// Values are compared through comparator_, not ==, so how NaN and signed zero
				// match depends on the comparator in use; an absent key reads back as NaN from
				// get.
				if (!this.comparator_.isEqual(value, t.get(key))) {
					return false;
				}
			}
		} catch (ClassCastException unused) {
			return false;
		} catch (NullPointerException unused) {
			return false;
		}

		return true;
	}


	/**
	 * called from the content initialization in the constructor.
	 */
	protected void put(Entry entry) {
		// Goes through the public put, so each copied entry counts as a modification.
		this.put(entry.key, entry.value);
	}


	/**
	 * called on creation of the content of the table
	 * in the case 'clone' is instance on IntToDoubleHashMap.
	 * @param table table to add
	 */
	protected void putAllForCreate(AbstractHashMap table) {
		// Only another IntToDoubleHashMap is copied; any other map leaves this one empty.
		if (table instanceof IntToDoubleHashMap) {
			IntToDoubleHashMap fullTable = (IntToDoubleHashMap) table;
			for (Entry entry: fullTable.entrySet()) {
				// putValue leaves modCount_ untouched while the copy is built.
				this.putValue(entry.key, entry.value);
			}
		}
	}


	/**
	 * Creates the entry table_ of the specified size.
	 * @param size size of table
	 * @return newly created table
	 */
	protected Entry[] createEntryTable(int size) {
		return new Entry[size];
	}


	/**
	 * Transfer all entries from current table to newTable.
	 * @param newTable to transfer tis table to.
	 */
	protected void transfer(Entry[] newTable) {
		int newCapacity = newTable.length;
		for (int j = 0; j < this.table_.length; j++) {
			Entry e = this.table_[j];
			if (e != null) {
				this.table_[j] = null;
				do {
					Entry next = e.nextEntry;
					// Each entry is relinked at the head of its new bucket, so order within a
					// bucket may reverse; nodes are moved, not copied, and the old bucket is
					// nulled first so no entry stays reachable from the old table.
					int idx = indexFor(e.hash_, newCapacity);
					e.nextEntry = newTable[idx];
					newTable[idx] = e;
					e = next;
				} while (e != null);
			}
		}
	}


	/**
	 * Save the entry  of the <tt>IntToDoubleHashMap</tt> instance to the stream.
	 * @param entry <tt>Entry</tt> to save
	 * @param s java.io.ObjectOutputStream stream into which the <tt>Entry</tt> will be saved.
	 * @exception IOException thrown by java.io.ObjectOutputStream when I/O error occurs.
	 */
	protected void writeEntry(Entry entry, ObjectOutputStream s) throws IOException {
		// The stream order (int key, then double value) must match readEntry exactly.
		s.writeInt(entry.key);
		s.writeDouble(entry.value);
	}


	/**
	 * Reconstruct an Entry instance from the stream.
	 * @param s java.io.ObjectInputStream stream from which it will read.
	 * @throws IOException thrown by java.io.ObjectInputStream when I/O error occurs.
	 * @throws ClassNotFoundException thrown on user's object class not found
	 */
	protected void readEntry(ObjectInputStream s) throws IOException, ClassNotFoundException {
		// Reads the key before the value, mirroring writeEntry.
		this.putValue(s.readInt(), s.readDouble());
	}


	protected Set createKeySet() {
		return new IntKeySet();
	}


	protected Iterator createKeyIterator() {
		return new IntKeyIterator();
	}


	protected Collection createValueCollection() {
		return new NumberValues();
	}


	protected Iterator createValueIterator() {
		return new NumberValueIterator();
	}


	protected Set createEntrySet() {
		return new EntrySet();
	}


	protected Iterator createEntryIterator() {
		return new EntryIterator();
	}


	protected IIntSizedIterator createIntKeyIterator() {
		return new IntIntKeyIterator();
	}


	//-----------------PRIVATE METHODS------------------------------------------------------

	/**
	 * Stores the value without counting a modification; used while creating or reading the map.
	 */
	private void putValue(int key, double value) {
		//does the key exist already?
		int hash = hashOf(key);
		int idx = indexFor(hash, this.table_.length);
		for (Entry e = this.table_[idx]; e != null; e = e.nextEntry) {
			if (e.hash_ == hash && e.key == key) {
				e.value = value;
				return;
			}
		}
		// Uses createEntry rather than addEntry, and leaves modCount_ alone, because this path
		// only fills the map during construction or deserialization.
		this.createEntry(this.createIntToDoubleEntry(hash, key, value, this.table_[idx]), idx);
	}


	/**
	 * Removes the entry with the given key.
	 * @return the removed entry, or null if there was none
	 */
	private Entry removeIntKey(int key) {
		Entry result = null;
		int hash = hashOf(key);
		int idx = indexFor(hash, this.table_.length);
		Entry prev = this.table_[idx];
		Entry e = prev;
		while (e != null) {
			Entry next = e.nextEntry;
			if (e.hash_ == hash && e.key == key) {
				// removeEntry relinks prev to next; when the match is the bucket head, prev and e
				// are the same entry.
				result = removeEntry(e, idx, prev, next);
				break;
			}
			prev = e;
			e = next;
		}

		return result;
	}


	/**
	 * Removes the entry equal to the given entry object.
	 * @return the removed entry, or null if there was none
	 */
	private Entry removeEntry2(Object value) {
		Entry e;
		int key;
		int hash;
		int i;
		Entry prev;
		Entry next;
		Entry result = null;
		// Any argument that is not an Entry removes nothing and gives null.
		if (value instanceof Entry) {
			Entry entry = (Entry) value;
			key = entry.key;
			hash = hashOf(key);
			i = indexFor(hash, this.table_.length);
			e = prev = this.table_[i];
			while (e != null) {
				next = e.nextEntry;
				// An entry is removed only when both key and value match, following Entry.equals;
				// a plain key match is not enough.
				if (e.hash_ == hash && e.equals(entry)) {
					result = removeEntry(e, i, prev, next);
					break;
				}
				prev = e;
				e = next;
			}
		}
		return result;
	}


	/**
	 * Creates a new entry; may be overridden.
	 * @param hash int hash
	 * @param key key
	 * @param value value
	 * @param nextEntry next entry
	 * @return newly created Entry
	 */
	protected Entry createIntToDoubleEntry(int hash, int key, double value, Entry nextEntry) {
		return new Entry(hash, key, value, nextEntry);
	}


	/**
	 * Identity hash: the bucket index comes straight from the key, e.g. key 25 in a table of 11
	 * lands wherever indexFor puts hash 25.
	 */
	private static int hashOf(int key) {
		return key;
	}


	/**
	 * Map entry holding an int key and a double value.
	 */
	public static class Entry extends AbstractHashMap.Entry<Number, Number> {

		private int key;
		private double value;
		private Entry nextEntry;

		private Entry(int hash, int key, double value, Entry nextEntry) {
			super(hash);
			this.value = value;
			this.key = key;
			this.nextEntry = nextEntry;
		}

		/**
		 * Copies the whole chain after this entry recursively, so a very long bucket chain costs
		 * one stack frame per entry.
		 */
		protected Entry clone() {
			return new Entry(this.hash_, this.key, this.value, this.nextEntry == null ? null
					: this.nextEntry.clone());
		}

		public int getKey() {
			return this.key;
		}


		public double getValue() {
			return this.value;
		}


		public double setValue(double value) {
			double oldValue = this.value;
			this.value = value;
			return oldValue;
		}


		public boolean equals(Object entry) {
			if (!(entry instanceof Entry)) {
				return false;
			}
			Entry e2 = (Entry) entry;
			// Double.compare makes NaN equal to NaN and 0.0 unequal to -0.0, unlike ==.
			return this.key == e2.key && Double.compare(this.value, e2.value) == 0;
		}


		public String toString() {
			return this.key + "=" + this.value;
		}


		public int hashCode() {
			// Folds the 64-bit value pattern into 32 bits and XORs in the key, so equal entries
			// under equals always hash equally.
			long bits = Double.doubleToLongBits(this.value);
			return this.key ^ (int) (bits ^ (bits >>> 32));
		}

		protected AbstractHashMap.Entry<Number, Number> next() {
			return this.nextEntry;
		}

		protected void setNext(AbstractHashMap.Entry<Number, Number> entry) {
			// Only entries of this class may be linked; any other kind fails the cast.
			this.nextEntry = (Entry) entry;
		}
	}


	public void setEqualComparator(IEqualComparator comparator) {
		this.comparator_ = comparator;
	}


	public IEqualComparator getEqualComparator() {
		return this.comparator_;
	}


	class IntHashIterator extends HashIterator {

		public void remove() {
			if (this.getCurrentEntry() == null)
				throw new IllegalStateException();
			// The check runs before the removal, so a change made outside this iterator is
			// reported and not silently absorbed.
			if (IntToDoubleHashMap.this.modCount_ != this.expectedModCount_)
				throw new ConcurrentModificationException();
			int key = this.getCurrentEntry().key;
			// Cleared first so a second remove() without next() throws IllegalStateException.
			this.setCurrentEntry(null);
			IntToDoubleHashMap.this.removeIntKey(key);
			// This iterator's own removal changes modCount_, so the expected count is
			// resynchronized to keep iterating.
			this.expectedModCount_ = IntToDoubleHashMap.this.modCount_;
		}
	}


	class NumberValueIterator extends IntHashIterator implements Iterator {

		public Object next() {
			return this.nextEntry().value;
		}
	}


	class IntKeyIterator extends IntHashIterator implements Iterator {

		public Object next() {
			return this.nextEntry().key;
		}
	}


	class IntIntKeyIterator extends IntHashIterator implements IIntSizedIterator {

		public int size() {
			return IntToDoubleHashMap.this.size();
		}


		public int next() {
			return this.nextEntry().key;
		}
	}


	class EntryIterator extends IntHashIterator implements Iterator {

		public Object next() {
			return this.nextEntry();
		}
	}


	class IntKeySet extends KeySet {

		public boolean contains(Object value) {
			// Any Number is cut to an int, so 3.7 is tested as key 3; non-numbers always give
			// false.
			return value instanceof Number ? IntToDoubleHashMap.this.containsKey(((Number)value).intValue()) : false;
		}


		public boolean remove(Object o) {
			boolean result = false;
			if (o instanceof Number) {
				Entry entry = IntToDoubleHashMap.this.removeIntKey(((Number)o).intValue());
				result = entry != null;
			}
			return result;
		}
	}


	class NumberValues extends Values {

		public boolean contains(Object value) {
			// The value goes through containsValue, so NaN is never found.
			return value instanceof Number ? IntToDoubleHashMap.this.containsValue(((Number)value).doubleValue()) : false;
		}
	}


	class EntrySet extends AbstractHashMap.EntrySet {

		public boolean contains(Object o) {
			if (!(o instanceof Entry)) {
				return false;
			}
			Entry e = (Entry) o;
			Entry entry = IntToDoubleHashMap.this.getEntry(e.key);
			// Both key and value must match; a matching key with another value is not contained.
			return entry != null && entry.equals(e);
		}


		public boolean remove(Object o) {
			return IntToDoubleHashMap.this.removeEntry2(o) != null;
		}
	}


//---------------------
// Testing Methods
//---------------------

	/**
	 * Gets datail about bucket's filling length
	 * @return detail information
	 */
	protected String getBucketsFillingState() {
		StringBuffer result = new StringBuffer();

		for (int i = 0; i < this.table_.length; i++) {
			Entry entry = this.table_[i];
			int bucketLength = 0;
			while (entry != null) {
				entry = entry.nextEntry;
				bucketLength ++;
			}
			result.append(bucketLength);
			// No comma after the last bucket, e.g. three buckets holding 0, 2 and 1 entries give
			// "0,2,1".
			if (i < this.table_.length - 1) {
				result.append(",");
			}

		}

		return result.toString();
	}


	/**
	 * Gets brief string representation of map's current state
	 * @return detail information
	 */
	protected String getStateString() {
		StringBuffer result = new StringBuffer();
		result.append("size: ").append(this.size_).append(",");
		result.append("threshold: ").append(this.threshold_).append(",");
		result.append("loadFactor: ").append(this.loadFactor_).append(",");
		result.append("buckets number [").append(this.table_.length).append("],");
		result.append("buckets length [").append(this.getBucketsFillingState()).append("],");
		result.append("content: ").append(this.toString());
		return result.toString();
	}


	/**
	 * Main method. Runs performance benchmarks.
	 * @param args arguments. not used.
	 */
	public static void main(String[] args) {
		boolean isVerboseMode = false;
		int factor = 500;

		//setting UserPreference will initialize and thus exclude UserPreference initialization
		//for performance estimation.
		UserPreferences.getInstance().put("dummykey", "dummy string");
		UserPreferences.getInstance().get("dummykey");

		//starting benchmarks
		UtilityFunctions.runFullGarbageCollection();
		System.out.println(">>>>>>>> IntToDoubleHashMapTest");
		runIntToDoubleBenchmark(isVerboseMode, factor);
		UtilityFunctions.runFullGarbageCollection();
		System.out.println("\n\n>>>>>>>> hashMapTest");
		runHashMapBenchmark(isVerboseMode, factor);
	}


	private static void runIntToDoubleBenchmark(boolean isVerboseMode, int factor) {
		long putTime, getTime, cloneTime, serializationTime, containsTime, clearPutTime;
		long totalTime;
		long time = System.currentTimeMillis();

		totalTime = 0;

		IntToDoubleHashMap map = new IntToDoubleHashMap();
		//	putTest:
		for (int i = 0; i < 5000 * factor; i ++) {
			// Keys fall in 0..10*factor, e.g. 0..5000 for factor 500, so most of the 2,500,000
			// puts overwrite existing keys.
			int key = (int) Math.round(Math.random() * 10.0 * factor);
			// Values are whole numbers widened to double on put.
			int value = new Integer((int)Math.round(Math.random() * i * 1000)).intValue();
			map.put(key, value);
		}
		putTime = System.currentTimeMillis() - time;
		time = System.currentTimeMillis();
		totalTime += putTime;
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (put) = " + putTime);

		//	getTest:
		for (int i = 0; i < 5000 * factor; i ++) {
			int key = (int) Math.round(Math.random() * 10.0 * factor);
			map.get(key);
		}
		getTime = System.currentTimeMillis() - time;
		time = System.currentTimeMillis();
		totalTime += getTime;
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (get) = " + getTime);

		if (isVerboseMode) {
			System.out.println("keys = " + map.keySet());
		}
		if (isVerboseMode) {
			System.out.println("values = " + map.values());
		}
		if (isVerboseMode) {
			System.out.println("entrySet = " + map.entrySet());
		}
		if (isVerboseMode) {
			System.out.println("map = " + map);
		}
		IntToDoubleHashMap clone = (IntToDoubleHashMap) map.clone();
		//	cloneTest
		for (int j = 0; j < 1 * factor; j ++) {
			map = (IntToDoubleHashMap) clone.clone();
		}
		cloneTime = System.currentTimeMillis() - time;
		time = System.currentTimeMillis();
		totalTime += cloneTime;
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (clone) = " + cloneTime);

		if (isVerboseMode) {
			System.out.println("clone = " + clone);
		}

		IntToDoubleHashMap original = (IntToDoubleHashMap) map.clone();
		//	clearAndPutAllTest:
		for (int m = 0; m < 1 * factor; m ++) {
			map.clear();
			map.putAll(original);
		}
		clearPutTime = System.currentTimeMillis() - time;
		time = System.currentTimeMillis();
		totalTime += clearPutTime;
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (clear/putAll) = " + clearPutTime);

		//	removeContainsTest:
		for (int n = 0; n < 1000 * factor; n ++) {
			// The key range grows with n, so early rounds hit small keys again and again.
			int key = (int) Math.round(Math.random() * n);
			if (map.containsKey(key)) {
				map.remove(key);
			}
			if (original.containsKey(key)) {
				original.remove(key);
			}
		}
		containsTime = System.currentTimeMillis() - time;
		time = System.currentTimeMillis();
		totalTime += containsTime;
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (remove/containsKey) = " + containsTime);

		//	removeContainsValueTest:
		for (int l = 0; l < 10 * factor; l ++) {
			int key = (int) Math.round(Math.random() * l);
			int value = new Integer((int)Math.round(Math.random() * l * 1000)).intValue();
			if (map.containsValue(value)) {
				map.remove(key);
			}
			if (original.containsValue(value)) {
				original.remove(key);
			}
		}
		containsTime = System.currentTimeMillis() - time;
		time = System.currentTimeMillis();
		totalTime += containsTime;
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (remove/containsValue) = " + containsTime);

		if (isVerboseMode) {
			System.out.println("equals = " + map.equals(original));
		}
		if (isVerboseMode) {
			System.out.println("hashes, map = " + map.hashCode() + ",   clone = " + original.hashCode());
		}
		//test serialization
		for (int k = 0; k < 500 * factor; k ++) {
			// Each round stores the map and reads it back, timing one store and load per round.
			UserPreferences.getInstance().put("dummykey", map);
			map = (IntToDoubleHashMap) UserPreferences.getInstance().get("dummykey");
		}
		if (isVerboseMode) {
			System.out.println(">>>>>> after serialization");
		}
		if (isVerboseMode) {
			System.out.println("map = " + map);
		}
		if (isVerboseMode) {
			System.out.println("equals = " + map.equals(original));
		}
		if (isVerboseMode) {
			System.out.println("hashes, map = " + map.hashCode() + ",   clone = " + original.hashCode());
		}

		serializationTime = System.currentTimeMillis() - time;
		time = System.currentTimeMillis();
		totalTime += serializationTime;
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (serialization/deserialization) = " + serializationTime);
		System.out.println(">>>>>>>>>>>>>>>>>>> total time = " + totalTime);
	}


	private static void runHashMapBenchmark(boolean isVerboseMode, int factor) {
		long putTime, getTime, cloneTime, serializationTime, containsTime, clearPutTime;
		long totalTime;
		long time = System.currentTimeMillis();
		Integer key;
		Integer value;
		totalTime = 0;
		String REMOVED = "dummy object";

		//	HashMapTest
		HashMap hashmap = new HashMap();
		//	putTest:
		for (int i = 0; i < 5000 * factor; i ++) {
			// Same key and value ranges as the primitive benchmark so the two timings are
			// comparable.
			key = new Integer((int) Math.round(Math.random() * 10.0 * factor));
			value = new Integer((int) Math.round(Math.random() * i * 1000));
			hashmap.put(key, value);
		}
		putTime = System.currentTimeMillis() - time;
		time = System.currentTimeMillis();
		totalTime += putTime;
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (put) = " + putTime);

		//	getTest:
		for (int o = 0; o < 5000 * factor; o ++) {
			key = new Integer((int) Math.round(Math.random() * 10.0 * factor));
			hashmap.get(key);
		}
		getTime = System.currentTimeMillis() - time;
		time = System.currentTimeMillis();
		totalTime += getTime;
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (get) = " + getTime);

		if (isVerboseMode) {
			System.out.println("keys = " + hashmap.keySet());
		}
		if (isVerboseMode) {
			System.out.println("values = " + hashmap.values());
		}
		if (isVerboseMode) {
			System.out.println("entrySet = " + hashmap.entrySet());
		}
		if (isVerboseMode) {
			System.out.println("hashmap = " + hashmap);
		}
		HashMap hashClone = (HashMap) hashmap.clone();
		//	cloneTest
		for (int s = 0; s < 1 * factor; s ++) {
			hashmap = (HashMap) hashClone.clone();
		}
		cloneTime = System.currentTimeMillis() - time;
		time = System.currentTimeMillis();
		totalTime += cloneTime;
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (clone) = " + cloneTime);

		if (isVerboseMode) {
			System.out.println("hash clone = " + hashClone);
		}

		HashMap hashOriginal = (HashMap) hashmap.clone();
		//	clearAndPutAllTest:
		for (int m = 0; m < 1 * factor; m ++) {
			hashmap.clear();
			hashmap.putAll(hashOriginal);
		}
		clearPutTime = System.currentTimeMillis() - time;
		time = System.currentTimeMillis();
		totalTime += clearPutTime;
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (clear/putAll) = " + clearPutTime);

		//	removeContainsTest:
		for (int n = 0; n < 1000 * factor; n ++) {
			key = new Integer((int) Math.round(Math.random() * n));
			if (hashmap.containsKey(key)) {
				hashmap.remove(key);
			}
			if (hashOriginal.containsKey(key)) {
				hashOriginal.remove(key);
			}
		}
		containsTime = System.currentTimeMillis() - time;
		time = System.currentTimeMillis();
		totalTime += containsTime;
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (remove/containsKey) = " + containsTime);

		//	removeContainsValueTest:
		for (int l = 0; l < 10 * factor; l ++) {
			key = new Integer((int) Math.round(Math.random() * l));
			Integer val = new Integer((int)Math.round(Math.random() * l * 1000));
			if (hashmap.containsValue(val)) {
				hashmap.remove(key);
			}
			if (hashOriginal.containsValue(val)) {
				hashOriginal.remove(key);
			}
		}
		containsTime = System.currentTimeMillis() - time;
		time = System.currentTimeMillis();
		totalTime += containsTime;
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (remove/containsValue) = " + containsTime);

		if (isVerboseMode) {
			System.out.println("equals = " + hashmap.equals(hashOriginal));
		}
		if (isVerboseMode) {
			System.out.println("hashes, map = " + hashmap.hashCode() + ",   clone = " + hashOriginal.hashCode());
		}
		//test serialization
		for (int k = 0; k < 500 * factor; k ++) {
			UserPreferences.getInstance().put("dummykey", hashmap);
			hashmap = (HashMap) UserPreferences.getInstance().get("dummykey");
		}
		if (isVerboseMode) {
			System.out.println(">>>>>> after serialization");
		}
		if (isVerboseMode) {
			System.out.println("hashmap = " + hashmap);
		}
		if (isVerboseMode) {
			System.out.println("equals = " + hashmap.equals(hashOriginal));
		}
		if (isVerboseMode) {
			System.out.println("hashes, hashmap = " + hashmap.hashCode() + ",   clone = " + hashOriginal.hashCode());
		}
		serializationTime = System.currentTimeMillis() - time;
		time = System.currentTimeMillis();
		totalTime += serializationTime;
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (serialization/deserialization) = " + serializationTime);
		System.out.println(">>>>>>>>>>>>>>>>>>> total time = " + totalTime);
	}
}
