package com.zalrizo.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

/**
 * ByteChannelBufferedOutputStream provides a standard OutputStream wrapper
 * around a ByteChannel.
 * Writes are internally accumulated into the provided ByteBuffer until it is
 * too full to accept any more bytes, and then the data is put on the wire.
 * In addition, care may be taken to implement your own backpressure
 * scheme to inspect the relative sizes of the buffer at any given time.
 *
 */
public class ByteChannelBufferedOutputStream extends OutputStream {
	/**
	 * bytesPerFlush must not exceed the buffer capacity; zero means no limit, so bytes accumulate
	 * until the buffer is full or flush() is called.
	 */
	public ByteChannelBufferedOutputStream(ByteChannel channel, ByteBuffer buffer, int bytesPerFlush) {
		if (buffer.capacity() < bytesPerFlush) {
			throw new IllegalArgumentException("bytesPerFlush of " + bytesPerFlush + " cannot exceed the buffer capacity of " + buffer.capacity());
		}

		channel_       = channel;
		buffer_        = buffer;
		bytesPerFlush_ = bytesPerFlush;
	}

	// per flush of zero indicates there is no limit on how many bytes
	// can be queued up before calling flush
	protected final ByteChannel channel_;
	protected final ByteBuffer buffer_;
	protected final int bytesPerFlush_; // non-zero indicates limit to accumulate before flush() called

	/**
	 * Inspects the contents of buffer and determines whether or not we should flush to the Channel (true) or not (false).
	 */
	public boolean isReadyForFlush() {
		// Ready when the buffer is full, or when a positive limit has been reached, e.g. limit 512
		// and position 512.
		return (!buffer_.hasRemaining() || ((0 < bytesPerFlush_) && (bytesPerFlush_ <= buffer_.position())));
	}

	public final int getBytesPerFlush() {
		return bytesPerFlush_;
	}

	public final ByteChannel getChannel() {
		return channel_;
	}

	public final ByteBuffer getBuffer() {
		return buffer_;
	}

	public final int getCapacity() {
		return buffer_.capacity();
	}

	public final int getRemainingCapacity() {
		return buffer_.remaining();
	}

	/**
	 * Determines whether or not the internal ByteBuffer is empty.
	 */
	public final boolean isEmpty() {
		return (0 == buffer_.position());
	}

	/**
	 * Write one byte to the buffer, flushing out data if the buffer is full.
	 */
	@Override
	public void write(int value) throws IOException {
		// Loops because one flush may move fewer bytes than requested; compact() keeps the rest,
		// so a full buffer must be drained until at least one slot frees up.
		while (!buffer_.hasRemaining()) {
			flush((0 < bytesPerFlush_) ? bytesPerFlush_ : buffer_.position());  // move any accumulated bytes, flush everything in unlimited case
		}

		buffer_.put((byte) value);

		// With a positive limit the buffer is pushed out as soon as it reaches the limit, so at
		// most bytesPerFlush bytes wait at a time.
		if ((0 < bytesPerFlush_) && isReadyForFlush()) {
			flush();
		}
	}

	/**
	 * Write bulk bytes to the buffer, flushing out any time the buffer is full.
	 */
	@Override
	public void write(byte[] bytes, int offset, int length) throws IOException {
		// No bounds check is made here; an offset or length outside the array fails in
		// ByteBuffer.put.
		int endOffset = offset + length;

		for (int index = offset; index < endOffset; ) {
			while (!buffer_.hasRemaining()) {
				flush((0 < bytesPerFlush_) ? bytesPerFlush_ : buffer_.position());  // move any accumulated bytes, flush everything in unlimited case
			}

			int nrToWrite = endOffset - index;   // remaining bytes to be written from input array

			if (0 < bytesPerFlush_) {
				// Room left before the flush limit; zero or negative when the buffer already holds
				// at least bytesPerFlush bytes.
				int curNrOfBytesWritten = bytesPerFlush_ - buffer_.position(); // bytes to be written w/ call to flush

				if (curNrOfBytesWritten <= 0) {
					// A zero-byte pass leaves index unchanged and relies on the flush below to
					// drain the buffer before the next pass.
					nrToWrite = 0;                        // trigger flush below (if/else)

				} else if (curNrOfBytesWritten < nrToWrite) { // only fill buffer up to the flush limit
					nrToWrite = curNrOfBytesWritten;
				}
			}

			// Also caps the copy when there is no limit, so put never overflows the buffer.
			if (buffer_.remaining() < nrToWrite) {
				nrToWrite = buffer_.remaining();    // only put what can fit in the buffer
			}

			if (0 < nrToWrite) {
				buffer_.put(bytes, index, nrToWrite);  // write that many bytes to buffer
			}

			index += nrToWrite;

			if ((0 < bytesPerFlush_) && isReadyForFlush()) {
				flush();
			}
		}
	}

	/**
	 * Write all remaining bytes of the ByteBuffer to the channel's buffer, flushing any time the
	 * channel's buffer is full.
	 */
	public void write(ByteBuffer source) throws IOException {
		// The source is expected in fill mode: its position, not remaining(), is the count of
		// bytes to send.
		write(source, source.position());
	}

	/**
	 * write nrToWrite bytes to the buffer, flushing out any time the buffer is full.
	 */
	public void write(ByteBuffer source, int nrToWrite) throws IOException {
		// Bytes already in this stream's own buffer go out first; then sends straight from source
		// in chunks of at most bytesPerFlush.
		flush();

		int actuallyWritten = 0;
		int curNrToWrite;

		while (actuallyWritten < nrToWrite) {
			curNrToWrite = nrToWrite - actuallyWritten;

			if ((0 < bytesPerFlush_) && (bytesPerFlush_ < curNrToWrite)) {
				curNrToWrite = bytesPerFlush_;
			}

			// Never asks for more than source holds; when source runs dry the loop ends even if
			// fewer than nrToWrite bytes went out.
			if (source.position() < curNrToWrite) {
				curNrToWrite = source.position();
			}

			if (0 == curNrToWrite) {
				break;
			}

			actuallyWritten += flush(source, curNrToWrite);
		}
	}

	@Override
	public void flush() throws IOException {
		flush(buffer_.position());
	}

	/**
	 * Move nrToWrite bytes to channel_ if available
	 */
	public int flush(int nrToWrite) throws IOException {
		return flush(buffer_, nrToWrite);
	}

	/**
	 * Move nrToWrite bytes to channel if available
	 */
	public int flush(ByteBuffer source, int nrToWrite) throws IOException {
		// Zero or negative requests return at once, so the buffer is never flipped or compacted
		// for them.
		if (0 >= nrToWrite) {
			return 0;
		}

		int actuallyWritten = 0;

		// flip turns the filled region into the readable region; the finally block's compact
		// undoes it, leaving unsent bytes at the front and position after them.
		source.flip();  // buf.position is our indicator of how much data we have accumulated in the buffer

		try {
			int savedLimit = source.limit();

			while (source.hasRemaining() && (actuallyWritten < nrToWrite)) {
				int curNrToWrite = nrToWrite - actuallyWritten;
				int pendingNrToWrite = source.remaining();

				if (curNrToWrite < pendingNrToWrite) {
					// advance the limit of the buffer for just the amount of bytes we want to send this time
					source.limit(source.position() + curNrToWrite);

					try {
						curNrToWrite = channel_.write(source); // this will advance the position of the buffer
					} finally {
						source.limit(savedLimit);
					}
				} else {
					curNrToWrite = channel_.write(source);     // this will advance the position of the buffer
				} // if-else

				// A channel that accepts nothing would make this loop spin forever, so zero
				// progress is turned into an exception.
				if (0 == curNrToWrite) {
					throw createIOException(nrToWrite, pendingNrToWrite);
				}

				actuallyWritten += curNrToWrite;
			} // while

			return actuallyWritten;
		} finally {
			source.compact();  // move remaining data to front of buffer, set position at end of remaining data
		}
	}

	/**
	 * It is expected that derived classes will override this method with their own specific exception type.
	 */
	protected IOException createIOException(int nrToWrite, int pendingNrToWrite) throws IOException {
		// Throws rather than returns, so the throw in flush is reached only if an override returns
		// an exception.
		throw new IOException("No data was moved in attempt to flush " + nrToWrite + " bytes to ByteChannel from the ByteBuffer with " + pendingNrToWrite + " bytes");
	}

	@Override
	public void close() throws IOException {
		// Closing the stream writes any pending bytes and closes the channel it wraps; an already
		// closed channel is left alone.
		if (channel_.isOpen()) {
			try {
				flush();
			} finally {
				channel_.close();
			}
		}
	}

	/**
	 * Returns a plain delegating ByteChannel that hides the concrete type of the wrapped channel.
	 */
	public static ByteChannel wrapChannel(final ByteChannel channel) {
		return new ByteChannel() {

			@Override
			public final int write(ByteBuffer src) throws IOException {
				return channel.write(src);
			}

			@Override
			public final int read(ByteBuffer dst) throws IOException {
				return channel.read(dst);
			}

			@Override
			public final boolean isOpen() {
				return channel.isOpen();
			}

			@Override
			public final void close() throws IOException {
				channel.close();
			}

		};
	}
}
