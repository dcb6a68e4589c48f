package com.zalrizo.report.util;

import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTEventSource;
import com.zalrizo.report.IRPTReconnectableEventListener;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.IRPTStateQueryProvider;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.RPTReportStatusEvent;
import com.zalrizo.util.CollectedException;
import com.zalrizo.util.GlobalSystem;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.concurrent.GuardedBy;

/**
 * The class <em>RPTReportListenerReconnectingWrapper</em> serves as utility
 * class making it possible for listeners to automatically reconnect when
 * IRPTEventSource notifies about disconnection from data feed.
 * 
 */
public class RPTReportListenerReconnectingWrapper
{

    /**
     * With these defaults a Reconnector retries for about 4 hours 10 minutes before giving up:
     * 5000 attempts × 3000 ms = 15,000 s, plus the time each connect attempt takes.
     */
    public static final int DEFAULT_RECONNECTION_ATTEMPTS_COUNT = 5000;
    public static final int DEFAULT_RECONNECTION_TIMEOUT = 3000;

    /**
     * Holds one wrapper per listener, report and manager; every access synchronizes on this map.
     */
    @GuardedBy("listenerToReconnectorMap_")
    private static final Map<Object, RPTReportListenerReconnectingWrapper> listenerToReconnectorMap = new HashMap<Object, RPTReportListenerReconnectingWrapper>();

    /**
     * Adds a reconnecting listener to data flow for specified report, unless the
     * same listener is already registered for that report.
     * 
     * @param managerName
     * @param reportName
     * @param stateQuery
     * @param listener
     * @throws RPTAccessException
     * @throws RPTIllegalListenerException
     */
    public static void addReportListener(final String managerName, final String reportName, IRPTStateQuery stateQuery, IRPTEventListener listener)
            throws RPTAccessException, RPTIllegalListenerException
    {
        Object reportListenerKey = getReportListenerKey(reportName, managerName, listener);
        RPTReportListenerReconnectingWrapper reconnectingWrapper = null;
        synchronized (listenerToReconnectorMap)
        {
            // A repeated add for the same listener, report and manager does nothing, and the
            // existing wrapper keeps its original state query.
            if (!listenerToReconnectorMap.containsKey(reportListenerKey))
            {
                reconnectingWrapper = createWithoutConnecting(reportName, managerName, stateQuery, listener);
                listenerToReconnectorMap.put(reportListenerKey, reconnectingWrapper);
            }
        }
        // connect() runs outside the map lock, so report access does not block other
        // registrations.
        if (reconnectingWrapper != null)
        {
            boolean connected = false;
            try
            {
                reconnectingWrapper.connect();
                connected = true;
            }
            finally
            {
                if (!connected)
                {
                    synchronized (listenerToReconnectorMap)
                    {
                        if (listenerToReconnectorMap.get(reportListenerKey) == reconnectingWrapper)
                        {
                            listenerToReconnectorMap.remove(reportListenerKey);
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes report listener from data flow for specified report of the
     * specified report manager.
     * 
     * @param managerName name of the report manager
     * @param reportName report name
     * @param listener listener
     * @throws RPTAccessException if an error occurred while accessing report (e.g.
     * report may have been deleted or access rights were revoked)
     */
    public static void removeReportListener(String managerName, String reportName, IRPTEventListener listener) throws RPTAccessException
    {
        Object reportListenerKey = getReportListenerKey(reportName, managerName, listener);
        RPTReportListenerReconnectingWrapper reconnectingWrapper = null;
        synchronized (listenerToReconnectorMap)
        {
            // Removed under the lock and disconnected outside it; a second remove finds nothing
            // and does nothing.
            reconnectingWrapper = listenerToReconnectorMap.remove(reportListenerKey);
        }

        if (reconnectingWrapper != null)
        {
            // do our best to unregister report listener, exceptions are ignored
            reconnectingWrapper.disconnect(false);
        }
    }

    /**
     * Convenience method that enables all report listeners from all workspaces to
     * disconnect from their reports.
     * 
     * @param notifyListener Whether to notify listeners about disconnection.
     */
    public static void disconnectAll(boolean notifyListener) throws CollectedException
    {
        RPTReportListenerReconnectingWrapper[] reportListeners = null;
        synchronized (listenerToReconnectorMap)
        {
            // Snapshot under the lock so disconnect() and reconnect() run without holding it.
            // Entries added or removed afterwards are not affected by this call.
            reportListeners = listenerToReconnectorMap.values().toArray(new RPTReportListenerReconnectingWrapper[listenerToReconnectorMap.size()]);
        }

        for (RPTReportListenerReconnectingWrapper listener : reportListeners)
        {
            // Wrappers stay in the map, so reconnectAll() can later restart them.
            listener.disconnect(notifyListener);
        }
    }

    /**
     * Convenience method that enables all report listeners from all workspaces to
     * reconnect to their reports.
     */
    public static void reconnectAll()
    {
        RPTReportListenerReconnectingWrapper[] reportListeners = null;
        synchronized (listenerToReconnectorMap)
        {
            reportListeners = listenerToReconnectorMap.values().toArray(new RPTReportListenerReconnectingWrapper[listenerToReconnectorMap.size()]);
        }

        for (RPTReportListenerReconnectingWrapper listener : reportListeners)
        {
            listener.reconnect();
        }
    }

    /**
     * Creates a key used to store listener data in listenerToReconnectorMap .
     */
    protected static Object getReportListenerKey(String reportName, String managerName, IRPTEventListener listener)
    {
        // Two registrations of one listener on different reports get different keys, so each gets
        // its own wrapper.
        return new ReportListenerKey(reportName, managerName, listener);
    }

    /**
     * Helper class used to form a unique pair consisting of listener and address of
     * the report it is registered to.
     */
    private static class ReportListenerKey
    {

        private String reportName;
        private String managerName;
        private IRPTEventListener listener;

        public ReportListenerKey(
                String reportName,
                String managerName,
                IRPTEventListener eventListener)
        {
            this.reportName = reportName;
            this.managerName = managerName;
            this.listener = eventListener;
        }

        @Override
        public int hashCode()
        {
            // Hashing only the listener is consistent with equals(), which needs the identical
            // listener; keys for one listener on several reports share a bucket.
            return listener.hashCode();
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (!(obj instanceof ReportListenerKey))
            {
                return false;
            }

            ReportListenerKey that = (ReportListenerKey) obj;

            // The listener is compared by identity, so equal but distinct listener objects
            // register separately. Report and manager names must not be null.
            return this.listener == that.listener && this.reportName.equals(that.reportName) && this.managerName.equals(that.managerName);
        }

    }

    /**
     * Helper class used to restore broken connection to the report.
     */
    protected class Reconnector extends Thread
    {

        @Override
        public void run()
        {
            // Read the volatile fields once so the null check and removeListener use the same
            // objects, even if disconnect() clears eventRedirector_ meanwhile.
            IRPTEventSource eventSource = sourceToDisconnect_;
            RPTEventListener eventListenerCache = eventRedirector_;

            if (eventSource != null && eventListenerCache != null)
            {
                try
                {
                    // Unsubscribe the redirector from the source that reported the disconnection
                    // before connect() subscribes it again.
                    eventSource.removeListener(eventListenerCache);
                }
                catch (RPTAccessException exception)
                {
                    GlobalSystem.getLogFacility().error().write(exception);
                }
            }

            // The counter is 1-based to match the "attempt n of total" log text; a count of zero
            // or less means no attempt is made at all.
            int reconnectionID = 1;
            String exceptionMessage = null;
            while (reconnectionID <= reconnectingAttemptCount_ && !isInterrupted())
            {
                try
                {
                    // The sleep comes before every attempt, including the first, so a reconnection
                    // is never tried sooner than timeoutBetweenAttemps_ after the disconnection.
                    Thread.sleep(timeoutBetweenAttemps_);
                }
                catch (InterruptedException e)
                {
                    // Thread.sleep clears the interrupted flag when it throws, so the
                    // isInterrupted() check in the loop condition would not see this interrupt;
                    // this break is what ends the loop.
                    break;
                }

                if (GlobalSystem.isUninitializing())
                {
                    break;
                }

                try
                {
                    connect();

                    try
                    {
                        // A failing reconnect notification is only logged and does not count as a
                        // failed attempt.
                        if (eventListener_ instanceof IRPTReconnectableEventListener)
                        {
                            ((IRPTReconnectableEventListener) eventListener_).onReportDataFeedReconnected();
                        }
                    }
                    catch (Exception e)
                    {
                        GlobalSystem.getLogFacility().debug().write("Unexpected error during notification about successful reconnection", e);
                    }

                    synchronized (RPTReportListenerReconnectingWrapper.this)
                    {
                        // Clearing this lets a later disconnection event or reconnect() start a
                        // new Reconnector, because both ignore requests while it is non-null.
                        reconnector_ = null;
                    }
                    break;
                }
                catch (RPTException exception)
                {
                    exceptionMessage = exception.getMessage();

                    // report the actual error
                    Throwable cause = exception;
                    // Use the message of the deepest cause, even when it is null. For example, an
                    // outer "x" caused by "refused" logs "refused".
                    while (null != (cause = cause.getCause()))
                    {
                        exceptionMessage = cause.getMessage();
                    }

                    GlobalSystem.getLogFacility().debug().write("Connection attempt " + reconnectionID + " of " + reconnectingAttemptCount_ + " to report " + reportName_
                            + " failed" + (null == exceptionMessage ? "" : ": " + exceptionMessage));
                    // The error-level message is written only once, after the last attempt fails.
                    if (reconnectionID == reconnectingAttemptCount_)
                    {
                        GlobalSystem.getLogFacility().error().write("Couldn't restore connection to report \"" + reportName_ + "\"");
                    }
                }
                finally
                {
                    reconnectionID++;
                }
            }

            synchronized (RPTReportListenerReconnectingWrapper.this)
            {
                if (reconnector_ == this)
                {
                    reconnector_ = null;
                }
            }
        }

    }

    /** Cache for listener to which events are being redirected. */
    protected IRPTEventListener eventListener_;

    /**
     * Listener used to handle "DISCONNECTED" events. When such event is received,
     * Reconnector thread is run.
     */
    protected volatile RPTEventListener eventRedirector_;

    /** Number of reconnection attempts. */
    protected int reconnectingAttemptCount_;
    /** Time between two reconnection attempts. */
    protected int timeoutBetweenAttemps_;
    /** Used to restore broken connection. */
    protected Reconnector reconnector_;

    /** Cache for source to disconnect from. */
    protected volatile IRPTEventSource sourceToDisconnect_;

    /** Name of a report being listened. */
    protected String reportName_;
    /** Name of a workspace that contains listened report. */
    protected String managerName_;
    /** Query that defines data to be listened. */
    protected IRPTStateQueryProvider queryProvider_;

    /**
     * Creates a wrapper with specified parameters and connects it to data feed.
     * 
     * @param reportName Name of a report to be listened.
     * @param managerName Name of a report manager that manages report to be
     * listened.
     * @param stateQuery Query that defines data to be listened.
     * @param dataListener Listener to be wrapped into this reconnecting wrapper.
     * @throws RPTAccessException
     * @throws RPTIllegalListenerException
     */
    protected RPTReportListenerReconnectingWrapper(String reportName, String managerName, IRPTStateQuery stateQuery, IRPTEventListener dataListener)
            throws RPTAccessException, RPTIllegalListenerException
    {
        // Connects immediately; a connection failure propagates out of the constructor.
        this(reportName, managerName, new RPTConstantStateQueryProvider(stateQuery), dataListener, true);
    }

    /**
     * Creates a wrapper with specified parameters and connects it to data feed.
     * 
     * @param reportName Name of a report to be listened.
     * @param managerName Name of a report manager that manages report to be
     * listened.
     * @param stateQueryProvider Provider of the state query that defines data to be
     * listened.
     * @param dataListener Listener to be wrapped into this reconnecting wrapper.
     * @throws RPTAccessException
     * @throws RPTIllegalListenerException
     */
    protected RPTReportListenerReconnectingWrapper(
            String reportName,
            String managerName,
            IRPTStateQueryProvider stateQueryProvider,
            IRPTEventListener dataListener)
            throws RPTAccessException, RPTIllegalListenerException
    {
        this(reportName, managerName, stateQueryProvider, dataListener, true);
    }

    /**
     * Creates a wrapper with specified parameters but doesn't connect it to data
     * feed.
     * 
     * @param reportName Name of a report to be listened.
     * @param managerName Name of a report manager that manages report to be
     * listened.
     * @param stateQuery Query that defines data to be listened.
     * @param dataListener Listener to be wrapped into this reconnecting wrapper.
     * @throws RPTAccessException
     * @throws RPTIllegalListenerException
     */
    public static RPTReportListenerReconnectingWrapper createWithoutConnecting(final String reportName, String managerName, IRPTStateQuery stateQuery, IRPTEventListener dataListener)
            throws RPTAccessException, RPTIllegalListenerException
    {
        return new RPTReportListenerReconnectingWrapper(reportName, managerName, new RPTConstantStateQueryProvider(stateQuery), dataListener, false);
    }

    /**
     * Creates a wrapper with specified parameters but doesn't connect it to data
     * feed.
     * 
     * @param reportName Name of a report to be listened.
     * @param managerName Name of a report manager that manages report to be
     * listened.
     * @param stateQueryProvider Provider of the state query that defines data to be
     * listened.
     * @param dataListener Listener to be wrapped into this reconnecting wrapper.
     * @throws RPTAccessException
     * @throws RPTIllegalListenerException
     */
    public static RPTReportListenerReconnectingWrapper createWithoutConnecting(
            String reportName,
            String managerName,
            IRPTStateQueryProvider stateQueryProvider,
            IRPTEventListener dataListener)
            throws RPTAccessException, RPTIllegalListenerException
    {
        return new RPTReportListenerReconnectingWrapper(reportName, managerName, stateQueryProvider, dataListener, false);
    }

    /**
     * Creates a wrapper with specified parameters.
     * 
     * @param reportName Name of a report to be listened.
     * @param managerName Name of a report manager that manages report to be
     * listened.
     * @param stateQueryProvider Provider of the state query that defines data to be
     * listened.
     * @param dataListener Listener to be wrapped into this reconnecting wrapper.
     * @param connectNow Controls whether to connect to data feed now or later.
     * @throws RPTAccessException
     * @throws RPTIllegalListenerException
     */
    private RPTReportListenerReconnectingWrapper(
            String reportName,
            String managerName,
            IRPTStateQueryProvider stateQueryProvider,
            IRPTEventListener dataListener,
            boolean connectNow)
            throws RPTAccessException, RPTIllegalListenerException
    {

        // All fields are set before connect(), which subscribes eventRedirector_ with the query
        // from queryProvider_.
        eventListener_ = dataListener;

        setReconnectionAttempsCount(DEFAULT_RECONNECTION_ATTEMPTS_COUNT);
        setTimeoutBetweenReconnectionAttemps(DEFAULT_RECONNECTION_TIMEOUT);

        reportName_ = reportName;
        managerName_ = managerName;
        queryProvider_ = stateQueryProvider;

        eventRedirector_ = createEventRedirector();

        if (connectNow)
        {
            connect();
        }
    }

    /**
     * There is no range check; zero or a negative count means a Reconnector makes no attempts.
     */
    public void setReconnectionAttempsCount(int count)
    {
        reconnectingAttemptCount_ = count;
    }

    /**
     * The value must not be negative, because Thread.sleep rejects negative values with
     * IllegalArgumentException, which would end the Reconnector thread.
     */
    public void setTimeoutBetweenReconnectionAttemps(int milliseconds)
    {
        timeoutBetweenAttemps_ = milliseconds;
    }

    public void disconnect(boolean notifyListener)
    {
        // cache2 is used to prevent race condition
        // and it must be the same that was used for subscription
        RPTEventListener eventListenerCache2 = eventRedirector_;
        // Null means the wrapper is already disconnected, so unsubscription is skipped.
        if (null != eventListenerCache2)
        {
            try
            {
                // Must use the same eventListenerCache2 that was used for subscription;
                // otherwise unsubscription will not correctly work in case we reconnected
                RPTUtilityFunctions.getReport(managerName_, reportName_).removeListener(eventListenerCache2);
            }
            catch (RPTAccessException e)
            {
                GlobalSystem.getLogFacility().warning().write("Report for unsubscription is not found. " + e.getMessage());
            }
        }

        synchronized (this)
        {
            if (reconnector_ != null)
            {
                // The interrupt wakes the Reconnector from its sleep so it stops before the next
                // attempt.
                reconnector_.interrupt();
                reconnector_ = null;
            }

            if (eventRedirector_ != null)
            {
                // Cancelling drops events still delivered to the old redirector; reconnect()
                // creates a fresh one.
                eventRedirector_.cancel();
                eventRedirector_ = null;
            }

            if (notifyListener && eventListener_ instanceof IRPTReconnectableEventListener)
                ((IRPTReconnectableEventListener) eventListener_).onReportDataFeedDisconnected();
        }
    }

    /**
     * Does nothing while a Reconnector is running; it recreates the redirector if disconnect()
     * cleared it.
     */
    public synchronized void reconnect()
    {
        if (reconnector_ == null)
        {
            if (eventRedirector_ == null)
            {
                eventRedirector_ = createEventRedirector();
            }

            reconnector_ = new Reconnector();
            reconnector_.start();
        }
    }

    /**
     * The report is looked up by name and the query is taken from the provider on every call, so
     * each reconnection uses the current report and query.
     */
    protected void connect() throws RPTAccessException, RPTIllegalListenerException
    {
        RPTUtilityFunctions.getReport(managerName_, reportName_).addListener(eventRedirector_, queryProvider_.getStateQuery());
    }

    protected void processEvent(RPTEvent event)
    {
        if (event instanceof RPTReportStatusEvent)
        {
            boolean reportDisconnected = false;
            // Checked under the lock so that only a disconnection arriving while no Reconnector
            // runs triggers a reconnection.
            synchronized (this)
            {
                RPTReportStatusEvent reportStatusEvent = (RPTReportStatusEvent) event;
                // action 1 signals that the data feed was disconnected
                if (reconnector_ == null && reportStatusEvent.getAction() == RPTReportStatusEvent.ACTION_WAS_UNREGISTERED_ON_MANAGER)
                {
                    // The source is kept so the Reconnector can unsubscribe from it; a source of
                    // any other type leaves the previous value.
                    if (reportStatusEvent.getSource() instanceof IRPTEventSource)
                    {
                        sourceToDisconnect_ = (IRPTEventSource) reportStatusEvent.getSource();
                    }
                    reportDisconnected = true;
                }
            }

            if (reportDisconnected)
            {
                if (eventListener_ instanceof IRPTReconnectableEventListener)
                {
                    ((IRPTReconnectableEventListener) eventListener_).onReportDataFeedDisconnected();
                }
                reconnect();
            }
        }

        // System events stay inside the wrapper; every other event is forwarded, including the
        // event that reported a disconnection.
        if (!RPTEvent.isSystemEvent(event))
        {
            eventListener_.processEvent(event);
        }
    }

    protected RPTEventListener createEventRedirector()
    {
        return new RPTEventListener();
    }

    /**
     * Helper listener that prevents notification to the wrapped listener if it's
     * canceled.
     */
    private class RPTEventListener implements IRPTEventListener
    {

        @Override
        public void processEvent(RPTEvent event)
        {
            // Once cancelled, a redirector never forwards again; new subscriptions use a new
            // instance.
            if (!cancelled)
            {
                RPTReportListenerReconnectingWrapper.this.processEvent(event);
            }
        }

        public void cancel()
        {
            cancelled = true;
        }

        private boolean cancelled;
    }

}
