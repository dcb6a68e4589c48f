/*
 * Encodes a decimal array as a signed integer length followed by each element through the decimal
 * codec, and decodes it back into an array value, reusing existing element objects where it can. A
 * null array uses length -1 on both sides.
 */
package com.zalrizo.protocol.fast.codec;

import com.zalrizo.protocol.fast.value.DecimalValue;
import com.zalrizo.protocol.fast.value.IDecimalArrayValue;
import com.zalrizo.protocol.fast.value.IDecimalValue;
import com.zalrizo.protocol.fast.value.IPrimitiveValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provides functionality for encoding/decoding of decimal array.
 *
 * <p></p>
 * The array length is encoded first (-1 for null), then each decimal is
 * encoded individually using the decimal codec.
 *
 */
public final class DecimalArrayCodec extends TypeCodec
{
    private static final long serialVersionUID = 1L;

    private static final int NULL_LENGTH = -1;  // Length written for a null array.


    // Constructor.

    DecimalArrayCodec()
    {
        // Blank.
    }


    // Methods overridden from TypeCodec.

    @Override public final int encode(OutputStream out, IPrimitiveValue value) throws IOException
    {
        IDecimalValue[] data = ((IDecimalArrayValue) value).toArray();
        if(null == data) {
            return TypeCodec.INTEGER.encode(out, -1L);
        }

        int total = TypeCodec.INTEGER.encode(out, data.length);

        if(0 < data.length) {
            for(IDecimalValue n : data) {
                total += TypeCodec.DECIMAL.encode(out, n);
            }
        }

        return total;
    }

    @Override public final IPrimitiveValue decode(InputStream in, IPrimitiveValue value) throws IOException
    {
        int length = ((int) TypeCodec.INTEGER.decode(in));
        if(NULL_LENGTH == length) {
            ((IDecimalArrayValue) value).setToNull();
        }
        else {
            IDecimalArrayValue temp = (IDecimalArrayValue) value;
            IDecimalValue[] data = temp.toArray();
            // An array of the wrong length is replaced; for example, a held array of 3 and an
            // incoming length of 2 gives a fresh array of 2 null slots.
            if(null == data || data.length != length) {
                data = new IDecimalValue[length];
            }

            for (int i = 0; i < length; i++) {
                // Existing DecimalValue objects are decoded into in place, and null slots get a
                // new DecimalValue. Each element then recomputes its derived double value from the
                // freshly decoded fields.
                data[i] = (IDecimalValue) TypeCodec.DECIMAL.decode(in, (null != data[i] ? data[i] : new DecimalValue()));
                ((DecimalValue)data[i]).calculateDoubleValue();
            }
            temp.set(data);
        }

        return value;
    }

    @Override
    public final boolean equals(Object obj)
    {
        // The class declares only static fields, so any two instances of it compare equal.
        return obj != null && obj.getClass() == this.getClass();
    }
}
