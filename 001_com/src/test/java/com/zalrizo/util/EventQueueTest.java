package com.zalrizo.util;

import org.junit.Test;

/**
 * Waiting for the posted events to be processed returns at once on a queue that does not run.
 */
public class EventQueueTest {

    /**
     * The timeout turns a wait that never returns into a failure instead of a hung build.
     */
    @Test(timeout = 10000)
    public void waitingOnAQueueThatIsNotRunningReturns() {
        EventQueue<Object> queue = new EventQueue<Object>("not started");
        queue.postEvent("event");
        queue.waitUntilAllUpdatesProcessed();
    }
}
