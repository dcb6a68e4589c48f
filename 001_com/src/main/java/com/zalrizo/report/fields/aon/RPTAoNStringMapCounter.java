/*
 * Counts occurrences of each distinct string in an Object2IntMap from string to count. A key is
 * added on its first add and removed when its count drops to zero, so the map size is the distinct
 * count. The AoN value is derived from the map size on each read, not stored. Traversal follows
 * the map's entry positions, with a negative position meaning end, and returns one reused holder.
 */
package com.zalrizo.report.fields.aon;

import com.zalrizo.collections.map.Object2IntMap;
import com.zalrizo.util.ObjectHolder;

import javax.annotation.Nonnull;

public class RPTAoNStringMapCounter implements IRPTAoNStringCounter {

	private final String multiValue;
	@Nonnull
	private final Object2IntMap<String> counts;

	public RPTAoNStringMapCounter(String multiValue) {
		super();
		counts = new Object2IntMap<String>(11);
		this.multiValue = multiValue;
	}

	@Override
	public boolean remove(String stringValue) {
		boolean removed = false;

		// A negative position means the string is absent, so nothing changes and false is
		// returned.
		int entry = counts.getEntry(stringValue);
		if (entry >= 0) {
			int count = counts.getValue(entry) - 1;
			// E.g. count 1 goes to 0 and the key is removed, returning true; count 4 goes to 3 and
			// is stored back, returning false.
			if (count <= 0) {
				counts.removeByEntry(entry);
				removed = true;
			} else {
				counts.setValueForEntry(entry, count);
			}
		}

		return removed;
	}

	@Override
	public boolean add(String stringValue) {
		boolean added = false;

		int entry = counts.getEntry(stringValue);
		if (entry >= 0) {
			int count = counts.getValue(entry) + 1;
			counts.setValueForEntry(entry, count);
		} else {
			added = true;
			counts.put(stringValue, 1);
		}

		return added;
	}

	@Override
	public String getAonValue() {
		// One key yields that string, none yields null, and two or more yield multiValue; e.g.
		// add("a"), add("a"), add("b") gives multiValue.
		return counts.size() == 1 ? counts.getKey(counts.firstEntry())
				: (counts.size() == 0 ? null : multiValue);
	}

	@Override
	public ObjectHolder<String> getFirstStringValue() {
		return toStringValue(counts.firstEntry());
	}

	@Override
	public ObjectHolder<String> getNextStringValue() {
		return toStringValue(counts.nextEntry());
	}

	/**
	 * Overwritten by each traversal call, so callers must copy the string before calling again.
	 */
	private final ObjectHolder<String> holder = new ObjectHolder<String>();

	private ObjectHolder<String> toStringValue(int entry) {
		if (entry >= 0) {
			holder.setObject(counts.getKey(entry));
			return holder;
		}

		return null;
	}

	/**
	 * Return the count of distinct values currently tracked by the counter
	 */
	@Override
	public int getDistinctValueCount() {
		return counts.size();
	}

	@Override
	public void clear() {
		counts.clear();
	}

}
