package com.zalrizo.report.util.fields;

/**
 * Light version of IRPTFieldChanges interface.
 * Does not allow to previous-next iterate through changed fields.
 * May be reduced to simple set of bits.  
 */
public interface IRPTLightFieldChanges
{
	/** Mark certain field as changed.
	 * @param fieldIndexInRecord the field index in the record (indexing as provided by the record context). */
	boolean setFieldChangedAt(int fieldIndexInRecord);

	/**
	 * @param fieldIndexInRecord the field index in the record (indexing as provided by the record context).
	 * @return marked changed for the field */
	boolean isFieldChangedAt(int fieldIndexInRecord);

	/** Mark that no changes occurred */
	void markAllFieldsNonChanged();
}
