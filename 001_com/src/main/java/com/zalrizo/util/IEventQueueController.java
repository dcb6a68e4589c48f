package com.zalrizo.util;

/**
 * Holds back and releases the dispatching of an event queue, and drops what it holds.
 */
public interface IEventQueueController
{
    /**
     * Paused events stay queued until resumeDispatching releases them or clear drops them.
     */
    public void pauseDispatching();

    public void resumeDispatching();

    /**
     * Drops the events not yet dispatched.
     */
    public void clear();
}
