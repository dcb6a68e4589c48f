/*
 * Maps primitive long keys to primitive long values in a chained hash table whose table, resizing,
 * modification count and iteration state come from AbstractHashMap. Lookups, inserts and removals
 * hash the key, pick a bucket with indexFor, then walk that bucket's next_ chain comparing stored
 * hash and key. Reads that find nothing return Long.MIN_VALUE rather than null. The inner
 * iterator, set and collection classes adapt the same entries to boxed Long views and to
 * ILongIterator, and share modCount_ with the map so that structural changes made outside an
 * iterator are detected.
 */
package com.zalrizo.util.map;

import com.zalrizo.util.ILongIterator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Set;

public class LongToLongHashMap
        extends AbstractHashMap<LongToLongHashMap.Entry, Long, Long> 
        implements ILongToLongMap {
    private static final long serialVersionUID = -9123478782398765432L;

    public LongToLongHashMap(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    public LongToLongHashMap(int initialCapacity) {
        this(initialCapacity, DEFAULT_LOAD_FACTOR);
    }

    public LongToLongHashMap() {
        this(DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR);
    }

    public LongToLongHashMap(LongToLongHashMap map) {
        super(map);
    }


    /**
     * Returns the removed value, or Long.MIN_VALUE when no mapping existed. Callers that may store
     * Long.MIN_VALUE itself need containsKey to tell the two cases apart.
     */
    public long remove(long key) {
        LongToLongHashMap.Entry entry = removeByKey(key);
        return entry == null ? Long.MIN_VALUE : entry.value_;
    }

    /**
     * Which key comes back depends on getAnyEntry in the base class. An empty map throws instead
     * of returning a sentinel.
     */
    public long getAnyKey() {
        LongToLongHashMap.Entry entry = getAnyEntry();
        if (entry == null) {
            throw new IllegalStateException("LongToLongHashMap is empty.");
        }
        return entry.getKey();
    }

    public long getAnyValue() {
        LongToLongHashMap.Entry entry = getAnyEntry();
        if (entry == null) {
            throw new IllegalStateException("LongToLongHashMap is empty.");
        }
        return entry.getValue();
    }


    /**
     * Both the stored hash and the full key must match, because hashKey keeps only the low 32
     * bits. For example, keys 5 and 0x100000005 share hash 5 and the same bucket. Absence yields
     * Long.MIN_VALUE.
     */
    public long get(long key) {
        int hash = hashKey(key);
        int index = indexFor(hash, table_.length);
        for (LongToLongHashMap.Entry entry = table_[index]; entry != null; entry = entry.next_) {
            if (entry.hash_ == hash && entry.key_ == key) {
                return entry.value_;
            }
        }
        return Long.MIN_VALUE;
    }

    public boolean containsKey(long key) {
        int hash = hashKey(key);
        int index = indexFor(hash, table_.length);
        for (LongToLongHashMap.Entry entry = table_[index]; entry != null; entry = entry.next_) {
            if (entry.hash_ == hash && entry.key_ == key) {
                return true;
            }
        }
        return false;
    }

    /**
     * Values are not indexed, so this scans every bucket of the table, whatever the map's size.
     */
    public boolean containsValue(long value) {
        LongToLongHashMap.Entry tbl[] = table_;
        for (int index = 0; index < tbl.length; index++) {
            for (LongToLongHashMap.Entry entry = tbl[index]; entry != null; entry = entry.next_) {
                if (value == entry.value_) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Returns the live entry, so writing to its value_ changes the map directly; inc and dec rely
     * on this. Returns null when the key is absent.
     */
    public LongToLongHashMap.Entry getEntry(long key) {
        int hash = hashKey(key);
        int index = indexFor(hash, table_.length);
        LongToLongHashMap.Entry entry = table_[index];
        while (entry != null && (entry.hash_ != hash || entry.key_ != key)) {
            entry = entry.next_;
        }
        return entry;
    }


    public LongToLongHashMap.Entry getFirstEntry() {
        return super.getFirstEntry();
    }

    public LongToLongHashMap.Entry getNextEntry() {
        return super.getNextEntry();
    }

    public ILongIterator longKeyIterator() {
        return createLongKeyIterator();
    }

    public long[] longKeyArray() {
        // The array is sized from size() before iterating. A concurrent structural change would
        // therefore make the count and the iteration disagree.
        long array[] = new long[size()];
        ILongIterator itr = longKeyIterator();
        int index = 0;
        while (itr.hasNext()) {
            array[index++] = itr.next();
        }
        return array;
    }

    public ILongIterator longValueIterator() {
        return createLongValueIterator();
    }

    /**
     * Only another LongToLongHashMap can be equal. After the sizes match, each of this map's
     * entries is looked up in the other map by key and its value compared with the result of
     * m.get.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof LongToLongHashMap)) {
            return false;
        }

        LongToLongHashMap m = (LongToLongHashMap) obj;

        if (m.size() != size()) {
            return false;
        }

        try {
            Iterator i = entrySet().iterator();

            while (i.hasNext()) {
                LongToLongHashMap.Entry e = (LongToLongHashMap.Entry) i.next();
                if (e.value_ != m.get(e.key_)) {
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
     * Walks the source through its getFirstEntry/getNextEntry cursor, so that cursor's state in
     * the source map is advanced as a side effect.
     */
    public void putAll(ILongToLongMap m) {
        for (ILongToLongMap.Entry e = m.getFirstEntry(); e != null; e = m.getNextEntry()) {
            put(e.getKey(), e.getValue());
        }
    }

    /**
     * Returns null when the key already existed and only its value was overwritten. Returns the
     * newly linked entry on insert. Only the insert path increments modCount_, so in-place updates
     * do not invalidate running iterators.
     */
    LongToLongHashMap.Entry putAndReturnNewEntry(long key, long value) {
        int hash = hashKey(key);
        int index = indexFor(hash, table_.length);

        LongToLongHashMap.Entry[] tab = table_;
        for (LongToLongHashMap.Entry entry = tab[index]; entry != null; entry = entry.next_) {
            if (entry.hash_ == hash && entry.key_ == key) {
                entry.value_ = value;
                return null;
            }
        }

        modCount_++;
        // The new entry is created pointing at the current bucket head, so it becomes the new head
        // once addEntry stores it at index.
        LongToLongHashMap.Entry entry = createLongToLongEntry(hash, key, value, tab[index]);
        addEntry(entry, index);
        return entry;
    }

    protected void put(LongToLongHashMap.Entry entry) {
        put(entry.key_, entry.value_);
    }

    /**
     * Copies entries only when the source is a LongToLongHashMap; any other AbstractHashMap adds
     * nothing. It uses putOrUpdate, so modCount_ is left unchanged during construction.
     */
    protected void putAllForCreate(AbstractHashMap<LongToLongHashMap.Entry, Long, Long> m) {
        if (m instanceof LongToLongHashMap) {
            LongToLongHashMap n = (LongToLongHashMap) m;
            Iterator<LongToLongHashMap.Entry> i = n.entrySet().iterator();
            while (i.hasNext()) {
                Entry next = i.next();
                putOrUpdate(next.key_, next.value_);
            }
        }
    }

    protected LongToLongHashMap.Entry[] createEntryTable(int capacity) {
        return new LongToLongHashMap.Entry[capacity];
    }

    /**
     * Relinks existing entry objects into newTable instead of copying them. It reuses each entry's
     * stored hash_, so keys are not rehashed.
     */
    protected void transfer(LongToLongHashMap.Entry[] newTable) {
        int newCapacity = newTable.length;
        for (int j = 0; j < table_.length; j++) {
            LongToLongHashMap.Entry e = table_[j];
            if (e != null) {
                // Clears the old slot as its chain is moved, so the old table holds no references
                // once the transfer is done.
                table_[j] = null;
                do {
                    LongToLongHashMap.Entry next = e.next_;
                    int i = indexFor(e.hash_, newCapacity);
                    // Head insertion into the target bucket reverses the relative order of entries
                    // that land in the same new bucket. For example, chain A→B becomes B→A.
                    e.next_ = newTable[i];
                    newTable[i] = e;
                    e = next;
                } while (e != null);
            }
        }
    }

    /**
     * Writes the key and then the value as two raw longs; readEntry must read them back in the
     * same order.
     */
    protected void writeEntry(LongToLongHashMap.Entry e, ObjectOutputStream s)
        throws IOException {
        s.writeLong(e.key_);
        s.writeLong(e.value_);
    }

    protected void readEntry(ObjectInputStream s) throws IOException,
        ClassNotFoundException {
        long key = s.readLong();
        long value = s.readLong();
        // Rebuilds through putOrUpdate, so deserialization neither counts as a modification nor
        // triggers resizing.
        putOrUpdate(key, value);
    }

    protected Set<Long> createKeySet() {
        return new LongKeySet();
    }

    protected Iterator<Long> createKeyIterator() {
        return new LongKeyIterator();
    }

    protected Collection<Long> createValueCollection() {
        return new LongValues();
    }

    protected Iterator<Long> createValueIterator() {
        return new LongValueIterator();
    }

    protected Set<LongToLongHashMap.Entry> createEntrySet() {
        return new LongEntrySet();
    }

    protected Iterator<LongToLongHashMap.Entry> createEntryIterator() {
        return new LongEntryIterator();
    }

    protected ILongIterator createLongKeyIterator() {
        return new LongLongKeyIterator();
    }

    protected ILongIterator createLongValueIterator() {
        return new LongLongValueIterator();
    }

    // Inserts without bumping modCount_ or resizing; used while building or deserializing.
    private void putOrUpdate(long key, long value) {
        int hash = hashKey(key);
        int index = indexFor(hash, table_.length);

        LongToLongHashMap.Entry[] tab = table_;
        for (LongToLongHashMap.Entry entry = tab[index]; entry != null; entry = entry.next_) {
            if (entry.hash_ == hash && entry.key_ == key) {
                entry.value_ = value;
                return;
            }
        }

        createEntry(createLongToLongEntry(hash, key, value, tab[index]), index);
    }

    /**
     * Keeps prev one step behind e so that removeEntry can unlink e from the middle of the chain.
     * When e is the bucket head, prev and e are the same entry, and removeEntry receives the
     * bucket index i to handle that case.
     */
    private LongToLongHashMap.Entry removeByKey(long key) {
        LongToLongHashMap.Entry removedEntry = null;
        int hash = hashKey(key);
        int i = indexFor(hash, table_.length);

        LongToLongHashMap.Entry prev = table_[i];
        LongToLongHashMap.Entry e = prev;
        LongToLongHashMap.Entry next = null;

        while (e != null) {
            next = e.next_;
            if (e.hash_ == hash && e.key_ == key) {
                removedEntry = removeEntry(e, i, prev, next);
                break;
            }
            prev = e;
            e = next;
        }

        return removedEntry;
    }

    /**
     * Unlike removeByKey, this removes only when both key and value match, through Entry.equals. A
     * key present with a different value leaves the map unchanged. Non-Entry arguments return null
     * at once.
     */
    private LongToLongHashMap.Entry removeMapping(Object o) {
        LongToLongHashMap.Entry removedEntry = null;
        if (!(o instanceof LongToLongHashMap.Entry)) {
            return removedEntry;
        }

        LongToLongHashMap.Entry entry = (LongToLongHashMap.Entry) o;
        int hash = hashKey(entry.key_);
        int i = indexFor(hash, table_.length);

        LongToLongHashMap.Entry prev = table_[i];
        LongToLongHashMap.Entry e = prev;
        LongToLongHashMap.Entry next = null;

        while (e != null) {
            next = e.next_;
            if (e.hash_ == hash && e.equals(entry)) {
                removedEntry = removeEntry(e, i, prev, next);
                break;
            }
            prev = e;
            e = next;
        }

        return removedEntry;
    }

    /**
     * All entries are created here because the Entry constructor is private, which makes this the
     * one place a subclass can supply its own entries.
     */
    protected LongToLongHashMap.Entry createLongToLongEntry(int hash, long key, long value,
            LongToLongHashMap.Entry next) {
        return new LongToLongHashMap.Entry(hash, key, value, next);
    }

    /**
     * Chain node holding the key, the value and the next entry in the same bucket. The hash is
     * kept in the base class's hash_ field.
     */
    public static class Entry extends AbstractHashMap.Entry<Long, Long> implements
        ILongToLongMap.Entry {
        long key_;

        long value_;

        LongToLongHashMap.Entry next_;

        private Entry(int hash, long key, long value, LongToLongHashMap.Entry next) {
            super(hash);
            value_ = value;
            key_ = key;
            next_ = next;
        }

        /**
         * Clones recursively down the whole remaining chain, so cloning a bucket head copies every
         * entry after it.
         */
        protected Object clone() {
            return new LongToLongHashMap.Entry(hash_, key_, value_, (LongToLongHashMap.Entry) (next_ == null ? null
                    : next_.clone()));
        }

        public long getKey() {
            return key_;
        }

        public long getValue() {
            return value_;
        }

        public long setValue(long newValue) {
            long oldValue = value_;
            value_ = newValue;
            return oldValue;
        }

        /**
         * Compares key and value only; the stored hash and the next_ link are ignored.
         */
        public boolean equals(Object o) {
            if (!(o instanceof LongToLongHashMap.Entry)) {
                return false;
            }
            LongToLongHashMap.Entry e = (LongToLongHashMap.Entry) o;
            if (key_ == e.key_ && value_ == e.value_) {
                return true;
            }
            return false;
        }

        public String toString() {
            return key_ + "=" + value_;
        }

        /**
         * Mixes key and value, then truncates to the low 32 bits. It differs from hashKey, which
         * uses the key alone for bucket placement.
         */
        public int hashCode() {
            return (int) (key_ ^ value_);
        }

        protected LongToLongHashMap.Entry next() {
            return next_;
        }

        /**
         * The cast assumes every entry in this map is a LongToLongHashMap.Entry.
         */
        protected void setNext(AbstractHashMap.Entry<Long, Long> next) {
            next_ = (LongToLongHashMap.Entry) next;
        }
    }

    class LongHashIterator extends AbstractHashMap<LongToLongHashMap.Entry, Long, Long>.HashIterator {
        LongHashIterator() {
            super();
        }

        /**
         * Clearing the current entry before removing makes a second remove() without an
         * intervening next() throw IllegalStateException. Copying modCount_ afterwards
         * resynchronizes this iterator with the change it just made.
         */
        public void remove() {
            if (getCurrentEntry() == null) {
                throw new IllegalStateException();
            }
            if (modCount_ != expectedModCount_) {
                throw new ConcurrentModificationException();
            }
            long k = getCurrentEntry().key_;
            setCurrentEntry(null);
            removeByKey(k);
            expectedModCount_ = modCount_;
        }
    }

    class LongValueIterator extends LongHashIterator implements Iterator<Long> {
        LongValueIterator() {
            super();
        }

        public Long next() {
            // Each call allocates a new boxed Long for the value.
            return new Long(nextEntry().value_);
        }
    }

    class LongLongValueIterator extends LongHashIterator implements ILongIterator {
        LongLongValueIterator() {
            super();
        }

        public long next() {
            return nextEntry().value_;
        }
    }

    class LongKeyIterator extends LongHashIterator implements Iterator<Long> {
        LongKeyIterator() {
            super();
        }

        public Long next() {
            return new Long(nextEntry().key_);
        }
    }

    class LongLongKeyIterator extends LongHashIterator implements ILongIterator {
        LongLongKeyIterator() {
            super();
        }

        public long next() {
            return nextEntry().key_;
        }
    }

    class LongEntryIterator extends LongHashIterator implements Iterator<LongToLongHashMap.Entry> {
        LongEntryIterator() {
            super();
        }

        public LongToLongHashMap.Entry next() {
            return nextEntry();
        }
    }

    class LongKeySet extends AbstractHashMap<LongToLongHashMap.Entry, Long, Long>.KeySet {
        LongKeySet() {
            super();
        }

        /**
         * Any Number is converted with longValue, so an Integer 5 or a Double 5.7 (which truncates
         * to 5) both match key 5.
         */
        public boolean contains(Object key) {
            return (key instanceof Number) ? containsKey(((Number) key).longValue()) : false;
        }

        public boolean remove(Object key) {
            if (key instanceof Number) {
                return removeByKey(((Number) key).longValue()) != null;
            } else {
                return false;
            }
        }
    }

    class LongValues extends AbstractHashMap<LongToLongHashMap.Entry, Long, Long>.Values {
        LongValues() {
            super();
        }

        public boolean contains(Object value) {
            return (value instanceof Number) ? containsValue(((Number) value).longValue())
                    : false;
        }
    }

    class LongEntrySet extends AbstractHashMap<LongToLongHashMap.Entry, Long, Long>.EntrySet {
        LongEntrySet() {
            super();
        }

        /**
         * Looks the entry up by key, then requires the stored value to match as well.
         */
        public boolean contains(Object o) {
            if (!(o instanceof LongToLongHashMap.Entry)) {
                return false;
            }
            LongToLongHashMap.Entry e = (LongToLongHashMap.Entry) o;
            LongToLongHashMap.Entry candidate = getEntry(e.key_);
            return candidate != null && candidate.equals(e);
        }

        public boolean remove(Object o) {
            return removeMapping(o) != null;
        }
    }

    // Returns the previous value, or Long.MIN_VALUE if the key was absent.
    public long put(long key, long value) {
        // Walks the bucket looking for an existing key; on a match it swaps in the new value and
        // returns the old one without touching modCount_.
        int hash = hashKey(key);
        int bucketIndex = indexFor(hash, table_.length);
        LongToLongHashMap.Entry[] tab = table_;
        for (LongToLongHashMap.Entry entry = tab[bucketIndex]; entry != null; entry = entry.next_) {
            if (entry.hash_ == hash && entry.key_ == key) {
                long oldValue = entry.value_;
                entry.value_ = value;
                return oldValue;
            }
        }
        modCount_++;
        // Only new keys reach this point, so only they increment modCount_ and go through
        // addEntry, which may resize the table.
        addEntry(createLongToLongEntry(hash, key, value, tab[bucketIndex]), bucketIndex);
        return Long.MIN_VALUE;
    }

    private static int hashKey(long key) {
        // Keeps the low 32 bits of the key as the hash. For example, -1 gives 0xFFFFFFFF, which is
        // -1 as an int.
        return (int) (key & 0xFFFFFFFFL);
    }

    /**
     * Adds value to an existing mapping in place, or inserts value for a missing key, and returns
     * the resulting value. For example, inc(7, 3) on 7=10 gives 13, and on a missing key 7 gives
     * 3. The sum uses ordinary wrapping long arithmetic.
     */
    public long inc(long key, long value) {
        LongToLongHashMap.Entry entry = getEntry(key);
        if (entry == null) {
            this.put(key, value);
            return value;
        } else {
            entry.value_ = entry.value_ + value;
            return entry.value_;
        }
    }

    /**
     * Mirrors inc: a missing key is stored as -value, so dec(7, 3) on an absent key stores and
     * returns -3, and on 7=10 gives 7.
     */
    public long dec(long key, long value) {
        LongToLongHashMap.Entry entry = getEntry(key);
        if (entry == null) {
            this.put(key, -value);
            return -value;
        } else {
            entry.value_ = entry.value_ - value;
            return entry.value_;
        }
    }

}
