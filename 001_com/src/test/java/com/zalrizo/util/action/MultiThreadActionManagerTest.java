package com.zalrizo.util.action;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Exclusive access pauses the manager's worker threads.
 */
public class MultiThreadActionManagerTest {

    @Test(timeout = 10000)
    public void exclusiveAccessAfterRestart() throws Exception {
        MultiThreadActionManager<TimeUnit> manager = new MultiThreadActionManager<TimeUnit>("mngr", 2, TimeUnit.class);
        // Exclusive mode must still work on the threads of the second start. The timeout fails the
        // test if it blocks.
        manager.start();
        manager.stop();
        manager.start();
        manager.enterExclusiveAccessMode();
        manager.leaveExclusiveAccessMode();
        manager.stop();
    }
}
