/*
 * Wraps a socket channel in a buffered input stream and hands each refill to a strategy chosen
 * once, in the last constructor. The other constructors chain down to it. A blocking filler reads
 * straight from the channel through the base class. A non-blocking filler first waits on a
 * selector until the channel is readable. Both fill and close go through filler_, so the strategy
 * also closes the base stream and any selector it opened itself.
 */
package com.zalrizo.util.sockets;

import com.zalrizo.util.ByteChannelBufferedInputStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

/**
 * Buffered input stream over a socket channel, reading either in blocking mode or through a selector
 */
public class SocketChannelBufferedInputStream extends ByteChannelBufferedInputStream
{
  protected final IBufferFiller filler_;

  public SocketChannelBufferedInputStream(final SocketChannel channel) throws IOException
  {
    this(channel, true, null);
  }

  public SocketChannelBufferedInputStream(final SocketChannel channel, final Selector selector) throws IOException
  {
    this(channel, true, selector);
  }

  public SocketChannelBufferedInputStream(final SocketChannel channel, final boolean directBuffer) throws IOException
  {
    this(channel, directBuffer, null);
  }

  public SocketChannelBufferedInputStream(final SocketChannel channel, final boolean directBuffer, final Selector selector) throws IOException
  {
    // When no size is given, the buffer is sized from the socket's receive buffer size.
    this(channel, directBuffer, channel.socket().getReceiveBufferSize(), selector);
  }

  public SocketChannelBufferedInputStream(final SocketChannel channel, final boolean directBuffer, final int bufferSize) throws IOException
  {
    this(channel, directBuffer, bufferSize, null);
  }

  public SocketChannelBufferedInputStream(final SocketChannel channel, final boolean directBuffer, final int bufferSize, final Selector selector) throws IOException
  {
    this(channel, createBuffer(directBuffer, bufferSize), selector);
  }

  public SocketChannelBufferedInputStream(final SocketChannel channel, final ByteBuffer buffer) throws IOException
  {
    this(channel, buffer, null);
  }

  public SocketChannelBufferedInputStream(final SocketChannel channel, final ByteBuffer buffer, final Selector selector) throws IOException
  {
    // The strategy is chosen in this order: a supplied selector wins, then a channel already in
    // non-blocking mode gets a private selector, and otherwise reads block. A supplied selector
    // needs a non-blocking channel, because SelectableChannel.register throws
    // IllegalBlockingModeException for a blocking one.
    super(channel, buffer);

    if (null != selector)
    {
      filler_ = createNonBlockingFiller(channel, selector);
    }
    else if (!channel.isBlocking())
    {
      filler_ = createNonBlockingFiller(channel);
    }
    else
    {
      filler_ = createBlockingFiller(channel);
    }
  }

  protected static ByteBuffer createBuffer(boolean directBuffer, int bufferSize)
  {
    final ByteBuffer buffer = directBuffer ? ByteBuffer.allocateDirect(bufferSize) : ByteBuffer.allocate(bufferSize);
    // buffer starts in flipped state
    buffer.flip();

    return buffer;
  }

  protected IBufferFiller createBlockingFiller(SocketChannel channel) throws IOException
  {
    return new BlockingFiller();
  }

  protected IBufferFiller createNonBlockingFiller(SocketChannel channel) throws IOException
  {
    return new NonBlockingFiller(channel);
  }

  protected IBufferFiller createNonBlockingFiller(SocketChannel channel, Selector selector) throws IOException
  {
    return new NonBlockingFiller(channel, selector);
  }


  /**
   * Every refill goes through the strategy, so blocking and selector-driven reading share the same
   * buffering code in the base class.
   */
  protected int fill(ByteBuffer buffer) throws IOException
  {
    return filler_.fill(buffer);
  }

  /**
   * Both strategies close the base stream, so this one call closes the channel side in either
   * mode.
   */
  public void close() throws IOException
  {
    filler_.close();
  }

  protected interface IBufferFiller
  {
    int fill(ByteBuffer buffer) throws IOException;
    void close() throws IOException;
  }

  protected class BlockingFiller implements IBufferFiller
  {
    public int fill(ByteBuffer buffer) throws IOException
    {
      // The qualified super call reaches the base class fill directly. Calling the overridden fill
      // here would loop back into the filler forever.
      return SocketChannelBufferedInputStream.super.fill(buffer);
    }

    public void close() throws IOException
    {
      SocketChannelBufferedInputStream.super.close();
    }
  }

  protected class NonBlockingFiller implements IBufferFiller
  {
    /**
     * This is true only when the filler opened the selector itself, so a selector supplied by the
     * caller is never closed here.
     */
    protected final boolean closeSelector_;
    protected final Selector selector_;
    protected final SelectionKey key_;

    protected NonBlockingFiller(SocketChannel channel) throws IOException
    {
      this(channel, null);
    }

    protected NonBlockingFiller(SocketChannel channel, Selector selector) throws IOException
    {
      if (null != selector)
      {
        selector_ = selector;
        closeSelector_ = false;
      }
      else
      {
        selector_ = Selector.open();
        closeSelector_ = true;
      }
      // The key is kept so that fill can pick this channel out from other channels registered on a
      // shared selector.
      key_ = channel.register(selector_, SelectionKey.OP_READ);
    }

    public int fill(ByteBuffer buffer) throws IOException
    {
      // select blocks until at least one key is ready and returns how many. Ready keys that belong
      // to other channels stay in the selected set untouched. If select returns 0, for example
      // after a wakeup, the loop ends without reading and returns the bytes already buffered. With
      // 5 unread bytes that gives 5.
      while (0 < selector_.select())
      {
        Iterator keyIter = selector_.selectedKeys().iterator();

        while (keyIter.hasNext())
        {
          Object obj = keyIter.next();
          if (key_ == obj)
          {
            // The selector never clears its selected-key set on its own, so the key is removed
            // here to let the next select report it ready again.
            keyIter.remove();
            return SocketChannelBufferedInputStream.super.fill(buffer);
          }
        }
      }
      return buffer.remaining();
    }

    public void close() throws IOException
    {
      if (closeSelector_)
      {
        selector_.close();
      }
      SocketChannelBufferedInputStream.super.close();
    }
  }
}
