package com.zalrizo.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Same as {@link java.io.BufferedInputStream} but doesn't synchronize.
 * <p>
 * Additionally allows for 'copying' bytes read into passed in byte buffer. To
 * do otherwise would require user to use immediate storage which is
 * non-reusable between reads.
 * </p>
 * <p>
 * Class is not at all synchronized and must not be reused concurrently without
 * external synchronization.
 * </p>
 */
public final class CopyBufferedInputStream extends UnsynchronizedBufferedInputStream {

	private boolean copying;

	private byte[] copyBuffer;

	private int copyBase;

	private int copyPos;

	private byte[] injectedData;

	/**
	 * Creates a <code>CopyBufferedInputStream</code> over the input stream
	 * <code>in</code>.
	 *
	 * @param in the underlying input stream.
	 */
	public CopyBufferedInputStream(InputStream in) {
		super(in);
	}

	/**
	 * Creates a <code>CopyBufferedInputStream</code> with the specified buffer
	 * size over the input stream <code>in</code>.
	 *
	 * @param in   the underlying input stream.
	 * @param size the buffer size.
	 */
	public CopyBufferedInputStream(InputStream in, int size) {
		super(in, size);
	}

	/**
	 * Signal to start copying data read from this input stream into the given byte
	 * buffer. Copying starts at the current copy base. It is the callers
	 * responsibility to ensure that the buffer does not get used by another caller
	 * while it is being copied to. If this is not guaranteed then you should copy
	 * it yourself!
	 * 
	 * @param copyBuffer The buffer to copy data to. May be partially filled.
	 */
	public final void startCopy(byte[] copyBuffer) {
		startCopy(copyBuffer, 0);
	}

	/**
	 * Signal to start copying data read from this input stream into the given byte
	 * buffer. Copying starts at the current copy base. It is the callers
	 * responsibility to ensure that the buffer does not get used by another caller
	 * while it is being copied to. If this is not guaranteed then you should copy
	 * it yourself!
	 * 
	 * @param copyBuffer The buffer to copy data to. May be partially filled.
	 * @param offset     Not used.
	 */
	public final void startCopy(byte[] copyBuffer, int offset) {
		this.copyBuffer = copyBuffer;
		// Copying starts at copyBase, which is 0 unless set elsewhere; the offset argument is not
		// used.
		this.copyPos = this.copyBase;
		this.copying = true;
	}

	/**
	 * Number of bytes that can be read, via single byte or byte array form, from
	 * bytes currently buffered by this stream. This can be used to ensure that
	 * potentially blocking reads from another source are only executed when there
	 * are no available bytes in the stream.
	 * 
	 * @return The number of bytes that can be read without consulting the
	 *         underlying stream.
	 */
	public final int availableBufferedByStream() {
		return this.count - this.pos;
	}

	/**
	 * Stop copying data for now but don't reset the buffer or base pos.
	 * 
	 * @see #resumeCopy
	 */
	public final void pauseCopy() {
		this.copying = false;
	}

	/**
	 * Resume copying data.
	 * 
	 * @see #pauseCopy
	 */
	public final void resumeCopy() {
		this.copying = true;
	}

	/**
	 * Whether this stream is currently copying received bytes.
	 * 
	 * @return True if copying, false otherwise.
	 */
	public final boolean isCopying() {
		// Copying happens only when it is turned on and a buffer is set; pauseCopy keeps the
		// buffer and the position.
		return this.copying && null != this.copyBuffer;
	}

	/**
	 * Get the current copy buffer.
	 * 
	 * @return The buffer being used for copy, or null if none is set.
	 */
	public final byte[] getCopyBuffer() {
		return copyBuffer;
	}

	/**
	 * Get the buffer used by this inputstream. Will be the same buffer as passed in
	 * using the '<code>startCopy</code>' methods.
	 * 
	 * @return The buffer used by this inputstream, null if no explicit buffer is
	 *         being used (i.e. no copying has been started).
	 */
	public final byte[] getInputStreamBuffer() {
		return copyBuffer;
	}

	/**
	 * Clear the copy buffer and base pos and reset the current byte copy offset.
	 */
	public final void clearCopy() {
		this.copyBuffer = null;
		this.copyBase = 0;
		resetCopy();
	}

	/**
	 * Clear the current count of copied bytes. I.e. reset the byte copy offset.
	 * <b>Note:</b> This does '<b>not</b>' release the copy buffer so the next set
	 * of bytes will be copied into the same buffer.
	 */
	public final void resetCopy() {
		this.copyPos = this.copyBase;
	}

	/**
	 * Get the number of bytes copied to the current buffer from this inputstream.
	 * 
	 * @return The number of copied bytes.
	 */
	public final int getBytesCopied() {
		return this.copyPos - this.copyBase;
	}

	@Override
	public final int read() throws IOException {
		int b;

		// Integer.MIN_VALUE means there is no injected data. Injected bytes are always read before
		// anything from the underlying stream.
		if (Integer.MIN_VALUE != this.injectedPos) {
			b = this.injectedData[this.injectedPos++] & 0xFF;
			if (this.injectedPos == this.injectedData.length) {
				this.injectedPos = Integer.MIN_VALUE;
				this.injectedData = null;
			}
		} else {
			b = super.read();
		}

		// Copy to the buffer if we can
		if (isCopying()) {
			// copyPos keeps counting past the end of the buffer, so getBytesCopied reports every
			// byte read even when some did not fit.
			if (this.copyPos < this.copyBuffer.length) {
				this.copyBuffer[this.copyPos] = (byte) b;
			}
			this.copyPos++;
		}
		return b;
	}

	@Override
	public final int read(byte[] cbuf, int off, int len) throws IOException {
		int bytesAvailable;

		if (Integer.MIN_VALUE != this.injectedPos) {
			// Combining the values with a bitwise OR makes the result negative if any bound is
			// negative or off+len overflows, so one comparison checks them all.
			if ((off | len | (off + len) | (cbuf.length - (off + len))) < 0) {
				throw new IndexOutOfBoundsException();
			} else if (len == 0) {
				return 0;
			}

			int maxInject = len;
			if (this.injectedPos + maxInject > this.injectedData.length) {
				maxInject = this.injectedData.length - this.injectedPos;
			}
			System.arraycopy(this.injectedData, this.injectedPos, cbuf, off, maxInject);

			// Work out what we need to then read from the actual input stream
			bytesAvailable = maxInject;
			if (maxInject == len) {
				this.injectedPos += len;
				if (this.injectedPos == this.injectedData.length) {
					this.injectedPos = Integer.MIN_VALUE;
					this.injectedData = null;
				}
			} else {
				// Exhausted injected data
				this.injectedPos = Integer.MIN_VALUE;
				this.injectedData = null;
				// After the injected bytes are used up, the rest of the request comes from the
				// stream. End of stream here throws EOFException instead of returning a partial
				// count.
				int readDiff = super.read(cbuf, off + maxInject, len - maxInject);
				if (readDiff < 0) {
					throw new EOFException();
				}
				bytesAvailable += readDiff;
			}
		} else {
			bytesAvailable = super.read(cbuf, off, len);
			// End of stream throws EOFException instead of returning -1.
			if (bytesAvailable < 0) {
				throw new EOFException();
			}
		}

		// Copy to the buffer if we can
		if (isCopying() && bytesAvailable > 0) {
			if (this.copyPos < this.copyBuffer.length) {
				int maxPos = bytesAvailable;
				if (this.copyPos + bytesAvailable > this.copyBuffer.length) {
					// Copies only as much as fits in the buffer. For example, with a buffer of
					// length 10, copyPos 8 and 5 bytes read, 2 bytes are copied and copyPos
					// becomes 13.
					maxPos = this.copyBuffer.length - this.copyPos;
				}
				System.arraycopy(cbuf, off, this.copyBuffer, this.copyPos, maxPos);
			}
			this.copyPos += bytesAvailable;
		}
		return bytesAvailable;
	}

	public final void injectData(byte[] data) {
		// A null or empty array is ignored. Otherwise it replaces any injected data still pending,
		// and the array is used directly, not copied.
		if ((null == data) || (0 >= data.length)) {
			return;
		}
		this.injectedData = data;
		this.injectedPos = 0;
	}

	private int injectedPos = Integer.MIN_VALUE;
}
