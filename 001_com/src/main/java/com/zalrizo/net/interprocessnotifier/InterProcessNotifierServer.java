/*
 * Starts the server that notifier clients connect to, on a host and port from system properties,
 * by default all interfaces and port 64890.
 */
package com.zalrizo.net.interprocessnotifier;

import com.zalrizo.net.broadcaster.Broadcaster;

import java.io.IOException;

//----------------------------------------------------------------------------

public class InterProcessNotifierServer {
  public static final String IPN_SERVER_HOST = System.getProperty("interProcessNotifierServerHost", "0.0.0.0");
  public static final int IPN_PORT =  Integer.getInteger("interProcessNotifierPort", 64890);

  //--------------------------------------------------------------------------

  public static void startServer() throws IOException {
    // The Broadcaster is not kept, so startServer returns once it is constructed.
    new Broadcaster(IPN_SERVER_HOST, IPN_PORT);
  }
}
