package com.zalrizo.report.fields.aon;

import com.zalrizo.util.mutabletypes.MutableDouble;

/**
 * Numeric counter. The AoN value is the single distinct value when exactly one is tracked, NaN
 * when none, and the multi value when two or more are tracked.
 */
public interface IRPTAoNNumericCounter extends IRPTAoNCounter {

	/**
	 * notify the counter of a value removed from the column
	 * @param numericValue
	 * @return true if the value is no longer within the set of values for the column
	 */
	public boolean remove(double numericValue);
	
	/**
	 * notify the counter of a value added to the column
	 * @param numericValue
	 * @return true if the value is a new unique value for the column
	 */
	public boolean add(double numericValue);
	
	/**
	 * get the All or Nothing for the value which is a single specific value or is a multi value
	 * as defined by the caller.
	 */
	public double getAonValue();
	
	/** 
	 * allows for the current state of the counter to be traversed
	 * @return the first unique value
	 */
	public MutableDouble getFirstNumericValue();
	
	/** 
	 * Allows for the current state of the counter to be traversed
	 * @return call only after a call to getFirstNumericValue.  Returns the next unique value.
	 */
	public MutableDouble getNextNumericValue();
}
