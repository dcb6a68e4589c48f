package com.zalrizo.util.map;

import com.zalrizo.util.IIntIterator;

import java.util.Collection;

/**
 * Mutable int-keyed object map. Because put and remove report results as null, a stored null value
 * is indistinguishable from a failed or absent entry by return value alone.
 */
public interface IMutableIntToObjectMap<V> extends IIntToObjectMap<V>
{
    /**
     * The value for key will be set to value.
     * @param key
     * @param value
     * @return value, if the element was successfull set or null otherwise
     */
    public V put(int key, V value);
    
    /**
     * Remove Table[key] from the map.
     * @param key - key to use for removing element from the Table
     * @return value that was associated with key (and has been removed) or null if there is no
     * value associated with key. Note that the value can also be null if it has
     * been put into the map.
     */
    public V remove(int key);
    
    /**
     * Clear the map
     */
    public void clear();

    /**
     * Get an iterator that traverses through all the keys in this map
     * @return an unsigned value iterator associated with the keys of this map
     */
    public IIntIterator intKeyIterator();
    
    /**
     * Returns an array containing all the keys in this map
     * @return an int array containing all the keys in this set
     */
    public int[] intKeyArray();
    
    
    /**
     * Returns a Collection view of the values contained in this map. The collection is backed by the map, so changes to the map are reflected in the collection, and vice-versa.  If the map is modified while an iteration over the collection is in progress (except through the iterator's own remove operation, or through the setValue operation on a map entry returned by the iterator) the results of the iteration are undefined.
     * @return a collection view of the values contained in this map
     */
    public Collection<V> values();

    /**
     * 
     * @return true if there are no elements in the map
     */
    public boolean isEmpty();

}
