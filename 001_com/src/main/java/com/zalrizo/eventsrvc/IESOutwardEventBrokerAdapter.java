package com.zalrizo.eventsrvc;

import com.zalrizo.eventsrvc.event.ESAdvertiseEvent;

/**
 * Defines the interface for outward event broker adapters which bridge an external event broker with the local
 * event broker instance.  This allows for events published on the local event broker to be received on
 * remote event brokers.
 */
public interface IESOutwardEventBrokerAdapter
{
    /**
     * Gives the adapter an updated topic advertisement table, so it can be able to decide which topics
     * it needs to be listening too.
     * @param adTable containing the some or all of the topic advertisements registered on the primary event broker
     */
    public ESAdvertiseEvent[] updateAdvertisements(ESAdvertiseEvent[] adTable);

    /**
     * Instructs the adapter to relay the passed event toward its next destination.
     * @param event to be relayed out over to a remote event service node
     */
    public void dispatchEvent(Object event);

    /**
     * Instructs the adapter to disconnect from its remote event broker.
     */
    public void disconnect();
}
