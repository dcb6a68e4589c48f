/*
 * Announces the local host name to the accepting side before handing a connection to a delegate
 * handler. For TCP connections onConnection writes a header of HEADER_MAGIC, the name's character
 * count and the name as big-endian UTF-16, which TCPAcceptorHandler reads and checks; other
 * connections go straight to the delegate. The remaining handler methods forward unchanged.
 */
package com.zalrizo.util.remotedesktop.sockets;

import com.zalrizo.protocol.IConnection;
import com.zalrizo.protocol.IConnectionHandler;
import com.zalrizo.protocol.sockets.ITCPConnection;
import com.zalrizo.protocol.sockets.nio.INIOConnection;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.WritableByteChannel;

/**
 * Sends extra information to the acceptor side.
 * 
 */
public class TCPConnectorHandler implements IConnectionHandler {
  
  /**
   * Header magic value that marks client host name.
   */
  public static final short HEADER_MAGIC = 21060;

  /**
   * The delegate handler.
   */
  private final IConnectionHandler delegate;

  /**
   * Constructor.
   */
  public TCPConnectorHandler(IConnectionHandler delegate) {
    this.delegate = delegate;
  }

  /*
   *  (non-Javadoc)
   * @see com.zalrizo.protocol.IConnectionHandler#onConnection(com.zalrizo.protocol.IConnection)
   */
  @Override
  public void onConnection(IConnection connection) throws Exception {
    // The header is sent before delegating so it is the first data on the stream, ahead of
    // anything the delegate writes.
    if (connection instanceof ITCPConnection) {
      String hostName = InetAddress.getLocalHost().getHostName();
      sendHostName((ITCPConnection)connection, hostName);
    }
    
    delegate.onConnection(connection);
  }

  /*
   *  (non-Javadoc)
   * @see com.zalrizo.protocol.IConnectionHandler#onReadyForConnection()
   */
  @Override
  public void onReadyForConnection() {
    delegate.onReadyForConnection();
  }

  /*
   *  (non-Javadoc)
   * @see com.zalrizo.protocol.IConnectionHandler#isOpen()
   */
  @Override
  public boolean isOpen() {
    return delegate.isOpen();
  }

  /*
   *  (non-Javadoc)
   * @see com.zalrizo.protocol.IConnectionHandler#close()
   */
  @Override
  public void close() {
    delegate.close();
  }

  /**
   * Sends TCP packet with host name of client.
   */
  private static void sendHostName(ITCPConnection connection, String hostName) throws IOException {
    // Two bytes of magic, two of count and two per char: "pc1" needs 4 + 3 * 2 = 10 bytes.
    byte[] buffer = new byte[4 + hostName.length() * 2]; 
    ByteBuffer byteBuffer = ByteBuffer.wrap(buffer).order(ByteOrder.BIG_ENDIAN);
    byteBuffer.putShort(HEADER_MAGIC);
    byteBuffer.putShort((short)hostName.length());
    // The char view shares the array and inherits big-endian order, writing from offset 4 without
    // moving this buffer's position.
    byteBuffer.asCharBuffer().append(hostName);
    // putShort left the position at 4; resetting it makes channel.write send from the magic value
    // rather than only the name.
    byteBuffer.position(0);
    
    if (connection instanceof INIOConnection) {
      WritableByteChannel channel = ((INIOConnection)connection).getChannel();
      channel.write(byteBuffer);
    }
    else {
      // The stream path writes the backing array whole, so it does not depend on the buffer's
      // position.
      OutputStream outputStream = connection.getSocket().getOutputStream();
      outputStream.write(buffer);
    }
  }

}
