package com.zalrizo.report.fields.aon;

/**
 * Counts the distinct values of a field that has an "All or Nothing" (AoN) setting.
 */
public interface IRPTAoNCounter {

	/**
	 * Return the count of distinct values currently tracked by the counter
	 */
	public int getDistinctValueCount();
	
	/**
	 * Resets the counter so that no values are tracked. Afterwards changes
	 * are tracked via add() and remove().
	 */
	public void clear();

}
