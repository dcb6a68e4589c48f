/*
 * Counts occurrences of string values in a fixed int array whose slots are mapped to and from
 * strings by the supplied access info. Each add and remove keeps the distinct count and the AoN
 * value current: null with no values, the single string when exactly one slot has a positive
 * count, and multiValue otherwise. getFirstStringValue and getNextStringValue walk the slots in
 * index order with one shared cursor and one reused holder, so a caller must read each value
 * before the next call.
 */
package com.zalrizo.report.fields.aon;

import com.zalrizo.util.IFieldValidValuesArrayAccessInfo;
import com.zalrizo.util.ObjectHolder;

import java.util.Arrays;

import javax.annotation.Nonnull;

public class RPTAoNStringArrayCounter implements IRPTAoNStringCounter {

	@Nonnull
	private final int[] counts;
	/**
	 * Changes only when a slot goes from 0 to 1 or from 1 to 0, so it equals the number of slots
	 * with a positive count.
	 */
	private short distinctCount;
	private String aonValue;
	private final String multiValue;
	private final IFieldValidValuesArrayAccessInfo accessInfo;

	public RPTAoNStringArrayCounter(String multiValue, IFieldValidValuesArrayAccessInfo accessInfo) {
		super();
		this.accessInfo = accessInfo;
		counts = new int[accessInfo.getArraySize()];
		Arrays.fill(counts, 0);
		distinctCount = 0;
		aonValue = null;
		this.multiValue = multiValue;
	}

	@Override
	public boolean remove(String stringValue) {
		boolean removed = false;

		int stringValueArrayIndex = accessInfo.getStringValueArrayIndex(stringValue);
		// An unmatched remove leaves the count at zero and changes nothing.
		int count = counts[stringValueArrayIndex] - 1;
		if (count < 0)
			return false;

		counts[stringValueArrayIndex] = count;
		// True only when the last occurrence of a value is removed.
		if (count == 0) {
			--distinctCount;
			removed = true;
			// Back to one distinct value: scan for the surviving slot; e.g. counts {3,0,1},
			// removing slot 2's last occurrence leaves {3,0,0}, so aonValue becomes slot 0's
			// string.
			if (distinctCount == 1) {
				for (int i = 0; i < counts.length; i++) {
					if (counts[i] > 0) {
						aonValue = accessInfo.getStringValue(i);
						break;
					}
				}
			} else if (distinctCount == 0) {
				aonValue = null;
			}
		}

		return removed;
	}

	@Override
	public boolean add(String stringValue) {
		boolean added = false;

		int stringValueArrayIndex = accessInfo.getStringValueArrayIndex(stringValue);
		int count = counts[stringValueArrayIndex] + 1;
		counts[stringValueArrayIndex] = count;
		// Only a first occurrence counts as new; the second distinct string switches aonValue to
		// multiValue, and later ones keep it.
		if (count == 1) {
			distinctCount++;
			added = true;
			if (distinctCount == 1) {
				aonValue = accessInfo.getStringValue(stringValueArrayIndex);
			} else {
				aonValue = multiValue;
			}
		}

		return added;
	}

	@Override
	public String getAonValue() {
		return aonValue;
	}

	/**
	 * Return the count of distinct values currently tracked by the counter
	 */
	@Override
	public int getDistinctValueCount() {
		return distinctCount;
	}

	private short cursor = 0;
	private final ObjectHolder<String> holder = new ObjectHolder<>();

	@Override
	public ObjectHolder<String> getFirstStringValue() {
		if (distinctCount == 0)
			return null;

		cursor = 0;
		// A positive distinctCount guarantees a slot with a positive count, so the scan stops on
		// it.
		while (cursor < counts.length && counts[cursor] == 0)
			++cursor;

		String stringValue = accessInfo.getStringValue(cursor);
		++cursor;
		holder.setObject(stringValue);

		return holder;

	}

	@Override
	public ObjectHolder<String> getNextStringValue() {
		// Skips empty slots; cursor is left one past the returned slot, so repeated calls advance
		// through the array.
		while (cursor < counts.length && counts[cursor] <= 0)
			++cursor;

		if (cursor < counts.length) {
			String stringValue = accessInfo.getStringValue(cursor);
			++cursor;
			holder.setObject(stringValue);
			return holder;
		}

		// null signals that no slots with a positive count remain.
		return null;
	}

	@Override
	public void clear() {
		Arrays.fill(counts, 0);
		distinctCount = 0;
		aonValue = null;
	}

}
