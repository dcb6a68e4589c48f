/*
 * A buffered output stream over a socket channel. When no sizes are given, the buffer is sized
 * from the socket's send buffer and its maximum equals the buffer's capacity. The actual buffering
 * and flushing live in the base class. This subclass adds the socket-typed accessor and an error
 * message that names both ends of the connection.
 */
package com.zalrizo.util.sockets;

import com.zalrizo.util.ByteChannelBufferedOutputStream;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class SocketChannelBufferedOutputStream extends ByteChannelBufferedOutputStream
{
  public SocketChannelBufferedOutputStream(SocketChannel channel) throws SocketException
  {
    this(channel, true);
  }

  public SocketChannelBufferedOutputStream(SocketChannel channel, boolean directBuffer) throws SocketException
  {
    // Example: with a send buffer of 65536 bytes, the buffer holds 65536 bytes and, through the
    // constructor at 217, the maximum is also 65536.
    this(channel, directBuffer, channel.socket().getSendBufferSize());
  }

  public SocketChannelBufferedOutputStream(SocketChannel channel, boolean directBuffer, int bufferSize) throws SocketException
  {
    this(channel, createBuffer(directBuffer, bufferSize));
  }

  public SocketChannelBufferedOutputStream(SocketChannel channel, boolean directBuffer, int bufferSize, int maximumBuffer) throws SocketException
  {
    this(channel, createBuffer(directBuffer, bufferSize), maximumBuffer);
  }

  public SocketChannelBufferedOutputStream(SocketChannel channel, ByteBuffer buffer) throws SocketException
  {
    this(channel, buffer, buffer.capacity());
  }

  public SocketChannelBufferedOutputStream(SocketChannel channel, ByteBuffer buffer, int maximumBuffer) throws SocketException
  {
    super(channel, buffer, maximumBuffer);
  }

  public SocketChannel getSocketChannel()
  {
    // The cast holds because every constructor passes a SocketChannel to the base class.
    return (SocketChannel) getChannel();
  }

  protected static ByteBuffer createBuffer(boolean directBuffer, int bufferSize)
  {
    // Unlike the input stream's buffer, this one is not flipped. It starts in write mode with
    // position 0 and limit equal to capacity.
    return directBuffer ? ByteBuffer.allocateDirect(bufferSize) : ByteBuffer.allocate(bufferSize);
  }

  /**
   * The exception is built and returned, not thrown, so the calling code decides whether to throw
   * it. The throws clause is there because reading the socket's send buffer size can raise
   * SocketException. The message gives the local and remote endpoints, the send buffer size, the
   * bytes asked to flush, the bytes held and the buffer capacity.
   */
  protected IOException createIOException(int sizeRequested, int sizeExpected) throws IOException
  {
    Socket socket = getSocketChannel().socket();

    return new IOException("["
        + socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort()
        + " to "
        + socket.getInetAddress().getHostAddress() + ":" + socket.getPort() + "] "
        + " socket's send buffer (" + socket.getSendBufferSize() + "B) is full in attempt to flush "
        + sizeRequested + " bytes from buffer with "
        + sizeExpected + " bytes and capacity of " + buffer_.capacity());
  }
}
