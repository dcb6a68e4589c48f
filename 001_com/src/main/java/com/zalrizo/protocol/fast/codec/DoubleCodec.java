package com.zalrizo.protocol.fast.codec;

import com.zalrizo.protocol.fast.value.IDoubleValue;
import com.zalrizo.protocol.fast.value.IPrimitiveValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encodes/decodes values of type double. 
 * The signed integer codec is invoked to encode/decode the raw long bits used to define the double.
 * 
 */
public final class DoubleCodec extends TypeCodec {

	private static final long serialVersionUID = 1L;

	DoubleCodec() {}

	/**
	 * {@inheritDoc}
	 */
    @Override
	public int encode(final OutputStream os, final IPrimitiveValue nv) throws IOException {
    	// Raw bits keep every NaN payload and the sign of zero. The 64-bit pattern is sent as one
    	// signed integer.
    	final long v = Double.doubleToRawLongBits(((IDoubleValue)nv).toDouble());
	    return INTEGER.encode(os, v);
	}
   
	/**
	 * {@inheritDoc}
	 */
    @Override
	public IPrimitiveValue decode(final InputStream is, IPrimitiveValue nv) throws IOException {

		// This is the inverse of encode: the signed integer read is the raw bit pattern of the
		// double.
		double v = Double.longBitsToDouble(INTEGER.decode(is));
		((IDoubleValue)nv).set(v);
		return nv;
	}

	/**
	 * {@inheritDoc}
	 */
    @Override
    public final boolean equals(final Object o) {
        return null == o ? false : o.getClass() == this.getClass();
    }
}
