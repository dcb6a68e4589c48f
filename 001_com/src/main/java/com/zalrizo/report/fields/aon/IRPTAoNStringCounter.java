package com.zalrizo.report.fields.aon;

import com.zalrizo.util.ObjectHolder;

/**
 * String counter. The AoN value is the single distinct value when exactly one is tracked, null
 * when none, and the multi value when two or more are tracked.
 */
public interface IRPTAoNStringCounter extends IRPTAoNCounter {

	/**
	 * notify the counter of a value removed from the column
	 * @param stringValue
	 * @return true if the value is no longer within the set of values for the column
	 */
	public boolean remove(String stringValue);
	
	/**
	 * notify the counter of a value added to the column
	 * @param stringValue
	 * @return true if the value is a new unique value for the column
	 */
	public boolean add(String stringValue);
	
	/**
	 * get the All or Nothing for the value which is a single specific value or is a multi value
	 * as defined by the caller.
	 */
	public String getAonValue();
	
	/**
	 * allows for the current state of the counter to be traversed
	 * @return the first unique value
	 */
	public ObjectHolder<String> getFirstStringValue();
	
	/**
	 * Allows for the current state of the counter to be traversed
	 * @return call only after a call to getFirstStringValue.  Returns the next unique value.
	 */
	public ObjectHolder<String> getNextStringValue();
	

}
