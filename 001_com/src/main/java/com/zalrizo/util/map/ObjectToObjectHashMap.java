/*
 * Implements a chained hash map over arbitrary key and value objects: each table_ bucket holds a
 * singly linked list of Entry nodes, new nodes are put at the head of their bucket, and a null key
 * is swapped for a private sentinel object before hashing, so every stored key is non-null.
 * Lookup, insert and removal all take the same path: maskNull, then hash (the raw hashCode), then
 * indexFor over table_.length, then a walk that compares the cached hash before calling equals.
 * The table array, modification count, sizing and entry linking come from AbstractHashMap, and
 * this class plugs into it through hooks such as transfer, createEntryTable, writeEntry/readEntry
 * and the key, value and entry view factories. Public put bumps modCount_ before adding a key,
 * while putAll, copying and reading from a stream go through putInternal, which does not. A main
 * method times three ways of iterating, including java.util.HashMap as a baseline.
 */
package com.zalrizo.util.map;

import com.zalrizo.util.UserPreferences;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Specialized HashMap implementation that uses Object key and Object value
 * types.
 * Null keys are stored using a special sentinel object; null values are
 * stored as they are.
 * This implementation also provides a special iterator <code>getFastEntryIterator()</code>
 * that can be used instead of entrySet().iterator() to process each entry.
 */
public class ObjectToObjectHashMap<K,V> extends AbstractHashMap<ObjectToObjectHashMap.Entry<K,V>,K,V> implements Map<K,V> {

  /**
   * Represents a null key inside the table.
   */
  private final static Object NULL_SENTINEL = new Object();
  
  private static final long serialVersionUID = -1873459862345678532L;

  /**
   * Constructs new empty map with specified initial capacity and specified 
   * load factor.  Load factor represents the ratio between number of elements
   * and number of buckets.
   */
  public ObjectToObjectHashMap(int initialCapacity, float loadFactor) {
    super(initialCapacity, loadFactor);
  }

  /**
   * Constructs new empty map with specified initial capacity and default
   * load factor of 0.75.
   */
  public ObjectToObjectHashMap(int initialCapacity) {
    this(initialCapacity, DEFAULT_LOAD_FACTOR);
  }
  
  /**
   * Constructs default empty map with initial capacity of 11 and load factor of 0.75
   */
  public ObjectToObjectHashMap() {
    this(DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR);
  }

  /**
   * Constructs a new map with same content as the specified map.
   */
  public ObjectToObjectHashMap(ObjectToObjectHashMap map) {
    super(map);
  }

  public V put(K newkey, V newvalue) {
    // Masking comes first because hash calls hashCode on its argument, so a raw null key would
    // fail there.
    Object key = maskNull(newkey);
    int hash = hash(key);
    int i = indexFor(hash, table_.length);

    // walk till end of list and find whether we have the same key
    for (Entry e = table_[i]; e != null; e = e.next_) {
      // The cached hash is compared first as a cheap filter; eq is called only on a hash match,
      // with the stored non-null key as its receiver.
      if (e.hash_ == hash && eq(e.key_, key)) {
        Object oldValue = e.value_;
        // Replacing a value in place leaves modCount_ and the chain untouched, so iterators
        // already open over the map carry on without a ConcurrentModificationException.
        e.value_ = newvalue;
        return (V)oldValue;
      }
    }

    modCount_++;
    // The new entry is built with the current bucket head as its next_, so it becomes the new head
    // of the chain; modCount_ is bumped on the line before.
    addEntry(createObjectToObjectEntry(hash, key, newvalue, table_[i]), i);
    // Returns null for a new key, which is the same result as replacing an existing null value.
    return null;
  }

  public void putAll(Map<? extends K,? extends V> map) {
    int mapSize = map.size();
    // An empty source returns before ensureCapacity, so the table is not touched at all.
    if (mapSize == 0) {
      return;
    }
    // Capacity is sized by the incoming count even when many of those keys already exist here.
    this.ensureCapacity(mapSize);
    Iterator i = map.entrySet().iterator();
    while (i.hasNext()) {
      Map.Entry<K,V> e = (Map.Entry<K,V>) i.next();
      // putInternal skips the modCount_ bump, so a bulk put does not show up as a modification to
      // open iterators.
      putInternal(e.getKey(), e.getValue());
    }
  }

  public V remove(Object key) {
    Entry<K,V> e = removeByKey(key);
    // Returns null both when the key is absent and when it was mapped to null; use containsKey
    // first to tell the two apart.
    return (e == null ? null : e.value_);
  }
  
  /**
   * Returns any key from the map.  If the map is empty - an IllegalStateException is thrown.
   */
  public K getAnyKey() {
    // getAnyEntry decides which entry comes back; a null result is read as an empty map.
    Entry<K,V> e = getAnyEntry();
    if (e == null) {
      throw new IllegalStateException("ObjectToObjectHashMap is empty.");
    }
    // getKey unmasks the sentinel, so a stored null key comes back as null.
    return e.getKey();
  }

  /**
   * Returns any value from the map.  If the map is empty - an IllegalStateException is thrown.
   */
  public V getAnyValue() {
    Entry<K,V> e = getAnyEntry();
    if (e == null) {
      throw new IllegalStateException("ObjectToObjectHashMap is empty.");
    }
    return e.getValue();
  }

  public V get(Object key) {
    // The parameter is overwritten with its stored form so the sentinel is found for a null key.
    key = maskNull(key);
    int hash = hash(key);
    Entry<K,V> e = table_[indexFor(hash, table_.length)];

    while (e != null) {
      if (e.hash_ == hash && eq(((Entry)e).key_, key)) {
        return e.value_;
      }
      e = e.next_;
    }
    return null;
  }

  /**
   * Needed alongside get, because get returns null both for a missing key and for a key mapped to
   * null.
   */
  public boolean containsKey(Object key) {
    key = maskNull(key);
    int hash = hash(key);

    // walk till end of list and find whether we have the same key
    for (Entry e = table_[indexFor(hash, table_.length)]; e != null; e = e.next_) {
      if (e.hash_ == hash && eq(e.key_, key)) {
        return true;
      }
    }
    return false;
  }

  public boolean containsValue(Object value) {
    Entry[] tbl = table_;
    // Scans every bucket, so the cost grows with table_.length as well as with the number of
    // entries.
    for (int i = 0; i < tbl.length; i++) {
      for (Entry e = tbl[i]; e != null; e = e.next_) {
        // The identity test covers a null argument, which matches only entries whose value_ is
        // null; eq is reached only for a non-null value because it dereferences its first
        // argument.
        if (value == e.value_ || (value != null && eq(value, e.value_))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns <code>Entry</code> object corresponding to specified key object.
   * Returns <code>null</code> if no such mapping.  If the key object is found, then
   * it's posible to obtain (get) both key and value associated with this object.
   */
  public Entry<K,V> getEntry(Object entryKey) {
		// The key is hashed as given, not masked, so it must be in stored form: for a null key the
		// caller passes the sentinel, as ObjectEntrySet.contains does with e.key_.
		int hash = hash(entryKey);
		Entry<K,V> entry = table_[indexFor(hash, table_.length)];
		// Stops on the first entry whose hash and key both match, or at the end of the chain, in
		// which case null is returned.
		while (entry != null && !(entry.hash_ == hash && eq(entry.key_, entryKey))) {
			entry = entry.next_;
		}
		return entry;
	}
    
  /**
   * Returns iterator over values.
   */
  public Iterator<V> valueIterator() {
    return createValueIterator();
  }

  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    // Only another ObjectToObjectHashMap can be equal; a java.util.HashMap with the same content
    // returns false.
    if (obj instanceof ObjectToObjectHashMap == false) {
      return false;
    }

    // check whether another map has the same size
    ObjectToObjectHashMap<K,V> map = (ObjectToObjectHashMap<K,V>)obj;
    if (map.size() != size()) {
      return false;
    }
    
    // check each (key,value) pair from this map
    try {
    	Iterator i = entrySet().iterator();
      while (i.hasNext()) {
        Map.Entry<K,V> e = (Map.Entry<K,V>) i.next();
        if (e.getValue() == null) {
          // A null value here needs the other map to hold the same key with a null value, so get
          // returning null is not enough on its own and containsKey must confirm it.
          if (map.get(e.getKey()) != null || map.containsKey(e.getKey()) == false) {
            return false;
          }
        } else {
          if (e.getValue().equals(map.get(e.getKey())) == false) {
            return false;
          }
        }
      }
    } catch (ClassCastException e) {
      return false;
    } catch (NullPointerException e) {
      return false;
    }
    return true;
  }

  protected void put(Entry<K,V> entry) {
    // entry.key_ is already masked; put masks again, and maskNull returns the sentinel unchanged,
    // so a null key still maps to the sentinel.
    put((K)entry.key_, entry.value_);
  }

  protected void putAllForCreate(AbstractHashMap map) {
    // A source of any other AbstractHashMap subclass is ignored without an error, leaving this map
    // empty.
    if (map instanceof ObjectToObjectHashMap == false) {
      return;
    }
    Iterator i = ((ObjectToObjectHashMap)map).entrySet().iterator();
    while (i.hasNext()) {
      Entry<K,V> e = (Entry<K,V>) i.next();
      // Passes the stored key; putInternal's second mask is harmless for the same reason as in
      // put(Entry).
      putInternal((K)e.key_, e.value_);
    }
  }

  protected Entry<K,V>[] createEntryTable(int size) {
    return new Entry[size];
  }

  /**
   * Moves every node into newTable in place, without allocating new entries.
   */
  protected void transfer(Entry<K,V>[] newTable) {
    int newCapacity = newTable.length;

    for (int j = 0; j < table_.length; j++) {
      Entry<K,V> e = table_[j];
      if (e != null) {
        // Each old slot is cleared as it is emptied, so the old table no longer holds any chain.
        table_[j] = null;
        do {
          Entry<K,V> next = e.next_;
          // Uses the cached hash_, so key hashCode is not called again while resizing.
          int i = indexFor(e.hash_, newCapacity);
          e.next_ = newTable[i];
          // Nodes are pushed onto the head of their new bucket, so chain order reverses: old A→B
          // landing in one new bucket becomes B→A.
          newTable[i] = e;
          e = next;
        } while (e != null);
      }
    }
  }

  protected void writeEntry(Entry<K,V> entry, ObjectOutputStream s) throws IOException {
    // Writes the unmasked key: the sentinel is a plain Object, which is not Serializable and whose
    // identity would not survive a read anyway, so null is written and readEntry masks it again.
    s.writeObject(entry.getKey());
    s.writeObject(entry.getValue());
  }

  protected void readEntry(ObjectInputStream s) throws IOException, ClassNotFoundException {
    // Java evaluates arguments left to right, so the key is read before the value, matching the
    // order writeEntry writes them.
    putInternal((K)s.readObject(), (V)s.readObject());
  }

  public Set entrySet() {
    return super.entrySet();
  }
  
  /**
   * The view factories below are called by the base class; each view delegates membership and
   * removal back to this map's own lookups.
   */
  protected Set createKeySet() {
    return new ObjectKeySet();
  }
  
  protected Iterator createKeyIterator() {
    return new ObjectKeyIterator();
  }
  
  protected Collection createValueCollection() {
    return new ObjectValues();
  }
  
  protected Iterator<V> createValueIterator() {
    return new ObjectValueIterator();
  }

  protected Set createEntrySet() {
    return new ObjectEntrySet();
  }
  
  protected Iterator createEntryIterator() {
    return new EntryIterator();
  }
  
  /**
   * Puts a mapping without incrementing the modification count,
   * using createEntry instead of addEntry.
   */
  private void putInternal(K key, V value) {
    // Follows the same masked lookup as put, but leaves modCount_ unchanged.
    Object maskedKey = maskNull(key);
    int hash = hash(maskedKey);
    int i = indexFor(hash, table_.length);

    // walk till end of list and find whether we have the same key
    for (Entry<K,V> e = table_[i]; e != null; e = e.next_) {
      if (e.hash_ == hash && eq(e.key_, maskedKey)) {
        e.value_ = value;
        return;
      }
    }
    // Uses createEntry rather than addEntry; the new node again becomes the bucket head.
    createEntry(createObjectToObjectEntry(hash, maskedKey, value, table_[i]), i);
  }
  
  private Entry<K,V> removeByKey(Object key) {
    Entry<K,V> e = null;
    // Callers may pass an unmasked key, including the key that HashIterator.remove takes from
    // getKey.
    key = maskNull(key);

    int hash = hash(key);
    int i = indexFor(hash, table_.length);
    Entry prev;
    // prev starts at the bucket head, so when the head itself matches, prev and curr are the same
    // node when removeEntry is called.
    Entry curr = prev = table_[i];

    while (curr != null) {
      // next is captured before removeEntry runs, so the neighbours passed to it are the ones the
      // node had before removal.
      Entry<K,V> next = curr.next_;

      if (curr.hash_ == hash && eq(curr.key_, key)) {
        // Returns the node removeEntry hands back, or null if the whole chain was walked without a
        // match.
        e = (Entry<K,V>)removeEntry(curr, i, prev, next);
        break;
      }
      prev = curr;
      curr = next;
    }
    return e;
  }

  private Entry<K,V> removeMapping(Object o) {
    Entry<K,V> e = null;

    // Anything that is not an Entry of this class removes nothing and yields null.
    if (o instanceof Entry) {
      Entry em = (Entry)o;
      // em.key_ is in stored form, so it hashes to the same bucket it was inserted into.
      int hash = hash( em.key_);
      int i = indexFor(hash, table_.length);
      Entry prev;
      Entry curr = prev = table_[i];

      while (curr != null) {
        Entry next = curr.next_;

        // Entry.equals compares keys with equals but values by identity, so an entry holding an
        // equal but distinct value object is not removed.
        if (curr.hash_ == hash && curr.equals(em)) {
          return (Entry<K,V>)removeEntry(curr, i, prev, next);
        }
        prev = curr;
        curr = next;
      }
    }
    return e;
  }

  /**
   * The single factory that put and putInternal both use to build nodes.
   */
  protected Entry<K,V> createObjectToObjectEntry(int hash, Object key, V value, Entry<K,V> next) {
    return new Entry<K,V>(hash, key, value, next);
  }

  public static class Entry<K,V> extends AbstractHashMap.Entry<K,V> implements Map.Entry<K,V> {

    /**
     * Holds the masked key, so the sentinel stands in for a null key; getKey undoes the mask.
     */
    protected Object key_;
    protected V value_;
    protected Entry<K,V> next_;

    protected Entry(int hash, Object k, V v, Entry<K,V> n) {
      super(hash);
      value_ = v;
      key_ = k;
      next_ = n;
    }

    protected Object clone() {
      // Copies the rest of the chain recursively, so recursion depth equals the chain length after
      // this node.
      return new Entry<K,V>(hash_, key_, value_, (next_ == null ? null : (Entry<K,V>)next_.clone()));
    }

    // public ==================================================================

    public K getKey() {
      // Unmasks so callers never see the sentinel.
      return (K)unmaskNull(key_);
    }

    public V getValue() {
      return value_;
    }

    /**
     * Writes straight into the live node without touching modCount_, so it is seen by the map at
     * once.
     */
    public V setValue(V newValue) {
      Object oldValue = value_;
      value_ = newValue;
      return (V)oldValue;
    }

    public boolean equals(Object o) {
      if (!(o instanceof Entry)) {
        return false;
      }

      Entry e = (Entry)o;
      // Keys match by identity or equals; a null key_ only matches the same reference.
      if (this.key_ != e.key_ && (this.key_ == null || this.key_.equals(e.key_) == false)) {
        return false;
      }
      // Values match only by reference, so two distinct Integer objects holding 5 make the entries
      // unequal.
      return (this.value_ == e.value_);
    }

    public String toString() {
      return getKey() + "=" + value_;
    }

    public int hashCode() {
      // hash_ is the stored key's hashCode, XORed with the value's hashCode; a null value adds 0.
      // For key hash 6 and value hash 3 the result is 6 ^ 3 = 5.
      return hash_ ^ (value_ == null ? 0 : value_.hashCode());
    }

    

    // protected ===============================================================

    protected AbstractHashMap.Entry<K,V> next() {
      // Linking hooks that let the base class walk and relink chains without knowing this Entry
      // type.
      return next_;
    }

    protected void setNext(AbstractHashMap.Entry<K,V> n) {
      next_ = (Entry<K,V>)n;
    }
  }

  static protected int hash(Object key) {
    // Uses hashCode as is, with no bit mixing; the argument must already be masked, because null
    // would throw here.
    return key.hashCode();
  }

  static protected Object maskNull(Object key) {
    // Every path that stores or looks up a key goes through this, so the table never holds a null
    // key.
    return (key == null ? NULL_SENTINEL : key);
  }

  static protected Object unmaskNull(Object key) {
    return (key == NULL_SENTINEL ? null : key);
  }

  static protected boolean eq(Object x, Object y) {
    // x must be non-null; callers pass a stored key or a value they have already checked for null.
    return x == y || x.equals(y);
  }
  
  class HashIterator extends AbstractHashMap.HashIterator { 
    public void remove() {
      // Throws when next has not been called yet or the current entry was already removed.
      if (getCurrentEntry() == null) {
        throw new IllegalStateException();
      }
      if (modCount_ != expectedModCount_) {
        throw new ConcurrentModificationException();
      }
      // The key is unmasked here and masked again inside removeByKey, so removal of a null key
      // still finds the sentinel.
      Object k = ((Entry<K,V>)getCurrentEntry()).getKey();
      // Clearing the current entry makes a second remove without a new next call throw.
      setCurrentEntry(null);
      ObjectToObjectHashMap.this.removeByKey(k);
      // Resyncs the expected count so the iterator's own removal is not later reported as a
      // concurrent change.
      expectedModCount_ = modCount_;
    }
  }
  
  class ObjectValueIterator extends HashIterator implements Iterator<V> {
    public V next() {
      return ((Entry<K,V>)nextEntry()).value_;
    }
  }
  
  class ObjectKeyIterator extends HashIterator implements Iterator {
    public Object next() {
      return ((Entry)nextEntry()).getKey();
    }
  }
  
  class EntryIterator extends HashIterator implements Iterator {
    public Object next() {
      // Returns the live node, so setValue on it writes through to the map.
      return nextEntry();
    }
  }

  class ObjectKeySet extends AbstractHashMap.KeySet {
    public boolean contains(Object o) {
      return ObjectToObjectHashMap.this.containsKey(o);
    }
    public boolean remove(Object o) {
      // True only when a mapping was actually found and removed.
      return (ObjectToObjectHashMap.this.removeByKey(o) != null);
    }
  }

  class ObjectValues extends AbstractHashMap.Values {
    public boolean contains(Object o) {
      return ObjectToObjectHashMap.this.containsValue(o);
    }
  }

  class ObjectEntrySet extends AbstractHashMap.EntrySet {
    public boolean contains(Object o) {
      if (o instanceof Entry == false) {
        return false;
      }
      Entry e = (Entry)o;
      // Looks up by the entry's stored key, which getEntry requires.
      Entry candidate = ObjectToObjectHashMap.this.getEntry(e.key_);
      // A hit needs an entry with an equal key and the identical value object, following
      // Entry.equals.
      return (candidate != null && candidate.equals(e));
    }
    public boolean remove(Object o) {
      return (ObjectToObjectHashMap.this.removeMapping(o) != null);
    }
  }
  
  
  

  /**
   * Testing.
   */
  public static void main(String[] args) {
    // Same capacity 8 and load factor 0.9 each time, with 7, 4, 1 and then 0 elements.
    runBenchmarks(8, 0.9, 7, 10000000L);
    runBenchmarks(8, 0.9, 4, 10000000L);
    runBenchmarks(8, 0.9, 1, 10000000L);
    runBenchmarks(8, 0.9, 0, 10000000L);
  }
  
  private static void runBenchmarks(int initialCapacity, double loadFactor, int elementCount, long iterations) {
    // The three benchmarks run in this order for each size, each building its own map.
    benchmarkStandardHashMap(initialCapacity, loadFactor, elementCount, iterations);
    benchmarkGetFirstNext(initialCapacity, loadFactor, elementCount, iterations);
    benchmarkFastIterator(initialCapacity, loadFactor, elementCount, iterations);
  }
  
  private static void benchmarkFastIterator(int initialCapacity, double loadFactor, int elementCount, long iterations) {
    System.out.println("Testing ObjectToObjectHashMap fast iterator...");
    // Seeded from the clock, so the keys differ between runs.
    Random r = new Random(System.currentTimeMillis());
    ObjectToObjectHashMap<Long,Long> map1 = new ObjectToObjectHashMap<Long,Long>(initialCapacity, (float)loadFactor);
    for (int i = 1; i <= elementCount; i++) {
      // put returns the old Long when a random key is already present, which is never null, so the
      // loop draws again until a new key is inserted and the size comes out as elementCount.
      while (map1.put(new Long(r.nextLong()), new Long(i)) != null) {}
    }
    if (map1.size() != elementCount) {
      System.err.println("Expected " + elementCount + " elements, actually put " + map1.size());
      return;
    }
    System.out.println("Created map with " + initialCapacity + " initial capacity and " + map1.size() + " elements");

    // do warmup
    long sum = 0;
    // Warmup runs 10 × iterations/100 passes, e.g. 10 × 100,000 = 1,000,000 passes when iterations
    // is 10,000,000.
    for (int j = 0; j < 10; j++) { 
      for (long i = 0; i < iterations / 100; i++) {
        Iterator iterator = map1.getFastEntryIterator();
        while (iterator.hasNext()) {
          Entry<Long,Long> e = (Entry<Long,Long>)iterator.next();
          sum += e.getValue();
        }
      }
    }
    
    // perform performance measurement
    long count = 0;
    long startTime = System.currentTimeMillis();
    for (long i = 0; i < iterations; i++) {
      Iterator iterator = map1.getFastEntryIterator();
      while (iterator.hasNext()) {
        Entry<Long,Long> e = (Entry<Long,Long>)iterator.next();
        sum += e.getValue();
        count++;
      }
    }
    long duration = System.currentTimeMillis() - startTime;
    // Avoids division by zero when the timed loop finishes within one clock tick.
    if (duration == 0) {
      duration = 1;
    }
    // The duration is printed as seconds and tenths: 2345 ms gives "2.3 seconds"; speed counts
    // whole passes over the map, not entries, and sum is printed so the loop's result is used.
    System.out.println(iterations + " iterations passed, total duration = " + (duration / 1000) + "." + (duration / 100) % 10 + " seconds, speed = " + ((long)((double)iterations * 1000 / duration)) + " iter/sec, sum=" + sum + ", count=" + count);    
  }
  
  private static void benchmarkGetFirstNext(int initialCapacity, double loadFactor, int elementCount, long iterations) {
    System.out.println("Testing ObjectToObjectHashMap getFirst()/getNext()...");
    Random r = new Random(System.currentTimeMillis());
    ObjectToObjectHashMap<Long,Long> map1 = new ObjectToObjectHashMap<Long,Long>(initialCapacity, (float)loadFactor);
    for (int i = 1; i <= elementCount; i++) {
      while (map1.put(new Long(r.nextLong()), new Long(i)) != null) {}
    }
    if (map1.size() != elementCount) {
      System.err.println("Expected " + elementCount + " elements, actually put " + map1.size());
      return;
    }
    System.out.println("Created map with " + initialCapacity + " initial capacity and " + map1.size() + " elements");

    // do warmup
    long sum = 0;
    for (int j = 0; j < 10; j++) { 
      for (long i = 0; i < iterations / 100; i++) {
        // getNextEntry takes no argument, so the walk position is kept by map1 between calls
        // rather than in the loop variable.
        for (Entry<Long,Long> e = map1.getFirstEntry(); e != null; e = map1.getNextEntry()) {
          sum += e.getValue();
        }
      }
    }
    
    // perform performance measurement
    long count = 0;
    long startTime = System.currentTimeMillis();
    for (long i = 0; i < iterations; i++) {
      for (Entry<Long,Long> e = map1.getFirstEntry(); e != null; e = map1.getNextEntry()) {
        sum += e.getValue();
        count++;
      }
    }
    long duration = System.currentTimeMillis() - startTime;
    if (duration == 0) {
      duration = 1;
    }
    System.out.println(iterations + " iterations passed, total duration = " + (duration / 1000) + "." + (duration / 100) % 10 + " seconds, speed = " + ((long)((double)iterations * 1000 / duration)) + " iter/sec, sum=" + sum + ", count=" + count);
  }

  private static void benchmarkStandardHashMap(int initialCapacity, double loadFactor, int elementCount, long iterations) {
    System.out.println("Testing standard HashMap...");
    Random r = new Random(System.currentTimeMillis());
    // Uses the same capacity and load factor as the other two benchmarks for a like-for-like
    // baseline.
    HashMap<Long,Long> map1 = new HashMap<Long,Long>(initialCapacity, (float)loadFactor);
    for (int i = 1; i <= elementCount; i++) {
      while (map1.put(new Long(r.nextLong()), new Long(i)) != null) {}
    }
    if (map1.size() != elementCount) {
      System.err.println("Expected " + elementCount + " elements, actually put " + map1.size());
      return;
    }
    System.out.println("Created map with " + initialCapacity + " initial capacity and " + map1.size() + " elements");

    // do warmup
    long sum = 0;
    for (int j = 0; j < 10; j++) { 
      for (long i = 0; i < iterations / 100; i++) {
        // The for-each builds a new entry-set iterator on every pass, which is part of what is
        // timed.
        for (Map.Entry<Long,Long> e : map1.entrySet()) {
          sum += e.getValue();
        }
      }
    }
    
    // perform performance measurement
    long count = 0;
    long startTime = System.currentTimeMillis();
    for (long i = 0; i < iterations; i++) {
      for (Map.Entry<Long,Long> e : map1.entrySet()) {
        sum += e.getValue();
        count++;
      }
    }
    long duration = System.currentTimeMillis() - startTime;
    if (duration == 0) {
      duration = 1;
    }
    System.out.println(iterations + " iterations passed, total duration = " + (duration / 1000) + "." + (duration / 100) % 10 + " seconds, speed = " + ((long)((double)iterations * 1000 / duration)) + " iter/sec, sum=" + sum + ", count=" + count);    
  }

  private static void runMapComparison(boolean debug, int scale) {
    long milestoneTime = System.currentTimeMillis();
    long cnt = 0;

    ObjectToObjectHashMap map = new ObjectToObjectHashMap();
    // A java.util.HashMap that receives the same puts and some of the same removes, printed at the
    // end next to the custom map.
    HashMap map1 = new HashMap();
    
    for (int i = 0; i < 5000 * scale; i++) {
      // Keys fall in [0, 10 × scale), so with scale 1 the 5000 puts land on at most 10 distinct
      // keys and most of them overwrite.
      int key = (int)(Math.random() * 10.0 * scale);
      int value = (int)(Math.random() * 10.0 * scale);
      map.put(new Integer(key), new Integer(value));
      map1.put(new Integer(key), new Integer(value));
    }
    long elapsed = System.currentTimeMillis() - milestoneTime;
    milestoneTime = System.currentTimeMillis();
    cnt += elapsed;
    System.out.println(">>>>>>>>>>>>>>>> " + "checkpoint (put) = " + elapsed);

    for (int i = 0; i < 5000 * scale; i++) {
      int key = (int)(Math.random() * 10.0 * scale);
      map.get(new Integer(key));
    }
    elapsed = System.currentTimeMillis() - milestoneTime;
    milestoneTime = System.currentTimeMillis();
    cnt += elapsed;
    System.out.println(">>>>>>>>>>>>>>>> " + "checkpoint (get) = " + elapsed);
    if (debug) {
      System.out.println("keys = " + map.keySet());
    }
    if (debug) {
      System.out.println("values = " + map.values());
    }
    if (debug) {
      System.out.println("entrySet = " + map.entrySet());
    }
    if (debug) {
      System.out.println("map = " + map);
    }
    ObjectToObjectHashMap map2 = (ObjectToObjectHashMap)map.clone();
    for (int i = 0; i < 1 * scale; i++) {
      // Each pass replaces map with a fresh clone of map2, so only the last clone is kept.
      map = (ObjectToObjectHashMap)map2.clone();
    }
    elapsed = System.currentTimeMillis() - milestoneTime;
    milestoneTime = System.currentTimeMillis();
    cnt += elapsed;
    System.out.println(">>>>>>>>>>>>>>>> " + "checkpoint (clone) = " + elapsed);

    if (debug) {
      System.out.println("clone = " + map2);
    }

    ObjectToObjectHashMap map3 = (ObjectToObjectHashMap)map.clone();
    for (int i = 0; i < 1 * scale; i++) {
      map.clear();
      // Clearing first means each pass refills an empty map from the copy held in map3.
      map.putAll((AbstractHashMap)map3);
    }

    elapsed = System.currentTimeMillis() - milestoneTime;
    milestoneTime = System.currentTimeMillis();
    cnt += elapsed;
    System.out.println(">>>>>>>>>>>>>>>> " + "checkpoint (clear/putAll) = " + elapsed);

    for (int i = 0; i < 1000 * scale; i++) {
      // Math.round over random × i gives keys in [0, i], so early passes only touch small keys.
      int key = (int)Math.round(Math.random() * i);
      if (map.containsKey(new Integer(key))) {
        map.remove(new Integer(key));
        map1.remove(new Integer(key));
      }
      if (map3.containsKey(new Integer(key))) {
        map3.remove(new Integer(key)); 
      } 
    }

    elapsed = System.currentTimeMillis() - milestoneTime;
    milestoneTime = System.currentTimeMillis();
    cnt += elapsed;
    System.out.println(">>>>>>>>>>>>>>>> " + "checkpoint (remove/containsKey) = " + elapsed);

    for (int i = 0; i < 100 * scale; i++) {
      int key = (int)(Math.random() * i);
      Integer value = new Integer((int)(Math.random() * i * 1000.0));
      // When the random value is present, a separately drawn random key is removed, not the key
      // that holds that value.
      if (map.containsValue(value)) {
        map.remove(new Integer(key));
        map1.remove(new Integer(key));
      }
      if (map3.containsValue(value)) {
        map3.remove(new Integer(key)); 
      } 
    }

    elapsed = System.currentTimeMillis() - milestoneTime;
    milestoneTime = System.currentTimeMillis();
    cnt += elapsed;
    System.out.println(">>>>>>>>>>>>>>>> " + "checkpoint (remove/containsValue) = " + elapsed);

    if (debug) {
      System.out.println("equals = " + map.equals(map3));
    }

    if (debug) {
      System.out.println("hashes, map = " + map.hashCode() + ",   clone = " + map3.hashCode());
    }

    for (int i = 0; i < 500 * scale; i++) {
      // Each pass stores the map in UserPreferences and reads it back, and the map read back
      // replaces map; this is what the serialization checkpoint times.
      UserPreferences.getInstance().put("dummykey", map);
      map = (ObjectToObjectHashMap)UserPreferences.getInstance().get("dummykey");
    }
    
    if (debug) {
      System.out.println(">>>>>> after serialization");
    }

    if (debug) {
      System.out.println("map = " + map);
    }

    if (debug) {
      System.out.println("equals = " + map.equals(map3));
    }

    if (debug) {
      System.out.println("hashes, map = " + map.hashCode() + ",   clone = " + map3.hashCode());
    }

    elapsed = System.currentTimeMillis() - milestoneTime;
    cnt += elapsed;
    System.out.println(">>" + map);
    System.out.println(">>" + map1);
    System.out.println(">>>>>>>>>>>>>>>> " + "checkpoint (serialization/deserialization) = " + elapsed);
    System.out.println(">>>>>>>>>>>>>>>>>>> " + "total time = " + cnt);
  }
}
