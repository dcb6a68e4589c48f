package com.zalrizo.util.map;

import com.zalrizo.util.ILongIterator;

/**
 * Map from primitive long keys to primitive long values, so no boxing is needed. Absence is
 * reported through the sentinel UNDEFINED_VALUE rather than null.
 */
public interface ILongToLongMap
{

    /**
     * Sentinel returned for a missing key or an empty map. Because it is a legal long, a stored
     * Long.MIN_VALUE cannot be told apart from absence through get alone; use containsKey when
     * that matters.
     */
    public static final long UNDEFINED_VALUE = Long.MIN_VALUE;

    /**
     * Get some key into the map - useful when the map is used as a set, and we want any element of the set
     * @return an arbitrary key in the set, or UNDEFINED_VALUE if the set is empty;
     */
    public long getAnyKey();

    /**
     * Get some value in the map
     * @return an arbitrary value in the set, or UNDEFINED_VALUE if the set is empty;
     */
    public long getAnyValue();

    /**
     * 
     * @param key
     * @return value associated with key, or UNDEFINED_VALUE if there is no value associated with this key
     */
    public long get(long key);

    /**
     * 
     * @param key
     * @return true if there is an entry in the map with key=key
     */
    public boolean containsKey(long key);
    
    /**
     * 
     * @param value
     * @return true if there exists at least one entry with value=value
     */
    public boolean containsValue(long value);

    /**
     * Interface that represents a Map entry.
     *
     */
    interface Entry
    {
        /**
         * Return the key for this Map entry
         * @return the key for this Map entry
         */
        public long getKey();
        
        /**
         * Get the value for this Map entry
         * @return the value for this Map entry
         */
        public long getValue();

    }
    
    /**
     * Retrieve an entry from the Map. Note that this method can also be used for iterating
     * over all the elements of the Map by simply starting the search with the predefined
     * key -1, and incrementing the key so as to search the next Entry. Method returns
     * null when the end of the table is reached. Method also guarantees that there is either 
     * an entry with an element greater than the current one, or there is no such entry,
     * and it will be the last entry in the table
     * @return first Map entry for which the key >= inKey.
     * We suggest that you use an Iterator to step through the entries if you have the 
     * keys as well as if you don't have the keys (getFirstEntry()/getNextEntry()). 
     */
    public Entry getEntry(long inKey);

    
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
     * Get an iterator that traverses through all the values in this map
     * @return an unsigned value iterator for iterating through the values in this list
     */
    public ILongIterator longValueIterator();

    /**
     * Retrieve the first entry in the Map. Upon return, the state will be setup to getNextEntry 
     * to retrieve the next entry in the Map.
     *
     * @return null if there is no next entry.
     * @see #getNextEntry()
     */
    public Entry getFirstEntry();

    /**
     * Retrieve the next entry of the Map.
     *
     * @return null if there is no next entry.
     */
    public Entry getNextEntry();
}
