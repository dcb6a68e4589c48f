package com.zalrizo.util.map;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A Map mapping object to int (counters). It's a compact implementation similar to {@link
 * java.util.Hashtable} but it's using native int to store value.
 *
 * @param <T> the type of keys maintained by this map
 */
public class ObjectCounterMap<T
                              >

{

  /**
   * Value returned for a key that is not in the map.
   */
  public static final int UNDEFINED_VALUE = Integer.MIN_VALUE;

  protected static final int DEFAULT_INITIAL_CAPACITY = 11;


  private static final Object nullKeyMarker = new Object();

  /**
   * Maximum possible capacity for this class.
   */
  protected static final int MAXIMUM_CAPACITY = 1 << 30;

  /**
   * The default load factor for this table.  Used when not specified in the constructor.
   */
  protected static final float DEFAULT_LOAD_FACTOR = 0.75f;

  /**
   * The hash table's buckets are placed in an Entry[].
   *
   * If you look up a bucket, you'll find the first Entry for that bucket.  Subsequent ones (for the same bucket) are
   * chained via the next_ pointer.
   */
  protected transient Entry<T>[] table_;

  /**
   * The size is the current number of mappings, not the size of the hashtable.  This is also the number of chained
   * Entries, counting all of them in the next_ links of the table elements.
   */
  protected transient int size_;

  /**
   * 'anyEntry_' is nulled if we don't know a current entry, or it points to any entry.
   */
  protected transient Entry<T> anyEntry_;

  /**
   * The next size_ value at which to resize (capacity * load factor).
   */
  protected int threshold_;

  /**
   * The load factor for the hashtable.
   */
  protected final float loadFactor_;


  public ObjectCounterMap(int initialCapacity, float loadFactor) {
    if ( initialCapacity < 0 )
        throw new IllegalArgumentException("Illegal initial capacity: " + initialCapacity);
    if ( initialCapacity > MAXIMUM_CAPACITY ) initialCapacity = MAXIMUM_CAPACITY;
    if ( loadFactor <= 0 || Float.isNaN(loadFactor) )
        throw new IllegalArgumentException("Illegal load factor: " + loadFactor);

    if ( initialCapacity == 0 ) initialCapacity = 1;  // Avoid zero hash table.
    threshold_ = (int) (initialCapacity * loadFactor);
    table_ = new Entry[initialCapacity];
    loadFactor_ = loadFactor;
  }

  public ObjectCounterMap(int initialCapacity) {
    this(initialCapacity, DEFAULT_LOAD_FACTOR);
  }


  public ObjectCounterMap() {
    this(DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR);
  }


  /**
   * Clear the map.
   */
  public void clear() {

    Entry<T>[] table = table_;

    for ( int i = 0; i < table.length; i++ ) {
      table[i] = null;
    }
    size_ = 0;
    anyEntry_ = null;
  }


  /**
   * Copies from another ObjectCounterMap<T> into this one.  The entries of the other map are cloned.
   *
   * @param source map to copy from.
   */
  public void copyFrom(ObjectCounterMap<T> source) {
    // Cloning only the array would share chains with source; each head is cloned, and Entry.clone
    // clones the rest of its chain recursively.
    Entry<T>[] newTable = source.table_.clone();
    for ( int i = 0; i < newTable.length; i++ ) {
      if ( newTable[i] != null ) newTable[i] = (Entry<T>) newTable[i].clone();
    }
    size_ = source.size_;
    // The threshold comes from this map's load factor applied to the source's capacity, so it can
    // differ from the source's threshold.
    threshold_ = (int) (newTable.length * loadFactor_);

    table_ = newTable;
    // We could copy anyEntry_ over as well, but then it might be a linked
    // entry from the other instance.
    anyEntry_ = null;
  }

  /**
   * Adds one to the count for the given key.  If the key is not in the map, then one will be stored for key.
   *
   * @return 0 if the key was not in the map or the old count.
   */
  public int add(T key) {
    return modify(key, 1);
  }

  /**
   * Assigns the specified count for the key in the counter map.  If the key is not in the map, then value will be
   * stored for key.
   *
   * @return -2147483648 if the key was not in the map or the old buckets count.
   */
  public int put(T key, int value) {
    key = (T) maskNull(key);

    int hashCode = key.hashCode();
    // Masking the sign bit keeps the index non-negative even for negative hash codes.
    int index = (hashCode & 0x7FFFFFFF) % table_.length;

    Entry<T> e = table_[index];
    for (; e != null; e = e.next_) {
      if (e.hash_ == hashCode && key.equals(e.key_)) {
        int oldValue = e.value_;
        e.value_ = value;
        return oldValue;
      }
    }

    // Doesn't already contain a value for key, so add it
    insertEntry(new Entry<T>(hashCode, key, value, table_[index]), index);
    // A new key reports UNDEFINED_VALUE here, whereas modify reports 0 for the same case.
    return ObjectCounterMap.UNDEFINED_VALUE;
  }

  /**
   * Changes value associated with the specified key by the specified value argument. If the key is already in the
   * map, the associated value is increased/decreased by the specified value; the entry is removed once its value
   * drops to zero or below.  If the key is not in the map and the delta is positive, then the delta is put into the
   * map associated with key.
   *
   * @param key   the key to lookup
   * @param delta the delta to apply to the key's count
   * @return the value of the key before the delta.  This will be 0 if the key
   *         wasn't in the map.
   */
  public int modify(T key, int delta) {

    // A null key is stored under a shared marker object, so null counts like any other key.
    key = (T) maskNull(key);

    int oldValue = 0;

    int hashValue = key.hashCode();
    int index = (hashValue & 0x7FFFFFFF) % table_.length;

    Entry<T> prev = table_[index];
    Entry<T> e = prev;

    while (e != null) {
      Entry<T> next = e.next_;
      if (e.hash_ == hashValue && key.equals(e.key_)) {
        oldValue = e.value_;
        // Counts are plain int sums with no overflow check.
        e.value_ += delta;
        // An entry whose count reaches zero or below is removed, so stored values stay positive
        // unless put sets them otherwise.
        if (e.value_ <= 0) unlinkEntry(e, index, prev, next);
        break;
      }
      prev = e;
      e = next;
    }

    // Not in table
    if (e == null && delta > 0) {
      insertEntry(new Entry<T>(hashValue, key, delta, table_[index]), index);
    }
    return oldValue;
  }

  /**
   * Removes the entry from the map.
   *
   * @return the former value of key, or -2147483648 if not in the Map.
   */
  public int remove(T key) {
    key = (T) maskNull(key);

    Entry<T> removedEntry = null;
    int hash = key.hashCode();
    int index = (hash & 0x7FFFFFFF) % table_.length;

    Entry<T> prev = table_[index];
    Entry<T> e = prev;

    while (e != null) {
      Entry<T> next = e.next_;
      if (e.hash_ == hash && key.equals(e.key_)) {
        removedEntry = unlinkEntry(e, index, prev, next);
        break;
      }
      prev = e;
      e = next;
    }

    // A stored value equal to Integer.MIN_VALUE cannot be told apart from a missing key here.
    return removedEntry == null ? UNDEFINED_VALUE : removedEntry.value_;
  }

  // number of keys in the map
  public int size() {
    return size_;
  }


  // true if the map holds no keys
  public boolean isEmpty() {
    return size_ == 0;
  }


  /**
   * Returns the sum of the hash codes of all entries in the map.
   *
   * @return the sum of hash codes.
   */
  @Override
  public int hashCode() {
    // Iterating this way overwrites the shared cursor, so hashCode, toString and equals must not
    // run during another iteration over the same map.
    int hashCode = 0;
    Entry<T> entry = getFirstEntry();
    while (entry != null) {
      hashCode += entry.hashCode();
      entry = getNextEntry();
    }
    return hashCode;
  }

  @Override
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("{");
    Entry<T> entry = getFirstEntry();
    while (entry != null) {
      buf.append(entry.toString());
      entry = getNextEntry();
      if (entry != null) buf.append(", ");
    }
    buf.append("}");
    return buf.toString();
  }


  /**
   * Retrieves the value for key
   *
   * @param key key of value to retrieve
   * @return value associated with key or UNDEFINED_VALUE
   */
  public int get(Object key) {
    key = maskNull(key);

    int hash = key.hashCode();
    int index = (hash & 0x7FFFFFFF) % table_.length;

    Entry<T> e = table_[index];
    while (e != null) {
      if (e.hash_ == hash && key.equals(e.key_)) return e.value_;
      e = e.next_;
    }
    return UNDEFINED_VALUE;
  }


  /**
   * @return the {@link ObjectCounterMap.Entry} for the specified key, or null if it's not in the map.
   */
  public Entry<T> getEntry(T key) {
    key = (T) maskNull(key);

    int hash = key.hashCode();
    int index = (hash & 0x7FFFFFFF) % table_.length;

    Entry<T> e = table_[index];
    while (e != null) {
      if (e.hash_ == hash && key.equals(e.key_)) return e;
      e = e.next_;
    }
    return null;
  }


  private transient int bucketIndex;

  private transient Entry<T> currentEntry = null;


  /**
   * Gets the first Entry inside the first used bucket.  You can then continue with getNextEntry().  If you are already
   * iterating, do not change the map or you might miss buckets while iterating or iterate buckets twice.
   *
   * @return first entry, or null
   */
  public Entry<T> getFirstEntry() {
    // With at most one entry, the remembered anyEntry_ avoids scanning the table.
    if ( size_ > 1 ) {
      // Buckets are walked from the highest index down; getNextEntry continues downward from
      // bucketIndex.
      int i = table_.length;
      while (i > 0 && (currentEntry = table_[--i]) == null) ;
      bucketIndex = i;
    } else {
      bucketIndex = 0;
      if ( size_ == 0 ) currentEntry = null;
      else
          currentEntry = getAnyEntry();
    }
    return currentEntry;
  }

  /**
   * Gets the next entry in the current bucket, or looks in the remaining buckets.
   *
   * @return next Entry, or null if we've seen them all.
   */
  public Entry<T> getNextEntry() {
    // Must not be called before getFirstEntry has returned a non-null entry, or currentEntry is
    // null.
    currentEntry = currentEntry.next_;
    int i = bucketIndex;
    while (currentEntry == null && i > 0) {
      currentEntry = table_[--i];
    }
    bucketIndex = i;
    return currentEntry;
  }

  /**
   * Returns an arbitrary entry of the map, remembering it for later calls.
   *
   * @return an arbitrary entry in the map, or null if empty.
   */
  public Entry<T> getAnyEntry() {
    if ( anyEntry_ == null ) {  // actually any will do
      int i = table_.length;
      while (i > 0 && (anyEntry_ = table_[--i]) == null) ;
    }
    return anyEntry_;
  }

  /**
   * Returns an array of all keys in the map.
   *
   * @return an <code>Object[]</code> value
   */
  public Object[] keyArray() {
    // The key array is sized from size_, which relies on size_ matching the number of chained
    // entries.
    Object[] keys = new Object[size()];
    if ( keys.length > 0 ) {
      int i = 0;
      Entry<T>[] table = table_;
      for ( int j = 0, tableLength = table.length; j < tableLength; j++ ) {
        Entry<T> entry = table[j];
        while (entry != null) {
          keys[i++] = entry.getKey();
          entry = entry.next_;
        }
      }
    }
    return keys;
  }

  /**
   * Fills the given array with all keys in the map.
   *
   * @param array the array to hold all the keys in the map.  It must be large enough to hold all keys; an empty
   *              array is returned unchanged.
   * @return the given array.
   */
  public T[] keyArray(T[] array) {
    // The array must hold at least size() elements; filling starts at index 0 and only as many
    // slots as there are keys are written.
    if ( array.length > 0 ) {
      int i = 0;
      Entry<T>[] table = table_;
      for ( int j = 0, tableLength = table.length; j < tableLength; j++ ) {
        Entry<T> entry = table[j];
        while (entry != null) {
          array[i++] = entry.getKey();
          entry = entry.next_;
        }
      }
    }
    return array;
  }

  /**
   * Returns an array of all keys in the map ordered by their value. If the value is the same for more keys, order is
   * not determined for these objects.
   *
   * @param ascendingOrder set to <code>true</code> if output should be in ascending order, to <code>false</code>
   *                       otherwise
   * @return an array of all keys in the map
   */
  public Object[] keyArrayByValuesOrder(final boolean ascendingOrder) {
    Object[] keys = keyArray();
    // Each comparison looks both values up again, so a sort costs about two hash lookups per
    // comparison.
    Arrays.sort(keys, new Comparator<Object>() {
      @Override
      public int compare(Object keyA, Object keyB) {
        int buckA = get(keyA);
        int buckB = get(keyB);
        if ( buckA < buckB )
            return ascendingOrder ? -1 : 1;
        else if ( buckA > buckB )
            return ascendingOrder ? 1 : -1;
        else
            return 0;
      }
    });
    return keys;
  }

  /**
   * Checks for the presence of key in the keys of the map.
   *
   * @param key object to check
   * @return true if key is in the keyspace of the map
   */
  public boolean containsKey(T key) {
    key = (T) maskNull(key);

    int hash = key.hashCode();
    int index = (hash & 0x7FFFFFFF) % table_.length;

    Entry<T> e = table_[index];
    while (e != null) {
      if (e.hash_ == hash && key.equals(e.key_)) return true;
      e = e.next_;
    }
    return false;
  }


  /**
   * Checks for the present of val in the values of the map.
   *
   * @param val an <code>int</code> value
   * @return a <code>boolean</code> value
   */
  public boolean containsValue(int val) {

    Entry<T>[] table = table_;

    for ( int i = 0, tabLen = table.length; i < tabLen; i++ ) {
      Entry<T> e = table[i];
      while (e != null) {
        if ( val == e.value_ ) return true;
        e = e.next_;
      }
    }
    return false;
  }


  /**
   * Compares the specified map with another map for equality. Returns <tt>true</tt> if the given Object is also a map
   * and the two maps represent the same mappings.
   *
   * @param o object to be compared for equality with this map
   * @return <tt>true</tt> if the specified Object is equal to this map
   */
  @Override
  public boolean equals(Object o) {

    if ( o == this ) return true;

    if ( !(o instanceof ObjectCounterMap) ) {
      return false;
    }

    ObjectCounterMap that = (ObjectCounterMap) o;

    if ( that.size() != this.size() ) {
      return false;
    }

    // The size check above plus equal values for every key here are enough: an absent key reads as
    // UNDEFINED_VALUE and so mismatches.
    Entry<T> entry = getFirstEntry();
    for ( ; entry != null; entry = getNextEntry())

    {
      int value = entry.value_;
      int thatValue = that.get(entry.getKey());
      if ( value != thatValue ) {
        return false;
      }
    }
    return true;
  }

  /**
   * @return the total number of objects which have been counted.
   */
  public int getTotalNumOfCountedObjects() {
    int total = 0;
    Entry<T>[] table = table_;
    for ( int i = 0, tabLen = table.length; i < tabLen; i++ ) {
      Entry<T> e = table[i];
      while (e != null) {
        // Sums into an int, which can overflow for large counts.
        total += e.value_;
        e = e.next_;
      }
    }
    return total;
  }


  /////////////////////////////////////////////////////////////////////////////
  //
  //   Implementation methods and internal data
  //
  /////////////////////////////////////////////////////////////////////////////

  /**
   * Transfer all entries from current table to newTable.
   */
  private void rehash(Entry<T>[] newTable) {
    Entry<T>[] oldTable = table_;
    int oldCapacity = oldTable.length;
    int newCapacity = newTable.length;

    for ( int i = 0; i < oldCapacity; i++ ) {
      Entry<T> e = oldTable[i];
      if ( e != null ) {
        // The old table is discarded afterwards; nulling the slot drops its reference to the chain
        // early.
        oldTable[i] = null;    // help GC
        do {
          Entry<T> next = e.next_;
          // Every entry's bucket is recomputed with the new modulus; chains may come out in
          // reversed order.
          int index = (e.hash_ & 0x7FFFFFFF) % newCapacity;
          e.next_ = newTable[index];
          newTable[index] = e;
          e = next;
        } while (e != null);
      }
    }
  }


  private void insertEntry(Entry<T> entry, int index) {
    table_[index] = entry;
    if ( anyEntry_ == null ) anyEntry_ = entry;
    size_++;

    // Make sure we didn't grow beyond our table size
    if ( size_ >= threshold_ ) {
      // Rehash the table if the threshold is exceeded
      int oldCapacity = table_.length;
      // Capacity grows as 2n + 1, for example 11 to 23 to 47, keeping it odd.
      int newCapacity = oldCapacity * 2 + 1;

      // An int overflow in the new capacity shows up as oldCapacity > newCapacity, and then the
      // resize is skipped.
      if ( size_ < threshold_ || oldCapacity > newCapacity ) return;

      Entry<T>[] newMap = new Entry[newCapacity];
      rehash(newMap);
      table_ = newMap;
      // With the default 0.75 factor, capacity 23 gives a threshold of 17.
      threshold_ = (int) (newCapacity * loadFactor_);
    }
  }


  /**
   * prev equals entry when entry is the bucket head; otherwise prev is its predecessor in the
   * chain.
   */
  private Entry<T> unlinkEntry(Entry<T> entry, int index, Entry<T> prev, Entry<T> next) {
    size_--;
    if ( prev == entry ) table_[index] = next;
    else
        prev.next_ = next;
    // anyEntry_ must never point at an entry no longer in the map, so it is reset here.
    if ( entry == anyEntry_ ) anyEntry_ = null;

    return entry;
  }


  private Object maskNull(Object key) {
    return (key == null ? nullKeyMarker : key);
  }

  private static Object unmaskNull(Object key) {
    return (key == nullKeyMarker ? null : key);
  }


  /**
   * Holds mappings of type (T,int) for internal use by the map.
   * <p/>
   * Entries are chained up in each bucket under control of the 'next_' pointer.
   *
   * @param <T> the type of the key object for this entry
   */
  public static class Entry<T> {

    protected int hash_;
    protected Object key_;
    protected int value_;
    protected Entry<T> next_;

    protected Entry(int hash, Object key, int value, Entry<T> next) {
      hash_ = hash;
      value_ = value;
      key_ = key;
      next_ = next;
    }

    @Override
    protected Object clone() {
      // Clones the whole chain recursively, so very long chains use deep recursion.
      return new Entry<T>(hash_, key_, value_, next_ == null ? null : (Entry<T>) next_.clone());
    }

    /**
     * Returns the key for this entry.
     *
     * @return the key
     */
    public T getKey() {
      return (T) ObjectCounterMap.unmaskNull(key_);
    }

    /**
     * Returns the value for this entry.
     *
     * @return the value
     */
    public int getValue() {
      return value_;
    }

    /**
     * Changes the value for this entry.
     */
    public int setValue(int value) {
      int oldValue = this.value_;
      this.value_ = value;
      return oldValue;
    }

    /**
     * Return true if the key is the same or an equal object, and the value matches too.
     */
    @Override
    public boolean equals(Object o) {
      if ( !(o instanceof Entry) ) return false;
      Entry<T> e = (Entry) o;

      // key_ is never null for stored entries because null keys are replaced by the marker.
      if ( !(key_ == e.key_ || key_.equals(e.key_)) ) return false;
      if ( value_ != e.value_ ) return false;
      return true;
    }

    @Override
    public String toString() {
      return "" + key_ + "=" + value_;
    }

    @Override
    public int hashCode() {
      return key_.hashCode() ^ value_;
    }
  }
}
