/*
 * Counts occurrences of numeric values in a fixed int array whose slots are mapped to and from
 * values by the supplied access info. Each add and remove keeps the distinct count and the AoN
 * value up to date, so reads are constant time. The AoN value is NaN with no values, the single
 * value when exactly one slot has a non-zero count, and multiValue otherwise. getFirstNumericValue
 * and getNextNumericValue walk the slots in index order and share one cursor and one reused
 * holder, so a caller must read each value before the next call.
 */
package com.zalrizo.report.fields.aon;

import com.zalrizo.util.IFieldValidValuesArrayAccessInfo;
import com.zalrizo.util.mutabletypes.MutableDouble;

import java.util.Arrays;

import javax.annotation.Nonnull;

public class RPTAoNNumericArrayCounter implements IRPTAoNNumericCounter {

	@Nonnull
	private final int[] counts;
	/**
	 * Incremented only on a slot's 0 to 1 transition and decremented only on its 1 to 0
	 * transition, so it equals the number of slots with a positive count.
	 */
	private short distinctCount;
	private double aonValue;
	private final IFieldValidValuesArrayAccessInfo accessInfo;
	private final double multiValue;

	public RPTAoNNumericArrayCounter(double multiValue,
			IFieldValidValuesArrayAccessInfo accessInfo) {
		super();
		this.accessInfo = accessInfo;
		this.multiValue = multiValue;
		counts = new int[accessInfo.getArraySize()];
		Arrays.fill(counts, 0);
		distinctCount = 0;
		aonValue = Double.NaN;

	}

	@Override
	public boolean remove(double numericValue) {
		boolean removed = false;

		int numericValueArrayIndex = accessInfo.getNumericValueArrayIndex(numericValue);
		// Removing an absent value leaves the count at zero and changes nothing.
		int count = counts[numericValueArrayIndex] - 1;
		if (count < 0)
			return false;

		counts[numericValueArrayIndex] = count;
		// True only when the last occurrence of a value is removed.
		if (count == 0) {
			removed = true;
			--distinctCount;
			// Dropping to one distinct value needs a linear scan to find the surviving slot; e.g.
			// counts {0,2,1}, removing the last occurrence of slot 2's value leaves {0,2,0}, and
			// aonValue becomes slot 1's value.
			if (distinctCount == 1) {
				for (int i = 0; i < counts.length; i++) {
					if (counts[i] > 0) {
						aonValue = accessInfo.getNumericValue(i);
						break;
					}
				}
			} else if (distinctCount == 0) {
				aonValue = Double.NaN;
			}
		}

		return removed;
	}

	@Override
	public boolean add(double numericValue) {
		boolean added = false;
		int numericValueArrayIndex = accessInfo.getNumericValueArrayIndex(numericValue);
		int count = counts[numericValueArrayIndex] + 1;
		counts[numericValueArrayIndex] = count;
		// Only the first occurrence of a value changes the distinct count; the second distinct
		// value switches aonValue to multiValue, and later ones leave it there.
		if (count == 1) {
			distinctCount++;
			added = true;

			if (distinctCount == 1) {
				aonValue = accessInfo.getNumericValue(numericValueArrayIndex);
			} else {
				aonValue = multiValue;
			}
		}

		return added;
	}

	@Override
	public double getAonValue() {
		return aonValue;
	}

	private short cursor = 0;
	private final MutableDouble holder = new MutableDouble();

	@Override
	public MutableDouble getFirstNumericValue() {
		if (distinctCount == 0)
			return null;

		cursor = 0;
		// distinctCount is non-zero here, so some slot has a positive count and the scan stops on
		// it.
		while (cursor < counts.length && counts[cursor] == 0)
			++cursor;

		double numericValue = accessInfo.getNumericValue(cursor);
		++cursor;
		holder.setValue(numericValue);

		return holder;

	}

	@Override
	public MutableDouble getNextNumericValue() {
		// Zero-count slots are skipped; cursor ends one past the returned slot, so the next call
		// resumes after it.
		while (cursor < counts.length && counts[cursor] <= 0)
			++cursor;

		if (cursor < counts.length) {
			double numericValue = accessInfo.getNumericValue(cursor);
			++cursor;
			holder.setValue(numericValue);
			return holder;
		}

		// null marks the end of the traversal.
		return null;
	}

	@Override
	public void clear() {
		Arrays.fill(counts, 0);
		distinctCount = 0;
		aonValue = Double.NaN;
	}

	/**
	 * Return the count of distinct values currently tracked by the counter
	 */
	@Override
	public int getDistinctValueCount() {
		return distinctCount;
	}

}
