/*
 * A removal message for a report that carries only a record identifier and a FAST message id.
 * Every count is zero, and every value accessor or setter throws UnsupportedOperationException.
 */
package com.zalrizo.report.fast;

/**
 * Implementation for an FAST header removal message to be sent to an FAST report.
 *
 */
public final class RPTFastEncoderRmvRecordMessageToReport extends RPTFastEncoderMessageToReport
{
    private Object recordId;

    /**
     * Creates new instance.
     *
     * @param template containing template instruction
     */
    public RPTFastEncoderRmvRecordMessageToReport(RPTFastReportAdapterMessageTemplate template)
    {
        // 1 is passed as the record action, which the base header extension writes as the
        // RecordAction field.
        super(template, 1);
    }

    /**
     * The identifier must be a String or a Long, because the base header extension rejects any
     * other type with IllegalStateException.
     */
    final void setIdentity(Object recordId, long fastMsgId_)
    {
        this.recordId = recordId;
        this.fastMsgId_ = fastMsgId_;
    }

    protected final Object getRPTRecordId()
    {
        return recordId;
    }

    /**
     * Drops the identifier after the base resets its send-string flag, so the instance is ready
     * for another setIdentity.
     */
    public final void clear()
    {
        super.clear();
        recordId = null;
    }

    /**
     * Zero counts mean that a caller iterating by count never reaches the throwing accessors.
     */
    public final int getValueCount()
    {
        return 0;
    }

    public final int getFieldTagAt(final int index)
    {
        throw new UnsupportedOperationException("Rmv record message does not have data");
    }

    public final int getNumericValueCount()
    {
        return 0;
    }

    public final boolean isFieldNumericAt(final int index)
    {
        throw new UnsupportedOperationException("Rmv record message does not have data");
    }

    public final double getNumericValueAt(final int index)
    {
        throw new UnsupportedOperationException("Rmv record message does not have data");
    }

    public final void setNumericValueByFieldTag(final int fieldTag, final double value)
    {
        throw new UnsupportedOperationException("Rmv record message is immutable");
    }

    public final int getStringValueCount()
    {
        return 0;
    }

    public final String getStringValueAt(final int index)
    {
        throw new UnsupportedOperationException("Rmv record message does not have data");
    }

    public final void setStringValueByFieldTag(final int fieldTag, final String value)
    {
        throw new UnsupportedOperationException("Rmv record message is immutable");
    }

    public final String toString()
    {
        return null != recordId ? recordId.toString() : "record id is not set";
    }
}
