package com.zalrizo.util.map;

import com.zalrizo.util.ILongIterator;

import java.util.Collection;

/**
 * Mutable long-keyed object map. It adds writes, bulk put from another read-only map, and
 * key/value views on top of ILongToObjectMap.
 */
public interface IMutableLongToObjectMap<V> extends ILongToObjectMap<V>
{

    /**
     * The value for key will be set to value.
     * @param key
     * @param value
     * @return value, if the element was successfull set or undefined otherwise
     */
    public V put(long key, V value);
    
    /**
     * Put all elements from the map maping keys to values into this set.
     */
    public void put(ILongToObjectMap<V> map); 

    /**
     * Remove Table[key] from the map.
     * @param key
     * @return the value that was associated with key
     */
    public V remove(long key);
    
    /**
     * Clear the map
     */
    public void clear();

    /**
     * Get an iterator that traverses through all the keys in this map
     * @return an unsigned value iterator associated with the keys of this map
     */
    public ILongIterator longKeyIterator();
    
    /**
     * Snapshot of all keys as a primitive array, in the same unspecified order as longKeyIterator.
     */
    public long[] longKeyArray();

    /**
     * Object values of the map; ordering follows the backing table and is unspecified.
     */
    public Collection<V> values();

}
