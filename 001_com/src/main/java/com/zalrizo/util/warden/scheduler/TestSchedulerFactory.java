/*
 * Supplies a new hand-driven test scheduler starting at time zero.
 */
package com.zalrizo.util.warden.scheduler;

public class TestSchedulerFactory implements ISchedulerFactory {

    public TestScheduler newInstance() {
        return new TestScheduler(0L);
    }
}
