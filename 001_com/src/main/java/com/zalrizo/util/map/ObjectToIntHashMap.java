package com.zalrizo.util.map;

import com.zalrizo.util.IIntIterator;
import com.zalrizo.util.UserPreferences;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * This class defines a map which has an <code>Object</code> as key and an
 * <code>int</code> as value.
 */

public class ObjectToIntHashMap<K> extends AbstractHashMap<ObjectToIntHashMap.Entry<K>, K, Integer>
{
  /**
   * Returned by get, put and remove when no mapping exists, so a stored Integer.MIN_VALUE cannot
   * be told apart from an absent key; use containsKey when that value can occur.
   */
  public final static int UNDEFINED_VALUE = Integer.MIN_VALUE;
  /**
   * Stands in for a null key inside the table so that hash and eq never see null; unmaskNull turns
   * it back into null before keys leave the map.
   */
  private static final Object nullSentinel = new Object();
  private static final long serialVersionUID = -8927349875678156349L;


  public ObjectToIntHashMap(int expectedMaximumSize, float loadFactor)
  {
    super(expectedMaximumSize, loadFactor);
  }


  public ObjectToIntHashMap(int expectedMaximumSize)
  {
    this(expectedMaximumSize, DEFAULT_LOAD_FACTOR);
  }


  public ObjectToIntHashMap()
  {
    this(DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR);
  }


  public ObjectToIntHashMap(ObjectToIntHashMap<K> initVal)
  {
    super(initVal);
  }


  /**
   * Associates the specified key with the specified value in this map.
   * 
   * @returns Returns the previous value associated with key, or {@link #UNDEFINED_VALUE} if there
   *          was no mapping for key.
   */
  public int put(final Object key, final int value)
  {
    // Make room for null keys.
    final Object k = maskNull(key);
    // Hashes the masked key, so a null key hashes through the sentinel object's hashCode.
    final int hash = hash(k);
    final int i = indexFor(hash, ((Entry[]) table_).length);

    final Entry[] tab = (Entry[]) table_;
    for (Entry e = tab[ i ]; e != null; e = e.next_)
    {
      if( e.hash_ == hash && eq(e.key_, k) )
      {
        final int oldValue = e.value_;
        e.value_ = value;
        return oldValue;
      }
    }

    // The mod count only rises when an entry is added, never when an existing value is
    // overwritten, so iterators stay valid across value updates.
    modCount_++;
    addEntry(createObjectToIntEntry(hash, k, value, tab[ i ]), i);
    return UNDEFINED_VALUE;
  }


  /**
   * Removes the mapping for this key from this map if present.
   * 
   * @param key key whose mapping is to be removed from the map.
   * @return Returns the previous value associated with key, or {@link #UNDEFINED_VALUE} if there
   *         was no mapping for key.
   */
  public int remove(final Object key)
  {
    // An absent key yields UNDEFINED_VALUE, so a removed entry whose value was Integer.MIN_VALUE
    // looks the same as a miss.
    final Entry e = removeByKey(key);
    return e == null ? UNDEFINED_VALUE : e.value_;
  }


  /**
   * Increments the value of a given key by a given value. If the key is not present then a mapping
   * key-incrementValue is inserted.
   * 
   * @returns the new value of the key
   */
  public int inc(final Object key, final int incrementValue)
  {
    final Object k = maskNull(key);
    // The key is already masked here, because getEntry does not mask and would fail in hash on a
    // null key.
    final Entry e = getEntry(k);
    if( e == null ) // not found
    {
      // Passing the masked key to put is harmless since maskNull leaves the sentinel unchanged.
      put(k, incrementValue);
      return incrementValue;
    }
    else
    // found
    {
      // Adds in place with int wrap-around and no mod count change; for example Integer.MAX_VALUE
      // plus 1 becomes Integer.MIN_VALUE, which then reads like UNDEFINED_VALUE.
      e.value_ += incrementValue;
      return e.value_;
    }
  }


  /**
   * Decrements the value of a given key by a given value. If the key is not present then a mapping
   * key- -decrementValue is inserted.
   * 
   * @returns the new value of the key
   */
  public int dec(final Object key, final int decrementValue)
  {
    final Object k = maskNull(key);
    final Entry e = getEntry(k);
    if( e == null ) // not found
    {
      // Negating Integer.MIN_VALUE gives Integer.MIN_VALUE again, so dec(key, Integer.MIN_VALUE)
      // on an absent key stores UNDEFINED_VALUE.
      put(k, -decrementValue);
      return -decrementValue;
    }
    else
    // found
    {
      e.value_ -= decrementValue;
      return e.value_;
    }
  }


  /**
   * Returns any of the keys (getting the "first" key with the iterator of the map does not
   * guarantee anything about the stability).
   */
  public Object getAnyKey()
  {
    // Throws rather than returning null, because null is itself a valid key.
    final Entry<K> e = getAnyEntry();
    if( e == null ) throw new IllegalStateException("ObjectToIntHashMap is empty.");
    return unmaskNull(e.getKey());
  }


  /**
   * Returns the value for any of the keys (getting the "first" value with the iterator of the map
   * does not guarantee anything about the stability).
   */
  public int getAnyValue()
  {
    final Entry<K> e = getAnyEntry();
    if( e == null ) throw new IllegalStateException("ObjectToIntHashMap is empty.");
    return e.getValue();
  }


  /**
   * Returns the value to which this map maps the specified key.
   */
  public int get(final Object key)
  {
    // Make room for null keys.
    final Object k = maskNull(key);
    final int hash = hash(k);
    final Entry[] tab = (Entry[]) table_;
    final int index = indexFor(hash, tab.length);

    for (Entry e = tab[ index ]; e != null; e = e.next_)
    {
      // The stored hash is compared before equals so that most non-matching chain entries are
      // skipped without calling equals.
      if( e.hash_ == hash && eq(e.key_, k) ) return e.value_;
    }

    return UNDEFINED_VALUE;
  }


  /**
   * Returns true if this map contains the specified key.
   */
  public boolean containsKey(final Object key)
  {
    final Object k = maskNull(key);
    final int hash = hash(k);
    final Entry[] tab = (Entry[]) table_;
    final int index = indexFor(hash, tab.length);

    for (Entry e = tab[ index ]; e != null; e = e.next_)
    {
      if( e.hash_ == hash && eq(e.key_, k) ) return true;
    }

    return false;
  }


  /**
   * Returns true if this map maps one or more keys to the specified value.
   */
  public boolean containsValue(final int value)
  {
    // Scans every bucket, so the cost grows with table capacity and not only with size.
    final Entry tab[] = (Entry[]) table_;

    for (int i = 0; i < tab.length; ++i)
    {
      for (Entry e = tab[ i ]; e != null; e = e.next_)
      {
        if( value == e.value_ ) return true;
      }
    }
    return false;
  }


  /**
   * Returns the entry associated with the specified key in the HashMap. Returns null if the
   * map contains no mapping for this key.
   */
  public Entry getEntry(final Object key)
  {
    // The caller must pass an already masked key; a raw null key fails inside hash.
    final int hash = hash(key);
    final int index = indexFor(hash, ((Entry[]) table_).length);
    Entry e = ((Entry[]) table_)[ index ];

    while (e != null && !(e.hash_ == hash && eq(e.key_, key)))
      e = e.next_;

    return e;
  }


  /**
   * Returns a fast {@link IIntIterator} over the values contained in this map. The behavior of this
   * iterator is unspecified if the map is modified while the iteration is in progress.
   */
  public IIntIterator intValueIterator()
  {
    return createIntValueIterator();
  }


  /**
   * Compares two maps for equality.
   */
  public boolean equals(final Object o)
  {
    if( o == this )
    {
      return true;
    }
    else if( !(o instanceof ObjectToIntHashMap) )
    {
      return false;
    }

    final ObjectToIntHashMap t = (ObjectToIntHashMap) o;
    if( t.size() != size() ) return false;

    try
    {
      for (final Iterator i = entrySet().iterator(); i.hasNext();)
      {
        final Entry e = (Entry) i.next();
        // A missing key in t returns UNDEFINED_VALUE, so a stored Integer.MIN_VALUE matches an
        // absent key and the maps may compare equal; e.key_ is still masked, which matches the
        // masking inside t.get.
        if( e.value_ != t.get(e.key_) ) return false;
      }
    }
    catch (final ClassCastException unused)
    {
      // Unusual key equals implementations can throw while comparing; those cases count as unequal
      // instead of propagating.
      return false;
    }
    catch (final NullPointerException unused)
    {
      return false;
    }
    return true;
  }


  /**
   * Adds an entry to the collection. If a mapping for the entry's key already exists, its value is
   * replaced.
   */
  protected void put(final Entry e)
  {
    put(e.key_, e.value_);
  }


  protected void putAllForCreate(final AbstractHashMap m)
  {
    if( m instanceof ObjectToIntHashMap )
    {
      for (final Iterator i = ((ObjectToIntHashMap) m).entrySet().iterator(); i.hasNext();)
      {
        final Entry e = (Entry) i.next();
        // Uses putValue so that building from another map neither raises the mod count nor goes
        // through addEntry.
        putValue(e.key_, e.value_);
      }
    }
  }


  /**
   * Adds a given entry to the HashMap. To be used by subclasses during cloning and deserialization.
   * 
   * @return Returns the Entry if a new Entry was added or null if the mapping for this key already
   *         existed. Note that the mapping for the key can be changed by this method even if it
   *         already existed (a new object is only created if it did not exist yet).
   */
  Entry putAndReturnNewEntry(final Object key, final int value)
  {
    // Make room for null keys.
    final Object k = maskNull(key);
    final int hash = hash(k);
    final int i = indexFor(hash, ((Entry[]) table_).length);

    final Entry[] tab = (Entry[]) table_;
    for (Entry e = tab[ i ]; e != null; e = e.next_)
    {
      // An existing key gets its value overwritten but no new entry and no mod count change, and
      // null is returned to signal that.
      if( e.hash_ == hash && eq(e.key_, k) )
      {
        e.value_ = value;
        return null;
      }
    }

    modCount_++;
    final Entry e = createObjectToIntEntry(hash, k, value, tab[ i ]);
    addEntry(e, i);
    return e;
  }


  /**
   * This method may be overriden by a subclass that requires a different kind of entry to be
   * returned.
   * 
   * @return new Entry[capacity]
   */
  protected Entry[] createEntryTable(final int capacity)
  {
    return new Entry[ capacity ];
  }


  /**
   * Transfers all entries from current table to newTable.
   */
  protected void transfer(final Entry[] newTable)
  {
    // Walks each old chain and pushes its entries onto the new buckets head first, so chain order
    // may reverse; entries are reused and never copied.
    final int newCapacity = newTable.length;
    for (int j = 0; j < ((Entry[]) table_).length; ++j)
    {
      Entry e = ((Entry[]) table_)[ j ];
      if( e != null )
      {
        ((Entry[]) table_)[ j ] = null;

        do
        { // optimized copy of (remove +) addEntry
          final Entry next = e.next_;
          final int i = indexFor(e.hash_, newCapacity);
          e.next_ = newTable[ i ];
          newTable[ i ] = e;
          e = next;
        }
        while (e != null);
      }
    }
  }


  protected void writeEntry(final Entry e, final java.io.ObjectOutputStream s) throws IOException
  {
    // Writes the unmasked key so the sentinel object never reaches the stream; readEntry masks
    // null again.
    s.writeObject(e.getKey());
    s.writeInt(e.value_);
  }


  protected void readEntry(final java.io.ObjectInputStream s) throws IOException, ClassNotFoundException
  {
    putValue(s.readObject(), s.readInt());
  }


  protected Set createKeySet()
  {
    return new ObjectKeySet();
  }


  protected Iterator createKeyIterator()
  {
    return new ObjectKeyIterator();
  }


  protected Collection createValueCollection()
  {
    return new IntValues();
  }


  protected Iterator createValueIterator()
  {
    return new IntValueIterator();
  }


  protected Set createEntrySet()
  {
    return new IntEntrySet();
  }


  protected Iterator createEntryIterator()
  {
    return new IntEntryIterator();
  }


  protected IIntIterator createIntValueIterator()
  {
    return new IntIntValueIterator();
  }


  private void putValue(final Object key, final int value)
  {
    // Make room for null keys.
    final Object k = maskNull(key);
    final int hash = hash(k);
    final int i = indexFor(hash, ((Entry[]) table_).length);
    final Entry[] tab = (Entry[]) table_;
    for (Entry e = tab[ i ]; e != null; e = e.next_)
    {
      if( e.hash_ == hash && eq(e.key_, k) )
      {
        e.value_ = value;
        return;
      }
    }
    // Goes through createEntry rather than addEntry and leaves the mod count alone, since it is
    // used while building the map.
    createEntry(createObjectToIntEntry(hash, k, value, tab[ i ]), i);
  }


  private Entry removeByKey(final Object key)
  {
    final Entry r = null;
    final Object k = maskNull(key);
    final int hash = hash(k);
    final int index = indexFor(hash, ((Entry[]) table_).length);
    Entry prev = ((Entry[]) table_)[ index ];
    Entry e = prev;

    while (e != null)
    {
      final Entry next = e.next_;
      // Returns as soon as the first match is found; keys are unique, so no more than one entry
      // can match.
      if( e.hash_ == hash && eq(e.key_, k) ) { return removeEntry(e, index, prev, next); }
      prev = e;
      e = next;
    }

    return r;
  }


  private Entry removeMapping(final Object o)
  {
    Entry r = null;
    if( o instanceof Entry )
    {
      final Entry entry = (Entry) o;
      final Object k = entry.key_;
      final int hash = hash(k);
      final int index = indexFor(hash, ((Entry[]) table_).length);
      Entry prev = ((Entry[]) table_)[ index ];
      Entry e = prev;

      while (e != null)
      {
        final Entry next = e.next_;
        // Matches only when both key and value are equal, so entry set removal leaves the mapping
        // alone when the value differs.
        if( e.hash_ == hash && e.equals(entry) ) { return removeEntry(e, index, prev, next); }
        prev = e;
        e = next;
      }
    }
    return r;
  }


  protected Entry<K> createObjectToIntEntry(final int hash, final Object k, final int value, final ObjectToIntHashMap.Entry<K> next)
  {
    return new Entry<K>(hash, k, value, next);
  }


  protected static int hash(final Object x)
  {
    // Uses the raw hashCode without spreading, so bucket distribution depends on the quality of
    // the key's hashCode.
    return x.hashCode();
  }


  protected static Object maskNull(final Object key)
  {
    return key == null ? nullSentinel : key;
  }


  protected static Object unmaskNull(final Object key)
  {
    return (key == nullSentinel ? null : key);
  }


  /**
   * @param x
   *          non-null object
   * @param y
   *          non-null object
   */
  protected static boolean eq(final Object x, final Object y)
  {
    // Both arguments must be non-null, which maskNull guarantees for keys coming through the
    // public methods.
    return x == y || x.equals(y);
  }


  /**
   * Map entry holding an <code>int</code> value.
   */
  public static class Entry<K> extends AbstractHashMap.Entry<K, Integer>
  {
    protected Object key_;
    protected int value_;
    protected Entry<K> next_; // protected to allow for direct access to the entry fields for derived classes.


    protected Entry(int h, Object k, int v, Entry<K> n)
    {
      super(h);
      value_ = v;
      key_ = k;
      next_ = n;
    }


    protected Entry<K> clone()
    {
      // Clones the whole chain recursively from this entry, so a very long chain can exhaust the
      // stack.
      return new Entry<K>(hash_, key_, value_, next_ == null ? null : next_.clone());
    }


    @SuppressWarnings("unchecked")
	public K getKey()
    {
      return (K) unmaskNull(key_);
    }


    public int getValue()
    {
      return value_;
    }


    public int setValue(final int newValue)
    {
      final int oldValue = value_;
      value_ = newValue;
      return oldValue;
    }


    public boolean equals(final Object o)
    {
      if( !(o instanceof Entry) ) return false;
      final Entry e = (Entry) o;
      // Compares masked keys, so two null keys both hold the same sentinel and are identical.
      if( key_ != e.key_ && (key_ == null || !key_.equals(e.key_)) ) return false;
      return value_ == e.value_;
    }


    public String toString()
    {
      return getKey() + "=" + value_;
    }


    public int hashCode()
    {
      // A null key contributes 0, so the hash of an entry with a null key is just its value.
      return (key_ == nullSentinel ? 0 : key_.hashCode()) ^ value_;
    }


    protected Entry<K> next()
    {
      return next_;
    }


    protected void setNext(final AbstractHashMap.Entry<K, Integer> next)
    {
      next_ = (Entry<K>) next;
    }
  }


  class IntHashIterator extends AbstractHashMap.HashIterator
  {
    public void remove()
    {
      if( getCurrentEntry() == null ) { throw new IllegalStateException(); }
      if( modCount_ != expectedModCount_ ) { throw new ConcurrentModificationException(); }
      final Entry e = (Entry) getCurrentEntry();
      final Object key = e.getKey();
      // Clears the current entry before removing it, so a second remove call without next throws
      // IllegalStateException.
      setCurrentEntry(null);
      removeByKey(key);
      // Resyncs after its own removal so the iteration can go on without a
      // ConcurrentModificationException.
      expectedModCount_ = modCount_;
    }
  }


  class IntValueIterator extends IntHashIterator implements Iterator
  {
    public Object next()
    {
      return new Integer(((Entry) nextEntry()).value_);
    }
  }


  class IntIntValueIterator extends IntHashIterator implements IIntIterator
  {
    public int next()
    {
      return ((Entry) nextEntry()).value_;
    }
  }


  class ObjectKeyIterator extends IntHashIterator implements Iterator
  {
    public Object next()
    {
      return((Entry) nextEntry()).getKey();
    }
  }


  class IntEntryIterator extends IntHashIterator implements Iterator
  {
    public Object next()
    {
      return nextEntry();
    }
  }


  class ObjectKeySet extends AbstractHashMap.KeySet
  {
    public boolean contains(final Object o)
    {
      return containsKey(o);
    }


    public boolean remove(final Object o)
    {
      return removeByKey(o) != null;
    }
  }


  class IntValues extends AbstractHashMap.Values
  {
    public boolean contains(final Object o)
    {
      // Any Number is truncated to int before the search, so 3.7 is searched as 3.
      return o instanceof Number ? containsValue(((Number) o).intValue()) : false;
    }
  }


  class IntEntrySet extends AbstractHashMap.EntrySet
  {
    public boolean contains(final Object o)
    {
      if( !(o instanceof Entry) ) return false;
      final Entry e = (Entry) o;
      // e.key_ is already masked, which matches what getEntry expects.
      final Entry candidate = getEntry(e.key_);
      return candidate != null && candidate.equals(e);
    }


    public boolean remove(final Object o)
    {
      return removeMapping(o) != null;
    }
  }


  public static void main(final String[] args)
  {
    final boolean verbose = false;
    final int size = 500;

    UserPreferences.getInstance().put("dummykey", "dummy string");
    UserPreferences.getInstance().get("dummykey");

    UtilityFunctions.runFullGarbageCollection();

    System.out.println(">>>>>>>> objectToIntintHashMapTest");
    runBenchmark(verbose, size);

    UtilityFunctions.runFullGarbageCollection();
  }


  private static void runBenchmark(final boolean verbose, final int size)
  {
    long t0 = System.currentTimeMillis();
    long total = 0;
    ObjectToIntHashMap m = new ObjectToIntHashMap();
    final HashMap m2 = new HashMap();
    for (int i = 0; i < 5000 * size; i++)
    {
      final int k = (int) Math.round(Math.random() * 10 * size);
      final int v = (int) Math.round(Math.random() * 10 * size);
      m.put(new Integer(k), v);
      m2.put(new Integer(k), new Integer(v));
    }
    long t1 = System.currentTimeMillis() - t0;
    long t2 = System.currentTimeMillis();
    total += t1;
    System.out.println(">>>>>>>>>>>>>>>> checkpoint (put) = " + t1);

    for (int i = 0; i < 5000 * size; i++)
    {
      final int v = m.get(new Integer((int) Math.round(Math.random() * 10 * size)));
      final int k = (int) Math.round(Math.random() * i);
      if( m.containsKey(new Integer(k)) )
      {
        final int inc = (int) Math.round(Math.random() * i);
        m.inc(new Integer(k), inc);
        m2.put(new Integer(k), new Integer(((Integer) m2.get(new Integer(k))).intValue() + inc));
      }
    }

    t1 = System.currentTimeMillis() - t2;
    t2 = System.currentTimeMillis();
    total += t1;
    System.out.println(">>>>>>>>>>>>>>>> checkpoint (get) = " + t1);

    if( verbose )
    {
      System.out.println("keys = " + m.keySet());
    }
    if( verbose )
    {
      System.out.println("values = " + m.values());
    }
    if( verbose )
    {
      System.out.println("entrySet = " + m.entrySet());
    }
    if( verbose )
    {
      System.out.println("map = " + m);
    }

    final ObjectToIntHashMap m1 = (ObjectToIntHashMap) m.clone();
    for (int i = 0; i < 1 * size; i++)
    {
      m = (ObjectToIntHashMap) m1.clone();
    }
    t1 = System.currentTimeMillis() - t2;
    t2 = System.currentTimeMillis();
    total += t1;
    System.out.println(">>>>>>>>>>>>>>>> checkpoint (clone) = " + t1);

    if( verbose )
    {
      System.out.println("clone = " + m1);
    }

    final ObjectToIntHashMap clone = (ObjectToIntHashMap) m.clone();
    for (int i = 0; i < 1 * size; i++)
    {
      m.clear();
      m.putAll(clone);
    }
    t1 = System.currentTimeMillis() - t2;
    t2 = System.currentTimeMillis();
    total += t1;
    System.out.println(">>>>>>>>>>>>>>>> checkpoint (clear/putAll) = " + t1);

    for (int i = 0; i < 1000 * size; i++)
    {
      final int k = (int) Math.round(Math.random() * i);
      if( m.containsKey(new Integer(k)) )
      {
        m.remove(new Integer(k));
        m2.remove(new Integer(k));
      }
      if( clone.containsKey(new Integer(k)) )
      {
        clone.remove(new Integer(k));
      }
    }
    t1 = System.currentTimeMillis() - t2;
    t2 = System.currentTimeMillis();
    total += t1;
    System.out.println(">>>>>>>>>>>>>>>> checkpoint (remove/containsKey) = " + t1);

    for (int i = 0; i < 10 * size; i++)
    {
      final int k = (int) Math.round(Math.random() * i);
      final int v = (int) Math.round(Math.random() * i * 1000);
      if( m.containsValue(v) )
      {
        m.remove(new Integer(k));
        m2.remove(new Integer(k));
      }
      if( clone.containsValue(v) )
      {
        clone.remove(new Integer(k));
      }
    }
    t1 = System.currentTimeMillis() - t2;
    t2 = System.currentTimeMillis();
    total += t1;
    System.out.println(">>>>>>>>>>>>>>>> checkpoint (remove/containsValue) = " + t1);

    if( verbose )
    {
      System.out.println("equals = " + m.equals(clone));
    }
    if( verbose )
    {
      System.out.println("hashes, map = " + m.hashCode() + ",   clone = " + clone.hashCode());
    }

    for (int i = 0; i < 500 * size; i++)
    {
      UserPreferences.getInstance().put("dummykey", m);
      m = (ObjectToIntHashMap) UserPreferences.getInstance().get("dummykey");
    }

    // --- testing member access after serialization and deserialization
    if( verbose )
    {
      System.out.println(">>>>>> after serialization");
    }
    if( verbose )
    {
      System.out.println("map = " + m);
    }
    if( verbose )
    {
      System.out.println("equals = " + m.equals(clone));
    }
    if( verbose )
    {
      System.out.println("hashes, map = " + m.hashCode() + ",   clone = " + clone.hashCode());
    }

    t1 = System.currentTimeMillis() - t2;
    t2 = System.currentTimeMillis();
    total += t1;

    System.out.println(">>" + m);
    System.out.println(">>" + m2);
    System.out.println(">>>>>>>>>>>>>>>> checkpoint (serialization/deserialization) = " + t1);
    System.out.println(">>>>>>>>>>>>>>>>>>> total time = " + total);
  }
}
