package com.zalrizo.util;

/**
 * Queue that dispatches the events posted to it.
 */
public interface IEventQueue<T>
{
    public void postEvent(T event);
}
