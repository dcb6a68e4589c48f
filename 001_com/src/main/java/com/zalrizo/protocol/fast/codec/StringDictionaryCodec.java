/*
 * Writes a string dictionary entry as its index through INTEGER followed by its value through
 * ASCII, and decodes the pair back in the same order into a caller-supplied entry holder.
 */
package com.zalrizo.protocol.fast.codec;

import com.zalrizo.protocol.fast.value.IPrimitiveValue;
import com.zalrizo.protocol.fast.value.IStringDictionaryEntryHolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encodes/decodes string dictionary entries as an integer index followed by the ASCII string value.
 */
final class StringDictionaryCodec extends TypeCodec {

	private static final long serialVersionUID = 1L;
	
	
	
	/**
	 * A null holder writes nothing and returns 0; any other holder always writes both fields, and
	 * the result is their combined byte count.
	 */
	@Override
	public final int encode(final OutputStream os, IPrimitiveValue nv) throws IOException {
		
		if(null == nv) {
			return 0;
		}
		
		int length = 0;
		IStringDictionaryEntryHolder value = (IStringDictionaryEntryHolder)nv;
		length += INTEGER.encode(os, value.getIndex());
		length += ASCII.encode(os, value.getValue());
		
		return length;		
	}

    /**
	 * {@inheritDoc}
	 */
	@Override
	public final IPrimitiveValue decode(final InputStream is, IPrimitiveValue nv) throws IOException {
		
		IStringDictionaryEntryHolder value = (IStringDictionaryEntryHolder)nv;		
		// The index is narrowed to int after decoding.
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
