package com.zalrizo.collections.set;

import java.util.Arrays;

/**
 * A base class for implementing set collections.
 *
 * <p>
 * WARNING: This is an internal implementation class only.
 */
public abstract class AbstractSet
{
	/**
	 * Callback for growth; receives the new element capacity, which is the old capacity doubled.
	 */
	public static interface SetListener
	{
		public void onCapacityChange(int nSize);
	}
	/**
	 * Iterates entries in a set.
	 */
	public class Iterator
	{
		private int bucketIndex;
		private int currentEntry;

		/**
		 * Reset the iterator and start iteration from the first entry.
		 */
		public void reset()
		{
			// Stops on the first non-empty bucket; if every bucket is empty, the loop ends with
			// currentEntry at -1, so hasNext() reports false.
			for (bucketIndex = 0; bucketIndex < buckets.length; bucketIndex++)
			{
				currentEntry = buckets[bucketIndex];
				if (currentEntry != -1)
				{
					break;
				}
			}
		}

		/**
		 * Get next set entry.
		 *
		 * @return the next set entry.
		 */
		public int next()
		{
			// Callers must check hasNext() first: with currentEntry at -1, the chain lookup below
			// would index out of range.
			int tempResult = currentEntry;

			// Advances within the current bucket chain first, and moves on to later buckets only
			// once that chain ends.
			currentEntry = chain[currentEntry];
			if (currentEntry == -1)
			{
				for (bucketIndex++; bucketIndex < buckets.length; bucketIndex++)
				{
					currentEntry = buckets[bucketIndex];
					if (currentEntry != -1)
					{
						break;
					}
				}
			}

			return tempResult;
		}

		public boolean hasNext()
		{
			return (currentEntry != -1);
		}
	}

	/**
	 * The bucket array. The buckets and chain are used to implement a hash set. An entry is added to the head of a bucket chain. The chain associated to a bucket
	 * array position is a linked list. Entries are removed by simply detaching the entry from the chain.
	 */
	private int[] buckets;
	private int[] chain;

	/**
	 * The free chain keeps freed entries.
	 */
	private int freeHead;

	/**
	 * If there are no freed entries to use, use this next entry.
	 */
	private int nextUnused;

	/**
	 * Number of elements in this set.
	 */
	private int count;

	/**
	 * The bucket last calculated by intern(), getEntry(), remove() and removeEntry().
	 */
	private int currentBucket;

	/**
	 * Buckets per entry slot. A capacity of 8 gives (int)(8 * 1.5) = 12 buckets, so chains stay
	 * short even when every slot is used.
	 */
	private static final double loadFactor = 3.0 / 2;

	/**
	 * The iterator for key handling.
	 */
	private final Iterator iterator = new Iterator();

	private SetListener listener;

	/**
	 * Create a set with an initial capacity.
	 *
	 * @param nCap An initial capacity value.
	 */
	public AbstractSet(int nCap)
	{
		// The bucket count scales with capacity; chain holds one link per entry slot, and that
		// index also addresses the subclass key storage.
		buckets = new int[Math.max(1, (int) (nCap * loadFactor))];
		Arrays.fill(buckets, -1);
		chain = new int[nCap];
		// Entries come from the free list first, then from nextUnused, so every slot below
		// nextUnused is either live or on the free list.
		nextUnused = 0;
		freeHead = -1;
	}

	public void setSetListener(SetListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Get the set iterator, reset to the first entry.
	 *
	 * @return the Iterator for this set.
	 */
	public Iterator iterator()
	{
		iterator.reset();
		return iterator;
	}

	/**
	 * Clear this set.
	 */
	public void clear()
	{
		// Clear this set.
		Arrays.fill(buckets, -1);
		// Only buckets are reset; chain and key contents stay and are overwritten as entries are
		// handed out again from index 0.
		freeHead = -1;
		nextUnused = 0;
		count = 0;
	}

	/**
	 * Calculate the bucket for the current key.
	 *
	 * @return the calculated bucket.
	 */
	protected int calcBucket()
	{
		// calcHash and equals work on the subclass's current key, which must be set before this is
		// called.
		int nHash = calcHash();
		if (nHash < 0)
		{
			// Integer.MIN_VALUE cannot be negated, map it to 0.
			nHash = (nHash == Integer.MIN_VALUE) ? 0 : -nHash;
		}
		// The value is non-negative after the adjustment above, so the remainder is a valid index;
		// e.g. hash -7 with 12 buckets gives bucket 7.
		return nHash % buckets.length;
	}

	/**
	 * Insert a new key. A specialized set is writing its specialized key during insertion.
	 *
	 * @return the new inserted entry, or the already stored entry.
	 */
	protected int intern()
	{
		// Get bucket and walk the entry list.
		currentBucket = calcBucket();
		// An equal key returns its existing entry and leaves count unchanged, so duplicates are
		// never stored.
		for (int nEntry = buckets[currentBucket]; nEntry != -1; nEntry = chain[nEntry])
		{
			// Check for an already existing entry; return if so.
			if (equals(nEntry))
			{
				return nEntry;
			}
		}

		// If no free slots are left, grow this set.
		if (count == chain.length)
		{
			// Growing changes buckets.length, so the bucket computed above no longer applies and
			// must be recomputed.
			growAndRehash();

			// recalculate bucket value.
			currentBucket = calcBucket();
		}

		// All fine, get a new entry.
		int nResult;
		if (freeHead != -1)
		{
			// There are free entries in the linked free list.
			nResult = freeHead;
			// The free list is threaded through chain, so popping the head reads the next free
			// entry from the same array.
			freeHead = chain[freeHead];
		}
		else
		{
			// There are no free entries, take the next unused.
			nResult = nextUnused++;
		}

		// Now link this entry into its bucket;
		chain[nResult] = buckets[currentBucket];
		// New entries go to the head of their bucket chain.
		buckets[currentBucket] = nResult;

		// The subclass writes the current key into its key storage at this entry index.
		copyKeyToEntry(nResult);

		// And bookkeeping.
		count++;

		return nResult;
	}

	/**
	 * Locate the entry for an already set key.
	 *
	 * @return the entry if found, else -1.
	 */
	protected final int getEntry()
	{
		// Get bucket and walk the entry list.
		currentBucket = calcBucket();
		for (int nEntry = buckets[currentBucket]; nEntry != -1; nEntry = chain[nEntry])
		{
			// Check for an already existing entry; return if so.
			if (equals(nEntry))
			{
				return nEntry;
			}
		}

		// If we reach here, the entry was not found.
		return -1;
	}

	/**
	 * Calculate the set specific hash code.
	 *
	 * @return the calculated hash value.
	 */
	protected abstract int calcHash();

	/**
	 * Copy the key to the entries key index.
	 *
	 * @param entry the entry to copy the key to, can be used as index to the entries key array.
	 */
	protected abstract void copyKeyToEntry(int entry);

	/**
	 * Grow Key array.
	 *
	 * @param nNewLen is the new array length.
	 */
	protected abstract void growKeys(int nNewLen);

	/**
	 * Compare the current key with the entry in the key array.
	 *
	 * @param entry to the entry to compare the current key with, should also be used as an index to the entries key array.
	 *
	 * @return true if equal, else false.
	 */
	protected abstract boolean equals(int entry);

	public int size()
	{
		return count;
	}

	/**
	 * Remove an existing element from this set.
	 */
	protected void remove()
	{
		// Remove key, calculate bucket value.
		currentBucket = calcBucket();
		for (int nEntry = buckets[currentBucket]; nEntry != -1; nEntry = chain[nEntry])
		{
			if (equals(nEntry))
			{
				// Passes the bucket already computed so the key is not hashed again.
				remove(currentBucket, nEntry);
				return;
			}
		}
	}

	/**
	 * The entry's stored key is loaded as the current key so its bucket can be computed from it.
	 */
	public final void removeByEntry(int entry)
	{
		setKeyForEntry(entry);
		removeEntry(entry);
	}

	/**
	 * Abstract method for setting a key.
	 *
	 * @param entry the entry for this key.
	 */
	protected abstract void setKeyForEntry(int entry);

	/**
	 * Remove an existing element from this set by its entry value.
	 */
	protected void removeEntry(int entry)
	{
		// Remove key and calculate bucket value.
		currentBucket = calcBucket();
		remove(currentBucket, entry);
	}

	/**
	 * Remove an existing element from this hash set;
	 *
	 * @param index the bucket calculated from the hashCode.
	 * @param entry the entry number.
	 */
	protected void remove(int index, int entry)
	{
		if (buckets[index] == entry)
		{
			buckets[index] = chain[entry];
			// The detached entry becomes the head of the free list and is reused by the next
			// intern().
			chain[entry] = freeHead;
			freeHead = entry;
			count--;
		}
		else
		{
			int nLastEntry = buckets[index];
			// Walks from the second link; if the entry is not in this chain, nothing changes and
			// count stays.
			for (int nEntry = chain[nLastEntry]; nEntry != -1; nLastEntry = nEntry, nEntry = chain[nEntry])
			{
				if (nEntry == entry)
				{
					chain[nLastEntry] = chain[entry];
					chain[entry] = freeHead;
					freeHead = entry;
					count--;
					return;
				}
			}
		}
	}

	/**
	 * Grow and copy all elements.
	 */
	protected void growAndRehash()
	{
		// Capacity doubles, e.g. 8 to 16 slots and (int)(16 * 1.5) = 24 buckets. Entry numbers are
		// kept, so indexes handed out earlier stay valid.
		int nNewCount = Math.max(1, chain.length * 2);
		int[] nOldBuckets = buckets;
		buckets = new int[(int) (nNewCount * loadFactor)];
		Arrays.fill(buckets, -1);
		int[] nNewChain = new int[nNewCount];

		// copy the keys, and keep the current key in the next unused slot while rehashing.
		growKeys(nNewCount);
		copyKeyToEntry(nextUnused);

		// Rehash all existing elements.
		for (int i = 0, nSize = nOldBuckets.length; i < nSize; i++)
		{
			// Walk the chain.

			for (int nEntry = nOldBuckets[i]; nEntry != -1; nEntry = chain[nEntry])
			{
				// Get the key.
				setKeyForEntry(nEntry);

				// calcBucket reads the new buckets length, which is why buckets is replaced before
				// this loop; the walk still follows the old chain.
				int nBucket = calcBucket();
				nNewChain[nEntry] = buckets[nBucket];
				buckets[nBucket] = nEntry;
			}
		}
		// Growth runs only when every slot is live, so the free list is empty and no free links
		// need carrying over.
		chain = nNewChain;
		// restore the current key.
		setKeyForEntry(nextUnused);

		if (listener != null)
		{
			// The listener runs after chain and keys have both reached the new capacity.
			listener.onCapacityChange(nNewCount);
		}
	}

	/**
	 * For debugging only: pretty print the contents of this set.
	 */
	public void dump()
	{
		System.out.println("Dump: ");
		System.out.println(" Capacity: " + chain.length);
		System.out.println(" Size: " + size());

		System.out.println(" Elements (bucket/entry/key):");

		int nMaxChain = 0;
		for (int i = 0; i < buckets.length; i++)
		{
			int nCurrChain = 0;
			for (int nEntry = buckets[i]; nEntry != -1; nEntry = chain[nEntry])
			{
				// Tracks the longest bucket chain as a measure of how evenly keys spread.
				nMaxChain = (nMaxChain < ++nCurrChain) ? nCurrChain : nMaxChain;
				System.out.format("  %d\t%d\t%s%n", i, nEntry, getKeyAsStringForEntry(nEntry));
			}
		}

		System.out.println(" Longest list chain:" + nMaxChain);

		System.out.print(" Chined free entries: ");
		for (int nEntry = freeHead; nEntry != -1; nEntry = chain[nEntry])
		{
			System.out.format("%s%d", (nEntry == freeHead) ? "" : ", ", Integer.valueOf(nEntry));
		}

		System.out.println();

		System.out.println(" Next unused entry: " + nextUnused);
	}

	/**
	 * Use the key defined for the specified entry and return it in a human readable string format.
	 *
	 * @param entry is the map entry holding the key of interest.
	 *
	 * @return a human readable string holding the key in string format.
	 */
	protected abstract String getKeyAsStringForEntry(int entry);
}
