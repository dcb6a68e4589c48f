package com.zalrizo.protocol.fast.diagnose;

import com.zalrizo.protocol.fast.PrimitiveFieldInstruction;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.codec.AsciiStringCodec;
import com.zalrizo.protocol.fast.codec.BitVectorCodec;
import com.zalrizo.protocol.fast.codec.SignedIntegerCodec;
import com.zalrizo.protocol.fast.codec.UnicodeStringCodec;
import com.zalrizo.protocol.fast.codec.UnsignedIntegerCodec;
import com.zalrizo.protocol.fast.context.IFastDecoderContext;
import com.zalrizo.protocol.fast.type.Type;
import com.zalrizo.protocol.fast.util.BitVector;
import com.zalrizo.protocol.fast.util.BitVectorReader;
import com.zalrizo.protocol.fast.value.INumericValue;
import com.zalrizo.protocol.fast.value.IPrimitiveValue;
import com.zalrizo.protocol.fast.value.IStringDeltaValue;
import com.zalrizo.protocol.fast.value.IStringDictionaryEntryHolder;
import com.zalrizo.protocol.fast.value.IStringValue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream for raw Fast input.
 * This is for decoding.
 */

public abstract class FastInputStream
        extends FilterInputStream {
    /**
     * Shared with subclasses, which use it during decoding; it is fixed at construction.
     */
    protected final IFastDecoderContext context_;

    /**
     * Constructor
     * @param from stream to read from.
     * @param decoderContext to use.
     */
    public FastInputStream(InputStream from,
                           IFastDecoderContext decoderContext) {
        // The wrapped stream is available to subclasses as the inherited field in, which every
        // decode reads from.
        super(from);
        context_ = decoderContext;
    }

    /**
     * Get the {@link IFastDecoderContext decoding context} for use with this.
     * @return the decoding context used by this.
     * @see IFastDecoderContext
     */
    public final IFastDecoderContext getContext() {
        return context_;
    }

    /**
     * Decode the <code>presence</code> map (bit vector).
     * @param to to decode to
     * @exception IOException for IO errors
     */
    public abstract void decodePresenceMap(BitVectorReader to) throws IOException;

    /**
     * Decode a template ID.
     * @return the next value
     * @exception IOException for IO errors
     */
    public abstract int decodeTemplateId() throws IOException;

    /**
     * Decode a Message ID.
     * @return the next value
     * @exception IOException for IO errors
     */
    public abstract long decodeMessageId() throws IOException;

    /**
     * Decode a unsigned integer field.
     * @param fieldName of the field
     * @param type to use
     * @param codec to use
     * @return the next value
     * @exception IOException for IO errors
     */
    public abstract long decode(String fieldName, Type type,
                                UnsignedIntegerCodec codec)
            throws IOException;

    /**
     * Decode a signed integer field.
     * @param fieldName of the field
     * @param type to use
     * @param codec to use
     * @return the next value
     * @exception IOException for IO errors
     */
    public abstract long decode(String fieldName, Type type,
                                SignedIntegerCodec codec)
            throws IOException;

    /**
     * Decode an Ascii string field.
     * @param fieldName of the field
     * @param type to use
     * @param codec to use
     * @return the next value
     * @exception IOException for IO errors
     */
    public abstract String decode(String fieldName, Type type,
                                  AsciiStringCodec codec)
            throws IOException;

    /**
     * Decode an Unicode string field.
     * @param fieldName of the field
     * @param type to use
     * @param codec to use
     * @return the next value
     * @exception IOException for IO errors
     */
    public abstract String decode(String fieldName, Type type,
                                  UnicodeStringCodec codec)
            throws IOException;

    /**
     * Decode a bit vector field.
     * @param fieldName of the field
     * @param type to use
     * @param codec to use
     * @param to to use
     * @exception IOException for IO errors
     */
    public abstract void decode(String fieldName, Type type,
                                BitVectorCodec codec, BitVector to)
            throws IOException;

    /**
     * Decode a primitive field to a {@link IPrimitiveValue value}.
     * @param instruction to use
     * @return the value decoded
     * @exception IOException for IO errors
     */
    public abstract IPrimitiveValue decode(PrimitiveFieldInstruction instruction)
            throws IOException;

    /**
     * Decode a primitive field.
     * @param instruction to use
     * @param to for output
     * @exception IOException for IO errors
     */
    public abstract void decode(PrimitiveFieldInstruction instruction,
                                IPrimitiveValue to)
            throws IOException;

    /**
     * Copy a dictionary value to {@link IFastMessage message}'s field.
     * @param instruction with values
     * @param from for decoded value
     * @param to for output.
     */
    public abstract void copyDictionaryValueToMessage(
            PrimitiveFieldInstruction instruction,
            IPrimitiveValue from,
            IFastMessage to);

    /**
     * Apply an integral delta value to a message value.
     * @param instruction with values
     * @param messageValue for previous value and output
     * @param deltaValue to apply
     * @param to for output
     */
    public abstract void applyDeltaToValue(PrimitiveFieldInstruction instruction,
                                           INumericValue messageValue,
                                           INumericValue deltaValue,
                                           IFastMessage to);

    /**
     * Apply a string delta value to a message value.
     * @param instruction with values
     * @param messageValue for previous value and output
     * @param deltaValue to apply
     * @param to for output
     */
    public abstract void applyDeltaToValue(PrimitiveFieldInstruction instruction,
                                           IStringValue messageValue,
                                           IStringDeltaValue deltaValue,
                                           IFastMessage to);

    /**
     * Decode a string dictionary entry.
     * @param instruction to use
     * @param to for result
     * @return the decoded entry holder
     * @exception IOException for IO errors
     */
    public abstract IStringDictionaryEntryHolder decode(
            PrimitiveFieldInstruction instruction,
            IStringDictionaryEntryHolder to)
            throws IOException;

    /**
     * Finish decoding the current message.
     */
    public abstract void finishDecodingMessage();
}
