package com.zalrizo.protocol.fast.codec;

import com.zalrizo.protocol.fast.util.BitVector;
import com.zalrizo.protocol.fast.util.ByteUtil;
import com.zalrizo.protocol.fast.value.BitVectorValue;
import com.zalrizo.protocol.fast.value.IBitVectorValue;
import com.zalrizo.protocol.fast.value.IPrimitiveValue;
import com.zalrizo.util.AccessibleByteArrayOutputStream;
import com.zalrizo.util.GlobalSystem;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provides functionality for encoding/decoding of bit vector.
 *
 * <p>Encoding and decoding of bit vector to/from binary data.</p>
 *
 */

public final class BitVectorCodec extends TypeCodec
{
    private static final long serialVersionUID = 1L;

    // Constructor.

    BitVectorCodec()
    {
        // Blank.
    }


    // Methods overridden from TypeCodec.

    @Override final public int encode(OutputStream out, IPrimitiveValue value) throws IOException
    {
        // Only the first getBytesLength bytes of the backing array are written.
        IBitVectorValue bitVector = (IBitVectorValue) value;
        return encode(out, bitVector.getBytes(), 0, bitVector.getBytesLength());
    }


    /**
     * The method provides functionality to encode bit vector to FAST stream.
     *
     * @param out The output stream.
     * @param s The value to be encoded.
     * @return number of bytes encoded.
     * @throws IOException If an I/O error occurs
     */
    public final int encode(OutputStream out, BitVector s) throws IOException
    {
        return s.writeToOut(out);
    }

    /**
     * Encodes the bit vector and logs the written bits; the stream must be an
     * {@link AccessibleByteArrayOutputStream}.
     */
    public final int encodeWithDebug(OutputStream out, BitVector s) throws IOException
    {
        // These casts throw ClassCastException for any other stream type. before and after record
        // the stream length around the write.
        int before = ((AccessibleByteArrayOutputStream) out).getLength();
        int n = s.writeToOut(out);
        int after = ((AccessibleByteArrayOutputStream) out).getLength();

        StringBuilder sb = new StringBuilder();
        sb.append("<-><-><-> ENCODE BitVector {");
        ByteUtil.convertByteArrayToBitString(sb, ((AccessibleByteArrayOutputStream) out).getBuffer(), 0, n);
        sb.append("}, s=").append(n).append(", b=").append(before).append(", a=").append(after);
        sb.append(", h=").append(out.hashCode());
        GlobalSystem.getLogFacility().debug().write(sb);

        return n;
    }

    /**
     * Encodes byte array into FAST stream.
     *
     * @param out The output stream.
     * @param data Bytes to encode.
     * @return number of bytes encoded.
     * @throws IOException If an I/O error occurs
     */
    public final int encode(OutputStream out, byte[] data) throws IOException
    {
        return encode(out, data, 0, data.length);
    }

    /**
     * The stop bit is set on data[offset + s - 1] in the caller's own array, so the input is
     * modified. s must therefore be at least 1.
     */
    public final int encode(OutputStream out, byte[] data, int offset, int s) throws IOException
    {
        BitVector.setStopBit(data, offset + s - 1);
        out.write(data, offset, s);
        return s;
    }

    @Override final public IPrimitiveValue decode(InputStream in, IPrimitiveValue value) throws IOException
    {
        decode(in, ((IBitVectorValue) value).getBitVector());
        return value;
    }

    /**
     * The method provides functionality to decode a bit vector from FAST stream.
     *
     * @param in The input stream.
     * @param s The bit vector receiving the decoded bytes.
     * @throws IOException If an I/O error occurs
     */
    final public void decode(InputStream in, BitVector s) throws IOException
    {
        // Reset first so that bytes from a previous decode are not kept in front of the new ones.
        s.reset();
        int c;
        // Reads bytes until one has the high bit set, and stores that byte too.
        do {
            c = in.read();
            // If the stream ends before a stop-bit byte arrives, this fails with EOFException
            // instead of returning a partial vector.
            if(c < 0) {
                throw new EOFException("EOF encountered while reading bit vector");
            }
            s.write(c);
        }
        while((c & 0x80) == 0x00);
    }

    public final void decodeWithDebug(InputStream in, BitVector s) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<+><+><+> DECODE BitVector {");

        s.reset();
        int c;
        int n = 0;
        do {
            c = in.read();
            // Separates each byte's bit string with a space in the log line.
            if(0 < n) {
                sb.append(' ');
            }
            ByteUtil.appendAsBitString(sb, c);
            if(c < 0) {
                throw new EOFException("EOF encountered while reading bit vector");
            }
            s.write(c);
            n++;
        }
        while((c & 0x80) == 0);

        // s is the number of bytes read, including the stop-bit byte.
        sb.append("}, s=").append(n);
        GlobalSystem.getLogFacility().debug().write(sb);
    }

    /**
     * Returns the default value of this codec object, in this case it is a {@link BitVectorValue}
     *
     * @return the default value of this codec object, in this case it is a {@link BitVectorValue}
     */
    final public IPrimitiveValue getDefaultValue()
    {
        // The default is an empty vector of zero bytes.
        return new BitVectorValue(new BitVector(0));
    }

    @Override
    public final boolean equals(Object obj)
    {
        return obj != null && obj.getClass() == this.getClass();
    }
}
