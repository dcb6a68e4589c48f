package com.zalrizo.report.record;

import com.zalrizo.report.util.IRPTRecordFieldValueFiller;
import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.value.Value;

/**
 * Generalized implementation of IValueFiller for RPT records.
 */
public class RPTRecordFieldValueFiller implements IRPTRecordFieldValueFiller<IRPTRecord>
{
	/**
	 * Shared by every fillValue call until purge or the next setRecord, so one instance serves
	 * only one record at a time.
	 */
	protected IRPTRecord record_;
	
	/**
	 * Is equivalent to RPTRecordFieldValueFiller(null).
	 */
	public RPTRecordFieldValueFiller() { this(null); }
	
	/**
	 * Creates a new instance associated with a specific record.
	 */
	public RPTRecordFieldValueFiller(IRPTRecord record) { record_ = record; }
	
	/**
	 * Default implementation just sets the required record.
	 */
	
	public IValueFiller getInstance(IRPTRecord record) {
		// Rebinds this same instance rather than creating a new one, so a returned filler is only
		// valid until the next getInstance call.
		setRecord(record);
		return this;
	}
	
	/**
	 * Associates a specific record with this filler.
	 */
	public void setRecord(IRPTRecord record) { record_ = record; }
	/**
	 * Returns the record associated with this filler.
	 */
	public IRPTRecord getRecord() { return record_; }
	
	/**
	 * Resets obsolete part of the state.
	 * In this case it just sets internal state to null
	 * to prevent memory leak.
	 */
	public void purge() 
	{
		record_ = null;
	}
	
	/**
	 * @see com.zalrizo.util.IValueFiller#fillValue(Object, Value) for details.
	 * <P>
	 * Default implementation gets field index by its name,
	 * determines its type using record context and 
	 * fills the passed value with the required value.
	 * If a record implements the IValueFiller interface itself,
	 * the method just delegates the functionality to it.
	 */
	public boolean fillValue(Object fieldName, Value value)
	{
		// After purge, or when built with no record, every lookup reports the field as absent.
		if (record_ == null) return false;
		
		IValueFiller filler = getFillerOfRecord();
		
		// A record that fills values itself takes precedence over the context-based lookup.
		if (filler != null) return filler.fillValue(fieldName, value);
		
		IRPTRecordContext context = record_.getRecordContext();
		int index = getFieldIndex(context, fieldName);
		
		// A negative index means the record's context has no such field, so the value is left
		// untouched.
		if (index < 0) return false;
		
		// The type is set before the value so the value is stored under the field's declared type.
		value.setType(context.getFieldTypeAt(index));
		if (context.isFieldNumericAt(index))
		{
				value.setValue(record_.getNumericFieldValueAt(index));
		}
		else value.setValue(record_.getStringFieldValueAt(index));
		return true;
	}

	public String toString()
	{
		return "RPTRecordFieldValueFiller [" + record_ + "]";
	}

	protected IValueFiller getFillerOfRecord()
	{
		return (record_ instanceof IValueFiller) ? (IValueFiller) record_ : null;
	}

	/**
	 * Method returns field index of specified fieldID.
	 * Subclasses may override this method.
	 * At this moment it works exactly like IRPTRecordContext.getFieldIndex method.
	 * 
	 * @param context - record context
	 * @param fieldIdentifier - identifier of field whose index should be determined
	 * @return index of field with specified identifier or -1 if record does not have this field 
	 */
	protected int getFieldIndex(IRPTRecordContext context, Object fieldIdentifier)
	{
		return context.getFieldIndex(fieldIdentifier);
	}
}
