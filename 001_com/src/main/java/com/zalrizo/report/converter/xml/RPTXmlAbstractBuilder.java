/*
 * Turns report events into XML in two modes. For live use, prepare() builds a document and an
 * updater listener. startListening registers that updater on a source, and the updater then
 * applies each event to the shared document under the document's lock; getXmlData returns a clone
 * taken under the same lock. For snapshots, makeSnapshot asks a source for its state, funnels the
 * state events into an updater bound to a fresh document, and blocks until the last state event
 * arrives. Subclasses define the root element and how each event changes the XML.
 */
package com.zalrizo.report.converter.xml;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTEventSource;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAbstractElement;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTCompleteStateQuery;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import org.w3c.dom.Element;

public abstract class RPTXmlAbstractBuilder implements IRPTXmlRealtimeBuilder, IRPTXmlSnapshotBuilder{

    /**
     * Must run before startListening, stopListening or getXmlData, which all use the document and
     * updater set here.
     */
    protected void prepare(){
        data_ = createXmlData();
        data_.setDocumentRoot(createXmlDataRoot());
        xmlDataUpdater_ = createXmlDataUpdater(data_);
    }

    /**
     * Uses a new redirector on each call, since its first and last flags only ever go from false
     * to true. Returns once the last state event is seen or once the wait ends with a logged
     * error.
     */
    public XMLData makeSnapshot(IRPTEventSource source, IRPTStateQuery query) throws RPTAccessException {
        XMLData snapshot = createXmlData();
        createStateEventRedirector().redirectStateEvent(source, query,
            createXmlDataUpdater(snapshot));

        return snapshot;
    }

    public void startListening(IRPTEventSource eventSource, IRPTStateQuery stateQuery) throws RPTAccessException, RPTIllegalListenerException {
        eventSource.addListener(xmlDataUpdater_, stateQuery);
    }

    public void stopListening(IRPTEventSource eventSource) throws RPTAccessException {
        eventSource.removeListener(xmlDataUpdater_);
    }

    /**
     * Cloning under the document's lock keeps callers from seeing a half-applied event, and lets
     * them read the copy without holding the lock.
     */
    public XMLData getXmlData() {
        XMLData result;
        synchronized (data_){
            result = data_.clone();
        }

        return result;
    }

    protected XMLData createXmlData(){
        return new XMLData();
    }

    protected XmlDataUpdater createXmlDataUpdater(XMLData xmlData){
        return new XmlDataUpdater( xmlData);
    }

    protected StateEventRedirector createStateEventRedirector(){
        return new StateEventRedirector();
    }

    protected class XmlDataUpdater extends RPTAbstractElement{

        protected XMLData dataToUpdate_;

        public XmlDataUpdater(XMLData dataToUpdate) {
            if(dataToUpdate == null){
                throw new IllegalStateException("null could not be updated.");
            }
            dataToUpdate_ = dataToUpdate;
        }

        protected void applySpec(IRPTElementSpec element) {
            //This updater should not change itself - it's readonly.
        }

        protected IRPTEventContext createEventContext() {
            throw new UnsupportedOperationException("Not yet implemented");
        }

        /**
         * Locks the target document so updates do not interleave with getXmlData cloning it.
         */
        public void processSingleEvent(RPTEvent event) {
         synchronized (dataToUpdate_){
             updateXmlData(event, dataToUpdate_);
         }
        }

        protected RPTStateEvent[] createFullStateEventFlow(RPTCompleteStateQuery stateQuery) {
         return new RPTStateEvent[] {new RPTStateEvent(this, stateQuery)};
        }

        /**
         * Drops all content by replacing the root with a new one from the subclass.
         */
        protected void clearState() {
            dataToUpdate_.setDocumentRoot(createXmlDataRoot());
        }
    }

    protected static class StateEventRedirector implements IRPTEventListener{

        protected IRPTEventListener stateEventProcessor_;
        protected boolean firstStateEventReceived_ = false;
        protected boolean lastStateEventReceived_ = false;

        public StateEventRedirector() {
            super();
        }


        /**
         * Non-state events are dropped, and so are state events that arrive before one flagged
         * first. On the last state event the flag is set and waiters in redirectStateEvent are
         * woken.
         */
        public void processEvent(RPTEvent event) {
            if(event instanceof RPTStateEvent){
                RPTStateEvent stateEvent = (RPTStateEvent) event;
                if(stateEvent.isFirst()){
                    firstStateEventReceived_ = true;
                }
                if(firstStateEventReceived_){
                    stateEventProcessor_.processEvent(event);
                    if(stateEvent.isLast()){
                        lastStateEventReceived_ = true;
                        synchronized (this){
                            notifyAll();
                        }
                    }
                }
            }
        }

        public void redirectStateEvent(IRPTEventSource eventSource, IRPTStateQuery query,
                                       IRPTEventListener stateEventProcessor) throws RPTAccessException {
            if(eventSource == null || stateEventProcessor == null){
                throw new IllegalArgumentException("Neither source nor listener could not be null.");
            }
            // wait() releases this monitor, so a delivering thread can enter the synchronized
            // block in processEvent. If the source delivers on this same thread, the flag is
            // already set and the loop never waits.
            synchronized (this){
                try {
                    stateEventProcessor_ = stateEventProcessor;
                    eventSource.requestState(this, query);
                    while(!lastStateEventReceived_){
                        wait();
                    }
                } catch (InterruptedException e) {
                    GlobalSystem.getLogFacility().error().write(e);
                } catch (RPTIllegalListenerException e) {
                    GlobalSystem.getLogFacility().error().write(e);
                }
            }
        }
    }

    protected abstract void updateXmlData(RPTEvent event, XMLData xmlData);

    protected abstract Element createXmlDataRoot();

    protected XMLData data_;
    protected XmlDataUpdater xmlDataUpdater_;
}
