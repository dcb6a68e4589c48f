package com.zalrizo.util.map;

import com.zalrizo.util.IIntIterator;
import com.zalrizo.util.UserPreferences;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Set;

/**
 * A hash map that maps primitive <tt>int</tt> keys to primitive <tt>int</tt>
 * values without boxing them into {@link java.lang.Integer} objects.
 * <p>
 * Lookups and removals that find no mapping return {@link #UNDEFINED_VALUE}.
 */
public class IntToIntHashMap extends AbstractHashMap {

    //============================================================
    // <T>INTERNAL</T>
    //============================================================	
    private static final long serialVersionUID = -9123478782398765432L;

    /**
     * Value returned by {@link #get(int)}, {@link #put(int, int)} and
     * {@link #remove(int)} when there is no mapping for the key.
     */
    public static final int UNDEFINED_VALUE = Integer.MIN_VALUE;

    //============================================================
    // <T>CONSTRUCTION</T>
    //============================================================

    /**
     * Constructs an empty <tt>IntToIntHashMap</tt> with the given capacity and
     * load factor.
     * 
     * @param initialCapacity the initial capacity
     * @param loadFactor the load factor
     */
    public IntToIntHashMap(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    /**
     * Constructs an empty <tt>IntToIntHashMap</tt> with the given capacity and
     * default load factor.
     * 
     * @param initialCapacity the initial capacity
     */
    public IntToIntHashMap(int initialCapacity) {
        this(initialCapacity, DEFAULT_LOAD_FACTOR);
    }

    /**
     * Constructs an empty <tt>IntToIntHashMap</tt> with a default capacity 11
     * and load factor 0.75f.
     */
    public IntToIntHashMap() {
        // With these defaults the map starts with 11 buckets and a load factor of 0.75.
        this(DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR);
    }

    /**
     * Constructs a new int map with the same bindings as the specified int map.
     * 
     * @param theOtherMap the map whose bindings are to be placed in this int
     *            map
     */
    public IntToIntHashMap(IntToIntHashMap theOtherMap) {
        super(theOtherMap);
    }

    //======================================================================
    // <T>SECTION</T> Operations that extend what is supported by
    // AbstractHashMap
    //======================================================================	

    /**
     * Associates the specified value with the specified key. If previous value
     * for the key exists, the previous value is returned. UNDEFINED_VALUE is
     * returned if no previous value exists.
     * 
     * @param key key with which the specified value is to be associated
     * @param value value to be associated with the specified key
     * @return previous value associated with specified key, or
     *         UNDEFINED_VALUE if there is no mapping for the key. A
     *         UNDEFINED_VALUE return can also indicate that the map
     *         previously associated UNDEFINED_VALUE with the key.
     */
    public int put(int key, int value) {
        int hash = hashOf(key);
        int index = indexFor(hash, table_.length);
        Entry[] tab = (Entry[]) table_;
        Entry entry = tab[index];
        while (entry != null) {
            // The stored hash is compared first as a cheap filter. Because hashOf returns the key
            // itself, the key comparison decides the match.
            if (entry.hash_ == hash && entry.key == key) {
                int oldValue = entry.value;
                entry.value = value;
                return oldValue;
            }

            entry = entry.nextInBucket;
        }

        // The counter is bumped only when a new entry is added. Overwriting an existing key
        // returned early above and left modCount_ unchanged, so iterators keep going after an
        // in-place update.
        ++modCount_;
        // The new entry is linked in front of the current bucket head, tab[index]. Older entries
        // stay reachable through nextInBucket.
        addEntry(createIntToIntEntry(hash, key, value, tab[index]), index);
        return UNDEFINED_VALUE;
    }

    /**
     * Removes the mapping for the specified key from this map if present.
     * 
     * @param key the key whose associated value is to be removed
     * @return previous value associated with specified key, or
     *         UNDEFINED_VALUE if there is no mapping for the key. A
     *         UNDEFINED_VALUE return can also indicate that the map previously
     *         associated UNDEFINED_VALUE with the key.
     */
    public int remove(int key) {
        Entry e = removeByKey(key);
        // A key whose stored value equals UNDEFINED_VALUE yields the same result as a missing key.
        // Use containsKey beforehand when the two cases must be told apart.
        return (e == null ? UNDEFINED_VALUE : e.value);
    }

    /**
     * Provides an access to any random key without creating an iterator on the
     * whole set. This method will throw a runtime exception if the map is
     * empty.
     * 
     * @return primitive int key of any key in this map.
     * @throws IllegalStateException if the number of elements in this map is
     *             zero.
     */
    public int getAnyKey() {
        Entry anykey = (Entry) getAnyEntry();
        if (anykey == null)
            throw new IllegalStateException("IntToIntHashMap is empty.");
        // Which key comes back depends on getAnyEntry and the current table layout, not on
        // insertion order.
        return anykey.getKey();
    }

    /**
     * Provides access to any value in this map. This method will throw a
     * runtime exception when the map is empty.
     * 
     * @return a random value from the map.
     * @throws IllegalStateException if the number of elements in this map is
     *             zero.
     */
    public int getAnyValue() {
        Entry anykey = (Entry) getAnyEntry();
        // An empty map is reported here by an exception rather than by UNDEFINED_VALUE, because
        // that value could also be a real stored value.
        if (anykey == null)
            throw new IllegalStateException("IntToIntHashMap is empty.");
        return anykey.getValue();
    }

    //======================================================================
    // <T>SECTION</T> Operations that are unique for IntToIntHashMap
    //======================================================================      

    /**
     * Returns the value to which the specified key is mapped in this map, or
     * <tt>UNDEFINED_VALUE</tt> if the map contains no mapping for this key. The
     * {@link #containsKey} operation may be used to distinguish a missing key
     * from a key mapped to <tt>UNDEFINED_VALUE</tt>.
     * 
     * @param key key whose associated value is to be returned
     * @return the value to which this map maps the specified key, or
     *         <tt>UNDEFINED_VALUE</tt> if the map contains no mapping for this
     *         key
     */
    public int get(int key) {
        int hash = hashOf(key);
        int index = indexFor(hash, table_.length);

        Entry entry = (Entry) table_[index];
        while (entry != null) {
            if (entry.hash_ == hash && entry.key == key)
                return entry.value;
            entry = entry.nextInBucket;
        }
        return UNDEFINED_VALUE;
    }

    /**
     * Tests if the specified int is a key in this map.
     * 
     * @param key possible key
     * @return <code>true</code> if the specified int is a key in this map,
     *         <code>false</code> otherwise
     */
    public boolean containsKey(int key) {
        int hash = hashOf(key);
        int index = indexFor(hash, table_.length);

        Entry entry = (Entry) table_[index];
        while (entry != null) {
            if (entry.hash_ == hash && entry.key == key)
                return true;
            entry = entry.nextInBucket;
        }
        return false;
    }

    /**
     * Returns <tt>true</tt> if this map maps one or more keys to the specified
     * value. This operation requires time linear in the map size.
     * 
     * @param value value whose presence in this map is to be tested
     * @return <tt>true</tt> if this map maps one or more keys to the specified
     *         value
     */
    public boolean containsValue(int value) {
        Entry tab[] = (Entry[]) table_;
        for (int i = 0; i < tab.length; i++)
            for (Entry e = tab[i]; e != null; e = e.nextInBucket)
                if (value == e.value)
                    return true;
        return false;
    }

    /**
     * Returns entry for the specified key, or <tt>null</tt> if there is no
     * entry for the key.
     * 
     * @param key key whose associated entry is to be returned
     * @return the entry of this map for the specified key, or <tt>null</tt> if
     *         the map contains no mapping for this key.
     */
    public Entry getEntry(int key) {
        int hash = hashOf(key);
        int index = indexFor(hash, table_.length);

        for (Entry entry = (Entry) table_[index]; entry != null; entry = entry.nextInBucket)
            if (entry.hash_ == hash && entry.key == key)
                return entry;

        return null;
    }

    /**
     * Returns an iterator over the keys in this Map.
     * 
     * @return iterator over the keys in this map.
     */
    public IIntIterator intKeyIterator() {
        return createIntKeyIterator();
    }

    /**
     * Returns an array containing the integer keys in this map.
     * 
     * @return array containing integer keys of this map.
     */
    public int[] intKeyArray() {
        // The array is sized from size() before iterating. If the map changes during the copy, the
        // iterator's modification check is what stops the copy from running past the array.
        int[] keys = new int[size()];
        int index = 0;
        IIntIterator i = intKeyIterator();
        while (i.hasNext())
            keys[index++] = i.next();
        return keys;
    }

    /**
     * Returns an iterator over the values of this Map.
     * 
     * @return iterator over the values in this map.
     */
    public IIntIterator intValueIterator() {
        return createIntValueIterator();
    }

    /**
     * Compares the specified object with this map for equality. Returns
     * <tt>true</tt> if the given object is also an <tt>IntToIntHashMap</tt> of
     * the same size and every key of this map is mapped to the same value in
     * the other map.
     * 
     * @param o object to be compared for equality with this map
     * @return <tt>true</tt> if the specified object is equal to this map
     */
    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof IntToIntHashMap))
            return false;
        IntToIntHashMap t = (IntToIntHashMap) o;
        // Maps of different sizes are rejected up front, so the loop only has to confirm that each
        // of this map's keys maps to the same value in t.
        if (t.size() != size())
            return false;

        try {
            Iterator i = entrySet().iterator();
            while (i.hasNext()) {
                Entry e = (Entry) i.next();
                // Because t.get returns UNDEFINED_VALUE for a missing key, an entry of this map
                // holding UNDEFINED_VALUE compares equal to a key absent from t. With equal sizes
                // and the other keys matching, such maps can still be reported as equal.
                if (e.value != t.get(e.key))
                    return false;
            }
        }
        catch (ClassCastException typemismatch) {
            return false;
        }
        catch (NullPointerException undefinedElement) {
            return false;
        }
        return true;
    }

    //============================================================
    // <T>INTERNAL</T>
    //============================================================			

    /**
     * Inserts a given entry into the table if it is an entry of this map type.
     */
    @Override
    protected void put(AbstractHashMap.Entry entry) {
        // Entries of any other type are silently ignored, so nothing is added and no exception is
        // thrown.
        if (entry instanceof Entry) {
            Entry intToIntEntry = (Entry) entry;
            put(intToIntEntry.key, intToIntEntry.value);
        }
    }

    /**
     * Copies all mappings of the given map into this one without counting
     * modifications, if the given map is an <tt>IntToIntHashMap</tt>.
     * 
     * @see AbstractHashMap#putAllForCreate(AbstractHashMap)
     */
    @Override
    protected void putAllForCreate(AbstractHashMap map) {
        // When the source is not an IntToIntHashMap nothing is copied and the map stays empty.
        if (map instanceof IntToIntHashMap) {
            IntToIntHashMap i = (IntToIntHashMap) map;
            Iterator iter = i.entrySet().iterator();
            while (iter.hasNext()) {
                Entry entry = (Entry) iter.next();
                insertOrUpdate(entry.key, entry.value);
            }
        }
    }

    /**
     * Creates the table array.
     * 
     * @param capacity the size of the table
     */
    @Override
    protected AbstractHashMap.Entry[] createEntryTable(int capacity) {
        return new Entry[capacity];
    }

    /**
     * Transfers all the entries in the IntToIntHashMap to a new table.
     * 
     * @param newTable the new table, without any entries.
     */
    @Override
    protected void transfer(AbstractHashMap.Entry[] newTable) {
        int newCapacity = newTable.length;
        AbstractHashMap.Entry e, next;
        int index;

        // zero-out old table, promoting entries to new one
        for (int i = 0; i < table_.length; i++) {
            e = table_[i];
            if (e != null) {
                // The old slot is cleared before its chain is moved. After the loop the old table
                // holds no entries, and each entry is linked into exactly one bucket of newTable.
                table_[i] = null;
                do {
                    // The successor is saved before setNext rewires the link. Otherwise the rest
                    // of the old chain would be lost once e points into newTable.
                    next = e.next();
                    // The entry keeps its stored hash_ and only its bucket is recomputed for the
                    // new capacity. Each entry is pushed onto the front of its new bucket, so
                    // chain order within a bucket can reverse.
                    index = indexFor(e.hash_, newCapacity);
                    e.setNext(newTable[index]);
                    newTable[index] = e;
                } while ((e = next) != null);
            }
        }
    }

    /**
     * Writes a map entry to a stream. The key and value are both written as
     * ints.
     * 
     * @param entry map entry
     * @param s the output stream
     * @throws IOException
     */
    @Override
    protected void writeEntry(final AbstractHashMap.Entry entry, final ObjectOutputStream s) throws IOException {
        // Each entry is written as exactly two ints, key then value, and readEntry must consume
        // them in that order.
        s.writeInt(((Entry) entry).key);
        s.writeInt(((Entry) entry).value);
    }

    /**
     * Read the map entry. Add it to this map.
     * 
     * @param s input stream
     * @throws ClassNotFoundException
     * @throws IOException
     */
    @Override
    protected void readEntry(final ObjectInputStream s) throws IOException, ClassNotFoundException {
        // The two reads are evaluated left to right, so the first int becomes the key and the
        // second the value. This matches the order writeEntry writes them, and swapping either
        // side breaks round trips.
        insertOrUpdate(s.readInt(), s.readInt());
    }

    /**
     * Creates the key set view of this map.
     * 
     * @return a key set for this table.
     */
    @Override
    protected Set createKeySet() {
        return new IntKeySet();
    }

    /**
     * Creates an Iterator over the keys contained in this collection.
     */
    @Override
    protected Iterator createKeyIterator() {
        return new IntKeyIterator();
    }

    /**
     * Creates a type-specific collection that is returned by
     * {@link #values()}.
     * 
     * @return a type-specific collection view.
     */
    @Override
    protected Collection createValueCollection() {
        return new IntValues();
    }

    /**
     * Creates an iterator over the values contained in this collection.
     */
    @Override
    protected Iterator createValueIterator() {
        return new IntValueIterator();
    }

    /**
     * Creates a type-specific set that is returned by {@link #entrySet()}.
     * 
     * @return a type-specific set view.
     */
    @Override
    protected Set createEntrySet() {
        return new IntEntrySet();
    }

    /**
     * Creates an {@link Entry} iterator.
     */
    @Override
    protected Iterator createEntryIterator() {
        return new IntEntryIterator();
    }

    /**
     * Creates a specific iterator over the Map's keys.
     * 
     * @return iterator for integer keys in this map.
     */
    protected IIntIterator createIntKeyIterator() {
        return new IntIntKeyIterator();
    }

    /**
     * Creates a specific iterator over the Map's values.
     * 
     * @return iterator for integer values in this map.
     */
    protected IIntIterator createIntValueIterator() {
        return new IntIntValueIterator();
    }

    /**
     * Adds a new key-value pair if it does not exist, or updates the existing
     * value if the key exists.
     * 
     * @param key key with which the specified value is to be associated
     * @param value value to be associated with the specified key
     */
    private void insertOrUpdate(int key, int value) {
        int hash = hashOf(key);
        int index = indexFor(hash, table_.length);
        Entry[] tab = (Entry[]) table_;
        Entry entry = tab[index];
        while (entry != null) {
            if (entry.hash_ == hash && entry.key == key) {
                entry.value = value;
                return;
            }
            entry = entry.nextInBucket;
        }
        // This path is shared by copy construction and deserialization. It uses createEntry rather
        // than addEntry and does not touch modCount_, so filling a new map is not counted as a
        // modification.
        createEntry(createIntToIntEntry(hash, key, value, tab[index]), index);
    }

    /**
     * Removes the mapping for the specified key from this map if present.
     * 
     * @param key key whose mapping is to be removed from the map
     * @return the removed entry, or <tt>null</tt> if there was no mapping for
     *         the key.
     */
    private Entry removeByKey(int key) {
        Entry result = null;

        int hash = hashOf(key);
        int index = indexFor(hash, table_.length);
        Entry previous = (Entry) table_[index];
        Entry entry = previous;
      
        while (entry != null) {
            Entry next = entry.nextInBucket;
            if (entry.hash_ == hash && entry.key == key) {
                result = (Entry) removeEntry(entry, index, previous, next);
                break;
            }
            previous = entry;
            entry = next;
        }
        return result;

    }

    /**
     * Removes the entry equal to the specified object from this map if present.
     * 
     * @param o entry that is to be removed from the map
     * @return the removed entry, or <tt>null</tt> if no equal entry was found.
     */
    private Entry removeMatchingEntry(Object o) {
        Entry result = null;
        if (o instanceof Entry) {
            Entry other = (Entry) o;
            // The bucket is computed from the given entry's key, so it may be an entry of another
            // map or a detached entry.
            int hash = hashOf(other.key);
            int index = indexFor(hash, table_.length);
            Entry previous = (Entry) table_[index];
            Entry entry = previous;
            while (entry != null) {
                Entry next = entry.nextInBucket;
                // A match needs the same key and the same value, since Entry.equals compares both.
                // An entry with the right key but a different value is left in place, and null is
                // returned.
                if (entry.hash_ == hash && entry.equals(other)) {
                    return (Entry) removeEntry(entry, index, previous, next);
                }
                previous = entry;
                entry = next;
            }
        }
        return result;
    }

    /**
     * Create an IntToIntEntry object. The default implementation returns a new
     * instance. Overriding this method hook allows subclasses to change the
     * type or behavior of an entry.
     */
    protected Entry createIntToIntEntry(int hash, int key, int value, Entry next) {
        return new Entry(hash, key, value, next);
    }

    /** Hash of an int key; the key itself is used. */
    private static int hashOf(int key) {
        // Using the key as its own hash means consecutive keys fall into consecutive buckets. How
        // evenly keys spread depends entirely on indexFor and the table length. Negative keys also
        // pass through here unchanged.
        return key;
    }

    //=================================================================
    // <T>INTERNAL</T> Interface for Entries
    //=================================================================	

    /**
     * Entry of an {@link IntToIntHashMap}, holding a primitive int key and
     * value.
     */
    public static class Entry extends AbstractHashMap.Entry {
        /** Integer key stored in this entry. */
        private int key;

        /** Integer value stored in this entry. */
        private int value;

        /** Pointer to the next entry in the same bucket. */
        private Entry nextInBucket;

        /**
         * Construct a new entry.
         * 
         * @param hash hash code
         * @param key key
         * @param value value
         * @param next pointer to the next entry in the same bucket
         */
        private Entry(int hash, int key, int value, Entry next) {
            super(hash);
            this.value = value;
            this.key = key;
            this.nextInBucket = next;
        }

        @Override
        protected Object clone() {
            // The clone copies the whole remaining bucket chain recursively, once per element, so
            // the recursion depth grows with the chain length.
            return new Entry(hash_, key, value, (nextInBucket == null ? null : (Entry) nextInBucket.clone()));
        }

        // Map.Entry Ops 

        /**
         * Get keys.
         * 
         * @return key
         */
        public int getKey() {
            return key;
        }

        /**
         * Get the stored value.
         * 
         * @return integer value for the stored key.
         */
        public int getValue() {
            return value;
        }

        /**
         * Set the stored value to something else.
         * 
         * @param newValue new value
         * @return old value
         */
        public int setValue(int newValue) {
            int oldValue = value;
            value = newValue;
            return oldValue;
        }

        /**
         * Compares the new entry to this one.
         * 
         * @param o new entry to compare with
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Entry))
                return false;
            Entry e = (Entry) o;
            // Both key and value must match. The stored hash_ is not compared, but it is derived
            // from the key, so it cannot differ when the keys are equal.
            if (key == e.key && value == e.value)
                return true;
            return false;
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }

        /** Returns a hash code that is equal for the two equal entries. */
        @Override
        public int hashCode() {

            // Equal entries have equal key and value and therefore equal XOR. As a worked example,
            // key 5 with value 3 gives 5 ^ 3 = 6. Any entry whose key equals its value hashes to
            // 0.
            return (key) ^ (value);
        }

        // internal usage

        /**
         * Return a pointer to the next element in the bucket linked list of
         * Entries.
         */
        @Override
        protected AbstractHashMap.Entry next() {
            return nextInBucket;
        }

        /**
         * Set the next bucket.
         */
        @Override
        protected void setNext(AbstractHashMap.Entry next) {
            // The cast means only entries of this class may be linked here. Any other
            // AbstractHashMap.Entry subtype fails with ClassCastException.
            nextInBucket = (Entry) next;
        }
    }

    // Public methods which return specific typed collections

    /**
     * Returns a set view of the entries in this map. Each element in this set
     * is a {@link Entry}.
     * 
     * @return a set view of the mappings contained in this map.
     */
    @Override
    public Set<Entry> entrySet() {
        return super.entrySet();
    }

    // Hashtable collision list traversal by entries

    /** Base iterator over the entries of this map. */
    class IntHashIterator extends HashIterator {
        @Override
        public void remove() {
            if (getCurrentEntry() == null)
                throw new IllegalStateException();

            // This check is on the map's modification counter. A put that only replaces the value
            // of an existing key does not increase modCount_, so such an update during iteration
            // is not detected here.
            if (modCount_ != expectedModCount_)
                throw new ConcurrentModificationException();

            // The key is read before the current entry is cleared because setCurrentEntry(null)
            // drops the only reference this method holds to the entry.
            int k = ((Entry)getCurrentEntry()).key;
            setCurrentEntry(null);
            IntToIntHashMap.this.removeByKey(k);
            // removeByKey goes through removeEntry and may bump modCount_. Resyncing here lets
            // this iterator carry on after its own removal, while removals made through the map
            // still make it throw.
            expectedModCount_ = modCount_;
        }
    } // IntHashIterator

    /** Provides a value iterator implementation for this collection */
    class IntValueIterator extends IntHashIterator implements Iterator {
        @Override
        public Object next() {
            // Each call boxes the value into a new Integer. Use IntIntValueIterator to avoid the
            // allocation.
            return new Integer(((Entry)nextEntry()).value);
        }
    }

    /** Provides a value iterator implementation for this collection */
    class IntIntValueIterator extends IntHashIterator implements IIntIterator {
        @Override
        public int next() {
            return ((Entry)nextEntry()).value;
        }
    }

    /** Provides a key iterator implementation for this collection */
    class IntKeyIterator extends IntHashIterator implements Iterator {
        @Override
        public Object next() {
            // Each call boxes the key into a new Integer. Use IntIntKeyIterator to avoid the
            // allocation.
            return new Integer(((Entry)nextEntry()).key);
        }
    }

    /** Provides a key iterator implementation for this collection */
    class IntIntKeyIterator extends IntHashIterator implements IIntIterator {
        @Override
        public int next() {
            return ((Entry)nextEntry()).key;
        }
    }

    /** Provides an {@link Entry} iterator over the hash map */
    class IntEntryIterator extends IntHashIterator implements Iterator {
        @Override
        public Object next() {
            return nextEntry();
        }
    }

    // Bulk collection views        

    /**
     * Key set view; accepts {@link Number} objects and uses their int values
     * as keys.
     */
    class IntKeySet extends KeySet {

        @Override
        public boolean contains(Object key) {
            // Any Number is narrowed with intValue(), so Long and Double arguments are truncated
            // to an int before the lookup. For example, 3.9 looks up key 3.
            return key instanceof Number ? containsKey(((Number)key).intValue()) : false;
        }

        @Override
        public boolean remove(Object key) {
            // This follows the same narrowing as contains. The method returns true only when an
            // entry was actually unlinked.
            return key instanceof Number ? removeByKey(((Number)key).intValue()) != null : false;
        }
    } // IntKeySet

    /** Implementation of {@link AbstractHashMap.Values} collection view.  */
    class IntValues extends Values {
        @Override
        public boolean contains(Object value) {
            // The value is narrowed the same way, and the search scans every bucket because values
            // are not indexed.
            return value instanceof Number ? containsValue(((Number)value).intValue()) : false;
        }
    }

    /**
     * Implementation of {@link AbstractHashMap.EntrySet} collection view for
     * entries of class {@link Entry}.
     */
    class IntEntrySet extends EntrySet {
        @Override
        public boolean contains(Object entry) {
            if (!(entry instanceof Entry))
                return false;

            Entry other = (Entry)entry;
            // Membership is decided by the key lookup plus Entry.equals, so the argument only
            // needs the same key and value, not the same entry object.
            Entry e = getEntry(other.key);
            return e != null && e.equals(other);
        }

        @Override
        public boolean remove(Object entry) {
            return removeMatchingEntry(entry) != null;
        }
    } // IntEntrySet

    public static void main(String args[]) {
        //test specific
        boolean printStuff = false;
        int scale = 500;
        // utility
        UserPreferences.getInstance().put("dummykey", "dummy string");
        UserPreferences.getInstance().get("dummykey");
        // A full collection runs before each benchmark so that garbage left by earlier work is not
        // collected during the timed sections.
        UtilityFunctions.runFullGarbageCollection();

        System.out.println(">>>>>>>> IntToObjectHashMapTest");
        runObjectMapBenchmark(printStuff, scale);

        UtilityFunctions.runFullGarbageCollection();

        System.out.println("\n\n>>>>>>>> intToInthashMapTest");
        runIntMapBenchmark(printStuff, scale);
    }

    private static void runObjectMapBenchmark(boolean printStuff, int scale) {
        long start = System.currentTimeMillis();
        long totalTime = 0;
        IntToObjectHashMap map = new IntToObjectHashMap();
        for (int i = 0; i < 5000 * scale; ++i) {
            // Keys range from 0 to 10 * scale. With scale 500 that is 0 to 5000, so most of the
            // 2,500,000 puts overwrite existing keys, and the map ends with at most 5001 entries.
            int key = (int)Math.round(Math.random() * 10 * scale);
            int value = (int)Math.round(Math.random() * 10 * scale);
            map.put(key, new Integer(value));
        }
        long millis = System.currentTimeMillis() - start;

        //get
        start = System.currentTimeMillis();
        // Each checkpoint's elapsed time is added after the next start timestamp is taken. The
        // following phase's timer therefore includes the println calls made for the previous
        // checkpoint.
        totalTime += millis;
        System.out.println(">>>>>>>>>>>>>>>> checkpoint (put) = " + millis);
        for (int i = 0; i < 5000 * scale; ++i) {
            int key = (int)Math.round(Math.random() * 10 * scale);
            map.get(key);
        }
        millis = System.currentTimeMillis() - start;

        // key sets
        start = System.currentTimeMillis();
        totalTime += millis;
        System.out.println(">>>>>>>>>>>>>>>> checkpoint (get) = " + millis);
        if (printStuff)
            System.out.println("keys = " + map.keySet());
        if (printStuff)
            System.out.println("values = " + map.values());
        if (printStuff)
            System.out.println("entrySet = " + map.entrySet());
        if (printStuff)
            System.out.println("map = " + map);

        // clone test
        IntToObjectHashMap clone = (IntToObjectHashMap)map.clone();
        for (int i = 0; i < 1 * scale; ++i)
            map = (IntToObjectHashMap)clone.clone();
        millis = System.currentTimeMillis() - start;

        // clear + putAll test
        start = System.currentTimeMillis();
        totalTime += millis;
        System.out.println(">>>>>>>>>>>>>>>> checkpoint (clone) = " + millis);
        if (printStuff)
            System.out.println("clone = " + clone);
        IntToObjectHashMap clone_bis = (IntToObjectHashMap)map.clone();
        for (int i = 0; i < 1 * scale; ++i) {
            map.clear();
            map.putAll(clone_bis);
        }
        millis = System.currentTimeMillis() - start;

        // removes
        start = System.currentTimeMillis();
        totalTime += millis;
        System.out.println(">>>>>>>>>>>>>>>> checkpoint (clear/putAll) = " + millis);
        for (int i = 0; i < 1000 * scale; ++i) {
            // Math.random() * i grows with i, so removals target keys from 0 up to about 1000 *
            // scale. Most keys above 10 * scale are absent, and containsKey returns false for
            // them.
            int someKey = (int)Math.round(Math.random() * i);
            if (map.containsKey(someKey))
                map.remove(someKey);
            if (clone_bis.containsKey(someKey))
                clone_bis.remove(someKey);
        }
        millis = System.currentTimeMillis() - start;

        // contains value
        start = System.currentTimeMillis();
        totalTime += millis;
        System.out.println(">>>>>>>>>>>>>>>> checkpoint (remove/containsKey) = " + millis);
        for (int i = 0; i < 10 * scale; ++i) {
            int someKey = (int)Math.round(Math.random() * i);
            // The searched values go up to about i * 1000, far beyond the stored range of up to 10
            // * scale, so most scans run over the whole table without a hit.
            Integer someValueToSearch = new Integer((int)Math.round(Math.random() * i * 1000));
            if (map.containsValue(someValueToSearch))
                map.remove(someKey);
            if (clone_bis.containsValue(someValueToSearch))
                clone_bis.remove(someKey);
        }
        millis = System.currentTimeMillis() - start;

        // compare the two maps and see if they are treated equally 
        start = System.currentTimeMillis();
        totalTime += millis;
        System.out.println(">>>>>>>>>>>>>>>> checkpoint (remove/containsValue) = " + millis);
        if (printStuff)
            System.out.println("equals = " + map.equals(clone_bis));
        if (printStuff)
            System.out.println("hashes, map = " + map.hashCode() + ",   clone = " + clone_bis.hashCode());

        // serialize
        for (int i = 0; i < 500 * scale; ++i) {
            // Each iteration stores the map and reads it back under the same key, and the map read
            // back replaces the local reference. Whether a new map object results depends on
            // UserPreferences.
            UserPreferences.getInstance().put("dummykey", map);
            map = (IntToObjectHashMap)UserPreferences.getInstance().get("dummykey");
        }

        // final verification
        if (printStuff)
            System.out.println(">>>>>> after serialization");
        if (printStuff)
            System.out.println("map = " + map);
        if (printStuff)
            System.out.println("equals = " + map.equals(clone_bis));
        if (printStuff)
            System.out.println("hashes, map = " + map.hashCode() + ",   clone = " + clone_bis.hashCode());

        // This interval starts before the equality and hash printing above, so the serialization
        // checkpoint also includes that printing when printStuff is set.
        millis = System.currentTimeMillis() - start;
        totalTime += millis;
        System.out.println(">>>>>>>>>>>>>>>> checkpoint (serialization/deserialization) = " + millis);
        System.out.println(">>>>>>>>>>>>>>>>>>> total time = " + totalTime);
    }

    private static void runIntMapBenchmark(boolean printStuff, int scale) {
        long start = System.currentTimeMillis();
        long totalTime = 0;
        IntToIntHashMap map = new IntToIntHashMap();
        for (int i = 0; i < 5000 * scale; ++i) {
            int key = (int)Math.round(Math.random() * 10 * scale);
            int value = (int)Math.round(Math.random() * 10 * scale);
            map.put(key, value);
        }
        long millis = System.currentTimeMillis() - start;

        //get
        start = System.currentTimeMillis();
        totalTime += millis;
        System.out.println(">>>>>>>>>>>>>>>> checkpoint (put) = " + millis);
        for (int i = 0; i < 5000 * scale; ++i) {
            int key = (int)Math.round(Math.random() * 10 * scale);
            map.get(key);
        }
        millis = System.currentTimeMillis() - start;

        // key sets
        start = System.currentTimeMillis();
        totalTime += millis;
        System.out.println(">>>>>>>>>>>>>>>> checkpoint (get) = " + millis);
        if (printStuff)
            System.out.println("keys = " + map.keySet());
        if (printStuff)
            System.out.println("values = " + map.values());
        if (printStuff)
            System.out.println("entrySet = " + map.entrySet());
        if (printStuff)
            System.out.println("hashmap = " + map);

        // clone test
        IntToIntHashMap clone = (IntToIntHashMap)map.clone();
        for (int i = 0; i < 1 * scale; ++i)
            map = (IntToIntHashMap)clone.clone();
        millis = System.currentTimeMillis() - start;

        // clear + putAll test
        start = System.currentTimeMillis();
        totalTime += millis;
        System.out.println(">>>>>>>>>>>>>>>> checkpoint (clone) = " + millis);
        if (printStuff)
            System.out.println("hash clone = " + clone);
        IntToIntHashMap clone_bis = (IntToIntHashMap)map.clone();
        for (int i = 0; i < 1 * scale; ++i) {
            map.clear();
            map.putAll(clone_bis);
        }
        millis = System.currentTimeMillis() - start;

        // removes
        start = System.currentTimeMillis();
        totalTime += millis;
        System.out.println(">>>>>>>>>>>>>>>> checkpoint (clear/putAll) = " + millis);
        for (int i = 0; i < 1000 * scale; ++i) {
            int someKey = (int)Math.round(Math.random() * i);
            if (map.containsKey(someKey))
                map.remove(someKey);
            if (clone_bis.containsKey(someKey))
                clone_bis.remove(someKey);
        }
        millis = System.currentTimeMillis() - start;

        // contains value
        start = System.currentTimeMillis();
        totalTime += millis;
        System.out.println(">>>>>>>>>>>>>>>> checkpoint (remove/containsKey) = " + millis);
        for (int i = 0; i < 10 * scale; ++i) {
            int someKey = (int)Math.round(Math.random() * i);
            // This uses the same value range as the boxed benchmark, so both maps do comparable
            // full scans in containsValue.
            int someValueToSearch = (int)Math.round(Math.random() * i * 1000);
            if (map.containsValue(someValueToSearch))
                map.remove(someKey);
            if (clone_bis.containsValue(someValueToSearch))
                clone_bis.remove(someKey);
        }
        millis = System.currentTimeMillis() - start;

        // compare the two maps and see if they are treated equally 
        start = System.currentTimeMillis();
        totalTime += millis;
        System.out.println(">>>>>>>>>>>>>>>> checkpoint (remove/containsValue) = " + millis);
        if (printStuff)
            System.out.println("equals = " + map.equals(clone_bis));
        if (printStuff)
            System.out.println("hashes, map = " + map.hashCode() + ",   clone = " + clone_bis.hashCode());

        // serialize
        for (int i = 0; i < 500 * scale; ++i) {
            UserPreferences.getInstance().put("dummykey", map);
            map = (IntToIntHashMap)UserPreferences.getInstance().get("dummykey");
        }

        // final verification
        if (printStuff)
            System.out.println(">>>>>> after serialization");
        if (printStuff)
            System.out.println("hashmap = " + map);
        if (printStuff)
            System.out.println("equals = " + map.equals(clone_bis));
        if (printStuff)
            System.out.println("hashes, hashmap = " + map.hashCode() + ",   clone = " + clone_bis.hashCode());

        millis = System.currentTimeMillis() - start;
        totalTime += millis;
        System.out.println(">>>>>>>>>>>>>>>> checkpoint (serialization/deserialization) = " + millis);
        System.out.println(">>>>>>>>>>>>>>>>>>> total time = " + totalTime);
    }
}
