/*
 * A report built as an ordered chain of report elements. Input events enter the first element.
 * Each element's output is forwarded by a Connector to the next element, and the last element's
 * output is re-sourced to this report and fired to its listeners. Elements are added and removed
 * by re-linking neighbouring connectors, so the chain stays unbroken. State requests are answered
 * by the last element. While one runs, events fired on the requesting thread are wrapped as state
 * events and go only to the requester. Methods that change the chain or use the shared state
 * fields are synchronized on the report.
 */
package com.zalrizo.report.chainreport;

import com.zalrizo.report.IRPTCustomProcessingStateQuery;
import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTElementCreator;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTElementStats;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAbstractElementCreator;
import com.zalrizo.report.RPTAbstractReport;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTDefaultElementStats;
import com.zalrizo.report.RPTElementCreatorRegistry;
import com.zalrizo.report.RPTElementStatusEvent;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTFlushEvent;
import com.zalrizo.report.RPTGroupEvent;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.buffered.RPTBufferedElement;
import com.zalrizo.report.system.RPTSystem;
import com.zalrizo.report.util.IRPTMetaInfoContainer;
import com.zalrizo.report.util.RPTDefaultMetaInfoContainer;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Report that is a chain of report elements.
 * Report spec should also be a chain report spec.
 * 
 * @see com.zalrizo.report.chainreport
 */

public class RPTChainReport extends RPTAbstractReport implements IRPTChainReport {
	
    /**
     * Holds one chain element and its link to whatever consumes that element's output.
     * processEvent pushes input into the element. The element's output reaches the downstream
     * listener through the redirector. Swapping listener lets the link be re-pointed without
     * creating a new registration object.
     */
    protected static class Connector implements IRPTEventListener {
        private IRPTElement element;
        private IRPTEventListener redirector;
        private IRPTEventListener listener;
        

        public Connector() {
            this(null);
        }
        
        public Connector(IRPTElement element) {
            redirector = createRedirector();
            setElement(element);
        }

        /**
         * The redirector is the listener actually registered on the element. It reads the listener
         * field at event time, so events arriving after disconnect() are dropped rather than
         * delivered.
         */
        protected IRPTEventListener createRedirector() {
            return new IRPTEventListener() {
                public void processEvent(RPTEvent event) {
                    if (Connector.this.listener != null)
                        Connector.this.listener.processEvent(event);
                }
            };
        }

        public void setElement(IRPTElement element) {
            disconnect();
            this.element = element;
        }
        
        public IRPTElement getElement() { return element; }

        /**
         * Allows only one downstream listener at a time, so callers must disconnect first when
         * re-linking. If registering on the element fails, the error is logged and the listener is
         * still recorded.
         */
        public void connect(IRPTEventListener listener) {
            if (element == null) throw new IllegalArgumentException("Element cannot be null");
            if (listener == null) throw new IllegalArgumentException("Listener cannot be null");
            if (this.listener != null) throw new IllegalStateException("Already connected");
            try {
                element.addListener(redirector, null);
            } catch (Exception e) {
	  			GlobalSystem.getLogFacility().error().write(e);
            }
            this.listener = listener;
        }
        
        /**
         * Removes the redirector from the element and clears the downstream listener; calling it
         * when nothing is connected is harmless.
         */
        public void disconnect() {
            listener = null;
            if (element != null) {
                try {
                    element.removeListener(redirector);
                } catch (Exception e) {
					GlobalSystem.getLogFacility().error().write(e);
                }
            }
        }

        public void processEvent(RPTEvent event) {
            if (element != null) element.processEvent(event);
        }
        
        /**
         * The element answers through the redirector, so its state output flows to the downstream
         * listener; for the last connector that is the report's chain listener.
         */
        public void requestState(IRPTStateQuery query) {
            try {
                element.requestState(redirector, query);
            } catch (Exception e) {
				GlobalSystem.getLogFacility().error().write(e);
            }
        }
        
        /**
         * Two connectors are equal when they hold equal elements, which lets list lookups find an
         * element's connector by using a probe connector.
         */
        @Override
        public boolean equals(Object obj) {
            return obj == this || 
                    (obj instanceof Connector && 
                        ((Connector)obj).element.equals(element));
        }
        
        @Override
        public String toString() {
            return "Connector element = " + element + "; listener = " + listener;
        }
    }


    private static IRPTElementCreator defaultElementCreator = new DefaultCreator();
    public static IRPTElementCreator getDefaultElementCreator() { return defaultElementCreator; }


    /**
     * One connector per element, kept in chain order; index 0 receives the report's input.
     */
    private List<Connector> connectors = new ArrayList<Connector>(10);
    private IRPTEventListener chainListener;

    /**
     * The next four fields are set only during requestState; fireRPTEvent compares stateThread
     * with the current thread to decide whether to capture an event for the requester.
     */
    private IRPTEventListener stateListener = null;
    private Thread stateThread = null;
    private IRPTStateQuery stateQuery = null;
    private double percentsComplete = Double.NaN;
    /**
     * True while addListener runs, so requestState can skip the flush addListener has just done.
     */
    private boolean addingListener;


    private String name;
    private IRPTMetaInfoContainer metaInfo;
    private boolean clearStateOnDisconnect = true; 
    /**
     * Set when detaching from a dead source without clearing state; the next flush event that
     * reaches processCustomEvent is swallowed once.
     */
    private boolean skipFlushEvent = false;
    
    /**
     * Shared probe for contains/indexOf lookups; only synchronized methods set it, and they reset
     * it to null afterwards.
     */
    private Connector searchConnector = new Connector(); 
    
    public RPTChainReport(RPTChainReportSpec spec) throws RPTElementStructureException {
        setSpec(spec);
    }
    
    public RPTChainReport(String name, IRPTElement[] reportElements) {
        setName(name); 
        for (IRPTElement element: reportElements) {
            addReportElement(element);
        }
    }
    
    protected RPTChainReport() {
    }
    
    /**
     * The chain listener must exist before elements are linked, because the last connector always
     * points at it.
     */
    protected void prepare() {
        super.prepare();
        chainListener = createChainListener();
    }

    
    /**
     * Takes the context from the last element, which is the updating element. The result is null
     * when the chain is empty.
     */
    public IRPTEventContext getEventContext() {
        IRPTEventContext eventContext = null;
        int indexOfUpdatingElement = getIndexOfUpdatingElement(); 
        if (0 <= indexOfUpdatingElement && indexOfUpdatingElement < getReportElementCount()) {
            eventContext = getReportElementAt(indexOfUpdatingElement).getEventContext();
        }
        return eventContext;
    }

    /**
     * Reuses the parent's stats object, clears any element stats gathered earlier and adds a fresh
     * snapshot from each element in chain order.
     */
    public synchronized IRPTElementStats getStatistics() throws RPTAccessException {
        RPTChainReportStats stats = (RPTChainReportStats)super.getStatistics();
        stats.resetElementStatistics();
        for (int i = 0, len = getReportElementCount(); i < len; i++) {
            stats.addElmentStatistics(getReportElementAt(i).getStatistics());
        }
        return stats;
    }

    protected RPTDefaultElementStats createElementStatistics() {
        return new RPTChainReportStats();
    }
    
    /**
     * Terminal listener of the chain: it re-sources the event to this report and fires it, so any
     * state capture in fireRPTEvent also applies to it.
     */
    protected IRPTEventListener createChainListener() {
        return new IRPTEventListener() {
            public void processEvent(RPTEvent event) {
                event.setSource(RPTChainReport.this);
                RPTChainReport.this.fireRPTEvent(event);
            }
        };
    }
    
    protected void processCustomEvent(RPTEvent event) {
        if (skipFlushEvent && event instanceof RPTFlushEvent) {
            skipFlushEvent = false;
        } else {
        	// An empty chain passes input straight through to the chain listener, so it behaves
        	// like an identity report.
        	if (getReportElementCount() > 0) {
        		getConnectorAt(0).processEvent(event);
        	}
        	else {
        		chainListener.processEvent(event);
        	}
        }
    }

    public void addListener(IRPTEventListener observer, IRPTStateQuery stateQuery) throws RPTIllegalListenerException, RPTAccessException {
        checkPossibleReportSubscription(observer);
        // Buffered elements are flushed before the listener is added, so buffered events are sent
        // before the new subscriber starts.
        synchronized (this) {
            addingListener = true;
            flushBuffers();
            addListenerImpl(observer, stateQuery);
            addingListener = false;
        }
    }
    
    /**
     * Processing state request:
     * Both listener and element must be called in synchronized way.
     * @throws  RPTIllegalListenerException 
     */
    public synchronized void requestState(IRPTEventListener observer, IRPTStateQuery query) throws RPTIllegalListenerException {
        // The updating element is the last one, so this index is -1 only when the chain is empty,
        // and checkIndex then always passes.
        int indexOfUpdatingElement = getIndexOfUpdatingElement();
        if (indexOfUpdatingElement >= 0) {
            checkIndex(indexOfUpdatingElement);
            if (!addingListener) {
                flushBuffers();
            }
            // Between these assignments and the resets below, fireRPTEvent on this thread routes
            // output to the requester. Ordinary listeners do not get it. The requester sees an
            // opening state event first, then the wrapped state data, then a closing event
            // carrying the last percentage reported.
            stateListener = observer;
            stateQuery = query;
            stateThread = Thread.currentThread();
            stateListener.processEvent(new RPTStateEvent(this, (RPTEvent[])null, stateQuery, true, false, false));
            getConnectorAt(indexOfUpdatingElement).requestState(stateQuery);
            stateListener.processEvent(new RPTStateEvent(this, null, stateQuery, false, true, percentsComplete, false));
            stateListener = null;
            stateQuery = null;
            stateThread = null;
            percentsComplete = Double.NaN;
        } else {
            // With no elements there is no state to stream, so the requester gets a single plain
            // state event.
            observer.processEvent(new RPTStateEvent(this, query));
        }
    }
    
    /**
     * Builds the spec from each element's current spec in chain order, plus the name, meta info
     * and disconnect flag, so setSpec(getSpec()) rebuilds an equivalent chain.
     */
    public synchronized IRPTElementSpec getSpec() throws RPTAccessException {
        int cnt = getReportElementCount();
        IRPTElementSpec[] elementSpecs = new IRPTElementSpec[cnt];
        for (int i = 0; i < cnt; i++) {
            elementSpecs[i] = getReportElementAt(i).getSpec();
        }
        RPTChainReportSpec spec = new RPTChainReportSpec(getName(), elementSpecs);
        spec.setMetaInfo(metaInfo);
        spec.setClearStateOnDisconnect(clearStateOnDisconnect);
        return spec; 
    }
    
    /**
     * Sets report specification.
     * @see RPTChainReportSpec
     */
    public synchronized boolean setSpec(IRPTElementSpec spec) throws RPTElementStructureException {
        if (spec instanceof RPTChainReportSpec) {
            spec.checkStructure();
            try {
                // An empty connector list means the report is being built for the first time, so
                // there is nothing to tear down or announce.
                boolean firstTime = connectors.isEmpty();
                boolean hasListeners = getListenerCount() > 0;
                if (!firstTime) {
                    try {
                        // The count is fixed before the loop and index 0 is removed each time;
                        // with three elements this runs three times and empties the chain.
                        for (int i = 0, cnt = getReportElementCount(); i < cnt; i++) {
                            removeReportElementAt(0);
                        }
                        // Listeners receive a flush before the new structure is built, and a
                        // structure changed event afterwards.
                        if (hasListeners) {
                            fireRPTEvent(new RPTFlushEvent(this));
                        }
                    } catch (RPTAccessException e) {
                    	GlobalSystem.getLogFacility().error().write(e);
                    }
                }
                setChainReportSpec((RPTChainReportSpec)spec);
                if (hasListeners) {
                    fireRPTEvent(new RPTElementStatusEvent(this, RPTElementStatusEvent.ACTION_STRUCTURE_CHANGED));
                }
                return true;
            } catch (RPTReportCreationException e) {
                throw new RPTElementStructureException(e);
            }
        } else if (spec == null) {
            throw RPTElementStructureException.createElementIsNull("specification"); 
        } else{ 
            throw RPTElementStructureException.createElementIsWrong("specification of class " + spec.getClass());
        }
    }

    /**
     * Elements are created through the creator registry in spec order and appended, so spec index
     * i becomes chain index i.
     */
    protected void setChainReportSpec(RPTChainReportSpec spec) throws RPTReportCreationException {
        setName(spec.getReportName());
        metaInfo = new RPTDefaultMetaInfoContainer(spec);
        clearStateOnDisconnect = spec.isClearStateOnDisconnect();
        IRPTElement element;
        for (int i = 0, cnt = spec.getElementSpecCount(); i < cnt; ++i) {
            element = RPTElementCreatorRegistry.getInstance().createReportElement(spec.getElementSpecAt(i));
            addReportElement(element);
        }
    }
    
    public String getName() {
        return name;
    }

    /**
     * The last element is treated as the updating element. An empty chain gives -1, which callers
     * test before use.
     */
    public final int getIndexOfUpdatingElement() {
        return getReportElementCount() - 1;
    }

    public final synchronized boolean containsReportElement(IRPTElement element) {
        searchConnector.setElement(element);
        boolean ret = connectors.contains(searchConnector);
        searchConnector.setElement(null);
        return ret;
    }

    public final synchronized int getIndexOfElement(IRPTElement element) {
        searchConnector.setElement(element);
        int ret = connectors.indexOf(searchConnector);
        searchConnector.setElement(null);
        return ret;
    }

    public final int getReportElementCount() {
        return connectors.size();
    }

    /**
     * Scans from the end, so the match nearest the output side wins. It returns null when no
     * element is of the class or a subclass of it.
     */
    public <T extends IRPTElement> T findLastElementOfClass(Class<T> elementClass) {
        IRPTElement result = null;
        IRPTElement element;
        for (int i = getReportElementCount() - 1; i >= 0; i--) {
            element = getReportElementAt(i);
            if (elementClass.isAssignableFrom(element.getClass())) {
                result = element;
                break;
            }
        }
        return (T)result;
    }
    
    protected void setName(String name) {
        this.name = name;
    }
    
    protected void addReportElement(IRPTElement element) {
        insertReportElementAt(element, getReportElementCount());
    }
    
    /**
     * Index may equal the count, which appends. Example: in chain A, B inserting X at 1 takes A's
     * connector as the left side and B's connector as the right side. X is then connected to B,
     * and A is re-pointed to X. Appending at the end links the new element to the chain listener
     * instead. Duplicates are refused, since lookups depend on one connector per element.
     */
    protected synchronized void insertReportElementAt(IRPTElement element, int index) {
        if (containsReportElement(element)) throw new IllegalArgumentException("Report already contains this element");
        checkIndex(index);

        int cnt = getReportElementCount();

        Connector leftConnector = index > 0 ? getConnectorAt(index - 1) : null; 
        IRPTEventListener rightListener = index < cnt ? (IRPTEventListener)getConnectorAt(index) : chainListener;

        Connector newConnector = new Connector(element);
        connectors.add(index, newConnector);

        if (leftConnector != null) {
            leftConnector.disconnect();
            leftConnector.connect(newConnector);
        }
        newConnector.connect(rightListener);
        
        // Tells the element it has joined this chain once it is fully linked.
        element.processEvent(new RPTInternalChainReportEvent(this, RPTInternalChainReportEvent.ACTION_ELEMENT_ADDED));
    }
    
    /**
     * Unknown elements are ignored. Example: removing B from A, B, C re-points A straight at C's
     * connector, while removing the last element re-points its left neighbour at the chain
     * listener. Left and right are taken before the list changes, so index + 1 still names the
     * right neighbour.
     */
    protected synchronized void removeReportElement(IRPTElement element) throws RPTAccessException {
        int index = getIndexOfElement(element); 
        if (index >= 0) {
            Connector toBeRemoved = getConnectorAt(index);
            
            int cnt = getReportElementCount();

            Connector leftConnector = index > 0 ? getConnectorAt(index - 1) : null;
            IRPTEventListener rightListener = index < cnt - 1 ? (IRPTEventListener)getConnectorAt(index + 1) : chainListener;

            if (leftConnector != null) {
                leftConnector.disconnect();
                leftConnector.connect(rightListener);
            }

            toBeRemoved.disconnect();
            connectors.remove(index);
            
            element.processEvent(new RPTInternalChainReportEvent(this, RPTInternalChainReportEvent.ACTION_ELEMENT_REMOVED));
        }
    }
    
    protected synchronized void removeReportElementAt(int index) throws RPTAccessException {
        checkIndex(index);
        removeReportElement(getReportElementAt(index));
    }
    
    public final IRPTElement getReportElementAt(int index) {
        return getConnectorAt(index).getElement();
    }

    protected final Connector getConnectorAt(int index) {
        return connectors.get(index);
    }

    /**
     * Accepts 0 to count inclusive, because inserting at count means appending.
     */
    protected void checkIndex(int index) {
        int cnt = getReportElementCount();
        if (index < 0 || index > cnt) throw new IllegalArgumentException("index " + index + " must be within range 0 - " + cnt);
    }
    
    public void fireRPTEvent(RPTEvent event) {
        // Only the thread inside requestState is captured; events fired by other threads at the
        // same time go to the normal listeners.
        if (stateListener != null && stateThread == Thread.currentThread()) {
            // System events go to the requester unchanged; all other events are wrapped as state
            // data for the current query.
            if (RPTEvent.isSystemEvent(event)) {
                stateListener.processEvent(event);
            } else {
                RPTStateEvent stateEvent;
                if (event instanceof RPTStateEvent) {
                    // Records the latest progress so the closing state event in requestState can
                    // report it.
                    this.percentsComplete = ((RPTStateEvent)event).getPercentsComplete();
                    stateEvent = new RPTStateEvent(this, (RPTGroupEvent)event, stateQuery, false, false, false); 
                    stateEvent.setPercentsComplete(this.percentsComplete);
                } else if (event instanceof RPTGroupEvent) {
                    stateEvent = new RPTStateEvent(this, (RPTGroupEvent)event, stateQuery, false, false, false); 
                } else {
                    // A single plain event becomes a one-item state event and keeps its volatile
                    // data flag.
                    stateEvent = new RPTStateEvent(this, new RPTEvent[]{event}, stateQuery, false, false, event.isEventDataVolatile()); 
                }
                stateListener.processEvent(stateEvent);
            }
        } else {
            super.fireRPTEvent(event);
        }
    } 
    
    /**
     * Only elements that are buffered elements are flushed; the others are passed over.
     */
    public void flushBuffers() {
        for (Iterator<Connector> it = connectors.iterator(); it.hasNext();) {
            Connector con = it.next();
            if (con.element instanceof RPTBufferedElement) {
                ((RPTBufferedElement)con.element).flushBuffer();
            }
        }
    }
    
    /**
     * If the system setting says to clear state, the parent's handling applies. Otherwise the
     * report unsubscribes while holding the source report's lock and sets skipFlushEvent, so one
     * later flush event is ignored and the chain keeps its state.
     */
    protected void detachFromDeadReport(IRPTReport report, IRPTStateQuery stateQuery) throws RPTAccessException {
        if (RPTSystem.getClearStateWhenSourceIsDown()) {
            super.detachFromDeadReport(report, stateQuery);
        } else {
            synchronized (report) {
                skipFlushEvent = true;
                report.removeListener(this);
            }        
        }
    }

    protected void finalize() throws Throwable {
        super.finalize();
        if (name != null) {
        	GlobalSystem.getLogFacility().debug().write("Report \"" + name + "\" has been removed from memory...");    
        }
    }
    
    /**
     * Factory registered for chain report specs. It builds a report from a spec and wraps
     * structure errors as creation errors.
     */
    protected static class DefaultCreator extends RPTAbstractElementCreator {

        public Class getElementClass() {
            return RPTChainReport.class;
        }

        public Class getElementSpecClass() {
            return RPTChainReportSpec.class;
        }

        public IRPTElement createReportElement(IRPTElementSpec spec) throws RPTReportCreationException {
            try {
                return new RPTChainReport((RPTChainReportSpec)spec);
            } catch (RPTElementStructureException e) {
                throw new RPTReportCreationException(e);
            }
        }

        /**
         * Default query classes are always accepted. A custom processing query is accepted only
         * when the factory for the updating element's spec (the last spec in the chain) accepts
         * it. A missing factory or an empty spec list rejects it.
         */
        public boolean isQueryClassAcceptable(Class queryClass, IRPTElementSpec spec) {
            boolean result = UtilityFunctions.indexOfInArray(queryClass, DEFAULT_QUERY_SET) >= 0;
            if (!result && IRPTCustomProcessingStateQuery.class.isAssignableFrom(queryClass) && spec instanceof RPTChainReportSpec) {
                RPTChainReportSpec chainSpec = (RPTChainReportSpec)spec;
                int indexOfUpdatingElementSpec = chainSpec.getIndexOfUpdatingElementSpec();
                if (indexOfUpdatingElementSpec >= 0 && indexOfUpdatingElementSpec < chainSpec.getElementSpecCount()) {
                    IRPTElementSpec updatingElementSpec = chainSpec.getElementSpecAt(indexOfUpdatingElementSpec);
                    IRPTElementCreator factory = RPTElementCreatorRegistry.getInstance().getElementFactory(updatingElementSpec.getClass()); 
                    if (factory != null) {
                        result = factory.isQueryClassAcceptable(queryClass, updatingElementSpec);
                    }
                }
            }
            return result;
        }
    }
}
