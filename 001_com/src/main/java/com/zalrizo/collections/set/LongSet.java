package com.zalrizo.collections.set;

import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.GlobalVariableRegistry;
import com.zalrizo.util.map.AbstractHashMap;

import java.util.Arrays;

/**
 * 64-bit integer set.
 */
public class LongSet {

	/**
	 * Bucket count is capacity * 4/3, truncated: a capacity of 12 gives 16 buckets and a capacity
	 * of 100 gives 133.
	 */
	private static final double LOAD_FACTOR = 4.0/3;
	
	/**
	 * Set from the shared AbstractHashMap ".dumpStackOnResize" global variable, so one switch
	 * covers this class and the hash maps.
	 */
	private static boolean dumpStackOnResize;

    static {
    	// The name is built from AbstractHashMap, not from this class, so the same setting applies
    	// to this set.
    	final String parameter = AbstractHashMap.class.getName() + ".dumpStackOnResize";
    	GlobalVariableRegistry.getInstance().addListener(parameter, new GlobalVariableRegistry.IGlobalVariableListener() {
			
			@Override
			public void onEvent(GlobalVariableRegistry.GlobalVariableEvent event) {
				if (!parameter.equals(event.getName())) {
					return;
				}
				dumpStackOnResize = Boolean.parseBoolean(event.getValue());
				GlobalSystem.getLogFacility().info().write("GlobalVariable '" + parameter + "' is set to " + dumpStackOnResize);
			}
		});
    }
    
	//
	// Data section
	//
	private int[] bins_;
	/**
	 * Holds two kinds of link: for live entries, the next entry in the same bucket; for removed
	 * entries, the next free slot. -1 ends either list.
	 */
	private int[] chains_;
	
	// Links nodes for next available pair 
	// in order to avoid searching for them sequentially.
	private int listHead_;
	
	/**
	 * Slots below this index have been used at least once. Slots above it have never been used.
	 */
	private int nextUnusedEntry_;
	private int dataSize_;
		
	private long[] keys_;
	
	/**
	 * Cursor state for firstEntry/nextEntry. There is only one cursor per set, so only one
	 * iteration can run at a time.
	 */
	private int nextBucket_;
	private int nextEntry_;
		
	/**
	 * Constructs lists of pairs with given initial capacity. 
	 * 
	 * @param capacity
	 */
	public LongSet(int capacity) {
		// Buckets are sized from capacity and the entry arrays from capacity itself, so the
		// average chain length stays below 1 until the set grows.
		bins_ = new int[Math.max(1, (int)(capacity*LOAD_FACTOR))];
		Arrays.fill(bins_, -1);
		
		chains_ = new int[capacity];
		nextUnusedEntry_ = 0;
		listHead_ = -1;
				
		keys_ = new long[capacity];
	}
	
	/**
	 * Interns given key.
	 * 
	 * @param key
	 * @return undex of entry in this list.
	 */
	public final int intern(final long key) {
		// bin has to be recomputed after growAndRehash, because the bucket count changes when the
		// set grows.
		int bin = bucketIndex(key);
		
		// Try to find an element with the same key.
		for (int i = bins_[bin]; i != -1; i = chains_[i]) {
			if (keys_[i] == key) {
				return i;
			}
		}
		
		// The set grows only when every slot is live, so a freed slot is always reused before the
		// arrays are enlarged.
		if (dataSize_ == chains_.length) {
			growAndRehash();
			bin = bucketIndex(key);
		}
		
		int index;
		// Removed slots are reused first, newest first. Entry indices therefore stay packed below
		// nextUnusedEntry_.
		if (listHead_ != -1) {
			index = listHead_;
			listHead_ = chains_[listHead_];
		} else {
			index = nextUnusedEntry_++;
		}
		
		// The new entry goes at the head of its bucket chain, so the lookup above finds the newest
		// entry in a bucket first.
		chains_[index] = bins_[bin];
		bins_[bin] = index;
					
		keys_[index] = key;
		
		dataSize_++;
		
		return index;
	}
	
	/**
	 * Adds given key.
	 * 
	 * @param key
	 */
	public final void add(final long key) {
		intern(key);		
	}
	
	/**
	 * Checks if given key exists in this list.
	 * @param key
	 * @return
	 */
	public final boolean contains(final long key) {
		return getEntry(key) != -1;
	}

	/**
	 * Retrieves an entry of given key.
	 * @param key
	 * @return index of entry that could be used later.
	 */
	public final int getEntry(final long key) {
		final int bin = bucketIndex(key);
		
		// Try to find an element with the same key.
		for (int i = bins_[bin]; i != -1; i = chains_[i]) {
			if (keys_[i] == key) {
				return i;
			}
		}
	
		return -1;		
	}
	
	/**
	 * Pain getter that doesn't need anything else.
	 * @param i
	 * @return
	 */
	public final long getKeyByEntry(final int i) {
		return keys_[i];
	}
	
	/**
	 * Removes an entry with given key.
	 * 
	 * @param key
	 * @return index of removed element.
	 */
	public final int remove(final long key) {
		final int bin = bucketIndex(key);
		// Try to find an element with the same key.
		for (int i = bins_[bin]; i != -1; i = chains_[i]) {
			if (keys_[i] == key) {
				unlinkEntry(bin, i);				
				return i;
			}
		}
				
		return -1;
	}
		
	private static int hash(long key) {
		// Folds the high 32 bits into the low 32 bits, then clears the sign bit so that % gives a
		// bucket index that is never negative. For example, 0x100000001L folds to 1 ^ 1 = 0.
		return ((int)(key ^ (key >>> 32))) & Integer.MAX_VALUE;
	}
	
	private String formatEntry(final int i) {
		return String.format("%,d", keys_[i]);
	}
	
	/**
	 * Resets internal data structures.
	 */
	public final void clear() {
		// Only the bucket heads and counters are reset. Old keys and links stay in the arrays and
		// are overwritten as slots are handed out again from index 0.
		Arrays.fill(bins_, -1);
		listHead_ = -1;
		nextUnusedEntry_ = 0;
		dataSize_ = 0;
	}
			
	private int bucketIndex(final long key) {
		return hash(key) % bins_.length;
	}
	
	/**
	 * Current size of list.
	 * 
	 * @return number of pair elements.
	 */
	public final int size() {
		return dataSize_;
	}
		
	/**
	 * Removes entry by index.
	 * 
	 * @param i
	 */
	public final void removeByEntry(int i) {
		// The bucket is found from the stored key, so i must be a live entry index.
		final int bin = bucketIndex(keys_[i]);
		unlinkEntry(bin, i);
	}

	private void unlinkEntry(int bin, int i) {
		// In case someone removes element under iteration.
		if (nextEntry_ == i) {
			nextEntry();
		}
		// Unlinking and adding to free list.
		if (bins_[bin] != i) {
			int chain = bins_[bin];
			int next = chains_[chain];
			while (next != -1) {
				if (next == i) {
					chains_[chain] = chains_[i];
					break;
				} else {
					chain = next;
					next = chains_[chain];
				}
			}
		} else {
			bins_[bin] = chains_[i];
		}
		
		// The removed slot becomes the new head of the free list, linked through chains_. The key
		// is left in keys_.
		chains_[i] = listHead_;
		listHead_ = i;
		dataSize_--;
	}

	/**
	 * Increases size of internal arrays and rehashes values 
	 * in order to keep bucket size reasonable.
	 */
	protected void growAndRehash() {
		// Entry indices keep their values across a resize, so indices handed out earlier stay
		// valid. Only the links and buckets are rebuilt.
		int newCapacity = Math.max(1, chains_.length*2);
		
		int[] old = bins_;
		bins_ = new int[(int)(newCapacity*LOAD_FACTOR)];
		Arrays.fill(bins_, -1);
		
		int[] newChains = new int[newCapacity];
		
		// The old chains are walked through the old chains_ while the links are written into
		// newChains, so the walk is not disturbed by the relinking.
		for (int j : old) {
			int i = j;
			while (i != -1) {
				int bin = bucketIndex(keys_[i]);
				newChains[i] = bins_[bin];
				bins_[bin] = i;
												
				i = chains_[i];
			}
		}
		
		chains_ = newChains;

		// Free-list links live only in the old chains_, and that array is replaced. Any removed
		// slots drop off the free list here, which is why the free list is always empty at this
		// point: growth happens only when every slot is live.
		keys_ = Arrays.copyOf(keys_, newCapacity);
		onCapacityChange(newCapacity);

		if (dumpStackOnResize) {
            Thread.dumpStack();
		}
	}
	
	/**
	 * Hook for subclasses with parallel per-entry arrays, so they can resize them to newCapacity.
	 */
	protected void onCapacityChange(int newCapacity) {}

	/**
	 * Prints content of internal arrays. 
	 * Should be used only in case of debuging. 
	 */
	public void dump() {
		System.out.println("Dump: ");
		System.out.println(" Capacity: " + chains_.length);
		System.out.println(" Size: " + size());
		System.out.println(" Elements (bucket/entry/key):");
		
		int maxChainLength = 0;
		for (int bucket = 0; bucket < bins_.length; ++bucket) {
			int chainLength = 0;
			int entry = bins_[bucket];
			while (entry != -1) {
				if (maxChainLength < ++chainLength) {
					maxChainLength = chainLength;
				}
				System.out.format("  %d\t%d\t%s%n", bucket, entry, formatEntry(entry));
				entry = chains_[entry];
			}
		}
		System.out.println(" Longest list chain:" + maxChainLength);
		
		System.out.print(" Chined free entries: ");
		int freeEntry = listHead_;
		while (freeEntry != -1) {
			System.out.format("%s%d", freeEntry == listHead_ ? "" : ", ", freeEntry);
			freeEntry = chains_[freeEntry];
		}
		System.out.println();
		
		System.out.println(" Next unused entry: " + nextUnusedEntry_);		
	}

	/**
	 * Restarts key destribution among indices.
	 * 
	 * @return first index.
	 */
	public int firstEntry() {
		// With an empty set the cursor is set to -1 directly, so the bucket scan is skipped.
		if (dataSize_ != 0) {
			for (nextBucket_ = 0; nextBucket_ < bins_.length; ++nextBucket_) {
				nextEntry_ = bins_[nextBucket_];
				if (nextEntry_ != -1) {
					break;
				}
			}
		} else {
			nextEntry_ = -1;
		}
		
		// Decided to do this way to make sure 
		// iterating piece of code stays same.
		return nextEntry();
	}
	
	/**
	 * Returns next index.
	 * 
	 * @return next index or -1 if all indexes have been already returned.
	 */
	public int nextEntry() {
		if(nextEntry_ == -1) {
			return -1;
		}
			
		int entry = nextEntry_;
		// When a chain ends, the cursor moves to the head of the next non-empty bucket. This way
		// nextEntry_ always holds the entry that will be returned next.
		nextEntry_ = chains_[nextEntry_];
		if(nextEntry_ == -1) {
			for (++nextBucket_; nextBucket_ < bins_.length; ++nextBucket_) {
				nextEntry_ = bins_[nextBucket_];
				if(nextEntry_ != -1) {
					break;						
				}
			}
		}
		
		return entry;
	}
	
	/**
	 * Maximum quantity of elements before 
	 * internal arrays need to be resized.
	 * 
	 * @return capacity of balancing arrays.
	 */
	public int getElementsCapacity() {
		return chains_.length;
	}
	
    public int getBucketsSize() {
	    return bins_.length;
    }

    /**
	 * Export keys to array.
	 * 
	 * @return array
	 */
	public long[] toArray() {
		int length = size();
		if (length == 0) {
			return EmptyArrays.LONG_ARRAY;
		}
		
		long[] result = new long[length];
		int idx = 0;
		// Keys come out in bucket order, not insertion order.
		for (int bucket = 0; bucket < bins_.length; ++bucket) {
			int entry = bins_[bucket];
			while (entry != -1) {
				result[idx++] = keys_[entry];
				entry = chains_[entry];
			}
		}
		
		return result;
	}
}
