package com.zalrizo.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Class to treat a {@link ByteBuffer} as an {@link InputStream}.
 * <p>
 * This implementation is not thread-safe.
 *
 */
public class ByteBufferInputStream extends InputStream {

  /**
   * The internal {@link ByteBuffer}.
   */
  protected ByteBuffer buffer_;

  /*
   * ===========================================================================
   * === Protected methods
   * ===========================================================================
   */

  protected static ByteBuffer createBuffer(int size, boolean isDirect) {
    // A direct buffer is allocated outside the Java heap.
    if (isDirect) {
      return ByteBuffer.allocateDirect(size);
    } else {
      return ByteBuffer.allocate(size);
    }
  }

  /*
   * ===========================================================================
   * === Constructors/destructor
   * ===========================================================================
   */

  public ByteBufferInputStream(int size) {
    this(size, false);
  }

  public ByteBufferInputStream(int size, boolean isDirect) {
    this(createBuffer(size, isDirect));
  }

  /**
   * Constructor to create a {@link ByteBufferInputStream} instance reading from
   * the given buffer.
   */
  public ByteBufferInputStream(ByteBuffer buffer) {
    setBuffer(buffer);
  }

  /*
   * ===========================================================================
   * === Accessor methods
   * ===========================================================================
   */

  /**
   * @return The {@link ByteBuffer} instance that is being used by this
   *         {@link ByteBufferInputStream}.
   */
  public ByteBuffer getBuffer() {
    return buffer_;
  }

  /**
   * Sets the byte buffer that this {@link ByteBufferInputStream} should read
   * from and returns the old one.
   *
   * @param buffer
   */
  public ByteBuffer setBuffer(ByteBuffer buffer) {
    ByteBuffer oldBuffer = buffer_;
    buffer_ = buffer;
    return oldBuffer;
  }

  /*
   * ===========================================================================
   * === InputStream methods
   * ===========================================================================
   */

  /*
   * (non-Javadoc)
   *
   * @see java.io.InputStream#read(byte[], int, int)
   */
  public int read(byte[] array, int offset, int count) throws IOException {
    // End of stream is signalled once position reaches limit; the caller must have flipped the
    // buffer for reading.
    if (!buffer_.hasRemaining()) {
      return -1;
    }

    int pos = buffer_.position();
    // Clamped to remaining so get never throws BufferUnderflowException; the return value is the
    // number of bytes actually copied.
    buffer_.get(array, offset, Math.min(count, buffer_.remaining()));
    return buffer_.position() - pos;
  }

  /*
   * (non-Javadoc)
   *
   * @see java.io.InputStream#read()
   */
  public int read() throws IOException {
    if (!buffer_.hasRemaining()) {
      return -1;
    }

    // The mask maps a negative byte to 0 to 255, so -1 stays free to mean end of stream.
    return (buffer_.get() & 0xFF);
  }
}
