package com.zalrizo.util.map;

import com.zalrizo.util.IIntIterator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;

public class IntToObjectDualHashMap<T> implements Serializable, Cloneable {
    static final long serialVersionUID = 3409484199487509754L;
    /**
     * Transient because writeObject and readObject store both maps explicitly.
     */
    private transient IntToObjectHashMap<T> valuesByKey = new IntToObjectHashMap<T>();  
    private transient ObjectToIntHashMap<T> keysByValue = new ObjectToIntHashMap<T>();

    /**
     * Stores the value by key and the key by value.
     * 
     * @param key the key
     * @param value the value
     */
    public void put(int key, T value) {
        removeByKey(key);
        removeByValue(value);
        valuesByKey.put(key, value);
        // Any earlier mapping of the key or of the value was removed above, so the two maps
        // stay in agreement.
        keysByValue.put(value, key);
    }

    /**
     * Get the Key for a particular value.
     * 
     * @param value the value
     * @return the key mapped to the value
     */
    public int getKey(T value) {
        return keysByValue.get(value);
    }
    
    public T getValue(int key) {
        return valuesByKey.get(key);
    }
    
    public boolean removeByKey(int key) {
        // Checks containsKey first because a key may be mapped to null, so a null from get alone
        // cannot show whether the key is present.
        if(valuesByKey.containsKey(key)) {
            T value = valuesByKey.get(key);
            valuesByKey.remove(key);
            keysByValue.remove(value);
            return true;
        } else {
            return false;
        }
    }

    public boolean removeByValue(Object value) {
        if(keysByValue.containsKey(value)) {
            int key = keysByValue.get(value);
            keysByValue.remove(value);  
            valuesByKey.remove(key);
            return true;
        } else {
            return false;
        }
    }
    
    public IIntIterator getKeyIterator() {
        
        return valuesByKey.intKeyIterator();
    }
    
    public Iterator<T> getValueIterator() {
        return keysByValue.keySet().iterator();
    }    
    
    public int size() {
        return valuesByKey.size();
    }
    
    public void clear() { 
        valuesByKey.clear();
        keysByValue.clear();
        
    }
    
    public boolean containsKey(int key) {
        return valuesByKey.containsKey(key);
    }
    
    public boolean containsValue(Object value) {
        return keysByValue.containsKey(value);
    } 
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj){
            return true;
        }
        if( !(obj instanceof IntToObjectDualHashMap)){
            return false;
        }
        IntToObjectDualHashMap<T> other = (IntToObjectDualHashMap<T>) obj;
        if( !this.valuesByKey.equals(other.valuesByKey)){
            return false;
        }
        if( !this.keysByValue.equals(other.keysByValue)){
            return false;
        }
        return true;        
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since it combines the hash codes of the same two maps that
        // equals compares.
        return 29 * valuesByKey.hashCode() + keysByValue.hashCode();
     
    }  
    
    /**
     * Make a clone of this <code>Object</code> using its own
     * <code>clone</code> method. Then clone each of its backing maps
     * by calling their <code>clone</code> methods.
     * @return a copy with cloned backing maps.
     */
    @Override
    public Object clone() {
        try {
            // super.clone copies the field references, so both maps are replaced with clones to
            // keep the copy independent of the original.
            IntToObjectDualHashMap<T> retVal = (IntToObjectDualHashMap<T>) super.clone() ;
            retVal.valuesByKey = (IntToObjectHashMap) valuesByKey.clone() ;
            retVal.keysByValue = (ObjectToIntHashMap) keysByValue.clone() ;
            return retVal ;
        } catch(CloneNotSupportedException e) {
            // This should never occur!
            throw(InternalError) new InternalError(e.getMessage()).initCause(e) ;
        }
    }    
    
    public int[] keyArray() {        
        return this.valuesByKey.intKeyArray();
    }
    
    public Object[] valueArray() {        
        return this.keysByValue.keySet().toArray();
    }    
    
    @Override
    public String toString() {        
        return this.valuesByKey.toString();
    }    

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
        // Save the data.
        oos.writeObject(valuesByKey);
        oos.writeObject(keysByValue);
    }


    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        // Read the data.
        this.valuesByKey = (IntToObjectHashMap<T>) ois.readObject(); 
        this.keysByValue = (ObjectToIntHashMap<T>) ois.readObject();        
    } 
}
