package com.zalrizo.collections.set;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.GlobalVariableRegistry;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.AbstractHashMap;

import java.util.Arrays;

/**
 * Set of distinct values.
 */
public class ObjectSet<T> {

	/**
	 * Bucket count is capacity * 4/3, truncated: a capacity of 12 gives 16 buckets.
	 */
	private static final double LOAD_FACTOR = 4.0/3;
	
	private static boolean dumpStackOnResize;

    static {
    	// Uses the AbstractHashMap variable name, so one switch controls the stack dump for maps
    	// and sets.
    	final String parameter = AbstractHashMap.class.getName() + ".dumpStackOnResize";
    	GlobalVariableRegistry.getInstance().addListener(parameter, new GlobalVariableRegistry.IGlobalVariableListener() {
			
			@Override
			public void onEvent(GlobalVariableRegistry.GlobalVariableEvent event) {
				if (!parameter.equals(event.getName())) {
					return;
				}
				dumpStackOnResize = Boolean.parseBoolean(event.getValue());
				GlobalSystem.getLogFacility().info()
				.write("GlobalVariable '" + parameter + "' is set to " + dumpStackOnResize);
			}
		});
    }
    
	//
	// Data section
	//
	private int[] buckets;
	/**
	 * Holds two kinds of link: the next entry in the same bucket for live entries, and the next
	 * free slot for removed entries. -1 ends either list.
	 */
	private int[] next;
	
	// Links nodes for next available pair 
	// in order to avoid searching for them sequentially.
	private int freeHead;
	
	private int nextUnusedEntry;
	private int size;
		
	@SuppressWarnings("unchecked")
	private T[] elements;
	
	/**
	 * Single shared iteration cursor. Only one iteration per set can run at a time.
	 */
	private int iterBucket;
	private int iterEntry;
		
	/**
	 * Constructs lists of pairs with given initial capacity. 
	 * 
	 * @param capacity
	 */
	public ObjectSet(int capacity) {
		buckets = new int[Math.max(1, (int)(capacity*LOAD_FACTOR))];
		Arrays.fill(buckets, -1);
		
		next = new int[capacity];
		nextUnusedEntry = 0;
		freeHead = -1;
		
		@SuppressWarnings("unchecked")
		T[] tmp = (T[])new Object[capacity];
		elements = tmp;
	}
	
	/**
	 * Interns element.
	 * 
	 * @param element
	 * @return undex of entry in this list.
	 */
	public final int intern(T element) {
		// Recomputed after growAndRehash, because the bucket count changes when the set grows.
		int bucket = bucketIndex(element);
		
		// Try to find an element with the same key.
		for (int i = buckets[bucket]; i != -1; i = next[i]) {
			// Elements are compared with UtilityFunctions.eq, so matching uses that function and
			// is not limited to reference identity.
			if (UtilityFunctions.eq(element, elements[i])) {
				return i;
			}
		}
		
		// The set grows only when every slot is live, so freed slots are reused first.
		if (size == next.length) {
			growAndRehash();
			bucket = bucketIndex(element);
		}
		
		int index;
		if (freeHead != -1) {
			index = freeHead;
			freeHead = next[freeHead];
		} else {
			index = nextUnusedEntry++;
		}
		
		// The new entry is pushed at the head of its bucket chain.
		next[index] = buckets[bucket];
		buckets[bucket] = index;
					
		elements[index] = element;
		
		size++;
		
		return index;
	}
	
	/**
	 * Adds element to set.
	 * 
	 * @param element
	 */
	public final void add(T element) {
		intern(element);		
	}
	
	/**
	 * @return true if there is such an element in the set.
	 */
	public final boolean contains(T element) {
		return getEntry(element) != -1;
	}

	/**
	 * Retrieves an entry of given element.
	 * 
	 * @return index of entry that could be used later.
	 */
	public final int getEntry(T element) {
		int bucket = bucketIndex(element);
		
		// Try to find an element with the same key.
		for (int i = buckets[bucket]; i != -1; i = next[i]) {
			if (UtilityFunctions.eq(element, elements[i])) {
				return i;
			}
		}
			
		return -1;
	}
	
	/**
	 * Paint getter that doesn't need anything else.
	 * 
	 * @param i
	 * @return
	 */
	public final T getKeyByEntry(int i) {
		return elements[i];
	}
	
	/**
	 * Removes an entry with given key.
	 * 
	 * @param key
	 * @return index of removed element.
	 */
	public final int remove(T key) {
		int bucket = bucketIndex(key);

		// Try to find an element with the same key.
		for (int i = buckets[bucket]; i != -1; i = next[i]) {
			if (UtilityFunctions.eq(key, elements[i])) {
				unlinkEntry(bucket, i);				
				return i;
			}
		}
				
		return -1;
	}
		
	private int hash(T key) {
		// A null element hashes to bucket 0.
		return key == null ? 0 : key.hashCode(); 
	}
	
	private String formatEntry(final int i) {
		return String.format("%s", elements[i].toString());
	}
	
	/**
	 * Resets internal data structures.
	 */
	public final void clear() {
		// The element references are not cleared, so earlier elements stay reachable until their
		// slots are reused.
		Arrays.fill(buckets, -1);
		freeHead = -1;
		nextUnusedEntry = 0;
		size = 0;
	}
			
	private int bucketIndex(final T key) {
		// Masking the sign bit keeps the index non-negative even when hashCode is negative.
		return (hash(key) & Integer.MAX_VALUE) % buckets.length;
	}
	
	/**
	 * @return number of pair elements.
	 */
	public final int size() {
		return size;
	}
		
	/**
	 * Removes entry by index.
	 * 
	 * @param i
	 */
	public final void removeByEntry(int i) {
		int bucket = bucketIndex(elements[i]);
		unlinkEntry(bucket, i);
	}
	
	private void unlinkEntry(int bucket, int i) {
		// In case someone removes element under iteration.
		if (iterEntry == i) {
			nextEntry();
		}
		// Unlinking and adding to free list.
		if (buckets[bucket] != i) {
			int chain = buckets[bucket];
			int nxt = next[chain];
			while (nxt != -1) {
				if (nxt == i) {
					next[chain] = next[i];
					break;
				} else {
					chain = nxt;
					nxt = next[chain];
				}
			}
		} else {
			buckets[bucket] = next[i];
		}
		// The removed slot becomes the head of the free list, linked through next.
		next[i] = freeHead;
		freeHead = i;
		size--;
	}

	/**
	 * Increases size of internal arrays and rehashes values 
	 * in order to keep bucket size reasonable.
	 */
	protected void growAndRehash() {
		int newCapacity = Math.max(1, next.length*2);
		
		int[] old = buckets;
		this.buckets = new int[(int)(newCapacity*LOAD_FACTOR)];
		Arrays.fill(this.buckets, -1);
		
		int[] newNext = new int[newCapacity];
		
		for (int bucket : old) {
			int i = bucket;
			while (i != -1) {
				// Entry indices are kept across the resize, so indices returned by intern stay
				// valid.
				int newBucket = bucketIndex(elements[i]);
				newNext[i] = buckets[newBucket];
				buckets[newBucket] = i;
				
				i = next[i];
			}
		}
		
		// The free list was linked through the old next array. It is empty here, because growth
		// happens only when every slot is live.
		this.next = newNext;
		this.elements = Arrays.copyOf(elements, newCapacity);
		onCapacityChange(newCapacity);

		if (dumpStackOnResize) {
            Thread.dumpStack();
		}
	}
	
	/**
	 * Hook for subclasses to resize their own per-entry arrays.
	 */
	protected void onCapacityChange(int newCapacity) {}

	public void dump() {
		System.out.println("Dump: ");
		System.out.println(" Capacity: " + next.length);
		System.out.println(" Size: " + size());
		System.out.println(" Elements (bucket/entry/key):");
		
		int maxChainLength = 0;
		for (int bucket = 0; bucket < buckets.length; ++bucket) {
			int chainLength = 0;
			int entry = buckets[bucket];
			while (entry != -1) {
				if (maxChainLength < ++chainLength) {
					maxChainLength = chainLength;
				}
				System.out.format("  %d\t%d\t%s%n", bucket, entry, formatEntry(entry));
				entry = next[entry];
			}
		}
		System.out.println(" Longest list chain:" + maxChainLength);
		
		System.out.print(" Chined free entries: ");
		int freeEntry = freeHead;
		while (freeEntry != -1) {
			System.out.format("%s%d", freeEntry == freeHead ? "" : ", ", freeEntry);
			freeEntry = next[freeEntry];
		}
		System.out.println();
		
		System.out.println(" Next unused entry: " + nextUnusedEntry);		
	}

	/**
	 * The scan finds the first non-empty bucket and then delegates to nextEntry, so both calls
	 * share the same advance logic.
	 */
	public int firstEntry() {
		if (size != 0) {
			for (iterBucket = 0; iterBucket < buckets.length; ++iterBucket) {
				iterEntry = buckets[iterBucket];
				if (iterEntry != -1) {
					break;
				}
			}
		} else {
			iterEntry = -1;
		}
		
		// Decided to do this way to make sure 
		// iterating piece of code stays same.
		return nextEntry();
	}
	
	public int nextEntry() {
		if(iterEntry == -1) {
			return -1;
		}
			
		int entry = iterEntry;
		iterEntry = next[iterEntry];
		if(iterEntry == -1) {
			for (++iterBucket; iterBucket < buckets.length; ++iterBucket) {
				iterEntry = buckets[iterBucket];
				if(iterEntry != -1) {
					break;						
				}
			}
		}
		
		return entry;
	}
	
	public int getElementsCapacity() {
		return next.length;
	}
	
    public int getBucketsSize() {
	    return buckets.length;
    }

    /**
	 * Export keys to array.
	 * 
	 * @return array
	 */
	public int toArray(T[] a) {
		// a must have room for at least size() elements. Elements are written in bucket order,
		// starting at index 0.
		int length = size();
		if (length == 0) {
			return 0;
		}
		
		int idx = 0;
		for (int bucket = 0; bucket < buckets.length; ++bucket) {
			int entry = buckets[bucket];
			while (entry != -1) {
				a[idx++] = elements[entry];
				entry = next[entry];
			}
		}
		
		return length;
	}
}
