/*
 * Runs a MultiBinEventThread over a DefaultMultiBinManager with a dispatcher that sleeps 200 ms.
 * Two latches let the test call stopDispatching exactly while one event is being dispatched, then
 * see whether that dispatch finished before the call returned.
 */
package com.zalrizo.util.multibin;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.CountDownLatch;

import com.zalrizo.util.IEventDispatcher;

import org.junit.Test;

/**
 * Stopping with a wait lets the event being dispatched finish, and returns once the dispatch
 * thread has ended.
 */
public class MultiBinEventThreadTest {

    @Test(timeout = 10000)
    public void stopWaitsForTheEventBeingDispatched() throws Exception {
        final CountDownLatch dispatching = new CountDownLatch(1);
        final CountDownLatch dispatched = new CountDownLatch(1);
        DefaultMultiBinManager<Object, String> bins = new DefaultMultiBinManager<Object, String>();
        bins.initialize(null, null);
        MultiBinEventThread<String> thread = new MultiBinEventThread<String>(new IEventDispatcher<String>() {
            public void dispatchEvent(String event) {
                dispatching.countDown();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
                dispatched.countDown();
            }
        }, "stop test", bins);
        // As a daemon, a thread that fails to stop cannot keep the JVM running after the test.
        thread.setDaemon(true);
        thread.startDispatching();
        thread.postEvent("event");
        // Blocks until the dispatch has begun, so the stop below falls inside the 200 ms sleep.
        dispatching.await();
        thread.stopDispatching(0);
        // If the stop returned before the dispatch ended, this latch would still be at 1.
        assertEquals(0, dispatched.getCount());
    }
}
