package com.zalrizo.report.fast;

import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.context.IFastEncoderContext;
import com.zalrizo.report.record.IRPTRecordUpdate;

/**
 * Implementation for an FAST update message to be sent to an FAST client.
 *
 */
public final class RPTFastEncoderUpdateMessage extends RPTFastEncoderMessage
    implements IRPTFastEncoderUpdateMessage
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
    public RPTFastEncoderUpdateMessage(RPTFastMessageTemplate template)
    {
        super(template);
    }

    /**
     * Does not call setSendingRptRecordIdString or touch control flags; only the ids and the
     * update are replaced.
     */
    public final void setIdentity(IRPTRecordUpdate update, long querySrcId_, long fastMsgId_)
    {
        this.querySrcId_ = querySrcId_;
        this.update_ = update;
        this.fastMsgId_ = fastMsgId_;
    }

    final void onFinishEncodingMessage(IFastEncoderContext encoderContext, IFastMessage message)
    {
        //a partial update is never removing the record!
    }

    /**
     * Combined count of numeric and string updates; each index refers to an updated field, not a
     * record position.
     */
    public int getValueCount()
    {
        return update_.getUpdatedNumericFieldCount() + update_.getUpdatedStringFieldCount();
    }

    public final int getNumericValueCount()
    {
        return update_.getUpdatedNumericFieldCount();
    }

    public final int getStringValueCount()
    {
        return update_.getUpdatedStringFieldCount();
    }

    public boolean isFieldNumericAt(final int index)
    {
        return update_.isUpdatedFieldNumericAt(index);
    }

    public final int getFieldTagAt(final int index)
    {
        //get the index(0...n) in the record for the updated field index(0...m)
        final int updatedFieldIndexInRecord = update_.getUpdatedFieldIndexInRecord(index);
        // The update's index is in the complete record and is converted to the template's
        // restricted record to form the tag.
        return getTemplate().getIndexInRestrictedRecord(updatedFieldIndexInRecord);
    }

    public final double getNumericValueAt(final int index)
    {
        return update_.getUpdatedNumericFieldValueAt(index);
    }

    public final String getStringValueAt(final int index)
    {
        return update_.getUpdatedStringFieldValueAt(index);
    }

    public final void clear()
    {
        super.clear();
        update_ = null;
    }

    /**
     * Gets a String representation.
     */
    public final String toString()
    {
        return null != update_ ? RPTFastUtils.recordUpdateToString(update_)
                : "update not set";
    }

    /**
     * Note that the value count index is the same as the field tag.
     */
    public final void setNumericValueByFieldTag(final int fieldTag, final double value)
    {
        throw new UnsupportedOperationException("IRPTRecordUpdate is immutable");
    }

    /**
     * Note that the value count index is the same as the field tag.
     */
    public final void setStringValueByFieldTag(final int fieldTag, final String value)
    {
        throw new UnsupportedOperationException("IRPTRecordUpdate is immutable");
    }

    protected final Object getRPTFieldId(final int index)
    {
        //get the index(0...n) in the  record for the updated field index(0...m)
        final int updatedFieldIndexInRecord = update_.getUpdatedFieldIndexInRecord(index);
        //the index in the restricted record
        final int indexInRestrictedRecord = getTemplate().getIndexInRestrictedRecord(updatedFieldIndexInRecord);
        //the id of the field
        return  getTemplate().getContext()
            .getFieldIdentifierAt(indexInRestrictedRecord);
    }
}
