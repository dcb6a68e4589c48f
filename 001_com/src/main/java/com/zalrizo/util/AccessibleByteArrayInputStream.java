package com.zalrizo.util;

import java.io.ByteArrayInputStream;

/**
 * <code>AccessibleByteArrayInputStream</code> creates a byte array input stream
 * which enables additional modification of the internal 'fields.' In addition,
 * the data can be <code>setDataToBeRead(byte[])</code>.
 *
 */
public class AccessibleByteArrayInputStream extends ByteArrayInputStream {
    public AccessibleByteArrayInputStream(byte[] buf) {
		super(buf);
	}

	public AccessibleByteArrayInputStream(byte[] buf, int offset, int length) {
		super(buf, offset, length);
	}

	public final byte[] getBuffer() {
		return this.buf;
	}

	public final void setBuffer(byte[] buf) {
		setBuffer(buf, 0, buf.length);
	}

	/**
	 * <p>wraps an existing byte buffer.</p>
	 * @param length the count of the input buffer to set and determine
	 *               how much data is to be read. <tt>length</tt> should be
	 *               less than or equal to the <tt>buf.length</tt>.
	 */
    public final void setBuffer(byte[] buf, int beginIndex, int length) {
    	// Caps the readable end at the array length, so a too-large length is silently cut down.
    	this.count = Math.min(beginIndex + length, buf.length);
		// The mark records the start offset; capacity and length are all measured from it.
		this.mark = beginIndex;
		this.pos = beginIndex;
		this.buf = buf;
    }

    public final void setDataToBeRead(byte[] buf) {
    	setDataToBeRead(buf, 0, buf.length);
    }

	/**
	 * <p>set the data to be read.</p>
	 *
	 * @param capacity the count of the input buffer to set and determine
	 *               how much data is to be read. <tt>capacity</tt> should be
	 *               less than or equal to the <tt>buf.length</tt>.
	 */
    public final void setDataToBeRead(byte[] buf, int beginIndex, int capacity) {
    	// Grows the internal array if needed before copying, so the copy cannot overrun it.
    	setCapacity(capacity);
    	System.arraycopy(buf, beginIndex, this.buf, this.mark, capacity);
    	setLengthToBeRead(capacity);
    	// Rewinds to the mark so the new data is read from its start.
    	resetNextPositionToBeRead();
    }

	public final int getCapacity() {
		// Space from the mark to the end of the array, not the amount of unread data.
		return this.buf.length - this.mark;
	}

	/**
	 * <p>resize for data</p>.
	 *
	 * @return whether or not the buffer was expanded.  It is possible that
	 *  		buffer is not expanded when the current capacity is larger than
	 *  		the proposed capacity.
	 */
    public final boolean setCapacity(int capacity) {
    	final boolean expanded;
    	if (getCapacity() < capacity) {
    		// The new array keeps the first mark bytes in place, e.g. mark 4 and capacity 10 give
    		// length 14.
    		final byte[] bigger = new byte[capacity + this.mark];
    		System.arraycopy(this.buf, 0, bigger, 0, this.count);
    		this.buf = bigger;
    		expanded = true;
    	} else {
    		expanded = false;
    	}
    	return expanded;
    }

    public final int getRemainingToBeRead() {
    	return this.count - this.pos;
    }

	public final int getLengthToBeRead() {
		return this.count - this.mark;
	}

	public final void setLengthToBeRead(int count) {
		// count is an absolute index, so the length is added to the mark.
		this.count = this.mark + count;
	}

    public final int getNextPositionToBeRead() {
    	return this.pos;
    }

    public final void resetNextPositionToBeRead() {
    	setNextPositionToBeRead(this.mark);
    }

    public final void setNextPositionToBeRead(int nextPosition) {
    	this.pos = nextPosition;
    }

    public final int getMark() {
    	return this.mark;
    }
}
