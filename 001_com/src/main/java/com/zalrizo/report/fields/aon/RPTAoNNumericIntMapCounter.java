/*
 * Counts occurrences of numeric values, keyed by their int cast, in an Int2IntMap from key to
 * count. A key is added on its first add and removed when its count drops to zero, so the map size
 * is the distinct count and the AoN value is derived from it on each read. The map reports entry
 * positions as ints, with a negative position meaning absent or, during traversal, finished.
 */
package com.zalrizo.report.fields.aon;

import com.zalrizo.collections.map.Int2IntMap;
import com.zalrizo.util.mutabletypes.MutableDouble;

import javax.annotation.Nonnull;

public class RPTAoNNumericIntMapCounter implements IRPTAoNNumericCounter  {

	@Nonnull
	private final Int2IntMap counts;
	private final double multiValue;

	public RPTAoNNumericIntMapCounter(double multiValue) {
		super();
		counts = new Int2IntMap(11);
		this.multiValue = multiValue;
	}

	@Override
	public boolean remove(double numericValue) {
		boolean removed = false;
		// The cast truncates toward zero, so 2.7 and 2.2 both count as key 2 and report 2.0; NaN
		// becomes 0, and out-of-range values clamp to the int limits.
		int entry = counts.getEntry((int) numericValue);

		// A negative position means the key is absent, so remove returns false and changes
		// nothing.
		if (entry >= 0) {
			int count = counts.getValue(entry) - 1;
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
	public boolean add(double numericValue) {
		boolean added = false;

		int key = (int) numericValue;
		int entry = counts.getEntry(key);
		if (entry >= 0) {
			int newCount = counts.getValue(entry) + 1;
			counts.setValueForEntry(entry, newCount);
		} else {
			counts.put(key, 1);
			added = true;
		}

		return added;
	}

	@Override
	public double getAonValue() {
		// One key is reported as a double, none as NaN, and two or more as multiValue.
		return counts.size() == 1 ? (double) counts.getKey(counts.firstEntry())
				: (counts.size() == 0 ? Double.NaN : multiValue);

	}

	@Override
	public MutableDouble getFirstNumericValue() {
		return toNumericValue(counts.firstEntry());
	}

	@Override
	public MutableDouble getNextNumericValue() {
		return toNumericValue(counts.nextEntry());
	}

	/**
	 * Reused by every traversal call, so each returned value is overwritten by the next call.
	 */
	private final MutableDouble holder = new MutableDouble();

	private MutableDouble toNumericValue(int entry) {
		if (entry >= 0) {
			holder.setValue((double) counts.getKey(entry));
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
