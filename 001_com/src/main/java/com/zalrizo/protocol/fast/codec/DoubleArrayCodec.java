/*
 * Writes an array of double holders as a signed length prefix and then each element through
 * DOUBLE, and decodes that layout back into a caller-supplied array holder. A null array travels
 * as length -1. Decoding reuses the holder's array and element objects when the length matches. It
 * calls set only after every element has been read, so a stream error leaves set uncalled.
 */
package com.zalrizo.protocol.fast.codec;

import com.zalrizo.protocol.fast.value.DoubleValue;
import com.zalrizo.protocol.fast.value.IDoubleArrayValue;
import com.zalrizo.protocol.fast.value.IDoubleValue;
import com.zalrizo.protocol.fast.value.IPrimitiveValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Encodes/decodes arrays of doubles using a two-step process:
 * 
 * Step 1) Encode a signed integer containing the number of elements to be encoded,
 * or the value '-1' if the array is null.
 * Step 2) Encode each item in the array.
 * 
 */
public class DoubleArrayCodec extends TypeCodec {
	
	private static final long serialVersionUID = 1L;
	
	private static final int NULL_LENGTH = -1;

	private static final int INITIAL_CAPACITY = 1024;

	DoubleArrayCodec() {}

	/**
	 * Refuses lengths that no Java array can hold; -1 is handled before this is called.
	 */
	private static int toLength(final long encodedLength) throws IOException {
		if(encodedLength < 0 || encodedLength > Integer.MAX_VALUE) {
			throw new IOException("Invalid array length: " + encodedLength);
		}
		return (int)encodedLength;
	}

	/**
	 * {@inheritDoc}
	 */
    @Override
	public final int encode(final OutputStream os, final IPrimitiveValue nv) throws IOException {
		
		IDoubleValue[] array = ((IDoubleArrayValue)nv).toArray();
		
		if(null == array) {
			return INTEGER.encode(os, NULL_LENGTH);
		} else {
			int count = INTEGER.encode(os, array.length);
			if(0 < array.length) {
				for(IDoubleValue value : array) {
					count += DOUBLE.encode(os, value);
				}
			}
			
			return count;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
    @Override
	public final IPrimitiveValue decode(final InputStream is, IPrimitiveValue nv) throws IOException {
		
		final long encodedLength = INTEGER.decode(is);

		if(NULL_LENGTH == encodedLength) {
			((IDoubleArrayValue)nv).setToNull();
		} else {
			
			final int length = toLength(encodedLength);
			final IDoubleArrayValue nav = (IDoubleArrayValue)nv;
			IDoubleValue[] array = nav.toArray();
			
			if(null == array || array.length != length) {
				// Starting at no more than 1024 slots avoids a large allocation for a declared
				// length whose data may never arrive.
				array = new IDoubleValue[Math.min(length, INITIAL_CAPACITY)];
			}
			
			for(int i=0; i<length; ++i) {
				if(i == array.length) {
					// Growth doubles but stops at the declared length, so 3000 elements go 1024,
					// 2048, 3000 and the array ends exactly length long.
					array = Arrays.copyOf(array, (int)Math.min((long)length, 2L * i));
				}
				array[i] = (IDoubleValue)DOUBLE.decode(is, (null != array[i]) ? array[i] : new DoubleValue());
			}
			
			nav.set(array);
		}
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
