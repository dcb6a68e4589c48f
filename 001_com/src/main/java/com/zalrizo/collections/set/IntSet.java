package com.zalrizo.collections.set;

import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.GlobalVariableRegistry;
import com.zalrizo.util.map.AbstractHashMap;

import java.util.Arrays;

/**
 * A hash set implementation working with ints as elements.
 *
 * <p>WARNING: Keep in mind, this class does not do any synchronisation.
 */
public class IntSet
{
	/**
	 * Set from the same global variable as the map classes use, so a single switch enables stack
	 * dumps on resize.
	 */
	private static boolean dumpStack;

	static
	{
		final String parameter = AbstractHashMap.class.getName() + ".dumpStackOnResize";
		GlobalVariableRegistry.getInstance().addListener(parameter, new GlobalVariableRegistry.IGlobalVariableListener()
		{
			@Override
			public void onEvent(final GlobalVariableRegistry.GlobalVariableEvent event)
			{
				// Only this variable's events change the flag.
				if (!parameter.equals(event.getName()))
				{
					return;
				}
				dumpStack = Boolean.parseBoolean(event.getValue());

				GlobalSystem.getLogFacility().info().write("GlobalVariable '" + parameter + "' is set to " + dumpStack);
			}
		});
	}

	/**
	 * The bucket array. The buckets and chain are used to implement a hash set. An entry is added to the head of a bucket chain. The chain associated to a bucket
	 * array position is a linked list. Entries are removed by simply detaching the entry from the chain.
	 */
	private int[] buckets;

	/**
	 * The entry chain.
	 */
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
	 * The key storage.
	 */
	private int[] keys;

	/**
	 * For example, a capacity of 12 gives (int)(12 * 4 / 3) = 16 buckets.
	 */
	private static final double loadFactor = 4.0 / 3;

	/**
	 * Iteration bucket.
	 */
	private int iterBucket;

	/**
	 * Iteration entry.
	 */
	private int iterEntry;

	/**
	 * Create a hash set for int values which must surround the provided capacity with its load factor for bucket calculation.
	 *
	 * @param nCap is the expected size value, which the set surrounds.
	 */
	public IntSet(final int nCap)
	{
		buckets = new int[Math.max(1, (int) (nCap * loadFactor))];
		Arrays.fill(buckets, -1);

		chain = new int[nCap];
		nextUnused = 0;
		freeHead = -1;

		// One key per entry slot; keys[n] belongs to entry n.
		keys = new int[nCap];
	}

	/**
	 * Create a set from an array of int values.
	 *
	 * @param values a value list to fill the set with.
	 */
	public static IntSet ofArray(int... values)
	{
	    // Capacity equals the number of values, so filling never grows the set; duplicate values
	    // just leave slots unused.
	    IntSet result = new IntSet(values.length);
	    for (int value : values)
	    {
	    	result.add(value);
	    }
	    return result;
	}

	/**
	 * Insert a new key.
	 *
	 * @param sKey    The key to intern.
	 *
	 * @return the new inserted entry, or the already stored entry if the key was already present.
	 */
	public final int intern(int sKey)
	{
		// Get bucket and walk the entry list.
		int nBucket = bucketOf(sKey);
		// An equal key returns its existing entry and leaves count unchanged.
		for (int nEntry = buckets[nBucket]; nEntry != -1; nEntry = chain[nEntry])
		{
			// Check for an already existing entry; return if so.
			if (keys[nEntry] == sKey)
			{
				return nEntry;
			}
		}

		// If no free slots are left, grow this set.
		if (count == chain.length)
		{
			growAndRehash();

			// Growth changed buckets.length, so the bucket from above is stale.
			nBucket = bucketOf(sKey);
		}

		// All fine, get a new entry.
		int nEntry;
		if (freeHead != -1)
		{
			// There are free entries in the linked free list.
			nEntry = freeHead;
			freeHead = chain[freeHead];
		}
		else
		{
			// There are no free entries, take the next unused.
			nEntry = nextUnused++;
		}

		// Now link this entry into its bucket;
		chain[nEntry] = buckets[nBucket];
		// New entries are linked at the head of the bucket chain.
		buckets[nBucket] = nEntry;

		// copy the key
		keys[nEntry] = sKey;

		// And bookkeeping.
		count++;
		return nEntry;
	}

	/**
	 * Insert a new key to the set.
	 *
	 * @param key the key to be added as element to this set.
	 */
	public final void add(int key)
	{
		intern(key);
	}

	/**
	 * Test if this set contains the key.
	 *
	 * @param key the key to test for.
	 */
	public final boolean contains(int key)
	{
		return getEntry(key) != -1;
	}

	/**
	 * Locate the entry for an already set key.
	 *
	 * @param key the key to locate.
	 *
	 * @return the entry if found, else -1.
	 */
	public final int getEntry(int key)
	{
		// Get bucket and walk the entry list.
		int nBucket = bucketOf(key);
		for (int nEntry = buckets[nBucket]; nEntry != -1; nEntry = chain[nEntry])
		{
			// Check for an already existing entry; return if so.
			if (keys[nEntry] == key)
			{
				return nEntry;
			}
		}

		// If we reach here, the entry was not found.
		return -1;
	}

	public final int getKeyByEntry(int entry)
	{
		// Valid only for live entries; a freed entry still holds its old key until reused.
		return keys[entry];
	}

	/**
     * Remove an existing element from this hash set.
     *
     * @param key the key to remove from this set.
     *
	 * @return the entry for the element removed, or -1 if the entry was not found.
     */
	public final int remove(int key)
	{
		// Get bucket and walk the entry list.
		final int nBucket = bucketOf(key);
		for (int nEntry = buckets[nBucket]; nEntry != -1; nEntry = chain[nEntry])
		{
			// Check for an already existing entry; return if so.
			if (keys[nEntry] == key)
			{
				// Unlinking moves the entry to the free list; the returned number may be handed
				// out again by a later intern().
				unlink(nBucket, nEntry);
				return nEntry;
			}
		}
		return -1;
	}

	/**
	 * Reduce the hash code to a non-negative value.
	 *
	 * @param key the key to calculate a non negative hash value from.
	 */
	private static int nonNegative(int key)
	{
        // Clears the sign bit, so Integer.MIN_VALUE maps to 0.
        return key & 0x7fffffff;
	}

	/**
	 * Transform the key of the entry into a decimal string with grouping separators.
	 *
	 * @return the string containing the formatted key of the entry.
	 */
	private String keyToString(int entry)
	{
		// Formats with the default locale's grouping separator, e.g. 1234567 as "1,234,567".
		return String.format("%,d", keys[entry]);
	}

	// -- Bookkeeping methods for set handling ---------------------------------------------------------------------------------------------------------------------

	/**
	 * Clear this set.
	 */
	public final void clear()
	{
		// Clear this set.
		Arrays.fill(buckets, -1);
		freeHead = -1;
		nextUnused = 0;
		count = 0;
	}

	/**
	 * Calculate the bucket for the key.
	 *
	 * @return the calculated bucket.
	 */
	private int bucketOf(int key)
	{
		// For example, key -5 masks to 2147483643, which gives bucket 3 with 12 buckets.
		return nonNegative(key) % buckets.length;
	}

	public final int size()
	{
		return count;
	}

	/**
	 * Remove an existing element from this set by its entry value.
	 */
	public final void removeByEntry(int entry)
	{
		// The bucket is recomputed from the stored key, because only the entry number is given.
		unlink(bucketOf(keys[entry]), entry);
	}

	/**
	 * Remove an existing element from this hash set;
	 *
	 * @param index the bucket calculated from the hashCode.
	 * @param entry the entry number.
	 */
	private void unlink(int index, int entry)
	{
		// If the iterator's pending entry is being removed, it is advanced first so iteration does
		// not follow it onto the free list.
		if (iterEntry == entry)
		{
			nextEntry();
		}

		if (buckets[index] == entry)
		{
			buckets[index] = chain[entry];
		}
		else
		{
			int nLastEntry = buckets[index];
			for (int nEntry = chain[nLastEntry]; nEntry != -1; nLastEntry = nEntry, nEntry = chain[nEntry])
			{
				if (nEntry == entry)
				{
					chain[nLastEntry] = chain[entry];
					break;
				}
			}
		}
		// The freed entry is pushed onto the free list through the same chain array.
		chain[entry] = freeHead;
		freeHead = entry;
		count--;
	}

	// -- Memory management methods --------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Grow and copy all elements.
	 */
	protected void growAndRehash()
	{
		// Capacity doubles, e.g. 12 to 24 slots and (int)(24 * 4 / 3) = 32 buckets; entry numbers
		// are unchanged.
		int nNewCount = Math.max(1, chain.length * 2);
		final int[] nOldBuckets = buckets;
		buckets = new int[(int) (nNewCount * loadFactor)];
		Arrays.fill(buckets, -1);
		final int[] nNewChain = new int[nNewCount];

		// Rehash all existing elements.
		for (int i = 0, nSize = nOldBuckets.length; i < nSize; i++)
		{
			// Walk the chain.
			for (int nEntry = nOldBuckets[i]; nEntry != -1; nEntry = chain[nEntry])
			{
				// Calculate the new bucket from the stored key.
				final int nBucket = bucketOf(keys[nEntry]);
				// The walk reads the old chain, which is replaced only after the loop.
				nNewChain[nEntry] = buckets[nBucket];
				buckets[nBucket] = nEntry;
			}
		}
		chain = nNewChain;
		// copy the keys.
		keys = Arrays.copyOf(keys, nNewCount);
		// Subclasses are notified only after buckets, chain and keys all reflect the new capacity.
		onCapacityChange(nNewCount);

		if (dumpStack)
		{
			Thread.dumpStack();
		}
	}

	/**
	 * Template method for sub classes to intercept capacity changes of this set.
	 *
	 * @param nNewCap The new capacity expected after this method execution.
	 */
	protected void onCapacityChange(int nNewCap)
	{
	}

	// -- Diagnostic and debugging methods -------------------------------------------------------------------------------------------------------------------------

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
				nMaxChain = (nMaxChain < ++nCurrChain) ? nCurrChain : nMaxChain;
				System.out.format("  %d\t%d\t%s%n", i, nEntry, keyToString(nEntry));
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

	// -- Iteration handling ---------------------------------------------------------------------------------------------------------------------------------------

	public int firstEntry()
	{
		// For an empty set, the iterator is left exhausted and nextEntry() returns -1.
		if (count != 0)
		{
			for (iterBucket = 0; iterBucket < buckets.length; iterBucket++)
			{
				iterEntry = buckets[iterBucket];
				if (iterEntry != -1)
				{
					break;
				}
			}
		}
		else
		{
			iterEntry = -1;
		}
		// Returns the first entry and preloads its successor, so iterEntry always holds the entry
		// to return next.
		return nextEntry();
	}

	public int nextEntry()
	{
		// -1 marks the end of iteration, and repeated calls keep returning -1.
		if (iterEntry == -1)
		{
			return -1;
		}

		int nResult = iterEntry;

		iterEntry = chain[iterEntry];
		if (iterEntry == -1)
		{
			for (iterBucket += 1; iterBucket < buckets.length; iterBucket++)
			{
				iterEntry = buckets[iterBucket];
				if (iterEntry != -1)
				{
					break;
				}
			}
		}

		return nResult;
	}

	// -- Getter methods -------------------------------------------------------------------------------------------------------------------------------------------

	public int getElementsCapacity()
	{
		return chain.length;
	}

	public int getBucketsSize()
	{
		return buckets.length;
	}

    /**
     * Get the content of the set as an int array.
     *
     * <p>
     * Note that the method creates a copy of keys, and the returned array will not change if
	 * this set changes. The order of elements in the new array is unspecified.
     * </p>
     *
     * @return the content of the set in an array.
     */
    public int[] toArray()
    {
        final int nSize = size();
        if (nSize == 0)
        {
            // Returns a shared empty array instead of allocating a new one.
            return EmptyArrays.INT_ARRAY;
        }

        int nIndex = 0;

		final int[] sResult = new int[nSize];
        for (int i = 0; i < buckets.length; i++)
        {
            for (int nEntry = buckets[i]; nEntry != -1; nEntry = chain[nEntry])
            {
				// Only live entries are reachable from buckets, and count equals their number, so
				// nIndex ends exactly at nSize.
				sResult[nIndex++] = keys[nEntry];
            }
        }

        return sResult;
    }

}
