/*
 * Starts four threads that each time 100 ms sleeps for 5 seconds through one shared
 * ThreadLocalCallStats reporting every second, and waits on a latch until all four have finished.
 */
package com.zalrizo.util.diagnostics.stats;

import com.zalrizo.util.GlobalVariableRegistry;

import java.util.concurrent.CountDownLatch;

public class ThreadLocalCallStats_demo {

    private static ThreadLocalCallStats stats = new ThreadLocalCallStats("Test", 1);

    public static void main(String[] args) throws InterruptedException {
        // These names match the per-thread stats names; Thread4 gets no variable here, so this
        // code does not enable its stats.
        GlobalVariableRegistry.getInstance().setVariable("Thread1:Test", "true");
        GlobalVariableRegistry.getInstance().setVariable("Thread2:Test", "true");
        GlobalVariableRegistry.getInstance().setVariable("Thread3:Test", "true");

        // The count of 4 matches the four threads, each counting down once when its loop ends.
        final CountDownLatch latch =  new CountDownLatch(4);

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                while (System.currentTimeMillis() - startTime < 5000) {

                    stats.start();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    stats.end();
                }
                latch.countDown();
            }
        };
        new Thread(runnable, "Thread1").start();
        new Thread(runnable, "Thread2").start();
        new Thread(runnable, "Thread3").start();
        new Thread(runnable, "Thread4").start();
        latch.await();
    }
}
