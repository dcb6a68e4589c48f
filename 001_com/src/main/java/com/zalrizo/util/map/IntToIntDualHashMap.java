package com.zalrizo.util.map;

import com.zalrizo.util.IIntIterator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;

/**
 * Bidirectional int map kept as two hash maps, key to value and value to key, so lookup works both
 * ways. Both maps must be updated together to stay in step.
 */
public class IntToIntDualHashMap implements Serializable, Cloneable {
    
    static final long serialVersionUID = 3409484199487509754L;
    
    /**
     * Both maps are transient and written explicitly in writeObject, in forward-then-reverse
     * order.
     */
    private transient IntToIntHashMap forwardMap;
    private transient IntToIntHashMap reverseMap;
    
    /* ===============================================================
     *  Construction Methods
     * =============================================================== */
    
    /**
     * Constructs a new, empty mutable dual hash map.
     */
    public IntToIntDualHashMap() {
        
        forwardMap = new IntToIntHashMap();
        reverseMap = new IntToIntHashMap();
    }
    
    /* ===============================================================
     *  Storage Access Methods
     * =============================================================== */
    
    
    /**
     * Adds a unique key-value pair into the mutable dual hash map.
     *
     * @param key Key used to refer to the value of the mapping.
     * @param value Value of the mapping inserted into map.
     *
     */
    public void put(int key, int value) {

        // Any earlier pairing of the key or of the value is removed first, so putting key 1→5
        // and then 1→6 leaves no reverse entry 5→1 behind.
        removeByKey(key);
        removeByValue(value);
        forwardMap.put(key, value);
        reverseMap.put(value, key);
    }
    
    /**
     * Retrieves the key corresponding to the value.
     *
     * @param value Value of the mapping from which to retrieve the key.
     *
     * @return Key used to refer to the value in the mapping
     */
    public int getKey(int value) {

        // Returns whatever the reverse map's get gives for a missing value, so check containsValue
        // first when absence matters.
        return reverseMap.get(value);
    }
    
    /**
     * Retrieves the int value corresponding to the key.
     *
     * @param key Key used to refer to the value of the mapping.
     *
     * @return Value corresponding to the mapping entry for the corresponding key
     */
    public int getValue(int key) {

        return forwardMap.get(key);
    }
    
    /**
     * Removes the mapping from the mutable hash map.
     * This is tolerant to setting an index that is not in use.
     *
     * @param key Key corresponding to the mapping to be removed.
     *
     * @return true if key was removed from map.
     */
    public boolean removeByKey(int key)
    {
        if (forwardMap.containsKey(key)) {
            // The value is read before removal because it is the key needed to drop the mirror
            // entry in reverseMap.
            int value = forwardMap.get(key);
            forwardMap.remove(key);
            reverseMap.remove(value);
            return true;
        }
        return false;
    }
    
    /**
     * Removes the mapping from the mutable hash map.
     * This is tolerant to setting an index that is not in use.
     *
     * @param value Value corresponding to mapping to be removed.
     *
     * @return true if value was removed from map.
     */
    public boolean removeByValue(int value)
    {   
        if (reverseMap.containsKey(value)) {
            // The key is read before removal because it is needed to drop the mirror entry in
            // forwardMap.
            int key = reverseMap.get(value);
            reverseMap.remove(value);
            forwardMap.remove(key);
            return true;
        }
        return false;
    }
    
    public IIntIterator getKeyIterator() {
        return forwardMap.intKeyIterator();
    }

    public Iterator getValueIterator() {
        // Values are the keys of the reverse map, returned as a boxed java.util.Iterator rather
        // than an IIntIterator.
        return reverseMap.keySet().iterator();
    }

    public int size() {
        // Reports the forward map's count; it matches the reverse map only while key/value pairs
        // stay one-to-one.
        return forwardMap.size();
    }

    /**
     * Clears all key to value mappings from the map.
     */
    public void clear() {
        forwardMap.clear();
        reverseMap.clear();
    }


    /**
     * @param key Key to be tested for
     * @return boolean Returns <code>true</code> if key is found.  Returns <code>false</code>
     * otherwise
     */
    public boolean containsKey(int key) {
        return forwardMap.containsKey(key);
    }

    /**
     * @param value Value to be tested for
     * @return boolean Returns <code>true</code> if value is found.  Returns <code>false</code>
     * otherwise
     */
    public boolean containsValue(int value) {
        return reverseMap.containsKey(value);
    }
    
    
    public boolean equals(Object o) {
        if (this == o)
            return true;
        
        if (!(o instanceof IntToIntDualHashMap))
            return false;
        
        IntToIntDualHashMap map = (IntToIntDualHashMap)o;
                
        if (!this.  forwardMap.equals(map.  forwardMap))
            return false;
        
        if (!this.  reverseMap.equals(map.  reverseMap))
            return false;
        
        return true;
    }
    
    /**
     * Returns a hash value calculated on the basis of the hashcodes of
     * the forward and reverse hash maps
     *
     * @return a hash code value
     */
    public int hashCode() {
        // Mixes both maps' hashes with multiplier 29; it must stay consistent with equals, which
        // compares both maps.
        int myh = ((29)*(forwardMap.hashCode())) + reverseMap.hashCode();
        
        return myh;
    }
    
    /**
     * Returns a clone of this Map, with cloned forward and reverse maps
     * @return a copy of this map
     */
    public Object clone() {
        
        IntToIntDualHashMap result = null;
        try {
            result = (IntToIntDualHashMap)super.clone();
            result.forwardMap = (IntToIntHashMap)forwardMap.clone();
            // Both maps are cloned so the copy does not share state with this map.
            result.reverseMap = (IntToIntHashMap)reverseMap.clone();
        } catch (CloneNotSupportedException e) {
            // Unreachable since this class is Cloneable; the cause is kept for diagnostics.
            throw (InternalError) new InternalError(e.getMessage()).initCause(e);
        }
        
        return result;
    }
    
    public String toString() {
        // Shows only the forward direction; the reverse map is its mirror.
        return forwardMap.toString();
    }
    
    
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // Write out any hidden stuff, then both maps
        out.defaultWriteObject();

        out.writeObject(forwardMap);
        out.writeObject(reverseMap);
    }


    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Read in any hidden stuff, then both maps
        in.defaultReadObject();
        
        // Reads must follow the same order as writeObject: forward map first, then reverse.
        forwardMap = (IntToIntHashMap)in.readObject();
        reverseMap = (IntToIntHashMap)in.readObject();
    }


}
