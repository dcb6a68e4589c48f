package com.zalrizo.util.map;

import com.zalrizo.util.IIntIterator;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Set;

/**
 * Map implementation using a multidimensional array to store data indexed by integer keys.
 */
public final class IntToObjectArrayMap<V> extends ArrayMapBase  implements IMutableIntToObjectMap<V> {
    /**
     * Stored in place of a null value so that a null slot in an array always means "no entry";
     * put, remove and containsKey rely on that to tell an absent key from a key mapped to null.
     */
    private static Object NULL_SENTINEL = new Object() ;
    /**
     * Shared entry handed out by getEntry, getFirstEntry and getNextEntry; each call overwrites
     * its key and value, so callers must copy what they need before the next call.
     */
    private final Entry<V> reusableEntry = new Entry<V>();
    
    /**
     * Simple constructor that calls the {@link #IntToObjectArrayMap(ArrayMapDimensionSize)} constructor
     * with a dimension size of 512.
     * @see #IntToObjectArrayMap(ArrayMapDimensionSize)
     */
    public IntToObjectArrayMap() {
        this(ArrayMapDimensionSize._512)  ;
    }
    
    /**
     * Constructor setting the dimension size of the data structure, with 64 initial entries.
     * @param dimensionSize dimension size to use
     */
    public IntToObjectArrayMap(ArrayMapDimensionSize dimensionSize) {
        super(dimensionSize, 64) ;                       
    }
    
    /**
     * Get the size of this map.
     * @return the number of entries stored by this map.
     */
    @Override
    public int size() {
        return size_;
    }

    /**
     * Returns <tt>true</tt> if this map contains no elements.
     *
     * @return <tt>true</tt> if this map contains no elements
     */
    @Override
    public boolean isEmpty() {
        return size_==0 ;
    }
    
    /**
     * Put an value against a key.
     * @param key the key to use
     * @param value value to store, may be null
     * @return the previous value set against this key, or null if there was not one
     */
    @Override
    public V put(int key, V value) {
        modCount_ ++ ;
        // The previous value comes back masked, so null here means the key was new rather than
        // mapped to null, which is why only this case grows the size.
        Object previousValue = putValueAtKey(this,key,maskNull(value),firstDimension_,currentEntryPath_) ;
        if(previousValue==null) {
            size_ ++ ;
            // With a single entry the new path is both the lowest and the highest, so both
            // boundary paths are copied from it.
            if(size_==1) {
                System.arraycopy(currentEntryPath_,0,firstEntryPath_,0,firstEntryPath_.length) ;
                System.arraycopy(currentEntryPath_,0,lastEntryPath_,0,lastEntryPath_.length) ;
            } else {
                // Keeps firstEntryPath_ at the lowest occupied path and lastEntryPath_ at the
                // highest, so iteration can start at the first and stop at the last without
                // scanning empty space.
                if(comparePaths(currentEntryPath_,firstEntryPath_)<1) {
                    System.arraycopy(currentEntryPath_,0,firstEntryPath_,0,firstEntryPath_.length) ;
                }
                if(comparePaths(lastEntryPath_,currentEntryPath_)<1) {
                    System.arraycopy(currentEntryPath_,0,lastEntryPath_,0,lastEntryPath_.length) ;
                }
            }
        }
        return (V) unmaskNull(previousValue) ;
    }
    
    /**
     * Remove a value for a given key.
     * @param key the key whose value we wish to remove
     * @return the value that was associated with the key, or null
     *  if there was none
     */
    @Override
    public V remove(int key) {
        // The value is still masked here, so a key mapped to null still counts as removed and
        // still decrements the size.
        Object value = removeValueAtKey(this,key,firstDimension_,currentEntryPath_) ;
        if(value!=null) { 
            modCount_ ++ ;
            size_-- ;
            // If the removed entry sat on a boundary, that boundary walks inward to the nearest
            // occupied path; when the map becomes empty the boundary paths are left stale, but
            // getFirstEntry checks size_ first.
            if(size_>0) {
                // could make this more performance by exclusing code if they cannot be affected
                // ie: if the first and last paths differ by more than 1 in the selected dimension 
                // and the new modified value is not on the boundary...
                if(comparePaths(currentEntryPath_,firstEntryPath_)==0) {
                    nextValueAlongPath(this,firstEntryPath_,firstDimension_) ;
                }
                if(comparePaths(currentEntryPath_,lastEntryPath_)==0) {
                    previousValueAlongPath(this,lastEntryPath_,firstDimension_) ;
                }
            }
        }
        return (V) unmaskNull(value) ;
    }

    /**
     * Remove all entries from the IntToObjectArrayMap.
     */
    @Override
    public void clear() {
        modCount_ ++ ;
        size_ = 0 ;
        // Dropping only the top-level array releases every lower dimension; the boundary paths are
        // not reset, since the next put into the empty map overwrites both.
        Arrays.fill(firstDimension_,null) ;
    }
    
    /**
     * Get the value stored against a key.
     * @param key the key
     * @return the value stored against the key, or null if none were found
     */
    @Override
    public V get(int key) {
        // Uses its own path buffer so a lookup does not move currentEntryPath_, which an iteration
        // in progress is still using.
        intKeyToPath(this,key,currentEntryPathForGetting_) ;
        return (V) unmaskNull(getValueAtPath(this,currentEntryPathForGetting_,firstDimension_)) ;
    }

    /**
     * Test if the map contains a given key.
     * @param key the key to test
     * @return true if the key was found, false otherwise
     */
    @Override
    public boolean containsKey(int key) {
        intKeyToPath(this,key,currentEntryPathForGetting_) ;
        return getValueAtPath(this,currentEntryPathForGetting_,firstDimension_)!=null ;
    }
  
    /**
     * Check there exists an element in the Object Array Map which equals the given value
     * @param value object to find
     * @return true if the element exists in the IArrayMap
     */
    @Override
    public boolean containsValue(Object value) {
        value = maskNull(value) ;
        // Walks the whole map using the shared iteration state, so calling this during another
        // iteration changes where that iteration continues.
        Entry<V> entry = getFirstEntry() ;
        while(entry!=null) {
            // Both sides are masked, so a null argument matches entries stored with a null value,
            // and equals is never called on null.
            if(maskNull(entry.value_).equals(value)) {
                return true ;
            }
            entry = getNextEntry() ;                     
        }
        return false ;
    }

    /**
     * A method to find the Entry corresponding to a particular keyname.
     */
    @Override
    public Entry<V> getEntry(int key) {
        // Writes into currentEntryPath_, the same cursor that getNextEntry advances, so a lookup
        // here during an iteration moves that iteration.
        intKeyToPath(this,key,currentEntryPath_) ;
        Object value = getValueAtPath(this,currentEntryPath_,firstDimension_) ;
        if(value!=null) {
            reusableEntry.key_ = key ;
            reusableEntry.value_ = (V) unmaskNull(value) ;
            return reusableEntry ;
        }
        return null ;
    }

    /**
     * Returns the FIRST Map entry in the IntToObjectArrayMap.
     */
    @Override
    public Entry<V> getFirstEntry() {
        if(size_<1) {
            return null ;
        }        
        // Records the modification count so that getNextEntry can detect a put, remove or clear
        // made during the traversal.
        currentModCount_ = modCount_ ;
        System.arraycopy(firstEntryPath_,0,currentEntryPath_,0,currentEntryPath_.length) ;
        reusableEntry.key_ = pathToIntKey(this,currentEntryPath_) ;
        reusableEntry.value_ = (V) unmaskNull(getValueAtPath(this,currentEntryPath_,firstDimension_)) ;
        return reusableEntry ;
    }
    
    
    /**
     * Returns the NEXT Map entry in the IntToObjectArrayMap.
     * If no more entries remain, it returns null.
     * If the IArrayMap is modified during the getting of entries
     * a ConcurrentModificationException is thrown. 
     */
    @Override
    public Entry<V> getNextEntry() {
        if(currentModCount_!=modCount_) {
            throw new ConcurrentModificationException() ;
        }
        // The cursor has reached the highest occupied path, so there are no more entries; the
        // shared entry's value is cleared as well.
        if(comparePaths(currentEntryPath_,lastEntryPath_)==0) {
            reusableEntry.value_ = null ;
            return null ;
        }
        // Moves the cursor forward to the next occupied slot and sets the key from the new cursor
        // position.
        reusableEntry.value_ = (V) unmaskNull(nextValueAlongPath(this,currentEntryPath_,firstDimension_)) ;
        reusableEntry.key_ = pathToIntKey(this,currentEntryPath_) ; 
        return reusableEntry ; 
    }
    
    /**
     * Get a read-only view of the values of the int to object map for traversal.
     * @return a view of the map values
     */
    @Override
    public Collection<V> values() {
        return new AbstractCollection<V>() {
            /**
             * Get an iterator over the map values
             * @return an iterator over existing map values
             */
            @Override
            public Iterator<V> iterator() {
                return new Iterator<V>() {
                    // All iterators created from this map share one cursor, so two traversals
                    // cannot run at the same time.
                    Entry<V> entry_ = getFirstEntry() ;
                    
                    /**
                     * Test if there are more values to iterate over
                     * @return true if the iterator has more values to return
                     */
                    @Override
                    public boolean hasNext() {
                        return entry_!=null ;
                    }

                    /**
                     * Get the next value.
                     * @return the next value in the iterator
                     */
                    @Override
                    public V next() {
                        V retVal = entry_.value_ ;
                        entry_ = getNextEntry() ;
                        return retVal ;
                   }

                   /**
                    * Removing values via the values view is not supported
                    * @throws UnsupportedOperationException
                    */
                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException() ;
                    }                 
                } ;
            }

            @Override
            public int size() {
                return IntToObjectArrayMap.this.size_ ;
            }            
        } ;
    }
     
    /**
     * Get an iterator over int keys in this map.  Keys cannot be
     * modified through any of the int key iterator methods.
     * @return an int key iterator
     */
    @Override
    public IIntIterator intKeyIterator() {
        return new IIntIterator() {
            Entry<V> entry_ = getFirstEntry() ;
            @Override
            public boolean hasNext() {
                return entry_!=null ;
            }            
            @Override
            public int next() {
                int retVal = entry_.key_ ;
                entry_ = getNextEntry() ;
                return retVal ;
            }
        } ;
    }
    
    /**
     * Get an array of all the keys in this map.
     * @return an array of keys
     */
    @Override
    public int[] intKeyArray() {
        int retVal[] = new int[size()] ;
        int place = 0 ;
        IIntIterator intKeyIterator = intKeyIterator() ;
        while(intKeyIterator.hasNext()) {
            retVal[place] = intKeyIterator.next() ;
            place ++ ;            
        }
        return retVal ; 
    }
    
    /**
     * Return the entry set of this map.
     * @return a read set of entries in the map, any modifications to these methods will result in 
     *         an unsupported operation exception
     */
    public Set<Entry<V>> entrySet() {
        return new AbstractSet<Entry<V>>() {
            /**
             * Get an iterator over this map's entry set.
             */
            @Override
            public Iterator<Entry<V>> iterator() {
                return new Iterator<Entry<V>>() {
                    // Copies each entry into a per-iterator holder so that advancing the shared
                    // cursor does not change the entry just returned; this holder is still reused
                    // on every call to next.
                    final Entry<V> returnValue_ = new Entry<V>() ; 
                    Entry<V> currentEntry_ = getFirstEntry() ; 
                    public boolean hasNext() {
                        return currentEntry_!=null ;
                    }
                    public Entry<V> next() {
                        returnValue_.key_ = currentEntry_.key_ ;
                        returnValue_.value_ = currentEntry_.value_ ;
                        currentEntry_ = getNextEntry() ;                        
                        return returnValue_ ;
                    }
                    public void remove() {
                        throw new UnsupportedOperationException() ;
                    }
                } ;
            }

            @Override
            public int size() {
                return IntToObjectArrayMap.this.size_ ;
            }            
        } ;
    }
    
    
    /**
     * Returns a string representation of the IArrayMap
     * 
     * @return a String representation of this ArrayMap
     */
    @Override
    public String toString() {        
        if (size_ == 0) {
            return "{}";
        }
        StringBuilder sb = new StringBuilder();
        for(Entry entry:entrySet()) {
            if(sb.length()>0) {
                sb.append(", ") ;
            }
            sb.append(entry) ;
        }
        sb.insert(0, "{").append("}") ;
        return sb.toString() ;
    }    
       
    /**
     * Follows the path down one dimension at a time and returns null as soon as a missing
     * intermediate array is met, without creating it.
     */
    private static Object getValueAtPath(ArrayMapBase arrayMapBase, int path[],Object array_[]) { 
        int i = 0 ;
        Object retVal = array_ ;
        for(int max=arrayMapBase.lastDimensionIndex_;i<max;i++) {
            Object next = ((Object [])retVal)[path[i]] ;  
            if(next==null) {
                return null ;
            }
            retVal = next ;
        }
        return ((Object [])retVal)[path[arrayMapBase.lastDimensionIndex_]] ;
    }
    
  
    private static Object getValueAtPathOrFillRest(ArrayMapBase arrayMapBase, int path[],Object array_[]) {
        int i = 0 ;
        Object retVal = array_ ;
        // When a subtree is missing, the lower path digits are set to the top index so that the
        // next increment carries over into the next subtree instead of stepping through every
        // empty slot.
        int endValue = arrayMapBase.dimensionSize_.size_-1 ;
        for(int max=arrayMapBase.lastDimensionIndex_;i<max;i++) {
            Object next = ((Object [])retVal)[path[i]] ;
            if(next==null) {
                Arrays.fill(path,i+1,path.length,endValue) ;
                return null ;
            }
            retVal = next ;
        }
        return ((Object [])retVal)[path[arrayMapBase.lastDimensionIndex_]] ;
    }
    
    private static Object getValueAtPathOrFillZero(ArrayMapBase arrayMapBase, int path[],Object array_[]) {
        int i = 0 ;
        Object retVal = array_ ;
        for(int max=arrayMapBase.lastDimensionIndex_;i<max;i++) {
            Object next = ((Object [])retVal)[path[i]] ;   
            if(next==null) {
                // Mirror of the fill-rest case: lower digits are set to 0 so that the next
                // decrement borrows into the previous subtree.
                Arrays.fill(path,i+1,path.length,0) ;
                return null ;
            }
            retVal = next ;                                    
        }
        return ((Object [])retVal)[path[arrayMapBase.lastDimensionIndex_]] ;
    }
    
    private static Object removeValueAtKey(ArrayMapBase arrayMapBase, int k, Object array_[], int path_[]) {
        Object retVal ;
        intKeyToPath(arrayMapBase,k,path_) ; 
        {
            int max=arrayMapBase.lastDimensionIndex_ ;
            int i = 0 ;
            for(;i<max;i++) {
                Object next = array_[path_[i]] ;
                if(next==null) {
                    return null ;
                }
                array_ = (Object [])next ;
            }
            
            int j = path_[i] ;
            retVal = array_[j] ;
            // Only the leaf slot is cleared; intermediate arrays stay allocated even after they
            // become empty.
            array_[j] = null;
        }
        return retVal ;
       
    }
    
    private static Object putValueAtKey(ArrayMapBase arrayMapBase, int key_, Object value, Object array_[], int path_[]) {
        Object retVal ;
        intKeyToPath(arrayMapBase,key_,path_) ;
        int i = 0 ;
        int max=arrayMapBase.lastDimensionIndex_ ;
        final ArrayMapDimensionSize dimensionSize = arrayMapBase.dimensionSize_ ;
        for(;i<max;i++) {
            final int next_i = path_[i] ;
            Object next = array_[next_i];
            if(next==null) {
                // Missing intermediate dimensions are created on demand, so a put always succeeds
                // in writing to a leaf slot.
                array_[next_i] = next = createDimension(dimensionSize) ;
            }
            
            array_ = (Object [])next ;
        }

        int j = path_[i] ;
        retVal = array_[j] ;
        array_[j] = value ;
        
        return retVal ;
    }    
    
    private static Object nextValueAlongPath(ArrayMapBase arrayMapBase, int path_[], Object array_[]) {
        Object retVal = null ;
        int size = arrayMapBase.dimensionSize_.size_ ;
        // The path is treated as a multi-digit number in base size; the loop ends when
        // incrementPath returns false, and if nothing is found the method returns null.
        while(incrementPath(path_,size)) {
            Object nextReturnValue = getValueAtPathOrFillRest(arrayMapBase,path_,array_) ;
            if(nextReturnValue!=null) {
                retVal = nextReturnValue ;
                break ;
            }
            
        }
        return retVal ;
    }
    
    private static Object previousValueAlongPath(ArrayMapBase arrayMapBase, int path_[], Object array_[]) {
        Object retVal = null ;
        int size = arrayMapBase.dimensionSize_.size_ ;
        while(decrementPath(path_,size)) {
            Object nextReturnValue = getValueAtPathOrFillZero(arrayMapBase,path_,array_) ;
            if(nextReturnValue!=null) {
                retVal = nextReturnValue ;
                break ;
            }
        }
        return retVal ;
    }

    private static Object maskNull(Object v) {
        return v!=null?v:NULL_SENTINEL ;
    }
    
    private static <V> V unmaskNull(Object v) {
        return v==NULL_SENTINEL?null:(V)v ;
    }
    
    /**
     * Map entry with a mutable value.
     * @param <V> the type of value held by the map
     */
    public static final class Entry<V> implements IIntToObjectMap.Entry<V>, Cloneable {
        int key_ ;
        V value_ ;
        
        @Override
        public int getKey() {
            return key_ ; 
        }

        @Override
        public V getValue() {
            return value_ ;
        } 
         
        @Override
        public String toString() {
            return "" + key_ + "=" + value_ ;
        }        
    }

}
