package com.zalrizo.util.map;

import com.zalrizo.util.IDoubleIterator;
import com.zalrizo.util.UserPreferences;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Implements a hashing functionality similar to that of java.util.HashMap but
 * specifically to map <code>double</code> to Object. A map may not be mapped
 * as a value of itself.
 */
public class DoubleToObjectHashMap extends AbstractHashMap {

	private static final long serialVersionUID = -9123478782314857187L;

	/**
	 * Constructs an empty <code>DoubleToObjectHashMap</code> with the specified
	 * initial capacity and the specified load factor.
	 * 
	 * @param initialCapacity
	 *            the initial capacity of the <code>DoubleToObjectHashMap</code>
	 *            .
	 * @param loadFactor
	 *            the load factor of the <code>DoubleToObjectHashMap</code>
	 */
	public DoubleToObjectHashMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	/**
	 * Constructs an empty <code>DoubleToObjectHashMap</code> with the specified
	 * initial capacity and default load factor, which is <code>0.75</code>.
	 * 
	 * @param initialCapacity
	 *            the initial capacity of the <code>DoubleToObjectHashMap</code>
	 *            .
	 */
	public DoubleToObjectHashMap(int initialCapacity) {
		this(initialCapacity, DEFAULT_LOAD_FACTOR);
	}

	/**
	 * Constructs an empty <code>DoubleToObjectHashMap</code> with the default
	 * capacity and the default load factor, which is <code>0.75</code>.
	 */
	public DoubleToObjectHashMap() {
		this(DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR);
	}

	/**
	 * Copy constructor. Constructs a new <code>DoubleToObjectHashMap</code>
	 * from specified <code>DoubleToObjectHashMap</code>.
	 */
	public DoubleToObjectHashMap(DoubleToObjectHashMap that) {
		super(that);
	}

	/**
	 * Associates the specified value with the specified key in this map.
	 * 
	 * @param key
	 *            key with which the specified value is to be associated
	 * @param value
	 *            value to be associated with the specified key
	 * @return previous value associated with specified key, or <code>null</code>
	 *         if there was no mapping for key.
	 * @exception IllegalArgumentException
	 *                if value is this DoubleToObjectHashMap.
	 */
	public Object put(double key, Object value) {
		// The self-mapping check keeps toString, hashCode and equals of a map from recursing into
		// the map itself.
		if (value == this) {
			throw new IllegalArgumentException(
					"Can't map 'double' to this DoubleToObjectHashMap.");
		}

		int hash = hashDouble(key);
		int i = indexFor(hash, table_.length);
		Entry[] table = (Entry[]) table_;
		for (Entry e = table[i]; e != null; e = e.next_) {
			// The int hash is compared before the bit comparison, so most non-matching entries in
			// the chain are skipped cheaply.
			if (e.hash_ == hash && e.keyEquals(key)) {
				Object oldValue = e.value_;
				e.value_ = value;
				return oldValue;
			}
		}

		// modCount_ is bumped only when a new key is added. Replacing the value of an existing key
		// leaves it unchanged, so open iterators keep working.
		modCount_++;
		// The new entry is linked in front of the current bucket head, table[i].
		Entry eNew = createDoubleToObjectEntry(hash, key, value, table[i]);
		addEntry(eNew, i);
		return null;
	}

	/**
	 * Removes the mapping for a key from this map if it is present.
	 * 
	 * @param key
	 *            key whose mapping is to be removed from the map.
	 * @return previous value associated with specified key, or <code>null</code>
	 *         if there was no mapping for key. A <code>null</code> return can
	 *         also indicate that the DoubleToObjectHashMap previously associated
	 *         <code>null</code> with the specified key.
	 */
	public Object remove(double key) {
		Entry e = removeByKey(key);
		return (e == null ? e : e.value_);
	}

	/**
	 * Returns a single, arbitrary key.
	 * 
	 * @throws IllegalStateException
	 *             if DoubleToObjectHashMap is empty.
	 * @see #getAnyEntry()
	 */
	public double getAnyKey() {
		Entry e = (Entry) getAnyEntry();
		if (e == null) {
			throw new IllegalStateException(
					"DoubleToObjectHashMap is empty.");
		}
		return e.getKey();
	}

	/**
	 * Returns a single, arbitrary value.
	 * 
	 * @throws IllegalStateException
	 *             if DoubleToObjectHashMap is empty.
	 * @see #getAnyEntry()
	 */
	public Object getAnyValue() {
		Entry e = (Entry) getAnyEntry();
		if (e == null) {
			throw new IllegalStateException(
					"DoubleToObjectHashMap is empty.");
		}
		return e.getValue();
	}

	/**
	 * Returns the value to which the specified key is mapped in this map, or
	 * null if the map contains no mapping for this key. A return
	 * value of null does not necessarily indicate that the map contains no
	 * mapping for the key; it is also possible that the map explicitly maps the
	 * key to null.
	 * 
	 * @param key
	 *            key whose associated value is to be returned.
	 * @return the value to which this map maps the specified key, or null if
	 *         the map contains no mapping for this key.
	 * @see #containsKey(double)
	 * @see #put(double, Object)
	 */
	public Object get(double key) {
		int hash = hashDouble(key);
		int i = indexFor(hash, table_.length);
		Entry e = (Entry) table_[i];
		for (; e != null; e = e.next_) {
			if (e.hash_ == hash && e.keyEquals(key)) {
				return e.value_;
			}
		}
		// e is always null when the loop ends, so this returns null for a missing key.
		return e;
	}

	/**
	 * Tests if the specified key have a mapping in this map.
	 * 
	 * @param key possible key.
	 * @return <code>true</code> if and only if the specified value
	 *         is used as a key in this DoubleToObjectHashMap; <code>false</code>
	 *         otherwise.
	 * @see #containsValue(Object)
	 */
	public boolean containsKey(double key) {
		int hash = hashDouble(key);
		int i = indexFor(hash, table_.length);
		Entry e = (Entry) table_[i];
		for (; e != null; e = e.next_) {
			if (e.hash_ == hash && e.keyEquals(key)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tests if the specified value is mapped from any key in this map.
	 * 
	 * @param value possible value.
	 * @return true if the specified object reference is mapped from some key in
	 *         this map; false otherwise.
	 * @see #containsKey(double)
	 */
	public boolean containsValue(Object value) {
		// Null values are handled by a separate scan because value.equals cannot be called on
		// null.
		if (value == null) {
			return containsNullValue();
		}
		Entry[] table = (Entry[]) table_;
		for (int i = 0; i < table.length; i++) {
			for (Entry e = table[i]; e != null; e = e.next_) {
				if (value.equals(e.value_)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the entry associated with the specified key in the
	 * DoubleToObjectHashMap. Returns null if the DoubleToObjectHashMap contains
	 * no mapping for this key.
	 * 
	 * @param key
	 *            key with which the specified value is associated.
	 * @return the entry associated with the specified key in the
	 *         DoubleToObjectHashMap
	 * @see #put(double, Object)
	 */
	public Entry getEntry(double key) {
		int hash = hashDouble(key);
		int i = indexFor(hash, table_.length);
		Entry e = (Entry) table_[i];
		// Walks the bucket chain until a match or the end of the chain. A null result means the
		// key is absent.
		for (;;) {
			if (e == null) {
				break;
			} else if (e.hash_ == hash && e.keyEquals(key)) {
				break;
			}
			e = e.next_;
		}
		return e;
	}

	// Iterates over the keys as primitive doubles.
	public IDoubleIterator doubleKeyIterator() {
		return createDoubleKeyIterator();
	}

	/**
	 * Compares the specified object with this map for equality. Returns
	 * <code>true</code> if the given object is an
	 * <code>DoubleToObjectHashMap</code> having contents that is equivalent to
	 * that of this map.
	 * <p>
	 * 
	 * @return <code>true</code> if the specified object is equal to this map.
	 */
	public boolean equals(Object o) {
		// Only another DoubleToObjectHashMap can be equal. A java.util.Map holding the same pairs
		// with Double keys compares unequal.
		if (o == this) {
			return true;
		}
		if (!(o instanceof DoubleToObjectHashMap)) {
			return false;
		}
		DoubleToObjectHashMap m = (DoubleToObjectHashMap) o;
		if (m.size() != size()) {
			return false;
		}

		try {
			Set<Entry> entries = entrySet();
			for (Entry entry: entries) {
				double key = entry.key_;
				Object value = entry.value_;
				// A null value counts as a match only if the other map has the key and also maps
				// it to null. get alone cannot tell a missing key from a null mapping.
				if (value == null) {
					if ((m.get(key) != null) || !m.containsKey(key)) {
						return false;
					}
				} else {
					if (!value.equals(m.get(key))) {
						return false;
					}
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
	 * Entries of any other Entry type are ignored.
	 */
	protected void put(AbstractHashMap.Entry e) {
		if (e instanceof Entry) {
			put(((Entry)e).key_, ((Entry)e).value_);
		}
	}

	/**
	 * Only a DoubleToObjectHashMap source is copied. Any other AbstractHashMap subclass adds
	 * nothing here.
	 */
	protected void putAllForCreate(AbstractHashMap that) {
		if (that instanceof DoubleToObjectHashMap) {
			DoubleToObjectHashMap theMap = (DoubleToObjectHashMap) that;
			Set<Entry> entries = theMap.entrySet();
			for (Entry e: entries) {
				putDirect(e.key_, e.value_);
			}
		}
	}


	protected AbstractHashMap.Entry[] createEntryTable(int size) {
		return (new Entry[size]);
	}

	/**
	 * Relinks each existing Entry into the new table instead of copying it. Each chain is pushed
	 * onto the front of its new bucket, so chain order can reverse. The old slot is nulled before
	 * relinking so no bucket of the old table still points into the moved chains.
	 */
	protected void transfer(AbstractHashMap.Entry[] newTable) {
		int newCapacity = newTable.length;
		for (int i = 0; i < table_.length; i++) {
			Entry e = (Entry) table_[i];
			if (e != null) {
				table_[i] = null;
				do {
					Entry next = e.next_;
					// The stored hash is reused, so keys are not rehashed during a resize.
					int newI = indexFor(e.hash_, newCapacity);
					// Takes next_ first because the next line overwrites it. Without that saved
					// reference the rest of the old chain would be lost.
					e.next_ = (Entry) newTable[newI];
					newTable[newI] = e;
					e = next;
				} while (e != null);
			}
		}
	}

	/**
	 * The wire format for each entry is the key as writeDouble followed by the value as
	 * writeObject. readEntry reads them back in the same order, so the two methods must change
	 * together.
	 */
	protected void writeEntry(AbstractHashMap.Entry entry, ObjectOutputStream s)
			throws IOException {
		Entry e = (Entry) entry;
		double d = e.key_;
		s.writeDouble(d);
		Object o = e.value_;
		s.writeObject(o);
	}

	protected void readEntry(ObjectInputStream s) throws IOException, ClassNotFoundException {
		double key = s.readDouble();
		Object value = s.readObject();
		putDirect(key, value);
	}

	
	// override protected methods, to create Double-specific
	// instances of various iterators, entries, maps, etc.

	protected Set createKeySet() {
		return new DoubleKeySet();
	}

	protected Iterator createKeyIterator() {
		return new DoubleKeyIterator();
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

	protected IDoubleIterator createDoubleKeyIterator() {
		return new DoubleDoubleKeyIterator();
	}
	// end of createXXXX

	/**
	 * For internal use. Version of put() used while copying and
	 * deserializing; it does not change the modification count.
	 */
	private void putDirect(double key, Object value) {

		int hash = hashDouble(key);
		int i = indexFor(hash, table_.length);
		Entry[] table = (Entry[]) table_;
		for (Entry e = table[i]; e != null; e = e.next_) {
			if (e.hash_ == hash && e.keyEquals(key)) {
				e.value_ = value;
				return;
			}
		}

		Entry e = createDoubleToObjectEntry(hash, key, value, table[i]);
		createEntry(e, i);
	}

	private Entry removeByKey(double key) {
		Entry entry = null;
		int hash = hashDouble(key);
		int bucket = indexFor(hash, table_.length);
		// prev starts at the bucket head, the same as current. removeEntry receives that head as
		// prev on a first-node match.
		Entry prev = (Entry) table_[bucket];
		Entry next, current = prev;
		while (current != null) {
			next = current.next_;
			if (current.hash_ == hash && current.keyEquals(key)) {
				entry = (Entry) removeEntry(current, bucket, prev, next);
				break;
			}
			prev = current;
			current = next;
		}
		return entry;
	}

	/**
	 * This removes only when both key and value match, using Entry.equals. An entry with the same
	 * key but a different value is left in place.
	 */
	private Entry removeMapEntry(Object obj) {
		Entry entry = null;
		if (obj instanceof Entry) {
			Entry target = (Entry) obj;
			int hash = hashDouble(target.key_);
			int bucket = indexFor(hash, table_.length);
			Entry prev = (Entry) table_[bucket];
			Entry next, current = prev;
			while (current != null) {
				next = current.next_;
				if (current.hash_ == hash && current.equals(target)) {
					entry = (Entry) removeEntry(current, bucket, prev, next);
					break;
				}
				prev = current;
				current = next;
			}
		}
		return entry;
	}

	private boolean containsNullValue() {
		Entry[] table = ((Entry[]) table_);
		for (int i = 0; i < table.length; i++) {
			for (Entry e = table[i]; e != null; e = e.next_) {
				if (e.value_ == null) {
					return true;
				}
			}
		}
		return false;
	}

	/*
	 * In order to allow subclasses to override instances of the entry
	 * class, there is this protected method. Subclasses that need to
	 * replace an entry with a subclass of Entry can override this method.
	 */
	protected Entry createDoubleToObjectEntry(int hash, double key, Object value, Entry next) {
		return new Entry(hash, key, value, next);
	}


	/**
	 * Folds the 64 bits of the double into an int with high XOR low, the same fold Double.hashCode
	 * uses. Keys that differ only in the high or only in the low 32 bits still get different
	 * hashes: 1.0 has bits 0x3FF0000000000000, so its hash is 0x3FF00000.
	 */
	private static int hashDouble(double key) {
		long bits = Double.doubleToLongBits(key);
		return (int) (bits ^ (bits >>> 32));
	}



	// Inner Classes //--------------------------------------------//
	// The data storage class.
	public static class Entry extends AbstractHashMap.Entry {
		private double key_;
		private Object value_;
		private Entry next_;

		private Entry(int hash, double key, Object value, Entry next) {
			super(hash);
			this.value_ = value;
			this.key_ = key;
			this.next_ = next;
		}

		/**
		 * Deep-copies the rest of the chain recursively, so a very long bucket chain means deep
		 * recursion.
		 */
		protected Object clone() {
			return new Entry(this.hash_, this.key_, this.value_,
					(this.next_ == null ? null : (Entry)this.next_.clone()));
		}

		/**
		 * Keys are compared by their raw bit patterns, not with ==. So NaN finds itself as a key,
		 * while 0.0 and -0.0 are two distinct keys. This agrees with hashDouble, so equal keys
		 * always fall in the same bucket.
		 */
		private boolean keyEquals(double other) {
			return (Double.doubleToLongBits(key_) == Double.doubleToLongBits(other));
		}

		public double getKey() {
			return key_;
		}

		public Object getValue() {
			return value_;
		}

		public Object setValue(Object value) {
			Object oldValue = value_;
			this.value_ = value;
			return oldValue;
		}

		/**
		 * Values are equal when they are the same reference, or when v1 is non-null and
		 * v1.equals(v2). Two null values are equal.
		 */
		public boolean equals(Object o)	{
			if (!(o instanceof Entry)) {
				return false;
			}
			Entry e = (Entry) o;
			if (keyEquals(e.key_)) {
				Object v1 = value_;
				Object v2 = e.value_;
				if (v1 != v2 && (v1 == null || !v1.equals(v2))) {
					return false;
				}
				return true;
			}
			return false;
		}

		public String toString() {
			return "" + key_ + '=' + value_;
		}

		/**
		 * The key hash XOR the value hash, matching the Map.Entry contract, so hashCode agrees
		 * with equals.
		 */
		public int hashCode() {
			long bits = Double.doubleToLongBits(key_);
			return ((int) (bits ^ (bits >>> 32))) 
					^ (value_ == null ? 0 : value_.hashCode());
		}

		protected AbstractHashMap.Entry next() {
			return next_;
		}

		protected void setNext(AbstractHashMap.Entry next) {
			next_ = (Entry) next;
		}
	} // end of DoubleToObjectHashMap.Entry

	class DoubleHashIterator extends AbstractHashMap.HashIterator {
		DoubleHashIterator() {
		}

		/**
		 * The removal goes through removeByKey, which updates modCount_. The expected count is
		 * then resynced so this iterator can keep going. The current entry is cleared first, so a
		 * second remove() without next() throws IllegalStateException.
		 */
		public void remove() {
			if (getCurrentEntry() == null) {
				throw new IllegalStateException();
			}
			// Fails fast if the map changed other than through this iterator.
			if (DoubleToObjectHashMap.this.modCount_ != expectedModCount_) {
				throw new ConcurrentModificationException();
			}
			double k = ((DoubleToObjectHashMap.Entry) getCurrentEntry()).key_;
			setCurrentEntry(null);
			DoubleToObjectHashMap.this.removeByKey(k);
			expectedModCount_ = DoubleToObjectHashMap.this.modCount_;
		}
	}

	class ObjValueIterator extends DoubleHashIterator implements Iterator {
		public Object next() {
			return ((DoubleToObjectHashMap.Entry) nextEntry()).value_;
		}
	}

	class DoubleKeyIterator extends DoubleHashIterator implements Iterator {
		public Object next() {
			return new Double(((DoubleToObjectHashMap.Entry) nextEntry()).key_);
		}
	}

	class DoubleDoubleKeyIterator extends DoubleHashIterator
			implements IDoubleIterator {
		public double next() {
			return ((DoubleToObjectHashMap.Entry) nextEntry()).key_;
		}
	}

	class EntryIterator extends DoubleHashIterator implements Iterator {
		public Object next() {
			return nextEntry();
		}
	}

	class DoubleKeySet extends AbstractHashMap.KeySet {

		public boolean contains(Object o) {
			// Any Number is accepted and compared through doubleValue(). An Integer 3 matches the
			// key 3.0, while a Long above 2^53 may round to a nearby key.
			if (o instanceof Number) {
				return DoubleToObjectHashMap.this.containsKey(((Number)o).doubleValue());
			}
			return false;
		}

		public boolean remove(Object o) {
			if (o instanceof Number) {
				return (DoubleToObjectHashMap.this.removeByKey(((Number) o)
						.doubleValue()) != null);
			}
			return false;
		}
	}

	class ObjValues extends	AbstractHashMap.Values	{
		public boolean contains(Object o) {
			return DoubleToObjectHashMap.this.containsValue(o);
		}
	}

	class EntrySet extends AbstractHashMap.EntrySet {
		public boolean contains(Object o) {
			if (!(o instanceof DoubleToObjectHashMap.Entry)) {
				return false;
			}
			DoubleToObjectHashMap.Entry e = (DoubleToObjectHashMap.Entry) o;
			// The set contains o only if the map holds that key and the stored entry equals o in
			// both key and value.
			DoubleToObjectHashMap.Entry candidate = DoubleToObjectHashMap.this.getEntry(e.key_);
			return (candidate != null && candidate.equals(e));
		}

		public boolean remove(Object o) {
			return DoubleToObjectHashMap.this.removeMapEntry(o) != null;
		}
	}



	// for debugging
	protected String getBucketsFillingState() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < table_.length; i++) {
			Entry e = (Entry) table_[i];
			int bucketSize = 0;
			while (e != null) {
				e = e.next_;
				bucketSize++;
			}
			sb.append(bucketSize);
			if (i < table_.length - 1) {
				sb.append(",");
			}
		}
		return sb.toString();
	}

	// for debugging
	protected String getStateString() {
		StringBuffer sb = new StringBuffer();
		sb.append("size: ").append(this.size_).append(",");
		sb.append("threshold: ").append(this.threshold_).append(",");
		sb.append("loadFactor: ").append(this.loadFactor_).append(",");
		sb.append("buckets number [").append(table_.length).append("],");
		sb.append("buckets length [").append(getBucketsFillingState()).append("],");
		sb.append("content: ").append(this.toString());
		return sb.toString();
	}

	//for testing
	public static void main(String[] args) {
		boolean debug = false;
		int scale = 100;
		
		// This warms up the UserPreferences singleton so its setup time is not charged to the
		// serialization checkpoint.
		UserPreferences.getInstance().put("dummykey", "dummy string");
		UserPreferences.getInstance().get("dummykey");

		// Keys come from randomDouble, so there are at most 100001 distinct values. With scale
		// 100, most of the 500000 puts overwrite an existing key.
		double[] keys = randomDoubles(scale * 5000);
		Integer[] values = randomIntegers(keys.length);
		double[] getKeys = randomDoubles(keys.length);
		double[] removeKeys = randomDoubles(scale * 1000);
		double[] removeValueKeys = randomDoubles(scale * 10);
		Integer[] removeValues = randomIntegers(removeValueKeys.length);

		int cloneNum = scale / 2;
		int clearNum = scale / 2;
		int serialN = scale * 1000;

		System.out.println(">>>>>>>> DoubleToObjectHashMapTest");
		runDoubleMapBenchmark(debug, keys, values, getKeys, removeKeys, 
				removeValueKeys, removeValues, cloneNum, clearNum, serialN);
		
		System.out.println("\n\n>>>>>>>> hashMapTest");
		runHashMapBenchmark(debug, keys, values, getKeys, removeKeys, 
				removeValueKeys, removeValues, cloneNum, clearNum, serialN);
	}



	private static void runDoubleMapBenchmark(
			boolean debug, 
			double[] keys,
			Integer[] values, 
			double[] getKeys,
			double[] removeKeys,
			double[] removeValueKeys, 
			Integer[] removeValues, 
			int cloneNum,
			int clearNum, 
			int serialN) 
	{
		//-------------------------------------------------
		
		long time = System.currentTimeMillis();
		long totalTime = 0;
		// The map is pre-sized to the key count so the put timing is not dominated by resizing.
		DoubleToObjectHashMap map = new DoubleToObjectHashMap(keys.length);
		// --- DoubleToObjectHashMap ---- put
		for (int j = 0; j < keys.length; j++) {
			map.put(keys[j], values[j]);
		}
		long time1 = System.currentTimeMillis() - time;
		time = System.currentTimeMillis();
		totalTime += time1;
		// -------------------------------------
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (put) = " + time1);
		

		// --- DoubleToObjectHashMap ---- get
		for (int j = 0; j < getKeys.length; j++) {
			map.get(getKeys[j]);
		}
		time1 = System.currentTimeMillis() - time;
		time = System.currentTimeMillis();
		totalTime += time1;
		// -------------------------------------
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (get) = " + time1);

		// --- DoubleToObjectHashMap ---- print out
		if (debug) {
			System.out.println("keys = " + map.keySet());
		}
		if (debug) {
			System.out.println("values = " + map.values());
		}
		if (debug) {
			System.out.println("entrySet = " + map.entrySet());
		}
		// -------------------------------------
		if (debug) {
			System.out.println("map = " + map);
		}

		// --- DoubleToObjectHashMap ---- clone
		DoubleToObjectHashMap clone = (DoubleToObjectHashMap) map.clone();
		for (int j = 0; j < cloneNum; j++) {
			map = (DoubleToObjectHashMap) clone.clone();
		}
		time1 = System.currentTimeMillis() - time;
		time = System.currentTimeMillis();
		totalTime += time1;
		// -------------------------------------
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (clone) = " + time1);
		if (debug) {
			System.out.println("clone = " + clone);
		}

		// --- DoubleToObjectHashMap ---- clear and putAll
		DoubleToObjectHashMap clear = (DoubleToObjectHashMap) map.clone();
		for (int j = 0; j < clearNum; j++) {
			map.clear();
			map.putAll(clear);
		}
		time1 = System.currentTimeMillis() - time;
		time = System.currentTimeMillis();
		totalTime += time1;
		// -------------------------------------
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (clear/putAll) = " + time1);

		// --- DoubleToObjectHashMap ---- remove and containsKey
		for (int j = 0; j < removeKeys.length; j++) {
			if (map.containsKey(removeKeys[j])) {
				map.remove(removeKeys[j]);
			}
			if (clear.containsKey(removeKeys[j])) {
				clear.remove(removeKeys[j]);
			}
		}
		time1 = System.currentTimeMillis() - time;
		time = System.currentTimeMillis();
		totalTime += time1;
		// -------------------------------------
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (remove/containsKey) = " + time1);

		// --- DoubleToObjectHashMap ---- remove and containsValue
		for (int j = 0; j < removeValueKeys.length; j++) {
			// The value and the key are drawn independently, so this removes the key whenever some
			// entry holds that value, whatever value is mapped to the key.
			if (map.containsValue(removeValues[j])) {
				map.remove(removeValueKeys[j]);
			}
			if (clear.containsValue(removeValues[j])) {
				clear.remove(removeValueKeys[j]);
			}
		}
		time1 = System.currentTimeMillis() - time;
		time = System.currentTimeMillis();
		totalTime += time1;
		// -------------------------------------
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (remove/containsValue) = " + time1);

		if (debug) {
			System.out.println("equals = " + map.equals(clear));
		}
		if (debug) {
			System.out.println("hashes, map = " + map.hashCode() + ",   clone = "
					+ clear.hashCode());
		}

		// --- DoubleToObjectHashMap ---- serializing and deserializing
		for (int j = 0; j < serialN; j++) {
			UserPreferences.getInstance().put("dummykey", map);
			map = (DoubleToObjectHashMap) UserPreferences.getInstance().get(
					"dummykey");
		}
		if (debug) {
			System.out.println(">>>>>> after serialization");
		}
		if (debug) {
			System.out.println("map = " + map);
		}
		if (debug) {
			System.out.println("equals = " + map.equals(clear));
		}
		if (debug) {
			System.out.println("hashes, map = " + map.hashCode() + ",   clone = "
					+ clear.hashCode());
		}
		time1 = System.currentTimeMillis() - time;
		time = System.currentTimeMillis();
		totalTime += time1;
		// -------------------------------------
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (serialization/deserialization) = "
				+ time1);
		System.out.println(">>>>>>>>>>>>>>>>>>> total time = " + totalTime);
		
	}


	private static void runHashMapBenchmark(
			boolean debug,
			double[] keys,
			Integer[] values, 
			double[] getKeys,
			double[] removeKeys,
			double[] removeValueKeys,
			Integer[] removeValues,
			int cloneNum, 
			int clearNum,
			int serialN) 
	{
		//-------------------------------------------------
		//-------------------------------------------------
		long time = System.currentTimeMillis();
		long totalTime = 0;
		// --- hashMap ---- put
		HashMap map = new HashMap(keys.length);
		for (int j = 0; j < keys.length; j++) {
			map.put(new Double(keys[j]), values[j]);
		}
		long time1 = System.currentTimeMillis() - time;
		time = System.currentTimeMillis();
		totalTime += time1;
		// -------------------------------------
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (put) = " + time1);

		// --- hashMap ---- get
		for (int j = 0; j < getKeys.length; j++) {
			map.get(new Double(getKeys[j]));
		}
		time1 = System.currentTimeMillis() - time;
		time = System.currentTimeMillis();
		totalTime += time1;
		// -------------------------------------
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (get) = " + time1);

		// --- hashMap ---- print out
		if (debug) {
			System.out.println("keys = " + map.keySet());
		}
		if (debug) {
			System.out.println("values = " + map.values());
		}
		if (debug) {
			System.out.println("entrySet = " + map.entrySet());
		}
		// -------------------------------------
		if (debug) {
			System.out.println("hashmap = " + map);
		}

		// --- hashMap ---- clone
		HashMap clone = (HashMap) map.clone();
		for (int j = 0; j < cloneNum; j++) {
			map = (HashMap) clone.clone();
		}
		time1 = System.currentTimeMillis() - time;
		time = System.currentTimeMillis();
		totalTime += time1;
		// -------------------------------------
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (clone) = " + time1);
		if (debug) {
			System.out.println("hash clone = " + clone);
		}

		// --- hashMap ---- clear and putAll
		HashMap clear = (HashMap) map.clone();
		for (int j = 0; j < clearNum; j++) {
			map.clear();
			map.putAll(clear);
		}
		time1 = System.currentTimeMillis() - time;
		time = System.currentTimeMillis();
		totalTime += time1;
		// -------------------------------------
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (clear/putAll) = " + time1);

		// --- hashMap ---- remove and containsKey
		for (int j = 0; j < removeKeys.length; j++) {
			Double key = new Double(removeKeys[j]);
			if (map.containsKey(key)) {
				map.remove(key);
			}
			if (clear.containsKey(key)) {
				clear.remove(key);
			}
		}
		time1 = System.currentTimeMillis() - time;
		time = System.currentTimeMillis();
		totalTime += time1;
		// -------------------------------------
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (remove/containsKey) = " + time1);

		// --- hashMap ---- remove and containsValue
		for (int j = 0; j < removeValueKeys.length; j++) {
			Double key = new Double(removeValueKeys[j]);
			if (map.containsValue(removeValues[j])) {
				map.remove(key);
			}
			if (clear.containsValue(removeValues[j])) {
				clear.remove(key);
			}
		}
		time1 = System.currentTimeMillis() - time;
		time = System.currentTimeMillis();
		totalTime += time1;
		// -------------------------------------
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (remove/containsValue) = " + time1);

		if (debug) {
			System.out.println("equals = " + map.equals(clear));
		}
		if (debug) {
			System.out.println("hashes, map = " + map.hashCode() + ",   clone = " + clear.hashCode());
		}

		// --- hashMap ---- serializing and deserializing
		for (int j = 0; j < serialN; j++) {
			UserPreferences.getInstance().put("dummykey", map);
			map = (HashMap) UserPreferences.getInstance().get("dummykey");
		}
		if (debug) {
			System.out.println(">>>>>> after serialization");
		}
		if (debug) {
			System.out.println("hashmap = " + map);
		}
		if (debug) {
			System.out.println("equals = " + map.equals(clear));
		}
		if (debug) {
			System.out.println("hashes, hashmap = " + map.hashCode() + ",   clone = " + clear.hashCode());
		}
		time1 = System.currentTimeMillis() - time;
		totalTime += time1;
		// -------------------------------------
		System.out.println(">>>>>>>>>>>>>>>> checkpoint (serialization/deserialization) = " + time1);
		System.out.println(">>>>>>>>>>>>>>>>>>> total time = " + totalTime);
	}


	private static final double[] randomDoubles(int num) {
		double[] array = new double[num];
		for (int j = 0; j < num; j++) {
			array[j] = randomDouble();
		}
		return array;
	}


	private static final Integer[] randomIntegers(int num) {
		Integer[] array = new Integer[num];
		for (int j = 0; j < num; j++) {
			array[j] = new Integer(randomInt());
		}
		return array;
	}

	private static final int randomInt() {
		// Returns a value in [0, 1000].
		return (int) Math.round(Math.random() * 1000);
	}

	// Random value in [0, 100] rounded to three decimal places.
	private static final double randomDouble() {
		double val = Math.random()*100;
		int s = 3;
		// Scales by 10^3, rounds, then divides back. For example, 42.12345 becomes 42123 and then
		// 42.123.
		return (double) Math.round(val*Math.round(Math.pow(10,s)))
					/Math.round(Math.pow(10,s));
	}


}
