/*
 * Presents a whole existing record as a FAST message to encode for an add. Every field of the
 * template context is reported, with tags equal to record positions and values read straight from
 * the record. setIdentity attaches the record and the FAST message id before encoding, and clear()
 * detaches the record. Both field setters always throw, because the record is only read.
 */
package com.zalrizo.report.fast;

import com.zalrizo.report.record.IRPTRecord;

public final class RPTFastEncoderAddRecordMessageToReport extends RPTFastEncoderMessageToReport
{
	private IRPTRecord record;

	public RPTFastEncoderAddRecordMessageToReport(RPTFastReportAdapterMessageTemplate template)
	{
		super(template, 0);
	}
	
	final void setIdentity(IRPTRecord record, long fastMsgId_)
	{
		this.record = record;
		this.fastMsgId_ = fastMsgId_;
	}
	
	@Override
	protected final Object getRPTRecordId()
    {
        // Needs setIdentity to have attached a record first; after clear() the record is null.
        return record.getIdentifier();
    }
	
	@Override
	public final void clear()
	{
		super.clear();
		
		record = null;
	}
	
	@Override
	public final int getValueCount()
	{
		// Counts come from the template context while values and types come from the record, so
		// both must share the same field layout.
		return getTemplate().getContext().getFieldCount();
	}
	
	@Override
	public final int getFieldTagAt(int index)
	{
		// Tags equal indexes because all fields are sent in record order.
		return index;
	}
	
	@Override
	public final int getNumericValueCount()
	{
		return getTemplate().getContext().getNumericFieldCount();
	}
	
	@Override
	public final boolean isFieldNumericAt(int index)
	{
		return record.getRecordContext().isFieldNumericAt(index);
	}
	
	@Override
	public final double getNumericValueAt(int index)
	{
		return record.getNumericFieldValueAt(index);
	}
	
	@Override
	public final void setNumericValueByFieldTag(int fieldTag, double value)
	{
		throw new UnsupportedOperationException("IRPTRecord is immutable");
	}
	
	@Override
	public final int getStringValueCount()
	{
		return getTemplate().getContext().getStringFieldCount();
	}
	
	@Override
	public String getStringValueAt(int index)
	{
		return record.getStringFieldValueAt(index);
	}
	
	@Override
	public final void setStringValueByFieldTag(int fieldTag, String value)
	{
		throw new UnsupportedOperationException("IRPTRecord is immutable");
	}
	
	@Override
	public final String toString()
    {
        // Works before setIdentity or after clear(), returning a placeholder text instead.
        return null != record ? RPTFastUtils.recordToString(record) : "record not set";
    }
}
