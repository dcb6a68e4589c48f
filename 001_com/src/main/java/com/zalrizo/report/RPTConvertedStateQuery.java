/*
 * A state query whose state comes from a converter element built from a spec. The element is
 * created on first use through the element creator registry and then cached. The StateRedirector
 * extractor asks the event source for that element's complete state and passes each state event on
 * to the requesting listener, relabelled with this query. Creation failures on the extractor and
 * flow-converter paths are logged and not thrown.
 */
package com.zalrizo.report;

import com.zalrizo.util.GlobalSystem;

public class RPTConvertedStateQuery
      extends RPTAbstractStateQuery
      implements IRPTCustomProcessingStateQuery {

    static final long serialVersionUID = -8918673567386783582L;



    private IRPTElementSpec converterSpec;
    /**
     * Built on first use and not serialized, so after deserialization it is created again from
     * converterSpec.
     */
    private transient IRPTElement converterElement;

    public RPTConvertedStateQuery (IRPTElementSpec converterSpec) {
        this (converterSpec, true);
    }

    public RPTConvertedStateQuery (
            IRPTElementSpec converterSpec,
            boolean freeze) {
        super (freeze);
        setConverterSpec (converterSpec);
    }

    protected void setConverterSpec (IRPTElementSpec converterSpec) {
        // A null spec is rejected here, so hashCode and equals can dereference converterSpec
        // without a check.
        if (converterSpec == null)
            throw new IllegalArgumentException (
                    "Converter specification cannot be null");
        this.converterSpec = converterSpec;
    }

    public IRPTElementSpec getConverterSpec () {
        return converterSpec;
    }

    public IRPTElement getConverterElement ()
            throws RPTReportCreationException {
        if (converterElement == null) {
            converterElement =
                RPTElementCreatorRegistry.getInstance ().
                        createReportElement (converterSpec);
        }
        return converterElement;
    }

    public IRPTStateExtractor getStateExtractor () {
        return new StateRedirector ();
    }

    public IRPTElement createFlowConverterElement (IRPTStateExtractorHelper helper) {
        try {
            return getConverterElement ();
        } catch (RPTReportCreationException ex) {
            GlobalSystem.getLogFacility ().error ().write (ex);
            return null;
        }
    }

    public int hashCode () {
        // Hashes the spec's class, not the spec itself, and combines it with the base query hash
        // by XOR.
        int result = converterSpec.getClass ().hashCode ();
        return super.hashCode () ^ result;
    }

    public boolean equals (Object o) {
        if (this == o)
            return true;

        if (!( o instanceof RPTConvertedStateQuery))
            return false;

        // Two queries match only when the base query fields match and the converter specs are
        // equal.
        return super.equals (o)
                && converterSpec.equals (
                ( (RPTConvertedStateQuery) o ).converterSpec);
    }

    class StateRedirector
            implements IRPTEventListener, IRPTStateExtractor {

        private IRPTEventListener listener;

        /**
         * The listener is stored before requestState, so state events delivered during that call
         * reach processEvent and are passed on. Afterwards it is cleared and this redirector is
         * unregistered, so later events from the converter element are dropped.
         */
        public void extractState (
                IRPTEventListener listener,
                IRPTStateExtractorHelper helper) {
            try {
                getConverterElement ().addListener (this,
                        RPTCompleteStateQuery.getDefaultInstance ());
                this.listener = listener;
                helper.getEventSource ().requestState (
                        getConverterElement (), RPTCompleteStateQuery.getDefaultInstance ());
                this.listener = null;
                getConverterElement ().removeListener (this);

            } catch (RPTException ex) {
                GlobalSystem.getLogFacility ().error ().write (ex);
            }
        }

        public void processEvent (RPTEvent event) {
            if (listener != null && event instanceof RPTStateEvent) {
                RPTStateEvent stateEvent = (RPTStateEvent) event;

                // Rebuilds the event with the same source, events and flags but with this outer
                // query, so the receiver sees it as an answer to the converted query rather than
                // to the complete-state query.
                listener.processEvent (
                        new RPTStateEvent (
                                stateEvent.getSource (),
                                stateEvent.getEvents (),
                                RPTConvertedStateQuery.this,
                                stateEvent.isFirst (),
                                stateEvent.isLast (),
                                stateEvent.isFlushing (),
                                stateEvent.isEventDataVolatile ()));
            }
        }
    }
}
