/*
 * Starts two daemon threads that block in waitForSingleObject on an Anticipant built with a count
 * of one. It waits until both are parked, releases once, and expects each call to return SUCCESS.
 */
package com.zalrizo.util.thread;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The last release opens the latch for every thread waiting on it.
 */
public class AnticipantTest {

    @Test(timeout = 10000)
    public void lastReleaseWakesAllWaiters() throws Exception {
        final Anticipant latch = new Anticipant(1);
        final int[] results = {-1, -1};
        Thread[] waiters = new Thread[2];
        for (int i = 0; i < 2; i++) {
            final int n = i;
            waiters[i] = new Thread(() -> results[n] = latch.waitForSingleObject());
            waiters[i].setDaemon(true);
            waiters[i].start();
        }
        // Releasing before both threads block would not test waking waiters, so their state is
        // polled first.
        while (waiters[0].getState() != Thread.State.WAITING || waiters[1].getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        latch.releaseAnticipant();
        for (Thread waiter : waiters) {
            waiter.join(2000);
        }
        assertEquals(IBlockable.SUCCESS, results[0]);
        assertEquals(IBlockable.SUCCESS, results[1]);
    }
}
