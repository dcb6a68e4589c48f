/*
 * Writes an array of strings as a signed element count followed by each string through UNICODE,
 * and decodes that layout back into a caller-supplied string array holder. A null array travels as
 * count -1, and null elements survive because UNICODE writes each null string with its own length
 * -1. The decoded array is handed to set only once every string has been read.
 */
package com.zalrizo.protocol.fast.codec;

import com.zalrizo.protocol.fast.value.IPrimitiveValue;
import com.zalrizo.protocol.fast.value.IStringArrayValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Arrays of unicode strings are prefixed by an integer indicating how
 * many strings are encoded in the array.
 * 
 */
public final class UnicodeStringArrayCodec extends TypeCodec {

	private static final long serialVersionUID = 1L;
	
	private static final int NULL_LENGTH = -1;
	
	private static final int INITIAL_CAPACITY = 1024;
	
	UnicodeStringArrayCodec() {}

	/**
	 * Guards against counts that could not size an array, such as -5 or 2^31.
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
		
		String[] array = ((IStringArrayValue)nv).toArray();
		
		if(null == array) {
			return INTEGER.encode(os, NULL_LENGTH);
		} else {
			int count = INTEGER.encode(os, array.length);
			if(0 < array.length) {
				for(String value : array) {
					count += UNICODE.encode(os, value);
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
			((IStringArrayValue)nv).setToNull();
		} else {
			final int length = toLength(encodedLength);
			final IStringArrayValue nav = (IStringArrayValue)nv;
			
			String[] array = nav.toArray();
			// The existing array is refilled when its length matches; otherwise the new one starts
			// at no more than 1024 slots and doubles toward the count, ending exactly count long.
			if(null == array || array.length != length) {
				array = new String[Math.min(length, INITIAL_CAPACITY)];
			}
			for(int i=0; i<length; ++i) {
				if(i == array.length) {
					array = Arrays.copyOf(array, (int)Math.min((long)length, 2L * i));
				}
				array[i] = UNICODE.decode(is);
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
