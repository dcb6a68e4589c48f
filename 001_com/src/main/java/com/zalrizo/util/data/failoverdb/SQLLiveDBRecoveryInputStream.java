/*
 * Reads primitive values from a DataInputStream that may still be receiving data, waiting before
 * each read until the stream reports enough available bytes. pendingBytes counts bytes already
 * known to be available but not yet consumed, so back-to-back reads need not poll available()
 * again. closeStream ends any waiting, after which reads go directly to the underlying stream.
 */
package com.zalrizo.util.data.failoverdb;

import java.io.DataInputStream;
import java.io.IOException;

class SQLLiveDBRecoveryInputStream implements ISQLDBRecoveryInputStream {

	private DataInputStream stream;
	private int pendingBytes;
	/**
	 * Volatile so that a closeStream call from another thread is seen by the wait loop.
	 */
	private volatile boolean running = true;

	public SQLLiveDBRecoveryInputStream(DataInputStream _stream) {
		this.stream = _stream;
	}

	/**
	 * Swaps the source stream but leaves pendingBytes unchanged.
	 */
	public void setStream(DataInputStream _input) {
		this.stream = _input;
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.util.data.failoverdb.ISQLDBRecoveryInputStream#closeStream()
	 */
	@Override public void closeStream() {
		running = false;
	}

	// Polls once a second until the requested number of bytes is available or the stream is closed
	private void awaitBytes(int bytes) throws IOException {
		// With pendingBytes 6, readInt does not poll and leaves 2. A following readLong then polls
		// available() once a second until it reaches 8. If closeStream stops the wait early, the
		// count can go negative, which forces a poll next time.
		while (running && pendingBytes < bytes && (pendingBytes = stream.available()) < bytes) {
			try {
				Thread.currentThread().sleep(1000);
			} catch (Exception e) {
			}
		}
		pendingBytes -= bytes;
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.util.data.failoverdb.ISQLDBRecoveryInputStream#readInt()
	 */
	@Override public int readInt() throws IOException {
		awaitBytes(4);
		return stream.readInt();
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.util.data.failoverdb.ISQLDBRecoveryInputStream#readLong()
	 */
	@Override public long readLong() throws IOException {
		awaitBytes(8);
		return stream.readLong();
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.util.data.failoverdb.ISQLDBRecoveryInputStream#readByte()
	 */
	@Override public byte readByte() throws IOException {
		awaitBytes(1);
		return stream.readByte();
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.util.data.failoverdb.ISQLDBRecoveryInputStream#readBoolean()
	 */
	@Override public boolean readBoolean() throws IOException {
		awaitBytes(1);
		return stream.readBoolean();
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.util.data.failoverdb.ISQLDBRecoveryInputStream#readShort()
	 */
	@Override public short readShort() throws IOException {
		awaitBytes(2);
		return stream.readShort();
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.util.data.failoverdb.ISQLDBRecoveryInputStream#readFloat()
	 */
	@Override public float readFloat() throws IOException {
		awaitBytes(4);
		return stream.readFloat();
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.util.data.failoverdb.ISQLDBRecoveryInputStream#readDouble()
	 */
	@Override public double readDouble() throws IOException {
		awaitBytes(8);
		return stream.readDouble();
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.util.data.failoverdb.ISQLDBRecoveryInputStream#readUTF()
	 */
	@Override public String readUTF() throws IOException {
		// Marks the position before the 2-byte length, waits for it, reads it, and waits for that
		// many further bytes. reset then lets readUTF read the length again, so a length of 10
		// waits for 2 and then 10 bytes.
		stream.mark(2);
		awaitBytes(2);
		awaitBytes(stream.readUnsignedShort());
		stream.reset();
		return stream.readUTF();
	}
}
