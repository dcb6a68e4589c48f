/*
 * Lets processes release each other's semaphores by name through a notification server. Each
 * process holds one static instance whose constructor connects a notification client to the server
 * port. registerSemaphore stores a local semaphore under a name, and acquireSemaphore blocks on
 * it. releaseSemaphoreRemotely sends the name as message text. When a message arrives, the
 * listener looks that text up in the map and releases one permit on a matching semaphore. A remote
 * release therefore has effect only in a process that registered that name.
 */
package com.zalrizo.net.interprocessnotifier;

import com.zalrizo.net.broadcaster.Client;
import com.zalrizo.net.broadcaster.ClientDispatchingThread;
import com.zalrizo.net.broadcaster.IChannel;
import com.zalrizo.net.broadcaster.IMessageListener;
import com.zalrizo.net.broadcaster.Message;
import com.zalrizo.util.GlobalSystem;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

//----------------------------------------------------------------------------

public class InterProcessNotifier {
  /**
   * Set by a system property, defaulting to the local machine.
   */
  private final static String CLIENT_HOST = System.getProperty("interProcessNotifierClientHost", "localhost");
  /**
   * Taken from the server class so both sides use the same port.
   */
  private final static int    SERVER_PORT = InterProcessNotifierServer.IPN_PORT;

  //----------------------------------------------------------------------------
  
  private static InterProcessNotifier getInstance() {
    return INSTANCE;
  }

  private InterProcessNotifier() {
    Client client = null;
    try {
      client = dispatchingThread.createNotificationClient(CLIENT_HOST, SERVER_PORT, new IMessageListener() {
        public void onMessage(Message message) {
          // The message text is the semaphore name; names not registered here are ignored.
          Semaphore semaphore = semaphores.get(message.getText());
          if (semaphore != null)
            semaphore.release();
        }

        public void onClosed(IChannel channel) {
          GlobalSystem.getLogFacility().warning().write("IPN: Registry is down");
        }
      });
    } catch (IOException e) {
      // A failed connect leaves client null, and every later sendReleaseMessage then only logs a
      // warning and drops the release.
      e.printStackTrace();
    }
    this.client = client;
  }

  //----------------------------------------------------------------------------

  private void register(String name, Semaphore semaphore) {
    GlobalSystem.getLogFacility().debug().write("InterProcessNotifier: Registered \"" + name + "\"");
    semaphores.put(name, semaphore);
  }

  private void sendReleaseMessage(String name) {
    if (client == null) {
      GlobalSystem.getLogFacility().warning().write("IPN: Registry is down");
      return;
    }
    try {
      // The name travels as the message text, which the receiving listener uses as its map key.
      client.sendMessage("", "", name);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  //----------------------------------------------------------------------------

  private void acquire(String name, int permits) throws InterruptedException {
    // An unregistered name returns at once without blocking, so a name must be registered before
    // acquire waits on it.
    Semaphore semaphore = semaphores.get(name);
    if (semaphore != null)
      semaphore.acquire(permits);
  }

  //----------------------------------------------------------------------------

  public static void registerSemaphore(String name, Semaphore semaphore) {
    getInstance().register(name, semaphore);
  }

  public static void acquireSemaphore(String name, int permits) throws InterruptedException {
    getInstance().acquire(name, permits);
  }

  public static void releaseSemaphoreRemotely(String name) {
    GlobalSystem.getLogFacility().debug().write("InterProcessNotifier: releaseSemaphoreRemotely - " + name);
    getInstance().sendReleaseMessage(name);
  }

  //----------------------------------------------------------------------------

  private final static InterProcessNotifier INSTANCE = new InterProcessNotifier();

  private final Client client;
  /**
   * Concurrent map because it is written by register and read from the message listener.
   */
  private final ConcurrentHashMap<String, Semaphore> semaphores = new ConcurrentHashMap<String, Semaphore>();
  /**
   * Instance initializers run before the constructor body, so this thread and the map already
   * exist when the constructor creates the client.
   */
  private final ClientDispatchingThread dispatchingThread = new ClientDispatchingThread();

}

//----------------------------------------------------------------------------
