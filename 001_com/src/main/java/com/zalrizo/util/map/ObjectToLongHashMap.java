/*
 * Maps object keys, with null allowed, to primitive long values in a chained hash table that it
 * shares with AbstractHashMap through table_ and modCount_. Each lookup masks a null key with a
 * sentinel, hashes it, picks a bucket with indexFor and walks the next_ chain comparing hash and
 * key. Inserting lookups push a new Entry onto the head of the chain. Missing keys are reported by
 * returning Long.MIN_VALUE rather than throwing. Inner view and iterator classes adapt the entries
 * to the Set, Collection and Iterator forms the base class asks for.
 */
package com.zalrizo.util.map;

import com.zalrizo.util.ILongIterator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

public class ObjectToLongHashMap<K>
  extends AbstractHashMap<ObjectToLongHashMap.Entry<K>, K, Long>
  implements IObjectToLongMap<K>
{
  /**
   * Same value as Long.MIN_VALUE, which put, remove and get return when there is no mapping, so a
   * stored Long.MIN_VALUE can only be told apart from absence with containsKey.
   */
  public static final long UNDEFINED_VALUE = -9223372036854775808L;
  /**
   * Stands in for a null key inside the table so that hash and eq can call methods on every stored
   * key; Entry.getKey turns it back into null.
   */
  private static final Object NULL_KEY = new Object();

  private static final long serialVersionUID = -8927349875678156349L;

  public ObjectToLongHashMap(int initialCapacity, float loadFactor)
  {
    super(initialCapacity, loadFactor);
  }

  public ObjectToLongHashMap(int initialCapacity)
  {
    this(initialCapacity, DEFAULT_LOAD_FACTOR);
  }

  public ObjectToLongHashMap()
  {
    this(DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR);
  }

  public ObjectToLongHashMap(ObjectToLongHashMap m)
  {
    super(m);
  }

  /**
   * Returns the previous value, or Long.MIN_VALUE when the key was new; the new entry's next_ is
   * the old bucket head, so it goes in front of the chain.
   */
  public long put(K key, long value)
  {
    Object k = maskNull(key);
    int hash = hash(k);
    int i = indexFor(hash, ((Entry[])table_).length);

    for (Entry e = ((Entry[])table_)[i]; e != null; e = e.next_) {
      if ((e.hash_ == hash) && (eq(e.key_, k))) {
        long oldValue = e.value_;
        // Replacing a value is not a structural change, so modCount_ is left alone and open
        // iterators stay valid.
        e.value_ = value;
        return oldValue;
      }
    }

    // Counted only on insertion, so iterators detect added entries but not value updates.
    modCount_ += 1;
    addEntry(createObjectToLongEntry(hash, k, value, ((Entry[])table_)[i]), i);
    return Long.MIN_VALUE;
  }

  public long remove(Object key)
  {
    Entry e = removeByKey(key);
    return e == null ? Long.MIN_VALUE : e.value_;
  }

  /**
   * Returns the value before the increment. For example, on an absent key with increment 5 it
   * stores 5 and returns Long.MIN_VALUE; a second call with 3 stores 8 and returns 5.
   */
  public long incOrCreate(Object key, long increment)
  {
    Object k = maskNull(key);
    int hash = hash(k);
    int i = indexFor(hash, ((Entry[])table_).length);

    for (Entry e = ((Entry[])table_)[i]; e != null; e = e.next_) {
      if ((e.hash_ == hash) && (eq(e.key_, k))) {
        long oldValue = e.value_;
        e.value_ += increment;
        return oldValue;
      }
    }

    modCount_ += 1;
    addEntry(createObjectToLongEntry(hash, k, increment, ((Entry[])table_)[i]), i);
    return Long.MIN_VALUE;
  }

  /**
   * Unlike incOrCreate, returns the value after adding and throws when the key is absent; the
   * addition wraps on long overflow.
   */
  public long inc(Object key, long increment)
  {
    Entry e = getEntry(key);
    if (e == null) {
      throw new NoSuchElementException(
        "There is no mapping for key '" + key + "'.");
    }
    e.value_ += increment;
    return e.value_;
  }

  /**
   * Returns null when the entry found holds the masked null key, because getKey unmasks it.
   */
  public Object getAnyKey()
  {
    Entry e = (Entry)getAnyEntry();
    if (e == null) {
      throw new IllegalStateException("ObjectToLongHashMap is empty.");
    }
    return e.getKey();
  }

  public long getAnyValue() {
    Entry e = (Entry)getAnyEntry();
    if (e == null) {
      throw new IllegalStateException("ObjectToLongHashMap is empty.");
    }
    return e.getValue();
  }

  public long get(Object key) {
    Object k = maskNull(key);
    int hash = hash(k);
    int i = indexFor(hash, ((Entry[])table_).length);

    for (Entry e = ((Entry[])table_)[i]; e != null; e = e.next_) {
      if ((e.hash_ == hash) && (eq(e.key_, k))) {
        return e.value_;
      }
    }
    return Long.MIN_VALUE;
  }

  public boolean containsKey(Object key) {
    Object k = maskNull(key);
    int hash = hash(k);
    int i = indexFor(hash, ((Entry[])table_).length);

    for (Entry e = ((Entry[])table_)[i]; e != null; e = e.next_) {
      if ((e.hash_ == hash) && (eq(e.key_, k))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Full scan of every bucket, so its cost grows with capacity plus size rather than with the hash
   * of the value.
   */
  public boolean containsValue(long value) {
    Entry[] tab = (Entry[])table_;
    for (int i = 0; i < tab.length; i++) {
      for (Entry e = tab[i]; e != null; e = e.next_) {
        if (value == e.value_) {
          return true;
        }
      }
    }
    return false;
  }

  public ILongIterator longValueIterator()
  {
    return createLongValueIterator();
  }

  /**
   * Holds only against another ObjectToLongHashMap of the same size; each of this map's entries is
   * then looked up in the other map and its value compared.
   */
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }

    if (!(o instanceof ObjectToLongHashMap)) {
      return false;
    }

    ObjectToLongHashMap m = (ObjectToLongHashMap)o;
    if (m.size() != size()) {
      return false;
    }
    try
    {
      Iterator i = entrySet().iterator();
      while (i.hasNext()) {
        Entry e = (Entry)i.next();
        long value = e.value_;
        // e.key_ is already masked, and maskNull leaves the sentinel unchanged, so a null key is
        // found again under the same sentinel.
        long vm = m.get(e.key_);
        if (value != vm)
          return false;
      }
    }
    catch (ClassCastException unused) {
      return false;
    } catch (NullPointerException unused) {
      return false;
    }
    return true;
  }

  protected void put(Entry<K> e) {
    // Goes through the public put, so an insertion here also bumps modCount_.
    put((K)e.key_, e.value_);
  }

  /**
   * Copies only from another ObjectToLongHashMap and uses putEntry, which skips the modCount_ bump
   * and calls createEntry instead of addEntry; other map types are ignored.
   */
  protected void putAllForCreate(AbstractHashMap m) {
    if ((m instanceof ObjectToLongHashMap)) {
      Iterator i = ((ObjectToLongHashMap)m).entrySet().iterator();
      while (i.hasNext()) {
        Entry e = (Entry)i.next();
        putEntry(e.key_, e.value_);
      }
    }
  }

  protected Entry[] createEntryTable(int size) {
    return new Entry[size];
  }

  /**
   * Relinks every entry into newTable at indexFor(hash_, newCapacity) by pushing it onto the head
   * of its chain, so entries that stay together end up in reverse order; old slots are cleared as
   * they are emptied.
   */
  protected void transfer(Entry[] newTable) {
    int newCapacity = newTable.length;
    for (int j = 0; j < ((Entry[])table_).length; j++) {
      Entry e = ((Entry[])table_)[j];
      if (e != null) {
        ((Entry[])table_)[j] = null;
        do {
          Entry next = e.next_;
          int i = indexFor(e.hash_, newCapacity);
          e.next_ = newTable[i];
          newTable[i] = e;
          e = next;
        } while (e != null);
      }
    }
  }

  /**
   * Writes the unmasked key and then the long; readEntry must read in the same order and masks the
   * key again through putEntry.
   */
  protected void writeEntry(Entry e, ObjectOutputStream s) throws IOException {
    s.writeObject(e.getKey());
    s.writeLong(e.value_);
  }

  protected void readEntry(ObjectInputStream s) throws IOException, ClassNotFoundException {
    putEntry(s.readObject(), s.readLong());
  }

  protected Set createKeySet()
  {
    return new ObjectKeySet();
  }

  protected Iterator createKeyIterator() {
    return new ObjectKeyIterator();
  }

  protected Collection createValueCollection() {
    return new LongValues();
  }

  protected Iterator createValueIterator() {
    return new LongValueIterator();
  }

  protected Set createEntrySet() {
    return new LongEntrySet();
  }

  protected Iterator createEntryIterator() {
    return new LongEntryIterator();
  }

  protected ILongIterator createLongValueIterator() {
    return new LongLongValueIterator();
  }

  /**
   * The loop breaks with e on the match, or ends with e null once the chain runs out, so null
   * means no mapping.
   */
  private Entry getEntry(Object key)
  {
    Object k = maskNull(key);
    int hash = hash(k);
    int i = indexFor(hash, ((Entry[])table_).length);
    Entry e;
    for (e = ((Entry[])table_)[i]; e != null; e = e.next_) {
      if ((e.hash_ == hash) && (eq(e.key_, k)))
        break;
    }
    return e;
  }

  /**
   * Like put but returns nothing and leaves modCount_ untouched; used while building a map from a
   * copy or from a stream.
   */
  private void putEntry(Object key, long value)
  {
    Object k = maskNull(key);
    int hash = hash(k);
    int i = indexFor(hash, ((Entry[])table_).length);

    for (Entry e = ((Entry[])table_)[i]; e != null; e = e.next_) {
      if ((e.hash_ == hash) && (eq(e.key_, k))) {
        e.value_ = value;
        return;
      }
    }
    createEntry(createObjectToLongEntry(hash, k, value, ((Entry[])table_)[i]), i);
  }

  /**
   * prev starts equal to e at the bucket head, and removeEntry receives both with the bucket index
   * and next, so it can tell a head removal from a removal in the middle of the chain.
   */
  private Entry removeByKey(Object key)
  {
    Entry removedEntry = null;

    Object k = maskNull(key);
    int hash = hash(k);
    int i = indexFor(hash, ((Entry[])table_).length);

    Entry prev = ((Entry[])table_)[i];
    Entry e = prev;
    while (e != null) {
      Entry next = e.next_;
      if ((e.hash_ == hash) && (eq(e.key_, k))) {
        removedEntry = removeEntry(e, i, prev, next);
        break;
      }
      prev = e;
      e = next;
    }

    return removedEntry;
  }

  /**
   * Removes only when key and value both match, via Entry.equals; entry.key_ is already masked, so
   * it is hashed without maskNull.
   */
  private Entry removeMapping(Object o) {
    Entry removedEntry = null;
    if (!(o instanceof Entry)) {
      return removedEntry;
    }
    Entry entry = (Entry)o;

    int hash = hash(entry.key_);
    int i = indexFor(hash, ((Entry[])table_).length);

    Entry prev = ((Entry[])table_)[i];
    Entry e = prev;
    while (e != null) {
      Entry next = e.next_;
      if ((e.hash_ == hash) && (e.equals(entry))) {
        return removedEntry = removeEntry(e, i, prev, next);
      }
      prev = e;
      e = next;
    }

    return removedEntry;
  }

  protected Entry<K> createObjectToLongEntry(int hash, Object key, long value, Entry next) {
    return new Entry(hash, key, value, next);
  }

  /**
   * Returns the raw hashCode with no extra mixing; bucket choice is left to indexFor.
   */
  protected static int hash(Object x) {
    return x.hashCode();
  }

  protected static Object maskNull(Object key) {
    return key == null ? NULL_KEY : key;
  }

  /**
   * x is always a masked key and so never null, which makes calling x.equals here valid.
   */
  protected static boolean eq(Object x, Object y)
  {
    return (x == y) || (x.equals(y));
  }

  /**
   * key_ holds the masked key, never null; getKey is the only accessor that unmasks it.
   */
  public static class Entry<K>
    extends AbstractHashMap.Entry<K, Long>
  {
    protected Object key_;
    protected long value_;
    protected Entry<K> next_;

    protected Entry(int hash, Object key, long value, Entry next)
    {
      super(hash);
      value_ = value;
      key_ = key;
      next_ = next;
    }

    /**
     * Clones the rest of the chain recursively, so the recursion depth equals the number of
     * entries after this one.
     */
    protected Object clone() {
      return new Entry(hash_, key_, value_, next_ == null ? null : 
        (Entry)next_.clone());
    }

    public K getKey()
    {
      return key_ == ObjectToLongHashMap.NULL_KEY ? null : (K)key_;
    }

    public long getValue() {
      return value_;
    }

    /**
     * Compares the stored masked keys, so two entries with a null key match through the shared
     * sentinel, and then compares the long values.
     */
    public boolean equals(Object o)
    {
      if (!(o instanceof Entry)) {
        return false;
      }

      Entry e = (Entry)o;
      Object k1 = key_;
      Object k2 = e.key_;
      if ((k1 != k2) && ((k1 == null) || (!k1.equals(k2)))) {
        return false;
      }

      return value_ == e.value_;
    }

    public String toString()
    {
      return getKey() + "=" + value_;
    }

    /**
     * Uses only the key, with 0 for the null key; entries that are equal share a key and so share
     * a hash code.
     */
    public int hashCode() {
      return key_ == ObjectToLongHashMap.NULL_KEY ? 0 : key_.hashCode();
    }

    protected Entry<K> next() {
      return next_;
    }

    protected void setNext(AbstractHashMap.Entry<K, Long> next) {
      next_ = ((Entry)next);
    }
  }

  /**
   * Returns values as primitive longs, with no boxing.
   */
  class LongLongValueIterator extends ObjectToLongHashMap.LongHashIterator
    implements ILongIterator
  {
    LongLongValueIterator()
    {
      super();
    }

    public long next() {
      return ((ObjectToLongHashMap.Entry)nextEntry()).value_;
    }
  }

  class LongValueIterator extends ObjectToLongHashMap.LongHashIterator
    implements Iterator
  {
    LongValueIterator()
    {
      super();
    }

    /**
     * Boxes each value, for callers that need a plain Iterator.
     */
    public Object next() {
      return new Long(((ObjectToLongHashMap.Entry)nextEntry()).value_);
    }
  }

  class LongEntryIterator extends ObjectToLongHashMap.LongHashIterator
    implements Iterator
  {
    LongEntryIterator()
    {
      super();
    }

    public Object next() {
      return nextEntry();
    }
  }

  class ObjectKeyIterator extends ObjectToLongHashMap.LongHashIterator
    implements Iterator
  {
    ObjectKeyIterator()
    {
      super();
    }

    public Object next() {
      return ((ObjectToLongHashMap.Entry)nextEntry()).getKey();
    }
  }

  class LongHashIterator extends AbstractHashMap.HashIterator
  {
    LongHashIterator()
    {
      super();
    }

    /**
     * Clears the current entry before removing, so a second remove on the same element throws
     * IllegalStateException.
     */
    public void remove() {
      if (getCurrentEntry() == null) {
        throw new IllegalStateException();
      }
      if (modCount_ != expectedModCount_) {
        throw new ConcurrentModificationException();
      }

      // getKey unmasks and removeByKey masks again, so a null key is removed correctly.
      Object k = ((ObjectToLongHashMap.Entry)getCurrentEntry()).getKey();
      setCurrentEntry(null);
      removeByKey(k);
      // Resynchronised after the removal so that this iterator does not trip its own modCount_
      // check.
      expectedModCount_ = modCount_;
    }
  }

  class LongEntrySet extends AbstractHashMap.EntrySet
  {
    LongEntrySet()
    {
      super();
    }

    /**
     * Looks up the entry by its key, then requires the stored value to equal the given entry's
     * value as well.
     */
    public boolean contains(Object o) {
      if (!(o instanceof ObjectToLongHashMap.Entry)) {
        return false;
      }
      ObjectToLongHashMap.Entry e = (ObjectToLongHashMap.Entry)o;
      ObjectToLongHashMap.Entry candidate = getEntry(e.key_);
      return (candidate != null) && (candidate.equals(e));
    }

    public boolean remove(Object o)
    {
      return removeMapping(o) != null;
    }
  }

  class LongValues extends AbstractHashMap.Values
  {
    LongValues()
    {
      super();
    }

    /**
     * Any Number is turned into a long first, so Integer 5 and Double 5.7 both look for the value
     * 5.
     */
    public boolean contains(Object o) {
      if (!(o instanceof Number)) {
        return false;
      }
      return containsValue(((Number)o).longValue());
    }
  }

  class ObjectKeySet extends AbstractHashMap.KeySet
  {
    ObjectKeySet()
    {
      super();
    }

    public boolean contains(Object o) {
      return containsKey(o);
    }

    /**
     * Removes by key whatever the value is, and reports whether a mapping existed.
     */
    public boolean remove(Object o) {
      return removeByKey(o) != null;
    }
  }
}
