/*
 * Writes log records into a ByteBuffer in a compact form and later turns them into readable ASCII.
 * A record is the level byte, '|', a tagged timestamp, '|', the thread name, '|', the component,
 * then ": ", followed by the encoded values and a closing newline. Numbers are stored as a
 * backslash, a tag letter and the raw bytes in the buffer's byte order. Backslashes found in text
 * are doubled, so a single backslash always starts a tag. Callers run startLogRecord, then the
 * encode calls, then endLogRecord, and decode turns that byte stream into text in a sink buffer.
 */
package com.zalrizo.util.log.garbagefree.util;

import com.zalrizo.bytes.ByteUtils;

import java.nio.ByteBuffer;
import java.util.Date;

public abstract class LogStorageUtil {
    public final static byte LOGGER_INFO = 'I';
    public final static byte LOGGER_WARNING = 'W';
    public final static byte LOGGER_ERROR = 'E';


    private final static byte PIPE = '|';
    private final static byte COLON = ':';
    private final static byte SPACE = ' ';
    private final static byte NEWLINE = '\n';
    // Escape character; doubled when found in a message
    private final static byte BACKSLASH = '\\';

    // Tags that signal what type of values can be expected in the stream
    private final static byte BYTE_TAG = 'b';
    private final static byte SHORT_TAG = 's';
    private final static byte INT_TAG = 'i';
    private final static byte LONG_TAG = 'l';
    private final static byte FLOAT_TAG = 'f';
    private final static byte DOUBLE_TAG = 'd';
    private final static byte TIMESTAMP_TAG = 't';

    /**
     * Stamps the record with the current clock time.
     */
    public static void startLogRecord(ByteBuffer buf, byte level, byte[] component, byte[] threadName) {
        startLogRecord(buf, level, component, threadName, System.currentTimeMillis());
    }

    public static void startLogRecord(ByteBuffer buf, byte level, byte[] component, byte[] threadName, long timeMillis) {
        buf.put(level);
        buf.put(PIPE);

        encodeTimestamp(buf, timeMillis);
        buf.put(PIPE);

        // Names longer than 255 bytes throw, but by then the level and timestamp are already in
        // buf. After the check, & 0xff leaves the length unchanged.
        if (threadName.length > 255) {
            throw new IllegalStateException("Too long threadInfo");
        }
        encode(buf, threadName, 0, threadName.length & 0xff);
        buf.put(PIPE);

        if (component.length > 255) {
            throw new IllegalStateException("Too long component");
        }
        encode(buf, component, 0, component.length & 0xff);
        buf.put(COLON);
        buf.put(SPACE);
    }

    /**
     * Writes a bare 'Y' or 'N' with no tag, so decode copies it as text.
     */
    public static void encode(ByteBuffer buf, boolean flag) {
        buf.put(flag ? (byte) 'Y' : (byte) 'N');
    }

    /**
     * Takes 3 bytes: a byte 5 becomes '\\', 'b', 0x05. A short takes 4 bytes, an int 6 and a long
     * 10.
     */
    public static void encode(ByteBuffer buf, byte aByte) {
        buf.put(BACKSLASH);
        buf.put(BYTE_TAG);
        buf.put(aByte);
    }

    public static void encode(ByteBuffer buf, short aShort) {
        buf.put(BACKSLASH);
        buf.put(SHORT_TAG);
        buf.putShort(aShort);
    }

    // @inline
    public static void encode(ByteBuffer buf, int aInt) {
        buf.put(BACKSLASH);
        buf.put(INT_TAG);
        buf.putInt(aInt);
    }

    // @inline
    public static void encode(ByteBuffer buf, long aLong) {
        buf.put(BACKSLASH);
        buf.put(LONG_TAG);
        buf.putLong(aLong);
    }

    // @inline
    public static void encodeTimestamp(ByteBuffer buf, long timeMillis) {
        buf.put(BACKSLASH);
        buf.put(TIMESTAMP_TAG);
        buf.putLong(timeMillis);
    }

    // @inline
    public static void encode(ByteBuffer buf, float aFloat) {
        System.err.println("Not working yet!!!");
        // NaN writes the ASCII_NAN bytes with no tag, so decode copies them as they are.
        if (Float.isNaN(aFloat)) {
            buf.put(ByteUtils.ASCII_NAN);
            return;
        }

        buf.put(BACKSLASH);
        buf.put(FLOAT_TAG);
        buf.putFloat(aFloat);

    }

    // @inline
    public static void encode(ByteBuffer buf, double aDouble) {
        System.err.println("Not working yet!!!");
        if (Double.isNaN(aDouble)) {
            buf.put(ByteUtils.ASCII_NAN);
            return;
        }

        buf.put(BACKSLASH);
        buf.put(DOUBLE_TAG);
        buf.putDouble(aDouble);
    }

    /**
     * A backslash is doubled so that decode reads it as a literal. Other chars keep only their low
     * 8 bits.
     */
    public static void encode(ByteBuffer buf, char aChar) {
        if (aChar == '\\') {
            buf.put(BACKSLASH);
            buf.put(BACKSLASH);
        } else {
            buf.put((byte) aChar); // @todo: this is potentially wrong
        }
    }

    /**
     * null writes ByteUtils.NULL_VALUE. Each char is cut to its low byte and backslashes are
     * doubled, so "a\b" becomes 'a', '\\', '\\', 'b'.
     */
    public static void encode(ByteBuffer buf, String str) {
        if (str == null) {
            buf.put(ByteUtils.NULL_VALUE);
        } else {
            for (int i = 0; i < str.length(); i++) {
                byte b = (byte)str.charAt(i);    // @todo: this is potentially wrong
                if (b == BACKSLASH) {
                    buf.put(BACKSLASH);
                    buf.put(BACKSLASH);
                } else {
                    buf.put(b);
                }
            }
        }
    }

    public static void encode(ByteBuffer buf, byte[] bytes) {
        if (bytes == null) {
            buf.put(ByteUtils.NULL_VALUE);
        } else {
            encode(buf, bytes, 0, bytes.length);
        }
    }

    /**
     * Copies bytes[ofs] through bytes[ofs+length-1], doubling backslashes. A null array writes
     * NULL_VALUE instead.
     */
    public static void encode(ByteBuffer buf, byte[] bytes, int ofs, int length) {
        if (bytes == null) {
            buf.put(ByteUtils.NULL_VALUE);
            return;
        }
        for (int i = 0; i < length; i++) {
            byte b = bytes[ofs+i];
            if (b == BACKSLASH) {
                buf.put(BACKSLASH);
                buf.put(BACKSLASH);
            } else {
                buf.put(b);
            }
        }
    }

    /**
     * Goes through toString() and the String path, so the text is escaped the same way.
     */
    public static void encode(ByteBuffer buf, Object object) {
        if (object == null) {
            buf.put(ByteUtils.NULL_VALUE);
        } else {
            encode(buf, object.toString());
        }
    }

    public static void endLogRecord(ByteBuffer buf) {
        buf.put(NEWLINE);
    }

    /**
     * Reads from buf's position to its limit. Plain bytes are copied, "\\\\" becomes one
     * backslash, and tagged values are printed as ASCII: '\\', 'i', 00 00 04 D2 turns into "1234".
     * A tag not listed below is consumed and nothing is written to the sink.
     */
    public static void decode(ByteBuffer buf, ByteBuffer sink) {
        while (buf.hasRemaining()) {
            byte b = buf.get();
            if (b != BACKSLASH) {
                sink.put(b);
            } else {
                byte tag = buf.get();
                switch (tag) {
                    case BACKSLASH:
                        sink.put(BACKSLASH);
                        break;
                    case BYTE_TAG:
                        ByteUtils.putIntAsASCII(buf.get(), sink);
                        break;
                    case SHORT_TAG:
                        ByteUtils.putIntAsASCII(buf.getShort(), sink);
                        break;
                    case INT_TAG:
                        ByteUtils.putIntAsASCII(buf.getInt(), sink);
                        break;
                    case LONG_TAG:
                        ByteUtils.putLongAsASCII(buf.getLong(), sink);
                        break;
                    case FLOAT_TAG:
                        ByteUtils.putFloatAsASCII(buf.getFloat(), sink);
                        break;
                    case DOUBLE_TAG:
                        ByteUtils.putDoubleAsASCII(buf.getDouble(), sink);
                        break;
                    case TIMESTAMP_TAG:
                        // Prints the millisecond value as a GMT date string.
                        ByteUtils.putASCIIStringToBytes(new Date(buf.getLong()).toGMTString(), sink);
                        break;
                }
            }
        }
    }

}
