package com.zalrizo.report;

import com.zalrizo.report.system.RPTSystem;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.OrderedMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Abstract base class for all kinds of RPTReport.
 */
public abstract class RPTAbstractReport extends RPTDefaultEventSource implements IRPTReport {

    //
    // Constructor and initialization
    //
    /**
     * Constructor.
     */
    protected RPTAbstractReport() {
        // prepare() runs from the base constructor before subclass field initializers. An override
        // must not depend on subclass fields being set yet.
        prepare();
    }

    /**
     * This method is called by constructor.
     */
    protected void prepare() {
        createdDate = new Date();
        processHandle = GlobalSystem.getProcessHandle();
        statistics_ = createElementStatistics();
    }

    // information that is not exposed through spec but is available
    // to the system
    private Date createdDate; // when the report was created
    private String processHandle;
    private ArrayList registeredManagerNames = new ArrayList(5);
    /**
     * The lock order is registeredManagerNames first, then sourceReferences. Any other code that
     * takes both locks must keep this order or risk deadlock.
     */
    protected IRPTReportRuntimeInfo createRuntimeInfo() {
        synchronized (registeredManagerNames) {
            synchronized (sourceReferences) {
                return new RPTReportRuntimeInfo(createdDate, processHandle,
                    (String[])registeredManagerNames.toArray(new String[registeredManagerNames.size()]),
                    sourceReferences.valueArray(new RPTReportReference[sourceReferences.size()]));
            }
        }
    }
    private OrderedMap<IRPTReport, IRPTReportReference> sourceReferences = new OrderedMap<IRPTReport, IRPTReportReference>();

    private Set<IRPTReportReference> pendingReconnectReferences = new HashSet<IRPTReportReference>();

    //
    // Statistics
    //
    /**
     * Factory method, returning RPTDefaultElementStats instance.
     *
     * @return An instance of RPTDefaultElementStats.
     */
    protected RPTDefaultElementStats createElementStatistics() {
        return new RPTDefaultElementStats();
    }

    /**
     * Returns the statistics information about the instance.
     *
     * @return the statistics information about the instance.
     */
    public IRPTElementStats getStatistics() throws RPTAccessException {
        try {
            IRPTElementSpec spec = this.getSpec();
            String elementType = RPTElementTypeRegistry.getInstance().getElementType(spec);

            statistics_.setElementClass((spec != null) ? spec.getClass().getName() : null);
            // Falls back to "<unknown>" when there is no spec or the registry has no type for it.
            statistics_.setElementType((spec != null) ? (elementType != null) ? elementType : "<unknown>" : "<unknown>");

            return statistics_;
        } catch (RPTAccessException e) {
            GlobalSystem.getLogFacility().error().write(e);
            // The checked access failure is logged and turned into an unchecked
            // IllegalStateException for callers.
            throw new IllegalStateException("Spec cannot be taken");
        }
    }

    /**
     * The statistics info for element.
     */
    protected RPTDefaultElementStats statistics_;

    //
    // Incoming events
    //
    /**
     * Performs processing of incoming events.
     *
     * @param event - incoming event
     */
    public final synchronized void processEvent(RPTEvent event) {
        // diagnostics message
        if ((GlobalSystem.getDiagnosticsCenter() != null) &&
            GlobalSystem.getDiagnosticsCenter().isEventDiagnosticsEnabled(this))
        {
            GlobalSystem.getLogFacility().debug().write(
                RPTUtilityFunctions.getDiagnosticMessageAboutEventProcessing(this, event),
                GlobalSystem.getDiagnosticsCenter().getEventDiagnosticsToStandartOutput());
        }

        // statistic
        boolean timeStatisticsEnabled = statistics_.isTimeStatisticsEnabled();
        // -1 marks that timing is off. firingEventTime_ is reset so that only a fire during this
        // event counts.
        long beginningTime = (timeStatisticsEnabled) ? System.currentTimeMillis() : -1;
        this.firingEventTime_ = -1;

        // process event
        if (event instanceof RPTReportManagerEvent) {
            // report has been registered or unregistered on a manager
            processManagerEvent((RPTReportManagerEvent)event);
        } else
            if (event instanceof RPTEventSourceStatusEvent) {
                processEventSourceStatusEvent((RPTEventSourceStatusEvent) event);
            } else
                if (event instanceof RPTReportStatusEvent) {
                    processReportStatusEvent((RPTReportStatusEvent) event);
                } else
                    if (event instanceof RPTStateEvent) {
                        processStateEvent((RPTStateEvent) event);
                    } else
                        if (event instanceof RPTDisconnectEvent) {
                            processDisconnectEvent((RPTDisconnectEvent) event);
                        } else
                            // another RPTEvent derivatives
                            processCustomEvent(event);

        // statistic
        if (timeStatisticsEnabled) {
            long finishingTime = System.currentTimeMillis();

            // If nothing was fired while handling this event, firingEventTime_ stays -1 and 0 is
            // passed instead.
            this.statistics_.addEventProcessingTime(beginningTime, finishingTime,
                ((firingEventTime_ >= 0) ? firingEventTime_ : 0));
        }
    }

    /**
     * Parses and processes event received from report manager the report is connected to.
     */
    protected void processManagerEvent(RPTReportManagerEvent event) {
        switch (event.getAction()) {
            // Action 0 means registered and 1 means unregistered, matching the codes fired in
            // wasRegisteredOnManager and wasUnregisteredOnManager.
            case RPTReportManagerEvent.ACTION_REPORT_REGISTERED:
                wasRegisteredOnManager(((IRPTReportManager)event.getSource()).getName());
                break;

            case RPTReportManagerEvent.ACTION_REPORT_UNREGISTERED:
                wasUnregisteredOnManager(((IRPTReportManager)event.getSource()).getName());
                break;

            default:
                break;
        }
    }

    /**
     * Parses and processes events received from event source the report is connected to.
     */
    protected void processEventSourceStatusEvent(RPTEventSourceStatusEvent event) {
        // Status events about other listeners on the same source are ignored.
        if (event.getEventListener() == this) {
            switch (event.getAction()) {
                case RPTEventSourceStatusEvent.ACTION_LISTENER_ADDED:
                    wasAddedToSource((IRPTEventSource)event.getSource(), event.getQuery());
                    break;

                case RPTEventSourceStatusEvent.ACTION_LISTENER_REMOVED:
                    wasRemovedFromSource((IRPTEventSource)event.getSource());
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Parsing and processing RPTReportStatusEvent.
     */
    protected void processReportStatusEvent(RPTReportStatusEvent event) {
        switch (event.getAction()) {
            // Only action 1, the code fired on unregistering from a manager, starts a reconnect.
            case RPTReportStatusEvent.ACTION_WAS_UNREGISTERED_ON_MANAGER:
                reconnectToReport((IRPTReport)event.getSource(), event.getManagerName());
                break;

            default:
                break;
        }
    }

    /**
     * Removes this report from the listeners of the disconnected source.
     */
    protected void processDisconnectEvent(RPTDisconnectEvent event) {
        // Only reports recorded through wasAddedToSource are detached. Anything else is just
        // logged.
        if (sourceReferences.containsKey(event.getSource())) {
            try {
                ((IRPTReport)event.getSource()).removeListener(this);
            } catch (RPTAccessException e) {
                GlobalSystem.getLogFacility().error().write("Cannot remove listener after getting RPTDisconnectEvent", e);
            }
        } else {
            GlobalSystem.getLogFacility().error().write("Process RPTDisconnectEvent from unknown source " + event.getSource());
        }
    }

    // disconnecting and reconnecting to reports

    /**
     * Starts reconnecting to the given source report in a separate thread.
     *
     * @param report - IRPTReport which is gone
     * @param managerName - name of the manager which hosts IRPTReport source
     */
    private void reconnectToReport(IRPTReport report, String managerName) {
        // No reconnect is attempted while the system is shutting down.
        if (GlobalSystem.isUninitializing()) {
            return;
        }

        synchronized (sourceReferences) {
            IRPTReportReference referenceToConnect = getReportReferenceToConnect(report.getName(), managerName);
            // The pending set keeps one reconnector thread per reference. A second status event
            // for the same source is dropped until the first reconnector ends.
            if (referenceToConnect != null && pendingReconnectReferences.add(referenceToConnect)) {
                createReportReconnector().reconnect(report, managerName, referenceToConnect.getReportName(),
                    referenceToConnect.getStateQuery());
            }
        }
    }


    /**
     * Performs getting an instance of IRPTReportReference.
     *
     * @param reportName - the name of the IRPTReport
     * @param managerName - name of the manager which hosts IRPTReport source
     *
     * @return A reference to the IRPTReport.
     */
    protected IRPTReportReference getReportReferenceToConnect(String reportName, String managerName) {
        IRPTReportReference reference = null;

        // Returns the first reference whose report name matches and whose manager list contains
        // managerName. Returns null if none matches.
        for (int i = 0; i < sourceReferences.size(); i++) {
            IRPTReportReference r = sourceReferences.getByIndex(i);
            if (r.getReportName().equals(reportName) &&
                UtilityFunctions.indexOfInArray(managerName, r.getManagersReportIsRegisteredWith()) >= 0) {
                reference = r;
                break;
            }
        }

        return reference;
    }

    protected void detachFromDeadReport(IRPTReport report, IRPTStateQuery stateQuery)
        throws RPTAccessException
    {
        // Flushing before removing the listener clears state taken from the dead source, but only
        // when the spec asks for it.
        if (((RPTAbstractReportSpec) getSpec()).isClearStateOnDisconnect()) {
            RPTFlushEvent flushEvent = new RPTFlushEvent(report);
            processEvent(flushEvent);
        }
        report.removeListener(this);
    }

    protected ReportReconnector createReportReconnector() {
        return new ReportReconnector();
    }

    // ReportReconnector class
    protected class ReportReconnector extends Thread {
        public ReportReconnector() {
            super("Report reconnector");
        }
        public void reconnect(IRPTReport oldSourceReport, String managerName, String reportName, IRPTStateQuery stateQuery) {
            String sourceName = "<unknown>";
            try {
                sourceName = ((IRPTReportSpec)getSpec()).getReportName();
            } catch (RPTAccessException e) {
                GlobalSystem.getLogFacility().debug().write(e);
            }
            setName("Report reconnector from \"" + sourceName + "\" to \"" + reportName + "\"");
            
            // Default schedule: up to 10 attempts spaced 2000 ms apart, so about 20 s in all.
            reconnect(oldSourceReport, managerName, reportName, stateQuery, 2 * 1000, 10);
        }
        public void reconnect(IRPTReport oldSourceReport,
                              String managerName,
                              String reportName,
                              IRPTStateQuery stateQuery,
                              int timeoutMilliseconds,
                              int attemptsCount)
        {
            managerName_ = managerName;
            reportName_ = reportName;
            query_ = stateQuery;
            timeoutMilliseconds_ = timeoutMilliseconds;
            attemptsCount_ = attemptsCount;
            oldSourceReport_ = oldSourceReport;

            // Each ReportReconnector is a Thread and can be started only once. That is why
            // createReportReconnector builds a fresh one per reconnect.
            start();
        }
        public void run() {
            GlobalSystem.getLogFacility().debug().write("Start reconnecting to report \"" + reportName_ + "\"");

            try {
                if (oldSourceReport_ != null) {
                    detachFromDeadReport(oldSourceReport_, query_);
                }
            } catch (RPTAccessException e) {
                GlobalSystem.getLogFacility().error().write(e);
            }

            // Every attempt sleeps first, so the first try happens one full timeout after
            // detaching.
            for (int i = 0; i < attemptsCount_; i++) {
                try {
                    sleep(timeoutMilliseconds_);
                } catch (InterruptedException e) {
                    GlobalSystem.getLogFacility().error().write(e);
                }

                // Stops as soon as this report is unregistered from every manager. The entry is
                // then removed from pendingReconnectReferences after the loop.
                synchronized (registeredManagerNames) {
                    // stop when this report is no longer registered with any manager
                    if (registeredManagerNames.isEmpty())
                        break;
                }

                // get actual report manager
                IRPTReportManager manager =
                    RPTReportManagerRegistry.getInstance().getReportManager(managerName_);
                if (manager != null) {
                    // get actual source report
                    try {
                        IRPTReport report = manager.getReport(reportName_);
                        if (report != null) {
                            attachToLiveReport(report, query_);
                            // Reached only on success. The flush after reattaching depends on the
                            // system-wide flag, while the spec-level flush happens in
                            // detachFromDeadReport.
                            if (!RPTSystem.getClearStateWhenSourceIsDown()) {
                                // report disconnected so clear all state
                                // that was got from it
                                if (oldSourceReport_ != null) {
                                    processEvent(new RPTFlushEvent(oldSourceReport_));
                                }
                            }
                            synchronized (sourceReferences) {
                                // Removal works only if RPTReportReference equality matches the
                                // reference added in reconnectToReport. Otherwise later reconnects
                                // for this source would be blocked.
                                pendingReconnectReferences.remove(new RPTReportReference(reportName_, managerName_, query_));
                            }
                            return;
                        } else {
                            // report does not exist
                            GlobalSystem.getLogFacility().debug().write("Connection attempt " + (i + 1) + " of " + attemptsCount_ + " to report \"" + reportName_ + "\" failed");
                            // The error is logged only after the final failed attempt. Earlier
                            // failures go to debug.
                            if (i == attemptsCount_ - 1) {
                                // writing error to log after last (unsuccessful) attempt
                                GlobalSystem.getLogFacility().error().write("Couldn't restore connection. Report with name \"" + reportName_ + "\" doesn't exist");
                            }
                        }
                    } catch (RPTIllegalListenerException e) {
                        // next attempt
                        GlobalSystem.getLogFacility().warning().write(e);
                    } catch (RPTAccessException e) {
                        // next attempt
                        GlobalSystem.getLogFacility().debug().write("Connection attempt " + (i + 1) + " of " + attemptsCount_ + " to report " + reportName_ + " failed");
                        GlobalSystem.getLogFacility().debug().write(e);
                    }
                }
            } // for attemptsCount_
            synchronized (sourceReferences) {
                pendingReconnectReferences.remove(new RPTReportReference(reportName_, managerName_, query_));
            }
        }
        protected int timeoutMilliseconds_;
        protected int attemptsCount_;
        protected String managerName_;
        protected String reportName_;
        protected IRPTStateQuery query_;
        protected IRPTReport oldSourceReport_;
    } // ReportReconnector

    protected void attachToLiveReport(IRPTReport report, IRPTStateQuery stateQuery) throws RPTAccessException, RPTIllegalListenerException {
        report.addListener(this, stateQuery);
    }

    /**
     * Parsing and processing of incoming RPTStateEvent from event source the report is connected to.
     *
     * @param event the incoming RPTState event.
     */
    protected void processStateEvent(RPTStateEvent event) {
        // a flushing state event is preceded by a flush event
        if (event.isFlushing()) {
            // A flushing state event first delivers a synthetic flush, so subclasses drop old
            // state before the new state arrives.
            processCustomEvent(new RPTFlushEvent(event.getSource()));
        }

        processCustomEvent(event);
    }

    /**
     * Parsing and processing of incoming custom IRPTEvent.
     *
     * @param event the incoming custom IRPTEvent.
     */
    protected abstract void processCustomEvent(RPTEvent event);

    /**
     * Returns run-time information about the report.
     *
     * @return the IRPTReportRuntimeInfo instance with run-time information about the report.
     */
    public IRPTReportRuntimeInfo getRuntimeInfo() {
        return createRuntimeInfo();
    }

    // listeners

    /**
     * Adds report manager to the list of those managers that this report is registered with.
     *
     * @param managerName the name of report manager that this report has been registered with.
     */
    protected void wasRegisteredOnManager(String managerName) {
        synchronized (registeredManagerNames) {
            // Duplicate registrations are ignored, so each manager is listed and announced only
            // once.
            if (!registeredManagerNames.contains(managerName)) {
                registeredManagerNames.add(managerName);
                fireRPTEvent(new RPTReportStatusEvent(this, managerName, RPTReportStatusEvent.ACTION_WAS_REGISTERED_ON_MANAGER));
            }
        }
    }

    /**
     * Removes report manager from the list of those managers that this report is registered with.
     *
     * @param managerName the name of the report manager that this report has been unregistered from.
     */
    protected void wasUnregisteredOnManager(String managerName) {
        synchronized (registeredManagerNames) {
            // An event fires only when the name was actually present.
            if (registeredManagerNames.remove(managerName)) {
                fireRPTEvent(new RPTReportStatusEvent(this, managerName, RPTReportStatusEvent.ACTION_WAS_UNREGISTERED_ON_MANAGER));
            }
        }
    }

    protected void wasAddedToSource(IRPTEventSource source, IRPTStateQuery stateQuery) {
        synchronized (sourceReferences) {
            // Only report sources are tracked. Other event sources are ignored.
            if (source instanceof IRPTReport) {
                IRPTReport report = (IRPTReport)source;
                IRPTReportReference reference = createReportReference(report, stateQuery);
                sourceReferences.put(report, reference);
                fireRPTEvent(new RPTReportSourceStatusEvent(
                        this, reference, RPTReportSourceStatusEvent.REPORT_SOURCE_ADDED));
            }
        }
    }

    protected IRPTReportReference createReportReference(IRPTReport report, IRPTStateQuery stateQuery) {
        return new RPTReportReference(report, stateQuery);
    }

    protected void wasRemovedFromSource(IRPTEventSource source) {
        synchronized (sourceReferences) {
            // A flush can still happen here even if the source was never tracked, because it
            // depends only on the spec flag.
            IRPTReportReference reference = sourceReferences.remove(source);
            if (reference != null) {
                fireRPTEvent(new RPTReportSourceStatusEvent(
                    this, reference, RPTReportSourceStatusEvent.REPORT_SOURCE_REMOVED));
            }

            // pass this event thru state event engine to make events data to flush out.
            // It's done only when spec setup tells us to do so.
            try {
                if (((RPTAbstractReportSpec)getSpec()).isClearStateOnDisconnect()) {
                    processEvent(new RPTFlushEvent(source));
                }
            } catch (RPTAccessException e) {
                GlobalSystem.getLogFacility().error().write(e);
            }
        }
    }

    /**
     * Subscribes the listener to the data feed. First checks whether a report listener may subscribe
     * to this report. Then adds the listener to the list of listeners bounded with the specified query.
     */
    public void addListener(IRPTEventListener listener, IRPTStateQuery stateQuery)
        throws RPTIllegalListenerException, RPTAccessException
    {
        // Checks that a report listener may subscribe to this report before the subscription is
        // made.
        checkPossibleReportSubscription(listener);
        addListenerImpl(listener, stateQuery);
    }

    /**
     * A hook which can be used by deriving classes to override the default behavior of adding
     * subscription.
     */
    protected void addListenerImpl(IRPTEventListener listener, IRPTStateQuery stateQuery)
        throws RPTIllegalListenerException, RPTAccessException
    {
        super.addListener(listener, stateQuery);
    }

    /**
     * Checks whether the given listener, if it is a report, may subscribe to this report.
     */
    protected void checkPossibleReportSubscription(IRPTEventListener listener)
        throws RPTIllegalListenerException, RPTAccessException
    {
        if (listener instanceof IRPTReport) {
            RPTUtilityFunctions.checkPossibleReportSubscription((IRPTReport)listener, this);
        }
    }

    protected long firingEventTime_ = 0;

    /**
     * Fires proper event after its processing in the report.
     *
     * @param event The proper event.
     */
    protected void fireRPTEvent(RPTEvent event) {
        // Stores the duration of the last fire so processEvent can pass it to the statistics.
        if (this.statistics_.isTimeStatisticsEnabled()) {
            long beginningTime = System.currentTimeMillis();
            super.fireRPTEvent(event);
            long endTime = System.currentTimeMillis();

            firingEventTime_ = endTime - beginningTime;
            this.statistics_.addFiredEventCount(firingEventTime_, 1);

        } else {
            super.fireRPTEvent(event);
        }
    }
} // RPTAbstractReport
