/*
 * Maps primitive int keys to object values in a chained hash table whose storage, sizing and base
 * iteration come from AbstractHashMap, while this class supplies the int-specific lookup,
 * insertion, removal, rehash transfer and entry serialization. Each keyed operation hashes the key
 * with hashOf, picks a bucket with indexFor over table_, then walks the singly linked nextInBucket
 * chain comparing the stored hash and the int key. New mappings added through put increase
 * modCount_, and the inner iterators compare it with their own expected count to detect changes
 * made outside them. The key, value and entry views and iterators are returned by the create
 * factory methods, and main times this map against java.util.HashMap.
 */
package com.zalrizo.util.map;

import com.zalrizo.util.ArrayUtilityFunctions;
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

public class IntToObjectHashMap<V> extends AbstractHashMap<IntToObjectHashMap.Entry<V>, Number, V> implements IMutableIntToObjectMap<V>
{

    /**
     * The serialVersionUID.
     */
    private static final long serialVersionUID = -9123478782314857187L;

    /**
     * Object comparator.
     */
    protected IEqualComparator comparator_ = DefaultEqualComparator.getInstance();
    
    /**
     * Capacity and load factor are passed unchanged to the AbstractHashMap constructor, which owns
     * the table and its threshold.
     */
    public IntToObjectHashMap(int initialCapacity, float loadFactor)
    {
        super(initialCapacity, loadFactor);
    }

    public IntToObjectHashMap(int initialCapacity)
    {
        this(initialCapacity, DEFAULT_LOAD_FACTOR);
    }

    public IntToObjectHashMap()
    {
        this(DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR);
    }

    /**
     * The source map goes to super(m); putAllForCreate below copies entries only when the source
     * is an IntToObjectHashMap.
     */
    public IntToObjectHashMap(IntToObjectHashMap m)
    {
        super(m);
    }

    public V put(int key, V value)
    {
        // A map holding itself as a value is refused, for example so that toString or hashCode
        // over the values cannot recurse into this map.
        if (value == this)
        {
            throw new IllegalArgumentException("Can't map 'int' to this IntToObjectHashMap.");
        }
        // hashOf is the identity, so key 42 gets hash 42 and the bucket is decided by indexFor
        // alone.
        int hash = hashOf(key);
        int i = indexFor(hash, table_.length);
        for (Entry e = table_[i]; e != null; e = e.nextInBucket)
        {
            // The cheap hash comparison runs first; with the identity hash it already implies
            // equal keys, and the key check keeps the test exact.
            if (e.hash_ == hash && e.key == key)
            {
                // Replacing the value of an existing key changes no structure, so modCount_ stays
                // the same and open iterators remain valid.
                V oldValue = (V) e.value;
                e.value = value;
                return oldValue;
            }
        }

        // Counted before linking so that any iterator started earlier fails on its next step
        // instead of walking a changed chain.
        modCount_++;
        // The new entry takes the current bucket head table_[i] as its successor, so it becomes
        // the first entry of that chain.
        addEntry(createIntToObjectEntry(hash, key, value, table_[i]), i);
        // Null is returned both for a new key and for a key whose old value was null.
        return null;
    }
    
    /**
     * A null result means either that the key was absent or that it was mapped to null;
     * containsKey tells the two apart.
     */
    public V remove(int key)
    {
        Entry<V> entry = removeByKey(key);
        return entry == null ? null : entry.value;
    }

    
	/**
	 * Any int can be a real key, so an empty map throws instead of returning a sentinel value;
	 * which entry is returned is decided by getAnyEntry.
	 */
	public int getAnyKey()
	{
		Entry<V> e = getAnyEntry();
		if (e == null)
		{
			throw new IllegalStateException("IntToObjectHashMap is empty.");
		}
		return e.getKey();
	}
	
	/**
	 * Throws on an empty map so that a null result always means a stored null value.
	 */
	public V getAnyValue()
	{
		Entry<V> e = getAnyEntry();
		if (e == null)
		{
			throw new IllegalStateException("IntToObjectHashMap is empty.");
		}		
		return e.getValue();
	}
	
    

    /**
     * Returns null for an absent key and for a key mapped to null alike.
     */
    public V get(int key)
    {
        int hash = hashOf(key);
        int i = indexFor(hash, table_.length);
        for (Entry e = table_[i]; e != null; e = e.nextInBucket)
        {
            if (e.hash_ == hash && e.key == key)
            {
                return (V) e.value;
            }
        }
        return null;
    }

    public boolean containsKey(int key)
    {
        int hash = hashOf(key);
        int i = indexFor(hash, table_.length);
        for (Entry e = table_[i]; e != null; e = e.nextInBucket)
        {
            if (e.hash_ == hash && e.key == key)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * A null argument cannot call equals, so it takes a separate scan for entries whose value is
     * null.
     */
    public boolean containsValue(Object value)
    {
        if (value == null)
        {
            return hasNullValue();
        }

        // A full scan of every bucket, so the cost grows with table length plus size. Unlike
        // equals below, this uses value.equals and not comparator_.
        Entry[] tab = (Entry[]) table_;
        for (int i = 0; i < tab.length; i++)
        {
            for (Entry e = tab[i]; e != null; e = e.nextInBucket)
            {
                if (value.equals(e.value))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stops at the first entry matching hash and key. It returns null when the chain runs out,
     * which the EntrySet view uses as the absence test.
     */
    public Entry<V> getEntry(int key)
    {
        int hash = hashOf(key);
        int i = indexFor(hash, table_.length);
        Entry e = table_[i];
        while (e != null && !(e.hash_ == hash && e.key == key))
        {
            e = e.nextInBucket;
        }
        return e;
    }

    /**
     * Overridden only to narrow the return type to this map's Entry.
     */
    public Entry<V> getFirstEntry()
    {
        return super.getFirstEntry();
    }

    public Entry<V> getNextEntry()
    {
        return super.getNextEntry();
    }

    public IIntSizedIterator intKeyIterator()
    {
        return createIntKeyIterator();
    }

    /**
     * The keys are written into a new array in iteration order. An empty map returns the
     * zero-length array without creating an iterator.
     */
    public int[] intKeyArray()
    {
        // a copy.
        int intKeys[] = ArrayUtilityFunctions.intArray(size());
        if (0 != intKeys.length)
        {
            IIntIterator keys = intKeyIterator();

            int index = 0;
            while (keys.hasNext())
            {
                intKeys[index] = keys.next();
                index++;
            }
        }
        return intKeys;
    }

    /**
     * Two maps are equal when the other is an IntToObjectHashMap of the same size and every entry
     * of this map has a matching mapping there. Non-null values are compared with this map's
     * comparator_.
     */
    public boolean equals(Object o)
    {
        // same instance?
        if (o == this)
        {
            return true;
        }

        // same class?
        if (!(o instanceof IntToObjectHashMap))
        {
            return false;
        }

        IntToObjectHashMap another = (IntToObjectHashMap)o;

        // same contents?
        if (another.size() != this.size())
        {
            return false;
        }

        try
        {
            Iterator<Entry<V>> i = this.entrySet().iterator();

            while (i.hasNext())
            {
                Entry<V> e = i.next();
                int key = e.getKey();
                Object value = e.getValue();

                if (null == value)
                {
                    // get returns null both for a null value and for a missing key, so containsKey
                    // is needed to require that the key is really present.
                    if (null != another.get(key) || !another.containsKey(key))
                    {
                        return false;
                    }
                }
                else
                {
                    if (!comparator_.isEqual(value, another.get(key)))
                    {
                        return false;
                    }
                }
            }
        }

        catch (ClassCastException unused)
        {
            return false;
        }
        catch (NullPointerException unused)
        {
            // missing content?
            return false;
        }

        return true;
    }

    /**
     * Delegates to the keyed put, so the self-value check and modCount_ update apply here too.
     */
    protected void put(Entry<V> entry)
    {
        put(entry.key, entry.value);
    }

    /**
     * Entries are copied through insertValue, which does not touch modCount_. A source of any
     * other class adds nothing.
     */
    protected void putAllForCreate(AbstractHashMap map)
    {
        if (map instanceof IntToObjectHashMap)
        {
            IntToObjectHashMap another = (IntToObjectHashMap)map;

            Iterator<Entry<V>> i = another.entrySet().iterator();
            while (i.hasNext())
            {
                Entry<V> e = i.next();
                insertValue(e.key, e.value);
            }
        }
    }

    protected Entry<V>[] createEntryTable(int size)
    {
        return (Entry<V>[]) new Entry[size];
    }

    /**
     * Moves every entry into newTable using its stored hash_, so no key is hashed again, and
     * clears each old slot as it is emptied. Each entry is pushed onto the head of its new chain,
     * which reverses relative order: A→B landing in one new bucket ends up as B→A.
     */
    protected void transfer(Entry<V>[] newTable)
    {
        Entry[] src = (Entry[]) table_;
        int newCapacity = newTable.length;
        for (int j = 0; j < src.length; j++)
        {
            Entry e = src[j];
            if (e != null)
            {
                src[j] = null;
                do
                {
                    // The successor is saved first because the next line overwrites nextInBucket.
                    Entry next = e.nextInBucket;
                    int i = indexFor(e.hash_, newCapacity);
                    e.nextInBucket = newTable[i];
                    newTable[i] = e;
                    e = next;
                }
                while (e != null);
            }
        }
    }

    /**
     * Each entry is written as an int key followed by the value object; readEntry must read them
     * in the same order.
     */
    protected void writeEntry(Entry<V> entry, ObjectOutputStream s) throws IOException
    {
        s.writeInt(entry.key);
        s.writeObject(entry.value);
    }

    protected void readEntry(ObjectInputStream s) throws IOException, ClassNotFoundException
    {
        int key = s.readInt();
        Object value = s.readObject();
        // Goes through insertValue, so a key that repeats in the stream keeps the last value read.
        insertValue(key, value);
    }

    protected Set createKeySet()
    {
        return new IntKeySet();
    }

    protected Iterator createKeyIterator()
    {
        return new IntKeyIterator();
    }

    protected Collection createValueCollection()
    {
        return new ObjValues();
    }

    protected Iterator createValueIterator()
    {
        return new ObjValueIterator();
    }

    protected Set createEntrySet()
    {
        return new EntrySet();
    }

    protected Iterator createEntryIterator()
    {
        return new EntryIterator();
    }

    protected IIntSizedIterator createIntKeyIterator()
    {
        return new IntIntKeyIterator();
    }

    /**
     * Insert-or-replace without the self-value check and without incrementing modCount_. It links
     * new entries through createEntry instead of addEntry and serves putAllForCreate and
     * readEntry.
     */
    private void insertValue(int key, Object value)
    {

        int hash = hashOf(key);
        int i = indexFor(hash, table_.length);
        Entry[] tab = (Entry[]) table_;
        for (Entry e = tab[i]; e != null; e = e.nextInBucket)
        {
            if (e.hash_ == hash && e.key == key)
            {
                e.value = value;
                return;
            }
        }
        createEntry(createIntToObjectEntry(hash, key, value, tab[i]), i);
    }

    /**
     * Tracks the predecessor so removeEntry can unlink a middle entry. When the match is the first
     * entry, chainStart is that entry itself. Example: chain A→B→C removing B calls removeEntry(B,
     * i, A, C), while removing A calls removeEntry(A, i, A, B).
     */
    private Entry<V> removeByKey(int key)
    {
        Entry<V> removedEntry = null;
        int hash = hashOf(key);
        int i = indexFor(hash, table_.length);
        Entry e = table_[i];
        Entry chainStart = e;
        Entry next;
        while (e != null)
        {
            next = e.nextInBucket;
            if (e.hash_ == hash && e.key == key)
            {
                removedEntry = (Entry<V>) removeEntry(e, i, chainStart, next);
                break;
            }
            chainStart = e;
            e = next;
        }

        return removedEntry;
    }

    /**
     * Removes only an entry whose key and value both equal those of the given Entry. A non-Entry
     * or an unmatched pair returns null, so EntrySet.remove reports false.
     */
    private Entry removeMapping(Object o)
    {
        Entry e = null;
        if (!(o instanceof Entry))
        {
            return e;
        }

        Entry sample = (Entry)o;
        int hash = hashOf(sample.key);
        int i = indexFor(hash, table_.length);

        Entry chainStart = table_[i];
        Entry e2 = chainStart;
        Entry next;
        while (e2 != null)
        {
            next = e2.nextInBucket;
            if (e2.hash_ == hash && e2.equals(sample))
            {
                e = removeEntry(e2, i, chainStart, next);
                return e;
            }
            chainStart = e2;
            e2 = next;
        }

        return e;
    }

    private boolean hasNullValue()
    {
        Entry[] tab = (Entry[]) table_;
        for (int i = 0; i < tab.length; i++)
        {
            for (Entry e = tab[i]; e != null; e = e.nextInBucket)
            {
                if (e.value == null)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Protected factory used for every new entry; the argument next becomes the new entry's chain
     * successor.
     */
    protected Entry createIntToObjectEntry(int hash, int key, Object value, Entry next)
    {
        return new Entry(hash, key, value, next);
    }

    /**
     * The key is its own hash, so spreading keys over buckets is left to indexFor.
     */
    private static int hashOf(int key)
    {
        return key;
    }

    /**
     * Stores the key as a primitive int. The chain link is exposed to AbstractHashMap through next
     * and setNext.
     */
    public static class Entry<V> extends AbstractHashMap.Entry<Number, V> implements IIntToObjectMap.Entry<V>
    {
        private int key;

        private V value;

        private Entry nextInBucket;

        private Entry(int hash, int key, V value, Entry next)
        {
            super(hash);
            this.value = value;
            this.key = key;
            this.nextInBucket = next;
        }

        /**
         * Clones the rest of the chain recursively, so cloning a head entry copies its whole
         * bucket. The values themselves are shared, not cloned.
         */
        protected Entry clone()
        {
            return new Entry(hash_, key, value, nextInBucket == null ? null : nextInBucket.clone());
        }

        public int getKey()
        {
            return key;
        }

        public V getValue()
        {
            return value;
        }

        public V setValue(V value)
        {
            V oldValue = this.value;
            this.value = value;
            return oldValue;
        }

        /**
         * Equal when keys match and values are both null or equal by equals. The hash_ field is
         * not compared.
         */
        public boolean equals(Object o)
        {
            if (!(o instanceof Entry))
            {
                return false;
            }

            Entry other = (Entry)o;
            return key == other.key && (value == other.value || (value != null && value.equals(other.value)));
        }

        public String toString()
        {
            return key + "=" + value;
        }

        /**
         * Key XOR value hash, with null treated as 0. Example: key 6 with a value hashing to 3
         * gives 6^3 = 5.
         */
        public int hashCode()
        {
            return key ^ ((value == null) ? 0 : value.hashCode());
        }

        protected AbstractHashMap.Entry<Number, V> next()
        {
            return nextInBucket;
        }

        /**
         * Casts to this Entry type, so only entries of this map may be linked in.
         */
        protected void setNext(AbstractHashMap.Entry<Number, V> next)
        {
            this.nextInBucket = (Entry)next;
        }

    }

     
	/**
	 * Affects only how equals compares non-null values; containsValue still uses the value's
	 * equals.
	 */
	public void setEqualComparator(IEqualComparator comparator)
	{
		comparator_ = comparator;
	}
	
	public IEqualComparator getEqualComparator()
	{
		return comparator_;
	}
	
    
    
    /**
     * Adds removal to the base iterator. The removal goes through removeByKey, because the
     * iterator itself holds no predecessor link.
     */
    class IntHashIterator extends HashIterator
    {
        public void remove()
        {
            if (getCurrentEntry() == null)
            {
                throw new IllegalStateException();
            }
            // A structural change made outside this iterator since its last sync fails fast here
            // before anything is removed.
            if (modCount_ != expectedModCount_)
            {
                throw new ConcurrentModificationException();
            }
            Entry entry = (Entry)getCurrentEntry();
            // The key is read before the current entry is cleared below.
            int key = entry.key;

            setCurrentEntry(null); // remove may change the entry...
            IntToObjectHashMap.this.removeByKey(key);
            // Re-syncs with the modCount_ left by the removal, so this iterator's own removal is
            // not reported as a concurrent change on the next step.
            expectedModCount_ = modCount_;
        }
    }

    class ObjValueIterator extends IntHashIterator implements Iterator<V>
    {
        public V next()
        {
            return nextEntry().value;
        }
    }
    
    class IntKeyIterator extends IntHashIterator implements Iterator<Number>
    {
        /**
         * The int key is boxed to an Integer to satisfy Iterator<Number>.
         */
        public Number next()
        {
            return ((Entry)nextEntry()).key;
        }
    }

    class IntIntKeyIterator extends IntHashIterator implements IIntSizedIterator
    {
        /**
         * Reports the whole map's size at the time of the call, not the number of keys still to
         * come.
         */
        public int size()
        {
            return IntToObjectHashMap.this.size();
        }

        /**
         * Returns the primitive key directly, with no boxing, for intKeyArray and other int
         * callers.
         */
        public int next()
        {
            return ((Entry)nextEntry()).key;
        }
    }

    class EntryIterator extends IntHashIterator implements Iterator<Entry<V>>
    {
        public Entry<V> next()
        {
            return nextEntry();
        }
    }

    class IntKeySet extends KeySet
    {
        public boolean contains(Object o)
        {
            // Any Number matches through intValue, so 5L or 5.7 both test key 5; other objects,
            // including null, are never contained.
            return (o instanceof Number) ? containsKey(((Number)o).intValue()) : false;
        }

        public boolean remove(Object o)
        {
            if (o instanceof Number)
            {
                // The same truncation applies on removal: removing 5.7 deletes key 5.
                int key = ((Number)o).intValue();
                return IntToObjectHashMap.this.removeByKey(key) != null;
            }
            return false;
        }
    }

    class ObjValues extends Values
    {
        public boolean contains(Object o)
        {
            return containsValue(o);
        }

    }

    /**
     * Membership and removal require both key and value to match, not the key alone.
     */
    class EntrySet extends AbstractHashMap.EntrySet
    {
        public boolean contains(Object o)
        {
            if (!(o instanceof Entry))
            {
                return false;
            }
            Entry e = (Entry)o;
            // A keyed lookup replaces a full scan; the match found is then compared by key and
            // value.
            Entry candidate = getEntry(e.key);
            return candidate != null && candidate.equals(e);
        }

        public boolean remove(Object o)
        {
            return removeMapping(o) != null;
        }

    }

    /**
     * Lists each bucket's chain length in table order, separated by commas; a three-bucket table
     * with chains of 0, 2 and 1 gives "0,2,1".
     */
    protected String getBucketsFillingState()
    {
        StringBuilder buff = new StringBuilder();
        for (int i = 0; i < table_.length; i++)
        {
            Entry currentEntry = table_[i];
            int chainSize = 0;
            while (currentEntry != null)
            {
                currentEntry = currentEntry.nextInBucket;
                chainSize++;
            }
            buff.append(chainSize);
            if (i < table_.length - 1)
            {
                buff.append(',');
            }
        }
        return buff.toString();
    }

    /**
     * Diagnostic dump of size, threshold, load factor, bucket count, chain lengths and contents as
     * one string.
     */
    protected String getStateString()
    {
        StringBuilder buff = new StringBuilder();
        buff.append("size: ").append(size_).append(",");
        buff.append("threshold: ").append(threshold_).append(",");
        buff.append("loadFactor: ").append(loadFactor_).append(",");
        buff.append("buckets number [").append(table_.length).append("],");
        buff.append("buckets length [").append(getBucketsFillingState()).append("],");
        buff.append("content: ").append(toString());
        return buff.toString();
    }

    /**
     * Performance test.
     */
    public static void main(String[] args)
    {
        // Debug output is off, so only checkpoint timings are printed.
        boolean debugInfo = false;

        int scale = 500;
        // Touches UserPreferences once before timing, so the setup of its first use is not counted
        // in either benchmark.
        UserPreferences.getInstance().put("dummykey", "dummy string");
        UserPreferences.getInstance().get("dummykey");
        // A full collection is run before each run so garbage from the previous phase weighs less
        // on the next one's timings.
        UtilityFunctions.runFullGarbageCollection();
        System.out.println(">>>>>>>> IntToObjectHashMapTest");
        runIntToObjectBenchmark(debugInfo, scale);
        UtilityFunctions.runFullGarbageCollection();
        System.out.println("\n\n>>>>>>>> hashMapTest");
        runHashMapBenchmark(debugInfo, scale);
    }

    private static void runIntToObjectBenchmark(boolean debugInfo, int scale)
    {
        long start = System.currentTimeMillis();
        long total = 0;

        IntToObjectHashMap<Object> map = new IntToObjectHashMap<Object>();

        // With scale 500 this makes 2,500,000 puts on keys 0 to 5000, so most calls replace an
        // existing value and the map holds at most 5001 keys.
        for (int iteration = 0; iteration < 5000 * scale; iteration++)
        {
            int keyVal = (int)Math.round(Math.random() * 10 * scale);
            // The value range grows with the iteration number, so later values are spread more
            // widely.
            Integer objVal = new Integer((int)Math.round(Math.random() * iteration * 1000));
            map.put(keyVal, objVal);
        }

        long temp = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();
        total += temp;
        System.out.println(">>>>>>>>>>>>>>>> checkpoint (put) = " + temp);

        for (int iteration = 0; iteration < 5000 * scale; iteration++)
        {
            int keyVal = (int)Math.round(Math.random() * 10 * scale);
            map.get(keyVal);
        }

        temp = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();
        total += temp;
        System.out.println(">>>>>>>>>>>>>>>> checkpoint (get) = " + temp);

        if (debugInfo)
        {
            System.out.println("keys = " + map.keySet());
        }
        if (debugInfo)
        {
            System.out.println("values = " + map.values());
        }
        if (debugInfo)
        {
            System.out.println("entrySet = " + map.entrySet());
        }
        if (debugInfo)
        {
            System.out.println("map = " + map);
        }

        // One clone serves as the template, and the map is then replaced by a fresh clone scale
        // times for the clone timing.
        IntToObjectHashMap<Object> clone = (IntToObjectHashMap)map.clone();

        for (int iteration = 0; iteration < 1 * scale; iteration++)
        {
            map = (IntToObjectHashMap)clone.clone();
        }

        temp = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();
        total += temp;
        System.out.println(">>>>>>>>>>>>>>>> checkpoint (clone) = " + temp);

        if (debugInfo)
        {
            System.out.println("clone = " + clone);
        }
        IntToObjectHashMap<Object> anotherClone = (IntToObjectHashMap)map.clone();

        // Clearing and refilling from the same template repeats an identical workload scale times.
        for (int iteration = 0; iteration < 1 * scale; iteration++)
        {
            map.clear();
            map.putAll(anotherClone);
        }

        temp = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();
        total += temp;
        System.out.println(">>>>>>>>>>>>>>>> checkpoint (clear/putAll) = " + temp);

        for (int iteration = 0; iteration < 1000 * scale; iteration++)
        {
            // Keys are drawn from 0 up to the current iteration, so later rounds aim at keys far
            // above 5000 that are never present.
            int keyVal = (int)Math.round(Math.random() * iteration);
            
            if (map.containsKey(keyVal))
            {
                map.remove(keyVal);
            }
            if (anotherClone.containsKey(keyVal))
            {
                anotherClone.remove(keyVal);
            }
        }

        temp = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();
        total += temp;
        System.out.println(">>>>>>>>>>>>>>>> checkpoint (remove/containsKey) = " + temp);

        for (int iteration = 0; iteration < 10 * scale; iteration++)
        {
            int keyVal = (int)Math.round(Math.random() * iteration);
            Integer objVal = new Integer((int)Math.round(Math.random() * iteration * 1000));
            // Each containsValue scans the whole table, so this phase runs only 10·scale rounds
            // instead of thousands.
            if (map.containsValue(objVal))
            {
                map.remove(keyVal);
            }
            if (anotherClone.containsValue(objVal))
            {
                anotherClone.remove(keyVal);
            }
        }

        temp = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();
        total += temp;
        System.out.println(">>>>>>>>>>>>>>>> checkpoint (remove/containsValue) = " + temp);

        if (debugInfo)
        {
            System.out.println("equals = " + map.equals(anotherClone));
        }
        if (debugInfo)
        {
            System.out.println("hashes, map = " + map.hashCode() + ",   clone = " + anotherClone.hashCode());
        }

        // The map is stored in and read back from UserPreferences 500·scale times; this time is
        // reported under the serialization/deserialization checkpoint.
        for (int iteration = 0; iteration < 500 * scale; iteration++)
        {
            UserPreferences.getInstance().put("dummykey", map);
            map = (IntToObjectHashMap)UserPreferences.getInstance().get("dummykey");
        }

        if (debugInfo)
        {
            System.out.println(">>>>>> after serialization");
        }
        if (debugInfo)
        {
            System.out.println("map = " + map);
        }
        if (debugInfo)
        {
            System.out.println("equals = " + map.equals(anotherClone));
        }
        if (debugInfo)
        {
            System.out.println("hashes, map = " + map.hashCode() + ",   clone = " + anotherClone.hashCode());
        }

        // This last interval starts at the end of the containsValue phase, so the skipped debug
        // checks and the preferences loop both fall within it.
        temp = System.currentTimeMillis() - start;
        total += temp;
        System.out.println(">>>>>>>>>>>>>>>> checkpoint (serialization/deserialization) = " + temp);
        System.out.println(">>>>>>>>>>>>>>>>>>> total time = " + total);
    }

    /**
     * Repeats the same phases with the same sizes on java.util.HashMap with boxed Integer keys, so
     * the two printed totals can be compared.
     */
    private static void runHashMapBenchmark(boolean debugInfo, int scale)
    {
        long start = System.currentTimeMillis();
        long total = 0;

        String listObjectAsNull = "dummy object";

        HashMap map = new HashMap();

        for (int iteration = 0; iteration < 5000 * scale; iteration++)
        {
            // The key is boxed for every call, matching the cost HashMap imposes where the int map
            // uses a primitive.
            Integer keyVal = new Integer((int)Math.round(Math.random() * 10 * scale));
            Integer objVal = new Integer((int)Math.round(Math.random() * iteration * 1000));
            map.put(keyVal, objVal);
        }

        long temp = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();
        total += temp;
        System.out.println(">>>>>>>>>>>>>>>> checkpoint (put) = " + temp);

        for (int iteration = 0; iteration < 5000 * scale; iteration++)
        {
            Integer keyVal = new Integer((int)Math.round(Math.random() * 10 * scale));
            map.get(keyVal);
        }

        temp = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();
        total += temp;
        System.out.println(">>>>>>>>>>>>>>>> checkpoint (get) = " + temp);

        if (debugInfo)
        {
            System.out.println("keys = " + map.keySet());
        }
        if (debugInfo)
        {
            System.out.println("values = " + map.values());
        }
        if (debugInfo)
        {
            System.out.println("entrySet = " + map.entrySet());
        }
        if (debugInfo)
        {
            System.out.println("hashmap = " + map);
        }

        HashMap clone = (HashMap)map.clone();

        for (int iteration = 0; iteration < 1 * scale; iteration++)
        {
            map = (HashMap)clone.clone();
        }

        temp = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();
        total += temp;
        System.out.println(">>>>>>>>>>>>>>>> checkpoint (clone) = " + temp);

        if (debugInfo)
        {
            System.out.println("hash clone = " + clone);
        }
        HashMap anotherClone = (HashMap)map.clone();

        for (int iteration = 0; iteration < 1 * scale; iteration++)
        {
            map.clear();
            map.putAll(anotherClone);
        }

        temp = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();
        total += temp;
        System.out.println(">>>>>>>>>>>>>>>> checkpoint (clear/putAll) = " + temp);

        for (int iteration = 0; iteration < 1000 * scale; iteration++)
        {
            Integer keyVal = new Integer((int)Math.round(Math.random() * iteration));
            
            if (map.containsKey(keyVal))
            {
                map.remove(keyVal);
            }
            
            if (anotherClone.containsKey(keyVal))
            {
                anotherClone.remove(keyVal);
            }
        }

        temp = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();
        total += temp;
        System.out.println(">>>>>>>>>>>>>>>> checkpoint (remove/containsKey) = " + temp);

        for (int iteration = 0; iteration < 10 * scale; iteration++)
        {
            Integer keyVal = new Integer((int)Math.round(Math.random() * iteration));
            Integer objVal = new Integer((int)Math.round(Math.random() * iteration * 1000));
            if (map.containsValue(objVal))
            {
                map.remove(keyVal);
            }
            if (anotherClone.containsValue(objVal))
            {
                anotherClone.remove(keyVal);
            }
        }

        temp = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();
        total += temp;
        System.out.println(">>>>>>>>>>>>>>>> checkpoint (remove/containsValue) = " + temp);

        if (debugInfo)
        {
            System.out.println("equals = " + map.equals(anotherClone));
        }
        if (debugInfo)
        {
            System.out.println("hashes, map = " + map.hashCode() + ",   clone = " + anotherClone.hashCode());
        }

        for (int iteration = 0; iteration < 500 * scale; iteration++)
        {
            // The same store-and-read loop as the int benchmark, here applied to the HashMap.
            UserPreferences.getInstance().put("dummykey", map);
            map = (HashMap)UserPreferences.getInstance().get("dummykey");
        }

        if (debugInfo)
        {
            System.out.println(">>>>>> after serialization");
        }

        if (debugInfo)
        {
            System.out.println("hashmap = " + map);
        }
        if (debugInfo)
        {
            System.out.println("equals = " + map.equals(anotherClone));
        }
        if (debugInfo)
        {
            System.out.println("hashes, hashmap = " + map.hashCode() + ",   clone = " + anotherClone.hashCode());
        }

        // As in the int benchmark, this interval runs from the end of the containsValue phase
        // through the preferences loop.
        temp = System.currentTimeMillis() - start;
        total += temp;
        System.out.println(">>>>>>>>>>>>>>>> checkpoint (serialization/deserialization) = " + temp);
        System.out.println(">>>>>>>>>>>>>>>>>>> total time = " + total);
    }

}
