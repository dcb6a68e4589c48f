package com.zalrizo.eventsrvc;

import com.zalrizo.eventsrvc.event.ESEventBase;

/**
 * This interface extends IESSubscriber to provide additional notifications to event listeners.
 */
public interface IESExtendedSubscriber extends IESSubscriber
{
    /**
     * Notifies the subscriber of a pending event before it is published to matching listeners.
     * @param eventToPublish the pending event
     * @throws ESException
     */
    public void updateListenerWithPendingEventOnSet(ESEventBase eventToPublish)
        throws ESException;
}
