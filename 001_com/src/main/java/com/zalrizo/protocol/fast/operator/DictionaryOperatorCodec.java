/*
 * Codec registered under the WHEN_CHANGED operator for the when-changed types, keeping each
 * field's last value in the dictionary. Encoding writes the full value on reset, a
 * dictionary-style value when the message differs from the stored one, and nothing when they
 * match. Decoding reads into the dictionary's decoder holder and copies it to the message, so that
 * holder keeps the value for later messages. copyFromDictionary hands that stored value to the
 * input stream to place in the message.
 */
package com.zalrizo.protocol.fast.operator;

import com.zalrizo.protocol.fast.IFastTemplateDictionary;
import com.zalrizo.protocol.fast.PrimitiveFieldInstruction;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.diagnose.FastInputStream;
import com.zalrizo.protocol.fast.diagnose.FastOutputStream;
import com.zalrizo.protocol.fast.type.Type;
import com.zalrizo.protocol.fast.value.IPrimitiveValue;

import java.io.IOException;

/**
 * Implements the FAST dictionary operator.
 *
 */
public class DictionaryOperatorCodec extends OperatorCodec {
    private static final long serialVersionUID = 1L;

    public DictionaryOperatorCodec() {
        super(Operator.WHEN_CHANGED, Type.WHEN_CHANGED_TYPES);
    }

    /**
     * @see OperatorCodec
     * #encode(IFastMessage, int,
     * PrimitiveFieldInstruction, FastOutputStream,
     * IFastTemplateDictionary, boolean)
     */
    public final int encode(final IFastMessage message, final int fieldIndex, final PrimitiveFieldInstruction fi, final FastOutputStream out, final IFastTemplateDictionary dictionary, final boolean reset) throws IOException {
        // The dictionary holder is both the comparison reference and what the stream receives, so
        // the stream can update it with the new value.
        final IPrimitiveValue encoderValueHolder = dictionary.getEncoderValueHolder(message, fi);

        if (reset) {
            // on reset, the full value is encoded.
            return out.encode(fi, message, fieldIndex, encoderValueHolder);
        } else {
            // check whether the value in the message differs from the dictionary.
            if (!encoderValueHolder.equals(message, fieldIndex)) {
                return out.encodeDictionaryValue(fi, message, fieldIndex, encoderValueHolder);
            }

            // An unchanged value, for example 5 in both the dictionary and the message, returns 0
            // without touching the stream.
            return 0;
        }
    }

    /**
     * @see OperatorCodec
     * #decode(PrimitiveFieldInstruction,
     * IFastMessage, IFastTemplateDictionary,
     * FastInputStream)
     */
    public final void decode(final PrimitiveFieldInstruction fi, final IFastMessage message, final IFastTemplateDictionary dictionary, final FastInputStream in) throws IOException {
        final IPrimitiveValue decoderValueHolder = dictionary.getDecoderValueHolder(message, fi);
        // Decoding into the dictionary holder rather than a scratch holder is what lets
        // copyFromDictionary return this value for a later message.
        in.decode(fi, decoderValueHolder);
        decoderValueHolder.putValueToMessage(fi, message);
    }

    /**
     * Copies the field's dictionary value into a message.
     */
    public final void copyFromDictionary(final PrimitiveFieldInstruction fi, final IFastMessage message, final IFastTemplateDictionary dictionary, final FastInputStream in) throws IOException {
        // The stream, not this method, decides how the stored value is placed into the message.
        IPrimitiveValue dictionaryValue = dictionary.getDecoderValueHolder(message, fi);
        in.copyDictionaryValueToMessage(fi, dictionaryValue, message);
    }
}
