package com.zalrizo.eventsrvc;

import com.zalrizo.eventsrvc.event.ESEventBase;

/**
 * Defines the interface for publishers generating topic events, which provides additional information
 * about the publisher associated with an event.
 */
public interface IESPublisher
{
    /**
     * Publishes the passed event to the subscribers of its associated topic.
     * @param evt to be published
     */
    public void notify(ESEventBase evt);


    /**
     * Returns the unique identifier for this publisher.
     * @return unique identifier for the publisher.
     */
    public int getPublisherId();
}
