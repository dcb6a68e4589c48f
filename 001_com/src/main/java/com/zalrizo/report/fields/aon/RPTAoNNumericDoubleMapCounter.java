/*
 * Counts occurrences of each distinct double in a hash map from value to a MutableInteger count.
 * add creates an entry on first sight, and remove deletes the entry when its count reaches zero,
 * so the map's size always equals the distinct count. The AoN value is derived from that size on
 * each read rather than stored. Traversal uses the map's own first and next entry iteration and
 * returns one holder, reused for each value.
 */
package com.zalrizo.report.fields.aon;

import com.zalrizo.util.map.DoubleToObjectHashMap;
import com.zalrizo.util.mutabletypes.MutableDouble;
import com.zalrizo.util.mutabletypes.MutableInteger;

import javax.annotation.Nonnull;

public class RPTAoNNumericDoubleMapCounter implements IRPTAoNNumericCounter {

	@Nonnull
	private final DoubleToObjectHashMap entries;
	private final double multiValue;

	public RPTAoNNumericDoubleMapCounter(double multiValue) {
		super();
		entries = new DoubleToObjectHashMap(11);
		this.multiValue = multiValue;
	}

	@Override
	public boolean remove(double numericValue) {
		boolean removed = false;

		DoubleToObjectHashMap.Entry entry = entries.getEntry(numericValue);
		if (entry != null) {
			// The stored MutableInteger is changed in place, so the map needs no second put.
			MutableInteger value = (MutableInteger) entry.getValue();
			value.setValue(value.getValue() - 1);
			// E.g. a count of 1 drops to 0, the key is removed and true is returned; a count of 3
			// drops to 2 and false is returned. An absent value changes nothing and returns false.
			if (value.getValue() <= 0) {
				entries.remove(numericValue);
				removed = true;
			}
		}

		return removed;
	}

	@Override
	public boolean add(double numericValue) {
		boolean added = false;

		DoubleToObjectHashMap.Entry entry = entries.getEntry(numericValue);
		if (entry != null) {
			MutableInteger value = (MutableInteger) entry.getValue();
			value.setValue(value.getValue() + 1);
		} else {
			entries.put(numericValue, new MutableInteger(1));
			added = true;
		}

		return added;
	}

	@Override
	public double getAonValue() {
		// One entry yields its key, none yields NaN, and two or more yield multiValue; e.g.
		// add(2.5) twice and add(4.0) once give size 2 and thus multiValue.
		return entries.size() == 1 ? ((DoubleToObjectHashMap.Entry) entries.getFirstEntry()).getKey()
				: (entries.size() == 0 ? Double.NaN : multiValue);
	}

	@Override
	public MutableDouble getFirstNumericValue() {
		return toNumericValue((DoubleToObjectHashMap.Entry) entries.getFirstEntry());
	}

	@Override
	public MutableDouble getNextNumericValue() {
		return toNumericValue((DoubleToObjectHashMap.Entry) entries.getNextEntry());
	}

	/**
	 * Shared by both traversal methods and overwritten on each call, so a caller must copy the
	 * value before calling again.
	 */
	private final MutableDouble holder = new MutableDouble();

	private MutableDouble toNumericValue(DoubleToObjectHashMap.Entry entry) {
		if (entry != null) {
			holder.setValue(entry.getKey());
			return holder;
		}

		return null;
	}

	@Override
	public void clear() {
		entries.clear();
	}

	/**
	 * Return the count of distinct values currently tracked by the counter
	 */
	@Override
	public int getDistinctValueCount() {
		return entries.size();
	}

}
