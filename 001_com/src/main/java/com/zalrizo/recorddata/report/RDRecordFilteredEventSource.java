/*
 * Wraps an RPTSimpleEventSource so that callers receive its events only after they pass through a
 * flow-converter element built from the query given at construction. For each caller listener, an
 * internal Listener is subscribed to the wrapped source with the complete-state query. That
 * Listener re-targets every event to the converter element and hands it over, while the caller
 * listener itself is registered on the converter element. The identity map ties each caller
 * listener to its internal Listener so both can be detached together. Context, listener count,
 * disposal and event-source lookups all delegate to the wrapped source.
 */
package com.zalrizo.recorddata.report;

import com.zalrizo.report.IRPTCustomProcessingStateQuery;
import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTEventSource;
import com.zalrizo.report.IRPTStateExtractorHelper;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTCompleteStateQuery;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.RPTSimpleEventSource;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

public class RDRecordFilteredEventSource extends RPTSimpleEventSource implements IRPTStateExtractorHelper
{
    private final RPTSimpleEventSource eventSource; 
    private final IRPTElement flowConverterElement;
    
    /**
     * Keys are compared by reference, so two distinct listeners that are equal by equals() still
     * get separate entries; the synchronized wrapper lets containsListener read without the
     * method-level lock.
     */
    private Map<IRPTEventListener, IRPTEventListener> listenerMap = Collections.synchronizedMap(new IdentityHashMap<IRPTEventListener, IRPTEventListener>());
    
    /**
     * Constructor
     * 
     * @param eventSource report event source
     * @param query to filter event.
     * @throws RPTIllegalListenerException
     */
    public RDRecordFilteredEventSource(RPTSimpleEventSource eventSource, IRPTStateQuery query) throws RPTIllegalListenerException
    {
        this.eventSource = eventSource;
        
        if (query instanceof IRPTCustomProcessingStateQuery) {
            // The converter element is built only for custom-processing queries and receives this
            // wrapper, which implements IRPTStateExtractorHelper.
            flowConverterElement = ((IRPTCustomProcessingStateQuery) query).createFlowConverterElement(this);
        }
        else {
            // The field is final, so it must be assigned on this branch too.
            flowConverterElement = null;
        }
    }
    
    public synchronized void requestState(IRPTEventListener listener, IRPTStateQuery query) throws RPTIllegalListenerException, RPTAccessException
    {
        // Complete state is requested from the wrapped source, and each resulting event reaches
        // the converter element through a fresh internal Listener; the caller's query is not
        // forwarded.
        eventSource.requestState(new Listener(), RPTCompleteStateQuery.getDefaultInstance());
    }
    
    public synchronized void addListener(IRPTEventListener listener, IRPTStateQuery query) throws RPTIllegalListenerException, RPTAccessException
    {
        Listener listener1 = new Listener();
        // The mapping is stored before anything is subscribed, so removeListener can find the
        // internal Listener once it is live.
        listenerMap.put(listener, listener1);
        flowConverterElement.addListener(listener, null);
        // Subscribing to the wrapped source is the last step, so events start flowing only after
        // the caller is attached to the converter element.
        eventSource.addListener(listener1, RPTCompleteStateQuery.getDefaultInstance());
    }
    
    public synchronized void removeListener(IRPTEventListener listener) throws RPTAccessException
    {
        // The internal Listener returned here is the object that was registered on the wrapped
        // source, so it is what has to be removed there.
        IRPTEventListener listener1 = listenerMap.remove(listener);
        flowConverterElement.removeListener(listener);
        eventSource.removeListener(listener1);
    }
    
    protected IRPTEventSource getEventSourceForEvents()
    {
        return eventSource;
    }
    
    public IRPTEventContext getEventContext()
    {
        return eventSource.getEventContext();
    }
    
    public boolean containsListener(IRPTEventListener listener)
    {
        return listenerMap.containsKey(listener);
    }
    
    public int getListenerCount()
    {
        // This is the wrapped source's count, not the size of listenerMap.
        return eventSource.getListenerCount();
    }
    
    protected void fireRPTEvent(RPTEvent event)
    {
        // Events are never fired from this wrapper; they enter through the internal Listener
        // instead.
        throw new UnsupportedOperationException();
    }
    
    public void dispose() throws RPTAccessException
    {
        eventSource.dispose();
    }
    
    /* (non-Javadoc)
     * @see com.zalrizo.report.IRPTStateExtractorHelper#getEventSource()
     */
    public IRPTEventSource getEventSource()
    {
        return eventSource;
    }
    
    /**
     * 
     * Record listener
     *
     */
    private class Listener implements IRPTEventListener
    {
        /**
         * Listener
         */
        public Listener() {}
        
        /* (non-Javadoc)
         * @see com.zalrizo.report.IRPTEventListener#processEvent(com.zalrizo.report.RPTEvent)
         */
        public void processEvent(RPTEvent event)
        {
            // The source is set before processing, so the converter element sees itself as the
            // event's origin.
            event.setSource(flowConverterElement);
            flowConverterElement.processEvent(event);
        }
    }
}
