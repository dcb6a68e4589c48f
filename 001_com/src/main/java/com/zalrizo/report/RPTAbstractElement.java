/*
 * Base for report elements. It holds the current spec, a lazily built event context, statistics,
 * and a builder that batches outgoing events. processEvent routes state and group events through
 * processGroupEventImpl, passes error events straight on, and hands the rest to
 * processNotStateEvent. While the parts of a group are processed, fireRPTEvent buffers instead of
 * delivering, and the buffered output afterwards leaves as one group or state event. Subclasses
 * supply applySpec, clearState, processSingleEvent and createEventContext, and setSpec and
 * processEvent synchronize on the element.
 */
package com.zalrizo.report;

import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.GlobalSystem;

import java.util.ArrayList;
import java.util.List;

public abstract class RPTAbstractElement < Spec extends IRPTElementSpec > extends RPTDefaultEventSource implements IRPTElement < Spec > {

    protected Spec spec_;

    protected IRPTEventContext eventContext_;

    protected GroupEventBuilder groupEventBuilder_;

    protected RPTDefaultElementStats statistics_;

    /**
     * Time spent delivering the most recent fired event, measured only when time statistics are
     * on.
     */
    private long lastEventDuration = 0;

    /**
     * True while the parts of a group or state event are processed, which makes fireRPTEvent
     * buffer output.
     */
    protected boolean groupEventProcessing_ = false;

    /**
     * Marks that the group being unpacked is a state event, readable by subclasses through
     * isStateEventProcessing.
     */
    protected boolean stateEventProcessing_ = false;

    /**
     * prepare runs from this constructor, so overrides of createGroupEventBuilder and
     * createElementStatistics run before subclass field initializers.
     */
    protected RPTAbstractElement() {
        prepare();
    }

    /**
     * The spec is applied after prepare, so statistics exist when setSpec records the element
     * class and type.
     */
    protected RPTAbstractElement(Spec spec) throws RPTElementStructureException {
        this();
        setSpec(spec);
    }

    protected void prepare() {
        groupEventBuilder_ = createGroupEventBuilder();
        statistics_ = createElementStatistics();
    }

    protected GroupEventBuilder createGroupEventBuilder() {
        return new GroupEventBuilder();
    }

    protected RPTDefaultElementStats createElementStatistics() {
        return new RPTDefaultElementStats();
    }

    public IRPTElementStats getStatistics() {
        return statistics_;
    }

    /**
     * Returns false without changes when the new spec equals the current one. A null spec throws,
     * and a spec that fails checkStructure throws before any state changes. Replacing a spec
     * clears state and index caches. If anyone listens, a flush is sent before applySpec and a
     * structure-changed status event after it.
     */
    public synchronized boolean setSpec(Spec spec) throws RPTElementStructureException {

        if (spec == null) {
            throw RPTElementStructureException.createElementIsNull("specification");
        }

        boolean result = false;

        boolean isInitialSpec = spec_ == null;
        // The listener count is taken before any change and decides whether the flush and status
        // events are sent.
        boolean hadListeners = getListenerCount() > 0;

        if (isInitialSpec || !spec_.equals(spec)) {
            spec.checkStructure();

            if (!isInitialSpec) {
                clearState();
                resetIndicesCachingFields();

                if (hadListeners) {
                    fireRPTEvent(createFlushEvent());
                }
            }

            // The context is dropped so that getEventContext builds a new one after the spec
            // changes.
            clearEventContext();

            spec_ = spec;

            statistics_.setElementClass(spec.getClass().getName());
            statistics_.setElementType(getElementType(spec));

            applySpec(spec);

            if (!isInitialSpec && hadListeners) {
                fireRPTEvent(new RPTElementStatusEvent(this, RPTElementStatusEvent.ACTION_STRUCTURE_CHANGED));
            }

            result = true;
        }

        return result;
    }

    /**
     * Returns a clone rather than the held spec; before any spec is set, spec_ is null and this
     * throws NullPointerException.
     */
    public Spec getSpec() {
        return (Spec) spec_.clone();
    }

    /**
     * Built by the subclass on first use and cached until clearEventContext resets it.
     */
    public final IRPTEventContext getEventContext() {
        if (eventContext_ == null) {
            eventContext_ = createEventContext();
        }
        return eventContext_;
    }

    protected String getElementType(Spec spec) {
        return RPTElementTypeRegistry.getInstance().getElementType(spec);
    }

    protected void clearEventContext() {
        eventContext_ = null;
    }

    /**
     * When diagnostics are enabled for this element, each event is logged first. With time
     * statistics on, the wall time of the whole call is recorded together with the delivery time
     * of the last fired event.
     */
    public synchronized void processEvent(RPTEvent event) {

        if (GlobalSystem.getDiagnosticsCenter() != null && GlobalSystem.getDiagnosticsCenter().isEventDiagnosticsEnabled(this)) {
            GlobalSystem.getLogFacility().debug().write(
                RPTUtilityFunctions.getDiagnosticMessageAboutEventProcessing(this, event),
                GlobalSystem.getDiagnosticsCenter().getEventDiagnosticsToStandartOutput());
        }

        boolean timeStats = statistics_.isTimeStatisticsEnabled();
        long started = timeStats ? System.currentTimeMillis() : -1;

        if (event instanceof RPTStateEvent) {
            processStateEvent((RPTStateEvent) event);
        } else if (event instanceof RPTErrorEvent) {
            // Error events are forwarded as they are, with no local processing.
            fireRPTEvent(event);
        } else {
            // Reset so that a non-state event that fires nothing reports zero delivery time, not
            // the previous event's.
            lastEventDuration = -1;
            processNotStateEvent(event);
        }

        if (timeStats) {
            long finished = System.currentTimeMillis();
            statistics_.addEventProcessingTime(started, finished, lastEventDuration >= 0 ? lastEventDuration : 0);
        }
    }

    protected void processNotStateEvent(RPTEvent event) {
        if (event instanceof RPTGroupEvent) {
            processGroupEvent((RPTGroupEvent) event);
        } else if (event instanceof RPTFlushEvent) {
            processFlushEvent((RPTFlushEvent) event);
        } else {
            processSingleEvent(event);
        }
    }

    /**
     * A flush clears local state and forwards a new flush from this element; inside a group, that
     * flush is buffered like any other output.
     */
    protected void processFlushEvent(RPTFlushEvent event) {
        clearState();
        fireRPTEvent(createFlushEvent());
    }

    /**
     * Nesting is refused: a group or state event inside another reaches this method again and
     * throws IllegalStateException. Contained events are processed in order. If one throws, the
     * partial output already buffered is discarded and both flags are reset, so later events can
     * still be processed.
     */
    protected void processGroupEventImpl(RPTGroupEvent event) {
        if (groupEventProcessing_) {
            throw new IllegalStateException("Cannot process enclosed group or state events");
        }
        groupEventProcessing_ = true;
        stateEventProcessing_ = event instanceof RPTStateEvent;
        boolean completed = false;
        try {
            int eventCount = event.getEventCount();
            for (int i = 0; i < eventCount; i++) {
                RPTEvent nextEvent = event.getEventAt(i);
                processNotStateEvent(nextEvent);
            }
            completed = true;
        } finally {
            if (!completed) {
                groupEventBuilder_.events.clear();
            }
            groupEventProcessing_ = false;
            stateEventProcessing_ = false;
        }
    }

    /**
     * Example: in a group of three events, suppose processSingleEvent fires once for each of the
     * first two. The result is one outgoing group of two events with this element as source. If
     * nothing was fired, no group is sent.
     */
    protected void processGroupEvent(RPTGroupEvent event) {
        processGroupEventImpl(event);

        // The incoming group's source is visible through getOriginalGroupEventSource only while
        // the outgoing event is built.
        groupEventSource = event.getSource();
        RPTGroupEvent newGevent = groupEventBuilder_.createGroupEvent();
        groupEventSource = null;

        if (newGevent.getEventCount() > 0) {
            fireRPTEvent(newGevent);
        }
    }

    protected void processStateEvent(RPTStateEvent event) {
        processGroupEventImpl(event);

        // A state event that produced nothing is still forwarded if it is first or last, keeping
        // those markers. Its flushing flag and percent complete are copied, and the query is left
        // null.
        if (!groupEventBuilder_.isEmpty() || event.isFirst() || event.isLast()) {
            groupEventSource = event.getSource();
            RPTStateEvent stateEvent = groupEventBuilder_.createStateEvent(null, event.isFirst(), event.isLast(),
                    event.isFlushing(), event.getPercentsComplete());
            groupEventSource = null;
            fireRPTEvent(stateEvent);
        }
    }

    protected RPTFlushEvent createFlushEvent() {
        return new RPTFlushEvent(this);
    }

    /**
     * Inside a group, events are buffered instead of delivered. Otherwise, with time statistics
     * on, delivery time is measured, kept in lastEventDuration and counted as one fired event.
     */
    protected void fireRPTEvent(RPTEvent event) {
        if (groupEventProcessing_) {
            groupEventBuilder_.addToGroup(event);
        } else if (statistics_.isTimeStatisticsEnabled()) {
            long started = System.currentTimeMillis();
            super.fireRPTEvent(event);
            lastEventDuration = System.currentTimeMillis() - started;
            statistics_.addFiredEventCount(lastEventDuration, 1);
        } else {
            super.fireRPTEvent(event);
        }
    }

    protected boolean isStateEventProcessing() {
        return stateEventProcessing_;
    }

    /**
     * Source of the incoming group being repacked; it is non-null only while processGroupEvent or
     * processStateEvent builds the outgoing event.
     */
    private Object groupEventSource = null;

    /**
     * Buffer for events fired during group processing; each build of a group or state event
     * empties it.
     */
    public class GroupEventBuilder {

        private List < RPTEvent > events = new ArrayList < RPTEvent >(10);

        protected GroupEventBuilder() {
            super();
        }

        protected void addEvent(RPTEvent event) {
            events.add(event);
        }

        public boolean isEmpty() {
            return events.isEmpty();
        }

        /**
         * Rejecting group events keeps outgoing groups flat. Events with volatile data are cloned
         * before buffering when shouldCloneVolatileEventInGroup allows, which it does by default.
         */
        public void addToGroup(RPTEvent event) {
            if (event instanceof RPTGroupEvent) {
                throw new IllegalArgumentException("Event cannot be group event");
            }
            addEvent(shouldCloneVolatileEventInGroup() && event.isEventDataVolatile() ? cloneForSendingInGroup(event)
                : event);
        }

        public RPTGroupEvent createGroupEvent() {
            RPTEvent[] eventsArray = events.toArray(new RPTEvent[events.size()]);
            RPTGroupEvent groupEvent = new RPTGroupEvent(getSourceForOutgoingGroupEvent(), eventsArray, false);
            events.clear();
            return groupEvent;
        }

        public RPTStateEvent createStateEvent(IRPTStateQuery query, boolean isFirst, boolean isLast, boolean isFlushing,
                double percentsComplete) {
            RPTEvent[] eventsArray = events.toArray(new RPTEvent[events.size()]);
            RPTStateEvent stateEvent = new RPTStateEvent(getSourceForOutgoingGroupEvent(), eventsArray, query, isFirst, isLast,
                    percentsComplete, isFlushing, false);
            events.clear();
            return stateEvent;
        }

        /**
         * Outgoing groups name the enclosing element as source, not the incoming group's source;
         * subclasses may override this.
         */
        protected Object getSourceForOutgoingGroupEvent() {
            return RPTAbstractElement.this;
        }

        protected Object getOriginalGroupEventSource() {
            return groupEventSource;
        }
    }

    protected boolean shouldCloneVolatileEventInGroup() {
        return true;
    }

    /**
     * The default copy is the event's own clone.
     */
    protected RPTEvent cloneForSendingInGroup(RPTEvent event) {
        return (RPTEvent) event.clone();
    }

    /**
     * Called by setSpec after the new spec is stored and the statistics are updated.
     */
    protected abstract void applySpec(Spec spec);

    /**
     * Called when a spec is replaced and on each incoming flush event.
     */
    protected abstract void clearState();

    /**
     * Optional hook run on spec replacement, after clearState.
     */
    protected void resetIndicesCachingFields() {};

    /**
     * Handles each event that is not a state, error, group or flush event; its output goes through
     * fireRPTEvent.
     */
    protected abstract void processSingleEvent(RPTEvent event);

    /**
     * Called by getEventContext whenever no cached context exists.
     */
    protected abstract IRPTEventContext createEventContext();

}
