package com.zalrizo.util.map;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Abstract base class of a hash map whose internal entries are supplied by
 * the subclasses. Besides the usual accessors, the class provides
 * o Methods that allow direct and fast manipulation of entries
 * o Direct access to the set of entries, keys, and values
 * o Methods to change the size and maintenance of internal structure
 * of the map
 * <p/>
 * This class has no internal definition of the structure used to store
 * entries.
 *
 * @param <K>     the class of key
 * @param <V>     the class of value
 * @param <ENTRY> the class of the internal entry of this map
 */
public abstract class AbstractHashMap<ENTRY extends AbstractHashMap.Entry<K, V>, K, V> implements
    Serializable, Cloneable {
  private static final long serialVersionUID = 1L;

  /**
   * The default initial capacity.
   */
  protected static final int DEFAULT_INITIAL_CAPACITY = 11;

  /**
   * The maximum capacity, used if a higher value is implicitly specified
   * by either of the constructors with arguments.
   */
  protected static final int MAXIMUM_CAPACITY = 1 << 30;

  /**
   * The load factor used when none specified in constructor.
   */
  protected static final float DEFAULT_LOAD_FACTOR = 0.75f;

  /**
   * The table, resized as necessary.
   */
  protected transient ENTRY[] table_;

  /**
   * The number of key-value mappings contained in this map.
   */
  protected transient int size_;

  /**
   * The next size value at which to resize (capacity * load factor).
   *
   * @serial
   */
  protected int threshold_;

  /**
   * The load factor for the hash table.
   *
   * @serial
   */
  protected final float loadFactor_;

  /**
   * The number of times this map has been structurally modified.
   * Structural modifications are those that change the number of mappings in
   * the map or otherwise modify its internal structure (e.g.,
   * rehash).  This field is used to make iterators on Collection-views of
   * the map fail-fast.  (See ConcurrentModificationException).
   */
  protected transient int modCount_;

  /**
   * Saved modCount that is used to check to see whether there is concurrent
   * access to the map while traversing the map (using the get first entry/next
   * entry methods).
   */
  protected transient int currentModCount_;

  /**
   * The index of the table entry that is last returned by getFirstEntry() or
   * getNextEntry() methods.
   * This field is for internal use to make using the get first entry/next
   * entry method more efficient.
   */
  private transient int tableIndex;

  /**
   * The entry that is last returned by getFirstEntry() or getNextEntry()
   * methods.
   * This field is for internal use to make using the get first entry/next
   * entry method more efficient.
   */
  private transient ENTRY currentEntry = null;

  /**
   * Cached entry handed out by getAnyEntry(); set by the first add into an empty map, cleared by
   * clear() and refreshed when the cached entry itself is removed.
   */
  private transient volatile ENTRY anyEntry;

  /**
   * Each of these fields are initialized to contain an instance of the
   * appropriate view the first time this view is requested.  The views are
   * stateless, so there's no reason to create more than one of each.
   */
  private transient volatile Set<K> keySetCache = null;
  private transient volatile Collection<V> valuesCache = null;
  private transient Set<ENTRY> entrySetCache = null;

  /**
   * Single shared instance, so it shares tableIndex and currentEntry with
   * getFirstEntry()/getNextEntry().
   */
  private transient FastEntryIterator fastEntryIterator = null;

  /**
   * Constructs an empty map with the specified initial capacity and
   * load factor.
   *
   * @param initialCapacity the initial capacity
   * @param loadFactor      the load factor
   * @throws IllegalArgumentException if the initial capacity is negative
   *                                  or the load factor is nonpositive
   */
  public AbstractHashMap(int initialCapacity, float loadFactor) {
    if (initialCapacity < 0) {
      throw new IllegalArgumentException("Illegal initial capacity: " +
          initialCapacity);
    }
    if (initialCapacity > MAXIMUM_CAPACITY) {
      initialCapacity = MAXIMUM_CAPACITY;
    }
    if (loadFactor <= 0 || Float.isNaN(loadFactor)) {
      throw new IllegalArgumentException("Illegal load factor: " +
          loadFactor);
    }

    // A zero-length table would make indexFor() divide by zero, so the smallest table has one
    // bucket.
    if (initialCapacity == 0) {
      initialCapacity = 1;
    }

    // Example: capacity 11 with load factor 0.75 gives threshold 8.
    threshold_ = (int) (initialCapacity * loadFactor);
    table_ = createEntryTable(initialCapacity);
    loadFactor_ = loadFactor;
  }

  /**
   * Constructs a new map with the same mappings as the
   * specified map.  The map is created with
   * default load factor (0.75) and an initial capacity sufficient to
   * hold the mappings in the specified map.
   *
   * @param map
   */
  public AbstractHashMap(AbstractHashMap<ENTRY, K, V> map) {
    // Example: a source of 30 entries gives (int)(30 / 0.75) + 1 = 41 buckets; small sources still
    // get at least 11.
    this(Math.max((int) (map.size_ / DEFAULT_LOAD_FACTOR) + 1, DEFAULT_INITIAL_CAPACITY),
        DEFAULT_LOAD_FACTOR);

    putAllForCreate(map);
  }

  /**
   * Association the specified value with the specified entry in this map.
   * If the map previously contained a mapping for
   * this entry, the old value is replaced by the specified value.
   *
   * @param e entry of the map
   */
  protected abstract void put(ENTRY e);

  /**
   * Copies all of the mappings from the specified map to this
   * map. These mappings will replace any mappings that this map had for any
   * of the keys currently in the specified map.
   *
   * @param m
   */
  public void putAll(AbstractHashMap<ENTRY, K, V> m) {
    int numKeysToBeAdded = m.size_;
    if (numKeysToBeAdded == 0) {
      return;
    }

    // Grows the table once up front so the puts below do not trigger repeated doublings.
    ensureCapacity(numKeysToBeAdded);

    for (ENTRY e : m.entrySet()) {
      put(e);
    }
  }

  /**
   * Special version of putAll for non-empty maps used by the
   * clone method.
   */
  protected abstract void putAllForCreate(AbstractHashMap<ENTRY, K, V> m);

  protected abstract ENTRY[] createEntryTable(int length);

  /**
   * Removes all mappings from this map.
   */
  public void clear() {
    // Bumped first so any running iterator fails on its next step.
    modCount_++;
    ENTRY tab[] = table_;
    for (int i = 0; i < tab.length; i++) {
      tab[i] = null;
    }
    size_ = 0;
    // Must be reset, or getAnyEntry() would keep returning an entry no longer in the map.
    anyEntry = null;
  }

  /**
   * Returns a shallow copy of this map instance: the keys and
   * values themselves are not cloned.
   *
   * @return a shallow copy of this map.
   */
  @SuppressWarnings("unchecked")
  public Object clone() {
    AbstractHashMap<ENTRY, K, V> result = null;
    try {
      result = (AbstractHashMap<ENTRY, K, V>) super.clone();
    } catch (CloneNotSupportedException e) {
    }
    // The shallow super.clone() shares the table and caches with this map; each is replaced so the
    // copy and the original do not alias each other.
    result.table_ = createEntryTable(table_.length);
    result.anyEntry = null;
    result.entrySetCache = null;
    result.keySetCache = null;
    result.valuesCache = null;
    result.fastEntryIterator = null;
    result.modCount_ = 0;
    result.size_ = 0;
    result.putAllForCreate(this);
    return result;
  }

  protected abstract void transfer(ENTRY[] newTable);

  /**
   * Returns any entry (not necessarily the first entry) in this map (but null
   * if this map is empty).
   * <p/>
   * This method should be able to be invoked any time an entry is put into
   * the map including in the constructor and includes all cases where the
   * map is modified.
   *
   * @return Returns an entry
   */
  public ENTRY getAnyEntry() {
    ENTRY entry = anyEntry;
    // Falls back to a full table scan when no entry is cached.
    return entry != null ? entry : findFirstEntry();
  }

  /**
   * Returns the first entry in this map (but null if this map is empty).
   *
   * @return Returns the first entry in the map if it exists. Otherwise
   *         null.
   */
  public ENTRY getFirstEntry() {
    tableIndex = 0;
    currentEntry = null;
    // Snapshot used by getNextEntry() to detect changes made during the walk.
    currentModCount_ = modCount_;

    if (size_ <= 0) {
      return null;
    }

    // Find first entry
    while ((tableIndex < table_.length) &&
          ((currentEntry = table_[tableIndex++]) == null)) {
    }
    return currentEntry;
  }

  /**
   * Returns the next entry in this map (assuming this method was preceded by
   * a call to either getFirstEntry() or getNextEntry()). Otherwise, it will
   * throw NullPointerException.
   *
   * @return Returns the next entry in the map if it exists. Otherwise, it
   *         will return null.
   * @throws NullPointerException
   */
  public ENTRY getNextEntry() {
    if (currentModCount_ != modCount_) {
      throw new ConcurrentModificationException();
    }

    // Calling this before getFirstEntry(), or after it returned null, dereferences a null
    // currentEntry.
    if ((currentEntry = (ENTRY) currentEntry.next()) == null) {
      // Jump forward to find next key if the current
      // entry does not have any more entries
      while ((tableIndex < table_.length) &&
            ((currentEntry = table_[tableIndex++]) == null)) {
      }
    }
    return currentEntry;
  }

  /**
   * Position is kept in the outer map's fields, not in the iterator, so reset() and
   * getFirstEntry() restart each other's walk.
   */
  private class FastEntryIterator implements Iterator<ENTRY> {
    FastEntryIterator() {
    }

    public void reset() {
      tableIndex = 0;
      currentEntry = null;
      currentModCount_ = modCount_;

      if (size_ > 0) {
        // Find first entry
        while ((tableIndex < table_.length) &&
              ((currentEntry = table_[tableIndex++]) == null)) {
        }
      }
    }

    public final boolean hasNext() {
      return currentEntry != null;
    }

    public final ENTRY next() {
      if (modCount_ != currentModCount_) {
        throw new ConcurrentModificationException();
      }

      // If there is no more entry available, end
      if (currentEntry == null) {
        // Returns null at the end instead of throwing NoSuchElementException, unlike HashIterator.
        return null;
      }

      ENTRY e = currentEntry;

      // Jump forward if the current entry does not have any more entries.
      if ((currentEntry = (ENTRY) currentEntry.next()) == null) {
        while ((tableIndex < table_.length) &&
              ((currentEntry = table_[tableIndex++]) == null)) {
        }
      }
      return e;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * This method returns an iterator that allows fast access of iterating
   * through all of the entries in the map. See getFirstEntry() and
   * getNextEntry() methods for more detail. The iterator does not support
   * remove() (UnsupportedOperationException is thrown). The same iterator
   * instance is reused and shares its position with getFirstEntry() and
   * getNextEntry(), so it is not re-entrant and will have undefined result
   * when used simultaneously.
   * <p/>
   * Note that the iterator returned by this method is not compatible with
   * other Java "for each" requirements (the iterator returned by given the
   * collection's iterator() method). The reason for this is that it is
   * possible
   * to iterate on the same collection at the same time using getFirstEntry()
   * and getNextEntry() and accessing the collection using iterator(). If one
   * of them removes an object during iteration, undefined behavior may
   * result.
   *
   * @return This method returns an iterator that allows fast access of
   *         iterating through all of the entries in the map.
   */
  public Iterator<ENTRY> getFastEntryIterator() {
    if (fastEntryIterator == null) {
      fastEntryIterator = new FastEntryIterator();
    }

    // Every call rewinds the one shared iterator, invalidating any earlier one obtained from this
    // method.
    fastEntryIterator.reset();
    return fastEntryIterator;
  }

  // ACCESSORS

  /**
   * Returns the number of key-value mappings in this map.
   *
   * @return the number of key-value mappings in this map.
   */
  public int size() {
    return size_;
  }

  /**
   * Returns true if this map contains no key-value mappings.
   *
   * @return true if this map contains no key-value mappings.
   */
  public boolean isEmpty() {
    return size_ == 0;
  }

  // VIEWS

  /**
   * Returns a set view of the keys contained in this map.  The set is
   * backed by the map, so changes to the map are reflected in the set, and
   * vice-versa.  (If the map is modified while an iteration over the set is
   * in progress, the results of the iteration are undefined.)
   *
   * @return a set view of the keys contained in this map.
   */
  public Set<K> keySet() {
    Set<K> ks = keySetCache;
    return ks != null ? ks : (keySetCache = createKeySet());
  }

  protected abstract Set<K> createKeySet();

  protected abstract Iterator<K> createKeyIterator();

  abstract class KeySet extends AbstractSet<K> {
    public Iterator<K> iterator() {
      return createKeyIterator();
    }

    public int size() {
      return size_;
    }

    public abstract boolean contains(Object v);

    public abstract boolean remove(Object o);

    public void clear() {
      AbstractHashMap.this.clear();
    }
  }

  /**
   * Returns a collection view of the values contained in this map.  The
   * collection is backed by the map, so changes to the map are reflected in
   * the collection, and vice-versa.  (If the map is modified while an
   * iteration over the collection is in progress, the results of the
   * iteration are undefined.)
   *
   * @return a collection view of the values contained in this map.
   */
  public Collection<V> values() {
    Collection<V> vs = valuesCache;
    return vs != null ? vs : (valuesCache = createValueCollection());
  }

  protected abstract Collection<V> createValueCollection();

  protected abstract Iterator<V> createValueIterator();

  abstract class Values extends AbstractCollection<V> {
    public Iterator<V> iterator() {
      return createValueIterator();
    }

    public int size() {
      return size_;
    }

    public abstract boolean contains(Object v);

    public void clear() {
      AbstractHashMap.this.clear();
    }
  }

  /**
   * Returns a set view of the entries contained in this map.  The
   * set is backed by the map, so changes to the map are reflected in
   * the set, and vice-versa.  (If the map is modified while an
   * iteration over the set is in progress, the results of the
   * iteration are undefined.)
   *
   * @return a set view of the entries contained in this map.
   */
  public Set<ENTRY> entrySet() {
    Set<ENTRY> es = entrySetCache;
    return es != null ? es : (entrySetCache = createEntrySet());
  }

  protected abstract Set<ENTRY> createEntrySet();

  protected abstract Iterator<ENTRY> createEntryIterator();

  abstract class EntrySet extends AbstractSet<ENTRY> {
    public Iterator<ENTRY> iterator() {
      return createEntryIterator();
    }

    public abstract boolean contains(Object obj);

    public abstract boolean remove(Object o);

    public int size() {
      return size_;
    }

    public void clear() {
      AbstractHashMap.this.clear();
    }
  }

  // ADDITIONAL MAINTENANCE METHODS

  /**
   * This method is useful to put the map into a more optimal state for
   * getting/putting for the given number of entries.
   *
   * @param entries The number of entries that this map is intended to be
   *                used for.
   */
  public void ensureCapacity(int entries) {
    // Counted as a structural change even when no resize happens.
    modCount_++;

    if (entries >= threshold_) {
      // Example: 100 entries at load factor 0.75 gives (int)(133.33 + 1) = 134 buckets.
      int newCapacity = (int) ((entries / loadFactor_) + 1);
      if (newCapacity > MAXIMUM_CAPACITY) {
        newCapacity = MAXIMUM_CAPACITY;
      }
      resize(newCapacity);
    }
  }

  /**
   * Adds a new entry and resizes the table when the threshold is reached.
   * <p/>
   * This is similar to put() method but that it is: (a) does not check for
   * existing entries and (b) cannot/does not modify existing entry.
   *
   * @param newEntry    The entry to be added
   * @param bucketIndex The bucket index in which to place the new newEntry
   */
  protected void addEntry(ENTRY newEntry, int bucketIndex) {
    // Overwrites the bucket head, so the caller must already have linked newEntry to the old head.
    table_[bucketIndex] = newEntry;
    if (anyEntry == null) {
      anyEntry = newEntry;
    }
    size_++;

    if (size_ >= threshold_) {
      // Growth is 2n+1, keeping table lengths odd; example: 11 becomes 23, then 47.
      resize(2 * table_.length + 1);
    }
  }

  /**
   * Adds a new entry without checking for size or threshold.
   *
   * @param newEntry
   * @param bucketIndex
   */
  protected void createEntry(ENTRY newEntry, int bucketIndex) {
    // Used where capacity was sized beforehand, so no resize check is done.
    table_[bucketIndex] = newEntry;
    if (anyEntry == null) {
      anyEntry = newEntry;
    }
    size_++;
  }

  // COMPARISON AND HASHING

  /**
   * Returns the hash code value for this map.  The hash code of a map is
   * defined to be the sum of the hash codes of each entry in the map's
   * entrySet() view.
   *
   * @return Returns the hash code value for this map
   * @see Entry#hashCode()
   * @see Object#hashCode()
   */
  public int hashCode() {
    int h = 0;
    Iterator<ENTRY> i = entrySet().iterator();
    while (i.hasNext()) {
      h += i.next().hashCode();
    }
    return h;
  }

  /**
   * Returns the entries of this map, separated by ", " and enclosed in
   * braces.
   *
   * @return the string representation of this map
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("{");

    Iterator<ENTRY> i = entrySet().iterator();
    boolean hasNext = i.hasNext();
    while (hasNext) {
      buf.append(i.next().toString());
      hasNext = i.hasNext();
      if (hasNext) {
        buf.append(", ");
      }
    }

    buf.append("}");
    return buf.toString();
  }

  // UTILITIES FOR JAVA SERIALIZATION

  /**
   * Writes the specific entry to the output stream. Implementation of this
   * class needs to write out the key and the value.
   *
   * @param e     the entry
   * @param stOut the output stream
   * @throws IOException
   */
  protected abstract void writeEntry(ENTRY e, ObjectOutputStream stOut)
      throws IOException;

  /**
   * Reads an entry from the given input stream. Implementation of this class
   * needs to read the next key and the value from the stream, create and
   * initialize the entry and place it in the map.
   *
   * @param stIn the input stream
   * @throws IOException
   * @throws ClassNotFoundException
   */
  protected abstract void readEntry(ObjectInputStream stIn)
      throws IOException, ClassNotFoundException;

  // UTILITY METHODS

  protected static int indexFor(int hash, int length) {
    // Masking the sign bit keeps the index non-negative even for Integer.MIN_VALUE hashes.
    return (hash & 0x7FFFFFFF) % length;
  }

  /**
   * Finds an entry heading a non-empty bucket (the last such bucket of the
   * table), used to refresh the entry returned by getAnyEntry().
   *
   * @return Returns an entry (or null if this is an empty map)
   */
  protected ENTRY findFirstEntry() {
    ENTRY firstEntry = null;
    // Scans the whole table and keeps the last non-empty bucket, so this is linear in capacity.
    for (ENTRY e : table_) {
      if (e != null) {
        firstEntry = e;
      }
    }
    return firstEntry;
  }

  /**
   * Removes and entry and returns the entry that has been removed
   *
   * @param e           the entry to be removed
   * @param bucketIndex the bucket index of the entry
   * @param prev        the previous entry of the entry (can be the same as
   *                    entry)
   * @param next        the next entry of the given entry
   * @return Returns e
   */
  protected ENTRY removeEntry(ENTRY e, int bucketIndex, ENTRY prev, ENTRY next) {
    modCount_++;
    size_--;
    // prev equal to e means e heads its bucket, so the bucket slot itself is relinked.
    if (prev == e) {
      table_[bucketIndex] = next;
    } else {
      prev.setNext(next);
    }

    // Refresh the cached entry after unlinking, so the scan cannot find e again.
    if (e == anyEntry) {
      anyEntry = findFirstEntry();
    }

    return e;
  }

  /**
   * Saves the state of the <tt>AbstractHashMap</tt> instance to a stream
   * (that is, serializes it).
   *
   * @param stOut The output stream to which the map will be written
   * @throws IOException
   * @serialData The <i>capacity</i> of the map (the length of the bucket
   * array) is emitted (int), followed by the
   * <i>size</i> (an int, the number of
   * key-value mappings), followed by each entry as written by
   * writeEntry().  The entries are
   * emitted in no particular order.
   */
  private void writeObject(ObjectOutputStream stOut) throws IOException {
    stOut.defaultWriteObject();

    // Write out the length of the table and the number of mappings
    stOut.writeInt(table_.length);
    // readObject() reads these two ints back in this exact order before the entries.
    stOut.writeInt(size_);

    for (ENTRY e : entrySet()) {
      writeEntry(e, stOut);
    }
  }

  /**
   * Reconstitutes the map instance from a stream (that is,
   * deserializes it).
   *
   * @param stIn The input stream from which the map will be read
   * @throws IOException
   * @throws ClassNotFoundException
   */
  private void readObject(ObjectInputStream stIn)
      throws IOException, ClassNotFoundException {
    stIn.defaultReadObject();

    int numBuckets = stIn.readInt();
    // size_ is transient and starts at zero here; readEntry() is expected to re-add each entry and
    // restore size_ and threshold.
    table_ = createEntryTable(numBuckets);

    int numOfEntries = stIn.readInt();
    for (int i = 0; i < numOfEntries; i++) {
      readEntry(stIn);
    }
  }

  /**
   * Rehashes the contents of this map into a new array with a
   * larger capacity.  This method is called automatically when the
   * number of keys in this map reaches its threshold.
   * <p/>
   * Nothing is done if the current capacity is larger than the given one.
   *
   * @param newCapacity the new capacity
   */
  private void resize(int newCapacity) {
    // Never shrinks; a smaller request leaves table and threshold unchanged.
    if (table_.length > newCapacity) {
      return;
    }

    ENTRY[] newTable = createEntryTable(newCapacity);
    // Entries must be moved into the new table before it replaces table_, as transfer() reads the
    // old one.
    transfer(newTable);
    table_ = newTable;
    threshold_ = (int) (newCapacity * loadFactor_);
  }

// INNER CLASSES

  public abstract static class Entry<K, V> {
    protected int hash_;

    protected Entry(int hash) {
      hash_ = hash;
    }

    /**
     * Compares the specified object with this entry for equality. Returns
     * true if the given object is also an entry and the key and value both
     * map match this. It is up to the subclasses to enforce this though.
     *
     * @param o The object to be compared
     * @return Returns true if they are equal.
     */
    public abstract boolean equals(Object o);

    public abstract String toString();

    public abstract int hashCode();

    /**
     * Gets the next entry in the linked list formed by entries that have
     * the same identical value after performing the hash function (and
     * modulus for the array size).
     *
     * @return Returns the next entry in the linked list of the same hash
     *         code.
     */
    protected abstract Entry<K, V> next();

    /**
     * Sets the next entry in the linked list formed by entries that have
     * the same identical value after performing the hash function (and
     * modulus for the array size).
     *
     * @param n Represents the next entry in the linked list.
     */
    protected abstract void setNext(Entry<K, V> n);

    protected abstract Object clone();
  }

  abstract class HashIterator {
    protected int expectedModCount_;  // For fast-fail
    private ENTRY upcomingEntry;       // next entry to return
    private int tableIndex;          // current slot
    private ENTRY lastReturned;         // current entry

    protected HashIterator() {
      expectedModCount_ = modCount_;
      ENTRY[] t = table_;
      int i = t.length;
      ENTRY n = null;
      if (size_ != 0) { // advance to first entry
        // Walks buckets from the end of the table toward index 0, the reverse of getFirstEntry().
        while (i > 0 && (n = t[--i]) == null) {
        }
      }
      upcomingEntry = n;
      tableIndex = i;
    }

    public boolean hasNext() {
      return upcomingEntry != null;
    }

    protected ENTRY nextEntry() {
      if (modCount_ != expectedModCount_) {
        throw new ConcurrentModificationException();
      }
      ENTRY e = upcomingEntry;
      if (e == null) {
        throw new NoSuchElementException();
      }

      ENTRY n = (ENTRY) e.next();
      ENTRY[] t = table_;
      int i = tableIndex;
      // Once the chain ends, moves to the next lower non-empty bucket; stops at index 0.
      while (n == null && i > 0) {
        n = t[--i];
      }
      tableIndex = i;
      upcomingEntry = n;
      return lastReturned = e;
    }

    protected ENTRY getCurrentEntry() {
      return lastReturned;
    }

    protected void setCurrentEntry(ENTRY entry) {
      lastReturned = entry;
    }

    public abstract void remove();
  }
}
