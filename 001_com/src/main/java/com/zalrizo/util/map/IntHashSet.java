package com.zalrizo.util.map;

import com.zalrizo.util.IIntIterator;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;

/**
 * A set of ints, backed by a hash table
 * (actually a <tt>IntToObjectHashMap</tt> instance).  It makes no guarantees concerning
 * the order of iteration; in particular, it does not guarantee that the order
 * will remain constant over time.
 *
 *
 */
public class IntHashSet implements Serializable, Cloneable {
    
    /**
     * Fixed so that serialized forms stay compatible; change it only when the
     * writeObject/readObject stream layout changes.
     */
    private static final long serialVersionUID = -3164082898345531268L;

    public static final int UNDEFINED_VALUE = Integer.MIN_VALUE;
    
    /**
     * Shared marker value stored for every element. add relies on put returning null only for a
     * new key, so this must never be null.
     */
    private static final Object PRESENT = new Object();
    
    // The map backing this set
    private transient IntToObjectHashMap<Object> map;
    
    /**
     * Constructs a new, empty set whose backing map has the specified initial capacity and the
     * specified load factor.
     * 
     * @param initialCapacity
     *                the initial capacity of the hash map
     * @param loadFactor
     *                the load factor of the hash map
     */
    public IntHashSet(int initialCapacity, float loadFactor) {
        // The backing map is transient and rebuilt in readObject, so every constructor must assign
        // it.
        map = new IntToObjectHashMap<Object>(initialCapacity, loadFactor);
    }
    
    /**
     * Constructs a new, empty set whose backing map has the specified initial capacity and the
     * default load factor.
     * 
     * @param initialCapacity
     *                the initial capacity of the hash map
     */
    public IntHashSet(int initialCapacity) {
        map = new IntToObjectHashMap<Object>(initialCapacity);
    }
    
    /**
     * Constructs a new, empty set with the default initial capacity and the
     * default load factor.
     */
    public IntHashSet() {
        map = new IntToObjectHashMap<Object>();
    }
    
    /**
     * Constructs a new set containing the elements in the specified set.
     * @param s set whose elements are to be placed into this set.
     * @throws NullPointerException if the specified set is null.
     */
    public IntHashSet(IntHashSet s) {
        // Copies the other set's backing map rather than sharing it, so later changes to either
        // set do not affect the other.
        map = new IntToObjectHashMap<Object>(s.map);
    }

    /**
     * Adds the specified element to this set if it is not already present.
     *
     * @param key element to be added to this set.
     * @return <tt>true</tt> if the set did not already contain the specified element.
     */
    public boolean add(int key) {
        // put returns the previous value; only a key not yet present yields null, which is why
        // this reports whether the element was new.
        return map.put(key, PRESENT)==null;
    }
    
    /**
     * Removes the given element from this set if it is present.
     *
     * @param key
     */
    public void remove(int key) {
        map.remove(key);
    }
    
        
    /**
     * Removes all of the elements from this set. This set will be empty after this call returns.
     */
    public void clear() {
        map.clear();
    }
    
    /**
     * Returns the number of elements in this set (its cardinality).
     *
     * @return the number of elements in this set (its cardinality).
     */
    public int size() {
        return map.size();
    }
    
    /**
     * Returns <tt>true</tt> if this set contains no elements.
     *
     * @return <tt>true</tt> if this set contains no elements.
     */
    public boolean isEmpty() {
        return map.isEmpty();
    }
    
    /**
     * Returns <tt>true</tt> if this set contains the specified element.
     *
     * @param key element whose presence in this set is to be tested.
     * @return <tt>true</tt> if this set contains the specified element.
     */
    public boolean contains(int key) {
        return map.containsKey(key);
    }
        
    /**
     * Returns an iterator over the elements in this set.  The elements are returned in no particular order.
     *
     * @return an iterator over the elements in this set.
     */
    public IIntIterator iterator() {
        return map.intKeyIterator();
    }   
    
    /**
     * Returns an array containing all of the elements in this set.
     * @return an array containing all of the elements in this set
     */
    public int[] toArray() {
        return map.intKeyArray();
    }
    
    
    /**
     * Adds all these elements to this set.
     * @param values 
     */
    public void addAll(int[] values) {
        for (int value: values) {
            this.add(value);
        }
    }
    
     /**
     * Adds all these elements to this set.
     * @param set
     */
    public void addAll(IntHashSet set) {
        IIntIterator iter = set.iterator();
        while (iter.hasNext()) {
            this.add(iter.next());
        }
    }
    
    
    /**
     * Removes all these elements from this set.
     * @param values
     */
    public void removeAll(int[] values) {
        for (int value: values) {
            this.remove(value);
        }
    }
    
    /**
     * Removes all these elements from this set.
     * @param set
     */
    public void removeAll(IntHashSet set) {
        IIntIterator iter = set.iterator();
        while (iter.hasNext()) {
            this.remove(iter.next());
        }
    }
    
    /**
     * Retains only the elements in this set that are contained in the specified array.
     * In other wods, removes from this set all of the elements that are not contained in the specified array.
     * @param values
     */
    public void retainAll(int[] values) {
        // Removes through the entry-set iterator so the backing map is changed while iterating
        // without invalidating the traversal. Each key is found by a linear scan of values, so the
        // cost is O(size × values.length); an empty array removes everything.
        Iterator iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            // Entries are cast to IntToObjectHashMap.Entry, matching the backing map, as
            // retainAll(IntHashSet) does.
            IntToObjectHashMap.Entry mapEntry = (IntToObjectHashMap.Entry) iter.next();
            int key = mapEntry.getKey();
            if (UtilityFunctions.indexOfInArray(key, values) < 0)
                iter.remove();
        }
    }
    
   
    /**
     * Retains only the elements in this set that are contained in the specified set.
     * In other wods, removes from this set all of the elements that are not contained in the specified set.
     * @param set
     */
    public void retainAll(IntHashSet set) {
        // Removes through the iterator so the backing map is changed while iterating; each
        // membership test is a hash lookup in the other set.
        Iterator iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            IntToObjectHashMap.Entry mapEntry = (IntToObjectHashMap.Entry) iter.next();
            int key = mapEntry.getKey();
            if (!set.contains(key))
                iter.remove();
        }
    }

       
    /**
     * Retrieve the first element in the Set
     *
     * @return Integer.MIN_VALUE if the set is empty.
     */
    public int getFirst() {
        // getFirst/getNext share the backing map's single cursor, so interleaving two traversals
        // on the same set disturbs both.
        IntToObjectHashMap.Entry entry = map.getFirstEntry();
        // Integer.MIN_VALUE doubles as the end marker, so a stored Integer.MIN_VALUE element
        // cannot be told apart from an empty set here.
        return entry!=null ? entry.getKey() : Integer.MIN_VALUE;
    }

    /**
     * Retrieve the next element of the Set.
     *
     * @return Integer.MIN_VALUE if there is no next element.
     */
    public int getNext() {
        IntToObjectHashMap.Entry entry = map.getNextEntry();
        // Integer.MIN_VALUE doubles as the end marker, so a stored Integer.MIN_VALUE element ends
        // the walk early from the caller's view.
        return entry!=null ? entry.getKey() : Integer.MIN_VALUE;
    }

    
    /**
     * Returns a shallow copy of this <tt>IntHashSet</tt> instance.
     *
     * @return a shallow copy of this set.
     */
    public Object clone() {
        IntHashSet result = null;
        try {
            result = (IntHashSet)super.clone();
            // super.clone() would share the map reference; the map is cloned too so the copies can
            // be modified independently.
            result.map = (IntToObjectHashMap<Object>)this.map.clone();
        } catch (CloneNotSupportedException e) {
            // Assertion error - class is cloneable
            throw new InternalError();
        }
        
        return result;
    }
    
    /**
     * Compares the specified object with this set for equality. Returns <tt>true</tt> if the given object is also an
     * <tt>IntHashSet</tt> whose backing map equals this set's backing map.
     *
     * @param o object to be compared for equality with this set.
     * @return <tt>true</tt> if the specified object is equal to this set.
     */
    public boolean equals(Object o) {
        if (o == this)
            return true;
        
        if (!(o instanceof IntHashSet))
            return false;
        
        IntHashSet set = (IntHashSet)o;

        // Equality is delegated entirely to the backing maps, so two sets with the same elements
        // compare equal regardless of capacity.
        return this.map.equals(set.map);
    }

    
    /**
     * Returns the hash code value for this set, which is the hash code of its backing map.
     * @return the hash code value for this set.
     */
    public int hashCode() {
        // Must stay consistent with equals, which also compares only the backing maps.
        return this.map.hashCode();
    }
    
    public String toString() {
        return this.map.keySet().toString();
    }

    /**
     * Save the state of the <tt>IntHashSet</tt> instance to a stream (i.e., serialize it).
     *
     * 
     * @serialData Emits the number of entries, followed by each entry (an int) in this set (in no particular order).
     */
    private void writeObject(ObjectOutputStream s) throws IOException {
        // Write out any hidden serialization magic
        s.defaultWriteObject();
        
        // Write out number of elements
        s.writeInt(map.size());
        
        // Write out all the elements
        IIntIterator i = map.intKeyIterator();
        // Writes size first, then each key, matching the order readObject reads: int count, then
        // count ints.
        while (i.hasNext())
            s.writeInt(i.next());
    }

    /**
     * Reconstitute the <tt>IntHashSet</tt> instance from a stream (i.e., deserialize it).
     */
    private void readObject(ObjectInputStream s)
        throws IOException, ClassNotFoundException
    {
        // Read in any hidden serialization magic
        s.defaultReadObject();

        // Read in size
        int size = s.readInt();
        
        // Create backing map
        map = new IntToObjectHashMap<Object>(size);

        // Read in all elements
        for (int i = 0; i < size; i++) {
            // Elements go through add into a map presized to the element count, so a duplicate int
            // in the stream just collapses into one entry.
            add(s.readInt());
        }
    }
}
