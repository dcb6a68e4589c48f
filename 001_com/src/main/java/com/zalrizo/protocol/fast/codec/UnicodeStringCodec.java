/*
 * Encodes strings as a signed byte-count prefix followed by their UTF-8 bytes, with -1 meaning
 * null and 0 meaning empty, and decodes that layout back. Payloads of up to 1024 bytes are read
 * into a per-thread reusable buffer, while longer ones are read with readNBytes. Holder-based
 * calls delegate to the String overloads through toString and set.
 */
package com.zalrizo.protocol.fast.codec;

import com.zalrizo.protocol.fast.value.IPrimitiveValue;
import com.zalrizo.util.AccessibleByteArrayInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Encodes unicode string values using UTF-8.
 * 
 */
public final class UnicodeStringCodec extends TypeCodec {

	private static final long serialVersionUID = 1L;
	private static final int EMPTY_LENGTH = 0;
	private static final int NULL_LENGTH = -1;

	private static final String CHARSET_NAME = "UTF-8";

	private static final int BUFFER_SIZE = 1024;

	private static final Charset CHARSET;
	
	/**
	 * Each thread gets its own buffer, so concurrent decodes never share one; each buffer starts
	 * at BUFFER_SIZE bytes.
	 */
	private final static ThreadLocal<AccessibleByteArrayInputStream> BUFFERS;
	
	static {
		if(!Charset.isSupported(CHARSET_NAME)) {
			throw new IllegalStateException(CHARSET_NAME + " is not a supported encoding");
		}
		
		CHARSET = Charset.forName(CHARSET_NAME);
		
		BUFFERS = new ThreadLocal<AccessibleByteArrayInputStream>() {

		    @Override
		    protected AccessibleByteArrayInputStream initialValue() {
		      return new AccessibleByteArrayInputStream(new byte[BUFFER_SIZE]);
		    }
		};
		
	}
	
	UnicodeStringCodec() {}

	/**
	 * {@inheritDoc}
	 */
    @Override
	public final int encode(final OutputStream os, IPrimitiveValue nv) throws IOException {
		
		return (null != nv) ? encode(os, nv.toString()) : 0;
	}

	public final int encode(final OutputStream os, final String s) throws IOException {
        
        if(null == s) {
			return INTEGER.encode(os, NULL_LENGTH);
		} else if(0==s.length()) {
			return INTEGER.encode(os, EMPTY_LENGTH);
		} else {
            // The prefix counts bytes, not characters: "é" is one character but two UTF-8 bytes,
            // giving prefix 2 and a return of 1 + 2 = 3.
            final byte[] buff = s.getBytes(CHARSET);
		
			final int length = INTEGER.encode(os, buff.length);
			os.write(buff);
			
			return length + buff.length;
		}
    }
    
	
	/**
	 * {@inheritDoc}
	 */
    @Override
	public final IPrimitiveValue decode(final InputStream is, IPrimitiveValue nv) throws IOException {

    	nv.set(decode(is));
    	return nv;
	}

    public final String decode(InputStream is) throws IOException {
        
        final long encodedLength = INTEGER.decode(is);
		if(NULL_LENGTH == encodedLength) {
			return null;
        } else if(EMPTY_LENGTH == encodedLength) {
            return EMPTY_STRING;
        } else if(encodedLength < 0 || encodedLength > Integer.MAX_VALUE) {
            throw new IOException("Invalid string length: " + encodedLength);
        } else {
            final int length = (int)encodedLength;
            if(length > BUFFER_SIZE) {
                // readNBytes grows its result only as data arrives
                final byte[] bytes = is.readNBytes(length);
                if(bytes.length < length) {
                    throw new EOFException();
                }
                return new String(bytes, CHARSET);
            }
            AccessibleByteArrayInputStream bais = BUFFERS.get();
            try {
                bais.setCapacity(length);
                // The bytes go into the thread's buffer starting at its mark, and the String is
                // then built from that window of length bytes.
                BYTE_VECTOR.readBytes(is, bais.getBuffer(), bais.getMark(), length);
                bais.setLengthToBeRead(length);
            	bais.resetNextPositionToBeRead();
            	return new String(bais.getBuffer(), bais.getMark(), bais.getLengthToBeRead(), CHARSET);
            } finally {
            	// Reset runs in finally so the buffer is returned to its reset state even when
            	// reading throws, ready for the thread's next decode.
            	bais.reset();
            }
        }
    }
	
	/**
	 * {@inheritDoc}
	 */
    @Override
    public final boolean equals(final Object o) {
    	
        return null == o ? false : o.getClass() == this.getClass();
    }
}
