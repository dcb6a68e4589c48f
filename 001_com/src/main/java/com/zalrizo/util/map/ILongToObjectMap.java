package com.zalrizo.util.map;

/**
 * Map from primitive long keys to object values. A null from get may mean either a missing key or
 * a stored null, so use containsKey to tell the two apart.
 */
public interface ILongToObjectMap<V>
{
    /**
     * 
     * @return number of entries in this map
     */
    public int size();
    
    /**
     * 
     * @return true if there are no elements in the map
     */
    public boolean isEmpty();
    
    /**
     * 
     * @param key
     * @return value associated with key, or null if there is no value associated with this key.
     * Note that null can also be associated with some key if the values can be null
     */
    public V get(long key);

    /**
     * 
     * @param key key whose presence is to be tested in the map
     * @return true if the Table contains key
     */
    public boolean containsKey(long key);
    
    /**
     * 
     * @param value values whose presence is to be tested in the map
     * @return true if the Table contains value
     */
    public boolean containsValue(Object value);

  
    
    /**
     * Interface that represents a Map entry.
     *
     */
    interface Entry<V>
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
        public V getValue();

    }
    
    /**
     * Retrieve an entry from the Map. Note that this method can also be used for iterating
     * over all the elements of the Map by simply starting the search with the predefined
     * key -1, and incrementing the key so as to search the next Entry. Method returns
     * null when the end of the table is reached. Method also guarantees that there is either 
     * an entry with an element greater than the current one, or there is no such entry,
     * and it will be the last entry in the table
     * @return first Table entry for which the Table[key] >= inKey.
     */
    public Entry<V> getEntry(long key);

    /**
     * Retrieve the first entry in the Map. Upon return, the state will be setup to getNextEntry 
     * to retrieve the next entry in the Map.
     *
     * @return null if there is no next entry.
     * @see #getNextEntry()
     */
    public Entry<V> getFirstEntry();

    /**
     * Retrieve the next entry of the Map.
     *
     * @return null if there is no next entry.
     */
    public Entry<V> getNextEntry();
}
