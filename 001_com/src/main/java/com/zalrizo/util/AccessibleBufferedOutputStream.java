package com.zalrizo.util;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

/**
 * <code>AccessibleBufferedOutputStream</code> extends <code>BufferedOutputStream</code>
 * to publish public access to the internal 'fields.'
 *
 */
public class AccessibleBufferedOutputStream extends BufferedOutputStream {
	/**
	 * Creates an <code>AccessibleBufferedOutputStream</code> to buffer the specified destination
	 * output stream <code>out</code>.
	 *
	 * @param out
	 *            the destination output stream.
	 */
	public AccessibleBufferedOutputStream(OutputStream out) {
		super(out);
	}

	/**
	 * Creates an <code>AccessibleBufferedOutputStream</code> to buffer the specified destination
	 * output stream <code>out</code> with the specified capacity.
	 *
	 * @param out
	 *            the destination output stream.
	 * @param capacity the capacity for this buffer.
	 */
	public AccessibleBufferedOutputStream(OutputStream out, int capacity) {
		super(out, capacity);
	}

	/**
	 * @return the inital capacity specified for this buffer.
	 */
	public final int capacity() {
		// The internal array length, which BufferedOutputStream only changes if a subclass
		// replaces it.
		return this.buf.length;
	}

	/**
	 * @return the remaining capacity at the end of this buffer.
	 */
	public final int remainingCapacity() {
		// Bytes that can still be buffered before the next flush.
		return this.buf.length - this.count;
	}

	/**
	 * @return the count of the buffer.
	 */
	public final int count() {
		return this.count;
	}

	/**
	 * @return buffer.
	 */
	public final byte[] getBuffer() {
		// The live internal array; only the first count() bytes hold unwritten data.
		return this.buf;
	}
}
