/*
 * Implements two variable-length signed integer formats: each byte carries seven data bits, most
 * significant first, and 0x80 marks the last byte. The holder-based encode and decode keep five
 * data bits in the first byte so that 0xA0 can mean null, while the long-based pair, which the
 * array, string and decimal codecs call, keeps six. The formats do not mix: encode(os, 32L) writes
 * the byte 0xA0, which the holder-based decode reads as null.
 */
package com.zalrizo.protocol.fast.codec;

import com.zalrizo.protocol.fast.util.BitVector;
import com.zalrizo.protocol.fast.value.INumericValue;
import com.zalrizo.protocol.fast.value.IPrimitiveValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Specialization of {@link TypeCodec} to handle signed integers (e.g., int, short, long) using fast encoding algorithm for
 * 'signed integers of arbitrary size'.
 * 
 */
public final class SignedIntegerCodec extends IntegerCodec {

	private static final long serialVersionUID = 1L;
	
	/**
	 * 0xA0 is the stop bit plus 0x20, a bit the holder-based encoder always leaves clear in a
	 * non-null first byte.
	 */
	private static final int NULL_BYTE = 0xa0;
	
	private static final int SIGN_BIT = 0x40;
	
	private static final int MAX_SHIFT_BITS = 63;
	
	private static final int MAX_ONE_BYTE_SHIFT = 31;
	
	private static final int HIGH_SIGN_SHIFT = MAX_SHIFT_BITS-6;
	
	private static final int BITS_PER_FIRST_BYTE_SHIFT = 6;
	
	private static final int BITS_PER_BYTE_SHIFT = 5;
	
	SignedIntegerCodec() {}

	/**
	 * {@inheritDoc}
	 */
    @Override
	public final int encode(final OutputStream os, final IPrimitiveValue nv) throws IOException {
		// A null holder writes no bytes and returns 0, unlike a holder whose value is null, which
		// writes NULL_BYTE.
		if(null == nv) {
			return 0;
		}
		
		final INumericValue value = (INumericValue)nv;
		if(value.isNull()) {
			os.write(NULL_BYTE);
			return 1;
		}

		final long v = value.toLong();

		final int elen = signedEncodedLength(v);

		for(int p=elen-1; 0<=p; --p) {
			final byte o;
			if(p == (elen-1)) {
				// The first byte holds the sign flag and the top five data bits, and the last byte
				// gets the stop bit; -1 becomes the single byte 0xDF.
				o = (byte)(((v>>(p*7))&0x1f) | (((v>>HIGH_SIGN_SHIFT)&SIGN_BIT)));
			} else {
				o = (byte)((v>>(p*7))&0x7f);
			}
			final byte q = (0==p) ? BitVector.setStopBit(o) : o;
			os.write(q);
		}
		
		return elen;
	}
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final int encode(OutputStream os, long v) throws IOException {
        
        final int elen = encodedLength(v);

        for(int p=elen-1; 0<=p; --p) {
            final byte o;
            if(p == (elen-1)) {
                // Here the first byte holds six data bits: 100 needs two bytes, 0x00 then 0xE4,
                // and -1 is the single byte 0xFF.
                o = (byte)(((v>>(p*7))&0x3f) | (((v>>HIGH_SIGN_SHIFT)&SIGN_BIT)));
            } else {
                o = (byte)((v>>(p*7))&0x7f);
            }
            final byte q = (0==p) ? BitVector.setStopBit(o) : o;
            os.write(q);
        }
        
        return elen;
   }

	/**
	 * {@inheritDoc}
	 */
    @Override
	public final IPrimitiveValue decode(final InputStream is, IPrimitiveValue nv) throws IOException {
		int value = readByte(is);
		if(NULL_BYTE == value) {
			((INumericValue)nv).setToNull();
		} else {
			// Sign extension: starting from -32 sets every bit above the five data bits, so the
			// later shifts keep the result negative.
			long l = (0 == (value & SIGN_BIT)) ? 0 : -32L;
			l |= (value&0x1f);
			while((value&0x80)!=0x80) {
				value = readByte(is);
				l = (l<<7) | (value&0x7f);
			}
			((INumericValue)nv).set(l);
		}
		
		return nv;
	}

	/**
	 * {@inheritDoc}
	 */
    @Override
	public final long decode(final InputStream is) throws IOException {
        int value = readByte(is);
        // Same scheme with six first-byte bits: 0x00 then 0xE4 gives 0 and then (0 << 7) | 0x64 =
        // 100.
        long l = (0 == (value & SIGN_BIT)) ? 0 : -64L;
        l |= (value&0x3f);
        while((value&0x80)==0) {
            value = readByte(is);
            l = (l<<7) | (value&0x7f);
        }
        return l;
    }
	
    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean equals(final Object o) {
        return null == o ? false : o.getClass() == this.getClass();
    }
	
	/**
	 * Returns the encoded length for the given signed integer, with five data bits in the first byte.
	 */
	private final int signedEncodedLength(final long v) {
		// Each extra byte adds seven bits of range: one byte covers -32..31, two cover
		// -4096..4095, and ten cover anything else.
		if((v>= -32) && (v< 32)) {
			return 1;
		} else if((v>= -(1L<<12)) && (v< (1L<<12))) {
			return 2;
		} else if((v>= -(1L<<19)) && (v< (1L<<19))) {
			return 3;
		} else if((v>= -(1L<<26)) && (v< (1L<<26))) {
			return 4;
		} else if((v>= -(1L<<33)) && (v< (1L<<33))) {
			return 5;
		} else if((v>= -(1L<<40)) && (v< (1L<<40))) {
			return 6;
		} else if((v>= -(1L<<47)) && (v< (1L<<47))) {
			return 7;
		} else if((v>= -(1L<<54)) && (v< (1L<<54))) {
			return 8;
		} else if((v>= -(1L<<61)) && (v< (1L<<61))) {
			return 9;
		} else {
			return 10;
		}
	}
	
	/**
	 * Returns the encoded length for the given signed integer, with six data bits in the first byte.
	 */
	private static final int encodedLength(final long v) {
	    // Ranges are one bit wider than in signedEncodedLength: one byte covers -64..63 and two
	    // cover -8192..8191.
	    if ((v> -65) && (v<  64)) {
	        return 1;
	    } else if ((v> -8193) && (v< 8192)) {
	        return 2;
	    } else if((v> -1048577) && (v< 1048576)) {
	        return 3;
	    } else if((v> -134217729) && (v< 134217728)) {
	        return 4;
	    } else if((v> -17179869185L) && (v< 17179869184L)) {
	        return 5;
	    } else if((v> -2199023255553L) && (v< 2199023255552L)) {
	        return 6;
	    } else if((v> -281474976710657L) && (v< 281474976710656L)) {
	        return 7;
	    } else if((v> -36028797018963969L) && (v< 36028797018963968L)) {
	        return 8;
	    } else if((v> -4611686018427387905L) && (v<  4611686018427387904L)) {
	        return 9;
	    } else {
	        return 10;
	    }
	}
}
