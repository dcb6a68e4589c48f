package com.zalrizo.eltrader.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Conversions between ASCII bytes, as they travel in FIX tag=value messages, and Java values.
 * One byte holds one character (ISO-8859-1), so a string of n characters takes n bytes.
 * Ranges given as (start, end) include both ends.
 */
public final class ELTAsciiUtilityFunctions {
	/** Field delimiter of the FIX tag=value format (SOH). */
	public final static byte SOH = 1;

	/** The text written in place of SOH by replaceSOHCodeWithAbbreviation. */
	public final static String SOH_ABBREVIATION = "<SOH>";

	/** Bytes that follow "8=" at the start of every FIX message (BeginString FIX.x.y or FIXT.x.y). */
	public final static byte[] FIX_PROTOCOL_START = { 'F', 'I', 'X' };

	/** Start of the MsgType field, the first field of a message body. */
	public final static byte[] ASCII_TAG_MSG_TYPE = { '3', '5', '=' };

	/** Start of the CheckSum field; it follows the SOH that closes the body. */
	public final static byte[] ASCII_TAG_CHECK_SUM = { '1', '0', '=' };

	private ELTAsciiUtilityFunctions() {
	}

	/**
	 * Returns the bytes that open a field on the wire: SOH, the tag digits and '='.
	 */
	public final static byte[] tagToAscii(int tag) {
		// Tag 35 gives SOH, '3', '5', '=': the digits plus two bytes.
		final String text = Integer.toString(tag);
		final byte[] result = new byte[text.length() + 2];
		result[0] = SOH;
		for (int i = 0; i < text.length(); i++)
			result[i + 1] = (byte) text.charAt(i);
		result[result.length - 1] = '=';
		return result;
	}

	/**
	 * Parses the decimal integer in data[start..end] (both included), an optional '-' first.
	 * @throws NumberFormatException if the range is empty or holds anything but digits.
	 */
	public final static int asciiBytesToDecimalInt(byte[] data, int start, int end) {
		if (end < start)
			throw new NumberFormatException("Empty number");
		boolean negative = false;
		int i = start;
		// A lone "-" is rejected. A leading '+' is not accepted here, unlike asciiBytesToDouble.
		if (data[i] == '-') {
			negative = true;
			if (++i > end)
				throw new NumberFormatException("Not a number: " + asciiBytesToString(data, start, end));
		}
		long result = 0;
		for (; i <= end; i++) {
			final int digit = data[i] - '0';
			if (digit < 0 || digit > 9)
				throw new NumberFormatException("Not a number: " + asciiBytesToString(data, start, end));
			result = result * 10 + digit;
			// The limit of MAX_VALUE + 1 lets "-2147483648" through as Integer.MIN_VALUE. It also
			// stops the long from overflowing on long digit runs.
			if (result > (long) Integer.MAX_VALUE + 1)
				throw new NumberFormatException("Number out of range: " + asciiBytesToString(data, start, end));
		}
		if (negative)
			result = -result;
		// "2147483648" passes the loop but is rejected here, as it has no minus sign.
		if (result > Integer.MAX_VALUE)
			throw new NumberFormatException("Number out of range: " + asciiBytesToString(data, start, end));
		return (int) result;
	}

	/**
	 * Parses the decimal number in data[start..end] (both included): an optional sign, digits and
	 * at most one decimal point, as FIX writes int, float, price and quantity values.
	 * @throws NumberFormatException if the range holds anything else.
	 */
	public final static double asciiBytesToDouble(byte[] data, int start, int end) {
		if (end < start)
			throw new NumberFormatException("Empty number");
		int i = start;
		// A sign is accepted; leading zeros are too.
		if (data[i] == '-' || data[i] == '+')
			i++;
		boolean digits = false, point = false;
		for (; i <= end; i++) {
			final byte b = data[i];
			if (b >= '0' && b <= '9')
				digits = true;
			else if (b == '.' && !point)
				point = true;
			else
				throw new NumberFormatException("Not a number: " + asciiBytesToString(data, start, end));
		}
		// "-", "." and "+." are rejected for lack of a digit; "5." and ".5" are accepted.
		// Exponents such as "1e5" never reach parseDouble.
		if (!digits)
			throw new NumberFormatException("Not a number: " + asciiBytesToString(data, start, end));
		return Double.parseDouble(asciiBytesToString(data, start, end));
	}

	/**
	 * Returns the characters of data[start..end], both included.
	 */
	public final static String asciiBytesToString(byte[] data, int start, int end) {
		// end before start gives a length of 0 or less, so the result is "".
		return toString(data, start, end - start + 1);
	}

	/**
	 * Returns the characters of the whole array.
	 */
	public final static String asciiBytesToString(byte[] data) {
		return toString(data, 0, data.length);
	}

	/**
	 * Returns the characters of length bytes of data from offset.
	 */
	public final static String toString(byte[] data, int offset, int length) {
		if (length <= 0)
			return "";
		final char[] chars = new char[length];
		for (int i = 0; i < length; i++)
			chars[i] = (char) (data[offset + i] & 0xFF);
		return new String(chars);
	}

	/**
	 * Returns one byte per character of the string (characters above 255 are cut to their low byte).
	 */
	public final static byte[] asciiStringToBytes(String text) {
		final int length = text.length();
		final byte[] result = new byte[length];
		for (int i = 0; i < length; i++)
			result[i] = (byte) text.charAt(i);
		return result;
	}

	/**
	 * Writes one byte per character of the string to the stream.
	 */
	public final static void asciiStringToOutputStream(String text, OutputStream out) throws IOException {
		final int length = text.length();
		for (int i = 0; i < length; i++)
			out.write((byte) text.charAt(i));
	}

	/**
	 * Returns the decimal digits of the value, with '-' first when it is negative.
	 */
	public final static byte[] asciiDecimalToBytes(int value) {
		return asciiStringToBytes(Integer.toString(value));
	}

	/**
	 * Writes the decimal digits of the value into buffer from offset on.
	 * @return the position after the last digit written.
	 */
	public final static int asciiDecimalToBytes(int value, byte[] buffer, int offset) {
		final String text = Integer.toString(value);
		// The buffer is not checked. It needs room for up to 11 bytes, as "-2147483648" takes.
		for (int i = 0; i < text.length(); i++)
			buffer[offset++] = (byte) text.charAt(i);
		return offset;
	}

	/**
	 * Writes a string as its length (int, -1 for null) followed by one byte per character.
	 * readStringAsAscii reads it back.
	 */
	public final static void writeStringAsAscii(DataOutput out, String text) throws IOException {
		if (text == null) {
			// -1 marks null, apart from the empty string, which has length 0.
			out.writeInt(-1);
			return;
		}
		out.writeInt(text.length());
		// writeBytes writes the low byte of each char, the form readStringAsAscii reads back.
		out.writeBytes(text);
	}

	/**
	 * Reads a string written by writeStringAsAscii; buffer is reused for the characters.
	 * @return the string, or null if null was written.
	 */
	public final static String readStringAsAscii(DataInput in, StringBuilder buffer) throws IOException {
		final int length = in.readInt();
		// Any negative length reads as null.
		if (length < 0)
			return null;
		// Cleared first, since the caller reuses the buffer; toString returns a new String.
		buffer.setLength(0);
		for (int i = 0; i < length; i++)
			buffer.append((char) (in.readByte() & 0xFF));
		return buffer.toString();
	}

	/**
	 * Returns the text with each SOH character replaced by SOH_ABBREVIATION, so the text can be
	 * carried as the value of a FIX field.
	 */
	public final static String replaceSOHCodeWithAbbreviation(String text) {
		// Returns the same instance when there is nothing to replace, null included.
		if (text == null || text.indexOf((char) SOH) < 0)
			return text;
		return text.replace(String.valueOf((char) SOH), SOH_ABBREVIATION);
	}
}
