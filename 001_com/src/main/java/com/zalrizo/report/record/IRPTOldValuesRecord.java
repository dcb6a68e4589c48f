package com.zalrizo.report.record;

/**
 * <code>IRPTOldValuesRecord</code> is an interface that could be implemented/extended
 * by the classes that implement <code>IRPTRecord</code> and they should return previous field values of
 * the record for corresponding field indexes.  
 */
public interface IRPTOldValuesRecord extends IRPTRecord {
	
	/**
	 * Returns old numeric field value. 
	 * @param index - numeric field index
	 * @return old value of the field
	 */
	public double getOldNumericFieldValueAt(int index);
	
	/**
	 * Returns old string field value.
	 * @param index - string field index
	 * @return old value of the field
	 */
	public String getOldStringFieldValueAt(int index);
}
