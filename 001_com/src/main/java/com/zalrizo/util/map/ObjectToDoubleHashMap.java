/*
 * Maps object keys to primitive double values with a chained hash table whose array table_,
 * counter modCount_ and helpers indexFor, addEntry, createEntry, removeEntry and getAnyEntry come
 * from AbstractHashMap, while this class supplies the per-entry logic. Every key goes through
 * maskNull before hashing, so null is stored as the private NULL_KEY sentinel and turned back into
 * null only when Entry.getKey hands a key out. Lookups hash the masked key, pick one bucket with
 * indexFor and walk the next_ chain comparing the cached hash and then eq. New entries are built
 * with the current bucket head as their next_ link, and put and incOrCreate bump modCount_ so the
 * inner iterators can detect changes, while putInternal, used when copying and deserializing,
 * leaves the counter alone. A main method times puts, lookups, clones, removals and serialization
 * against a java.util.HashMap kept in parallel.
 */
package com.zalrizo.util.map;

import com.zalrizo.util.IDoubleIterator;
import com.zalrizo.util.UserPreferences;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Hash map data structure maintaining a collection of key-value mappings
 * of Object keys and primitive double values.
 * <p>
 * Key objects must implement hashCode() and equals() in a sensible manner.
 * A null key is supported by masking it with a private sentinel object.
 * Methods that find no mapping for a key return the constant UNDEFINED_VALUE.
 */

public class ObjectToDoubleHashMap<K> extends AbstractHashMap<ObjectToDoubleHashMap.Entry<K>,K,Double> {

    // constants

    public final static double UNDEFINED_VALUE = Double.MIN_VALUE;
    /**
     * Compared only by identity, so no real key can ever be mistaken for the masked null key.
     */
    private static final Object NULL_KEY = new Object();

    // members

    private static final long serialVersionUID = -8927349875678156349L;

    // API

    public ObjectToDoubleHashMap (int initialCapacity, float loadFactor) {
        super (initialCapacity, loadFactor);
    }
    public ObjectToDoubleHashMap (int initialCapacity) {
        this (initialCapacity, DEFAULT_LOAD_FACTOR);
    }
    public ObjectToDoubleHashMap () {
        this (DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR);
    }
    /**
     * The base class does the copying; putAllForCreate below is this class's hook for filling a
     * new table from another ObjectToDoubleHashMap.
     */
    public ObjectToDoubleHashMap (ObjectToDoubleHashMap<K> other) {
        super (other);
    }




    /**
     * Put a mapping in the map. Return the value previously associated to the
     * provided key, if any, UNDEFINED_VALUE otherwise. A stored UNDEFINED_VALUE
     * therefore cannot be distinguished from no association.
     */
    @SuppressWarnings("unchecked")
	public double put (Object key, double value) {
        // Masking must come first because hash() calls hashCode() on its argument and cannot take
        // null; NULL_KEY hashes by its identity hash code.
        Object k = maskNull(key);
        int hash = hash(k);
        int i = indexFor(hash, table_.length);
        ObjectToDoubleHashMap.Entry[] tab = table_;
        // Each step compares the cached hash first, so equals() is only called on entries whose
        // hash matches exactly.
        for (ObjectToDoubleHashMap.Entry e=tab[i]; e!=null; e=e.next_) {
            if (e.hash_ == hash && eq(e.key_, k)) {
                double oldValue = e.value_;
                // Replacing a value is not a structural change, so modCount_ stays untouched and
                // open iterators remain valid.
                e.value_ = value;
                return oldValue;
            }
        }
        // Counted before the entry is added so any iterator created earlier fails its next
        // modification check.
        modCount_++;
        addEntry (createObjectToDoubleEntry (hash, k, value, (Entry<K>) tab[i]), i);
        // Double.MIN_VALUE is the same constant as UNDEFINED_VALUE, the smallest positive double
        // rather than the most negative one, so tests for absence must compare against this
        // positive value.
        return Double.MIN_VALUE;
    }


    /**
     * Remove mapping for given key. Return the value associated
     * with that key, UNDEFINED_VALUE if no such association exists.
     */
    public double remove (Object key) {
        // removeKey masks the key itself and returns the unlinked entry, whose value_ can still be
        // read after removal.
        Entry e = removeKey (key);
        return (e == null ? UNDEFINED_VALUE : e.value_);
    }


    /**
     * Increment value associated with given key. Throw a NoSuchElementException
     * if no mapping for the key exists. Return the new value
     * associated with that key. 
     */
    public double inc (Object key, double amount) {
        // getEntry masks null, so inc(null, x) works once a null key has been stored.
        Entry e = getEntry (key);
        if (e == null) {
            throw new NoSuchElementException ("There is no mapping for key '" + key + "'.");
        }
        else {
            // Example: a stored 4.0 with amount -1.5 leaves 2.5 stored and returned; doubles
            // saturate at infinity rather than wrapping.
            e.value_ += amount;
            return e.value_;
        }
    }


    /**
     * Increment value associated with given key. If no mapping for the key exists,
     * insert the value as the first value and return UNDEFINED_VALUE, else perform
     * default inc as in inc(), returning the previous value.
     */
    @SuppressWarnings("unchecked")
	public double incOrCreate (Object key, double amount) {
        // Same bucket lookup as put; only the hit branch differs, adding to the value instead of
        // replacing it.
        Object k = maskNull(key);
        int hash = hash(k);
        int i = indexFor(hash, table_.length);
        ObjectToDoubleHashMap.Entry[] tab = table_;
        for (ObjectToDoubleHashMap.Entry e=tab[i]; e!=null; e=e.next_) {
            if (e.hash_ == hash && eq(e.key_, k)) {
                double oldValue = e.value_;
                e.value_ += amount;
                // Example: a first call with amount 2.5 on an absent key stores 2.5 and returns
                // UNDEFINED_VALUE; a second call with 1.0 stores 3.5 and returns 2.5, the value
                // before the increment.
                return oldValue;
            }
        }
        modCount_++;
        addEntry (createObjectToDoubleEntry (hash, k, amount, (Entry<K>) tab[i]), i);
        return UNDEFINED_VALUE;
    }



    /**
     * Return any key of the map. Throw an IllegalStateException if the map
     * happens to be empty.
     */
    @SuppressWarnings("unchecked")
	public Object getAnyKey() {
        // A null result from the base class getAnyEntry is treated as the empty map.
        Entry<K> e = getAnyEntry();
        if (e == null) {
            throw new IllegalStateException (ObjectToDoubleHashMap.class.getSimpleName() + " is empty.");
        }
        // getKey unmasks, so null can be returned when the chosen entry holds the null key;
        // emptiness is signalled only by the exception.
        return e.getKey();
    }


    /**
     * Return any value of the map. Throw an IllegalStateException if the map
     * happens to be empty.
     */
    public double getAnyValue() {
        Entry e = getAnyEntry();
        if (e == null) {
            throw new IllegalStateException (ObjectToDoubleHashMap.class.getSimpleName() + " is empty.");
        }
        return e.getValue();
    }



    /**
     * Return value associated with given key, or {@link #UNDEFINED_VALUE} if
     * no mapping for the key exists.
     * 
     */
    @SuppressWarnings("unchecked")
	public double get (Object key) {
        Object k = maskNull(key);
        int hash = hash(k);
        int index = indexFor (hash, table_.length);
        for (ObjectToDoubleHashMap.Entry e=(ObjectToDoubleHashMap.Entry) table_[index]; e!=null; e=e.next_) {
            if (e.hash_==hash && eq (e.key_, k)) {
                return e.value_;
            }
        }
        // Absence shares the sentinel used by put, so get cannot tell a missing key from a stored
        // Double.MIN_VALUE; containsKey or getEntry answer that.
        return Double.MIN_VALUE;
    }


    /**
     * Walks the same single bucket as get but reports presence, the reliable test when stored
     * values may equal UNDEFINED_VALUE.
     */
    @SuppressWarnings("unchecked")
	public boolean containsKey (Object key) {
        Object k = maskNull(key);
        int hash = hash(k);
        int index = indexFor (hash, table_.length);
        for (ObjectToDoubleHashMap.Entry e=(ObjectToDoubleHashMap.Entry) table_[index]; e!=null; e=e.next_) {
            if (e.hash_==hash && eq (e.key_, k)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Unlike key lookups this scans every bucket and every chain, so its cost grows with table
     * length plus entry count.
     */
    public boolean containsValue (double value) {
        ObjectToDoubleHashMap.Entry tab[] = table_;
        for (int i=0; i<tab.length ; i++) {
            for (ObjectToDoubleHashMap.Entry e=tab[i]; e!=null; e=e.next_) {
                // Comparing raw bits lets NaN match a stored NaN, while 0.0 and -0.0 do not match
                // each other, unlike the == operator.
                if (Double.doubleToLongBits(value) == Double.doubleToLongBits(e.value_))
                    return true;
            }
        }
        return false;
    }


    /**
     * Returns the live table entry, so setValue on it changes the map; null means no mapping.
     */
    @SuppressWarnings("unchecked")
	public Entry getEntry (Object key) {
        Object k = maskNull(key);
        int hash = hash(k);
        int index = indexFor (hash, table_.length);
        Entry e=(Entry) table_[index];
        // Stops at the first entry whose cached hash and key both match, or at the end of the
        // chain.
        while (e!=null && (e.hash_!=hash || !eq (e.key_, k))) {
            e = e.next_;
        }
        return e;
    }


    /**
     * Return an iterator over the primitive values.
     */
    public IDoubleIterator doubleValueIterator() {
        return createDoubleValueIterator();
    }


    /**
     * Two maps are equal when they have the same size and every key
     * maps to the same value bits in both.
     */
    public boolean equals (Object o) {
        if (o==this) {
            return true;
        }
        if (!(o instanceof ObjectToDoubleHashMap)) {
            return false;
        }
        final ObjectToDoubleHashMap map = (ObjectToDoubleHashMap) o;
        // Maps of different size are rejected before any entry is looked up.
        if (map.size()!=size()) {
            return false;
        }
        try {
            Iterator<Entry<K>> iter = this.entrySet().iterator();
            Entry<K> entry;
            while (iter.hasNext()) {
                entry = iter.next();
                // entry.key_ is already masked; get masks again, but maskNull leaves NULL_KEY
                // unchanged, so the null key is found in the other map too.
                if (Double.doubleToLongBits(entry.value_) != Double.doubleToLongBits(map.get(entry.key_))) {
                    return false;
                }
            }
        }
        catch (ClassCastException e) {
            return false;
        }
        catch (NullPointerException e) {
            return false;
        }
        return true;
    }
    



    // abstract implementations

    @SuppressWarnings("unchecked")
	protected void put (ObjectToDoubleHashMap.Entry<K> e) {
        // e.key_ is masked, which put accepts because masking NULL_KEY again yields NULL_KEY.
        put (e.key_, e.value_);
    }

    @SuppressWarnings("unchecked")
	protected void putAllForCreate (AbstractHashMap m) {
        // Only ObjectToDoubleHashMap sources are copied; any other AbstractHashMap leaves this map
        // unchanged.
        if (m instanceof ObjectToDoubleHashMap) {
            Iterator<Entry<K>> i = ((ObjectToDoubleHashMap) m).entrySet().iterator();
            Entry<K> e;
            while (i.hasNext()) {
                e = i.next();
                // putInternal skips the modCount_ update and adds through the base createEntry
                // instead of addEntry.
                putInternal (e.key_, e.value_);
            }
        }
    }
    
    protected ObjectToDoubleHashMap.Entry<K>[] createEntryTable (int size) {
        // Java does not allow generic array creation, so a raw Entry array is returned unchecked.
        return new ObjectToDoubleHashMap.Entry[size];
    }

    @SuppressWarnings("unchecked")
	protected void transfer (ObjectToDoubleHashMap.Entry<K>[] newTable) {
        ObjectToDoubleHashMap.Entry[] src = (ObjectToDoubleHashMap.Entry[]) table_;
        int newCapacity = newTable.length;
        // Each old bucket is emptied and its chain relinked entry by entry into newTable using the
        // cached hash_, so hashCode() is not called again; entries sharing a new bucket end up in
        // reverse of their old chain order.
        for (int j=0; j<src.length; j++) {
            ObjectToDoubleHashMap.Entry e = src[j];
            if (e != null) {
                src[j] = null;
                do {
                    // next_ must be saved first because the following lines overwrite it to push e
                    // onto the head of its new bucket.
                    ObjectToDoubleHashMap.Entry next = e.next_;
                    int i = indexFor (e.hash_, newCapacity);
                    e.next_ = newTable[i];
                    newTable[i] = e;
                    e = next;
                }
                while (e != null);
            }
        }
    }

    protected void writeEntry (ObjectToDoubleHashMap.Entry<K> entry, ObjectOutputStream s) throws IOException {
        // getKey unmasks, so a null key is written as null and the NULL_KEY sentinel, a plain
        // Object that is not Serializable, never reaches the stream.
        s.writeObject (entry.getKey());
        s.writeDouble (entry.value_);
    }

    protected void readEntry (ObjectInputStream s) throws IOException, ClassNotFoundException {
        // Key then value, in the same order writeEntry wrote them; putInternal masks a null key
        // back into this process's NULL_KEY.
        Object key = s.readObject();
        double value = s.readDouble();
        putInternal (key, value);
    }


    // Iterator factories
    
    protected Set createKeySet() {
        return new ObjectKeySet();
    }
    
    protected Iterator createKeyIterator() {
        return new ObjectKeyIterator();
    }

    protected Collection createValueCollection() {
        return new DoubleValues();
    }

    protected Iterator createValueIterator() {
        return new DoubleValueIterator();
    }

    protected Set createEntrySet() {
        return new DoubleEntrySet();
    }

    protected Iterator createEntryIterator() {
        return new DoubleEntryIterator();
    }

    /**
     * Each factory returns a fresh inner-class instance bound to this map, so the views and
     * iterators read the live table.
     */
    protected IDoubleIterator createDoubleValueIterator() {
        return new DoubleDoubleValueIterator();
    }



    // Subclass overrides
    
    /**
     * Create a new ObjectToDoubleHashMap.Entry object, using a specialized
     * class extending ObjectToDoubleHashMap.Entry if needed. Note that no
     * masking of null is performed, that is the considered key must be
     * of type Object and masked if necessary.
     */
    protected ObjectToDoubleHashMap.Entry<K> createObjectToDoubleEntry (int hash, Object key, double value, Entry<K> next) {
       // Every entry added by put, incOrCreate and putInternal is built here, so an override
       // controls the entry type for the whole table.
       return new Entry<K> (hash, key, value, next);
    }
    
    
    
    // Utilities
    
    /**
     * Return hash code, as defined by {@link java.lang.Object#hashCode}.
     */
    protected static int hash (Object x) {
        // The argument must be non-null; every caller masks first.
        return (x.hashCode());
    }


    /**
     * Return the NULL_KEY object constant if the provided key is null,
     * such masked key being the actual key that the hash table sees.
     */
    protected static Object maskNull (Object key) {
        return (key==null ? NULL_KEY : key);
    }


    /**
     * Return the null constant if provided key is NULL_KEY, return
     * key itself otherwise. Opposite of maskNull().
     */
    protected static Object unmaskNull (Object key) {
        // Tests identity, so only the sentinel itself, never an object equal to it, maps back to
        // null.
        return (key==NULL_KEY ? null : key);
    }


    /**
     * Determine whether two Object instances are equal. The difference
     * with the equals() method is that the two references provided must
     * be non-null.
     *
     */
    protected static boolean eq (Object x, Object y) {
        // The identity test runs before equals(), which also covers NULL_KEY, whose Object.equals
        // is identity anyway.
        return x==y || x.equals(y);
    }




    // Mapping entry class

    /**
     * A mapping entry for an ObjectToDoubleHashMap. The key is stored masked.
     * <p>
     * The entry is the one held by the underlying hash table, so when the
     * setValue() method is called the change is effective in the map for
     * that particular mapping.
     */
    static public class Entry<K> extends AbstractHashMap.Entry<K, Double> {
    
        // instance constants
        protected Object key_;


        // instance variables
        protected double value_;

        /**
         * Next entry in the same bucket; null ends the chain.
         */
        protected ObjectToDoubleHashMap.Entry next_;


        // API

        protected Entry (int hash, Object key, double value, ObjectToDoubleHashMap.Entry next) {
            super (hash);
            value_ = value;
            key_ = key;
            next_ = next;
        }


        /**
         * Copies the rest of the chain recursively, so the clone owns a separate chain of entries
         * while sharing the key object references.
         */
        protected Object clone() {
            return new ObjectToDoubleHashMap.Entry<K> (hash_, key_, value_, (next_==null ? null : (ObjectToDoubleHashMap.Entry) next_.clone()));
        }


        /**
         * The only place keys leave the table in unmasked form, so a stored NULL_KEY comes out as
         * null.
         */
        public K getKey() {
            return (K) unmaskNull (key_);
        }


        public double getValue() {
            return value_;
        }


        /**
         * Writes into the entry held by the table, so the map sees the new value at once without a
         * structural change.
         */
        public double setValue (double newValue) {
            double oldValue = value_;
            value_ = newValue;
            return oldValue;
        }


        public boolean equals (Object o) {
            if (!(o instanceof ObjectToDoubleHashMap.Entry)) {
                return false;
            }
            ObjectToDoubleHashMap.Entry e = (ObjectToDoubleHashMap.Entry) o;
            // Keys are compared in masked form, so two null-key entries match by identity on
            // NULL_KEY; values match on bit patterns as in containsValue.
            return (key_==e.key_ || (key_!=null && key_.equals (e.key_))) && Double.doubleToLongBits(value_) == Double.doubleToLongBits(e.value_);
        }


        public String toString() {
            return getKey() + "=" + value_;
        }


        /**
         * Depends on the key alone, which stays consistent with equals since equal entries share a
         * key; the null key hashes to 0 rather than the sentinel's identity hash.
         */
        public int hashCode() {
            return (key_ == NULL_KEY ? 0 : key_.hashCode());
        }


        @SuppressWarnings("unchecked")
		protected Entry<K> next() {
            return next_;
        }


        protected void setNext (AbstractHashMap.Entry e) {
            // The cast assumes only ObjectToDoubleHashMap entries are chained in this table.
            next_ = (ObjectToDoubleHashMap.Entry<K>) e;
        }

    
    } // Entry
    
    
    
    // Key iterator
    
    class ObjectKeyIterator extends DoubleHashIterator implements Iterator {

        @SuppressWarnings("unchecked")
		public Object next() {
            // Keys are unmasked on the way out, so the null key appears as null.
            return ((ObjectToDoubleHashMap.Entry) nextEntry()).getKey();
        }
        
    } // ObjectKeyIterator
    
    
    
    // Value iterator
    
    @SuppressWarnings("unchecked")
	class DoubleValueIterator extends DoubleHashIterator implements Iterator {
    
        public Object next() {
            // Each call boxes the primitive; doubleValueIterator returns values without boxing.
            return new Double (((ObjectToDoubleHashMap.Entry) nextEntry()).value_);
        }
        
    } // DoubleValueIterator
    
    
    
    // Entry iterator
    
    @SuppressWarnings("unchecked")
	class DoubleEntryIterator extends DoubleHashIterator implements Iterator {
    
        public Object next() {
            // Returns the live entry, so setValue through the entry set writes into the map.
            return ((ObjectToDoubleHashMap.Entry)nextEntry());
        }
        
    } // DoubleEntryIterator

    
    
    // Primitive value iterator
    
    @SuppressWarnings("unchecked")
	class DoubleDoubleValueIterator extends DoubleHashIterator implements IDoubleIterator {
    
        public double next() {
            return ((ObjectToDoubleHashMap.Entry) nextEntry()).value_;
        }
        
    } // DoubleIterator
    
    
    
    // Hash iterator
    
    class DoubleHashIterator extends AbstractHashMap.HashIterator {
    
        /**
         * The state check comes before the modification check, and the current entry is cleared
         * before removal so a second remove() without next() throws IllegalStateException.
         */
        public void remove() {
            if (getCurrentEntry() == null) {
                throw new IllegalStateException();
            }
            if (modCount_!=expectedModCount_) {
                throw new ConcurrentModificationException();
            }
            // getKey unmasks and removeKey masks again, so the null key is removed correctly.
            Object k = ((ObjectToDoubleHashMap.Entry) getCurrentEntry()).getKey();
            setCurrentEntry (null);
            removeKey (k);
            // Resyncing after removeKey keeps this iterator usable even if the base removeEntry
            // changed modCount_.
            expectedModCount_ = modCount_;
       }
       
    } // DoubleHashIterator
    
    
    class ObjectKeySet extends KeySet {
        
        public boolean contains (Object o) {
            // Delegates to containsKey, a single-bucket lookup.
            return containsKey (o);
        }


        public boolean remove (Object o) {
            // removeKey returns null only when nothing matched, so the result tells whether the
            // set changed.
            return removeKey (o) != null;
        }
    
    } // ObjectKeySet


    class DoubleEntrySet extends EntrySet {

        public boolean contains (Object o) {
            if (!(o instanceof ObjectToDoubleHashMap.Entry)) {
                return false;
            }
            ObjectToDoubleHashMap.Entry e = (ObjectToDoubleHashMap.Entry) o;
            // Looks up by the argument's masked key_, which getEntry's maskNull leaves unchanged;
            // Entry.equals then also requires equal value bits.
            ObjectToDoubleHashMap.Entry candidate = getEntry (e.key_);
            return candidate!=null && candidate.equals (e);
        }


        public boolean remove (Object o) {
            // Key and value bits must both match, so an entry with the right key but another value
            // stays in place.
            return removeMapping (o) != null;
        }


    } // DoubleEntrySet

    
    class DoubleValues extends Values {
    
        public boolean contains (Object v) {
            // Any Number is converted to double, so Integer 3 finds a stored 3.0; non-numbers and
            // null give false.
            return v instanceof Number ? containsValue (((Number)v).doubleValue()) : false;
        }
        
    } // DoubleValues
    
    
    
    // private utilities
    
    private void putInternal (Object key, double value) {
        // Same lookup as put, used while filling a map from a copy or from a stream.
        Object k = maskNull (key);
        int hash = hash (k);
        int i = indexFor (hash, table_.length);
        ObjectToDoubleHashMap.Entry[] tab = table_;
        for (ObjectToDoubleHashMap.Entry e=tab[i]; e!=null; e=e.next_) {
            if (e.hash_ == hash && eq (e.key_, k)) {
                e.value_ = value;
                return;
            }
        }
        // Adds through the base createEntry rather than addEntry and leaves modCount_ alone,
        // unlike put.
        createEntry (createObjectToDoubleEntry (hash, k, value, tab[i]), i);
    }



    @SuppressWarnings("unchecked")
	private Entry removeKey (Object key) {
        // prev starts at the bucket head, so for a head match removeEntry receives the same entry
        // as both prev and e.
        Entry removed = null;
        Object k = maskNull (key);
        int hash = hash (k);
        int i = indexFor (hash, table_.length);
        Entry prev = (Entry) table_[i];
        Entry e = prev;
        Entry next;
        while (e!=null) {
            // Captured before the call so removeEntry is given the successor of e.
            next = e.next_;
            if (e.hash_==hash && eq (e.key_, k)) {
                removed = removeEntry (e, i, prev, next);
                break;
            }
            prev = e;
            e = next;
        }
        return removed;
    }
    

    @SuppressWarnings("unchecked")
	private Entry removeMapping (Object o) {
        Entry result = null;
        if (o instanceof ObjectToDoubleHashMap.Entry) {
            ObjectToDoubleHashMap.Entry entry = (ObjectToDoubleHashMap.Entry) o;
            // entry.key_ is already masked, so it is hashed directly without maskNull.
            int hash = hash (entry.key_);
            int i = indexFor (hash, table_.length);
            Entry prev = (Entry) table_[i];
            Entry e = prev;
            Entry next;
            while (e!=null) {
                next = e.next_;
                // Entry.equals requires both key and value bits to match for removal.
                if (e.hash_==hash && e.equals (entry)) {
                    result = removeEntry (e, i, prev, next);
                    break;
                }
                prev = e;
                e = next;
            }
        }
        return result;
    }
    

    /**
     * Runs the benchmark with dimension 10 and content printing off; the preferences store is
     * written and read once before the first timed phase.
     */
    public static void main (String[] args) {
    
        boolean verbose = false;
        int dimension = 10;

        UserPreferences.getInstance().put ("dummykey", "dummy string");
        UserPreferences.getInstance().get ("dummykey");

        UtilityFunctions.runFullGarbageCollection();
        System.out.println (">>>>>>>> objectToDoubledoubleHashMapTest");
        runBenchmark (verbose, dimension);
        UtilityFunctions.runFullGarbageCollection();
        
    }

    private static void runBenchmark (boolean verbose, int dimension) {

        // Each phase is timed as the milliseconds since top, after which top is reset and the
        // phase time added to total.
        long top = System.currentTimeMillis();
        long total = 0;
        long checkpoint;

        ObjectToDoubleHashMap map = new ObjectToDoubleHashMap();
        // The raw HashMap mirrors the same puts, increments and removals with boxed values, and
        // both are printed at the end for comparison.
        HashMap guard = new HashMap();

        // With dimension 10 this makes 50,000 puts of random keys and values in [0, 100); a
        // repeated key just overwrites its value.
        for (int i=0; i<5000*dimension; i++) {
            double key = Math.random()*10*dimension;
            double value = Math.random()*10*dimension;
            map.put (new Double (key), value);
            guard.put (new Double (key), new Double (value));
        }

        checkpoint = System.currentTimeMillis() - top;
        top = System.currentTimeMillis();
        total += checkpoint;
        System.out.println (">>>>>>>>>>>>>>>> checkpoint (put) = " + checkpoint);

        for (int i=0; i<5000*dimension; i++) {
            map.get (new Double (Math.random()*10*dimension));
            // Keys here are whole numbers from rounding Math.random() * i, and only keys already
            // present are incremented, in both map and guard.
            Double key = new Double (Math.round (Math.random() * i));
            if (map.containsKey (key)) {
                double value = Math.random()*i;
                map.inc (key, value);
                guard.put (key, new Double (((Double) guard.get (key)).doubleValue()+value));
            }
        }

        checkpoint = System.currentTimeMillis() - top;
        top = System.currentTimeMillis();
        total += checkpoint;
        System.out.println (">>>>>>>>>>>>>>>> checkpoint (get) = " + checkpoint);

        if (verbose) System.out.println ("keys = " + map.keySet());
        if (verbose) System.out.println ("values = " + map.values());
        if (verbose) System.out.println ("entrySet = " + map.entrySet());
        if (verbose) System.out.println ("map = " + map);

        // Each of the dimension iterations, 10 here, replaces map by a new clone of clone.
        ObjectToDoubleHashMap clone = (ObjectToDoubleHashMap) map.clone();
        for (int i=0; i<1*dimension; i++) {
            map = (ObjectToDoubleHashMap) clone.clone();
        }

        checkpoint = System.currentTimeMillis() - top;
        top = System.currentTimeMillis();
        total += checkpoint;
        System.out.println (">>>>>>>>>>>>>>>> checkpoint (clone) = " + checkpoint);

        if (verbose) System.out.println ("clone = " + clone);

        ObjectToDoubleHashMap clone2 = (ObjectToDoubleHashMap) map.clone();
        for (int i=0; i<1*dimension; i++) {
            // clear then putAll refills the same map from clone2 on every iteration.
            map.clear();
            map.putAll (clone2);
        }

        checkpoint = System.currentTimeMillis() - top;
        top = System.currentTimeMillis();
        total += checkpoint;
        System.out.println (">>>>>>>>>>>>>>>> checkpoint (clear/putAll) = " + checkpoint);

        for (int i=0; i<1000*dimension; i++) {

            // Over 10,000 rounds whole-number keys are removed from map and guard and separately
            // from clone2, so the two maps can diverge.
            double key = Math.round (Math.random() * i);
            if (map.containsKey (new Double (key))) {
                map.remove (new Double (key));
                guard.remove (new Double (key));
            }
            if (clone2.containsKey (new Double (key))) {
                clone2.remove (new Double (key));
            }
        }

        checkpoint = System.currentTimeMillis() - top;
        top = System.currentTimeMillis();
        total += checkpoint;
        System.out.println (">>>>>>>>>>>>>>>> checkpoint (remove/containsKey) = " + checkpoint);

        for (int i=0; i<10*dimension; i++) {

            // containsValue scans the whole table in each of these 100 rounds.
            double key = Math.random() * i;
            double value = Math.random() * i * 1000;
            if (map.containsValue (value)) {
                map.remove (new Double (key));
                guard.remove (new Double (key));
            }
            if (clone2.containsValue (value)) {
                clone2.remove (new Double (key));
            }
        }

        checkpoint = System.currentTimeMillis() - top;
        top = System.currentTimeMillis();
        total += checkpoint;
        System.out.println (">>>>>>>>>>>>>>>> checkpoint (remove/containsValue) = " + checkpoint);
        if (verbose) System.out.println ("equals = " + map.equals (clone2));
        if (verbose) System.out.println ("hashes, map = " + map.hashCode() + ",   clone = " + clone2.hashCode());

        // serialization/deserialization bench //

        for (int i=0; i<500*dimension; i++) {
            // Each of the 5,000 rounds stores the map under one preference key and reads it back
            // into map.
            UserPreferences.getInstance().put ("dummykey", map);
            map = (ObjectToDoubleHashMap) UserPreferences.getInstance().get ("dummykey");
        }
        if (verbose) System.out.println (">>>>>> after serialization");
        if (verbose) System.out.println ("map = " + map);
        if (verbose) System.out.println ("equals = " + map.equals (clone2));
        if (verbose) System.out.println ("hashes, map = " + map.hashCode() + ",   clone = " + clone2.hashCode());

        checkpoint = System.currentTimeMillis() - top;
        // top is not reset here because this is the last timed phase.
        total += checkpoint;

        System.out.println (">>" + map);
        System.out.println (">>" + guard);

        System.out.println (">>>>>>>>>>>>>>>> checkpoint (serialization/deserialization) = " + checkpoint);
        System.out.println (">>>>>>>>>>>>>>>>>>> total time = " + total);
    }


} // ObjectToDoubleHashMap
