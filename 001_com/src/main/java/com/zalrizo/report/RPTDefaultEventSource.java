package com.zalrizo.report;

import com.zalrizo.util.IDebugStringProvider;
import com.zalrizo.util.INamed;
import com.zalrizo.util.map.OrderedMap;

import java.util.Iterator;
import java.util.Map;

/**
 * Default implementation of the IRPTEventSource interface.
 * <p/>
 * Listeners are grouped by their queries; each query (or the absence of one)
 * gets its own simple event source.
 */
public class RPTDefaultEventSource implements IRPTEventSource, IRPTListenerInfoProvider {

    /**
     * A query key substitute for null query.
     */
    protected static final IRPTStateQuery NULL_QUERY_KEY = new RPTAbstractStateQuery(true) {
        // The query is a fixed placeholder so null queries can be stored as a map key; its
        // constructor argument is passed through to the abstract query unchanged.
        private static final long serialVersionUID = 1L;

        /**
         * @see Object#toString()
         */
        public String toString() {
            // Shown in listener dumps for listeners registered without a query.
            return "(none)";
        }

    };

    /**
     * Ordered map with simple event sources for different queries.
     */
    protected OrderedMap<IRPTStateQuery, RPTSimpleEventSource> querySources_ = new OrderedMap<IRPTStateQuery, RPTSimpleEventSource>();

    /**
     * State extractor helper, used to extract state from this report element.
     */
    private IRPTStateExtractorHelper extractorHelper = createExtractorHelper();

    /**
     * Pre-processing listener. If while delivering an event reference to this
     * listener is not null, this listener will receive this event first,
     * that is, before delivering the event to the query sources.
     */
    private IRPTEventListener preprocessingListener = null;

    /**
     * Total number of listeners. Can be changed concurrently without
     * synchronization.
     */
    private volatile int listenerCount = 0;

    /**
     * Unlike the preprocessing listener, this one accumulates: each add wraps the previous value
     * in a compound listener.
     */
    private IRPTEventListener postprocessingListener = null;

    /**
     * Event source for one query key. When the query supplies a flow converter element, non-system
     * events are routed through that element and come back out via its listener.
     */
    public class QueryEventSource extends RPTSimpleEventSource {

        private IRPTElement flowConverterElement;

        private IRPTEventListener flowConverterListener;

        public QueryEventSource(IRPTStateQuery query)
                throws RPTIllegalListenerException, RPTAccessException {
            // Only custom processing queries may supply a converter element; every other query
            // gets plain pass-through delivery.
            flowConverterElement = query instanceof IRPTCustomProcessingStateQuery ? ((IRPTCustomProcessingStateQuery) query)
                    .createFlowConverterElement(RPTDefaultEventSource.this.getExtractorHelper())
                    : null;
            if (flowConverterElement != null) {
                // The element is sent a status event with code 0 before the converter listener is
                // attached; dispose sends the same event with code 1 after detaching it.
                flowConverterElement.processEvent(new RPTEventSourceStatusEvent(
                        getEventSourceForEvents(), flowConverterElement, null, RPTEventSourceStatusEvent.ACTION_LISTENER_ADDED));
                flowConverterListener = createFlowConverterListener();
                flowConverterElement.addListener(flowConverterListener, null);
            }
        }

        /**
         * @see com.zalrizo.report.RPTSimpleEventSource#dispose()
         */
        public void dispose() throws RPTAccessException {
            // Nothing to release for sources created without a converter element.
            if (flowConverterElement != null) {
                flowConverterElement.removeListener(flowConverterListener);
                flowConverterElement.processEvent(new RPTEventSourceStatusEvent(
                        getEventSourceForEvents(), flowConverterElement, null, RPTEventSourceStatusEvent.ACTION_LISTENER_REMOVED));
                // Clearing the fields makes a second dispose a no-op and makes later events take
                // the direct delivery path.
                flowConverterElement = null;
                flowConverterListener = null;
            }
        }

        protected IRPTEventListener createFlowConverterListener() {
            return new IRPTEventListener() {

                /**
                 * @see com.zalrizo.report.IRPTEventListener#processEvent(com.zalrizo.report.RPTEvent)
                 */
                public void processEvent(RPTEvent event) {
                    // This calls the superclass delivery directly, bypassing the override below,
                    // so converted events are not fed back into the converter.
                    QueryEventSource.super.fireRPTEvent(event);
                }

            };
        }

        /**
         * @see com.zalrizo.report.RPTSimpleEventSource#getEventSourceForEvents()
         */
        protected IRPTEventSource getEventSourceForEvents() {
            // Listeners see the outer source, not this per-query source, as the event's origin.
            return RPTDefaultEventSource.this;
        }

        /**
         * @see com.zalrizo.report.IRPTEventSource#getEventContext()
         */
        public IRPTEventContext getEventContext() {
            return flowConverterElement != null ? flowConverterElement.getEventContext() : null;
        }

        /**
         * @see com.zalrizo.report.RPTSimpleEventSource#requestState(com.zalrizo.report.IRPTEventListener,
         *      com.zalrizo.report.IRPTStateQuery)
         */
        public synchronized void requestState(IRPTEventListener listener,
                IRPTStateQuery query) throws RPTIllegalListenerException, RPTAccessException {
            // State requests always go to the outer source, which is the one that knows how to
            // answer each query type.
            RPTDefaultEventSource.this.requestState(listener, query);
        }

        protected void fireRPTEvent(RPTEvent event) {
            if (flowConverterElement != null) {
                // System events skip the converter so status and control events reach listeners
                // unchanged.
                if (RPTEvent.isSystemEvent(event)) {
                    super.fireRPTEvent(event);
                }
                else {
                    flowConverterElement.processEvent(event);
                }
            }
            else {
                super.fireRPTEvent(event);
            }
        }

    }

    /**
     * @see com.zalrizo.report.IRPTListenerInfoProvider#getListenersInfo()
     */
    public String getListenersInfo() {
        StringBuilder sb = new StringBuilder();
        // Only the map reference is read here, without locking; writers replace the map rather
        // than mutating it.
        for (Iterator i = querySources_.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            IRPTStateQuery query = (IRPTStateQuery) entry.getKey();
            sb.append("Query: ");
            String queryString = (query instanceof IDebugStringProvider) ? ((IDebugStringProvider) query)
                    .toString(2)
                    : String.valueOf(query);
            sb.append(queryString);
            sb.append('\n');
            RPTSimpleEventSource source = (RPTSimpleEventSource) entry.getValue();
            sb.append("Listeners:\n");
            // This reads the inner source's listener collection directly.
            for (Iterator j = java.util.Arrays.asList(source.listeners_).iterator(); j.hasNext();) {
                IRPTEventListener listener = (IRPTEventListener) j.next();
                sb.append('\t');
                String listenerName = (listener instanceof INamed) ? ((INamed) listener).getName()
                        : String.valueOf(listener);
                sb.append(listenerName);
                sb.append('\n');
            }

        }

        return sb.toString();
    }

    /**
     * @see IRPTEventSource#requestState(IRPTEventListener,
     *      IRPTStateQuery)
     */
    public synchronized void requestState(IRPTEventListener listener, IRPTStateQuery query)
            throws RPTIllegalListenerException, RPTAccessException {
        // A custom query with no extractor falls back to a single empty state event.
        if (query instanceof IRPTCustomProcessingStateQuery) {
            IRPTStateExtractor extractor = ((IRPTCustomProcessingStateQuery) query)
                    .getStateExtractor();
            if (extractor != null) {
                extractor.extractState(listener, getExtractorHelper());
            }
            else {
                RPTStateEvent event = createEmptyStateEvent(query);
                listener.processEvent(event);
            }
        }
        else if (query instanceof RPTCompleteStateQuery) {
            // A complete state query is answered with a sequence of events delivered in array
            // order.
            RPTStateEvent[] events = createFullStateEventFlow((RPTCompleteStateQuery) query);
            for (int i = 0; i < events.length; i++) {
                RPTStateEvent event = events[i];
                listener.processEvent(event);
            }
            return;
        }
        else if (query instanceof RPTEmptyStateQuery) {
            RPTStateEvent event = createEmptyStateEvent(query);
            listener.processEvent(event);
        }
        else {
            // Any other query type, including null, is treated like an empty state query.
            RPTStateEvent event = createEmptyStateEvent(query);
            listener.processEvent(event);
        }
    }

    /**
     * Creates empty state event answering given query.
     *
     * @param query IRPTStateQuery query.
     * @return RPTStateEvent created state event.
     */
    protected RPTStateEvent createEmptyStateEvent(final IRPTStateQuery query) {
        return new RPTStateEvent(this, query);
    }

    /**
     * Creates the flow of state events answering given complete state query.
     *
     * @param query RPTCompleteStateQuery query.
     * @return RPTStateEvent[] created state events.
     */
    protected RPTStateEvent[] createFullStateEventFlow(final RPTCompleteStateQuery query) {
        // The base implementation returns a single event; subclasses may return a longer flow.
        return new RPTStateEvent[] { new RPTStateEvent(this, query) };
    }

    /**
     * @return the preprocessingListener
     */
    public IRPTEventListener getPreprocessingListener() {
        return preprocessingListener;
    }

    /**
     * @param preprocessingListener the preprocessingListener to set
     */
    public void setPreprocessingListener(IRPTEventListener preprocessingListener) {
        this.preprocessingListener = preprocessingListener;
    }

    public synchronized void addPostprocessingListener(
            IRPTEventListener postProcessingListener) {
        if (this.postprocessingListener != null) {
            // Each additional listener nests the earlier ones, so all postprocessing listeners
            // keep receiving events.
            this.postprocessingListener = RPTCompoundEventListener
                    .createCompoundListener(this.postprocessingListener, postProcessingListener);
        }
        else {
            this.postprocessingListener = postProcessingListener;
        }
    }

    /**
     * @see com.zalrizo.report.IRPTEventSource#addListener(com.zalrizo.report.IRPTEventListener,
     *      com.zalrizo.report.IRPTStateQuery)
     */
    public synchronized void addListener(IRPTEventListener listener, IRPTStateQuery query)
            throws RPTIllegalListenerException, RPTAccessException {

        if (listener == null) { throw new RPTIllegalListenerException(); }
        // Copy-on-write: the map is mutated as a copy and published only at the end, so
        // fireRPTEvent can iterate the old map without locking. If creating or adding fails, the
        // published map is left unchanged.
        OrderedMap<IRPTStateQuery, RPTSimpleEventSource> newSources = new OrderedMap<IRPTStateQuery, RPTSimpleEventSource>(
                querySources_);
        IRPTStateQuery queryKey = getQueryKey(query);
        RPTSimpleEventSource querySource = newSources.get(queryKey);
        if (querySource == null) {
            querySource = createQuerySource(query);
            newSources.put(queryKey, querySource);
        }

        // The total changes by the observed difference rather than by 1, so adding a duplicate
        // listener that the inner source ignores does not inflate the count.
        int counterBefore = querySource.getListenerCount();
        querySource.addListener(listener, query);
        int counterAfter = querySource.getListenerCount();

        // The new map is published before the counter is updated, so getListenerCount can briefly
        // lag behind the map.
        querySources_ = newSources;
        listenerCount += (counterAfter - counterBefore);
    }

    protected IRPTStateQuery getQueryKey(IRPTStateQuery query) {
        // A null query maps to the shared placeholder key, so all listeners without a query share
        // one source.
        return query != null ? query : NULL_QUERY_KEY;
    }

    protected RPTSimpleEventSource createQuerySource(IRPTStateQuery query)
            throws RPTIllegalListenerException, RPTAccessException {
        return new QueryEventSource(query);
    }

    /**
     * Removes the specified listener from all query sources. Query sources
     * left without listeners are disposed and removed.
     *
     * @param listener listener to remove from the source.
     */
    public synchronized void removeListener(IRPTEventListener listener) throws RPTAccessException {
        if (listener == null) { throw new IllegalArgumentException("Listener cannot be null"); }
        OrderedMap<IRPTStateQuery, RPTSimpleEventSource> newSources = new OrderedMap<IRPTStateQuery, RPTSimpleEventSource>(
                querySources_);
        // The listener is removed from every query source it appears in, not just the first.
        for (Iterator i = newSources.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            RPTSimpleEventSource querySource = (RPTSimpleEventSource) entry.getValue();
            int counterBefore = querySource.getListenerCount();
            querySource.removeListener(listener);

            int counterAfter = querySource.getListenerCount();

            listenerCount += (counterAfter - counterBefore);
            // An emptied source is disposed, which detaches its converter, and is then removed
            // from the copy.
            if (querySource.getListenerCount() <= 0) {
                querySource.dispose();
                i.remove();
            }
        }
        querySources_ = newSources;
    }

    /**
     * Checks whether the specified RPTEvent listener is registered in any of
     * the query sources.
     *
     * @param l RPTEvent listener to check for.
     * @return boolean true if the specified listener exists; false otherwise.
     * @see RPTEvent
     */
    public final synchronized boolean containsListener(IRPTEventListener l) {
        boolean contains = false;
        // This iterates the published map; removal has already dropped empty sources.
        for (Iterator i = querySources_.valueIterator(); i.hasNext();) {
            RPTSimpleEventSource querySource = (RPTSimpleEventSource) i.next();
            if (querySource.containsListener(l)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Returns number of listeners for the entire source.
     *
     * @return int number of listeners.
     */
    public int getListenerCount() {
        return listenerCount;
    }

    /**
     * Returns context through which the event source is directly or indirectly
     * bound to some external resource.
     *
     * @return IRPTEventContext event context or <code>null</code> if the
     *         event source is not bound to any external resource.
     */
    public IRPTEventContext getEventContext() {
        return null;
    }

    /**
     * Fires the specified RPTEvent. The preprocessing listener receives the
     * event first. A state event with a query is then delivered only to the
     * source of that query; any other event is delivered to all query sources.
     * Finally the postprocessing listener receives the event.
     *
     * @param event source event to fire.
     */
    protected void fireRPTEvent(RPTEvent event) {
        // Each field is read once into a local so a concurrent set or replace cannot change the
        // listener between the null check and the call.
        IRPTEventListener preprocessingListener = this.preprocessingListener;
        if (preprocessingListener != null) {
            preprocessingListener.processEvent(event);
        }

        // Only state events that carry a query are targeted. A state event without a query is
        // broadcast like any other event.
        if (event instanceof RPTStateEvent
                && ((RPTStateEvent) event).getStateQuery() != null) {
            RPTStateEvent stateEvent = (RPTStateEvent) event;
            fireRPTEventForQuery(event, stateEvent.getStateQuery());
        }
        else {
            // The loop works on a snapshot of the map, so listeners added or removed during
            // delivery do not affect this pass.
            OrderedMap<IRPTStateQuery, RPTSimpleEventSource> querySources = this.querySources_;
            for (int i = 0, n = querySources.size(); i < n; i++) {
                RPTSimpleEventSource querySource = querySources.get(i);
                querySource.fireRPTEvent(event);
            }
        }

        IRPTEventListener postProcessingListener = this.postprocessingListener;
        if (postProcessingListener != null) {
            postProcessingListener.processEvent(event);
        }
    }

    protected void fireRPTEventForQuery(RPTEvent event, IRPTStateQuery query) {
        RPTSimpleEventSource querySource = querySources_
                .get(getQueryKey(query));
        if (querySource != null) {
            querySource.fireRPTEvent(event);
        }
    }

    protected IRPTStateExtractorHelper getExtractorHelper() {
        return extractorHelper;
    }

    protected IRPTStateExtractorHelper createExtractorHelper() {
        // Extractors receive this helper so they reach the outer source.
        return new IRPTStateExtractorHelper() {
            public IRPTEventSource getEventSource() {
                return RPTDefaultEventSource.this;
            }
        };
    }

}
