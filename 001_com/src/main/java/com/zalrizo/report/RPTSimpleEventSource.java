/*
 * Basic event source that keeps listeners in an array replaced on each change. requestState sends
 * one RPTStateEvent straight to the given listener. addListener sends an RPTEventSourceStatusEvent
 * to all listeners, then sends the new listener its initial state. removeListener notifies the
 * removed listener and then the rest. Subclasses can override getEventSourceForEvents to change
 * the source set on events.
 */
package com.zalrizo.report;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;

public class RPTSimpleEventSource implements IRPTEventSource
{
    protected IRPTEventListener[] listeners_ = new IRPTEventListener[0];

    public synchronized void requestState(IRPTEventListener listener, IRPTStateQuery theQuery) throws RPTIllegalListenerException, RPTAccessException
    {
        // Delivered on the calling thread while holding this source's lock.
        listener.processEvent(new RPTStateEvent(getEventSourceForEvents(), theQuery));
    }

    public synchronized void addListener(IRPTEventListener listener, IRPTStateQuery query) throws RPTIllegalListenerException, RPTAccessException
    {
        if (listener == null)
        {
            throw new RPTIllegalListenerException();
        }
        IRPTEventListener[] theListeners_ = listeners_;
        // A duplicate add is ignored completely: no status event and no state is sent.
        if (UtilityFunctions.indexOfInArray(listener, theListeners_) < 0)
        {
            int length = theListeners_.length;
            IRPTEventListener[] tmp = new IRPTEventListener[length + 1];
            System.arraycopy(theListeners_, 0, tmp, 0, length);
            tmp[length] = listener;
            listeners_ = tmp;
            try
            {	// send RPTEventSourceStatusEvent before calling requestState
                // The array already holds the new listener, so it gets its own status event along
                // with everyone else.
                fireRPTEvent(new RPTEventSourceStatusEvent(getEventSourceForEvents(), listener, query));
                this.requestState(listener, query);
            }
            catch (RuntimeException e)
            {
                // Only runtime exceptions are caught here. The old array is restored so a failed
                // add leaves no listener behind, and the exception is then rethrown.
                listeners_ = theListeners_;
                GlobalSystem.getLogFacility().error().write(e);
                throw e;
            }
        }
    }

    public synchronized void removeListener(IRPTEventListener listener) throws RPTAccessException
    {
        if (listener == null)
        {
            // A null listener is rejected with IllegalArgumentException here, while addListener
            // uses RPTIllegalListenerException.
            throw new IllegalArgumentException("Listener cannot be null");
        }
        IRPTEventListener[] theListeners_ = listeners_;
        int index = UtilityFunctions.indexOfInArray(listener, theListeners_);
        if (index >= 0)
        {
            int length = theListeners_.length;
            IRPTEventListener[] tmp = new IRPTEventListener[length - 1];
            System.arraycopy(theListeners_, 0, tmp, 0, index);
            System.arraycopy(theListeners_, index + 1, tmp, index, length - index - 1);
            listeners_ = tmp;
            RPTEventSourceStatusEvent event = new RPTEventSourceStatusEvent(getEventSourceForEvents(), listener);
            // The removed listener is already out of the array, so it gets the event directly
            // once, and fireRPTEvent then reaches only the remaining listeners.
            listener.processEvent(event);
            fireRPTEvent(event);
        }

    }

    protected IRPTEventSource getEventSourceForEvents()
    {
        return this;
    }

    public void dispose() throws RPTAccessException
    {

    }

    public IRPTEventContext getEventContext()
    {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public boolean containsListener(IRPTEventListener listener)
    {
        return UtilityFunctions.indexOfInArray(listener, listeners_) >= 0;
    }

    public int getListenerCount()
    {
        return listeners_.length;
    }

    protected void fireRPTEvent(RPTEvent rptEvent)
    {
        // The loop reads a local copy of the array, so an add or remove during delivery does not
        // affect this pass.
        IRPTEventListener[] theListeners_ = listeners_;
        for (IRPTEventListener listener: theListeners_)
        {
            listener.processEvent(rptEvent);
        }
    }
    



}
