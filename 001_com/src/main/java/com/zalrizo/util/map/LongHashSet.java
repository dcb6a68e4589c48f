/*
 * Stores a set of long values as the keys of a LongToLongHashMap, with each key mapped to itself.
 * Membership, size, iteration and array conversion go straight to that map. The bulk methods
 * compare the size before and after they run to report whether anything changed. getFirst and
 * getNext walk the map's own entry cursor, so getNext continues from the last getFirst call.
 * UNDEFINED_VALUE is what add and remove compare map results against, and what the cursor methods
 * return when there is no entry.
 */
package com.zalrizo.util.map;

import com.zalrizo.util.ILongIterator;
import com.zalrizo.util.UtilityFunctions;

import java.io.Serializable;
import java.util.Iterator;

/**
 * Set of long values backed by a {@link LongToLongHashMap}.
 */
public class LongHashSet implements ILongCollection, Serializable, Cloneable {
    private static final long serialVersionUID = 1L ;
    public static final long UNDEFINED_VALUE = Long.MIN_VALUE ;
    private LongToLongHashMap map ;

    public LongHashSet(int initialSize, float loadFactor) {
        map = new LongToLongHashMap(initialSize, loadFactor) ;        
    }

    
    public LongHashSet(int initialSize) {
        map = new LongToLongHashMap(initialSize) ;
    }

    
    public LongHashSet() {
        map = new LongToLongHashMap();
    }


    public LongHashSet(LongHashSet other) {
        this.map = new LongToLongHashMap(other.map) ;
    }

    
    public boolean add(long key) {
        // Storing the key as its own value leaves the value slot with no other use; a put result
        // equal to UNDEFINED_VALUE is read as the key being new.
        return map.put(key, key) == UNDEFINED_VALUE? true : false ;
    }

    public boolean remove(long key) {
        // A remove result other than UNDEFINED_VALUE is read as the key having been present.
        return map.remove(key) == UNDEFINED_VALUE? false : true ;
    }


    public void clear() {
        this.map.clear() ;
    }

    
    public long size() {
        return map.size();
    }

    
    public boolean isEmpty() {
        return map.isEmpty() ;
    }

    
    public boolean contains(long key) {
        return map.containsKey(key) ;
    }


    public ILongIterator iterator() {
        return longIterator();
    }
    
    public ILongIterator longIterator() {
        return map.longKeyIterator();
    }

    
    public long[] toArray() {
        return map.longKeyArray();
    }


    public boolean addAll(long elements[]) {
        // Size is taken before the loop, so adding {3, 3, 5} to an empty set moves it from 0 to 2
        // and returns true; repeated elements change nothing.
        long size = size() ;
        for(long e: elements) {
            add(e) ;
        }
        return size != size() ;
    }


    public boolean addAll(ILongCollection collection) {
        ILongIterator iterator = collection.longIterator() ;
        long size = size() ;
        while(iterator.hasNext()) {
            add(iterator.next()) ;
        }
        return size != size() ;
    }


    public boolean removeAll(long elements[]) {
        long size = size() ;
        for(long e: elements) {
            remove(e) ;
        }
        return size != size() ;
    }


    public boolean removeAll(ILongCollection collection) {
        ILongIterator iterator = collection.longIterator() ;
        long size = size() ;
        while(iterator.hasNext()) {
            remove(iterator.next()) ;
        }
        return size != size() ;
    }


    public void retainAll(long elements[]) {
        Iterator<LongToLongHashMap.Entry> iterator = map.entrySet().iterator() ;
        while(iterator.hasNext()) {
            LongToLongHashMap.Entry e = iterator.next() ;
            // A negative index from indexOfInArray means the key is absent from elements, so the
            // entry is dropped through the iterator; this form reports no result.
            if(UtilityFunctions.indexOfInArray(e.getKey(), elements)<0) {
                iterator.remove() ;
            }
        }
    }


    public boolean retainAll(ILongCollection collection) {
        long size = size() ;
        Iterator<LongToLongHashMap.Entry> iterator = map.entrySet().iterator() ;
        while(iterator.hasNext()) {
            LongToLongHashMap.Entry e = iterator.next() ;
            if(!collection.contains(e.getKey())) {
                iterator.remove() ;
            }
        }
        return size != size() ;
    }


    public long getFirst() {
        LongToLongHashMap.Entry entry = map.getFirstEntry() ;
        return entry!=null? entry.getKey(): UNDEFINED_VALUE ;
    }

    
    /**
     * Steps the map's shared entry cursor, so it assumes getFirst has already positioned it.
     */
    public long getNext() {
        LongToLongHashMap.Entry entry = map.getNextEntry() ;
        return entry!=null? entry.getKey(): UNDEFINED_VALUE ;
    }
    

    public Object clone() {
        try {
            LongHashSet cloneSet = (LongHashSet)super.clone() ;
            // The shallow copy from super.clone would share the map field, so it is replaced with
            // a clone of the map.
            cloneSet.map = (LongToLongHashMap)map.clone() ;
            return cloneSet ;
        } catch(CloneNotSupportedException e) {
           throw new InternalError() ;
        }
    }

    
    @Override
    public boolean equals(Object other){
        if (other == this) {
            return true;
        }
        if(!(other instanceof LongHashSet)){
            return false;
        }
        return this.map.equals(((LongHashSet)other).map);  
    }


    @Override
    public int hashCode(){
		return this.map.hashCode();
    }


    public String toString() {
        return this.map.keySet().toString();
    }


}
