package com.zalrizo.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.ConcurrentModificationException;

/** Implementation of an ArrayList for the manipulation of primitive ints.
 */
public class IntArrayList implements Serializable, Cloneable
{
    /**
     * The fields are transient; writeObject and readObject write only the used slots plus the
     * capacity and the shared flag.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Only indices below size hold elements; slots from size up to the capacity are unused and may
     * still hold old values.
     */
    private transient int[] elements;

    private transient int size;

    /**
     * When true, clone() and toArray() may hand out this same backing array, so writes through
     * either side are seen by the other.
     */
    private transient boolean arrayShared;

    /**
     * Counts the number of structural modifications of this list.
     */
    private transient int modCount;

    /**
     * Shared empty list for callers that collect nothing; it must not be added to.
     */
    public static final IntArrayList EMPTY_LIST = new IntArrayList(0);

    // ======== Constructors ======== //

    // Creates an empty array with a default capacity of 10.
    public IntArrayList () { this(10); }

    /**
     * A capacity of 0 is allowed; the first add then grows the array to length 1.
     */
    public IntArrayList (int initialCapacity) { this(initialCapacity, false); }

    // Specifies whether the backing array is shared (arrayShared) by clones and toArray() or not.
    public IntArrayList (int initialCapacity, boolean arrayShared)
    {
        if (initialCapacity < 0) throw new IllegalArgumentException("Illegal Capacity: " + initialCapacity);

        this.elements = new int[initialCapacity];
        this.arrayShared = arrayShared;
    }

    /**
     * The capacity equals the length of arr, so the addAll call that follows does not grow the
     * array.
     */
    public IntArrayList (int[] arr)    
    {
    	this(arr.length);
    	this.addAll(arr);
    }

    // A merge sort that sorts an array of ints, using an IIntComparator.
    // 'src' and 'dest' must hold the same elements over indices [beginIndex, endIndex).
    // The sorted range is placed in 'dest'; the recursive calls swap the roles of the two arrays.
    // Falls back on insertion sort if the range has fewer than 7 elements.
    private static void mergeSort (int src[], int dest[], int beginIndex, int endIndex, IIntComparator c) {
        // See if we can get away with insertion sort which is faster for small ranges. 
        int rangeSize = endIndex - beginIndex; 
        // The insertion sort works on dest alone, which already holds the same elements as src in
        // this range.
        if (rangeSize < 7) { 
            // Sort in place in the destination. 
            for (int i = beginIndex; i < endIndex; i++) 
                for (int j = i; j > beginIndex && c.compare(dest[j - 1], dest[j]) > 0; j--) 
                    swap(dest, j, j - 1); 
            return; 
        } 

        // Time to do a merge sort. Split the range in half. Sort each in turn. 
        int midIndex = IntArrayList.midpoint(beginIndex, endIndex); 
        // The halves are sorted into src, using dest as scratch space, so the merge below reads
        // from src and writes into dest.
        mergeSort(dest, src, beginIndex, midIndex, c); // We make recursive calls which swap the roles of the arrays. 
        mergeSort(dest, src, midIndex, endIndex, c); 

        // If the two sorted halves are already in order, simply copy 'src' to 'dest'. 
        if (c.compare(src[midIndex - 1], src[midIndex]) <= 0) { 
            // When the last of the left half is no greater than the first of the right half, the
            // range is already ordered and a straight copy replaces the merge.
            System.arraycopy(src, beginIndex, dest, beginIndex, rangeSize); 
            return; 
        } 

        // Merge the two sorted halves of 'src' into 'dest'. 
        for (int i = beginIndex, firstLeftIndex = beginIndex, firstRightIndex = midIndex; i < endIndex; i++) { 
            // Using <= takes the left element on ties, which keeps the sort stable.
            if (firstRightIndex >= endIndex || (firstLeftIndex < midIndex && c.compare(src[firstLeftIndex], src[firstRightIndex]) <= 0)) 
                dest[i] = src[firstLeftIndex++]; 
            else 
                dest[i] = src[firstRightIndex++]; 
        } 
    } 

    /**
     * Only indices fromIndex to toIndex - 1 are sorted; the rest of array is untouched. The whole
     * array is cloned, so the scratch space equals the full array length, not the range.
     */
    public static void sort (int[] array, int fromIndex, int toIndex, IIntComparator c) {
        // Throws before any work if the range is reversed or falls outside the array.
        checkRangeBounds(array.length, fromIndex, toIndex); 
        // A clone of 'array' serves as the auxiliary source array; the result ends up in 'array'. 
        mergeSort(array.clone(), array, fromIndex, toIndex, c); 
    } 

    /**
     * An empty range (fromIndex == toIndex) passes; a reversed range throws
     * IllegalArgumentException, an index outside the array throws ArrayIndexOutOfBoundsException.
     */
    private static void checkRangeBounds(int arrayLength, int fromIndex, int toIndex) {
        if (fromIndex > toIndex) throw new IllegalArgumentException("fromIndex(" + fromIndex + ") > toIndex(" + toIndex + ")");
        if (fromIndex < 0) throw new ArrayIndexOutOfBoundsException(fromIndex);
        if (toIndex > arrayLength) throw new ArrayIndexOutOfBoundsException(toIndex);
    }
    
    // Swaps the elements at indices 'i' and 'j'. 
    private static final void swap (int[] x, int i, int j) {  
		int tmp=x[i];x[i]=x[j];x[j]=tmp; 
    } 

    /**
     * Trims the capacity of this <tt>ArrayList</tt> instance to be the
     * list's current size. An application can use this operation to minimize
     * the storage of an <tt>ArrayList</tt> instance.
     */
    public void trimToSize ()
    {
        // Counted as a structural change, so any open iterator fails on its next call.
        modCount++;
        int oldCapacity = elements.length;
        if (size < oldCapacity)
        {
            int[] oldArray = elements;
            // With size 0 this leaves a zero-length array; the next add grows it to 1.
            elements = new int[size];
            System.arraycopy(oldArray, 0, elements, 0, size);
        }
    }

    /**
     * Increases the capacity of this <tt>ArrayList</tt> instance, if necessary,
     * to ensure that it can hold at least the number of elements specified by
     * the minimum capacity argument.
     *
     * @param minCapacity the desired minimum capacity.
     */
    public void ensureCapacity (int minCapacity)
    {
        // Bumped even when the array does not grow, so every add counts as a structural change for
        // open iterators.
        modCount++;
        int oldCapacity = elements.length;
        if (minCapacity > oldCapacity)
        {
            int[] oldArray = elements;
            // The capacity grows by half plus one: for example 10 becomes 16, and 0 becomes 1. A
            // larger minCapacity wins.
            int newCapacity = (oldCapacity * 3) / 2 + 1;
            // Above Integer.MAX_VALUE / 3, oldCapacity * 3 overflows to a negative number, and
            // this check falls back to minCapacity.
            if (newCapacity < minCapacity)
                newCapacity = minCapacity;
            elements = new int[newCapacity];
            // Only the first size slots are copied; the rest stay zero.
            System.arraycopy(oldArray, 0, elements, 0, size);
        }
    }

/*---------------------------------------------Below mirrors ArrayList--------------------------------------------------------*/
    public int size () { return size; }

    public boolean isEmpty() { return size == 0; }

    public boolean contains (int d) { return (indexOf(d) >= 0); }

    /**
     * Scans from the front and returns the first match; gives -1 when d is absent or the list is
     * empty.
     */
    public int indexOf (int d) { 
    	for (int i = 0; i < size; i++) 
    		if (d == elements[i]) 
    			return i; 
    	return -1; 
    } 

    /**
     * Scans from the back, so with duplicates the highest matching index is returned.
     */
    public int lastIndexOf (int d) { 
    	for (int i = size - 1; i >= 0; i--)  
    		if (d == elements[i])  
    			return i; 
    	return -1; 
    } 

    @Override
    public Object clone() {
        try {
            // The shallow clone also copies arrayShared, so a clone of a shared list shares too.
            IntArrayList v = (IntArrayList) super.clone();
            if (arrayShared)
                v.elements = elements;
            else
            {
                // The copy is trimmed to size, so its capacity can be smaller than the original's.
                v.elements = new int[size];
                System.arraycopy(elements, 0, v.elements, 0, size);
            }
            // The clone starts its own modification count.
            v.modCount = 0;
            return v;
        } catch (CloneNotSupportedException e) {
            // this shouldn't happen, since we are Cloneable
            throw (InternalError)new InternalError(e.getMessage()).initCause(e);
        }
    }

    // Compares the specified Object with this IntArrayList for equality.
    // Returns true if and only if the specified Object is also a IntArrayList,
    // both Objects are of the same size, and all the corresponding pairs of elements
    // e1 and e2 from this and o, respectively, are equal using Int.compare.
    @Override
    public boolean equals(Object o) {
    	// instanceof also accepts subclasses, so a subclass instance can equal a plain
    	// IntArrayList holding the same values.
    	if (o == null) return false; 
    	if (this == o) return true; 
       	if (!(o instanceof IntArrayList)) return false; 
    	IntArrayList l = (IntArrayList) o; 
    	// Only the first size slots are compared; capacity and the shared flag are ignored.
    	boolean result = size == l.size; 
        if (result) 
        	for (int i = 0; i < size; i++) 
        		if (elements[i] != l.elements[i]) 
        			return false; 
        return result; 
     	
    } 

    /**
     * Equal lists hash alike because only the used slots count. For example [1, 2] gives (31 * 1 +
     * 1) * 31 + 2 = 994.
     */
    @Override
    public int hashCode() {
        int h = 1;
        for (int i = 0; i < size; i++)
            h = 31 * h + elements[i];
        return h;
    }

    public int[] toArray() {
    	final int[] result; 
    	// Returned only when the shared array is exactly full, so callers never see unused slots.
    	if (arrayShared && elements.length == size) {
    		// A shared array that is exactly full is returned as is.
    		result = elements; 
    	} 
    	else { 
    		// This copy is separate, so writes to the returned array never reach the list.
    		result = new int[size]; 
    		System.arraycopy(elements, 0, result, 0, size); 
    	}
        return result; 
    } 

    // Returns the elements of this list packed into the specified array.
    // If the array is too small to contain them, a new one of the list's size is used.
    public int[] toArray(int[] a) { 
    	if (a.length < size) {
    		a = new int[size]; 
    	} 
    	// If a is longer than size, the slots past size are left unchanged.
    	System.arraycopy(elements, 0, a, 0, size); 
    	return a; 
    }

    // Returns the element at the specified position in this list.
    // @throws IndexOutOfBoundsException if the index is out of range (index < 0 || index >= size())
    public int get(int index) {
        checkIndex(index);
        return elements[index]; 
    } 

    /**
     * set does not bump modCount, so open iterators keep running and see the new value.
     */
    public int set(int index, int element) {
        checkIndex(index);

        int oldValue = elements[index];
        elements[index] = element;
        return oldValue;
    }

    /**
     * ensureCapacity bumps modCount, so each add makes open iterators fail on their next call.
     */
    public boolean add(int element) {
        ensureCapacity(size + 1);
        elements[size++] = element;
        return true;
    }
    
    // Add multiple elements to the list after ensuring there's enough capacity. 
    public void addAll(int[] elems){ 
	    // modCount is bumped through ensureCapacity, so a bulk add also invalidates iterators.
	    ensureCapacity(this.size + elems.length); 
	    // The values of elems are copied, so later changes to elems do not affect the list. An
	    // empty elems still bumps modCount.
	    System.arraycopy(elems, 0, this.elements, this.size, elems.length); 
	    this.size += elems.length; 
    } 

    public void add(int index, int element) {
        // index may equal size, which appends, but unlike get and set it may not exceed it.
        if (index > size || index < 0) throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);

        ensureCapacity(size + 1);
        // Elements from index onward move one slot right; index == size appends.
        System.arraycopy(elements, index, elements, index + 1, size - index);
        elements[index] = element;
        size++;
    }

    public int remove(int index)
    {
        // The index is checked before modCount changes, so a failed remove leaves open iterators
        // usable.
        checkIndex(index);
        modCount++;
        int oldValue = elements[index];

        // Elements after index move one slot left; removing the last element moves nothing. The
        // freed last slot keeps its value but lies past size.
        int numMoved = size - index - 1;
        if (numMoved > 0)
            System.arraycopy(elements, index+1, elements, index, numMoved);
        size--;

        return oldValue;
    }

    // Removes a int from the IntArrayList, if it is present.
    // This method does the equivalent of indexOf then remove
    public void removeValue(int v) { 
    	// Only the first occurrence is removed; later duplicates stay in the list.
    	int i = indexOf(v); 
    	if (i != -1) { 
    		remove(i); 
    	} 
    } 

    /**
     * Sorts this list in-place into ascending order.
     */
    public void sort() { 
        // Only the first size slots are sorted, in natural ascending order. Unlike add, this does
        // not bump modCount.
        java.util.Arrays.sort(elements, 0, size); 
    } 
    
    /**
     * Sorts, using the specified comparison routine, and then modifies the order
     * of this list in-place so that for all pairs of elements 'i' and 'j', such that
     * 'i' comes before 'j',  'this.get(i)' is less than 'this.get(j)' based on the
     * comparison routine. A null comparison routine uses the natural order.
     */
    public void sort (IIntComparator c) { 
        // The non-null branch calls the static range sort, which uses the merge sort above and is
        // stable.
        if(c==null) sort(); 
        else   	    sort(this.elements, 0, this.size, c);    	    
    } 

    // Searches the list for the specified value using the binary
    // search algorithm. The list must be sorted into ascending order prior to
    // making this call. If it is not sorted, the results are undefined.
    // If the list contains multiple elements with the specified value, there
    // is no guarantee which one will be found.
    // @return index of the search key, if it is contained in the list; otherwise,
    // (-(insertion point) - 1). The insertion point is defined as the point
    // at which the key would be inserted into the list: the index of the first
    // element greater than the key, or size() if all elements in the list are less
    // than the specified key. 
    public int binarySearch(int key) { 
    	return Arrays.binarySearch(elements, 0, size, key); 
    } 

    /**
     * The list must already be sorted by the same comparator c; the result follows the -(insertion
     * point) - 1 rule.
     */
    public int binarySearch(int key, IIntComparator c) 
    { 
        if(c==null) return binarySearch(key); 

        // The same search as Arrays.binarySearch, but ordered by c rather than by value.
        int low=0; 
        int high=size-1; 
        while(low<=high) { 
        	int mid = midpoint(low, high); 
        	int midValue = elements[mid]; 
        	int cmp = c.compare(midValue, key); 
        	if (cmp<0)      low = mid + 1; 
        	else if (cmp>0) high = mid - 1; 
        	else return mid; 
        } 
        // low is the insertion point here; a key after every element gives -(size + 1).
        return -(low + 1); 
    } 

    /**
     * Tells whether the two lists have an element in common. This list must be sorted; the other
     * one is walked alongside when otherSorted is true and searched element by element otherwise.
     */
    public boolean haveNotEmptyIntersection(IntArrayList other, boolean otherSorted) {
        // Walks both ascending lists together, advancing the side with the smaller value and
        // stopping at the first shared one. Either list being empty gives false.
        if (otherSorted) {
            int i = 0, j = 0;
            while (i < size && j < other.size) {
                if (elements[i] < other.elements[j]) i++;
                else if (elements[i] > other.elements[j]) j++;
                else return true;
            }
            return false;
        }
        // Each element of other is searched for in this list by natural order, which is why this
        // list must be sorted ascending.
        for (int j = 0; j < other.size; j++)
            if (binarySearch(other.elements[j]) >= 0)
                return true;
        return false;
    }

    /**
     * Tells whether every element of the other list is in this one. This list must be sorted;
     * otherSorted has the same meaning as in haveNotEmptyIntersection.
     */
    public boolean contains(IntArrayList other, boolean otherSorted) {
        // i only moves forward, so both lists must be ascending. Duplicates in other may all match
        // one element here, e.g. [2, 2] is contained in [2].
        if (otherSorted) {
            int i = 0;
            for (int j = 0; j < other.size; j++) {
                while (i < size && elements[i] < other.elements[j]) i++;
                if (i == size || elements[i] != other.elements[j]) return false;
            }
            return true;
        }
        // An empty other list gives true in both branches.
        for (int j = 0; j < other.size; j++)
            if (binarySearch(other.elements[j]) < 0)
                return false;
        return true;
    }

    public void clear() {
        modCount++;
        // The old values stay in the array but are hidden by size.
        size = 0;
    }

    public IIntIterator iterator() {
        return this.new IntIterator();
    }

    /**
     * An Iterator optimized for IntArrayList instances.
     */
    protected class IntIterator implements IIntIterator
    {
        int indexOfNext_;
        int expectedModCount_;

        public IntIterator ()
        {
            // next() fails once modCount moves away from this snapshot.
            this.expectedModCount_ = IntArrayList.this.modCount;
        }
        @Override
        public boolean hasNext()
        {
            // hasNext does not check modCount, so only next() reports concurrent changes.
            return this.indexOfNext_ < IntArrayList.this.size;
        }
        @Override
        public int next()
        {
            if (this.expectedModCount_ == IntArrayList.this.modCount)
                return IntArrayList.this.elements[this.indexOfNext_++];
            throw new ConcurrentModificationException();
        }
    }

    /**
     * Returns a string summary of the contents of this ArrayList.
     */
    @Override
    public String toString() {
        if(size <= 0) return "IntArrayList [empty]"; 

        // For [1, 2] this builds "IntArrayList [1, 2]".
        StringBuilder buf = new StringBuilder("IntArrayList"); 
    	buf.append(" [");
        for (int i = 0; i < size; i++)
        {
        	buf.append(elements[i]);
            buf.append(", ");
        }
        // Removes the trailing ", "; this is reached only when size > 0, so at least one separator
        // exists.
        buf.setLength(buf.length()-2);  // Delete last ", ".
        buf.append("]");
        return buf.toString();
    }

    // --------------------------------private functions------------------------------

    // Returns the average of two ints using bit operations. 
    private static int midpoint (int begin, int end)  {
        // The unsigned shift keeps the result correct even when begin + end overflows int.
        return (begin + end) >>> 1; 
    } 

    // Checks that the index is in the range of existing elements.
    private void checkIndex(int index)
    {
        if (index >= size || index < 0)
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
    }

    /**
     * Save the state of the <tt>ArrayList</tt> instance to a stream (that
     * is, serialize it).
     *
     * @serialData The length of the array backing the <tt>ArrayList</tt>
     *             instance is emitted (int), followed by the size (int), all of its
     *             elements (each a <tt>int</tt>) in the proper order and the
     *             shared flag (boolean).
     */
    private synchronized void writeObject(ObjectOutputStream s) throws IOException {
        // Write out any hidden stuff
        s.defaultWriteObject();

        // Write out array length
        s.writeInt(elements.length);

        // Write out all elements in the proper order.
        s.writeInt(size);
        // Only size values are written, but the capacity written before them lets readObject
        // restore the same array length.
        for (int i = 0; i < size; i++)
            s.writeInt(elements[i]);
        s.writeBoolean(arrayShared);
    }

    /**
     * Reconstitute the <tt>ArrayList</tt> instance from a stream (that is,
     * deserialize it).
     */
    private synchronized void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        // Read in any hidden stuff
        s.defaultReadObject();

        // A stream holding a size larger than the capacity would throw while filling the array.
        modCount = 0;

        // Read in array length and allocate array
        elements = new int[s.readInt()];

        // Read in all elements in the proper order.
        size = s.readInt();
        for (int i = 0; i < size; i++)
            elements[i] = s.readInt();
        
        // Read last, matching the order in which writeObject wrote the fields.
        arrayShared = s.readBoolean();
    }

    // An interface for comparing two ints. Used for sorting and binary search.
    public interface IIntComparator
    {
        /**
         * Negative, zero or positive as int1 comes before, equals or comes after int2. A list
         * searched with a comparator must have been sorted by the same one.
         */
        public int compare(int int1, int int2);
    }

	// Is a sorted internal list. 
	public boolean isSorted() {
		// A shared clone would share the array, so the clone is given its own copy before the sort
		// below.
		IntArrayList sortedVector = (IntArrayList) this.clone(); 
		sortedVector.elements = Arrays.copyOf(elements, size); 
		sortedVector.sort(); 
		// equals compares values only, so the list counts as sorted exactly when sorting it
		// changes nothing.
		return this.equals(sortedVector); 
	} 
	
	// Is a sorted internal list, based on the given comparison routine. 
		public boolean isSorted(IIntComparator item) {
			// A null item sorts by natural order, as sort(IIntComparator) does.
			IntArrayList sortedVector = (IntArrayList) this.clone(); 
			sortedVector.elements = Arrays.copyOf(elements, size); 
			sortedVector.sort(item); 
			return this.equals(sortedVector); 
		} 

	
}
