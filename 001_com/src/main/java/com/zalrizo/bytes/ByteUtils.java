package com.zalrizo.bytes;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Conversions between primitives and bytes. Binary forms are big-endian (network order), the
 * order DataInput and DataOutput use; text forms are ASCII, one byte a character.
 */
public final class ByteUtils
{
    /** Written for a null value in ASCII output. */
    public static final byte[] NULL_VALUE = { 'n', 'u', 'l', 'l' };

    /** Written for a NaN value in ASCII output. */
    public static final byte[] ASCII_NAN = { 'N', 'a', 'N' };

    private ByteUtils()
    {
    }

    // ---- binary, in byte arrays ----

    public static void shortToBytes(short value, byte[] bytes, int offset)
    {
        // High byte first, so 0x1234 is stored as 0x12, 0x34. The array needs two bytes from the
        // offset.
        bytes[offset] = (byte) (value >> 8);
        bytes[offset + 1] = (byte) value;
    }

    public static void intToBytes(int value, byte[] bytes, int offset)
    {
        // Big-endian: 0x11223344 is stored as 0x11, 0x22, 0x33, 0x44. The array needs four bytes
        // from the offset.
        bytes[offset] = (byte) (value >> 24);
        bytes[offset + 1] = (byte) (value >> 16);
        bytes[offset + 2] = (byte) (value >> 8);
        bytes[offset + 3] = (byte) value;
    }

    public static byte[] intToBytes(int value)
    {
        byte[] bytes = new byte[4];
        intToBytes(value, bytes, 0);
        return bytes;
    }

    public static void longToBytes(long value, byte[] bytes, int offset)
    {
        // The high half goes at the offset and the low half four bytes later, so eight bytes are
        // needed.
        intToBytes((int) (value >> 32), bytes, offset);
        intToBytes((int) value, bytes, offset + 4);
    }

    public static short bytesToShort(byte[] bytes, int offset)
    {
        // The masks stop each byte from being sign-extended; without them a byte 0x80 would fill
        // the upper bits with ones.
        return (short) (((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff));
    }

    public static int bytesToInt(byte[] bytes, int offset)
    {
        return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16)
            | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
    }

    public static long bytesToLong(byte[] bytes, int offset)
    {
        // The low half is masked to an unsigned long, or a negative low int would overwrite the
        // high 32 bits with ones.
        return ((long) bytesToInt(bytes, offset) << 32) | (bytesToInt(bytes, offset + 4) & 0xffffffffL);
    }

    // ---- binary, on streams ----

    public static void putInt(OutputStream out, int value) throws IOException
    {
        out.write(intToBytes(value));
    }

    public static void putLong(OutputStream out, long value) throws IOException
    {
        byte[] bytes = new byte[8];
        longToBytes(value, bytes, 0);
        out.write(bytes);
    }

    public static short getShort(InputStream in) throws IOException
    {
        return bytesToShort(readFully(in, 2), 0);
    }

    public static int getInt(InputStream in) throws IOException
    {
        return bytesToInt(readFully(in, 4), 0);
    }

    public static long getLong(InputStream in) throws IOException
    {
        return bytesToLong(readFully(in, 8), 0);
    }

    /**
     * A single read may return fewer bytes than asked, so this loops until length bytes are in.
     * EOFException if the stream ends first; bytes read so far are lost.
     */
    private static byte[] readFully(InputStream in, int length) throws IOException
    {
        byte[] bytes = new byte[length];
        int total = 0;
        while (total < length)
        {
            int read = in.read(bytes, total, length - total);
            if (read < 0)
                throw new EOFException();
            total += read;
        }
        return bytes;
    }

    // ---- ASCII text ----

    public static String createString(byte[] bytes, int offset, int length)
    {
        // ISO-8859-1 maps each byte to the char of the same value 0..255, so every byte array
        // round-trips.
        return new String(bytes, offset, length, StandardCharsets.ISO_8859_1);
    }

    public static byte[] getStringBytes(String string)
    {
        // Characters above 255 cannot be encoded and come out as '?'.
        return string.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * The eight bytes of the value read as eight characters, e.g. a source code packed into a long.
     */
    public static String longToString(long value)
    {
        byte[] bytes = new byte[8];
        longToBytes(value, bytes, 0);
        return createString(bytes, 0, 8);
    }

    /**
     * Writes the characters of the string, one byte each, at the buffer's position.
     */
    public static void putASCIIStringToBytes(String string, ByteBuffer buffer)
    {
        // Only the low eight bits of each char are kept. A buffer without room throws part-way,
        // leaving the first characters written.
        for (int i = 0; i < string.length(); i++)
            buffer.put((byte) string.charAt(i));
    }

    public static void asciiStringToByteBuffer(String string, ByteBuffer buffer)
    {
        putASCIIStringToBytes(string, buffer);
    }

    public static void putIntAsASCII(int value, ByteBuffer buffer)
    {
        // Widening to long lets Integer.MIN_VALUE be negated without overflow.
        putLongAsASCII(value, buffer);
    }

    /**
     * Writes the decimal digits of the value, with a leading '-' when negative.
     */
    public static void putLongAsASCII(long value, ByteBuffer buffer)
    {
        // -Long.MIN_VALUE overflows back to itself, so this one value goes through Long.toString.
        if (value == Long.MIN_VALUE)
        {
            putASCIIStringToBytes(Long.toString(value), buffer);
            return;
        }
        if (value < 0)
        {
            buffer.put((byte) '-');
            value = -value;
        }
        // Taken after the '-', so the reversal below never moves the sign.
        int start = buffer.position();
        do
        {
            // Lowest digit first: 120 is written '0', '2', '1'. The do-while writes a single '0'
            // for zero.
            buffer.put((byte) ('0' + (value % 10)));
            value /= 10;
        }
        while (value != 0);
        // The digits were written lowest first; turn them round in place.
        for (int i = start, j = buffer.position() - 1; i < j; i++, j--)
        {
            // Absolute get and put leave the buffer position after the last digit.
            byte b = buffer.get(i);
            buffer.put(i, buffer.get(j));
            buffer.put(j, b);
        }
    }

    public static void putFloatAsASCII(float value, ByteBuffer buffer)
    {
        if (Float.isNaN(value))
            buffer.put(ASCII_NAN);
        else
            putASCIIStringToBytes(Float.toString(value), buffer);
    }

    public static void putDoubleAsASCII(double value, ByteBuffer buffer)
    {
        if (Double.isNaN(value))
            buffer.put(ASCII_NAN);
        else
            putASCIIStringToBytes(Double.toString(value), buffer);
    }
}
