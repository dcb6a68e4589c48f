package com.zalrizo.protocol.fast.codec;

import com.zalrizo.protocol.fast.Global;
import com.zalrizo.protocol.fast.error.FastConstants;
import com.zalrizo.protocol.fast.util.BitVector;
import com.zalrizo.protocol.fast.util.ByteUtil;
import com.zalrizo.protocol.fast.value.IPrimitiveValue;
import com.zalrizo.protocol.fast.value.IStringValue;
import com.zalrizo.util.AccessibleByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Provides functionality for encoding/decoding of ascii string.
 *
 * <p>Encoding and decoding of ascii string to/from binary data.</p>
 *
 */
public final class AsciiStringCodec extends TypeCodec
{
    private static final long serialVersionUID = 1L;

    private static final String CHARSET_NAME = "ISO-8859-1";   // Latin-1
    private static final Charset CHARSET;

    /**
     * Class initialisation fails if Latin-1 is unavailable. Every later use of the codec then
     * breaks, instead of falling back to another charset.
     */
    static
    {
        if (!Charset.isSupported(CHARSET_NAME)) {
            throw new IllegalStateException(CHARSET_NAME + " is not a supported encoding");
        }

        CHARSET = Charset.forName(CHARSET_NAME);
    }

    /**
     * This is a per-thread scratch buffer, so concurrent decodes never share bytes. decode resets
     * it in finally, so a failed read still leaves it empty for the next call.
     */
    private static final ThreadLocal<AccessibleByteArrayOutputStream> BUFFER = new ThreadLocal<AccessibleByteArrayOutputStream>() {
        @Override
        protected AccessibleByteArrayOutputStream initialValue()
        {
            return new AccessibleByteArrayOutputStream();
        }
    };


    // Constructor.

    AsciiStringCodec()
    {
        // Blank.
    }


    // Methods overridden from TypeCodec.

    @Override public final int encode(OutputStream out, IPrimitiveValue value) throws IOException
    {
        return null != value ? encode(out, value.toString()) : 0;
    }

    /**
     * Encodes an ascii string to FAST stream. The last byte carries the stop bit;
     * null, the empty string and strings starting with a zero character use
     * dedicated encodings.
     *
     * @param out The output stream.
     * @param n The value in string representation.
     * @return number of bytes encoded.
     * @throws IOException If an I/O error occurs
     */
    public final int encode(OutputStream out, String n) throws IOException
    {
        // Case null.
        // Case "".
        // Case 0x00... (string starting with a zero character)
        if(null == n) {
            out.write(NULL_VALUE_ENCODING);
            return NULL_VALUE_ENCODING.length;
        }
        if(0 == n.length()) {
            out.write(NULLABLE_EMPTY_STRING);
            return NULLABLE_EMPTY_STRING.length;
        }
        if(n.startsWith("\000")) {
            out.write(ZERO_ENCODING);
            return ZERO_ENCODING.length;
        }

        byte[] bytes = n.getBytes(CHARSET);

        // Sets the high bit of the last byte as the stop bit. For example, "AB" is written as 0x41
        // 0xC2.
        BitVector.setStopBit(bytes);
        out.write(bytes);
        return bytes.length;
    }

    @Override public final IPrimitiveValue decode(InputStream in, IPrimitiveValue value) throws IOException
    {
        String s = decode(in);

        if(null == s) {
            ((IStringValue) value).setToNull();
        }
        else {
            value.set(s);
        }

        return value;
    }

    /**
     * Decodes an ascii string from FAST stream, reading bytes up to and including
     * the one carrying the stop bit.
     *
     * @param in The input stream.
     * @return the decoded string, or null for the null encoding.
     * @throws IOException If an I/O error occurs
     */
    public final String decode(InputStream in) throws IOException
    {
        AccessibleByteArrayOutputStream out = BUFFER.get();
        try {
            int byteRead;

            // Reads bytes up to and including the one with the high bit set, which is the stop bit
            // ending the string.
            do {
                byteRead = readByte(in);
                out.write(byteRead);
            }
            while ((byteRead & 0x80) == 0);

            byte[] data = out.getBuffer();
            int length = out.getLength();
            int lastByteIndex = length - 1;
            // Clears the stop bit before conversion, so 0x41 0xC2 decodes back to "AB".
            data[lastByteIndex] &= 0x7F;

            // A leading zero byte is valid only in the all-zero forms below. R9 is reported if any
            // byte in the run is nonzero.
            if (0 == data[0]) {
                // check validity of the leading zero bytes.
                if (!ByteUtil.isEmpty(data, 0, length)) {
                    Global.handleError(FastConstants.R9_STRING_OVERLONG, null);
                }
                // After masking, one zero byte is null, two are "" and three are "\0". Longer
                // all-zero runs fall through to a string of zero characters.
                if (1 == length) {
                    // Case null.
                    return null;
                }
                if (2 == length && 0 == data[1]) {
                    // Case "".
                    return "";
                }
                if (3 == length && 0 == data[2]) {
                    // Case "\0".
                    return "\0";
                }
            }

            return new String(data, 0, length, CHARSET);
        }
        finally {
            out.reset();
        }
    }

    @Override
    public final boolean equals(Object obj)
    {
        return obj != null && obj.getClass() == this.getClass();
    }
}
