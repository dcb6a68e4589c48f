package com.zalrizo.util.thread;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A zero timeout on a blocked object returns TIMEOUT at once instead of waiting without limit.
 */
public class SemaphoreTest {

    @Test(timeout = 10000)
    public void zeroTimeoutReturnsAtOnce() {
        // Each object is blocked from the start, so 0 must mean no wait rather than an endless
        // one. The test timeout catches an endless wait.
        assertEquals(IBlockable.TIMEOUT, new Semaphore(1, 1).waitForSingleObject(0));
        assertEquals(IBlockable.TIMEOUT, new Anticipant(1).waitForSingleObject(0));
    }
}
