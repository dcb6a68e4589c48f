/*
 * Writes a string delta holder as its index through INTEGER followed by its delta string through
 * ASCII, and reads the same two fields back into a caller-supplied holder.
 */
package com.zalrizo.protocol.fast.codec;

import com.zalrizo.protocol.fast.value.IPrimitiveValue;
import com.zalrizo.protocol.fast.value.IStringDeltaValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encodes string delta values as an integer index followed by the ASCII delta string. Null and empty values
 * produce no bytes.
 * 
 */
public final class StringDeltaCodec extends TypeCodec {

	private static final long serialVersionUID = 1L;
	
	StringDeltaCodec() {}
	
	/**
	 * {@inheritDoc}
	 */
    @Override
	public final int encode(final OutputStream os, IPrimitiveValue nv) throws IOException {
		
		if(null == nv) {
			return 0;
		}

		// length accumulates the byte counts returned by each codec, so callers learn how many
		// bytes were written in total.
		int length = 0;
		IStringDeltaValue value = (IStringDeltaValue)nv;
		if(!value.isEmpty()) {
			length += INTEGER.encode(os, value.getIndex());
			length += ASCII.encode(os, value.getDelta());
		}

		return length;
	}

	/**
	 * {@inheritDoc}
	 */
    @Override
	public final IPrimitiveValue decode(final InputStream is, IPrimitiveValue nv) throws IOException {
		
		IStringDeltaValue value = (IStringDeltaValue)nv;
		
		// Decode reads both fields unconditionally, in the order encode writes them, and narrows
		// the index to int.
		value.set((int)INTEGER.decode(is), ASCII.decode(is));
		return value;
	}

	/**
	 * {@inheritDoc}
	 */
    @Override
    public final boolean equals(final Object o) {
    	
        return null == o ? false : o.getClass() == this.getClass();
    }
}
