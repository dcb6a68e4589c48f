/*
 * Decodes FAST messages as its parent stream does, and also builds a per-message text trace of
 * each field with the raw bytes it took, then writes that trace to the debug log. Bytes pulled
 * through the two read overrides are copied into fieldBuffer. Each decode method opens a trace
 * line for the current section and lets the codec read through this stream. endFieldTrace then
 * credits the buffered bytes to that section, records their count and clears the buffer. The
 * section value moves forward as presence-map, header-field and instruction decodes are called.
 * finishDecodingMessage must follow each message: it logs the report and clears all per-message
 * state.
 */
package com.zalrizo.protocol.fast.diagnose;

import com.zalrizo.protocol.fast.FastMessageTemplate;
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
import com.zalrizo.protocol.fast.util.ByteUtil;
import com.zalrizo.protocol.fast.util.Util;
import com.zalrizo.protocol.fast.value.INumericValue;
import com.zalrizo.protocol.fast.value.IPrimitiveValue;
import com.zalrizo.protocol.fast.value.IStringDeltaValue;
import com.zalrizo.protocol.fast.value.IStringDictionaryEntryHolder;
import com.zalrizo.protocol.fast.value.IStringValue;
import com.zalrizo.util.AccessibleByteArrayOutputStream;
import com.zalrizo.util.GlobalSystem;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds state for one message at a time. The constructor starts in the PMAP section, and each
 * finishDecodingMessage leaves it in HEADER with empty traces and zero lengths.
 */
public final class FastTracingInputStream extends FastInputStream {
	private final AccessibleByteArrayOutputStream messageBuffer = new AccessibleByteArrayOutputStream();
	/**
	 * Collects the raw bytes of the field being decoded right now; endFieldTrace and
	 * decodePresenceMap empty it after each field, so its length is that field's byte count.
	 */
	private final AccessibleByteArrayOutputStream fieldBuffer = new AccessibleByteArrayOutputStream();
	/**
	 * Report for one message, assembled only in finishDecodingMessage.
	 */
	private final StringBuilder output = new StringBuilder();
	private FastMessageTemplate template;
	private BitVector presenceMap;
	/**
	 * Chooses which trace builder and which length counter a field goes to.
	 */
	private Section section;
	private final StringBuilder presenceMapTrace = new StringBuilder();
	/**
	 * Byte counts per section; finishDecodingMessage adds them up to give the message length.
	 */
	private int presenceMapLength;
	private final StringBuilder headerTrace = new StringBuilder();
	private int headerLength;
	private final StringBuilder bodyTrace = new StringBuilder();
	private int bodyLength;
	private final StringBuilder trailerTrace = new StringBuilder();
	private int trailerLength;

	/**
	 * The labels are the section headings printed in the logged report.
	 */
	private enum Section {
		PMAP("PresenceMap"), HEADER("Header"), BODY("Body"), TRAILER("Trailer");

		private final String label;

		Section(String label) {
			this.label = label;
		}

		@Override
		public final String toString() {
			return label;
		}
	}

	public FastTracingInputStream(InputStream in, IFastDecoderContext context) {
		super(in, context);
		section = Section.PMAP;
	}

	@Override
	public final void decodePresenceMap(BitVectorReader bitVectorReader)
			throws IOException {
		// Starting point of the presence-map bytes within fieldBuffer, so only the bytes this
		// decode adds are measured and turned into bits.
		int pmapPosition = fieldBuffer.getLength();
		TypeCodec.BIT_VECTOR.decode(this, bitVectorReader.getBitVector());
		presenceMapLength = fieldBuffer.getLength() - pmapPosition;
		// Any level above MIN prints the presence map as a bit string in braces. At MIN the
		// presence-map trace stays empty, so finishDecodingMessage prints only its byte count.
		if (FastTraceLevel.MIN != context_.getTraceLevel()) {
			presenceMapTrace.append('{');
			ByteUtil.convertByteArrayToBitString(presenceMapTrace,
					fieldBuffer.getBuffer(), pmapPosition, presenceMapLength);
			presenceMapTrace.append('}');
		}
		// The presence-map bytes are counted in presenceMapLength, not in any field, so the buffer
		// is cleared before the header fields start.
		fieldBuffer.reset();
		section = Section.HEADER;
		// Kept so finishDecodingMessage can list absent and present template fields by their bit
		// index.
		presenceMap = bitVectorReader.getBitVector();
	}

	@Override
	public final int decodeTemplateId() throws IOException {
		// The value is read before the trace line is opened; its bytes stay in fieldBuffer until
		// endFieldTrace, so they are still counted for this field.
		int templateId = (int) TypeCodec.INTEGER.decode(this);
		// The template is looked up by the absolute id, and its name and id head the logged
		// report.
		template = context_.get(Math.abs(templateId));
		StringBuilder trace = startFieldTrace("TemplateId", Type.SIGNED);
		if (FastTraceLevel.MIN != context_.getTraceLevel()) {
			trace.append("_{").append(templateId).append('}');
		}
		endFieldTrace(trace);
		return templateId;
	}

	@Override
	public final long decodeMessageId() throws IOException {
		StringBuilder trace = startFieldTrace("MessageId", Type.UNSIGNED);
		long messageId = TypeCodec.UINT.decode(this);
		if (FastTraceLevel.MIN != context_.getTraceLevel()) {
			trace.append("_{").append(messageId).append('}');
		}
		endFieldTrace(trace);
		return messageId;
	}

	@Override
	public final long decode(String name, Type type, UnsignedIntegerCodec codec)
			throws IOException {
		StringBuilder trace = startFieldTrace(name, type);
		// The codec reads through this stream, so each byte of the value reaches fieldBuffer via
		// read().
		long value = codec.decode(this);
		if (FastTraceLevel.MIN != context_.getTraceLevel()) {
			trace.append("_{").append(value).append('}');
		}
		endFieldTrace(trace);
		return value;
	}

	@Override
	public final long decode(String name, Type type, SignedIntegerCodec codec)
			throws IOException {
		StringBuilder trace = startFieldTrace(name, type);
		long value = codec.decode(this);
		if (FastTraceLevel.MIN != context_.getTraceLevel()) {
			trace.append("_{").append(value).append('}');
		}
		endFieldTrace(trace);
		return value;
	}

	@Override
	public final String decode(String name, Type type, AsciiStringCodec codec)
			throws IOException {
		StringBuilder trace = startFieldTrace(name, type);
		String value = codec.decode(this);
		if (FastTraceLevel.MIN != context_.getTraceLevel()) {
			trace.append("_{").append(value).append('}');
		}
		endFieldTrace(trace);
		return value;
	}

	@Override
	public final String decode(String name, Type type, UnicodeStringCodec codec)
			throws IOException {
		StringBuilder trace = startFieldTrace(name, type);
		String value = codec.decode(this);
		if (FastTraceLevel.MIN != context_.getTraceLevel()) {
			trace.append("_{").append(value).append('}');
		}
		endFieldTrace(trace);
		return value;
	}

	@Override
	public final void decode(String name, Type type, BitVectorCodec codec,
			BitVector value) throws IOException {
		StringBuilder trace = startFieldTrace(name, type);
		codec.decode(this, value);
		if (FastTraceLevel.MIN != context_.getTraceLevel()) {
			trace.append("_{");
			// The bit vector writes itself into the trace, between the braces opened on the line
			// above.
			value.append(trace);
			trace.append('}');
		}
		endFieldTrace(trace);
	}

	@Override
	public final IPrimitiveValue decode(PrimitiveFieldInstruction instruction)
			throws IOException {
		StringBuilder trace = startInstructionTrace(instruction);
		// The codec decodes into the instruction's own value holder and returns the decoded value.
		IPrimitiveValue value = instruction.getTypeCodec().decode(this,
				instruction.getValueHolder());
		if (FastTraceLevel.MIN != context_.getTraceLevel()) {
			trace.append("_{").append(value).append('}');
		}
		endFieldTrace(trace);
		return value;
	}

	@Override
	public final void copyDictionaryValueToMessage(
			PrimitiveFieldInstruction instruction, IPrimitiveValue holder,
			IFastMessage message) {
		// Nothing is read from the stream here, so the line for this field ends with 0 bytes; the
		// value comes from the dictionary.
		StringBuilder trace = startInstructionTrace(instruction);
		if (FastTraceLevel.MIN != context_.getTraceLevel()) {
			trace.append("_{dict: ").append(holder).append('}');
		}
		holder.putValueToMessage(instruction, message);
		endFieldTrace(trace);
	}

	@Override
	public final void applyDeltaToValue(
			PrimitiveFieldInstruction instruction,
			INumericValue holder, INumericValue deltaHolder, IFastMessage message) {
		StringBuilder trace = startInstructionTrace(instruction);
		if (FastTraceLevel.MIN != context_.getTraceLevel()) {
			// The previous value is appended before the delta is applied. StringBuilder.append
			// turns the holder into text at once, so the trace keeps the old value even though the
			// holder changes in place.
			trace.append("_{prev: ").append(holder);
			trace.append(", delta: ").append(deltaHolder);
			holder.applyDeltaToValue(deltaHolder);
			holder.putValueToMessage(instruction, message);
			trace.append(", next: ").append(holder);
			trace.append('}');
		} else {
			// At MIN the same two steps run without any trace text, so the decoded result does not
			// depend on the trace level.
			holder.applyDeltaToValue(deltaHolder);
			holder.putValueToMessage(instruction, message);
		}
		endFieldTrace(trace);
	}

	@Override
	public final void applyDeltaToValue(
			PrimitiveFieldInstruction instruction,
			IStringValue holder, IStringDeltaValue deltaHolder, IFastMessage message) {
		StringBuilder trace = startInstructionTrace(instruction);
		if (FastTraceLevel.MIN != context_.getTraceLevel()) {
			trace.append("_{prev: ").append(holder);
			trace.append(", delta: ").append(deltaHolder);
			// The string is rebuilt in place from the previous value and the delta, then copied
			// into the message.
			Util.applyDifference(holder, deltaHolder);
			holder.putValueToMessage(instruction, message);
			trace.append(", next: ").append(holder);
			trace.append('}');
		} else {
			Util.applyDifference(holder, deltaHolder);
			holder.putValueToMessage(instruction, message);
		}
		endFieldTrace(trace);
	}

	@Override
	public final void decode(PrimitiveFieldInstruction instruction,
			IPrimitiveValue value) throws IOException {
		StringBuilder trace = startInstructionTrace(instruction);
		if (FastTraceLevel.MIN != context_.getTraceLevel()) {
			trace.append("_{prev: ").append(value);
			// Reads through this stream so the field's bytes reach fieldBuffer and are counted.
			instruction.getTypeCodec().decode(this, value);
			trace.append(", next: ").append(value);
			trace.append('}');
		} else {
			instruction.getTypeCodec().decode(this, value);
		}
		endFieldTrace(trace);
	}

	@Override
	public final IStringDictionaryEntryHolder decode(
			PrimitiveFieldInstruction instruction,
			IStringDictionaryEntryHolder holder) throws IOException {
		StringBuilder trace = startInstructionTrace(instruction);
		// The codec fills the dictionary entry holder from the stream, and the result is cast back
		// to that holder type when it is returned.
		IPrimitiveValue deltaHolder = instruction.getTypeCodec().decode(this,
				holder);
		if (FastTraceLevel.MIN != context_.getTraceLevel()) {
			trace.append("_{").append("delta: ").append(deltaHolder);
			trace.append('}');
		}
		// The trace line is finished here so this field's bytes are counted under this field.
		endFieldTrace(trace);
		return (IStringDictionaryEntryHolder) deltaHolder;
	}

	private StringBuilder startFieldTrace(String name, Type type) {
		StringBuilder trace;
		// Header fields keep going to headerTrace until an instruction moves the section to BODY.
		if (Section.HEADER == section) {
			trace = headerTrace;
		} else {
			// A non-instruction field read after body instructions marks the start of the trailer.
			// While the section is still PMAP, the field is written to trailerTrace, but its bytes
			// are added to no section length.
			if (Section.BODY == section) {
				section = Section.TRAILER;
			}
			trace = trailerTrace;
		}
		trace.append("    ").append("    ");
		trace.append('{').append(name).append('}');
		if (FastTraceLevel.MIN != context_.getTraceLevel()) {
			trace.append("_{").append(type).append('}');
		}
		return trace;
	}

	private StringBuilder startInstructionTrace(
			PrimitiveFieldInstruction instruction) {
		// Any instruction moves the section to BODY, even from TRAILER, so later instructions are
		// traced and counted as body again.
		if (Section.BODY != section) {
			section = Section.BODY;
		}
		bodyTrace.append("    ").append("    ");
		bodyTrace.append('{').append(instruction.getName()).append('}');
		if (FastTraceLevel.MIN != context_.getTraceLevel()) {
			bodyTrace.append("_{").append(instruction.getType()).append(',')
					.append(instruction.getOperator()).append('}');
		}
		return bodyTrace;
	}

	private void endFieldTrace(StringBuilder trace) {
		// Bytes go to the section that is current when the field ends. With the section still
		// PMAP, none of the three counters is increased.
		if (0 < fieldBuffer.getLength()) {
			if (Section.HEADER == section) {
				headerLength += fieldBuffer.getLength();
			} else if (Section.BODY == section) {
				bodyLength += fieldBuffer.getLength();
			} else if (Section.TRAILER == section) {
				trailerLength += fieldBuffer.getLength();
			}
		}
		int byteCount = fieldBuffer.getLength();
		// For example, a field that took 3 bytes ends with "_{3 bytes}", and one that took 1 byte
		// ends with "_{1 byte}".
		trace.append("_{").append(byteCount).append(1 == byteCount ? " byte}" : " bytes}");
		// Only at MAX are the raw bytes also shown, as hex pairs separated by spaces.
		if (FastTraceLevel.MAX == context_.getTraceLevel()) {
			trace.append("_{");
			appendHexBytes(fieldBuffer.getBuffer(), 0, fieldBuffer.getLength(), trace);
			trace.append('}');
		}
		trace.append("\n");
		// Clearing here makes the next field's count start from zero.
		fieldBuffer.reset();
	}

	@Override
	public final void finishDecodingMessage() {
		// A message with no body bytes is not logged, but its state is still cleared below.
		if (0 < bodyLength) {
			// For example, presence map 1, header 2, body 10 and trailer 0 give "13 bytes". The
			// trailer heading is then left out because its length is 0.
			int messageLength = presenceMapLength + headerLength + bodyLength
					+ trailerLength;
			output.append("\nDecoded {").append(template.getName()).append("}_{").append(template.getId());
			output.append("} ").append(messageLength).append(1 == messageLength ? " byte\n" : " bytes\n");
			if (0 < presenceMapLength) {
				output.append("    ").append(Section.PMAP).append(' ');
				output.append(presenceMapLength).append(1 == presenceMapLength ? " byte\n" : " bytes\n");
				if (0 < presenceMapTrace.length()) {
					output.append("    ").append("    ");
					output.append(presenceMapTrace).append("\n");
				}
				if (FastTraceLevel.MIN != context_.getTraceLevel()) {
					int fieldCount = template.getFieldCount();
					PrimitiveFieldInstruction instruction;
					for (int fieldIdx = 0; fieldIdx < fieldCount; ++fieldIdx) {
						// A clear bit marks an absent field, which is listed at any level above
						// MIN. Present fields are listed only at MAX.
						if (!presenceMap.isSet(fieldIdx)) {
							instruction = template.getFieldByTemplateIndex(fieldIdx);
							output.append("    ").append("    ");
							output.append('{').append(instruction.getName()).append("}_{");
							output.append(fieldIdx).append("}_{Absent}\n");
						} else if (FastTraceLevel.MAX == context_.getTraceLevel()) {
							instruction = template.getFieldByTemplateIndex(fieldIdx);
							output.append("    ").append("    ");
							output.append('{').append(instruction.getName()).append("}_{");
							output.append(fieldIdx).append("}_{Present}\n");
						}
					}
				}
			}
			if (0 < headerLength) {
				output.append("    ").append(Section.HEADER).append(' ');
				output.append(headerLength).append(1 == headerLength ? " byte\n" : " bytes\n");
				output.append(headerTrace);
			}
			output.append("    ").append(Section.BODY).append(' ');
			output.append(bodyLength).append(1 == bodyLength ? " byte\n" : " bytes\n");
			output.append(bodyTrace);
			if (0 < trailerLength) {
				output.append("    ").append(Section.TRAILER).append(' ');
				output.append(trailerLength).append(1 == trailerLength ? " byte\n" : " bytes\n");
				output.append(trailerTrace);
			}
			// The whole report for the message is written as one debug entry.
			GlobalSystem.getLogFacility().debug().write(output);
		}
		messageBuffer.reset();
		output.setLength(0);
		presenceMapTrace.setLength(0);
		headerTrace.setLength(0);
		bodyTrace.setLength(0);
		trailerTrace.setLength(0);
		trailerLength = 0;
		bodyLength = 0;
		headerLength = 0;
		presenceMapLength = 0;
		// The next message starts in HEADER, not PMAP, and template and presence map are cleared
		// until they are decoded again.
		section = Section.HEADER;
		template = null;
		presenceMap = null;
	}

	@Override
	public final int read() throws IOException {
		int nextByte = in.read();
		// At end of stream read() returns -1, which is passed on but not recorded.
		if (-1 < nextByte) {
			fieldBuffer.write(nextByte);
		}
		return nextByte;
	}

	@Override
	public final int read(byte[] b, int off, int len) throws IOException {
		int bytesRead = in.read(b, off, len);
		// A return of 0 or -1 adds nothing to fieldBuffer; only the bytes actually read are
		// copied.
		if (0 < bytesRead) {
			fieldBuffer.write(b, off, bytesRead);
		}
		return bytesRead;
	}

	private static void appendHexBytes(byte[] bytes, int offset, int length,
			StringBuilder dest) {
		int end = offset + length;
		for (int i = offset; i < end; ++i) {
			if (i != offset) {
				dest.append(' ');
			}
			// Masking with 0xFF stops sign extension, so a byte of -1 prints as "FF". Output looks
			// like "0A FF".
			dest.append(String.format("%02X", 0xFF & bytes[i]));
		}
	}

}
