/*
 * Carries out each decoding step of FastInputStream by calling the matching codec directly on the
 * wrapped stream in, with no logging or other tracing. The field name and type arguments of the
 * typed decode methods are not read; only the codec and the target matter. Value-producing methods
 * either return what the codec decoded or write into the holder passed in. The delta methods
 * update the stored value before putting it into the message, and finishDecodingMessage does
 * nothing.
 */
package com.zalrizo.protocol.fast.diagnose;

import com.zalrizo.protocol.fast.PrimitiveFieldInstruction;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.codec.AsciiStringCodec;
import com.zalrizo.protocol.fast.codec.BitVectorCodec;
import com.zalrizo.protocol.fast.codec.SignedIntegerCodec;
import com.zalrizo.protocol.fast.codec.TypeCodec;
import com.zalrizo.protocol.fast.codec.UnicodeStringCodec;
import com.zalrizo.protocol.fast.codec.UnsignedIntegerCodec;
import com.zalrizo.protocol.fast.context.IFastDecoderContext;
import com.zalrizo.protocol.fast.type.Type;
import com.zalrizo.protocol.fast.util.BitVector;
import com.zalrizo.protocol.fast.util.BitVectorReader;
import com.zalrizo.protocol.fast.util.Util;
import com.zalrizo.protocol.fast.value.INumericValue;
import com.zalrizo.protocol.fast.value.IPrimitiveValue;
import com.zalrizo.protocol.fast.value.IStringDeltaValue;
import com.zalrizo.protocol.fast.value.IStringDictionaryEntryHolder;
import com.zalrizo.protocol.fast.value.IStringValue;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decoding input stream that does no tracing.
 * @see FastTraceLevel#OFF
 */

public final class FastNoTraceInputStream extends FastInputStream {
    /**
     * @see FastInputStream#FastInputStream(InputStream,IFastDecoderContext)
     */
    public FastNoTraceInputStream(InputStream from,
                                  IFastDecoderContext decoderContext) {
        // The parent stores the stream as in and keeps the context for getContext.
        super(from, decoderContext);
    }

    /**
     * @see FastInputStream#decodePresenceMap(BitVectorReader)
     */
    @Override
    public final void decodePresenceMap(BitVectorReader to) throws IOException {
        // The presence map is decoded into the bit vector behind the given reader.
        TypeCodec.BIT_VECTOR.decode(in, to.getBitVector());
    }

    /**
     * @see FastInputStream#decodeTemplateId()
     */
    @Override
    public final int decodeTemplateId() throws IOException {
        // The INTEGER codec yields a long; the cast keeps only its low 32 bits.
        return (int) TypeCodec.INTEGER.decode(in);
    }

    /**
     * @see FastInputStream#decodeMessageId()
     */
    @Override
    public final long decodeMessageId() throws IOException {
        return TypeCodec.UINT.decode(in);
    }

    /**
     * @see FastInputStream#decode(String, Type,UnsignedIntegerCodec)
     */
    @Override
    public final long decode(String fieldName, Type type,
                             UnsignedIntegerCodec codec) throws IOException {
        // Reads the next value straight from the stream with the given codec; the field name and
        // type are not used.
        return codec.decode(in);
    }

    /**
     * @see FastInputStream#decode(String,Type,SignedIntegerCodec)
     */
    @Override
    public final long decode(String fieldName, Type type,
                             SignedIntegerCodec codec) throws IOException {
        return codec.decode(in);
    }

    /**
     * @see FastInputStream#decode(String, Type, AsciiStringCodec)
     */
    @Override
    public final String decode(String fieldName, Type type,
                               AsciiStringCodec codec) throws IOException {
        return codec.decode(in);
    }

    /**
     * @see FastInputStream#decode(String, Type, UnicodeStringCodec)
     */
    @Override
    public final String decode(String fieldName, Type type,
                               UnicodeStringCodec codec) throws IOException {
        return codec.decode(in);
    }

    /**
     * @see FastInputStream#decode(String, Type, BitVectorCodec, BitVector)
     */
    @Override
    public final void decode(String fieldName, Type type,
                             BitVectorCodec codec, BitVector to) throws IOException {
        codec.decode(in, to);
    }

    /**
     * @see FastInputStream#decode(PrimitiveFieldInstruction)
     */
    @Override
    public final IPrimitiveValue decode(PrimitiveFieldInstruction instruction)
            throws IOException {
        // Decodes into the instruction's own value holder and returns whatever the codec returns.
        return instruction.getTypeCodec().decode(
                in, instruction.getValueHolder());
    }

    /**
     * @see FastInputStream#decode(PrimitiveFieldInstruction, IPrimitiveValue)
     */
    @Override
    public final void decode(PrimitiveFieldInstruction instruction,
                             IPrimitiveValue to) throws IOException {
        // Decodes into the caller's holder instead of the instruction's, so that holder is
        // overwritten.
        instruction.getTypeCodec().decode(in, to);
    }

    /**
     * @see FastInputStream#copyDictionaryValueToMessage(PrimitiveFieldInstruction,IPrimitiveValue,IFastMessage)
     */
    @Override
    public final void copyDictionaryValueToMessage(
            PrimitiveFieldInstruction instruction, IPrimitiveValue from,
            IFastMessage to) {
        // The dictionary value is written into the message field described by the instruction.
        from.putValueToMessage(instruction, to);
    }

    /**
     * @see FastInputStream#applyDeltaToValue(PrimitiveFieldInstruction, INumericValue,INumericValue,IFastMessage)
     */
    @Override
    public final void applyDeltaToValue(PrimitiveFieldInstruction instruction,
                                        INumericValue messageValue,
                                        INumericValue deltaValue, IFastMessage to) {
        // The delta is applied to messageValue first, then the updated value goes into the
        // message. In the other order the message would get the previous value.
        messageValue.applyDeltaToValue(deltaValue);
        messageValue.putValueToMessage(instruction, to);
    }

    /**
     * @see FastInputStream#applyDeltaToValue(PrimitiveFieldInstruction, IStringValue, IStringDeltaValue, IFastMessage)
     */
    @Override
    public final void applyDeltaToValue(PrimitiveFieldInstruction instruction,
                                        IStringValue messageValue,
                                        IStringDeltaValue deltaValue, IFastMessage to) {
        // Util.applyDifference combines the string delta into messageValue before the result is
        // written to the message.
        Util.applyDifference(messageValue, deltaValue);
        messageValue.putValueToMessage(instruction, to);
    }

    /**
     * @see FastInputStream#decode(PrimitiveFieldInstruction,IStringDictionaryEntryHolder)
     */
    @Override
    public final IStringDictionaryEntryHolder decode(
            PrimitiveFieldInstruction instruction,
            IStringDictionaryEntryHolder to)
            throws IOException {
        // The codec's result is cast to the holder type; any other result type throws
        // ClassCastException.
        return (IStringDictionaryEntryHolder)
                instruction.getTypeCodec().decode(in, to);
    }

    /**
     * @see FastInputStream#finishDecodingMessage()
     */
    @Override
    public final void finishDecodingMessage() {
    }
}
