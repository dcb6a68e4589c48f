package com.zalrizo.report;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is a wrapper for array of event listeners. It redirects all events coming from its
 * event source to each registered listener. It is an event listener itself and thus can be
 * registered as an event listener with an event source.
 */

public class RPTPipeEventSource implements IRPTEventListener, IRPTEventSource
{
    /**
     * Holds IRPTEventListener objects; events are delivered in registration order.
     */
    private List listeners;

    private IRPTEventSource stateSource;

    /**
     * Constructor
     *
     * @param listeners listeners to redirect to.
     */

    public RPTPipeEventSource(IRPTEventListener [] listeners)
    {
        if(listeners == null)
        {
            throw new NullPointerException();
        }
        // Entries are copied, so later changes to the caller's array do not affect delivery. A
        // null entry is rejected with its index.
        this.listeners = new ArrayList(listeners.length);
        for(int i = 0; i < listeners.length; i++)
        {
            if(listeners[i] == null)
            {
                throw new NullPointerException("Listener #" + i + " is null.");
            }
            this.listeners.add(listeners[i]);
        }
    }

    /**
      * Redirects all events to attached listeners.
      *
      * @param event RPT event.
      */

    public void processEvent(RPTEvent event)
    {
        if(event instanceof RPTStateEvent)
        {
            // The source of the latest state event becomes the target for later state requests. It
            // must implement IRPTEventSource, otherwise the cast fails.
            stateSource = (IRPTEventSource)event.getSource();
        }
        fireRPTEvent(event);
    }

    /**
     * Redirects event to each listener.
     */
    protected void fireRPTEvent(RPTEvent event)
    {
        // The size is read once, so listeners added during delivery do not receive the current
        // event.
        int listenerCount = listeners.size();
        for(int i =0 ; i < listenerCount; i++)
        {
            ((IRPTEventListener)listeners.get(i)).processEvent(event);
        }
    }

    public void requestState(IRPTEventListener listener, IRPTStateQuery query) throws RPTAccessException, RPTIllegalListenerException
    {
        // Requests made before any state event has arrived are dropped silently.
        if(stateSource != null)
        {
            stateSource.requestState(listener, query);
        }
    }

    public void addListener(IRPTEventListener listener, IRPTStateQuery stateQuery) throws RPTAccessException, RPTIllegalListenerException
    {
        if(listener == null)
        {
            throw new NullPointerException();
        }
        listeners.add(listener);
        if(stateSource != null)
        {
            // A new listener asks for state at once only if a state source is already known.
            stateSource.requestState(listener, stateQuery);
        }
    }

    public void removeListener(IRPTEventListener listener) throws RPTAccessException
    {
        listeners.remove(listener);
    }

    public IRPTEventContext getEventContext()
    {
        return stateSource != null ? stateSource.getEventContext() : null;
    }
}
