/*
 * Provides the shared base for report messages that are encoded. It holds the template, a control
 * bit vector sized by NUMBER_OF_CONTROL_BITS, the FAST message id and the query source id, and
 * writes the header extension from them. Subclasses supply field counts, values and the finish
 * hook. The base maps every numeric access onto doubles, so the long count is 0 and long values
 * are truncated doubles.
 */
package com.zalrizo.report.fast;

import static com.zalrizo.report.fast.RPTFastConstants.*;

import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.codec.TypeCodec;
import com.zalrizo.protocol.fast.context.IFastEncoderContext;
import com.zalrizo.protocol.fast.diagnose.FastOutputStream;
import com.zalrizo.protocol.fast.error.FastException;
import com.zalrizo.protocol.fast.error.FastSessionResetException;
import com.zalrizo.protocol.fast.type.Type;
import com.zalrizo.protocol.fast.util.BitVector;

import java.io.IOException;

public abstract class RPTFastEncoderMessage implements IRPTFastEncoderMessage 
{
	protected final RPTFastMessageTemplate template_;
    /**
     * Written as the first header value, and reset by clear() to NUMBER_OF_CONTROL_BITS bits.
     */
    protected final BitVector controlFlags_;
    protected long fastMsgId_; // FAST message identifier
    /**
     * Written as the second header value.
     */
    protected long querySrcId_;
    
	public RPTFastEncoderMessage(RPTFastMessageTemplate template)
    {
       this.template_ = template; 
       this.controlFlags_ = new BitVector(NUMBER_OF_CONTROL_BITS);
    }
	
	@Override
	public final long getIdentifier()
    {
        return fastMsgId_;
    }
	
    public final RPTFastMessageTemplate getTemplate()
    {
        return template_;
    }
    
    public final BitVector getControlFlags()
    {
        return controlFlags_;
    }
    
    public final long getQuerySourceId()
    {
        return querySrcId_;
    }
    
	@Override
    public void clear()
    {
        // Only the flags are reset; fastMsgId_ and querySrcId_ keep their values.
        controlFlags_.reset(NUMBER_OF_CONTROL_BITS);
    }
	
	@Override
	public final int getDoubleValueCount()
	{
		return getNumericValueCount();
	}
	
	@Override
	public final int getLongValueCount()
	{
		return 0;
	}
	
	@Override
	public final boolean isFieldNumericDoubleAt(int fieldIndex)
	{
		return isFieldNumericAt(fieldIndex);
	}
	
	@Override
	public final boolean isFieldNumericLongAt(int fieldIndex)
	{
		return false;
	}
	
	@Override 
	public final long getNumericLongValueAt(int fieldIndex)
	{
		// The cast truncates toward zero, e.g. 3.9 becomes 3.
		return (long)getNumericValueAt(fieldIndex);
	}
	
	@Override
	public final void setNumericValueByFieldTag(int fieldIndex, long value)
	{
		// Widened to double; magnitudes above 2^53 may lose precision.
		setNumericValueByFieldTag(fieldIndex, (double)value);
	}

	/**
	 * Writes the control flags, then the query source id, in the same order
	 * RPTFastDecoderMessage.decodeHeaderExtension reads them. It returns the sum of the sizes
	 * reported by the stream for both values.
	 */
	int encodeHeaderExtension(FastOutputStream fastOS) throws FastException, IOException, FastSessionResetException
    {
        int size = 0;
        
        // 1. Control flags
        size += fastOS.encode("CtrlFlags", Type.BIT_VECTOR, TypeCodec.BIT_VECTOR, getControlFlags());
        
        // 2. Query source Id
        size += fastOS.encode("QuerySrcId", Type.UNSIGNED, TypeCodec.UINT, getQuerySourceId());

        return size;
    }
	
	/**
	 * Package-private hook that subclasses implement to act once a message has been encoded.
	 */
	abstract void onFinishEncodingMessage(IFastEncoderContext encoderContext, IFastMessage message);
}
