/*
 * Scheduling contract over its own clock. An action runs at an absolute deadline measured by
 * time(), can be cancelled through the returned task, and the scheduler can be closed.
 */
package com.zalrizo.util.warden.scheduler;

public interface IScheduler {

    long time();

    /**
     * @param deadline as {@link #time()}
     */
    ITask schedule(Runnable action, long deadline);

    void close();

    interface ITask {
        void abolish();
    }

}
