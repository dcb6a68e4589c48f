package com.zalrizo.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Class to treat a {@link ByteBuffer} as an {@link OutputStream}, and
 * {@link #getBuffer()} to retrieve the underlying {@link ByteBuffer} object.
 * <p>
 * Note that this implementation is not designed to be used in a highly-
 * threaded context.
 * 
 */
public class ByteBufferOutputStream extends OutputStream {

  /**
   * The {@link ByteBuffer} instance being wrapped by this class.
   */
  protected ByteBuffer buffer_;

  /**
   * True if this instance can grow the buffer, false otherwise.
   */
  protected boolean isGrowable_;

  /*
   * =====================================================================
   * === Protected methods
   * =====================================================================
   */

  /**
   * Create a new byte buffer instance, direct or heap-based as requested.
   */
  protected static ByteBuffer createBuffer(int size, boolean isDirect) {
    if (isDirect) {
      return ByteBuffer.allocateDirect(size);
    } else {
      return ByteBuffer.allocate(size);
    }
  }

  /*
   * =====================================================================
   * === Constructors/destructor
   * =====================================================================
   */

  /**
   * Constructor to create a {@link ByteBufferOutputStream} instance based on
   * the specified inputs.
   * <p>
   * The buffer will be a normal byte buffer and growable.
   * 
   * @param size
   *          The initial size of the internal buffer.
   */
  public ByteBufferOutputStream(int size) {
    this(size, false);
  }

  /**
   * Constructor to create a {@link ByteBufferOutputStream} instance based on
   * the specified inputs.
   * 
   * @param size
   *          The initial size of the internal buffer.
   * @param isDirect
   *          True if a direct buffer should be created, false otherwise.
   */
  public ByteBufferOutputStream(int size, boolean isDirect) {
    // Direct buffers default to not growable; heap buffers default to growable.
    this(size, isDirect, !isDirect);
  }

  /**
   * Constructor to create a {@link ByteBufferOutputStream} instance based on
   * the specified inputs.
   * 
   * @param size
   *          The initial size of the internal buffer.
   * @param isDirect
   *          True if a direct buffer should be created, false otherwise.
   * @param isGrowable
   *          True if the write buffer can grow automatically, false otherwise.
   */
  public ByteBufferOutputStream(int size, boolean isDirect, boolean isGrowable) {
    this(createBuffer(size, isDirect), isGrowable);
  }

  /**
   * Constructor to create a {@link ByteBufferOutputStream} instance wrapping
   * the supplied buffer. If the buffer is direct, {@link #isGrowable_} will be
   * set to false; it will be set to true otherwise.
   */
  public ByteBufferOutputStream(ByteBuffer buffer) {
    this(buffer, !buffer.isDirect());
  }

  /**
   * Constructor a create a {@link ByteBufferOutputStream} instance wrapping
   * the supplied buffer.
   * <p>
   * This constructor allows the developer to decide whether the buffer should
   * be dynamically grown when necessary.
   * 
   * @param buffer
   *          The buffer instance to use.
   * @param isGrowable
   *          True if {@link #write} can grow the buffer, false otherwise.
   */
  public ByteBufferOutputStream(ByteBuffer buffer, boolean isGrowable) {
    setIsGrowable(isGrowable);
    setBuffer(buffer);
  }

  /*
   * =====================================================================
   * === Accessor methods
   * =====================================================================
   */

  /**
   * @return The current write length of the buffer; same as {@link #size()}.
   */
  public int length() {
    return size();
  }

  /**
   * @return The current size of the buffer.
   */
  public int size() {
    // Position is the count of bytes written since the last clear, not the capacity.
    return buffer_.position();
  }

  /**
   * @return The {@link ByteBuffer} instance that is being used by this
   *         {@link ByteBufferOutputStream}.
   */
  public ByteBuffer getBuffer() {
    return buffer_;
  }

  /**
   * Sets the buffer that this instance should write to.
   * 
   * @param buffer
   *          The new buffer instance to use.
   * @return The old buffer instance.
   */
  public ByteBuffer setBuffer(ByteBuffer buffer) {
    ByteBuffer oldBuffer = buffer_;
    buffer_ = buffer;
    return oldBuffer;
  }

  /**
   * @return True if the current {@link #buffer_} can be grown, false otherwise.
   */
  public boolean isGrowable() {
    return isGrowable_;
  }

  /**
   * Sets the grow flag directly.
   */
  public void setIsGrowable(boolean isGrowable) {
    isGrowable_ = isGrowable;
  }

  /*
   * =====================================================================
   * === OutputStream methods
   * =====================================================================
   */

  /**
   * {@inheritDoc}
   */
  public void write(byte b[], int off, int len) throws IOException {
    // check input parameters
    if (b == null) {
      throw new NullPointerException();
    } else if (off >= 0 && off <= b.length && len >= 0 && off + len <= b.length && off + len >= 0) {
      // check for no work
      if (len == 0) {
        return;
      }

      // check for a grow operation
      if (isGrowable_ && buffer_.remaining() < len) {
        // The grow request is half the capacity rounded up, or len if larger. With capacity 10 and
        // len 3 growBy is 5, and grow then doubles to 20.
        int growBy = (int) Math.ceil(buffer_.capacity() / 2.0);
        if (growBy < len) {
          growBy = len;
        }
        grow(growBy);
      }
      // write from the input array to the buffer
      buffer_.put(b, off, len);
    } else {
      throw new IndexOutOfBoundsException();
    }
  }

  /**
   * {@inheritDoc}
   */
  public void write(int b) throws IOException {
    // check for a grow operation
    if (isGrowable_ && !buffer_.hasRemaining()) {
      // With capacity 0 the request is 0, and grow then allocates a buffer of size 0 again, so the
      // put below still overflows.
      int growBy = (int) Math.ceil(buffer_.capacity() / 2.0);
      grow(growBy);
    }
    buffer_.put((byte) b);
  }

  /**
   * Writes the remaining bytes of the given buffer, growing the internal
   * buffer first if allowed and needed.
   */
  public void write(ByteBuffer src) throws IOException {
    if (isGrowable_ && buffer_.remaining() < src.remaining()) {
      int growBy = (int) Math.ceil(buffer_.capacity() / 2.0);
      if (growBy < src.remaining()) {
        growBy = src.remaining();
      }
      grow(growBy);
    }
    buffer_.put(src);
  }

  /**
   * Clears the internal buffer.
   */
  public void reset() {
    // Only position and limit are reset; the old bytes stay until they are overwritten.
    buffer_.clear();
  }

  /*
   * =====================================================================
   * === Protected methods
   * =====================================================================
   */

  /**
   * Grows the buffer to 2 times its current capacity, or by the minimum
   * increase, whichever is larger.
   * <p>
   * The old buffer is flipped and copied into the new one, which is left
   * ready for further writing.
   * 
   * @param minimumIncrease
   *          The minimum increase in size.
   * @return A {@link ByteBuffer} instance with the same content and enough
   *         write length left to write the specified number of bytes.
   */
  protected ByteBuffer grow(int minimumIncrease) {
    ByteBuffer oldBuffer = buffer_;
    int currentLength = buffer_.capacity();
    // New capacity is the larger of double the old one and the old one plus the request. The shift
    // overflows once capacity passes 2^30.
    buffer_ = createBuffer(Math.max(currentLength << 1, currentLength + minimumIncrease), buffer_
        .isDirect());
    // Flip makes the written bytes 0 to position readable, so the put copies exactly the content.
    oldBuffer.flip();
    buffer_.put(oldBuffer);
    return buffer_;
  }
}
