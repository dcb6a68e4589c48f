/*
 * Wraps an immutable IRPTRecord as a FAST encoder message. Field values are read straight from the
 * record, but field counts come from the template's record context, which may be a restricted
 * subset of the record's fields. Each template position is mapped to the record's position through
 * the template before a value is read. A caller binds a record with setIdentity and may add a
 * requested id and a record action; the template then drives encodeHeaderExtension and
 * onFinishEncodingMessage. clear drops the record so the instance can be bound again.
 */
package com.zalrizo.report.fast;

import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.codec.TypeCodec;
import com.zalrizo.protocol.fast.context.IFastEncoderContext;
import com.zalrizo.protocol.fast.diagnose.FastOutputStream;
import com.zalrizo.protocol.fast.error.FastException;
import com.zalrizo.protocol.fast.error.FastSessionResetException;
import com.zalrizo.protocol.fast.type.Type;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTRecordEvent;

import java.io.IOException;

/**
 * Implementation for an FAST record message.
 *
 */
public final class RPTFastEncoderRecordMessage extends RPTFastEncoderMessage
    implements IRPTFastEncoderRecordMessage
{
    /**
     * The specific record action.
     */
    private int recordAction;
    /**
     * Requested identifier, encoded instead of the record action when set.
     */
    private long requestedId;
    /**
     * The record.
     */
    private IRPTRecord record;

    public RPTFastEncoderRecordMessage(RPTFastMessageTemplate template)
    {
        super(template);
        // The same flag call runs in clear, so a new instance and a cleared one start from the
        // same control flag state.
        controlFlags_.set(FLAG_ZERO);
    }

    /**
     * What follows the inherited header fields depends on two flags. Explicit identity adds the
     * record id as an ASCII string, and a requested id takes the place of the record action, so
     * the two are never both written. For example, with explicit identity and no requested id the
     * order is the inherited fields, then RPTRecIdStr, then RecordAction. The result is the sum of
     * the byte counts that each encode call returns.
     */
    final int encodeHeaderExtension(FastOutputStream outputStream)
        throws FastException, IOException, FastSessionResetException
    {
        int totalLen = super.encodeHeaderExtension(outputStream);
        if (isExplicitIdentitySet())
        {
            totalLen += outputStream.encode("RPTRecIdStr",
                            Type.ASCII, TypeCodec.ASCII, getRecordIdString());
        }
        if (isRequestedIdSet())
        {
            totalLen += outputStream.encode("RequestId",
                            Type.UNSIGNED, TypeCodec.UINT,
                            getRequestedId());
        }
        else
        {
            totalLen += outputStream.encode("RecordAction",
                            Type.UNSIGNED, TypeCodec.UINT,
                            getStoredRecordAction());
        }
        return totalLen;
    }

    /**
     * Marks the identity as explicit, so the header carries the record id string, and takes the
     * FAST message id from the caller rather than deriving it from the record.
     */
    public final void setIdentity(final IRPTRecord record,
            final long querySrcId_, final long fastMsgId_)
    {
        controlFlags_.set(BIT_EXPLICIT_IDENTITY);
        this.querySrcId_ = querySrcId_;
        this.record = record;
        this.fastMsgId_ = fastMsgId_;
    }

    /**
     * The record identifier must be a Long, because it is cast to become the FAST message id; any
     * other type throws ClassCastException. This form does not set the explicit identity flag.
     */
    public final void setIdentity(final IRPTRecord record,
            final long querySrcId_)
    {
        this.querySrcId_ = querySrcId_;
        this.record = record;
        //get the FAST message id based on the rpt record id
        fastMsgId_ = ((Long)record.getIdentifier()).longValue();
    }

    /**
     * Sets the requested id, which is encoded in place of the record action.
     */
    public final void setRequestedId(final long requestedId,
            final boolean exactId)
    {
        // exactId only adds the assigned bit; in both cases the requested id is then encoded in
        // place of the record action.
        controlFlags_.set(BIT_REQUESTED_ID);
        this.requestedId = requestedId;
        if (exactId)
        {
            controlFlags_.set(BIT_REQUESTED_ID_ASSIGNED);
        }
    }


    final void onFinishEncodingMessage(IFastEncoderContext encoderContext, IFastMessage message)
    {
        // Compares the action stored by setRecordAction with the removal event. On a match, the
        // template clears the encoder dictionary state for this message once it has been encoded.
        if (RPTRecordEvent.EVENT_RECORD_REMOVED == getStoredRecordAction())
        {
            //clear state for record
            template_.encoderClearDictionary(message);
        }
    }

    public final void setIsFilteredOut()
    {
        controlFlags_.set(BIT_FILTERED_OUT);
    }

    private final boolean isExplicitIdentitySet()
    {
        return controlFlags_.isSet(BIT_EXPLICIT_IDENTITY);
    }

    private final boolean isRequestedIdSet()
    {
        return controlFlags_.isSet(BIT_REQUESTED_ID);
    }

    private final long getRequestedId()
    {
        return requestedId;
    }

    public final void setRecordAction(final int action)
    {
        this.recordAction = action;
    }

    private final int getStoredRecordAction()
    {
        return recordAction;
    }

    /**
     * @return <code>record.getIdentifier().toString()</code>
     */
    private final String getRecordIdString()
    {
        return record.getIdentifier().toString();
    }

    /**
     * Counts come from the template's context, so a restricted template reports only its own
     * fields, not every field of the bound record.
     */
    public int getValueCount()
    {
        return getTemplate().getContext().getFieldCount();
    }

    public final int getNumericValueCount()
    {
        return getTemplate().getContext().getNumericFieldCount();
    }

    public final int getStringValueCount()
    {
        return getTemplate().getContext().getStringFieldCount();
    }

    /**
     * These accessors treat index as a position in the template's context and map it through
     * getIndexInCompleteRecord before reading the record. For example, if position 1 maps to 3,
     * record field 3 is read. All of them need a bound record.
     */
    public boolean isFieldNumericAt(final int index)
    {
        return record.getRecordContext().isFieldNumericAt(getTemplate().getIndexInCompleteRecord(index));
    }

    public final int getFieldTagAt(final int index)
    {
        // The field tag is the template position itself, with no mapping.
        return index;
    }

    public final double getNumericValueAt(final int index)
    {
        return record.getNumericFieldValueAt(getTemplate().getIndexInCompleteRecord(index));
    }

    public final String getStringValueAt(final int index)
    {
        return record.getStringFieldValueAt(getTemplate().getIndexInCompleteRecord(index));
    }

    public final void clear()
    {
        // After clear, the accessors that read the record need setIdentity again, and toString
        // reports that no record is set.
        super.clear();
        controlFlags_.set(FLAG_ZERO);
        record = null;
    }

    /**
     * Note that the value count index is the same as the field tag.
     */
    public final void setNumericValueByFieldTag(final int fieldTag, final double value)
    {
        throw new UnsupportedOperationException("IRPTRecord is immutable");
    }

    /**
     * Note that the value count index is the same as the field tag.
     */
    public final void setStringValueByFieldTag(final int fieldTag, final String value)
    {
        throw new UnsupportedOperationException("IRPTRecord is immutable");
    }

    /**
     * Gets a String representation.
     */
    public final String toString()
    {
        if (null == record)
        {
            return "record not set";
        }
        final StringBuilder buf = new StringBuilder();
        final IRPTRecordContext encoderContext = getTemplate().getContext();
        final IRPTRecordContext completeRecordContext = record.getRecordContext();
        // A RESTRICTED section is printed before the COMPLETE one only when the template's field
        // count differs from the record's. With equal counts the output is just the full record
        // text.
        if (encoderContext.getFieldCount() != completeRecordContext.getFieldCount())
        {
            buf.append("RESTRICTED---> ");
            // add stays false until the first entry is written, so a separator precedes every
            // entry except the first.
            boolean add = false;
            for (int i = 0, lim = encoderContext.getFieldCount(); i < lim; i++)
            {
                final Object rptId = encoderContext.getFieldIdentifierAt(i);
                final int indexInCompleteRecord = getTemplate().getIndexInCompleteRecord(i);
                if (encoderContext.isFieldNumericAt(i))
                {
                    final double num = record.getNumericFieldValueAt(indexInCompleteRecord);
                    // NaN numbers here, and null strings below, count as absent and are skipped.
                    if (Double.isNaN(num))
                    {
                        continue;
                    }
                    if (add)
                    {
                        buf.append(", ");
                    }
                    else
                    {
                        add = true;
                    }
                    // Each entry reads [template position-record position]id=value, for example
                    // [1-3]X=2.5.
                    buf.append('[');
                    buf.append(i);
                    buf.append('-');
                    buf.append(indexInCompleteRecord);
                    buf.append(']');
                    buf.append(rptId).append("=");
                    buf.append(num);
                }
                else
                {
                    final String str = record.getStringFieldValueAt(indexInCompleteRecord);
                    if (null == str)
                    {
                        continue;
                    }
                    if (add)
                    {
                        buf.append(", ");
                    }
                    else
                    {
                        add = true;
                    }
                    buf.append('[');
                    buf.append(i);
                    buf.append('-');
                    buf.append(indexInCompleteRecord);
                    buf.append(']');
                    buf.append(rptId).append("=");
                    buf.append(str);
                }
            }
            buf.append(", COMPLETE---> ");
        }
        buf.append(RPTFastUtils.recordToString(record));
        return buf.toString();
    }


    /**
     * Each bit number is the previous one plus one, which gives 1 to 4 for the bits below.
     * Inserting a bit shifts every later number.
     */
    private static final int FLAG_ZERO = 0;
    /**
     * See {@link #setRequestedId(long, boolean)}.
     */
    private static final byte BIT_REQUESTED_ID = FLAG_ZERO + 1;
    private static final byte BIT_REQUESTED_ID_ASSIGNED = BIT_REQUESTED_ID + 1;
    private static final byte BIT_EXPLICIT_IDENTITY = BIT_REQUESTED_ID_ASSIGNED + 1;
    private static final byte BIT_FILTERED_OUT = BIT_EXPLICIT_IDENTITY + 1;
}
