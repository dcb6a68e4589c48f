/*
 * Writes FAST message parts straight to their codecs with no diagnostics, for use when tracing is
 * off. Each trace-style overload drops its trace label and type and calls the supplied codec on
 * this stream. The instruction-based overloads first load the field from the message into a
 * reusable value holder, then encode that holder with the instruction's codec. Presence maps go to
 * a separate stream given by the caller. The end of a message triggers the inherited reset.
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
import com.zalrizo.protocol.fast.codec.TypeCodec;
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
 * The No Trace output stream does not support any diagnostics; trace
 * arguments are ignored and values are passed straight to the codecs.
 */
public final class FastNoTraceOutputStream extends FastOutputStream {
	public FastNoTraceOutputStream(IFastEncoderContext context) {
		super(context);
	}

	public FastNoTraceOutputStream(IFastEncoderContext context, int size) {
		super(context, size);
	}

	@Override
	public final int encodeTemplateId(int value) throws IOException {
		// Template ids use the signed INTEGER codec, while message ids below use the unsigned UINT
		// codec; the result is whatever the codec returns.
		return TypeCodec.INTEGER.encode(this, value);
	}

	@Override
	public final int encodeMessageId(long value) throws IOException {
		return TypeCodec.UINT.encode(this, value);
	}

	@Override
	public final int encode(String trace, Type type, UnsignedIntegerCodec codec, long value) throws IOException {
		// The trace label and type are ignored here, and so are those of the overloads that
		// follow; only the codec and value matter.
		return codec.encode(this, value);
	}

	@Override
	public final int encode(String trace, Type type, SignedIntegerCodec codec, long value) throws IOException {
		return codec.encode(this, value);
	}

	@Override
	public final int encode(String trace, Type type, AsciiStringCodec codec, String value) throws IOException {
		return codec.encode(this, value);
	}

	@Override
	public final int encode(String trace, Type type, UnicodeStringCodec codec, String value) throws IOException {
		return codec.encode(this, value);
	}

    @Override
    public final int encode(String trace, Type type, BitVectorCodec codec, BitVector value) throws IOException {
        return codec.encode(this, value);
    }

	@Override
	public final int encode(String trace, Type type, ByteVectorCodec codec, byte[] value, int offset, int length) throws IOException {
		return codec.encode(this, value, offset, length);
	}

	@Override
	public final int encode(String trace, Type type, DecimalCodec codec, IDecimalValue value) throws IOException {
		return codec.encode(this, value);
	}

	@Override
	public final int encode(String trace, Type type, StringDeltaCodec codec, IStringDeltaValue value) throws IOException {
		return codec.encode(this, value);
	}

	@Override
	public final int encode(PrimitiveFieldInstruction instruction, IFastMessage message, int fieldId, IPrimitiveValue value) throws IOException {
		// The field is copied from the message into the reusable value holder first, which
		// overwrites whatever it held, and then the holder is encoded.
		value.copyValueFrom(message, fieldId);
        return instruction.getTypeCodec().encode(this, value);
	}

	@Override
	public final int encodeDictionaryValue(PrimitiveFieldInstruction instruction, IFastMessage message, int fieldId, IPrimitiveValue value) throws IOException {
		// Same steps as the plain instruction encode above: no dictionary update or extra
		// bookkeeping is done here.
		value.copyValueFrom(message, fieldId);
        return instruction.getTypeCodec().encode(this, value);
	}

	@Override
	public final int encode(PrimitiveFieldInstruction instruction, INumericValue dictEntry, IFastMessage message, int fieldId, INumericValue tmpNumeric) throws IOException {
		// The order is needed: the old dictionary entry is saved into tmpNumeric before the
		// message value overwrites dictEntry, otherwise the previous value would be lost;
		// calculateDelta then works with that saved copy, and tmpNumeric is what gets encoded
		// while dictEntry keeps the new value.
		tmpNumeric.copyValueFrom(dictEntry);
		dictEntry.copyValueFrom(message, fieldId);
		dictEntry.calculateDelta(tmpNumeric);
        return instruction.getTypeCodec().encode(this, tmpNumeric);
	}

	@Override
	public final int encode(PrimitiveFieldInstruction instruction, IStringValue dictEntry, IFastMessage message, int fieldId, IStringDeltaValue deltaValue) throws IOException {
        // Only deltaValue is encoded with the instruction's codec, exactly as it is passed in.
        return instruction.getTypeCodec().encode(this, deltaValue);
	}

	@Override
	public final int encode(PrimitiveFieldInstruction instruction, IFastMessage message, int fieldId, IStringDeltaValue value) throws IOException {
        return instruction.getTypeCodec().encode(this, value);
	}

	@Override
	public final int encodePresenceMap(AccessibleByteArrayOutputStream out, BitVector value) throws IOException {
		// Written to the given stream rather than to this one, so the presence map can be kept
		// apart from the field bytes.
		return TypeCodec.BIT_VECTOR.encode(out, value);
	}

	@Override
	public final void onFinishEncodingMessage() {
		// With no trace to flush, finishing a message only runs the inherited reset.
		super.reset();
	}
}
