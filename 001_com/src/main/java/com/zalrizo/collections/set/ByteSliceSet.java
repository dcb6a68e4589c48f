package com.zalrizo.collections.set;

import com.zalrizo.bytes.ByteSlice;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.GlobalVariableRegistry;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.AbstractHashMap;

import java.util.Arrays;

/**
 * A hash set implementation working with fixed length byte array slices as elements. The keys are copied into the set's own key storage.
 *
 * <p>The implementation is basically a java.util.HashMap, where keys are the byte array slices added to this set.
 *
 * <p>WARNING: Keep in mind, this class does not do any synchronisation.
 */
public class ByteSliceSet
{
	/**
	 * Set from a global variable named after AbstractHashMap, so one switch controls stack dumps
	 * on resize for maps and for this set.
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
				// The name is checked again here, and events for other variables are ignored.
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
	private byte[] keys;

	/**
	 * Length of a key, requested by constructor.
	 */
	private final int keyLength;

	/**
	 * For example, a capacity of 9 gives (int)(9 * 4 / 3) = 12 buckets.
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
	 * Create a hash set for byte slices which should surround the provided capacity with its load factor for bucket calculation.
	 *
	 * @param nSliceLength the length of the slices, the set will handle.
	 * @param nCap         is the expected size value, which the set surrounds.
	 */
	public ByteSliceSet(final int nSliceLength, final int nCap)
	{
		buckets = new int[Math.max(1, (int) (nCap * loadFactor))];
		Arrays.fill(buckets, -1);
		chain = new int[nCap];
		nextUnused = 0;
		freeHead = -1;
		keyLength = nSliceLength;
		// Slices are stored back to back; entry n starts at n * keyLength, e.g. entry 3 with
		// 4-byte keys starts at byte 12.
		keys = new byte[nCap * nSliceLength];
	}

	/**
	 * Compare the content of the set entry key and the key provided in the byte array, offset and the length provided by the constructor.
	 *
	 * @param entry the entry for the key this method compares with.
	 * @param sKey  the external slice holding the key.
	 * @param nOfs  the offset within the external slice holding the key.
	 *
	 * @return true if keys of the entry and the external slice equals/is the same, else false.
	 */
	private boolean keyMatches(int entry, byte[] sKey, int nOfs)
	{
		// Compares exactly keyLength bytes, so the caller's array must hold keyLength bytes from
		// nOfs.
		final int nKeyOfs = entry * keyLength;
		for (int i = 0; i < keyLength; i++)
		{
			if (sKey[nOfs + i] != keys[nKeyOfs + i])
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Copy the key from the external slice to the entry in this set.
	 *
	 * @param entry the entry to copy the key to.
	 * @param sKey  the external slice holding the key.
	 * @param nOfs  the offset within the external slice holding the key.
	 */
	private void copyKeyToEntry(int entry, byte[] sKey, int nOfs)
	{
		// The bytes are copied, so later changes to the caller's array do not affect the stored
		// key.
		System.arraycopy(sKey, nOfs, keys, entry * keyLength, keyLength);
	}

	/**
	 * Insert a new key.
	 *
	 * @param sKey The byte array holding the key.
	 * @param nOfs the offset within the byte array holding the key.
	 *
	 * @return the new inserted entry, or the already stored entry if the key was already present.
	 */
	public final int intern(byte[] sKey, int nOfs)
	{
		// Get bucket and walk the entry list.
		int nBucket = bucketOf(sKey, nOfs);
		// An existing equal slice returns its entry; nothing is copied and count stays the same.
		for (int nEntry = buckets[nBucket]; nEntry != -1; nEntry = chain[nEntry])
		{
			// Check for an already existing entry; return if so.
			if (keyMatches(nEntry, sKey, nOfs))
			{
				return nEntry;
			}
		}

		// If no free slots are left, grow this set.
		if (count == chain.length)
		{
			growAndRehash();

			// Growth changed buckets.length, so the bucket from above is stale.
			nBucket = bucketOf(sKey, nOfs);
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
		copyKeyToEntry(nEntry, sKey, nOfs);

		// And bookkeeping.
		count++;
		return nEntry;
	}

	/**
	 * Insert a new key to the set.
	 *
	 * @param sKey The byte array holding the key.
	 * @param nOfs the offset within the byte array holding the key.
	 */
	public final void add(byte[] sKey, int nOfs)
	{
		intern(sKey, nOfs);
	}

	/**
	 * Test if this set contains the key.
	 *
	 * @param sKey The byte array holding the key.
	 * @param nOfs the offset within the byte array holding the key.
	 */
	public final boolean contains(byte[] sKey, int nOfs)
	{
		return getEntry(sKey, nOfs) != -1;
	}

	/**
	 * Locate the entry for an already set key.
	 *
	 * @param sKey The key to check for.
	 * @param nOfs The offset to the key.
	 *
	 * @return the entry if found, else -1.
	 */
	public final int getEntry(byte[] sKey, int nOfs)
	{
		// Get bucket and walk the entry list.
		int nBucket = bucketOf(sKey, nOfs);
		for (int nEntry = buckets[nBucket]; nEntry != -1; nEntry = chain[nEntry])
		{
			// Check for an already existing entry; return if so.
			if (keyMatches(nEntry, sKey, nOfs))
			{
				return nEntry;
			}
		}

		// If we reach here, the entry was not found.
		return -1;
	}

	/**
	 * Provide a slice with a reference to its key.
	 *
	 * @param entry  the entry specifying the key.
	 * @param result the result value, which the caller expects to be initialized with new ByteSlice().
	 */
	public final void getKeyByEntry(int entry, ByteSlice result)
	{
		// The slice refers to the set's own key array, not a copy. It sees later reuse of this
		// entry, and after growth it still points at the old array.
		result.assign(keys, entry * keyLength, keyLength);
	}

	/**
     * Remove an existing element from this hash set.
     *
     * @param sKey the key specifying the object to remove.
     * @param nOfs the offset specifying the object to remove.
     *
	 * @return the entry for the element removed, or -1 if the entry was not found.
     */
	public final int remove(byte[] sKey, int nOfs)
	{
		// Remove key and calculate bucket value.
		int nBucket = bucketOf(sKey, nOfs);
		for (int nEntry = buckets[nBucket]; nEntry != -1; nEntry = chain[nEntry])
		{
			if (keyMatches(nEntry, sKey, nOfs))
			{
				unlink(nBucket, nEntry);
				return nEntry;
			}
		}
		return -1;
	}

	/**
	 * Hash a byte slice of the set's key length.
	 *
	 * @param sKey  a byte array holding the key.
	 * @param nOfs  the offset to the key to hash.
	 *
	 * @return the hashCode for the slice provided by the arguments.
	 */
	private int hashSlice(byte[] sKey, int nOfs)
	{
		return ByteSlice.hashCode(sKey, nOfs, keyLength);
	}

	/**
	 * Transform the key of the entry into a hex dump formatted string.
	 *
	 * @return the string containing the hex dump format of the entry.
	 */
	private String entryToHex(int entry)
	{
		return String.format("%s", UtilityFunctions.hexDump(keys, entry * keyLength, keyLength));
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
	private int bucketOf(byte[] sKey, int nOfs)
	{
		// Clearing the sign bit keeps the remainder non-negative; Integer.MIN_VALUE maps to 0.
		return (hashSlice(sKey, nOfs) & 0x7fffffff) % buckets.length;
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
		// The stored key is hashed in place from the key array to find the entry's bucket.
		unlink(bucketOf(keys, entry * keyLength), entry);
	}

	/**
	 * Remove an existing element from this hash set;
	 *
	 * @param index the bucket calculated from the hashCode.
	 * @param entry the entry number.
	 */
	private void unlink(int index, int entry)
	{
		// If the iterator's pending entry is being removed, it is advanced first, so iteration
		// does not follow that entry onto the free list.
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
		// The freed entry is pushed onto the free list, where chain now holds free links instead
		// of bucket links.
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
		// Capacity doubles, e.g. 9 to 18 slots and (int)(18 * 4 / 3) = 24 buckets; entry numbers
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
				final int nBucket = bucketOf(keys, nEntry * keyLength);
				// Keys are still read from the old key array, which holds every live entry at its
				// unchanged offset.
				nNewChain[nEntry] = buckets[nBucket];
				buckets[nBucket] = nEntry;
			}
		}
		// The old chain is needed during the walk above, so it is replaced only afterwards.
		chain = nNewChain;
		// copy the keys.
		keys = Arrays.copyOf(keys, nNewCount * keyLength);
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
				System.out.format("  %d\t%d\t%s%n", i, nEntry, entryToHex(nEntry));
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

		// Follows the bucket chain first, then scans forward to the next non-empty bucket.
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
		// Number of entry slots before the next growth; this is not the bucket count.
		return chain.length;
	}

	public int getBucketsSize()
	{
		return buckets.length;
	}
}
