package com.zalrizo.util;

/**
 * Record whose field values can be replaced by an update.
 */
public interface IMutableRecord extends IRecord
{
	/**
	 * Changes this record in place, unlike the read-only IRecord it extends.
	 */
	public void updateFieldValues(IRecordUpdate source);
}
