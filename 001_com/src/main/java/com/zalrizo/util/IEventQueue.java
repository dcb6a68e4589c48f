package com.zalrizo.util;

/**
 * Queue that dispatches the events posted to it on a thread of its own.
 */
public interface IEventQueue<T>
{
    /**
     * Handlers run on the queue's own thread, not the poster's thread.
     */
    public void postEvent(T event);

    public void startDispatching();

    public void stopDispatching();
}
