/*
 * Presents several other reports as one report. The spec lists report references, and for each
 * state query a FacadeQueryEventSource listens on every referenced report while it has listeners
 * of its own. Events from those reports pass through a StateJoiner, which lets only the first
 * flushing state event of a round keep its flushing flag, so listeners do not see one flush per
 * source. setSpec swaps the references: it clears state, notifies listeners, detaches every query
 * source from the old references and attaches them to the new ones. The query sources read spec_
 * from the enclosing report, so they always follow its current references.
 */
package com.zalrizo.report.facade;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.IRPTReportReference;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAbstractReport;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTDefaultEventSource;
import com.zalrizo.report.RPTElementStatusEvent;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTFlushEvent;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.RPTSimpleEventSource;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.OrderedMap;

import java.util.HashSet;

/**
 * An implementation of an <code>IRPTReport</code> interface able to join multiple other reports
 * and provide them to the client as a single source.
 *
 */

public class RPTFacadeReport extends RPTAbstractReport
{

    /**
     * Replaced only through setSpec; query sources read its references each time they attach or
     * detach.
     */
    protected RPTFacadeReportSpec spec_;

    // =======================================================================

    /**
     * An implementation of a query event source of a Facade Report.
     */
    protected class FacadeQueryEventSource extends RPTDefaultEventSource.QueryEventSource
    {
        // listens for and duplicates (updates) state of sources
        private IRPTEventListener sourcesListener;
        /**
         * True between a successful attach and detachFromSourcesNow. It keeps attachToSources from
         * registering the listener twice.
         */
        private boolean attached = false;
        /**
         * The query this source was created for, passed on when attaching to the referenced
         * reports.
         */
        private IRPTStateQuery query;

        public FacadeQueryEventSource(IRPTStateQuery stateQuery)
                throws RPTIllegalListenerException, RPTAccessException
        {
            super(null);  // There are no sub-sources.
            query = stateQuery;
            // Built once here and rebuilt in attachToSource, which starts a new StateJoiner with
            // an empty set of seen sources.
            sourcesListener = createSourcesListener();
        }

        protected IRPTEventListener createSourcesListener()
        {
            return new StateJoiner()
            {
                protected void fireRPTEvent(RPTEvent event)
                {
                    // System events go to the facade report itself. All other events, with their
                    // flushing flag already adjusted by StateJoiner, reach the listeners of this
                    // query source.
                    if (RPTEvent.isSystemEvent(event))
                        RPTFacadeReport.this.processEvent(event);
                    else
                        FacadeQueryEventSource.this.fireRPTEvent(event);
                }
            };
        }

        public void attachToSources()
        {
            // Connects only once there is a listener and no existing attachment. On failure the
            // error is logged and attached stays false, so the next addListener tries again.
            if (getListenerCount() > 0 && !isAttached())
                try
                {
                    RPTUtilityFunctions.attachReportToSources(sourcesListener, spec_.getReportReferences(), query);
                    attached = true;
                }
                catch (RPTAccessException e)
                {
                    GlobalSystem.getLogFacility().error().write(e);
                }
        }

        public void detachFromSources()
        {
            // Disconnects only when the last listener is gone, so removing one of several
            // listeners keeps the sources attached.
            if (getListenerCount() <= 0)
                detachFromSourcesNow();
        }

        private void detachFromSourcesNow()
        {
            // Unlike detachFromSources, this ignores the listener count; detachSpec uses it to
            // leave the old references whether or not anyone is listening. Errors are logged and
            // leave attached unchanged.
            if (isAttached())
                try
                {
                    RPTUtilityFunctions.detachReportFromSources(sourcesListener, spec_.getReportReferences());
                    attached = false;
                }
                catch (RPTAccessException e)
                {
                    GlobalSystem.getLogFacility().error().write(e);
                }
                catch (RPTIllegalListenerException e)
                {
                    GlobalSystem.getLogFacility().error().write(e);
                }
        }

        public synchronized void detachFromSource(IRPTReport source) throws RPTAccessException
        {
            // Removes the listener from this one report only and leaves the attached flag as it
            // is.
            source.removeListener(sourcesListener);
        }

        public synchronized void attachToSource(IRPTReport source)
                throws RPTIllegalListenerException, RPTAccessException
        {
            // Reattaches to the whole reference set rather than to the single report: it detaches
            // from every referenced report, then resolves a fresh report array and attaches a
            // newly built listener if anyone is still listening.
            RPTUtilityFunctions.detachReportFromSources(sourcesListener, spec_.getReportReferences());
            if (getListenerCount() > 0)
            {
                // Request a fresh sources array.
                IRPTReport[] sources = RPTUtilityFunctions.findReports(spec_.getReportReferences());
                sourcesListener = createSourcesListener();
                RPTUtilityFunctions.attachReportToSources(sourcesListener, sources, query);
                attached = true;
            }
        }

        public boolean isAttached()
        {
            return attached;
        }

        public synchronized void requestState(IRPTEventListener listener, IRPTStateQuery query)
                throws RPTIllegalListenerException, RPTAccessException
        {
            // While detached, state requests produce no events.
            if (isAttached())
                super.requestState(listener, query);
        }

        public synchronized void addListener(IRPTEventListener listener, IRPTStateQuery query)
                throws RPTIllegalListenerException, RPTAccessException
        {
            // Adding first makes the listener count positive, which attachToSources needs before
            // it will connect.
            super.addListener(listener, query);
            attachToSources();
        }

        public synchronized void removeListener(IRPTEventListener listener) throws RPTAccessException
        {
            // Removing first lets detachFromSources see the updated count; it disconnects when
            // this was the last listener.
            super.removeListener(listener);
            detachFromSources();
        }
    }

    // =======================================================================

    public RPTFacadeReport(RPTFacadeReportSpec spec)
            throws RPTElementStructureException
    {
        // On this first call spec_ is null, so setSpec only validates and installs the spec, with
        // no flush, detach or structure event.
        setSpec(spec);
    }

    protected RPTSimpleEventSource getEventSource(IRPTStateQuery stateQuery)
            throws RPTIllegalListenerException, RPTAccessException
    {
        // Each distinct state query gets its own facade source, with its own listener on the
        // referenced reports.
        return new FacadeQueryEventSource(stateQuery);
    }

    public IRPTEventContext getEventContext()
    {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public String getName()
    {
        return spec_.getReportName();
    }

    public IRPTElementSpec getSpec()
    {
        // Callers get a clone. The clone has its own references array but shares the reference
        // objects themselves.
        return (IRPTElementSpec)spec_.clone();
    }

    public boolean setSpec(IRPTElementSpec spec) throws RPTElementStructureException
    {
        if (spec == null)
            throw RPTElementStructureException.createElementIsNull("specification");
        if (!(spec instanceof RPTFacadeReportSpec))
            throw new IllegalArgumentException("Spec must be an instance of " + RPTFacadeReportSpec.class);

        boolean changed = false;
        boolean wasNull = (spec_ == null);
        boolean wasListened = (getListenerCount() > 0);
        // An equal spec leaves everything as it is and returns false.
        if (wasNull || !spec_.equals(spec))
        {
            // Validation runs before any state changes, so a spec that fails checkStructure leaves
            // the current one in place.
            spec.checkStructure();

            // Listeners are told to flush before the old sources are detached and the new ones
            // attached, so stale data is dropped before new data can arrive.
            if (!wasNull)
            {
                clearState();
                if (wasListened)
                    fireRPTEvent(new RPTFlushEvent(this));
            }

            if (!wasNull)
                detachSpec(spec_);

            spec_ = (RPTFacadeReportSpec)spec;
            applySpec(spec_);

            // The structure change is announced only when an existing spec was replaced and
            // someone was listening at the start of the call.
            if (!wasNull && wasListened)
                fireRPTEvent(new RPTElementStatusEvent(this, RPTElementStatusEvent.ACTION_STRUCTURE_CHANGED));
            changed = true;
        }
        return changed;
    }

    protected void clearState()
    {
        try
        {
            // Detaches this report from the reports it currently listens to. Access and listener
            // errors are logged rather than thrown, so setSpec continues.
            RPTUtilityFunctions.detachReportFromItsSources(this);
        }
        catch (RPTAccessException e)
        {
            GlobalSystem.getLogFacility().error().write(e);
        }
        catch (RPTIllegalListenerException e)
        {
            GlobalSystem.getLogFacility().error().write(e);
        }

    }

    protected void detachSpec(RPTFacadeReportSpec spec)
    {
        // Detach reference from this report to all reports.
        OrderedMap qSources = querySources_;
        // Every existing query source leaves the old references, regardless of how many listeners
        // it has.
        int size = qSources.size();
        for (int i = 0; i < size; ++i)
        {
            FacadeQueryEventSource qs = (FacadeQueryEventSource)qSources.get(i);
            qs.detachFromSourcesNow();
        }
    }

    protected void applySpec(RPTFacadeReportSpec spec)
    {
        // Attach reference from this report to all reports.
        OrderedMap myQSources = querySources_;
        // attachToSources connects only the query sources that have listeners and are not yet
        // attached.
        int size = myQSources.size();
        for (int i = 0; i < size; ++i)
        {
            FacadeQueryEventSource qs = (FacadeQueryEventSource)myQSources.get(i);
            qs.attachToSources();
        }
    }

    public synchronized void requestState(IRPTEventListener listener, IRPTStateQuery query)
            throws RPTIllegalListenerException, RPTAccessException
    {
        // A single redirector receives the state from the facade and from every referenced report.
        // StateJoiner therefore sees all of their flushing events together: if two reports send
        // flushing state, only the first one reaches the listener flagged as flushing.
        StateRedirector redirector = new StateRedirector(listener);
        super.requestState(redirector, query);

        // query sources directly
        RPTFacadeReportSpec spec = spec_;
        // References are resolved again on each call, and each referenced report is asked directly
        // using the same query.
        IRPTReport[] customSources = RPTUtilityFunctions.findReports(spec.getReportReferences());
        for (int i = 0; i < customSources.length; ++i)
            customSources[i].requestState(redirector, query);
    }

    protected void processCustomEvent(RPTEvent customEvent)
    {
        // Custom events are passed to this report's listeners unchanged.
        fireRPTEvent(customEvent);
    }

    protected IRPTReportReference getReportReferenceToConnect(
            String reportName, String specOfManagersReportIsRegisteredWith)
    {
        RPTFacadeReportSpec spec = spec_;
        IRPTReportReference appropReference = null;
        // Returns the first reference whose report name matches and whose managers include the
        // given value. Returns null when none matches or the spec has no references.
        int count = spec.getReportReferenceCount();
        for (int i = 0; i < count; ++i)
        {
            IRPTReportReference reportReference = spec.getReportReferenceAt(i);
            if (!reportReference.getReportName().equals(reportName))
                continue;

            // The name match alone is not enough; the given value must also be found by
            // UtilityFunctions.indexOfInArray among the reference's managers.
            if (UtilityFunctions.indexOfInArray(specOfManagersReportIsRegisteredWith,
                                            reportReference.getManagersReportIsRegisteredWith()) >= 0)
            {
                appropReference = reportReference;
                break;
            }
        }
        return appropReference;
    }

    protected void detachFromDeadReport(IRPTReport report, IRPTStateQuery query)
            throws RPTAccessException
    {
        // The query source is looked up by getQueryKey(query). If no source exists for that query,
        // nothing happens.
        FacadeQueryEventSource qs = (FacadeQueryEventSource)querySources_.get(getQueryKey(query));
        if (qs != null)
            qs.detachFromSource(report);
    }

    protected void attachToLiveReport(IRPTReport report, IRPTStateQuery query)
            throws RPTAccessException, RPTIllegalListenerException
    {
        FacadeQueryEventSource qs = (FacadeQueryEventSource)querySources_.get(getQueryKey(query));
        if (qs != null)
            qs.attachToSource(report);
    }

    // =======================================================================

    /**
     * An event listener modifying flushing events from multiple event sources.
     * It clears the flushing flag on all but the first flushing event of a round.
     */
    protected static abstract class StateJoiner implements IRPTEventListener
    {

        /**
         * Holds the sources that have sent a flushing state event in the current round.
         */
        HashSet sourceSet_ = new HashSet();

        public StateJoiner()
        {
        }

        public void processEvent(RPTEvent event)
        {
            // Trace with sources A and B. A flushes: the set is empty, so A is added and the event
            // passes unchanged. B flushes: B is new and the set is not empty, so B gets a copy
            // with flushing false. A flushes again: A is already in the set, so the set is
            // cleared, A is added back and its flush passes unchanged, starting a new round.
            if (event instanceof RPTStateEvent && ((RPTStateEvent)event).isFlushing())
            {
                if (sourceSet_.contains(event.getSource()))
                    sourceSet_.clear();
                else if (sourceSet_.size() > 0)
                {
                    RPTStateEvent stateEvent = (RPTStateEvent)event;
                    // The copy keeps every field of the original except the flushing flag, which
                    // is set to false.
                    event = new RPTStateEvent(stateEvent.getSource(), stateEvent.getEvents(), stateEvent.getStateQuery(),
                            stateEvent.isFirst(), stateEvent.isLast(), false,
                            stateEvent.isEventDataVolatile()
                            );
                }
                // Recorded whether or not the flag was cleared; non-flushing and non-state events
                // never touch the set.
                sourceSet_.add(event.getSource());
            }
            fireRPTEvent(event);
        }

        protected abstract void fireRPTEvent(RPTEvent event);
    }

    /**
     * An event listener redirecting events to another listener.
     */
    protected static class StateRedirector extends StateJoiner
    {

        IRPTEventListener listener_;

        public StateRedirector(IRPTEventListener listener)
        {
            listener_ = listener;
        }

        protected void fireRPTEvent(RPTEvent event)
        {
            // Forwards to the listener given at construction.
            listener_.processEvent(event);
        }
    }
}
