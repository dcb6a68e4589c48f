package com.zalrizo.protocol.fast.codec;

import com.zalrizo.protocol.fast.value.IPrimitiveValue;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Contains serialization logic for a specific type.
 */
public abstract class TypeCodec implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final byte STOP_BIT_BYTE = (byte)0x80;
	
    public static final byte[] NULL_VALUE_ENCODING = new byte[]{STOP_BIT_BYTE};

	public static final byte[] NULLABLE_EMPTY_STRING = new byte[] {0, STOP_BIT_BYTE};
	
	public static final byte[] ZERO_ENCODING = new byte[]{0, 0, STOP_BIT_BYTE};
	
	/** 
	 * Prefix of the two byte sequence impacted by the  'emtpy string starting with a zero' inconsistency from the spec.
	 */
	public static final byte[] ZERO_PREAMBLE = new byte[]{0, 0};
	
	/**
	 * The 'zero-terminator' impacted by the 'empty string starting with a zero' inconsistency in the
	 * specification.
	 */
	public static final String ZERO_TERMINATOR = "\u0000";

	/**
	 * Defines the empty string - a 'string' value with no characters in it.
	 */
	public static final String EMPTY_STRING = "";
	
    /** 
     * Codec which encodes an unsigned integer according to the rules of the FAST 'unsigined integer' type.
     */
	public static final UnsignedIntegerCodec UINT = new UnsignedIntegerCodec();
	
    public static final UnsignedIntegerArrayCodec UINT_ARRAY = new UnsignedIntegerArrayCodec();
	
    /** 
     * Codec which encodes an integer according to the rules of the FAST 'integer' type.
     */
	public static final SignedIntegerCodec INTEGER = new SignedIntegerCodec();
	
	public static final SignedIntegerArrayCodec INTEGER_ARRAY = new SignedIntegerArrayCodec();
	
	/** 
	 * Codec which encodes an ASCII string according to the rules of the FAST 'string' type.
	 */
	public static final AsciiStringCodec ASCII = new AsciiStringCodec();
	
	public static final AsciiStringArrayCodec ASCII_ARRAY = new AsciiStringArrayCodec();
	
	/**
	 * Codec which encodes a Unicode/UTF-8 string according to the rules of the FAST 'string' type.
	 */
	public static final UnicodeStringCodec UNICODE = new UnicodeStringCodec();
	
	public static final UnicodeStringArrayCodec UNICODE_ARRAY = new UnicodeStringArrayCodec();
	
	public static final BitVectorCodec BIT_VECTOR = new BitVectorCodec();

    public static final ByteVectorCodec BYTE_VECTOR = new ByteVectorCodec();
    
	public static final DoubleCodec DOUBLE = new DoubleCodec();

	public static final DoubleArrayCodec DOUBLE_ARRAY = new DoubleArrayCodec();

	public static final DecimalCodec DECIMAL = new DecimalCodec();

	public static final DecimalArrayCodec DECIMAL_ARRAY = new DecimalArrayCodec();

	public static final StringDeltaCodec STRING_DELTA = new StringDeltaCodec();
	
	
	/**
	 * Returns true if the type is nullable, otherwise false.
	 */
	public boolean isNullable() { return false; }
	
	public abstract int encode(final OutputStream os, IPrimitiveValue value) throws IOException;
	
	/**
	 * Decodes a value from the given stream into the given value holder and returns it.
	 */
	public abstract IPrimitiveValue decode(final InputStream is, IPrimitiveValue value) throws IOException;

	/**
	 * Reads one byte of an encoded value; a stream that ends first throws EOFException.
	 */
	protected static int readByte(final InputStream is) throws IOException {
		final int b = is.read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}
}
