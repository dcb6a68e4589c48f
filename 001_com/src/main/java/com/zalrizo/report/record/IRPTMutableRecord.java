package com.zalrizo.report.record;

/**
 * <code>IRPTMutableRecord</code> is an extension of <code>IRPTRecord</code> that allows to
 * update field values of underlying records.
 *
 */
public interface IRPTMutableRecord extends IRPTRecord {
	
	/**
	 * Shared zero-length array; it has no elements to modify, so one instance can be returned
	 * wherever an empty result of this type is needed.
	 */
	public static final IRPTMutableRecord[] EMPTY_ARRAY = new IRPTMutableRecord[0];
	
	/**
	 * Allows to update entire field values of the record instance.  If initial and updated records come from different <code>IRPTRecordContext</code>
	 * it's possible to use <code>IRPTRecordContext.getFieldIndex(Object)</code> method to properly map field values coming from different record contexts.
	 * @param updateWith - record from which should be taken field values.
	 */
	public void updateFieldValues(IRPTRecord updateWith);
	
	/**
	 * Retrieves updates from the <code>IRPTRecordUpdate</code> and applies to the original record.  The reason why this method returns boolean
	 * is because it is possible to ignore certain updates.  
	 * @return <code>false</code> if not all field values has been updated.  
	 */
	public boolean updateFieldValues(IRPTRecordUpdate updateWith);

	/**
	 * Updates string value of the field by supplied field index. 
	 * @param newValue - new value of the field
	 * @param index - index of the field
	 * @return <code>true</code> if succeeded.
	 */
	public boolean setStringFieldValueAt(String newValue, int index);

	/**
	 * Updates numeric value of the field by supplied field index.
	 * @param newValue - new value of the field
	 * @param index - index of the field
	 * @return <code>true</code> if succeeded.
	 */
	public boolean setNumericFieldValueAt(double newValue, int index);

	/**
	 * Updates timestamp value (in nanoseconds since epoch) of the <code>IRPTRecord</code> by supplied field index.
	 * @param newValue - new value of the field
	 * @param index - index of the field
	 * @return <code>true</code> if succeeded.
	 */
	public boolean setNanosSinceEpochAt(long newValue, int index);

}
