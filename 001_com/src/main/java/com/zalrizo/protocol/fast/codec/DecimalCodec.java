/*
 * Writes a decimal as its exponent followed by its mantissa, both in the signed integer format of
 * INTEGER, and reads them back in that order into a caller-supplied decimal holder. NaN and
 * infinity are carried by the exponent alone, with no mantissa after it, so decode inspects the
 * exponent first to decide whether a second integer follows. Ordinary exponents outside -63..63
 * are reported through Global.handleError on both sides.
 */
package com.zalrizo.protocol.fast.codec;

import com.zalrizo.protocol.fast.Global;
import com.zalrizo.protocol.fast.error.FastConstants;
import com.zalrizo.protocol.fast.util.Util;
import com.zalrizo.protocol.fast.value.IDecimalValue;
import com.zalrizo.protocol.fast.value.IPrimitiveValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Supports decimal encoding and decoding
 * 
 */
public final class DecimalCodec extends TypeCodec {

	private static final long serialVersionUID = 1L;

	DecimalCodec() {}
    
	/**
	 * {@inheritDoc}
	 */
    @Override
	public final int encode(final OutputStream os, IPrimitiveValue nv) throws IOException {
		
		IDecimalValue value = (IDecimalValue)nv;
		// Special values write only their exponent, and decode reads no mantissa after an exponent
		// that Util classifies as NaN or infinity.
		if(value.isNaN() || value.isInfinity()) {
			return INTEGER.encode(os, value.getExponent());
		} else {
			
			// catch R1-LargeDecimal error
			if (63 < Math.abs(value.getExponent())) {
				// If handleError returns, encoding carries on and still writes the out-of-range
				// exponent.
				Global.handleError(FastConstants.R1_LARGE_DECIMAL,
						"Encountered exponent of size " + value.getExponent() + ", val=" + value);
			}
			int count = INTEGER.encode(os, value.getExponent());
			// Returns the bytes of both integers: exponent -2 and mantissa 12345 take 1 + 3 = 4
			// bytes.
			count += INTEGER.encode(os, value.getMantissa());
			
			return count;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
    @Override
	public final IPrimitiveValue decode(final InputStream is, IPrimitiveValue nv) throws IOException {
		
		int exponent = (int)INTEGER.decode(is);
		if(Util.isExponentNaN(exponent)) {					
			Util.setToNaN((IDecimalValue)nv);
		} else if(Util.isExponentPositiveInfinity(exponent)) {
			Util.setToPositiveInfinity((IDecimalValue)nv);
		} else if(Util.isExponentNegativeInfinity(exponent)) {
			Util.setToNegativeInfinity((IDecimalValue)nv);			
		} else {
			
			// the value was not an exponent polymorph, but a real exponent value.
			if (63 < Math.abs(exponent)) { // catch R1-LargeDecimal error
				Global.handleError(FastConstants.R1_LARGE_DECIMAL, "Encountered exponent of size " + exponent);				
			}
			((IDecimalValue)nv).set(exponent, INTEGER.decode(is));
		}

		return nv;
	}

	/**
	 * {@inheritDoc}
	 */
    @Override
    public final boolean equals(Object o) {
        return null == o ? false : o.getClass() == this.getClass();
    }
}
