package com.zalrizo.report.record;

/**
 * <code>IRPTLowLevelRecord</code> is an extension of <code>IRPTRecord</code>, that can return numeric and
 * string field values directly by index.  Typically it should be used if there is a need to have fast access to
 * field values by index.
 * Also in contrast to <code>IRPTRecord</code>, field indexes for <code>IRPTLowLevelRecord</code> are calculated
 * separately for string and numeric fields.  
 *
 */
public interface IRPTLowLevelRecord extends IRPTRecord {
	
	/**
	 * Returns numeric field value for specified field index.  
	 * @param index - field index.  Field index should be in range of [0..numeric field count[.
	 * No validation of the index is performed.
	 * @return numeric field value
	 */
	public double getNumericFieldValueByIndex(int index);

	/**
	 * Returns string field value for specified field index.
	 * @param index - field index.  Field index should be in range of [0..string field count[.
	 * No validation of the index is performed.
	 * @return string field value
	 */
	public String getStringFieldValueByIndex(int index);
}
