/*
 * Submits three tasks of 50 ms each to a one-worker ThreadPool. Tasks submitted while the worker
 * is busy must be held and run later, so all three count the latch down within five seconds.
 */
package com.zalrizo.util.thread.pool;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Tasks queued while the only worker is busy run once it finishes.
 */
public class ThreadPoolTest {

    @Test
    public void singleWorkerRunsAllQueuedTasks() throws Exception {
        ThreadPool pool = new ThreadPool("ThreadPoolTest", 1, 1, 1, 60000L);
        final CountDownLatch done = new CountDownLatch(3);
        for (int i = 0; i < 3; i++) {
            pool.runTask(new ITask() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        // An interrupted task returns without counting down, which makes the await
                        // fail.
                        return;
                    }
                    done.countDown();
                }
            });
        }
        try {
            assertTrue(done.await(5, TimeUnit.SECONDS));
        } finally {
            // shutDown sits in finally, so the pool's worker is stopped even when the assertion
            // fails.
            pool.shutDown();
        }
    }
}
