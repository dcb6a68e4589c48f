/*
 * Encodes and decodes unsigned integers as big-endian seven-bit groups, and decoding stops at the
 * first byte whose 0x80 bit is set. The IPrimitiveValue methods add a null form, which is a lone
 * 0xC0 byte, and keep only six value bits in the last byte. The long methods use plain seven-bit
 * groups throughout. Each encode sizes its output with a length helper, then writes the high
 * groups first.
 */
package com.zalrizo.protocol.fast.codec;

import com.zalrizo.protocol.fast.util.BitVector;
import com.zalrizo.protocol.fast.value.INumericValue;
import com.zalrizo.protocol.fast.value.IPrimitiveValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class UnsignedIntegerCodec extends IntegerCodec {
	private static final long serialVersionUID = 1L;

	/**
	 * This is the null marker; a non-null value's last byte keeps its 0x40 bit clear, so a
	 * one-byte value never equals this marker.
	 */
	private static final int NULL_BYTE = 0xC0;
	private static final int VALUE_MASK = 0x3F;
	private static final int VALUE_SHIFT = 6;

	UnsignedIntegerCodec() {
	}
	
	@Override
	public final int encode(OutputStream os, IPrimitiveValue value) throws IOException {
		if (null == value) {
			return 0;
		}

		final INumericValue num = (INumericValue) value;
		if (num.isNull()) {
			os.write(NULL_BYTE);
			return 1;
		}

		final long intValue = num.toLong();
		final int encodedLength = calcSixBitEncodedLength(intValue);
		// Byte i holds bits from 7*i-1 upward, so i=1 takes bits 6 to 12; for 100 it writes 0x01
		// and leaves 36 for the final byte.
		for (int i = encodedLength - 1; 0 < i; i--) {
			os.write((byte) (intValue >> ((7 * i) - 1) & 0x7FL));
		}
		// final byte has the stop bit
		os.write(BitVector.setStopBit((byte) (intValue & 0x3FL)));
		return encodedLength;
	}
	
	/**
	 * Uses the plain seven-bit form: 300 writes 0x02, then 44 with the stop bit, and
	 * decode(InputStream) rebuilds it as 2<<7 | 44.
	 */
	@Override
	public final int encode(OutputStream os, long intValue) throws IOException {
		final int encodedLength = calcSevenBitEncodedLength(intValue);
		for (int i = encodedLength - 1; 0 < i; i--) {
			os.write((byte) (intValue >> 7 * i & 0x7FL));
		}
		// final byte has the stop bit
		os.write(BitVector.setStopBit((byte) (intValue & 0x7FL)));
		return encodedLength;
	}
	
	@Override
	public final IPrimitiveValue decode(InputStream is, IPrimitiveValue value) throws IOException {
		int b = readByte(is);
		if (NULL_BYTE == b) {
			((INumericValue) value).setToNull();
		}
		else {
			// always positive type. Use a 64 bit integer type for storing it
			long intValue = 0;
			// Shifts in seven bits per byte until the stop-bit byte, whose six low bits go in
			// last; bytes 0x01 then 0xA4 give 1<<6 | 36 = 100.
			while (0x80 != (b & 0x80)) {
				intValue = intValue << 7 | b;
				b = readByte(is);
			}
			((INumericValue) value).set(intValue << VALUE_SHIFT | b & VALUE_MASK);
		}
		return value;
	}
	
	@Override
	public final long decode(InputStream is) throws IOException {
		long intValue = 0L;
		int b = 0;
		do {
			b = readByte(is);
			intValue = intValue << 7 | b & 0x7F;
		}
		while (0 == (b & 0x80));

		return intValue;
	}

	/**
	 * The codec holds no state, so any two instances of the same class compare equal.
	 */
	@Override
	public final boolean equals(Object o) {
		// nothing to compare to
		return !(null == o || getClass() != o.getClass());
	}

	/**
	 * Each limit is 2^(6+7k): one byte holds six bits and each extra byte adds seven more, up to
	 * ten bytes.
	 */
	private static final int calcSixBitEncodedLength(final long value) {
		if (value < 0x0000000000000040L) { // 64
			return 1;
		}
		else if (value < 0x0000000000002000L) { // 8192
			return 2;
		}
		else if (value < 0x0000000000100000L) { // 1048576
			return 3;
		}
		else if (value < 0x0000000008000000L) { // 134217728
			return 4;
		}
		else if (value < 0x0000000400000000L) { // 17179869184
			return 5;
		}
		else if (value < 0x0000020000000000L) { // 2199023255552
			return 6;
		}
		else if (value < 0x0001000000000000L) { // 281474976710656
			return 7;
		}
		else if (value < 0x0080000000000000L) { // 36028797018963968
			return 8;
		}
		else if (value < 0x4000000000000000L) { // 4611686018427387904
			return 9;
		}
		return 10;
	}

	private static final int calcSevenBitEncodedLength(final long value) {
		if (value < 0x0000000000000080L) { // 0x80 < 128
			return 1;
		}
		else if (value < 0x0000000000004000L) { // 0x4000 < 16384
			return 2;
		}
		else if (value < 0x0000000000200000L) { // 0x200000 < 2097152
			return 3;
		}
		else if (value < 0x0000000010000000L) { // 0x10000000 < 268435456
			return 4;
		}
		else if (value < 0x0000000800000000L) { // 0x800000000 < 34359738368
			return 5;
		}
		else if (value < 0x0000040000000000L) { // 0x40000000000 < 4398046511104
			return 6;
		}
		else if (value < 0x0002000000000000L) { // 0x2000000000000 < 562949953421312
			return 7;
		}
		else if (value < 0x0100000000000000L) { // 0x100000000000000 < 72057594037927936
			return 8;
		}
		return 9;
	}
}
