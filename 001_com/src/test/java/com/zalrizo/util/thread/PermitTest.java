package com.zalrizo.util.thread;

import org.junit.Test;

/**
 * An acquire interrupted before it takes the permit leaves the permit free for the next acquire.
 */
public class PermitTest {

    @Test(timeout = 10000)
    public void interruptedAcquireLeavesPermitFree() {
        Permit permit = new Permit();
        // The flag is set in advance, so acquire sees the interruption at once.
        Thread.currentThread().interrupt();
        try {
            permit.acquire();
        } catch (RuntimeException expected) {
            // the interruption ends the acquire without the permit
        }
        // Clears the flag so the next acquire can wait normally. It succeeds only if the permit
        // was left free.
        Thread.interrupted();
        permit.acquire();
        permit.release();
    }
}
