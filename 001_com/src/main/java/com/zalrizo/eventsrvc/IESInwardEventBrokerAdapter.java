package com.zalrizo.eventsrvc;

/**
 * Defines the interface for inward event broker adapters which bridge an external event broker with the local
 * event broker instance.  This allows for events published on remote event brokers to be received on the local
 * event broker.
 */
public interface IESInwardEventBrokerAdapter
{
    /**
     * Tells the adapter to disconnect from the remote event broker.
     */
    public void disconnect();
}
