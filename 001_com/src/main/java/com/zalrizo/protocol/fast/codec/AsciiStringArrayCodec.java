/*
 * Encodes a string array as a signed integer length followed by each element in the single-string
 * ascii encoding, and decodes the same layout back into an existing array value.
 */
package com.zalrizo.protocol.fast.codec;

import com.zalrizo.protocol.fast.value.IPrimitiveValue;
import com.zalrizo.protocol.fast.value.IStringArrayValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provides functionality for encoding/decoding of ascii string array.
 *
 * <p></p>
 * The array length is encoded first (-1 for null), then each string is
 * encoded individually using {@link AsciiStringCodec}.
 *
 */
public final class AsciiStringArrayCodec extends TypeCodec
{
    private static final long serialVersionUID = 1L;

    private static final int NULL_LENGTH = -1;  // Length written for a null array.


    // Constructor.

    AsciiStringArrayCodec()
    {
        // Blank.
    }


    // Methods overridden from TypeCodec.

    @Override public final int encode(OutputStream out, IPrimitiveValue value) throws IOException
    {
        String[] data = ((IStringArrayValue) value).toArray();
        if(null == data) {
            // A null array is written as length -1, the marker decode compares against
            // NULL_LENGTH; an empty array instead writes length 0 and no elements.
            return TypeCodec.INTEGER.encode(out, -1L);
        }

        int total = TypeCodec.INTEGER.encode(out, data.length);

        if(0 < data.length) {
            for(String s : data) {
                total += TypeCodec.ASCII.encode(out, s);
            }
        }

        return total;
    }

    @Override public final IPrimitiveValue decode(InputStream in, IPrimitiveValue value) throws IOException
    {
        // The length is read with the signed codec to match encode, so -1 can be told apart from
        // 0.
        int length = ((int) TypeCodec.INTEGER.decode(in));
        if(NULL_LENGTH == length) {
            ((IStringArrayValue) value).setToNull();
        }
        else {
            IStringArrayValue temp = (IStringArrayValue) value;
            String[] data = temp.toArray();
            // Reuses the value's current array when its length matches and allocates a new one
            // otherwise. Decoded elements may be null, since the ascii codec returns null for its
            // null encoding.
            if(null == data || data.length != length) {
                data = new String[length];
            }

            for (int i = 0; i < length; i++) {
                data[i] = TypeCodec.ASCII.decode(in);
            }
            temp.set(data);
        }

        return value;
    }

    @Override
    public final boolean equals(Object obj)
    {
        return obj != null && obj.getClass() == this.getClass();
    }
}
