package com.zalrizo.report.record;

/**
 * Representation of an update for the corresponding record.
 */
public interface IRPTRecordUpdate extends Cloneable{
	
	/**
	 * Shared zero-length array; it has no elements to modify, so one instance can be reused for
	 * "no updates".
	 */
	public static final IRPTRecordUpdate[] EMPTY_ARRAY = new IRPTRecordUpdate[0];
	
	/**
	 * Identifier of the record that is being changed.
	 */
	public Object getIdentifier();
	public int getUpdatedNumericFieldCount();
	public int getUpdatedStringFieldCount();
	public double getUpdatedNumericFieldValueAt(int index);
	public long getUpdatedNanosSinceEpochAt(int index);
	public String getUpdatedStringFieldValueAt(int index);
	public boolean isUpdatedFieldNumericAt(int index);
	/**
	 * Maps the i-th updated field to its field index in the record context, so updates can be
	 * applied to a full record.
	 */
	public int getUpdatedFieldIndexInRecord(int i);
	public Object clone();
	public IRPTRecordContext getRecordContext();
	
	public IRPTRecord getUpdatedRecord();
	
	/**
	 * Returns RPTDefaultRecordUpdate, the concrete update type.
	 */
	public RPTDefaultRecordUpdate createDefaultUpdate();

}
