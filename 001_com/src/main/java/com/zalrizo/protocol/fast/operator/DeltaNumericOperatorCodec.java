/*
 * Shared delta logic for numeric fields, extended by the double and long-integer delta codecs,
 * which only supply the operator and accepted types. Encoding compares the message field with the
 * reference held in the dictionary. A reset writes the full value, a match writes nothing, and a
 * difference writes a delta built in the instruction's delta holder. Decoding reads a delta
 * through the field's type codec and lets the input stream apply it to the dictionary's reference
 * value.
 */
package com.zalrizo.protocol.fast.operator;

import com.zalrizo.protocol.fast.IFastTemplateDictionary;
import com.zalrizo.protocol.fast.PrimitiveFieldInstruction;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.diagnose.FastInputStream;
import com.zalrizo.protocol.fast.diagnose.FastOutputStream;
import com.zalrizo.protocol.fast.type.Type;
import com.zalrizo.protocol.fast.value.INumericValue;

import java.io.IOException;

public abstract class DeltaNumericOperatorCodec extends OperatorCodec {
    private static final long serialVersionUID = 1L;

    protected DeltaNumericOperatorCodec(final Operator operator, final Type[] types) {
        super(operator, types);
    }

    /**
     * @see com.zalrizo.protocol.fast.operator.OperatorCodec#encode
     * (com.zalrizo.protocol.fast.api.IFastMessage, int,
     * com.zalrizo.protocol.fast.PrimitiveFieldInstruction, com.zalrizo.protocol.fast.diagnose.FastOutputStream,
     * com.zalrizo.protocol.fast.IFastTemplateDictionary, boolean)
     */
    public final int encode(final IFastMessage message, final int fieldIndex, final PrimitiveFieldInstruction fi, final FastOutputStream out, final IFastTemplateDictionary dictionary, final boolean reset) throws IOException {
        // The cast assumes the dictionary holds a numeric value for this field; any other holder
        // fails with ClassCastException.
        final INumericValue encoderValueHolder = (INumericValue) dictionary.getEncoderValueHolder(message, fi);

        if (reset) {
            // on reset, the full value is encoded.
            return out.encode(fi, message, fieldIndex, encoderValueHolder);
        } else {
            // check whether the value in the message equals the
            // reference value in the dictionary.
            if (!encoderValueHolder.equals(message, fieldIndex)) {
                final INumericValue delta = (INumericValue) fi.getDeltaValueHolder();
                return out.encode(fi, encoderValueHolder, message, fieldIndex, delta);
            }
        }

        // Reached only when the message equals the reference, for example both 100; a message of
        // 103 would instead take the delta branch.
        return 0;
    }

    /**
     * @see com.zalrizo.protocol.fast.operator.OperatorCodec#decode
     * (com.zalrizo.protocol.fast.PrimitiveFieldInstruction, com.zalrizo.protocol.fast.api.IFastMessage,
     * com.zalrizo.protocol.fast.IFastTemplateDictionary, com.zalrizo.protocol.fast.diagnose.FastInputStream)
     */
    public final void decode(final PrimitiveFieldInstruction fi, final IFastMessage message, final IFastTemplateDictionary dictionary, final FastInputStream in) throws IOException {
        final INumericValue targetValue = (INumericValue) dictionary.getDecoderValueHolder(message, fi);

        final INumericValue deltaValue = (INumericValue) fi.getTypeCodec().decode(in, fi.getDeltaValueHolder());

        // The input stream combines the delta with the dictionary reference; this method does not
        // itself write to the message.
        in.applyDeltaToValue(fi, targetValue, deltaValue, message);
    }
}
