/*
 * Guards incoming connections before passing them to a delegate handler. onConnection accepts only
 * TCP connections whose remote address matches RemoteDesktopServices.getClientAddress() and which
 * first send a host-name header matching RemoteDesktopServices.getClientName(), ignoring case. The
 * header is the one written by TCPConnectorHandler: a two-byte magic value, a two-byte character
 * count, then that many big-endian UTF-16 characters. Any failed check closes the connection and
 * rethrows; the other handler methods forward to the delegate unchanged.
 */
package com.zalrizo.util.remotedesktop.sockets;

import com.zalrizo.protocol.IConnection;
import com.zalrizo.protocol.IConnectionHandler;
import com.zalrizo.protocol.sockets.ITCPConnection;
import com.zalrizo.protocol.sockets.nio.INIOConnection;
import com.zalrizo.util.remotedesktop.RemoteDesktopServices;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;

/**
 * Checks the connection before delegation.
 * 
 */
public class TCPAcceptorHandler implements IConnectionHandler {

  /**
   * The delegate handler.
   */
  private final IConnectionHandler delegate;

  /**
   * Constructor.
   */
  public TCPAcceptorHandler(IConnectionHandler delegate) {
    // Every handler call is forwarded to this delegate, which gets a connection only after its
    // header bytes have been consumed.
    this.delegate = delegate;
  }

  /*
   *  (non-Javadoc)
   * @see com.zalrizo.protocol.IConnectionHandler#onConnection(com.zalrizo.protocol.IConnection)
   */
  @Override
  public void onConnection(IConnection connection) throws Exception {
   
    // The checks run before delegation so the delegate never sees a rejected connection, and
    // because they consume the header, the delegate's reads start at the data after it.
    try {
      checkConnection(connection);
    }
    catch (Throwable exception) {
      // Closed on any throwable, including runtime errors from the reads, so a rejected socket is
      // not left open; the original exception is then rethrown as it was.
      connection.close();
      
      throw exception;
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
   * Ensures that connection is allowed.
   * 
   * @throws Exception if connection is not allowed.
   */
  private static void checkConnection(IConnection connection) throws Exception {
    // The address and header checks need the underlying socket, so connections without one are
    // rejected outright.
    if (!(connection instanceof ITCPConnection)) {
      throw new ClientNotAllowedException("Only TCP connections are allowed.");
    }
    
    ITCPConnection tcpConnection = (ITCPConnection)connection;
    // The address is checked first, before any bytes are read, so a client from the wrong address
    // is refused without waiting for its header.
    checkClientAddress(tcpConnection, RemoteDesktopServices.getClientAddress());
    checkClientHostName(tcpConnection, RemoteDesktopServices.getClientName());
  }

  /**
   * Ensures that client address is the same as expected.
   */
  private static void checkClientAddress(ITCPConnection connection, InetAddress expectedAddress) throws Exception {
    InetAddress receivedAddress = connection.getSocket().getInetAddress();
    
    if (!expectedAddress.getHostAddress().equals(receivedAddress.getHostAddress())) {
      throw new ClientNotAllowedException(
          "Connection from address " + receivedAddress +
          " is not allowed (" + expectedAddress + " expected).");
    }
  }

  /**
   * Ensures that client host name is the same as expected.
   */
  private static void checkClientHostName(ITCPConnection connection, String expectedHostName) throws Exception {
    InetAddress address = connection.getSocket().getInetAddress();
    String receivedHostName = "";
    try {
      // The first four bytes are the magic value and then the character count, both big-endian
      // shorts read in that order.
      ByteBuffer buffer = readBuffer(connection, 4);
      if (TCPConnectorHandler.HEADER_MAGIC != buffer.getShort()) {
        throw new ProtocolException("Unable to get client host name from address " + address + ".");
      }
      
      // The count is in chars of two bytes each: a count of 3 reads 6 bytes, which the char view
      // decodes as a three-character name such as "pc1".
      buffer = readBuffer(connection, buffer.getShort() * 2);
      receivedHostName = buffer.asCharBuffer().toString();
    }
    catch (IOException exception) {
      // End of stream, other read failures and a wrong magic value (ProtocolException is an
      // IOException) all become a rejection that keeps the cause.
      throw new ClientNotAllowedException("Connection from address " + address + " rejected.", exception);
    }
    
    // Both sides are lowercased, so "PC1" and "pc1" are accepted as the same host.
    if (!expectedHostName.toLowerCase().equals(receivedHostName.toLowerCase())) {
      throw new ClientNotAllowedException(
          "Client host " + receivedHostName + " from address " + address + 
          " is not allowed" +
          " (" + expectedHostName + " expected).");
    }
  }

  /**
   * Reads specified bytes from connection.
   */
  private static ByteBuffer readBuffer(ITCPConnection connection, int length) throws IOException {
    byte[] bytes = new byte[length];
    ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
    if (connection instanceof INIOConnection) {
      SocketChannel channel = ((INIOConnection)connection).getChannel();
      // Loops because one read may return fewer bytes than requested; a negative count means the
      // peer closed before the full length arrived.
      while (buffer.remaining() > 0) {
        if (channel.read(buffer) < 0) {
          throw new EOFException("Unexpected end of data.");
        }
      }
      
      // channel.read advanced the position to the end; rewinding lets callers read from the first
      // byte. The stream branch fills the array directly, so its position stays at zero.
      buffer.rewind();
    }
    else {
      InputStream inputStream = connection.getInputStream();
      int current = 0;
      while (current < bytes.length) {
        int readed = inputStream.read(bytes, current, bytes.length - current);
        if (readed < 0) {
          throw new EOFException("Unexpected end of data.");
        }
        
        current += readed;
      }
    }
    
    return buffer;
  }

}
