/*
 * Abstract base for a link to one adjacent event broker: outbound events arrive through onEvent
 * and are either dispatched at once under dispatchLock_ or posted to an EventQueueDispatcher,
 * whose EventFunctor later calls the subclass's dispatchEvent. Inbound events enter through
 * postEvent and go to the local broker's onProcessIncommingEvent. Three protection checks guard
 * the outgoing queue: queue weight, dispatch lag and high watermark. When one trips, a one-shot
 * flag makes the proxy clear the queue, publish a system alert and call disconnect. The watermark
 * check can instead throw back to the upstream proxy. A self-rescheduling HeartbeatTimerTask sends
 * a heartbeat whenever nothing was sent within heartbeatInterval_.
 */
package com.zalrizo.eventsrvc;

import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.eventsrvc.event.ESEventUtilities;
import com.zalrizo.eventsrvc.event.ESHeartbeatEvent;
import com.zalrizo.protocol.DefaultThreadFactory;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventDispatcher;
import com.zalrizo.util.SystemUtilities;
import com.zalrizo.util.TimerTask;
import com.zalrizo.util.esevent.SystemAlertEvent;
import com.zalrizo.util.map.ObjectCounterMap;
import com.zalrizo.util.multibin.MultiBinEventThread;
import com.zalrizo.util.xml.XMLData;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The overridden onEvent receives events bound for the adjacent broker. getPublisherId returns the
 * id drawn once in the main constructor.
 */
public abstract class ESEventBrokerProxy implements IESPublisher, IESSubscriber {
    public static boolean TEMP_DEBUG_ = false;

    /**
     * maintain counts of dependent advertisers / subscribers per topic
     */
    protected final ObjectCounterMap<ESTopic> advertisementDependencyCounters_ = new ObjectCounterMap<ESTopic>();
    /**
     * Per-topic count of dependent subscribers, kept like advertisementDependencyCounters_ through
     * the add, get and rmv methods below.
     */
    protected final ObjectCounterMap<ESTopic> subscriptionDependencyCounters_ = new ObjectCounterMap<ESTopic>();
    /**
     * Set once, by compareAndSet, when a protection check or a high-watermark disconnect fires.
     * From then on onEvent refuses every event, and no code in this class resets it.
     */
    protected final AtomicBoolean isToTerminateOnProtectionThresholdExceeded_ = new AtomicBoolean();
    /**
     * Compared against the dispatcher's queue weight, not its event count. Zero or less turns the
     * check off in onEvent.
     */
    protected int outgoingQueueThreshold_;
    /**
     * Held in msec, converted from seconds in initializeEventQueuing. Zero turns the lag check
     * off, and EventFunctor then skips its timestamps too.
     */
    protected long dispatchLagThreshold_;
    /**
     * In msec. When not configured it defaults to half the lag threshold: a 30 s threshold gives
     * 30000 / 2000 = 15, so 15000 ms.
     */
    protected long dispatchLagWarningThreshold_;
    /**
     * Non-zero only while EventFunctor is inside a dispatch, because it is stamped before and
     * zeroed after. isDispatchLaggingBehind therefore measures how long the current dispatch has
     * been running.
     */
    protected long timeOfLastEventDispatch_;
    /**
     * Throttles lag warnings to one per 5000 ms. Zero means no warning episode is in progress.
     */
    protected long lastLagReportTime_;
    /**
     * Non-admin events are checked against this in onEvent only when it is positive. It is also
     * pushed down to the queue's MultiBinEventThread.
     */
    protected int highWatermark_;
    /**
     * Passed to the MultiBinEventThread only when it is zero or more.
     */
    protected int lowWatermark_;
    protected boolean isLoggingWatermark_;
    protected boolean disconnectOnHighWatermark_;
    protected final Object watermarkLock_ = new Object();
    /**
     * Read and written under dispatchLock_, both by the send paths and by HeartbeatTimerTask,
     * which uses it to decide whether the link has been idle.
     */
    protected long timeLastEventWasSent_;
    protected int heartbeatInterval_;   // defaults to zero; configured in seconds, held in msec
    protected EventQueueDispatcher eventQueueDispatcher_;
    /**
     * Volatile because initializeEventQueuing replaces it with the dispatcher's own lock. Once
     * replaced, onEvent, EventFunctor, HeartbeatTimerTask and the dispatcher all synchronize on
     * one monitor.
     */
    protected volatile Object dispatchLock_ = new Object();
    protected boolean remoteEventBrokerIsConnected_;
    protected ESEventBroker localEventBroker_;
    protected XMLData properties_;
    protected String adjacentEventBrokerName_;
    /**
     * Integer.MIN_VALUE until assigned. onEvent drops non-admin events whose originating broker id
     * equals it, so events are not echoed back to the broker they came from.
     */
    protected int adjacentEventBrokerId_ = Integer.MIN_VALUE;
    protected boolean isEndPoint_;
    protected boolean areOutboundEventsOriginatedExternallySent_;
    protected boolean areInboundEventsForwardedExternally_;
    protected boolean isAlwaysInitiatingReconnection_;
    protected boolean isCriticalConnection_;
    protected boolean isNotReconnecting_;
    protected boolean isConnectionToSingleton_;
    /**
     * Evaluated once when the class loads; it picks which stack dump dumpStack performs.
     */
    protected static final boolean NativeEnabled_ = SystemUtilities.isDumpAllStacksNativeEnabled();
    protected String name_;
    protected int publisherId_;


    /**
     * Leaves every field at its default, so no queue is created and publisherId_ stays 0, the
     * unassigned value described at getPublisherId.
     */
    protected ESEventBrokerProxy() {
    }


    public ESEventBrokerProxy(String name_, ESEventBroker localEventBroker_, XMLData properties_) {
        this.name_ = name_;
        this.properties_ = properties_;
        this.localEventBroker_ = localEventBroker_;
        this.publisherId_ = ESDefaultPublisher.generateId();
        // Must run after localEventBroker_ is assigned, because it reads that broker's queuing
        // flag and config.
        initializeEventQueuing();
    }


    /**
     * A single-thread executor runs disconnect handling one task at a time on threads named after
     * this proxy plus a running number.
     */
    protected ExecutorService createDisconnectHandlerExecutor() {
        return Executors.newSingleThreadExecutor(new DefaultThreadFactory() {
            @Override
            protected final String buildThreadName() {
                return ESEventBrokerProxy.this.getName() + " disconnect handler " + super.threadNumber_.getAndIncrement();
            }
        });
    }


    public int addDependentSubscriber(ESTopic topic) {
        // The result of add is raised by one to form the returned count.
        return (subscriptionDependencyCounters_.add(topic) + 1);
    }


    public int getDependentSubscriberCount(ESTopic topic) {
        int count = subscriptionDependencyCounters_.get(topic);
        // A stored value of Integer.MIN_VALUE is reported as 0.
        return ((Integer.MIN_VALUE != count) ? count : 0);
    }


    public int rmvDependentSubscriber(ESTopic topic) {
        // Decrements by one. A positive result from modify is lowered by one before it is
        // returned, and anything else is reported as 0, so 3 becomes 2 and 0 or below becomes 0.
        int rmvCountAfterRmv = subscriptionDependencyCounters_.modify(topic, -1);
        return ((0 < rmvCountAfterRmv) ? (rmvCountAfterRmv - 1) : 0);
    }


    public int addDependentAdvertiser(ESTopic topic) {
        // Same counting scheme as addDependentSubscriber, applied to advertisements.
        return (advertisementDependencyCounters_.add(topic) + 1);
    }


    public int getDependentAdvertiserCount(ESTopic topic) {
        int count = advertisementDependencyCounters_.get(topic);
        return ((Integer.MIN_VALUE != count) ? count : 0);
    }


    public int rmvDependentAdvertiser(ESTopic topic) {
        // Same as rmvDependentSubscriber: a positive result from modify is lowered by one, and
        // anything else becomes 0.
        int rmvCountAfterRmv = advertisementDependencyCounters_.modify(topic, -1);
        return ((0 < rmvCountAfterRmv) ? (rmvCountAfterRmv - 1) : 0);
    }


    public abstract void disconnect();


    public abstract String getKind();


    public void close() {
        // With queuing disabled there is no dispatcher, so close does nothing here.
        if (null != eventQueueDispatcher_) {
            eventQueueDispatcher_.close();
        }
    }


    public final String getName() {
        return name_;
    }


    public boolean isAlwaysInitiatingReconnection() {
        return isAlwaysInitiatingReconnection_;
    }


    public final boolean isNotReconnecting() {
        return isNotReconnecting_;
    }


    public final boolean isCritical() {
        return isCriticalConnection_;
    }


    public final boolean isConnectionToSingleton() {
        return isConnectionToSingleton_;
    }


    public final XMLData getProperties() {
        return properties_;
    }


    public final ESEventBroker getLocalEventBroker() {
        return localEventBroker_;
    }


    public final int getDebugLevel() {
        // Delegates to the local broker, so it needs localEventBroker_ to be set, which the
        // protected no-arg constructor does not do.
        return localEventBroker_.getDebugLevel();
    }


    public final boolean isDebugOutputToConsole() {
        return localEventBroker_.isDebugOutputToConsole();
    }


    public final boolean areOutboundEventsOriginatedExternallySent() {
        return areOutboundEventsOriginatedExternallySent_;
    }


    public final boolean areInboundEventsForwardedExternally() {
        return areInboundEventsForwardedExternally_;
    }


    public abstract boolean isLinkActive();


    public final boolean isEndPoint() {
        return isEndPoint_;
    }


    public final int getAdjacentEventBrokerId() {
        return adjacentEventBrokerId_;
    }


    /**
     * records the connection state; on connect, starts the heartbeat timer when a heartbeat interval is configured
     */
    public final void setRemoteEventBrokerIsConnected(boolean remoteEventBrokerIsConnected_) {
        this.remoteEventBrokerIsConnected_ = remoteEventBrokerIsConnected_;
        // Each connect builds a fresh heartbeat event owned by this proxy and starts one timer
        // chain. Setting false schedules nothing; the running task sees the flag and stops
        // rescheduling itself.
        if (remoteEventBrokerIsConnected_ && (0 < heartbeatInterval_)) {
            heartBeatEvent_ = new ESHeartbeatEvent();
            ESEventUtilities.setEventOwnership(heartBeatEvent_, this, localEventBroker_.getId());
            // No heartbeat chain is started while the global system is uninitializing.
            if (!GlobalSystem.isUninitializing()) {
                GlobalSystem.getTimer().schedule(new HeartbeatTimerTask(), heartbeatInterval_);
            }
        }
    }


    public abstract boolean initiatedConnection();


    /**
     * hands an event to this proxy for dispatch to the adjacent event broker, either directly or via the
     * outgoing event queue
     * <p/>
     */
    @Override
    public final boolean onEvent(ESEventBase event) throws ESException {
        // Once a protection threshold has tripped, every later event is refused without logging.
        if (isToTerminateOnProtectionThresholdExceeded_.get()) {
            return false;
        }

        // Admin events skip this gate. Other events are dropped while the link is down, or when
        // they originated at the adjacent broker itself.
        if (!ESEventUtilities.isAdminEvent(event) &&
                (!remoteEventBrokerIsConnected_ || (adjacentEventBrokerId_ == event.getOriginatingEventBrokerId()))) {
            EventService.getLogFacility().warning().write(getName(), " ignoring ", event.getClass().getName(), " from ", ESEventUtilities.getOwner(event),
                    ", topic=", event.getTopic(),
                    ", isAdminEvent=", ESEventUtilities.isAdminEvent(event),
                    ", remoteEventBrokerIsConnected_=", remoteEventBrokerIsConnected_,
                    ", adjacentEventBrokerId_=", adjacentEventBrokerId_,
                    ", event.getOriginatingEventBrokerId()=", event.getOriginatingEventBrokerId());
            return false;
        }

        // With no queue the event is sent on the caller's thread under the lock. The heartbeat
        // send time is stamped first so the timer task sees the link as busy.
        if (null == eventQueueDispatcher_) {
            synchronized (dispatchLock_) {
                if (0 < heartbeatInterval_) {
                    timeLastEventWasSent_ = System.currentTimeMillis();
                }
                return dispatchEvent(event);
            }
        }

        // Besides returning true, the check may start the one-shot shutdown sequence as a side
        // effect.
        if ((0 < outgoingQueueThreshold_) && isOutgoingThresholdReached()) {
            return false;
        }

        // Like the threshold check, this can trigger the one-shot shutdown on the first call that
        // sees lag above the threshold.
        if ((0 < dispatchLagThreshold_) && isDispatchLaggingBehind()) {
            return false;
        }

        // The queue size is read and the event posted under the same lock, so no other post can
        // fit between the size check and this one.
        if (((highWatermark_ > 0) && !event.isAdminEvent())) {
            synchronized (dispatchLock_) {
                int size = getQueueSize();
                if (highWatermark_ <= size) {
                    // The owner is the proxy that delivered the event into the local broker,
                    // recorded by initializeEvent. If that upstream proxy has
                    // disconnectOnHighWatermark set, the exception goes back to it; otherwise the
                    // event is still queued past the watermark.
                    Object ownerProxy = ESEventUtilities.getOwner(event);
                    ESEventBrokerProxy topmostEventBrokerProxy =
                            (ownerProxy instanceof ESEventBrokerProxy) ? (ESEventBrokerProxy) ownerProxy : null;

                    if ((null != topmostEventBrokerProxy) && topmostEventBrokerProxy.disconnectOnHighWatermark()) {
                        // This exception type is caught in postEvent, which shuts down the link
                        // the event arrived on rather than this one.
                        throw new ESDisconnectOnHighWatermarkException(new StringBuilder()
                                .append("EvtBrkr proxy ").append(topmostEventBrokerProxy.getName())
                                .append(" is disconnecting because evtBrkr proxy ")
                                .append(getName()).append(' ')
                                .append("socketWriterQueueHighWatermark")
                                .append(" of ").append(highWatermark_)
                                .append(" was hit with queue size of ").append(size)
                                .append(" while routing event ").append(event)
                                .toString());
                    }
                }
                eventQueueDispatcher_.postEvent(event, true);
            }
        } else {
            eventQueueDispatcher_.postEvent(event, false);
        }
        // True means accepted by the queue, not that the event has reached the adjacent broker.
        return true;
    }

    /* ******************************************** */

    /**
     * @return true when outgoingQueueThreshold_ is reached and values meet the threshold
     */
    protected final boolean isOutgoingThresholdReached() {
        // Example: with a threshold of 1000, a queue weight of 1000 or more counts as reached.
        if (outgoingQueueThreshold_ <= eventQueueDispatcher_.getQueueWeight()) {
            // compareAndSet lets exactly one caller run the shutdown. Every later call, while the
            // weight stays at or above the threshold, just returns true.
            if (isToTerminateOnProtectionThresholdExceeded_.compareAndSet(false, true)) {
                final String alertMessage = getName() + " outgoing event queue weight has reached " +
                        outgoingQueueThreshold_ + ", shutting down the event service connection.";
                EventService.getLogFacility().error().write(alertMessage);
                dumpStack();
                if ((null != eventQueueDispatcher_.getDispatchThread()) &&
                        (null != eventQueueDispatcher_.getDispatchThread().getDiagnosable())) {
                    EventService.getLogFacility().error().write(
                            eventQueueDispatcher_.getDispatchThread().getDiagnosable().getDiagnosticMessage(false));
                }
                // Pending events are dropped before disconnect so none are sent on the link being
                // torn down.
                eventQueueDispatcher_.clear();
                final SystemAlertEvent alert = new SystemAlertEvent("eventsrvc.event.broker.disconnected");
                alert.setData(GlobalSystem.getProcessHandle() + "'s " + alertMessage);
                GlobalSystem.publishSystemAlertEvent(alert);
                disconnect();
            }
            return true;
        } else {
            return false;
        }
    }

    /* ******************************************** */

    /**
     * <p/>
     * returns true if dispatch lag takes too long (threshold compare)
     *
     * @return - true: dispatchLagThreshold_ has been reached and should terminate
     */
    protected final boolean isDispatchLaggingBehind() {
        long timeOfOldestEvent;
        final int queueSize;
        // Size and timestamp are read together under the lock that EventFunctor uses to write the
        // timestamp.
        synchronized (dispatchLock_) {
            queueSize = eventQueueDispatcher_.getDispatchThread().getSize();
            // A zero timestamp means no dispatch is running, and an empty queue cannot lag, so
            // both cases report no lag.
            if ((0 == timeOfLastEventDispatch_) || (queueSize == 0)) {
                return false;
            } else {
                timeOfOldestEvent = timeOfLastEventDispatch_;
            }
        }

        long currentTime = System.currentTimeMillis();
        long timeSinceOldestEvent = (currentTime - timeOfOldestEvent);

        // Example: threshold 30000 ms, dispatch started at 1000, now 32000, giving 31000 ms of
        // lag, so the link is shut down once.
        if (dispatchLagThreshold_ < timeSinceOldestEvent) {
            if (isToTerminateOnProtectionThresholdExceeded_.compareAndSet(false, true)) {
                final String alertMessage = getName() + " outgoing event queue(size=" + queueSize +
                        ") is lagging behind by " + (timeSinceOldestEvent / 1000) + " sec" +
                        "; threshold = " + (dispatchLagThreshold_ / 1000) + " sec" +
                        "; shutting down the event service connection.";
                EventService.getLogFacility().error().write(alertMessage);
                dumpStack();
                if ((null != eventQueueDispatcher_.getDispatchThread()) &&
                        (null != eventQueueDispatcher_.getDispatchThread().getDiagnosable())) {
                    EventService.getLogFacility().error().write(
                            eventQueueDispatcher_.getDispatchThread().getDiagnosable().getDiagnosticMessage(false));
                }
                eventQueueDispatcher_.clear();
                final SystemAlertEvent alert = new SystemAlertEvent("eventsrvc.event.broker.disconnected");
                alert.setData(GlobalSystem.getProcessHandle() + "'s " + alertMessage);
                GlobalSystem.publishSystemAlertEvent(alert);
                disconnect();
            }
            return true;
        } else {
            if (dispatchLagWarningThreshold_ < timeSinceOldestEvent) {
                // With a 15000 ms warning level, a lag of 20000 ms is logged at most once per 5000
                // ms.
                if ((0 == lastLagReportTime_) || (5000 < (currentTime - lastLagReportTime_))) {
                    lastLagReportTime_ = currentTime;
                    final String warningMessage = getName() + " outgoing event queue(size=" + queueSize +
                            ") is lagging behind by " + (timeSinceOldestEvent / 1000) + " sec" +
                            "; warning threshold = " + (dispatchLagWarningThreshold_ / 1000) + " sec";
                    EventService.getLogFacility().warning().write(warningMessage);
                }
            } else if (0 < lastLagReportTime_) {
                // Clearing the report time once lag falls below the warning level lets the next
                // episode warn at once.
                lastLagReportTime_ = 0;
            }
        }
        return false;
    }

    /* ******************************************** */

    @Override
    public void notify(ESEventBase event) {
    }


    public final void postEvent(ESEventBase event) {
        // Heartbeats only keep the link alive; they are never passed to the local broker.
        if (event instanceof ESHeartbeatEvent) {
            return;
        }

        if (!areInboundEventsForwardedExternally()) {
            // Marks the event so the local broker does not forward it beyond this broker.
            ESEventUtilities.setIsNotToBeForwardedExternally(event, true);
        }

        try {
            localEventBroker_.onProcessIncommingEvent(event);
        } catch (ESDisconnectOnHighWatermarkException e) {
            EventService.getLogFacility().warning().write(e);
            if (isToTerminateOnProtectionThresholdExceeded_.compareAndSet(false, true)) {
                final String alertMessage = e.getMessage() + "; shutting down the event service connection.";
                EventService.getLogFacility().error().write(alertMessage);
                dumpStack();
                // The dispatcher may be absent when queuing is disabled, so it is checked here,
                // unlike in the threshold methods.
                if (null != eventQueueDispatcher_) {
                    if ((null != eventQueueDispatcher_.getDispatchThread()) &&
                            (null != eventQueueDispatcher_.getDispatchThread().getDiagnosable())) {
                        EventService.getLogFacility().error().write(
                                eventQueueDispatcher_.getDispatchThread().getDiagnosable().getDiagnosticMessage(false));
                    }
                    eventQueueDispatcher_.clear();
                }
                final SystemAlertEvent alert = new SystemAlertEvent("eventsrvc.event.broker.disconnected");
                alert.setData(GlobalSystem.getProcessHandle() + "'s " + alertMessage);
                GlobalSystem.publishSystemAlertEvent(alert);
                disconnect();
            }
        } catch (Throwable t) {
            EventService.getLogFacility().error().write(getName(),
                    " error processing incomming event",
                    ", event=", event.getClass().getName(),
                    ", topic=", event.getTopic(),
                    ", ex=", t);
        }
    }


    protected final void setAdjacentEventBrokerName(String adjacentEventBrokerName_) {
        this.adjacentEventBrokerName_ = adjacentEventBrokerName_;
    }


    public final String getAdjacentEventBrokerName() {
        return adjacentEventBrokerName_;
    }


    public final IESDisconnectHandler getDisconnectHandler() {
        // The handler is looked up by adjacent broker id, so this is only meaningful once that id
        // has been assigned.
        return getLocalEventBroker().getEventBrokerProxyManager().getDisconnectHandler(getAdjacentEventBrokerId());
    }


    public final IESConnectionEstablishedHandler getConnectionEstablishedHandler() {
        return getLocalEventBroker().getEventBrokerProxyManager().getConnectionEstablishedHandler(getAdjacentEventBrokerId());
    }


    public void onUnableToReconnect() {
        EventService.getLogFacility().error().write(getName() + " failed to reconnect.");
        // Only connections configured with isCritical raise the critical-connection alert.
        if (isCritical()) {
            onCriticalIncident(getName());
        }
    }


    public void onCriticalIncident(String eventServiceConnectionName) {
        final SystemAlertEvent alert = new SystemAlertEvent("eventsrvc.critical.connection");
        alert.setData(eventServiceConnectionName);
        GlobalSystem.publishSystemAlertEvent(alert);
    }


    @Override
    public int getQueueSize() {
        // Reports 0 when queuing is disabled.
        return ((null != eventQueueDispatcher_) ? eventQueueDispatcher_.getQueueSize() : 0);
    }

    public abstract String reportState(String indent, boolean recurse);

    public abstract void resetStatsMeasurement();

    public abstract void setStatsMeasurement(boolean enable);


    /* ******************************************** */

    /**
     * stops the dispatch thread
     */
    final void stopDispatching() {
        if (null != eventQueueDispatcher_) {
            // No-op without a queue.
            eventQueueDispatcher_.stopDispatching();
        }
    }


    /* ******************************************** */

    protected final void initializeAdjacencyConfig() {
        // The lookup is by adjacentEventBrokerName_, so the name must already be set through
        // setAdjacentEventBrokerName.
        XMLData adjacencyConfig = localEventBroker_.getEventBrokerProxyManager().getAdjacencyConfig(adjacentEventBrokerName_);
        if (null != adjacencyConfig) {
            // Configured in seconds: 10 becomes 10000 ms. The default of 0 leaves heartbeats off.
            heartbeatInterval_ = (adjacencyConfig.getAttributeIntValue("heartbeatInterval", 0) * 1000); // recv as seconds, work as msec
            isAlwaysInitiatingReconnection_ = adjacencyConfig.getAttributeBooleanValue("alwaysInitiateReconnect", false);
            isCriticalConnection_ = adjacencyConfig.getAttributeBooleanValue("isCritical", false);
            isNotReconnecting_ = adjacencyConfig.getAttributeBooleanValue("doNotAttemptReconnect", false);
            isConnectionToSingleton_ = adjacencyConfig.getAttributeBooleanValue("isSingleton", false);
            // When the attribute is absent, the default is the opposite of the local broker's
            // endpoint flag.
            areOutboundEventsOriginatedExternallySent_ = adjacencyConfig.getAttributeBooleanValue("outboundEventsOriginatedExternallyAreSent",
                    !localEventBroker_.isEndPoint());   // default endpoints to *not* send outbound; default non-endpoints to *do* send outbound
            areInboundEventsForwardedExternally_ = adjacencyConfig.getAttributeBooleanValue("inboundEventsAreForwardedExternally", true);
            // Connection handlers are created under this proxy's name and the current adjacent
            // broker id.
            getLocalEventBroker().getEventBrokerProxyManager().
                    createConnectionHandlersIfNecessary(name_, adjacentEventBrokerId_, adjacencyConfig);
        }
        XMLData eventBrokerConfigData = localEventBroker_.getCopyOfEventBrokerConfigData();

        // if the adjacency has been configured with a specific socketWriterQueueHighWatermark, use it, else
        // use the broker-wide default
        if ((null != adjacencyConfig) && adjacencyConfig.isAttributeSet("socketWriterQueueHighWatermark")) {
            highWatermark_ = adjacencyConfig.getAttributeIntegerValue("socketWriterQueueHighWatermark", 0);
        } else {
            highWatermark_ = eventBrokerConfigData.getAttributeIntegerValue("socketWriterQueueHighWatermark", 0);
        }

        // if the adjacency has been configured with a specific socketWriterQueueLowWatermark, use it, else
        // use the broker-wide default
        if ((null != adjacencyConfig) && adjacencyConfig.isAttributeSet("socketWriterQueueLowWatermark")) {
            lowWatermark_ = adjacencyConfig.getAttributeIntegerValue("socketWriterQueueLowWatermark", 0);
        } else {
            lowWatermark_ = eventBrokerConfigData.getAttributeIntegerValue("socketWriterQueueLowWatermark", 0);
        }

        if ((null != adjacencyConfig) && adjacencyConfig.isAttributeSet("socketWriterQueueIsLoggingWatermark")) {
            isLoggingWatermark_ = adjacencyConfig.getAttributeBooleanValue("socketWriterQueueIsLoggingWatermark", true);
        } else {
            isLoggingWatermark_ = eventBrokerConfigData.getAttributeBooleanValue("socketWriterQueueIsLoggingWatermark", true);
        }


        // propagate the values down to the proxys MultiBinEventThread
        if (null != eventQueueDispatcher_) {
            MultiBinEventThread t = eventQueueDispatcher_.getMultiBinEventThread();
            synchronized (dispatchLock_) {
                t.setIsLoggingWatermark(isLoggingWatermark_);
                t.setHighWatermark(highWatermark_);
                if (0 <= lowWatermark_) {
                    t.setLowWatermark(lowWatermark_);
                }
            }
        }

        // if the adjacency has been configured with a specific disconnectOnDestQueueHighWatermark, use it, else
        // use the broker-wide default
        if ((null != adjacencyConfig) && adjacencyConfig.isAttributeSet("disconnectOnDestQueueHighWatermark")) {
            disconnectOnHighWatermark_ = adjacencyConfig.getAttributeBooleanValue("disconnectOnDestQueueHighWatermark", false);
        } else {
            disconnectOnHighWatermark_ = eventBrokerConfigData.getAttributeBooleanValue("disconnectOnDestQueueHighWatermark", false);
        }

        // emit debug output if configuration of watermarking has been enabled
        if (0 < highWatermark_) {
            EventService.getLogFacility().debug().write(
                    "EvtBrkr proxy ", name_, ", ",
                    "socketWriterQueueHighWatermark", "=" + highWatermark_, ", ",
                    "socketWriterQueueLowWatermark", "=" + lowWatermark_, ", ",
                    "disconnectOnDestQueueHighWatermark", "=" + disconnectOnHighWatermark_, ", ",
                    "socketWriterQueueIsLoggingWatermark", "=" + isLoggingWatermark_);
        } else {
            if (disconnectOnHighWatermark_) {
                EventService.getLogFacility().debug().write(
                        "EvtBrkr proxy ", name_, " ",
                        "disconnectOnDestQueueHighWatermark", "=" + disconnectOnHighWatermark_);
            }
        }
    }


    /* ******************************************** */

    protected final void initializeEventQueuing() {
        // When the broker disables proxy queuing, eventQueueDispatcher_ stays null and onEvent
        // dispatches synchronously.
        if (localEventBroker_.useQueuingInBrokerProxies()) {
            XMLData adjacencyConfig = localEventBroker_.getEventBrokerProxyManager().getAdjacencyConfig(adjacentEventBrokerName_);
            final XMLData eventBrokerConfigData = localEventBroker_.getCopyOfEventBrokerConfigData();
            if ((null != adjacencyConfig) && adjacencyConfig.isAttributeSet("outgoingQueueThreshold")) {
                outgoingQueueThreshold_ = adjacencyConfig.getAttributeIntValue("outgoingQueueThreshold", 0);
            } else {
                outgoingQueueThreshold_ = eventBrokerConfigData.getAttributeIntValue("outgoingQueueThreshold", 0);
            }
            if ((null != adjacencyConfig) && adjacencyConfig.isAttributeSet("dispatchLagThreshold")) {
                // Seconds to msec in long arithmetic, so large values do not overflow int.
                dispatchLagThreshold_ = (adjacencyConfig.getAttributeIntegerValue("dispatchLagThreshold", 0) * 1000L);
            } else {
                dispatchLagThreshold_ = (eventBrokerConfigData.getAttributeIntegerValue("dispatchLagThreshold", 0) * 1000L);
            }
            if ((null != adjacencyConfig) && adjacencyConfig.isAttributeSet("dispatchLagWarningThreshold")) {
                dispatchLagWarningThreshold_ = (adjacencyConfig.
                        getAttributeIntegerValue("dispatchLagWarningThreshold", (int) (dispatchLagThreshold_ / (2 * 1000))) * 1000L);
            } else {
                dispatchLagWarningThreshold_ = (eventBrokerConfigData.
                        getAttributeIntegerValue("dispatchLagWarningThreshold", (int) (dispatchLagThreshold_ / (2 * 1000))) * 1000L);
            }
            eventQueueDispatcher_ = new EventQueueDispatcher(
                    new EventFunctor<ESEventBase>(),
                    (name_ + " queue"), localEventBroker_);
            // From here on all locking in this class uses the dispatcher's lock.
            dispatchLock_ = eventQueueDispatcher_.getDispatchLock();

            MultiBinEventThread t = eventQueueDispatcher_.getMultiBinEventThread();
            // Pushes the watermark values current at this point, which are field defaults unless
            // set earlier. initializeAdjacencyConfig pushes the configured ones.
            synchronized (dispatchLock_) {
                t.setIsLoggingWatermark(isLoggingWatermark_);
                t.setHighWatermark(highWatermark_);
                if (0 <= lowWatermark_) {
                    t.setLowWatermark(lowWatermark_);
                }
            }
            // Dispatching starts only after the thread has its watermark settings.
            eventQueueDispatcher_.startDispatching();
            StringBuilder m = new StringBuilder();
            m.append("EvtBrkr proxy ").append(name_).append(" event queueing is enabled");
            if (0 < outgoingQueueThreshold_) {
                m.append(", ").append("outgoingQueueThreshold").append('=').append(outgoingQueueThreshold_);
            }
            if (0 < dispatchLagThreshold_) {
                m.append(", ").append("dispatchLagThreshold").append('=').append(dispatchLagThreshold_).append("msec");
            }
            if (0 < dispatchLagWarningThreshold_) {
                m.append(", ").append("dispatchLagWarningThreshold").append('=').append(dispatchLagWarningThreshold_).append("msec");
            }
            // The info line lists each threshold only when it is enabled.
            EventService.getLogFacility().info().write(m);
        }
    }


    /* ******************************************** */

    /**
     * Inner class - dispatcher used by the event queue; records dispatch times and forwards each
     * queued event to the proxy's dispatchEvent.
     */
    protected class EventFunctor<EVENT_TYPE extends ESEventBase> implements IEventDispatcher<EVENT_TYPE> {

        @Override
        public final void dispatchEvent(EVENT_TYPE event) {
            // Timestamps are taken only if heartbeats or lag checking need them, which saves a
            // clock read and a lock per event otherwise.
            if ((0 < heartbeatInterval_) || (0 < dispatchLagThreshold_)) {
                long currentTime = System.currentTimeMillis();
                synchronized (dispatchLock_) {
                    if (0 < heartbeatInterval_) {
                        timeLastEventWasSent_ = currentTime;
                    }
                    if (0 < dispatchLagThreshold_) {
                        timeOfLastEventDispatch_ = currentTime;
                    }
                }
            }

            // Runs outside the lock, so onEvent and the lag check can read the timestamp while a
            // slow send is in progress.
            ESEventBrokerProxy.this.dispatchEvent(event);

            if (0 < dispatchLagThreshold_) {
                synchronized (dispatchLock_) {
                    // Zeroing marks the dispatch as finished, so idle time between events is not
                    // counted as lag.
                    timeOfLastEventDispatch_ = 0;
                }
            }
        }
    }


    /* ******************************************** */

    public final boolean disconnectOnHighWatermark() {
        return disconnectOnHighWatermark_;
    }


    /* ******************************************** */

    protected abstract boolean dispatchEvent(ESEventBase event);


    /* ******************************************** */

    protected final void initializeEvent(ESEventBase event) {
        // Records this proxy and the local broker id as owner. onEvent later reads this ownership
        // to find the upstream proxy when the high watermark is hit.
        ESEventUtilities.setEventOwnership(event, this, localEventBroker_.getId());
    }

    /* ******************************************** */

    /**
     * Get a unique publisher id for this class instance.
     * The value returned is 0 if an id has not been assigned to this class instance.
     * No need to sync.
     *
     * @return - the publisher id
     * @see #publisherId_
     */
    @Override
    public final int getPublisherId() {
        return publisherId_;
    }


    /* ******************************************** */

    protected static void dumpStack() {
        // Uses the native all-stack dump when NativeEnabled_ was true at class load.
        if (NativeEnabled_) {
            SystemUtilities.dumpAllStacksNative();
        } else {
            SystemUtilities.dumpAllStacks();
        }
    }


    /* ******************************************** */

    /**
     * inner class.
     * Sends a heartbeat event when nothing has been sent within the heartbeat interval, then reschedules itself.
     */
    protected class HeartbeatTimerTask extends TimerTask {

        @Override
        protected void onTimerEvent() {
            // When disconnected, the task does not reschedule, which ends this timer chain. The
            // next connect starts a new one.
            if (!remoteEventBrokerIsConnected_) {
                return;
            }
            long sleepTime;
            synchronized (dispatchLock_) {
                long currentTime = System.currentTimeMillis();
                // Example: interval 10000, last send 4000 ms ago, so the task reschedules in 6000.
                // At 10000 ms or more it sends a heartbeat and reschedules in 10000.
                long deltaTime = (currentTime - timeLastEventWasSent_);
                if (deltaTime >= heartbeatInterval_) {
                    timeLastEventWasSent_ = currentTime;
                    sleepTime = heartbeatInterval_; // spec'ed interval
                    if (null != eventQueueDispatcher_) {
                        // Posted at the head of the queue so the heartbeat is not delayed behind
                        // queued events.
                        eventQueueDispatcher_.postEventAtHead(heartBeatEvent_, false);
                    } else {
                        // Without a queue the heartbeat is sent directly, still holding the lock
                        // shared with onEvent's direct path.
                        ESEventBrokerProxy.this.dispatchEvent(heartBeatEvent_);
                    }
                } else {
                    sleepTime = (heartbeatInterval_ - deltaTime);
                }
            }
            // The task reschedules only when the computed delay is positive.
            if (0 < sleepTime) {
                GlobalSystem.getTimer().schedule(new HeartbeatTimerTask(), sleepTime);
            }
        }
    }

    /**
     * Built anew on each connect and reused for every heartbeat of that connection.
     */
    protected ESEventBase heartBeatEvent_;


}
