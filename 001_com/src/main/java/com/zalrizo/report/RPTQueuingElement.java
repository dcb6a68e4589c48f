/*
 * Relays incoming report events to its listeners, either at once on the caller's thread or by
 * posting them to an EventQueue that later hands them back through dispatchEvent. Both paths end
 * in fireRPTEvent, which rewraps state events as group events before the superclass delivers them.
 * Direct delivery is the default.
 */
package com.zalrizo.report;

import com.zalrizo.util.EventQueue;
import com.zalrizo.util.IEventDispatcher;

public class RPTQueuingElement extends RPTDefaultEventSource implements IRPTElement, IEventDispatcher
{
    protected static final String QUEUING_ELEMENT_THREAD_NAME = "QueuingElementThread";

    private EventQueue eventQueue;
    private boolean notificationInCurrentThread = true;

    public RPTQueuingElement()
    {
        this(createDefaultEventQueue());
    }

    public RPTQueuingElement(EventQueue eventQueue) {

        if(eventQueue == null) {
            throw new IllegalArgumentException("Event queue cannot be null");
        }

        this.eventQueue = eventQueue;
        // Registering this element as the dispatcher makes queued events come back through
        // dispatchEvent.
        this.eventQueue.setEventDispatcher(this);
    }

    protected static EventQueue createDefaultEventQueue() {

        return new EventQueue(QUEUING_ELEMENT_THREAD_NAME);
    }

    public boolean isNotificationInCurrentThread()
    {
        return notificationInCurrentThread;
    }

    public IRPTElementStats getStatistics()
    {
        return null;
    }

    public IRPTElementSpec getSpec()
    {
        return null;
    }

    public boolean setSpec(IRPTElementSpec spec)
    {
        return false;
    }

    public void setNotificationInCurrentThread(boolean value)
    {
        notificationInCurrentThread = value;
    }

    public void stop()
    {
        eventQueue.stopDispatching();
    }

    public void processEvent(RPTEvent event)
    {
        if(isNotificationInCurrentThread())
        {
            fireRPTEvent(event);
        }
        else
        {
            eventQueue.startDispatching();
            // startDispatching is called before every post; an event whose data is marked volatile
            // is queued as a clone, while direct delivery passes the original.
            eventQueue.postEvent(event.isEventDataVolatile() ? (RPTEvent)event.clone() : event);
        }
    }

    protected EventQueue getEventQueue() {

        return eventQueue;
    }

    protected void fireRPTEvent(RPTEvent event)
    {
        if( event instanceof RPTStateEvent)
        {
            // A state event becomes a group event holding its events, source and volatile flag;
            // other events are forwarded unchanged.
            event = new RPTGroupEvent( event.getSource(), ((RPTStateEvent)event).getEvents(), event.isEventDataVolatile());
        }
        super.fireRPTEvent( event );
    }

    public void dispatchEvent(Object event)
    {
        RPTEvent rptEvent = (RPTEvent)event;
        fireRPTEvent(rptEvent);
    }

}
