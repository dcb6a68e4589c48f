package com.zalrizo.util;

/**
 * Starts and stops the dispatching of an event queue.
 */
public interface IEventQueueController
{
    public void startDispatching();

    public void stopDispatching();
}
