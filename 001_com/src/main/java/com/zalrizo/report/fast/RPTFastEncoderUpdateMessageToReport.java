package com.zalrizo.report.fast;

import com.zalrizo.report.record.IRPTRecordUpdate;

/**
 * Implementation for an FAST update message to be sent to an FAST report.
 *
 */
public final class RPTFastEncoderUpdateMessageToReport extends RPTFastEncoderMessageToReport
{
    /**
     * The record updates.
     */
    protected IRPTRecordUpdate update_;

    /**
     * Creates new instance.
     *
     * @param template containing the typed template instruction
     */
    public RPTFastEncoderUpdateMessageToReport(RPTFastReportAdapterMessageTemplate template)
    {
        // Action 3 is sent as RecordAction for every update; it never triggers the dictionary
        // clear.
        super(template, 3);
    }

    final void setIdentity(IRPTRecordUpdate update, long fastMsgId_)
    {
        this.update_ = update;
        this.fastMsgId_ = fastMsgId_;
    }

    protected final Object getRPTRecordId()
    {
        // Requires update_ to be set; calling this after clear() throws NullPointerException.
        return update_.getIdentifier();
    }

    public final void clear()
    {
        super.clear();
        update_ = null;
    }

    public final int getValueCount()
    {
        return update_.getUpdatedNumericFieldCount()
                + update_.getUpdatedStringFieldCount();
    }

    public final int getFieldTagAt(final int index)
    {
        //get the index(0...n) in the  record for the updated field index(0...m)
        return update_.getUpdatedFieldIndexInRecord(index);
    }

    public final int getNumericValueCount()
    {
        return update_.getUpdatedNumericFieldCount();
    }

    public final boolean isFieldNumericAt(final int index)
    {
        return update_.isUpdatedFieldNumericAt(index);
    }

    public final double getNumericValueAt(final int index)
    {
        return update_.getUpdatedNumericFieldValueAt(index);
    }

    /**
     * Note that the value count index is the same as the field tag.
     */
    public final void setNumericValueByFieldTag(final int fieldTag, final double value)
    {
        throw new UnsupportedOperationException("IRPTRecordUpdate is immutable");
    }

    public final int getStringValueCount()
    {
        return update_.getUpdatedStringFieldCount();
    }

    public final String getStringValueAt(final int index)
    {
        return update_.getUpdatedStringFieldValueAt(index);
    }

    /**
     * Note that the value count index is the same as the field tag.
     */
    public final void setStringValueByFieldTag(final int index, final String value)
    {
        throw new UnsupportedOperationException("IRPTRecordUpdate is immutable");
    }

    /**
     * Gets a String representation.
     */
    public final String toString()
    {
        return null != update_ ? RPTFastUtils.recordUpdateToString(update_)
                : "update not set";
    }
}
