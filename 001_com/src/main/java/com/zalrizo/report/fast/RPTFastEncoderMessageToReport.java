package com.zalrizo.report.fast;

import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.codec.TypeCodec;
import com.zalrizo.protocol.fast.context.IFastEncoderContext;
import com.zalrizo.protocol.fast.diagnose.FastOutputStream;
import com.zalrizo.protocol.fast.error.FastException;
import com.zalrizo.protocol.fast.error.FastSessionResetException;
import com.zalrizo.protocol.fast.type.Type;
import com.zalrizo.report.record.RPTRecordEvent;

import java.io.IOException;

/**
 * Base implementation for an FAST message to be sent to an FAST report.
 *
 */
public abstract class RPTFastEncoderMessageToReport implements IRPTFastEncoderMessage
{
    /**
     * Parent template for FAST messages.
     */
    protected final RPTFastReportAdapterMessageTemplate template_;
    /**
     * The specific record action.
     */
    protected final int action_;
    /**
     * Flag to indicate that the RPT record identifier string is to be sent on encoding.
     */
    protected boolean isSendingRptRecordIdString_;
    /**
     * FAST message identifier.
     */
    protected long fastMsgId_;

    /**
     * Creates new instance.
     *
     * @param template_ containing template instruction
     * @param action_ default type of action
     */
    protected RPTFastEncoderMessageToReport(RPTFastReportAdapterMessageTemplate template_, int action_)
    {
        this.template_ = template_;
        this.action_ = action_;
    }

    /**
     * Used by child classes to determine if they need to send the RPT record
     * identifier as a string.
     *
     * @return <code>true</code> if string is to be sent
     */
    protected final boolean isSendingRptRecordIdString()
    {
        return isSendingRptRecordIdString_;
    }

    /**
     * Used by child classes to notify the parent than the RPT record
     * identifier String is to be sent on encoding.
     */
    protected final void setSendingRptRecordIdString()
    {
        isSendingRptRecordIdString_ = true;
    }

    public final long getIdentifier()
    {
        return fastMsgId_;
    }

    /**
     * Gets the parent template.
     *
     * @return the template
     */
    public final RPTFastReportAdapterMessageTemplate getTemplate()
    {
        return template_;
    }

    //all numeric values are handled as doubles, never as longs
    public final int getDoubleValueCount()
    {
        // Every numeric field is reported as a double, so the long count is always 0 and long
        // accessors convert to and from double.
        return getNumericValueCount();
    }

    public final int getLongValueCount()
    {
        return 0;
    }

    public final boolean isFieldNumericDoubleAt(int index)
    {
        return isFieldNumericAt(index);
    }

    public final boolean isFieldNumericLongAt(int index)
    {
        return false;
    }

    public final long getNumericLongValueAt(int index)
    {
        // Narrowing cast truncates toward zero; NaN becomes 0 and out-of-range values clamp to
        // Long.MIN_VALUE or Long.MAX_VALUE.
        return (long) getNumericValueAt(index);
    }

    public final void setNumericValueByFieldTag(int fieldTag, long value)
    {
        // Values beyond 2^53 lose precision in this conversion.
        setNumericValueByFieldTag(fieldTag, (double) value);
    }

    /**
     * Gets the RPT record identifier.<br /><br />
     * Note that specific classes may return a <code>null</code>.
     */
    protected abstract Object getRPTRecordId();

    /**
     * Gets process type.
     *
     * @return the type of process
     */
    protected final int getRecordAction()
    {
        return action_;
    }

    /**
     * Encodes the RPT header extension which contains specific information about
     * the presence of certain elements.
     *
     * @param outputStream to encode to
     * @return number of bytes encoded
     * @throws FastException if not correct
     * @throws IOException if data cannot be encoded
     * @throws FastSessionResetException if session shall be reset
     */
    final int encodeHeaderExtension(FastOutputStream outputStream)
        throws FastException, IOException, FastSessionResetException
    {
        // Fields are written in a fixed order (action, id type, then the optional string flag and
        // string); the decoder must read them in the same order.
        int totalLen = outputStream.encode("RecordAction", Type.UNSIGNED,
                        TypeCodec.UINT, getRecordAction());
        final Object rptId = getRPTRecordId();
        // A Long id writes only the type flag, while a String id also writes whether the string
        // follows. For a String id with the flag unset, 0 is sent for RPTRecIdSent.
        if (rptId instanceof String)
        {
            totalLen += outputStream.encode("RPTRecIdType", Type.UNSIGNED,
                            TypeCodec.UINT, 0L);
            if (isSendingRptRecordIdString())
            {
                totalLen += outputStream.encode("RPTRecIdSent", Type.UNSIGNED,
                                TypeCodec.UINT, 1L);//yes
                //send the str-id instead of integer for RPT
                totalLen += outputStream.encode("RPTRecIdStr",
                                Type.ASCII, TypeCodec.ASCII, rptId.toString());
            }
            else
            {
                totalLen += outputStream.encode("RPTRecIdSent", Type.UNSIGNED,
                                TypeCodec.UINT, 0L);//send integer
            }
        }
        else if (rptId instanceof Long)
        {
            totalLen += outputStream.encode("RPTRecIdType", Type.UNSIGNED,
                            TypeCodec.UINT, 1L);
        }
        else
        {
            // Any other id type is rejected here, and a null id reaches this branch too, where
            // getClass() throws NullPointerException instead.
            throw new IllegalStateException("Record identifier of type "
                    + rptId.getClass().getName() + " is not supported");
        }
        return totalLen;
    }

    /**
     * Resets only the string-id flag; fastMsgId_ and the action keep their values, so pooled
     * instances must be given a new identity before reuse.
     */
    public void clear()
    {
        isSendingRptRecordIdString_ = false;
    }

    final void onFinishEncodingMessage(IFastEncoderContext encoderContext, IFastMessage message)
    {
        // Action 1 is the value the removal message passes to its constructor; after such a
        // message the template dictionary is cleared, so the next message for this template is
        // encoded without prior state.
        if (RPTRecordEvent.EVENT_RECORD_REMOVED == getRecordAction())
        {
            //clear state for record
            template_.encoderClearDictionary(message);
        }
    }

}
