/*
 * Counts occurrences of numeric values, keyed by their long cast, in a LongToIntHashMap from key
 * to count. A key is added on its first add and removed when its count reaches zero, so the map
 * size is the distinct count and the AoN value follows from it on each read.
 * RPTAoNNumericCalendarMapCounter extends this class and reports a single key of 0 as NaN.
 */
package com.zalrizo.report.fields.aon;

import com.zalrizo.util.map.LongToIntHashMap;
import com.zalrizo.util.mutabletypes.MutableDouble;

import javax.annotation.Nonnull;

public class RPTAoNNumericLongMapCounter implements IRPTAoNNumericCounter {

	@Nonnull
	private final LongToIntHashMap counts;
	private final double multiValue;

	public RPTAoNNumericLongMapCounter(double multiValue) {
		super();
		counts = new LongToIntHashMap(11);
		this.multiValue = multiValue;
	}

	@Override
	public boolean remove(double numericValue) {
		boolean removed = false;

		// The cast truncates toward zero, so 3.9 and 3.1 both map to key 3, and NaN maps to 0.
		long key = (long) numericValue;
		LongToIntHashMap.Entry entry = counts.getEntry(key);
		// An absent key changes nothing and returns false; a count above 1 is decremented in place
		// on the entry.
		if (entry != null) {
			int count = entry.getValue() - 1;
			if (count <= 0) {
				counts.remove(key);
				removed = true;
			} else {
				entry.setValue(count);
			}
		}

		return removed;
	}

	@Override
	public boolean add(double numericValue) {
		boolean added = false;

		long key = (long) numericValue;
		LongToIntHashMap.Entry entry = counts.getEntry(key);
		if (entry != null) {
			entry.setValue(entry.getValue() + 1);
		} else {
			counts.put(key, 1);
			added = true;
		}

		return added;
	}

	@Override
	public double getAonValue() {
		// One key is reported as a double, none as NaN, and two or more as multiValue.
		return counts.size() == 1 ? (double) counts.getFirstEntry().getKey()
				: (counts.size() == 0 ? Double.NaN : multiValue);
	}

	@Override
	public MutableDouble getFirstNumericValue() {
		return toNumericValue(counts.getFirstEntry());
	}

	@Override
	public MutableDouble getNextNumericValue() {
		return toNumericValue(counts.getNextEntry());
	}

	/**
	 * Reused across traversal calls, so each result is overwritten by the next call.
	 */
	private final MutableDouble holder = new MutableDouble();

	private MutableDouble toNumericValue(LongToIntHashMap.Entry entry) {
		if (entry != null) {
			holder.setValue((double) entry.getKey());
			return holder;
		}

		return null;
	}

	@Override
	public void clear() {
		counts.clear();
	}

	/**
	 * Return the count of distinct values currently tracked by the counter
	 */
	@Override
	public int getDistinctValueCount() {
		return counts.size();
	}

}
