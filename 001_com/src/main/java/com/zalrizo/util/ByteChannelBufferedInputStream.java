package com.zalrizo.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

/**
 * Use a {@link ByteChannel} instance to read data into a byte buffer and
 * then treat the buffer as an input stream whilst the buffer has remaining
 * bytes to offer.
 * 
 */
public class ByteChannelBufferedInputStream extends InputStream {
  
  /**
   * The channel instance to read data from.
   */
  protected final ByteChannel channel_;
  
  /**
   * The byte buffer that will be used to read data from the channel.
   */
  protected final ByteBuffer buffer_;
  
  /*
   * ==========================================================================
   * === Constructors/destructor
   * ==========================================================================
   */
  
  /**
   * Creates a new buffered input stream instance from the specified parameters.
   * 
   * @param channel
   *          The channel to read data from.
   * @param buffer
   *          The byte buffer to read data into.
   */
  public ByteChannelBufferedInputStream(ByteChannel channel, ByteBuffer buffer) {
    channel_ = channel;
    buffer_ = buffer;
  }
  
  /*
   * ==========================================================================
   * === Accessor methods
   * ==========================================================================
   */
  
  /**
   * @return The channel that data will be read from.
   */
  public final ByteChannel getChannel() {
    return channel_;
  }

  /**
   * The byte buffer instance that is used to read data into.
   */
  public final ByteBuffer getBuffer() {
    return buffer_;
  }

  /*
   * ==========================================================================
   * === InputStream implementation
   * ==========================================================================
   */
  
  @Override
  public int read(byte[] array, int off, int len) throws IOException {
    int readCount = 0;
    int idx = off;
    while (readCount < len) {
      int remaining = buffer_.remaining();
      int toRead = len - readCount;
      // The buffer is refilled only when it holds less than the rest of the request.
      if (remaining < toRead) {
        if (fill() > 0 || buffer_.hasRemaining()) {
          remaining = buffer_.remaining();
          // recalculate amount to be read in case there have been any changes
          if (remaining < toRead) {
            // A partial fill caps this pass at what is buffered; the loop then asks the channel
            // again.
            toRead = remaining;
          }
        } else {
          // nothing buffered and no more data could be retrieved
          return idx == off ? -1 : readCount;
        }
      }
      
      buffer_.get(array, idx, toRead);
      // The change in remaining before and after get equals the bytes copied.
      remaining -= buffer_.remaining();
      readCount += remaining;
      idx += remaining;
    }
    return readCount;
  }

  /**
   * Reads data from the channel directly into the given buffer.
   */
  public int read(ByteBuffer buffer) throws IOException {
    return fill(buffer);
  }
  
  @Override
  public int read() throws IOException {
    if (!buffer_.hasRemaining()) {
      // refill the empty buffer; give up if nothing could be read
      if (0 >= fill()) {
        return -1;
      }
    }
    return (buffer_.get() & 0xFF);
  }

  /**
   * This method allows read/looking ahead.
   * @return The next byte in the buffer without consuming it, or -1 if no
   *         data could be read into the buffer.
   * @throws IOException 
   */
  public int peek() throws IOException {
    if (!buffer_.hasRemaining()) {
      // refill the empty buffer; give up if nothing could be read
      if (0 >= fill()) {
        return -1;
      }
    }
    // Absolute get reads without moving position, so the next read returns the same byte.
    return (buffer_.get(buffer_.position()) & 0xFF);
  }
  
  @Override
  public void close() throws IOException {
    if (channel_.isOpen())
      channel_.close();
  }
  
  /*
   * =========================================================================
   * === Protected methods
   * =========================================================================
   */

  /**
   * Reads data from the channel into the buffer, resetting the buffer pointers
   * appropriately.
   * <p>
   * If no data can be read, then so be it. (It means most likely that the
   * channel has some requirements to be met before data can be read.)
   */
  protected int fill() throws IOException {
    return fill (buffer_);
  }

  /**
   * Reads data from the channel into the buffer, resetting the buffer pointers
   * appropriately.
   */
  protected int fill(ByteBuffer buffer) throws IOException {
    // prepare the buffer
    buffer.compact();
    // read from the channel
    try {
      int readCount = channel_.read(buffer);
      
      // check for channel EOF
      if (-1 == readCount) {
        // Channel end of stream comes out as -1, which read and peek pass on once nothing is
        // left in the buffer.
        return -1;
      }

      return readCount;
    } finally {
      // ensure we can read whatever we put in
      buffer.flip();
    }
  }
  
  /*
   * ==========================================================================
   * === Public static methods
   * ==========================================================================
   */
  
  /**
   * Wraps the specified {@link ByteChannel} instance in a new instance that
   * delegates every call to it.
   * 
   * @param channel The instance to wrap.
   * @return An equivalent {@link ByteChannel} implementation.
   */
  public static ByteChannel wrapChannel(ByteChannel channel) {
    // The anonymous class exposes only the ByteChannel methods, so callers cannot cast back to the
    // wrapped channel's concrete type.
    return new ByteChannel(){

      public final int write(ByteBuffer src) throws IOException {
        return channel.write(src);
      }

      public final int read(ByteBuffer dst) throws IOException {
        return channel.read(dst);
      }

      public final boolean isOpen() {
        return channel.isOpen();
      }

      public final void close() throws IOException {
        channel.close();
      }

    };
  }
}
