/*
 * Encodes FAST messages like its parent stream and also writes a text trace of each encode call,
 * grouped into presence map, header, body and trailer sections, which is logged as one debug entry
 * per message. Field-level calls (name, type, codec) write to the header until the first
 * instruction-driven call moves the stream into the body; a later field-level call then moves it
 * to the trailer. Each call opens a trace line, encodes through the codec, and closes the line
 * with the byte count and, at MAX trace level, the bytes written in hex. onFinishEncodingMessage
 * must run after each message: it builds the summary and clears every per-message field.
 */
package com.zalrizo.protocol.fast.diagnose;

import com.zalrizo.protocol.fast.FastMessageTemplate;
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
import com.zalrizo.protocol.fast.util.ByteUtil;
import com.zalrizo.protocol.fast.value.DecimalValue;
import com.zalrizo.protocol.fast.value.IDecimalValue;
import com.zalrizo.protocol.fast.value.INumericValue;
import com.zalrizo.protocol.fast.value.IPrimitiveValue;
import com.zalrizo.protocol.fast.value.IStringDeltaValue;
import com.zalrizo.protocol.fast.value.IStringValue;
import com.zalrizo.util.AccessibleByteArrayOutputStream;
import com.zalrizo.util.GlobalSystem;

import java.io.IOException;

public final class FastTracingOutputStream extends FastOutputStream {

    /**
     * Assembled per message from the section buffers and written to the debug log, then emptied so
     * the same builder serves the next message.
     */
    private final StringBuilder traceLog = new StringBuilder();

    /**
     * Moves from HEADER to BODY on the first instruction call, from BODY to TRAILER on the next
     * field-level call, and to PMAP when a presence map is encoded; reset to HEADER after each
     * message.
     */
    private Section section = Section.HEADER;
    private final StringBuilder presenceMapTrace = new StringBuilder();
    /**
     * Byte count of the last presence map encoded; zero makes the summary skip the presence map
     * block.
     */
    private int              presenceMapLength;
    private final StringBuilder headerTrace = new StringBuilder();
    /**
     * Stream length when the header section ended; body length is measured from it.
     */
    private int              headerLength;
    private final StringBuilder bodyTrace = new StringBuilder();
    /**
     * Set only when the body is closed, by a following field-level call or by a presence map;
     * while it stays zero the message is not logged.
     */
    private int              bodyLength;
    private final StringBuilder trailerTrace = new StringBuilder();
    private int              trailerLength;
    /**
     * Set in encodeTemplateId and read by the summary for the name, id and field list, so the
     * template id must be encoded before a message that gets logged finishes.
     */
    private FastMessageTemplate template;
    /**
     * Bit vector from the last encodePresenceMap call, read in the summary to mark each template
     * field present or absent.
     */
    private BitVector presenceMap;
    /**
     * Stream length when the current trace line was opened; appendByteCount dumps the bytes from
     * here to the current length.
     */
    private int              fieldStart;

    public FastTracingOutputStream(IFastEncoderContext context_) {
        super(context_);
    }

    @Override
    public final int encodeTemplateId(int templateId) throws IOException {
        // Negative ids are looked up by their absolute value, so -7 and 7 both fetch template 7.
        template = context_.get(0 < templateId ? templateId : -templateId);
        StringBuilder buffer = openFieldTrace("TemplateId", Type.SIGNED);
        // At MIN level a line holds only the field name and byte count; the other levels add the
        // type and value, here and in every encode method below.
        if (FastTraceLevel.MIN != context_.getTraceLevel()) {
            buffer.append("_{").append(templateId).append('}');
        }
        // The codec's byte count is passed back to the caller unchanged; tracing only adds text.
        return appendByteCount(TypeCodec.INTEGER.encode(this, templateId), buffer);
    }

    @Override
    public final int encodeMessageId(long messageId) throws IOException {
        StringBuilder buffer = openFieldTrace("MessageId", Type.UNSIGNED);
        if (FastTraceLevel.MIN != context_.getTraceLevel()) {
            buffer.append("_{").append(messageId).append('}');
        }
        return appendByteCount(TypeCodec.UINT.encode(this, messageId), buffer);
    }

    @Override
    public final int encode(String name, Type type, UnsignedIntegerCodec codec, long value)
            throws IOException {
        StringBuilder buffer = openFieldTrace(name, type);
        if (FastTraceLevel.MIN != context_.getTraceLevel()) {
            buffer.append("_{").append(value).append('}');
        }
        return appendByteCount(codec.encode(this, value), buffer);
    }

    @Override
    public final int encode(String name, Type type, SignedIntegerCodec codec, long value)
            throws IOException {
        StringBuilder buffer = openFieldTrace(name, type);
        if (FastTraceLevel.MIN != context_.getTraceLevel()) {
            buffer.append("_{").append(value).append('}');
        }
        return appendByteCount(codec.encode(this, value), buffer);
    }

    @Override
    public final int encode(String name, Type type, AsciiStringCodec codec, String value)
            throws IOException {
        StringBuilder buffer = openFieldTrace(name, type);
        if (FastTraceLevel.MIN != context_.getTraceLevel()) {
            buffer.append("_{").append(value).append('}');
        }
        return appendByteCount(codec.encode(this, value), buffer);
    }

    @Override
    public final int encode(String name, Type type, UnicodeStringCodec codec, String value)
            throws IOException {
        StringBuilder buffer = openFieldTrace(name, type);
        if (FastTraceLevel.MIN != context_.getTraceLevel()) {
            buffer.append("_{").append(value).append('}');
        }
        return appendByteCount(codec.encode(this, value), buffer);
    }

    @Override
    public final int encode(String name, Type type, BitVectorCodec codec, BitVector value)
            throws IOException {
        StringBuilder buffer = openFieldTrace(name, type);
        if (FastTraceLevel.MIN != context_.getTraceLevel()) {
            buffer.append("_{");
            // BitVector writes its own text into the buffer rather than going through toString.
            value.append(buffer);
            buffer.append('}');
        }
        return appendByteCount(codec.encode(this, value), buffer);
    }

    @Override
    public final int encode(String name, Type type, ByteVectorCodec codec, byte[] value,
            int valueOffset, int valueLength) throws IOException {
        StringBuilder buffer = openFieldTrace(name, type);
        if (FastTraceLevel.MIN != context_.getTraceLevel()) {
            buffer.append("_{");
            // Only the valueLength bytes starting at valueOffset are shown, the same range handed
            // to the codec.
            appendHexBytes(value, valueOffset, valueLength, buffer);
            buffer.append('}');
        }
        return appendByteCount(
                codec.encode(this, value, valueOffset, valueLength), buffer);
    }

    @Override
    public final int encode(String name, Type type, DecimalCodec codec, IDecimalValue value)
            throws IOException {
        StringBuilder buffer = openFieldTrace(name, type);
        if (FastTraceLevel.MIN != context_.getTraceLevel()) {
            buffer.append("_{").append(value).append('}');
        }
        return appendByteCount(codec.encode(this, value), buffer);
    }

    @Override
    public final int encode(String name, Type type, StringDeltaCodec codec, IStringDeltaValue value)
            throws IOException {
        StringBuilder buffer = openFieldTrace(name, type);
        if (FastTraceLevel.MIN != context_.getTraceLevel()) {
            buffer.append("_{").append(value).append('}');
        }
        return appendByteCount(codec.encode(this, value), buffer);
    }

    @Override
    public final int encode(PrimitiveFieldInstruction inst, IFastMessage msg, int index,
            IPrimitiveValue value) throws IOException {
        StringBuilder buffer = openInstructionTrace(inst);
        // The holder is filled from the message before it is traced or encoded, so both show this
        // message's value.
        value.copyValueFrom(msg, index);
        if (FastTraceLevel.MIN != context_.getTraceLevel()) {
            buffer.append("_{").append(value).append('}');
        }
        return appendByteCount(inst.getTypeCodec().encode(this, value), buffer);
    }

    @Override
    public final int encodeDictionaryValue(PrimitiveFieldInstruction inst, IFastMessage msg,
            int index, IPrimitiveValue value) throws IOException {
        StringBuilder buffer = openInstructionTrace(inst);
        if (FastTraceLevel.MIN != context_.getTraceLevel()) {
            // StringBuilder.append(Object) turns the value into text at once, so the prev text is
            // captured before copyValueFrom overwrites the holder with the message's value.
            buffer.append("_{prev: ").append(value);
            value.copyValueFrom(msg, index);
            buffer.append(", next: ").append(value).append('}');
        } else {
            // The holder is still updated when not tracing, so the value encoded is the same at
            // every trace level.
            value.copyValueFrom(msg, index);
        }
        return appendByteCount(inst.getTypeCodec().encode(this, value), buffer);
    }

    @Override
    public final int encode(PrimitiveFieldInstruction inst, INumericValue dictValue,
            IFastMessage msg, int index, INumericValue delta) throws IOException {
        StringBuilder buffer = openInstructionTrace(inst);
        if (FastTraceLevel.MIN != context_.getTraceLevel()) {
            // delta first takes a copy of the previous dictionary value, then dictValue takes the
            // message value, then dictValue.calculateDelta(delta) runs with both in place; the
            // else branch repeats these three steps in the same order so the encoded delta does
            // not depend on the trace level.
            delta.copyValueFrom(dictValue);
            buffer.append("_{prev: ").append(delta);
            dictValue.copyValueFrom(msg, index);
            buffer.append(", next: ").append(dictValue);
            dictValue.calculateDelta(delta);
            // Decimal deltas get calculateDoubleValue only on this tracing path, before their text
            // is appended.
            if (delta instanceof DecimalValue) {
                ((DecimalValue) delta).calculateDoubleValue();
            }
            buffer.append(", delta: ").append(delta).append('}');
        } else {
            delta.copyValueFrom(dictValue);
            dictValue.copyValueFrom(msg, index);
            dictValue.calculateDelta(delta);
        }
        // bodyTrace is the same builder that openInstructionTrace returned as buffer.
        return appendByteCount(inst.getTypeCodec().encode(this, delta), bodyTrace);
    }

    @Override
    public final int encode(PrimitiveFieldInstruction inst, IStringValue dictValue,
            IFastMessage msg, int index, IStringDeltaValue delta) throws IOException {
        StringBuilder buffer = openInstructionTrace(inst);
        // Neither dictValue nor delta is changed here: delta is encoded as received, and the
        // message value is read only for the trace text.
        if (FastTraceLevel.MIN != context_.getTraceLevel()) {
            buffer.append("_{prev: ").append(dictValue);
            buffer.append(", next: ").append(dictValue.getValueFromMessage(msg, index));
            buffer.append(", delta: ").append(delta).append('}');
        }
        return appendByteCount(inst.getTypeCodec().encode(this, delta), bodyTrace);
    }

    @Override
    public final int encode(PrimitiveFieldInstruction inst, IFastMessage msg,
            int index, IStringDeltaValue delta) throws IOException {
        StringBuilder buffer = openInstructionTrace(inst);
        if (FastTraceLevel.MIN != context_.getTraceLevel()) {
            buffer.append("_{delta: ").append(delta).append('}');
        }
        return appendByteCount(inst.getTypeCodec().encode(this, delta), bodyTrace);
    }

    /**
     * Chooses the header buffer until the body has started; the first field-level call after the
     * body switches to TRAILER and fixes bodyLength from the current stream length, e.g. a header
     * that ended at 5 bytes with the stream now at 20 gives a body of 15.
     */
    private StringBuilder openFieldTrace(String fieldName, Type type) {
        StringBuilder buffer;
        if (Section.HEADER == section) {
            buffer = headerTrace;
        } else {
            if (Section.BODY == section) {
                section = Section.TRAILER;
                bodyLength = getLength() - headerLength;
            }
            buffer = trailerTrace;
        }
        fieldStart = getLength();
        // Two four-space indents nest each field line under its section heading in the summary.
        buffer.append("    ").append("    ");
        buffer.append('{').append(fieldName).append('}');
        if (FastTraceLevel.MIN != context_.getTraceLevel()) {
            buffer.append("_{").append(type).append('}');
        }
        return buffer;
    }

    /**
     * The first instruction call ends the header: headerLength takes the stream length at that
     * moment, and later instruction calls stay in BODY without changing it.
     */
    private StringBuilder openInstructionTrace(PrimitiveFieldInstruction inst) {
        if (Section.BODY != section) {
            section = Section.BODY;
            headerLength = getLength();
        }
        fieldStart = getLength();
        bodyTrace.append("    ").append("    ");
        bodyTrace.append('{').append(inst.getName()).append('}');
        if (FastTraceLevel.MIN != context_.getTraceLevel()) {
            bodyTrace.append("_{").append(inst.getType()).append(',').append(inst.getOperator())
                    .append('}');
        }
        return bodyTrace;
    }

    /**
     * Closes a trace line with the count, so 1 gives "_{1 byte}" and 3 gives "_{3 bytes}", adds at
     * MAX level the bytes written since fieldStart in hex, and ends the line.
     */
    private int appendByteCount(int byteCount, StringBuilder buffer) {
        buffer.append("_{").append(byteCount).append(1 == byteCount ? " byte}" : " bytes}");
        if (FastTraceLevel.MAX == context_.getTraceLevel()) {
            buffer.append("_{");
            appendHexBytes(getBuffer(), fieldStart, getLength() - fieldStart, buffer);
            buffer.append('}');
        }
        buffer.append("\n");
        return byteCount;
    }

    /**
     * Writes the presence map into the separate presenceMap stream rather than this one, so its
     * bytes are counted apart from the sections; before switching to PMAP it records the length of
     * the section that was open.
     */
    @Override
    public int encodePresenceMap(AccessibleByteArrayOutputStream presenceMap, BitVector value) throws IOException {
        if (Section.HEADER == section) {
            headerLength = getLength();
        } else if (Section.BODY == section) {
            bodyLength = getLength() - headerLength;
        } else if (Section.TRAILER == section) {
            trailerLength = getLength() - bodyLength;
        }

        section = Section.PMAP;
        // Start of this map within its stream, so only the bytes just written are shown as bits.
        int offset = presenceMap.getLength();
        presenceMapLength = TypeCodec.BIT_VECTOR.encode(presenceMap, value);
        if (FastTraceLevel.MIN != context_.getTraceLevel()) {
            presenceMapTrace.append('{');
            ByteUtil.convertByteArrayToBitString(presenceMapTrace, presenceMap.getBuffer(), offset,
                    presenceMapLength);
            presenceMapTrace.append('}');
        }
        this.presenceMap = value;

        return presenceMapLength;
    }

    @Override
    public final void onFinishEncodingMessage() {
        // The summary is built from lengths and trace buffers kept in this class, not from the
        // stream, so the stream can be reset first.
        super.reset();

        // only messages whose body produced output are traced
        if (0 < bodyLength) {
            // For example a 2-byte presence map, 3-byte header, 10-byte body and no trailer give
            // 15 bytes.
            int totalLength = presenceMapLength + headerLength + bodyLength + trailerLength;
            traceLog.append("\n").append("Encoded ");
            traceLog.append('{').append(template.getName()).append("}_{")
                    .append(template.getId());
            traceLog.append("} ").append(totalLength).append(
                    1 == totalLength ? " byte" : " bytes").append("\n");

            if (0 < presenceMapLength) {
                traceLog.append("    ").append(Section.PMAP).append(' ');
                traceLog.append(presenceMapLength).append(
                        1 == presenceMapLength ? " byte" : " bytes").append("\n");

                if (0 < presenceMapTrace.length()) {
                    traceLog.append("    ").append("    ");
                    traceLog.append(presenceMapTrace).append("\n");
                }

                // Absent fields are listed at every level but MIN and present ones only at MAX,
                // walking template field indexes from 0 upward.
                if (FastTraceLevel.MIN != context_.getTraceLevel()) {
                    int fieldCount = template.getFieldCount();
                    for (int i = 0; i < fieldCount; i++) {
                        if (!presenceMap.isSet(i)) {
                            PrimitiveFieldInstruction fieldInstruction =
                                    template.getFieldByTemplateIndex(i);
                            traceLog.append("    ").append("    ");
                            traceLog.append('{').append(fieldInstruction.getName());
                            traceLog.append("}_{").append(i).append("}_{Absent}").append(
                                    "\n");
                        } else if (FastTraceLevel.MAX == context_.getTraceLevel()) {
                            PrimitiveFieldInstruction fieldInstruction =
                                    template.getFieldByTemplateIndex(i);
                            traceLog.append("    ").append("    ");
                            traceLog.append('{').append(fieldInstruction.getName());
                            traceLog.append("}_{").append(i).append("}_{Present}").append(
                                    "\n");
                        }
                    }
                }
            }

            if (0 < headerLength) {
                traceLog.append("    ").append(Section.HEADER).append(' ');
                traceLog.append(headerLength).append(1 == headerLength ? " byte" : " bytes").append(
                        "\n");
                traceLog.append(headerTrace);
            }

            // The body block is always written, since this branch runs only when bodyLength is
            // positive.
            traceLog.append("    ").append(Section.BODY).append(' ');
            traceLog.append(bodyLength).append(1 == bodyLength ? " byte" : " bytes").append(
                    "\n");
            traceLog.append(bodyTrace);

            if (0 < trailerLength) {
                traceLog.append("    ").append(Section.TRAILER).append(' ');
                traceLog.append(trailerLength).append(1 == trailerLength ? " byte" : " bytes")
                        .append("\n");
                traceLog.append(trailerTrace);
            }

            GlobalSystem.getLogFacility().debug().write(traceLog);
        }

        // prepare for encoding next message
        traceLog.setLength(0);
        presenceMapTrace.setLength(0);
        headerTrace.setLength(0);
        bodyTrace.setLength(0);
        trailerTrace.setLength(0);
        trailerLength = 0;
        bodyLength = 0;
        headerLength = 0;
        presenceMapLength = 0;
        fieldStart = 0;
        // Back to HEADER so the next message's first field-level calls go to the header buffer.
        section = Section.HEADER;
        // Cleared so this message's template and presence map are not carried into the next
        // message.
        template = null;
        presenceMap = null;
    }

    /**
     * Writes length bytes from offset as two-digit uppercase hex separated by single spaces;
     * masking with 0xFF turns a byte of -1 into FF rather than a sign-extended value, and a length
     * of zero writes nothing.
     */
    private static void appendHexBytes(byte[] buffer, int offset, int length, StringBuilder stringBuffer) {
        int toPosition = offset + length;
        for (int i = offset; i < toPosition; i++) {
            if (i != offset) {
                stringBuffer.append(' ');
            }
            stringBuffer.append(String.format("%02X", Integer.valueOf(0xFF & buffer[i])));
        }
    }

    /**
     * Section labels for the summary headings; toString returns the display name, so PMAP prints
     * as PresenceMap.
     */
    private enum Section {
        HEADER("Header"),
        BODY("Body"),
        TRAILER("Trailer"),
        PMAP("PresenceMap");

        private final String name;

        @Override
        public final String toString() {
            return name;
        }

        private Section(String name) {
            this.name = name;
        }
    }
}
