/*
 * Keeps a map that remembers insertion order and also allows access by position, using three
 * parallel structures: valueList holds the values, entryList holds the index-map entries in the
 * same order, and indexMap maps each key to its current position. Every mutator has to keep the
 * three aligned, so a removal or positional insert shifts the stored positions of the entries that
 * follow it. The key, value and entry views, and the MapIterator behind them, read the lists by
 * position and use modCount to detect changes made during iteration. Serialization writes
 * key/value pairs in order, and reading replays them through put.
 */
package com.zalrizo.util.map;

import com.zalrizo.util.DefaultEqualComparator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

/**
 * {@link Map} interface implementation supporting indexed access (insertion ordered).
 */
public class OrderedMap<K,V> implements Serializable, Cloneable, Map<K, V> {

    private static final long serialVersionUID = -209486269757117450L;

    protected static final int      DEFAULT_INITIAL_CAPACITY = 11;
    protected static final float    DEFAULT_LOAD_FACTOR = 0.75f;

    /**
     * Position i in valueList and in entryList describes the same mapping, and
     * entryList.get(i).value_ is expected to equal i.
     */
    private transient ArrayList<V> valueList;
    private transient ObjectToIntHashMap indexMap;
    private transient ArrayList<ObjectToIntHashMap.Entry> entryList;
    /**
     * Bumped by the mutators that MapIterator checks; a live iterator fails fast once it differs
     * from the count the iterator captured.
     */
    private transient int modCount;

    /**
     * The views are created lazily on first request and then reused; clone resets them so a copy
     * never shares its source's views.
     */
    private transient Set<K> keysView = null;
    private transient Set<Map.Entry<K,V>> entriesView = null;
    private transient Collection<V> valuesView = null;

    public OrderedMap() {
        this(DEFAULT_INITIAL_CAPACITY);
    }

    public OrderedMap(int initialCapacity) {
        this(initialCapacity,DEFAULT_LOAD_FACTOR);
    }

    public OrderedMap(int initialCapacity, float loadFactor) {
        init(initialCapacity, loadFactor);
    }

    public OrderedMap(Map<? extends K, ? extends V> m) {
        // Sizes the new map at twice the source size, with a floor of the default: a source of 3
        // entries gives capacity 11, and one of 10 gives 20.
        this(Math.max(2*m.size(), DEFAULT_INITIAL_CAPACITY));
        putAll(m);
    }

    public int size() {
        return valueList.size();
    }

    public boolean isEmpty() {
        return valueList.isEmpty();
    }

    public boolean containsKey(Object key) {
        return indexMap.containsKey(key);
    }

    public boolean containsValue(Object value) {
        // A linear scan of valueList using equals, so the cost grows with the map's size.
        return valueList.contains(value);
    }

    public V get(Object key) {
        int index = indexMap.get(key);
        // Integer.MIN_VALUE marks a key that is not in the index map
        return index == Integer.MIN_VALUE ? null : valueList.get(index);
    }

    public V put(K key, V value) {
        // Counted even when only an existing value is replaced, so a put of any kind invalidates
        // open iterators.
        modCount++;
        int index = indexMap.get(key);
        if (index == Integer.MIN_VALUE) {
            // A new key gets the current size as its position, so it is appended after every
            // existing entry and its entry is kept in entryList at that same slot.
            entryList.add(indexMap.putAndReturnNewEntry(key, valueList.size()));
            valueList.add(value);
            return null;
        }
        else {
            // An existing key keeps its position; the old value is returned.
            return valueList.set(index, value);
        }
    }

    public V remove(Object key) {
        // indexMap.remove returns the removed key's position, or Integer.MIN_VALUE when the key
        // was absent.
        int index = indexMap.remove(key);
        if (index != Integer.MIN_VALUE) {
            entryList.remove(index);
            // Closes the gap: with keys a,b,c, removing b at 1 leaves entryList [a,c], and c's
            // stored position drops from 2 to 1.
            decrementIndexesFrom(index);
            return valueList.remove(index);
        } else {
            return null;
        }
    }

    public void putAll(Map<? extends K,? extends V> m) {
        for (Map.Entry<? extends K,? extends V> e : m.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    public void clear() {
        modCount++;
        valueList.clear();
        indexMap.clear();
        entryList.clear();
    }

    public void ensureCapacity(int minCapacity) {
        modCount++;
        valueList.ensureCapacity(minCapacity);
        indexMap.ensureCapacity(minCapacity);
        entryList.ensureCapacity(minCapacity);
    }

    public Set<K> keySet() {
        if (keysView == null) {
            keysView = new AbstractSet<K>() {
                public Iterator<K> iterator() {
                    return new MapIterator<K>(MapIterator.KEYS);
                }

                public int size() {
                    return OrderedMap.this.size();
                }

                public boolean contains(Object k) {
                    return OrderedMap.this.containsKey(k);
                }

                public boolean remove(Object k) {
                    // The containment check lets the method report false without touching the map
                    // when the key is absent.
                    if (!contains(k)) {
                        return false;
                    }
                    OrderedMap.this.remove(k);
                    return true;
                }

                public void clear() {
                    OrderedMap.this.clear();
                }
            };
        }
        return keysView;
    }

    public Collection<V> values() {
        if (valuesView == null) {
            valuesView = new AbstractCollection<V>() {
                public Iterator<V> iterator() {
                    return new MapIterator<V>(MapIterator.VALUES);
                }

                public int size() {
                    return OrderedMap.this.size();
                }

                public boolean contains(Object v) {
                    return OrderedMap.this.containsValue(v);
                }

                public void clear() {
                    OrderedMap.this.clear();
                }
            };
        }
        return valuesView;
    }

    public Set<Map.Entry<K,V>> entrySet() {
        if (entriesView == null) {
            entriesView = new AbstractSet<Map.Entry<K,V>>() {
                public Iterator<Map.Entry<K,V>> iterator() {
                    return new MapIterator<Map.Entry<K,V>>(MapIterator.ENTRIES);
                }

                // Both the key and the value are checked, so an entry with the right key but a
                // different value is not contained and is not removed by remove.
                public boolean contains(Object m) {
                    if(!(m instanceof Map.Entry)) {
                       return false;
                    }
                    Object k = ((Map.Entry)m).getKey();
                    int index = indexMap.get(k);
                    return index != Integer.MIN_VALUE
                            && Objects.equals(valueList.get(index), ((Map.Entry)m).getValue());
                }

                public boolean remove(Object k) {
                    if (!contains(k)) {
                        return false;
                    }
                    // Only after the key and value have both matched is the mapping removed by its
                    // key.
                    k = ((Map.Entry)k).getKey();
                    OrderedMap.this.remove(k);
                    return true;
                }

                public int size() {
                    return OrderedMap.this.size();
                }

                public void clear() {
                    OrderedMap.this.clear();
                }
            };
        }
        return entriesView;
    }

    public boolean equals(Object o) {
        if (o == this)
           return true;
        if (!(o instanceof OrderedMap))
            return false;

        OrderedMap m = (OrderedMap)o;

        int size = size();
        // Values are compared first, then keys position by position, so two maps holding the same
        // pairs in a different order are not equal.
        boolean eq = (size == m.size() && valueList.equals(m.valueList));
        if (eq) {
            for (int i = 0; eq && i < size; i++) {
                ObjectToIntHashMap.Entry e1 = entryList.get(i);
                ObjectToIntHashMap.Entry e2 = (ObjectToIntHashMap.Entry) m.entryList.get(i);

                eq = e1.key_.equals(e2.key_);
            }
        }
        return eq;
    }

    public int hashCode() {
        // Consistent with equals, since equal maps always have the same size, but every map of a
        // given size shares one hash.
        return size();
    }

    public Object clone() {
        try {
            OrderedMap result = (OrderedMap)super.clone();
            // Sizes the copy's index from the source's current size divided by its load factor,
            // e.g. 6 entries at 0.75 gives 8, so the copy starts near its final size.
            result.init((int)(indexMap.size_ / indexMap.loadFactor_), indexMap.loadFactor_);
            result.modCount = 0;
            result.keysView = null;
            result.entriesView = null;
            result.valuesView = null;
            // Re-inserting every pair gives the copy its own lists and index map, built in the
            // same order as the source.
            result.putAll(this);
            return result;
        } catch (CloneNotSupportedException e) {
            throw (InternalError)(new InternalError(e.getMessage())).initCause(e);
        }
    }

    public V remove(int index) {
        modCount++;
        // The removed entry supplies the key to drop from indexMap, so removal by position needs
        // no key from the caller.
        ObjectToIntHashMap.Entry entry = entryList.remove(index);
        indexMap.remove(entry.key_);
        decrementIndexesFrom(index);
        return valueList.remove(index);
    }

    /**
     * @deprecated
     */
    @Deprecated
    public V get(int index) {
        return valueList.get(index);
    }

    public V getByIndex(int index) {
        return valueList.get(index);
    }

    public K getKey(int index) {
        ObjectToIntHashMap.Entry entry = entryList.get(index);
        // Stored keys are passed through unmaskNull before they are returned, as in the iterator
        // and Entry.getKey.
        return (K) ObjectToIntHashMap.unmaskNull(entry.key_);
    }

    public int indexOfKey(Object key) {
        // Returns Integer.MIN_VALUE when the key is absent, the same marker get and remove test
        // for.
        return indexMap.get(key);
    }

    public boolean add(K key, V val) {
        return add(size(), key, val);
    }

    public boolean add(int index, K key, V val) {
        // Case 1: key exists
        if (indexMap.containsKey(key)) 
            return false;

        // Case 2: key doesn't exist
        valueList.add(index, val);
        // The new entry records the requested position, so later entries must move up by one.
        entryList.add(index, indexMap.putAndReturnNewEntry(key, index));
        int size = entryList.size();
        // Adding x at 1 to a,b,c stores x as 1 and moves b from 1 to 2 and c from 2 to 3.
        for (int i = index + 1; i < size; i++) {
            entryList.get(i).value_++;
        }
        modCount++;
        return true;
    }

    /**
     * Iterator over the keys in insertion order.
     */
    public Iterator<K> keyIterator() { return new MapIterator<K>(MapIterator.KEYS); }

    /**
     * Gets an array containing all of the key in this map in iteration order.
     *
     * @return an array containing all of the key in this map
     */
    public Object[] keyArray() {
        return keySet().toArray();
    }

    /**
     * Gets an array containing all of the key in this map in iteration order;
     * the runtime type of the returned array is that of the specified array.
     *
     * @param  a the array into which the elements of this collection are to be stored
     * @return an array containing all of the key in this map
     * @exception ArrayStoreException the runtime type of a is not a
     * supertype of the runtime type of every key in this map
     */
    public K[] keyArray(K[] a) {
        return keySet().toArray(a);
    }

    /**
     * Iterator over the values in insertion order.
     */
    public Iterator<V> valueIterator() { return new MapIterator<V>(MapIterator.VALUES); }

    /**
     * Gets an array containing all of the values in this map in iteration order.
     *
     * @return an array containing all of the values in this map
     */
    public Object[] valueArray() {
        return valueList.toArray();
    }

    /**
     * Gets an array containing all of the values in this map in iteration order;
     * the runtime type of the returned array is that of the specified array.
     *
     * @param  a the array into which the elements of this collection are to be stored
     * @return an array containing all of the value in this map
     * @exception ArrayStoreException the runtime type of a is not a
     * supertype of the runtime type of every value in this map
     */
    public V[] valueArray(V[] a) {
        return valueList.toArray(a);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        for (Iterator<Map.Entry<K,V>> it = entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<K,V> e = it.next();
            sb.append(e.toString());
            if (it.hasNext())
                sb.append(", ");
        }
        sb.append("}");

        return sb.toString();
    }

    /**
     * Creates all three structures with the same initial capacity; the load factor applies only to
     * the index map.
     */
    private void init(int initialCapacity, float loadFactor) {
        valueList = new ArrayList<V>(initialCapacity);
        indexMap = new ObjectToIntHashMap<K>(initialCapacity, loadFactor);
        entryList = new ArrayList<ObjectToIntHashMap.Entry>(initialCapacity);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Writes the count, then each key followed by its value in position order, which
        // readObject relies on.
        out.writeInt(size());
        for (int i = 0; i < size(); i++) {
            out.writeObject(getKey(i));
            out.writeObject(get(i));
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The transient fields start out null after deserialization, so they are rebuilt here
        // before put replays each pair in its original order.
        int size = in.readInt();
        valueList = new ArrayList<V>(size);
        indexMap = new ObjectToIntHashMap<K>(size);
        entryList = new ArrayList<ObjectToIntHashMap.Entry>(size);
        for (int i = 0; i < size; i++) {
            put((K)in.readObject(), (V)in.readObject());
        }
    }

    /**
     * Called after an entry has been removed from entryList, so position index now holds what was
     * the following entry.
     */
    private void decrementIndexesFrom(int index) {
        int size = entryList.size();
        for (int i = index; i < size; i++) {
            entryList.get(i).value_--;
        }
    }


    /**
     * A single iterator class serves all three views; type selects whether next returns an entry,
     * a key or a value at the current position.
     */
    private class MapIterator<V> implements Iterator<V> {
        private int index = 0;
        private int expectedModCount;
        int type;

        final static int ENTRIES = 1;
        final static int KEYS = 2;
        final static int VALUES = 3;

        MapIterator(int type) {
            this.type = type;
            expectedModCount = modCount;
        }

        public boolean hasNext() {
            return index < size();
        }

        public V next() {
            if(modCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }

            if (!hasNext()) {
                throw new NoSuchElementException();
            }

            V ret;
            switch (type) {
                case ENTRIES:
                    // Builds a fresh Entry from the current key and value, so changes made through
                    // setValue are not possible and later map changes do not show in it.
                    ret = (V)(new Entry(entryList.get(index).key_, valueList.get(index)));
                    break;
                case VALUES:
                    ret = (V)valueList.get(index);
                    break;
                case KEYS:
                    ret = (V)ObjectToIntHashMap.unmaskNull(entryList.get(index).key_);
                    break;
                default:
                    throw new IllegalStateException("Illegal iterator type " + type);
            }
            index++;
            return ret;
        }

        public void remove() {
            if (index == 0) {
                throw new IllegalStateException();
            }

            if (modCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }

            // The count is raised ahead of remove(int), which itself bumps modCount, so the two
            // stay equal; stepping index back keeps the element after the removed one as the next
            // to be returned.
            expectedModCount++;
            OrderedMap.this.remove(--index);
        }
    }

    /**
     * A read-only key/value pair made by the entry iterator; setValue always throws.
     */
    static class Entry<K,V> implements Map.Entry<K, V> {
        private K key;
        private V value;
        private DefaultEqualComparator comparator = DefaultEqualComparator.getInstance();

        public Entry(K key, V val){
            this.key = key;
            this.value = val;
        }

        public K getKey() {
            return (K)ObjectToIntHashMap.unmaskNull(key);
        }

        public V getValue() {
            return value;
        }

        public V setValue(V value) {
            throw new UnsupportedOperationException();
        }

        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Entry)) {
                return false;
            }

            Entry that = (Entry)obj;
            // Equality covers both the key and the value, compared through DefaultEqualComparator
            // rather than by calling equals directly.
            return comparator.isEqual(this.key,that.key) && comparator.isEqual(this.value,that.value);
        }

        public int hashCode() {
            // Null parts are replaced by the constants 13 and 17 so that a null key or value still
            // adds to the hash.
            return (key != null ? key.hashCode() : 13) ^ (value != null ? value.hashCode() : 17);
        }

        public String toString() {
            return key + "=" + value;
        }
    }
}
