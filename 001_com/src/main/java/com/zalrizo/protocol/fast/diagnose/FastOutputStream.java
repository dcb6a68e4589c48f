/*
 * Base for the streams that a FAST encoder writes message bytes into, extending an accessible byte
 * array stream with an encoding context. It declares one encode entry point per kind of value. One
 * group takes a trace label, a type and a codec, so a subclass can record diagnostics around each
 * call. Another group takes a field instruction, message and field id, so the subclass loads the
 * value itself. Encoders call onFinishEncodingMessage after each message so the subclass can close
 * it out.
 */
package com.zalrizo.protocol.fast.diagnose;

import com.zalrizo.protocol.fast.PrimitiveFieldInstruction;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.codec.AsciiStringCodec;
import com.zalrizo.protocol.fast.codec.BitVectorCodec;
import com.zalrizo.protocol.fast.codec.ByteVectorCodec;
import com.zalrizo.protocol.fast.codec.DecimalCodec;
import com.zalrizo.protocol.fast.codec.SignedIntegerCodec;
import com.zalrizo.protocol.fast.codec.StringDeltaCodec;
import com.zalrizo.protocol.fast.codec.UnicodeStringCodec;
import com.zalrizo.protocol.fast.codec.UnsignedIntegerCodec;
import com.zalrizo.protocol.fast.context.IFastEncoderContext;
import com.zalrizo.protocol.fast.type.Type;
import com.zalrizo.protocol.fast.util.BitVector;
import com.zalrizo.protocol.fast.value.IDecimalValue;
import com.zalrizo.protocol.fast.value.INumericValue;
import com.zalrizo.protocol.fast.value.IPrimitiveValue;
import com.zalrizo.protocol.fast.value.IStringDeltaValue;
import com.zalrizo.protocol.fast.value.IStringValue;
import com.zalrizo.util.AccessibleByteArrayOutputStream;

import java.io.IOException;

/**
 * Output stream that a FAST message is encoded into. Subclasses decide
 * how the encoding of each value is traced.
 */
public abstract class FastOutputStream extends AccessibleByteArrayOutputStream {
    /**
     * Encoding context fixed at construction and shared with subclasses and with callers through
     * getContext.
     */
    protected final IFastEncoderContext context_;

	/**
	 * Uses the base stream's no-argument constructor, so the buffer starts at that class's default
	 * size.
	 */
	public FastOutputStream(IFastEncoderContext context) {
        context_ = context;
	}

	/**
	 * Passes size to the base stream as the starting buffer size.
	 */
	public FastOutputStream(IFastEncoderContext context, int size) {
		super(size);
		context_ = context;
	}

    public final IFastEncoderContext getContext() {
        return context_;
    }

	/**
	 * Template id and message id have their own entry points so that a subclass can treat the
	 * message header apart from field values.
	 */
	public abstract int encodeTemplateId(int value) throws IOException;

	public abstract int encodeMessageId(long value) throws IOException;

	/**
	 * Overloads taking a trace label and type let a subclass log the label and type next to the
	 * encoded value before or after delegating to the codec.
	 */
	public abstract int encode(String trace, Type type, UnsignedIntegerCodec codec, long value) throws IOException;

	public abstract int encode(String trace, Type type, SignedIntegerCodec codec, long value) throws IOException;

	public abstract int encode(String trace, Type type, AsciiStringCodec codec, String value) throws IOException;

	public abstract int encode(String trace, Type type, UnicodeStringCodec codec, String value) throws IOException;

    public abstract int encode(String trace, Type type, BitVectorCodec codec, BitVector value) throws IOException;
    
	/**
	 * Only the slice from offset for length bytes of value is meant to be encoded.
	 */
	public abstract int encode(String trace, Type type, ByteVectorCodec codec, byte[] value, int offset, int length) throws IOException;

	public abstract int encode(String trace, Type type, DecimalCodec codec, IDecimalValue value) throws IOException;

	public abstract int encode(String trace, Type type, StringDeltaCodec codec, IStringDeltaValue value) throws IOException;

	/**
	 * Instruction-based entry point: the implementation reads field fieldId of message into value
	 * and encodes it with the instruction's codec.
	 */
	public abstract int encode(PrimitiveFieldInstruction instruction, IFastMessage message, int fieldId, IPrimitiveValue value) throws IOException;

	/**
	 * Same inputs as the plain instruction encode; kept separate so a subclass can trace
	 * dictionary-driven values differently.
	 */
	public abstract int encodeDictionaryValue(PrimitiveFieldInstruction instruction, IFastMessage message, int fieldId, IPrimitiveValue value) throws IOException;

	/**
	 * Numeric delta path: dictEntry holds the previous value and tmpNumeric is scratch space the
	 * implementation may overwrite.
	 */
	public abstract int encode(PrimitiveFieldInstruction instruction, INumericValue dictEntry, IFastMessage message, int fieldId, INumericValue tmpNumeric) throws IOException;

	/**
	 * String delta path: deltaValue carries what is written, with dictEntry as the related
	 * dictionary entry.
	 */
	public abstract int encode(PrimitiveFieldInstruction instruction, IStringValue dictEntry, IFastMessage message, int fieldId, IStringDeltaValue deltaValue) throws IOException;

	public abstract int encode(PrimitiveFieldInstruction instruction, IFastMessage message, int fieldId, IStringDeltaValue value) throws IOException;

	/**
	 * Takes its own target stream because the presence map is not necessarily written into this
	 * stream.
	 */
	public abstract int encodePresenceMap(AccessibleByteArrayOutputStream out, BitVector value) throws IOException;
    
	/**
	 * Hook called once a message is fully encoded; gives no result and declares no checked
	 * exception.
	 */
	public abstract void onFinishEncodingMessage();
}
