/*
 * Builds an encoder context and a decoder context that each hold a "Quote" template of five
 * primitive fields, the decoder's under the id the encoder assigned. DefaultFastMessage instances
 * are encoded through a CapturingSession that keeps the written bytes, and decoded by reading the
 * presence map, the template id and then the template's fields, as FastSession does. Both contexts
 * keep dictionary state from message to message, so each test encodes first with reset true, and
 * each decoded message is handed back to the listener before the next decode. Further tests
 * corrupt or truncate the bytes, check BitVector's presence map layout directly and check operator
 * codec selection.
 */
package com.zalrizo.protocol.fast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalrizo.protocol.IProtocol;
import com.zalrizo.protocol.IProtocolSpec;
import com.zalrizo.protocol.IProtocolStack;
import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.context.FastDecoderContext;
import com.zalrizo.protocol.fast.context.FastEncoderContext;
import com.zalrizo.protocol.fast.diagnose.FastNoTraceInputStream;
import com.zalrizo.protocol.fast.diagnose.IFastEncoderMeasurement;
import com.zalrizo.protocol.fast.error.FastConstants;
import com.zalrizo.protocol.fast.error.FastException;
import com.zalrizo.protocol.fast.operator.Operator;
import com.zalrizo.protocol.fast.operator.OperatorCodec;
import com.zalrizo.protocol.fast.type.Type;
import com.zalrizo.protocol.fast.util.BitVector;
import com.zalrizo.protocol.fast.util.BitVectorBuilder;
import com.zalrizo.protocol.fast.util.BitVectorReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

/**
 * Encodes messages with a template into a session and decodes them the way FastSession reads
 * them: presence map, template id, then the fields the presence map marks.
 */
public class FastMessageTemplateTest
{
    /**
     * Field tags are the positions of the instructions in fields().
     */
    private static final int ID = 0, QTY = 1, SYMBOL = 2, TEXT = 3, PRICE = 4;

    private FastEncoderContext encoder;
    private FastDecoderContext decoder;
    private FastMessageTemplate encoderTemplate;
    private FastListenerBase listener;
    /**
     * One session serves every encode; encode clears its buffer first.
     */
    private final CapturingSession session = new CapturingSession();

    /**
     * Called once per template, so the encoder and the decoder each get their own instruction
     * objects.
     */
    private static PrimitiveFieldInstruction[] fields()
    {
        return new PrimitiveFieldInstruction[] {
            new PrimitiveFieldInstruction("Id", FastFieldType.UNSIGNED),
            new PrimitiveFieldInstruction("Qty", FastFieldType.SIGNED_DELTA),
            new PrimitiveFieldInstruction("Symbol", FastFieldType.ASCII_DICTIONARY),
            new PrimitiveFieldInstruction("Text", FastFieldType.ASCII_DELTA),
            new PrimitiveFieldInstruction("Price", FastFieldType.DOUBLE_WHEN_CHANGED) };
    }

    @Before
    public void setUp() throws Exception
    {
        encoder = new FastEncoderContext();
        encoderTemplate = new FastMessageTemplate("Quote", fields());
        encoder.registerTemplate(encoderTemplate, null, new NoMeasurement());

        // the receiving side builds its own template under the id the sender gave
        decoder = new FastDecoderContext();
        FastMessageTemplate decoderTemplate = new FastMessageTemplate(encoderTemplate.getId(), "Quote", fields());
        decoder.register(decoderTemplate);
        // An anonymous subclass with no overrides; the tests only use the base class's template
        // and message handling.
        listener = new FastListenerBase() {};
        listener.onTemplateReceived(decoderTemplate);
    }

    private byte[] encode(IFastMessage message, boolean reset) throws Exception
    {
        // The buffer is cleared so the returned array holds only this message.
        session.bytes.reset();
        // With reset true the encoder ignores its dictionaries, so every value goes out in full.
        encoderTemplate.encode(encoder, message, Collections.<IFastSessionHandle>singletonList(session),
            reset, false, new NoMeasurement());
        return session.bytes.toByteArray();
    }

    private IFastMessage decode(byte[] bytes) throws Exception
    {
        FastNoTraceInputStream in = new FastNoTraceInputStream(new ByteArrayInputStream(bytes), decoder);
        // The decoder's presence map reader is filled by decodePresenceMap and then passed to the
        // template, which reads one bit per field from it.
        BitVectorReader pmap = decoder.getMessagePresenceMapReader();
        in.decodePresenceMap(pmap);
        int templateId = in.decodeTemplateId();
        // A negative template id is looked up by its absolute value and passed on to decode as its
        // last flag.
        FastMessageTemplate template = decoder.get(Math.abs(templateId));
        return template.decode(in, decoder, pmap, listener, templateId < 0);
    }

    /**
     * Linear search by tag; -1 means the decoded message has no value for that field, which the
     * tests use to show a field was left out.
     */
    private static int indexOf(IFastMessage message, int tag)
    {
        for (int i = 0; i < message.getValueCount(); i++)
        {
            if (message.getFieldTagAt(i) == tag)
            {
                return i;
            }
        }
        return -1;
    }

    private IFastMessage quote(long id, long qty, String symbol, String text, double price)
    {
        // 7L is the identifier that assertQuote expects on every decoded message.
        IFastMessage message = new DefaultFastMessage(encoderTemplate, 7L);
        message.setNumericValueByFieldTag(ID, id);
        message.setNumericValueByFieldTag(QTY, qty);
        message.setStringValueByFieldTag(SYMBOL, symbol);
        message.setStringValueByFieldTag(TEXT, text);
        message.setNumericValueByFieldTag(PRICE, price);
        return message;
    }

    private static void assertQuote(IFastMessage m, long id, long qty, String symbol, String text, double price)
    {
        assertEquals(7L, m.getIdentifier());
        assertEquals(id, m.getNumericLongValueAt(indexOf(m, ID)));
        assertEquals(qty, m.getNumericLongValueAt(indexOf(m, QTY)));
        assertEquals(symbol, m.getStringValueAt(indexOf(m, SYMBOL)));
        assertEquals(text, m.getStringValueAt(indexOf(m, TEXT)));
        // A delta of 0.0 demands the exact double back.
        assertEquals(price, m.getNumericValueAt(indexOf(m, PRICE)), 0.0);
    }

    @Test
    public void messagesRoundTripAndOperatorsSendOnlyChanges() throws Exception
    {
        byte[] first = encode(quote(1, 100, "IBM", "first trade", 101.5), true);
        IFastMessage decoded = decode(first);
        assertQuote(decoded, 1, 100, "IBM", "first trade", 101.5);
        // the listener hands out the same decoder message again once it is processed
        listener.onFinishedProcessingDecodedMessage(decoded);

        // same symbol and price: the dictionary and when-changed fields are left out; the
        // quantity goes as a delta and the text as a suffix change
        byte[] second = encode(quote(2, 97, "IBM", "first trades", 101.5), false);
        // Leaving out unchanged fields and sending changes only makes the second message shorter
        // than the first.
        assertTrue(second.length < first.length);
        decoded = decode(second);
        assertEquals(2, decoded.getNumericLongValueAt(indexOf(decoded, ID)));
        assertEquals(97, decoded.getNumericLongValueAt(indexOf(decoded, QTY)));
        assertEquals("IBM", decoded.getStringValueAt(indexOf(decoded, SYMBOL)));
        assertEquals("first trades", decoded.getStringValueAt(indexOf(decoded, TEXT)));
        // The unchanged when-changed price is absent from the decoded message, not filled from the
        // dictionary.
        assertEquals(-1, indexOf(decoded, PRICE));
    }

    @Test
    public void stringDeltaCanReplaceTheFrontAndResetSendsEveryValueAgain() throws Exception
    {
        // "zbcX" to "abcX" differs only in the first character, so the delta has to replace the
        // front of the string, not the end.
        byte[] first = encode(quote(1, 100, "IBM", "zbcX", 101.5), true);
        listener.onFinishedProcessingDecodedMessage(decode(first));

        IFastMessage decoded = decode(encode(quote(1, 100, "IBM", "abcX", 101.5), false));
        assertEquals("abcX", decoded.getStringValueAt(indexOf(decoded, TEXT)));
        listener.onFinishedProcessingDecodedMessage(decoded);

        // after a reset nothing is taken from the dictionaries on either side
        byte[] reset = encode(quote(1, 100, "IBM", "abcX", 101.5), true);
        // With the dictionaries ignored, the reset message carries every value in full; it differs
        // from the first only by one letter of equal length, so the two sizes match.
        assertEquals(first.length, reset.length);
        assertQuote(decode(reset), 1, 100, "IBM", "abcX", 101.5);
    }

    @Test
    public void presenceMapBitBeyondTheTemplateIsRejected() throws Exception
    {
        byte[] bytes = encode(quote(1, 100, "IBM", "x", 1.0), true);
        // the five fields fill the first presence map byte, which carries the stop bit;
        // move the stop bit to a second byte whose first bit is set
        assertEquals(0xFC, bytes[0] & 0xFF);
        byte[] broken = new byte[bytes.length + 1];
        // 0x7C keeps the same five field bits without the stop bit; 0xC0 is the stop bit plus the
        // first bit of a second byte, which falls beyond the five fields.
        broken[0] = (byte) 0x7C;
        broken[1] = (byte) 0xC0;
        // The rest of the message follows, shifted one byte to make room for the extra presence
        // map byte.
        System.arraycopy(bytes, 1, broken, 2, bytes.length - 1);
        try
        {
            decode(broken);
            fail("presence map with too many bits accepted");
        }
        catch (FastException e)
        {
            // The error code is compared by identity with the FastConstants value.
            assertSame(FastConstants.R8_PMAP_TOO_MANY_BITS, e.getCode());
        }
    }

    @Test
    public void messageCutShortEndsInEndOfFile() throws Exception
    {
        // Only ID and TEXT are set, so the text is the last value written.
        IFastMessage message = new DefaultFastMessage(encoderTemplate, 7L);
        message.setNumericValueByFieldTag(ID, 1);
        message.setStringValueByFieldTag(TEXT, "first trade");
        byte[] bytes = encode(message, true);
        try
        {
            // the connection ends before the last byte of the text arrives
            decode(Arrays.copyOf(bytes, bytes.length - 1));
            fail("message cut short decoded");
        }
        catch (EOFException e)
        {
            // expected
        }
    }

    @Test
    public void presenceMapCarriesSevenBitsPerByteWithoutTrailingEmptyBytes() throws Exception
    {
        // Room for 20 bits; bits that are not set read as false.
        BitVectorBuilder builder = new BitVectorBuilder(20);
        builder.set(0);
        builder.set(8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each byte holds seven bits below its stop bit: bit 0 is 0x40 in the first byte, and bit
        // 8 is the second bit of the second byte, 0x20, which with the stop bit 0x80 gives 0xA0.
        assertEquals(2, builder.getBitVector().writeToOut(out));
        assertArrayEquals(new byte[] { 0x40, (byte) 0xA0 }, out.toByteArray());

        builder.reset(20);
        builder.set(1);
        out.reset();
        // Bit 1 alone is 0x20 in the first byte, plus the stop bit 0xA0; writeToOut returns 1, so
        // no empty bytes follow.
        assertEquals(1, builder.getBitVector().writeToOut(out));
        assertArrayEquals(new byte[] { (byte) 0xA0 }, out.toByteArray());

        BitVector decoded = new BitVector();
        // Reading the same two bytes back gives bit 0 set, bits 1 to 7 clear and bit 8 set.
        decoded.write(new byte[] { 0x40, (byte) 0xA0 });
        BitVectorReader reader = new BitVectorReader(decoded);
        assertTrue(reader.read());
        for (int i = 1; i < 8; i++)
        {
            assertFalse(reader.read());
        }
        // hasMoreBitsSet is true while a set bit remains ahead and false once bit 8 has been read.
        assertTrue(reader.hasMoreBitsSet());
        assertTrue(reader.read());
        assertFalse(reader.hasMoreBitsSet());
        // Reading past the last set bit returns false.
        assertFalse(reader.read());
    }

    @Test
    public void operatorCodecIsChosenByOperatorAndType()
    {
        // Delta picks its integer codec for UNSIGNED and its string codec for UNICODE; copy uses
        // COPY_ALL for a byte vector.
        assertSame(OperatorCodec.DELTA_INTEGER, Operator.DELTA.getCodec(Type.UNSIGNED));
        assertSame(OperatorCodec.DELTA_STRING, Operator.DELTA.getCodec(Type.UNICODE));
        assertSame(OperatorCodec.COPY_ALL, Operator.COPY.getCodec(Type.BYTE_VECTOR));
        try
        {
            // Delta has no codec for a bit vector, so getCodec throws IllegalArgumentException.
            Operator.DELTA.getCodec(Type.BIT_VECTOR);
            fail("delta on a bit vector accepted");
        }
        catch (IllegalArgumentException e)
        {
            // expected
        }
        // getType returns the constant with that name.
        assertSame(Type.ASCII_ARRAY, Type.getType("ASCII_ARRAY"));
    }

    /**
     * Measurement hooks that do nothing, passed wherever the encoder asks for one.
     */
    private static final class NoMeasurement implements IFastEncoderMeasurement
    {
        public void startEncode() {}
        public void startWrite(int length) {}
        public void finishWrite(int length) {}
        public void reportState(StringBuilder window, String indentation, boolean includeDetail) {}
    }

    /**
     * Session that keeps what is written to it.
     */
    private static final class CapturingSession implements IFastSession, IFastSessionHandle
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        /**
         * Keeps both buffers in call order, so the captured bytes are the message as it would go
         * out.
         */
        public void write(byte[] header1, int hdrOffset1, int hdrLength1,
                          byte[] header2, int hdrOffset2, int hdrLength2)
        {
            bytes.write(header1, hdrOffset1, hdrLength1);
            bytes.write(header2, hdrOffset2, hdrLength2);
        }

        /**
         * A fixed identifier; the remaining methods do nothing or return null, since encoding only
         * calls write.
         */
        public int getIdentifier() { return 1; }
        public com.zalrizo.protocol.fast.api.IFastListener getListener() { return null; }
        public void setListener(com.zalrizo.protocol.fast.api.IFastListener listener) {}
        public boolean isOpen() { return true; }
        public void close() {}
        public Object sendDownFromAbove(Object data) { return null; }
        public Object receiveUpFromBelow(Object data) { return null; }
        public Object pullUpFromAbove(Object data) { return null; }
        public void setProtocolAbove(IProtocol above) {}
        public void setProtocolBelow(IProtocol below) {}
        public IProtocol getProtocolAbove() { return null; }
        public IProtocol getProtocolBelow() { return null; }
        public IProtocolStack getProtocolStack() { return null; }
        public IProtocolSpec getSpec() { return null; }
        public void initialize(IProtocolStack stack) {}
        public void open() {}
        public void notifyStackHasOpened() {}
    }
}
