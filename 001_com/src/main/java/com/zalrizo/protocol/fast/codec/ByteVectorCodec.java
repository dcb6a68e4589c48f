package com.zalrizo.protocol.fast.codec;

import com.zalrizo.protocol.fast.value.IByteVectorValue;
import com.zalrizo.protocol.fast.value.IPrimitiveValue;
import com.zalrizo.util.AccessibleByteArrayInputStream;
import com.zalrizo.util.EmptyArrays;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Represents the codec in charge of byte arrays.
 *
 * <p>Provides functionality for encoding/decoding of byte vector: an unsigned
 * length followed by the raw bytes.</p>
 *
 */
public final class ByteVectorCodec extends TypeCodec
{
    private static final long serialVersionUID = 1L;

    // Constructor.

    ByteVectorCodec()
    {
        // Blank.
    }


    // Methods overridden from TypeCodec.

    /**
     * Encode the value into FAST stream.
     * @param out The output stream to encode to.
     * @param value The value of FAST to encode from.
     * @return Number of bytes encoded.
     * @throws IOException If an I/O error occurs.
     */
    @Override public final int encode(OutputStream out, IPrimitiveValue value) throws IOException
    {
        if(null == value) {
            return 0;
        }
        IByteVectorValue byteVectorValue = (IByteVectorValue)value;
        return encode(out, byteVectorValue.getBytes(), 0, byteVectorValue.getBytesLength()); 
    }

    public final int encode(OutputStream out, byte[] data, int offset, int length) throws IOException
    {
        // Writes the unsigned length and then the raw bytes. The payload carries no stop bits, so
        // the length is its only delimiter. An empty vector is written as the length 0 alone.
        if(0 < length) {
            int total = UINT.encode(out, length);
            out.write(data, offset, length);
            // The count covers the length prefix plus the payload. For example, 3 payload bytes
            // with a one-byte length return 4.
            return total + length;
        }
        else {
            return UINT.encode(out, 0L);
        }
    }

    @Override public final IPrimitiveValue decode(InputStream in, IPrimitiveValue value) throws IOException
    {
        ((IByteVectorValue) value).set(decode(in));

        return value;
    }

    public final int decode(InputStream in, AccessibleByteArrayInputStream aba) throws IOException
    {
        int length = (int) UINT.decode(in);

        if(0 < length) {
            // Grows the stream's buffer to hold length bytes and reads them in starting at its
            // mark. It then sets how many bytes may be read and rewinds the read position.
            aba.setCapacity(length);
            readBytes(in, aba.getBuffer(), aba.getMark(), length);
        }
        aba.setLengthToBeRead(length);
        aba.resetNextPositionToBeRead();

        return length;
    }

    public final byte[] decode(InputStream in) throws IOException
    {
        byte[] value;

        int length = (int) UINT.decode(in);
        if(0 < length) {
            value = new byte[length];
            readBytes(in, value, 0, length);
        }
        else {
            // A zero length returns the shared empty array rather than a new one.
            value = EmptyArrays.BYTE_ARRAY;
        }

        return value;
    }

    // Reads n bytes into buf at offset; throws EOFException if the stream ends first.
    public final void readBytes(InputStream in, byte[] buf, int offset, int n) throws IOException
    {
        int l = 0;
        int r;
        // InputStream.read may return fewer bytes than asked for. The loop therefore continues
        // until n bytes have arrived or read returns -1.
        while(l < n && -1 < (r = in.read(buf, l + offset, n - l))) {
            l += r;
        }
        if(l < n) {
            throw new EOFException();
        }
    }

    @Override
    public final boolean equals(Object obj)
    {
        return obj != null && obj.getClass() == this.getClass();
    }
}
