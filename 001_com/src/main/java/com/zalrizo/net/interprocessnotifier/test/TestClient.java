package com.zalrizo.net.interprocessnotifier.test;

import com.zalrizo.net.interprocessnotifier.InterProcessNotifier;

public class TestClient {

  public static void main(String[] args) throws InterruptedException {
    for( int i = 0; i < 10; i++) {
      // Sends ten releases, half a second apart, to whichever processes registered "n1".
      InterProcessNotifier.releaseSemaphoreRemotely("n1");
      Thread.sleep(500);
    }
    // The final message lets the server's main thread finish.
    InterProcessNotifier.releaseSemaphoreRemotely("I'm done");
  }
}
