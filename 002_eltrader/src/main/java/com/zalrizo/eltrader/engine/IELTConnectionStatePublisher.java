package com.zalrizo.eltrader.engine;

/**
 * Interface that defines methods for a class responsible for publishing connection states
 * (like connected, logon sent, logged on, disconnected).
 */
public interface IELTConnectionStatePublisher
{
    /**
     * Do all work necessary to publish state changes.
     */
    void publish();

    /**
     * Enqueue task that should be executed after all direct subscribers have been updated.
     * @param task Task to be executed.
     */
    void runAfterDirectSubscribersUpdate(Runnable task);
}
