package com.zalrizo.util.remotedesktop.sockets;

import java.io.IOException;

/**
 * Indicates that the client is not allowed to connect.
 * 
 */
public class ClientNotAllowedException extends IOException {

  /**
   * Serialization identifier.
   */
  private static final long serialVersionUID = -5750913426598966235L;

  /**
   * Constructor.
   */
  public ClientNotAllowedException(String message) {
    // Thrown by the acceptor handler before delegation; the connection is already closed when
    // callers see it.
    super(message);
  }

  /**
   * Constructor.
   */
  public ClientNotAllowedException(String message, Throwable cause) {
    super(message, cause);
  }
 
}
