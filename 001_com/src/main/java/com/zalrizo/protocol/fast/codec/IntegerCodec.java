package com.zalrizo.protocol.fast.codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base for integer codecs that also encode and decode a bare long without a value holder.
 */
public abstract class IntegerCodec extends TypeCodec {

	private static final long serialVersionUID = 1L;

    /**
     * NaN never equals itself, so test for this marker with Double.isNaN rather than ==.
     */
    public static final double NULL = Double.NaN;
    public static final String NULL_STRING = "NaN";

	protected IntegerCodec() {
		super();
	}

	/**
	 * Encodes the given 'value' as a long, returns the number of bytes encoded.
	 * Supports encoding any value of the primitive 'long'
	 */
	public abstract int encode(final OutputStream os, final long v) throws IOException;

	/**
	 * Decodes the a 'long' from the given inputstream.
	 * @param is the stream from which the bytes for the encoding will be read.
	 */
	public abstract long decode(final InputStream is) throws IOException;

	/**
	 * {@inheritDoc}
	 */
    @Override
    public boolean equals(final Object o) {
        
        // Equality is by class alone, so any two instances of one subclass are interchangeable.
        return null == o ? false : o.getClass() == this.getClass();
    }
}
