package com.zalrizo.net.interprocessnotifier.test;

import com.zalrizo.net.interprocessnotifier.InterProcessNotifier;
import com.zalrizo.net.interprocessnotifier.InterProcessNotifierServer;

import java.io.IOException;
import java.util.concurrent.Semaphore;

public class TestServer {

  public static void main(String[] args) throws IOException, InterruptedException {
    InterProcessNotifierServer.startServer();
    // Zero initial permits make each acquire below block until enough remote releases arrive.
    InterProcessNotifier.registerSemaphore("n1", new Semaphore(0));
    InterProcessNotifier.registerSemaphore("I'm done", new Semaphore(0));

    new Thread(new Runnable() {
      public void run() {
        try {
          System.out.println("n1 waiting thread is stopped for 3 notifications...");
          // Needs three remote releases; with TestClient's pacing, that is about 1.5 seconds in.
          InterProcessNotifier.acquireSemaphore("n1", 3);
          System.out.println("Got n1 notification!!! - 1");
          System.out.println();

          System.out.println("n1 waiting thread is stopped for 1 notification...");
          // Needs a fourth release, so four of the client's ten "n1" releases are consumed in all.
          InterProcessNotifier.acquireSemaphore("n1", 1);
          System.out.println("Got n1 notification!!! - 2");
          System.out.println();

        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        System.out.println("n1 waiting thread is over");
        System.out.println();
      }
    }).start();

    System.out.println("main: waiting for \"I'm done\" notification...");
    // main is released by the client's final message.
    InterProcessNotifier.acquireSemaphore("I'm done", 1);
    System.out.println("main: Got \"I'm done\", exiting...");
    System.out.println();
  }
}
