package com.zalrizo.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Random;

/** Implementation of an ArrayList for the manipulation of primitive doubles.
 */
public class DoubleArrayList implements Serializable, Cloneable
{
    /**
     * The fields are transient; writeObject and readObject write only the used slots plus the
     * capacity and the shared flag.
     */
    private static final long serialVersionUID = 1L;

    private transient double[] elements;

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

    // ======== Constructors ======== //

    // Creates an empty array with a default capacity of 10.
    public DoubleArrayList () { this(10); }

    public DoubleArrayList (int initialCapacity) { this(initialCapacity, false); }

    // Specifies whether the backing array is shared (arrayShared) by clones and toArray() or not.
    public DoubleArrayList (int initialCapacity, boolean arrayShared)
    {
        if (initialCapacity < 0) throw new IllegalArgumentException("Illegal Capacity: " + initialCapacity);

        this.elements = new double[initialCapacity];
        this.arrayShared = arrayShared;
    }

    /**
     * The capacity equals the length of arr, so the addAll call that follows does not grow the
     * array.
     */
    public DoubleArrayList (double[] arr)    
    {
    	this(arr.length);
    	this.addAll(arr);
    }

    // A merge sort that sorts an array of doubles, using an IDoubleComparator.
    // 'src' and 'dest' must hold the same elements over indices [beginIndex, endIndex).
    // The sorted range is placed in 'dest'; the recursive calls swap the roles of the two arrays.
    // Falls back on insertion sort if the range has fewer than 7 elements.
    private static void mergeSort (double src[], double dest[], int beginIndex, int endIndex, IDoubleComparator c) {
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
        int midIndex = DoubleArrayList.midpoint(beginIndex, endIndex); 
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

    public static void sort (double[] array, int fromIndex, int toIndex, IDoubleComparator c) {
        // Throws before any work if the range is reversed or falls outside the array.
        checkRangeBounds(array.length, fromIndex, toIndex); 
        // A clone of 'array' serves as the auxiliary source array; the result ends up in 'array'. 
        mergeSort(array.clone(), array, fromIndex, toIndex, c); 
    } 

    private static void checkRangeBounds(int arrayLength, int fromIndex, int toIndex) {
        if (fromIndex > toIndex) throw new IllegalArgumentException("fromIndex(" + fromIndex + ") > toIndex(" + toIndex + ")");
        if (fromIndex < 0) throw new ArrayIndexOutOfBoundsException(fromIndex);
        if (toIndex > arrayLength) throw new ArrayIndexOutOfBoundsException(toIndex);
    }
    
    // Swaps the elements at indices 'i' and 'j'. 
    private static final void swap (double[] x, int i, int j) {  
		double tmp=x[i];x[i]=x[j];x[j]=tmp; 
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
            double[] oldArray = elements;
            elements = new double[size];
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
        modCount++;
        int oldCapacity = elements.length;
        if (minCapacity > oldCapacity)
        {
            double[] oldArray = elements;
            // The capacity grows by half plus one: for example 10 becomes 16, and 0 becomes 1. A
            // larger minCapacity wins.
            int newCapacity = (oldCapacity * 3) / 2 + 1;
            if (newCapacity < minCapacity)
                newCapacity = minCapacity;
            elements = new double[newCapacity];
            // Only the first size slots are copied; the rest stay zero.
            System.arraycopy(oldArray, 0, elements, 0, size);
        }
    }

/*---------------------------------------------Below mirrors ArrayList--------------------------------------------------------*/
    public int size () { return size; }

    public boolean isEmpty() { return size == 0; }

    public boolean contains (double d) { return (indexOf(d) >= 0); }

    /**
     * Double.compare treats NaN as equal to NaN and tells -0.0 apart from 0.0, unlike ==.
     */
    public int indexOf (double d) { 
    	for (int i = 0; i < size; i++) 
    		if (Double.compare(d, elements[i]) == 0) 
    			return i; 
    	return -1; 
    } 

    public int lastIndexOf (double d) { 
    	for (int i = size - 1; i >= 0; i--)  
    		if (Double.compare(d, elements[i]) == 0)  
    			return i; 
    	return -1; 
    } 

    @Override
    public Object clone() {
        try {
            // The shallow clone also copies arrayShared, so a clone of a shared list shares too.
            DoubleArrayList v = (DoubleArrayList) super.clone();
            if (arrayShared)
                v.elements = elements;
            else
            {
                // The copy is trimmed to size, so its capacity can be smaller than the original's.
                v.elements = new double[size];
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

    // Compares the specified Object with this DoubleArrayList for equality.
    // Returns true if and only if the specified Object is also a DoubleArrayList,
    // both Objects are of the same size, and all the corresponding pairs of elements
    // e1 and e2 from this and o, respectively, are equal using Double.compare.
    @Override
    public boolean equals(Object o) {
    	if (o == null) return false; 
    	if (this == o) return true; 
       	if (!(o instanceof DoubleArrayList)) return false; 
    	DoubleArrayList l = (DoubleArrayList) o; 
    	// Only the first size slots are compared; capacity and the shared flag are ignored.
    	boolean result = size == l.size; 
        if (result) 
        	for (int i = 0; i < size; i++) 
        		if (Double.compare(elements[i], l.elements[i]) != 0) 
        			return false; 
        return result; 
     	
    } 

    // Hashes the first size elements by their bits, consistent with equals.
    @Override
    public int hashCode() {
        int h = 1;
        for (int i = 0; i < size; i++)
            h = 31 * h + Double.hashCode(elements[i]);
        return h;
    }

    public double[] toArray() {
    	final double[] result; 
    	// Returned only when the shared array is exactly full, so callers never see unused slots.
    	if (arrayShared && elements.length == size) {
    		// A shared array that is exactly full is returned as is.
    		result = elements; 
    	} 
    	else { 
    		result = new double[size]; 
    		System.arraycopy(elements, 0, result, 0, size); 
    	}
        return result; 
    } 

    // Returns the elements of this list packed into the specified array.
    // If the array is too small to contain them, a new one of the list's size is used.
    public double[] toArray(double[] a) { 
    	if (a.length < size) {
    		a = new double[size]; 
    	} 
    	// If a is longer than size, the slots past size are left unchanged.
    	System.arraycopy(elements, 0, a, 0, size); 
    	return a; 
    }

    // Returns the element at the specified position in this list.
    // @throws IndexOutOfBoundsException if the index is out of range (index < 0 || index >= size())
    public double get(int index) {
        checkIndex(index);
        return elements[index]; 
    } 

    /**
     * set does not bump modCount, so open iterators keep running and see the new value.
     */
    public double set(int index, double element) {
        checkIndex(index);

        double oldValue = elements[index];
        elements[index] = element;
        return oldValue;
    }

    public boolean add(double element) {
        ensureCapacity(size + 1);
        elements[size++] = element;
        return true;
    }
    
    // Add multiple elements to the list after ensuring there's enough capacity. 
    public void addAll(double[] elems){ 
	    // modCount is bumped through ensureCapacity, so a bulk add also invalidates iterators.
	    ensureCapacity(this.size + elems.length); 
	    System.arraycopy(elems, 0, this.elements, this.size, elems.length); 
	    this.size += elems.length; 
    } 

    public void add(int index, double element) {
        if (index > size || index < 0) throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);

        ensureCapacity(size + 1);
        // Elements from index onward move one slot right; index == size appends.
        System.arraycopy(elements, index, elements, index + 1, size - index);
        elements[index] = element;
        size++;
    }

    public double remove(int index)
    {
        checkIndex(index);
        modCount++;
        double oldValue = elements[index];

        int numMoved = size - index - 1;
        if (numMoved > 0)
            System.arraycopy(elements, index+1, elements, index, numMoved);
        size--;

        return oldValue;
    }

    // Removes a double from the DoubleArrayList, if it is present.
    // This method does the equivalent of indexOf then remove
    public void removeValue(double ds) { 
    	int i = indexOf(ds); 
    	if (i != -1) { 
    		remove(i); 
    	} 
    } 

    /**
     * Sorts this list in-place into ascending order.
     */
    public void sort() { 
        // Uses the natural double order, with NaN last and -0.0 before 0.0.
        java.util.Arrays.sort(elements, 0, size); 
    } 
    
    /**
     * Sorts, using the specified comparison routine, and then modifies the order
     * of this list in-place so that for all pairs of elements 'i' and 'j', such that
     * 'i' comes before 'j',  'this.get(i)' is less than 'this.get(j)' based on the
     * comparison routine. A null comparison routine uses the natural order.
     */
    public void sort (IDoubleComparator c) { 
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
    public int binarySearch(double key) { 
    	return Arrays.binarySearch(elements, 0, size, key); 
    } 

    /**
     * The list must already be sorted by the same comparator c; the result follows the -(insertion
     * point) - 1 rule.
     */
    public int binarySearch(double key, IDoubleComparator c) 
    { 
        if(c==null) return binarySearch(key); 

        int low=0; 
        int high=size-1; 
        while(low<=high) { 
        	int mid = midpoint(low, high); 
        	double midValue = elements[mid]; 
        	int cmp = c.compare(midValue, key); 
        	if (cmp<0)      low = mid + 1; 
        	else if (cmp>0) high = mid - 1; 
        	else return mid; 
        } 
        return -(low + 1); 
    } 

    public void clear() {
        modCount++;
        // The old values stay in the array but are hidden by size.
        size = 0;
    }

    public IDoubleIterator iterator() {
        return this.new DoubleIterator();
    }

    /**
     * An Iterator optimized for DoubleArrayList instances.
     */
    protected class DoubleIterator implements IDoubleIterator
    {
        int indexOfNext_;
        int expectedModCount_;

        public DoubleIterator ()
        {
            this.expectedModCount_ = DoubleArrayList.this.modCount;
        }
        @Override
        public boolean hasNext()
        {
            // hasNext does not check modCount, so only next() reports concurrent changes.
            return this.indexOfNext_ < DoubleArrayList.this.size;
        }
        @Override
        public double next()
        {
            if (this.expectedModCount_ == DoubleArrayList.this.modCount)
                return DoubleArrayList.this.elements[this.indexOfNext_++];
            throw new ConcurrentModificationException();
        }
    }

    /**
     * Returns a string summary of the contents of this ArrayList.
     */
    @Override
    public String toString() {
        if(size <= 0) return "DoubleArrayList [empty]"; 

        StringBuilder buf = new StringBuilder("DoubleArrayList"); 
    	buf.append(" [");
        for (int i = 0; i < size; i++)
        {
        	StringConvertUtilityFunctions.appendDouble(buf, elements[i]);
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
     *             elements (each a <tt>double</tt>) in the proper order and the
     *             shared flag (boolean).
     */
    private synchronized void writeObject(ObjectOutputStream s) throws IOException {
        // Write out any hidden stuff
        s.defaultWriteObject();

        // Write out array length
        s.writeInt(elements.length);

        // Write out all elements in the proper order.
        s.writeInt(size);
        for (int i = 0; i < size; i++)
            s.writeDouble(elements[i]);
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
        elements = new double[s.readInt()];

        // Read in all elements in the proper order.
        size = s.readInt();
        for (int i = 0; i < size; i++)
            elements[i] = s.readDouble();
        
        arrayShared = s.readBoolean();
    }

    // An interface for comparing two doubles. Used for sorting and binary search.
    public interface IDoubleComparator
    {
        public int compare(double double1, double num);
    }

	// Times sorting boxed ArrayLists against sorting DoubleArrayLists of the given size.
	private static void runBenchmark(int size) 
	{
		System.out.println("\n\n---------------------------size: " + size + "----------------------"); 
		long startTime = System.currentTimeMillis(); 
		Random lor = new Random(); 
		ArrayList<Double> jaldl = new ArrayList<Double>(); 
		ArrayList<Double> jali = new ArrayList<Double>(size); 
		int rawRand; 
		for(int i=0; i<size; i++) {
			rawRand = lor.nextInt(); 
			jaldl.add(new Double(rawRand)); 
			jali.add(new Double(rawRand)); 
		}
		Collections.sort(jaldl); 
		Collections.sort(jali); 
		System.out.println("ArrayList: " + (System.currentTimeMillis() - startTime)); 
		
		startTime = System.currentTimeMillis(); 
		DoubleArrayList doubleArrayList = new DoubleArrayList();  
		DoubleArrayList doubleArrayListWithCapacity = new DoubleArrayList(size);  
		double rand; 
		for(int i=0; i<size; i++) {
			rand = lor.nextDouble(); 
			doubleArrayList.add(rand); 
			doubleArrayListWithCapacity.add(rand); 
		}
		doubleArrayList.sort(); 
		doubleArrayListWithCapacity.sort(); 
		System.out.println("DoubleArrayList: " + (System.currentTimeMillis() - startTime)); 
		System.out.println(" =======================================================================");
    } 

	// Is a sorted internal list. 
	public boolean isSorted() {
		// A shared clone would share the array, so an unshared copy is sorted instead and this
		// list is left untouched.
		DoubleArrayList sortedVector = new DoubleArrayList(Arrays.copyOf(elements, size)); 
		sortedVector.sort(); 
		return this.equals(sortedVector); 
	} 
	
	// Is a sorted internal list, based on the given comparison routine. 
		public boolean isSorted(IDoubleComparator item) {
			DoubleArrayList sortedVector = new DoubleArrayList(Arrays.copyOf(elements, size)); 
			sortedVector.sort(item); 
			return this.equals(sortedVector); 
		} 

	
	// Ignores NaN and finds maximum of the list. 
	// Returns Double.NaN if list is composed only of NaN entries or is empty. 
	public double max() { 
		double maxSoFar = Double.NaN; 
		double entry; 
		for(int i=0; i<size; i++) { 
			entry = elements[i]; 
			// A NaN start value is replaced by the first entry, and NaN entries never win a
			// comparison. If the first entry is NaN, the next one replaces it.
			if(Double.isNaN(maxSoFar) || (!Double.isNaN(entry) && maxSoFar < entry)) { 
				maxSoFar = entry; 
			} 
		} 
		return maxSoFar; 
	} 

	// Ignores NaN and finds minimum of the list. 
	// Returns Double.NaN if list is composed only of NaN entries or is empty. 
	public double min() { 
		double minSoFar = Double.NaN; 
		double entry; 
		for(int i=0; i<size; i++) { 
			entry = elements[i]; 
			if(Double.isNaN(minSoFar) || (!Double.isNaN(entry) && minSoFar > entry)) { 
				minSoFar = entry; 
			} 
		} 
		return minSoFar; 
	} 
	
    // For benchmarking tests
    public static void main(String[] args) 
    {
    	runBenchmark(1000); 
    	runBenchmark(10000); 
    	runBenchmark(100000); 
    } 
}
