package com.zalrizo.util.map;

/**
 * Map from object keys to primitive long values. Like the long-valued maps, absence is signalled
 * by a sentinel value instead of null, so a stored sentinel is ambiguous without containsKey.
 */
public interface IObjectToLongMap<K>
{
    /**
     * The value for key will be set to value.
     * @param key
     * @param value
     * @return value, if the element was successfull set or undefined otherwise
     */
    public long put(K key, long value);
    
    /**
     * Remove Table[key] from the map.
     * @param key
     * @return value if the element was successfull removed or undefined otherwise
     */
    public long remove(Object key);
    
    /**
     * 
     * @param key
     * @return value associated with key, or UNDEFINED_VALUE if there is no value associated with this key
     */
    public long get(Object key);

    /**
     * 
     * @param key
     * @return true if there is an entry in the map with key=key
     */
    public boolean containsKey(Object key);
    
    /**
     * 
     * @param value
     * @return true if there exists at least one entry with value=value
     */
    public boolean containsValue(long value);

    


}
