/*
 * Exports the state held by an event source through an event data exporter. makeSnapshot stores
 * the writer, builds an EventProcessor and hands it to an EventRedirector, which asks the source
 * for its state and blocks until the last state event arrives or processing fails. Each event
 * reaches processEvent, which writes non-state events through the exporter and, on the last state
 * event, lets an IRPTAdvancedDataExporter finish its output. An IOException is kept in a field,
 * carried out as a private unchecked exception, and rethrown by makeSnapshot once the wait ends.
 */
package com.zalrizo.report.converter;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTEventSource;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAbstractElement;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.util.importexport.IRPTAdvancedDataExporter;
import com.zalrizo.util.GlobalSystem;

import java.io.IOException;
import java.io.Writer;

/**
 * This class is used to export state stored into any event source using
 * specified event data exporter.
 */
public class RPTSnapshotBuilder {

    /**
     * Writer of the current snapshot, set by makeSnapshot before the state request so processEvent
     * can reach it.
     */
    protected Writer writer_;

    /**
     * IOException of the current snapshot; reset at each makeSnapshot call and rethrown after the
     * wait ends.
     */
    private IOException ioException;

    protected IRPTEventDataExporter exporter_;
    
    /**
     * Unchecked carrier that lets an export failure pass through listener calls; EventRedirector
     * catches it to end its wait, while the original IOException stays in ioException.
     */
    private static class RuntimeIOException extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    public RPTSnapshotBuilder(IRPTEventDataExporter exporter) {
        exporter_ = exporter;
    }
 
    /**
     * Synchronized because writer_ and ioException are shared fields that can serve only one
     * snapshot at a time.
     */
    public synchronized void makeSnapshot(IRPTEventSource source, 
            IRPTStateQuery query, Writer writer) throws RPTAccessException, 
            IOException {
        writer_ = writer;
        ioException = null;
        requestState(source, createEventPocessor(), query);
        if (ioException != null) {
            throw ioException;
        }
    }

    public IRPTEventListener createEventPocessor() {
        return new EventProcessor();
    }

    /**
     * State events other than the last one write nothing here.
     */
    protected void processEvent(RPTEvent event) throws RuntimeIOException {
        try {
            if (!(event instanceof RPTStateEvent)) {
                exporter_.exportEventData(event, writer_);
            } else if (((RPTStateEvent)event).isLast() && 
                    (exporter_ instanceof IRPTAdvancedDataExporter)) {
                ((IRPTAdvancedDataExporter)exporter_).
                        onLastStateEventReceived(writer_);
            }
        } catch (IOException e) {
            // The exception is kept for makeSnapshot, and the unchecked throw makes
            // EventRedirector stop waiting.
            ioException = e;
            throw new RuntimeIOException();
        }
    }

    public void requestState(IRPTEventSource source, IRPTEventListener eventProcessor, 
            IRPTStateQuery query) throws RPTAccessException {
        // start blocks the calling thread until the redirector decides the state request is over.
        new EventRedirector(
                source, 
                eventProcessor, 
                query).start();
    }

    /**
     * This class is designed to perform state request.
     */
    protected static class EventRedirector 
        implements IRPTEventListener {

        protected IRPTEventListener eventProcessor_;
        protected IRPTEventSource source_;
        protected IRPTStateQuery query_;
        /**
         * Set when the last state event is seen or processing fails; read and written under this
         * object's monitor.
         */
        protected boolean lastStateEventReceived_ = false;
        
        // description:
        // This method creates an instance of the EventRedirector class.
        // arguments:
        // source - source event dispatcher that should the redirector listen
        public EventRedirector(IRPTEventSource source, 
                               IRPTEventListener eventProcessor, 
                               IRPTStateQuery query) {
            source_ = source;
            eventProcessor_ = eventProcessor;
            query_ = query;
        }

        private synchronized void markLastStateReceived() {
            lastStateEventReceived_ = true;
            // Wakes start, which waits on this same object.
            notify();
        }

        // description:
        // This method is called when the RPT Event Redirector gets 
        // any new event notification. 
        //
        // arguments:
        // event - event instance
        public void processEvent(RPTEvent event) {
            try {
                eventProcessor_.processEvent(event);
            } catch (RuntimeIOException e) {
                // An export failure ends the wait as if the state were complete; makeSnapshot then
                // rethrows the stored IOException.
                markLastStateReceived();
            } catch (Throwable t) {
                // Any other failure is logged and also ends the wait, so start does not keep
                // waiting after a broken processor.
                GlobalSystem.getLogFacility().error().write(t);
                markLastStateReceived();
            }
            
            // check if received event is the last state event
            if ((event instanceof RPTStateEvent) && 
                (((RPTStateEvent)event).isLast())) {
                markLastStateReceived(); 
            }
        }

        // description:
        // This method starts the redirection process.
        // arguments:
        // none
        public void start() 
            throws RPTAccessException {
            try {
                source_.requestState(this, query_);
                // The flag is checked in a loop, so events delivered during requestState itself,
                // before wait is reached, still let start return at once.
                synchronized (this) {
                    while (!lastStateEventReceived_) {
                        this.wait();
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt or a rejected listener is only logged; start returns normally and
                // makeSnapshot reports nothing unless an IOException was stored.
                GlobalSystem.getLogFacility().error().write(e);
            } catch (RPTIllegalListenerException e) {
                GlobalSystem.getLogFacility().error().write(e);
            }
        }
    }
    
    protected class EventProcessor 
            extends RPTAbstractElement<IRPTElementSpec> {
        
        public void processSingleEvent(RPTEvent event) {
            RPTSnapshotBuilder.this.processEvent(event);
        }

        protected void processStateEvent(RPTStateEvent event) {
            super.processStateEvent(event);
            RPTSnapshotBuilder.this.processEvent(event);
        }
        
        protected void clearState() {
            // nothing to do
        }

        protected void applySpec(IRPTElementSpec spec) {
            // nothing to do
        }

        protected com.zalrizo.report.IRPTEventContext createEventContext() {
            throw new UnsupportedOperationException("Not yet implemented");
        }
        
    }
}
