package com.zalrizo.report;

import com.zalrizo.report.util.RPTReportListenerReconnectingWrapper;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.EventQueue;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventDispatcher;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

/**
 * Processes requests about providing report data to external subscribers.
 * Subscriptions, unsubscriptions and state requests are put into an event queue
 * and performed asynchronously by its dispatcher.
 */
public class RPTReportSubscriptionQueue
{
    /**
     * Read once when the class loads, from the system property "RPTReportSubscriptionQueue.DEBUG".
     * Changing the property later has no effect on this queue.
     */
    private static final boolean debugEnabled = Boolean.getBoolean(RPTReportSubscriptionQueue.class.getSimpleName() + ".DEBUG");
    private final EventQueue<RPTAction> actionQueue;
    // storage for wrappers, needed to be able to remove them.  
    private Map<ReportListenerKey, ReportListenerWrapper> wrappersByKey = Collections.synchronizedMap(new HashMap<ReportListenerKey, ReportListenerWrapper>()); 

    /**
     * Creates new subscription queue with given name.
     * It is used to dispatch events from manager proxy.
     * @param name the name of queue.
     */
    public RPTReportSubscriptionQueue(String name)
    {
        // The dispatcher is a static nested class, so it keeps no reference to this queue. Each
        // action carries its own state.
        actionQueue = new EventQueue<RPTAction>(new RPTActionEventDispatcher(), "RPTReportSubscriptionQueue."+name);
        // Dispatching starts inside the constructor, so actions posted right after construction
        // are picked up without any further call.
        actionQueue.startDispatching();
    }

    /**
     * Subscribes for report data without an error handler.
     */
    public void subscribeForReportData(String managerName, String reportName, IRPTStateQuery query, IRPTEventListener listener) throws RPTAccessException, RPTIllegalListenerException
    {
        subscribeForReportData(managerName, reportName, query, listener, null);
    }

    /**
     * Subscribes for report data.
     * @param managerName - manager name where report is located
     * @param reportName - name of report
     * @param query - query instance. 
     * @param listener - listener instance
     * @throws RPTAccessException if manager or report cannot be found
     * @throws RPTIllegalListenerException if listener is null
     */
    public void subscribeForReportData(
        String managerName, String reportName, IRPTStateQuery query, IRPTEventListener listener, IErrorHandler errorHandler)
        throws RPTAccessException, RPTIllegalListenerException
    {
        // The lookup runs on the caller's thread. An unknown manager or report therefore throws
        // here, before anything is stored in wrappersByKey or posted to the queue.
        IRPTReport report = RPTUtilityFunctions.getReport(managerName, reportName);
        // create wrapper    
        ReportListenerWrapper wrapper;
        // Reconnectable listeners need a wrapper that also implements the reconnect callbacks. The
        // reconnect layer and handleRPTException both test for that interface.
        if (listener instanceof IRPTReconnectableEventListener) 
        {
            wrapper = new ReconnectableReportListenerWrapper((IRPTReconnectableEventListener)listener);
        }
        else
        {
            wrapper = new ReportListenerWrapper(listener);
        }
        // keep listener in order to unsubscribe
        ReportListenerWrapper previous = wrappersByKey.put(new ReportListenerKey(reportName, managerName, listener), wrapper);
        // Subscribing the same listener to the same report and manager again replaces the stored
        // wrapper. The old wrapper is stopped so it delivers nothing more, and its unsubscribe is
        // posted before the new subscribe.
        if (previous != null) {
            previous.stop();
            actionQueue.postEvent(new UnsubscribeAction(managerName, reportName, previous, errorHandler));
        }
        // The action carries the wrapper, not the raw listener. A later stop() can then silence
        // delivery even before the queued unsubscribe has run.
        actionQueue.postEvent(new SubscribeAction(report, query, wrapper, errorHandler));
    }
    
    /**
     * Removes listener from report without an error handler.
     */
    public void unsubscribeFromReportData(String managerName, String reportName, IRPTEventListener listener) throws RPTAccessException
    {
        unsubscribeFromReportData(managerName, reportName, listener, null);
    }
    
    /**
     * Removes listener from report.
     * @param managerName name of manager 
     * @param reportName name of report 
     * @param listener instance to removing
     * @throws RPTAccessException if cannot remove listener from report
     */
    public void unsubscribeFromReportData(
        String managerName, String reportName, IRPTEventListener listener, IErrorHandler errorHandler
    ) throws RPTAccessException
    {
        try 
        {
            // get previously created wrapper
            ReportListenerWrapper wrapper = wrappersByKey.remove(new ReportListenerKey(reportName, managerName, listener));
            // if the listener is already removed, skip processing
            if (wrapper != null) {
                // The wrapper is stopped first, so events arriving before the queued removal runs
                // are dropped. Without a stored wrapper nothing is posted, so a repeated
                // unsubscribe does nothing.
                wrapper.stop();
                actionQueue.postEvent(new UnsubscribeAction(managerName, reportName, wrapper, errorHandler));
            }
        } catch (RPTIllegalListenerException e) {
            // Only the action constructor throws this, and it does so for a null listener. It is
            // converted to keep this method's declared exception.
            throw new RPTAccessException(e);
        }
    }
    
    /**
     * Requests report state without an error handler.
     */
    public void requestReportData(String managerName, String reportName, IRPTStateQuery query, IRPTEventListener listener) throws RPTAccessException, RPTIllegalListenerException
    {
        requestReportData(managerName ,reportName, query, listener, null);
    }

    /**
     * Requests report state.
     * Returns only one state without following.
     * @param managerName - name of manager
     * @param reportName - name of report
     * @param query - query instance.
     * @param listener - listener instance
     * @throws RPTAccessException if manager or report cannot be found
     * @throws RPTIllegalListenerException if listener is null
     */
    public void requestReportData(String managerName, String reportName, IRPTStateQuery query, IRPTEventListener listener, IErrorHandler errorHandler) throws RPTAccessException, RPTIllegalListenerException
    {
        // Requests are not recorded in wrappersByKey and use the raw listener, so unsubscribe
        // cannot cancel them. The listener gets a single state and no follow-up events.
        IRPTReport report = RPTUtilityFunctions.getReport(managerName, reportName);
        // convert arguments to action and put into queue
        actionQueue.postEvent(new RequestStateAction(report, query, listener, errorHandler));
    }

    /**
     * Performs report operations.
     * Errors are passed to the action's error handling.
     *
     */
    private static class RPTActionEventDispatcher implements IEventDispatcher<RPTAction> {

        /**
         * Performs action from queue.
         * Handles RPTException
         */
        public void dispatchEvent(RPTAction action)
        {
            // Only RPTException is routed to the action's handler. Any other exception from
            // perform() leaves this method without the "finished" log line.
            if (debugEnabled)
                GlobalSystem.getLogFacility().debug().write("Request processing started " + action);
            
            // finally perform action
            try
            {
                action.perform();
            }
            catch (RPTException e)
            {
                // delegate exception to error handler, listener or log
                action.handleRPTException(e);
            }
            if (debugEnabled)
                GlobalSystem.getLogFacility().debug().write("Request processing finished " + action);        
        }
    }
    
    /**
     * Base class for actions performed with asynchronous access to reports.
     * Stores target report, query, listener and error handler.  
     */
    private abstract class RPTAction extends EventObject 
    {
        private static final long serialVersionUID = 1L;
           
        protected IRPTReport report_; 
        protected IRPTStateQuery query_;
        protected IRPTEventListener listener_;
        protected IErrorHandler errorHandler_; // handler for exceptions 
        
        RPTAction(IRPTReport report, IRPTStateQuery query, IRPTEventListener listener, IErrorHandler errorHandler) throws RPTIllegalListenerException 
        {
            // The event source is the enclosing queue instance, which is why RPTAction is an inner
            // class rather than a static one.
            super(RPTReportSubscriptionQueue.this);
            
            // check arguments
            if (listener == null) 
            {
                // A null listener is rejected here, so no action with a null listener is ever
                // posted.
                throw new RPTIllegalListenerException(); 
            }
            
            // set fields            
            this.report_ = report;
            this.query_ = query;
            // report listener takes care about stopping 
            this.listener_ = listener; 
            this.errorHandler_ = errorHandler;
            if (debugEnabled)
                GlobalSystem.getLogFacility().debug().write("Request created " + this);            
        }        
        
        /**
         * Handles RPTException
         * by delegation to error handler or listener.
         * @param e
         */
        protected void handleRPTException(RPTException e) {
            // Order of precedence: the explicit handler, then the onError of a reconnectable
            // listener, then the error log. For subscribe and unsubscribe actions listener_ is the
            // wrapper, so only ReconnectableReportListenerWrapper takes the middle branch.
            if (errorHandler_ != null) {
                errorHandler_.onError(e);
            } else {
                if (listener_ instanceof IRPTReconnectableEventListener) {
                    ((IRPTReconnectableEventListener)listener_).onError(e);                        
                } else {
                    GlobalSystem.getLogFacility().error().write(e);
                }                    
            }            
        }
        
        /**
         * Performs action.
         * @throws RPTException if action cannot be performed.
         */
        abstract protected void perform() throws RPTException;
        
        public String toString()
        {
            // report_ is null in UnsubscribeAction, which overrides this method so that
            // report_.getName() is never called there.
            return getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this)) + "[ reportName=" + report_.getName() + ", query_=" + query_ + ", listener_=" + listener_ + "]";
        }
    }        
    
    /**
     * Subscribes for report.
     */
    private class SubscribeAction extends RPTAction
    {
        
        private static final long serialVersionUID = 1L;

        SubscribeAction(IRPTReport report, IRPTStateQuery query, ReportListenerWrapper listener, IErrorHandler fire) throws RPTIllegalListenerException
        {
            super(report, query, listener, fire);
        }

        /**
         * Invokes {@link RPTReportListenerReconnectingWrapper} 
         * to subscribe listener that performs reconnect.
         */
        protected void perform() throws RPTException
        {
            // Uses the first manager the report is registered with, not the managerName given to
            // subscribe. An empty array throws ArrayIndexOutOfBoundsException, which is not an
            // RPTException and so bypasses handleRPTException.
            RPTReportListenerReconnectingWrapper.addReportListener(
                report_.getRuntimeInfo().getManagersReportIsRegisteredWith()[0], 
                report_.getName(), 
                query_,
                listener_);
        }
    }
    
    /**
     * Unsubscribes for report.
     */
    private class UnsubscribeAction extends RPTAction
    {
        private static final long serialVersionUID = 5342599141021826578L;
        private final String managerName;
        private final String reportName;
        
        UnsubscribeAction(String managerName, String reportName, ReportListenerWrapper listener, IErrorHandler fire) throws RPTIllegalListenerException
        {
            // Removal needs no report or query, so report_ and query_ stay null and the names are
            // stored instead.
            super(null, null, listener, fire);
            this.managerName = managerName;
            this.reportName = reportName;
        }
        
        /**
         * Invokes {@link RPTReportListenerReconnectingWrapper} 
         * to unsubscribe listener that performs reconnect.
         */
        protected void perform() throws RPTException
        {
            // listener_ is the same wrapper instance that was passed at subscription, so the
            // removal must match that exact object.
            RPTReportListenerReconnectingWrapper.removeReportListener(managerName, reportName, listener_);
        }

        @Override
        public String toString()
        {
            return getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this)) + "[ reportName=" + reportName + ", query_=" + query_ + ", listener_=" + listener_ + "]";
        }
    }
    
    /**
     * Requests state from report.
     */
    private class RequestStateAction extends RPTAction
    {
        private static final long serialVersionUID = 1L;

        RequestStateAction(IRPTReport report, IRPTStateQuery query, IRPTEventListener listener, IErrorHandler fire) throws RPTIllegalListenerException
        {
            super(report, query, listener, fire);
        }

        /**
         * Invokes {@link IRPTEventSource#requestState(IRPTEventListener, IRPTStateQuery)} on report.
         */
        protected void perform() throws RPTException
        {
            report_.requestState(listener_, query_);
        }
    }    
    
    /**
     * Wrapper that handles report events and checks if listener stopped to skip processing it.
     * Uses a volatile flag to keep the stopped state visible without synchronization.
     */
    private static class ReportListenerWrapper implements IRPTEventListener 
    {
        protected IRPTEventListener listener_;
        /**
         * volatile because stop() runs on the caller's thread while processEvent runs on the
         * delivery thread.
         */
        private volatile boolean stopped;
        
        /**
         * Creates new wrapper with given listener inside.
         * @param listener
         */
        public ReportListenerWrapper(IRPTEventListener listener) 
        {
            listener_ = listener;
        }

        /**
         * Dispatches event to listener.
         */
        public void processEvent(RPTEvent event)
        {
            // dispatch event to listener if not stopped.
            // Stopped listener means that listener unsubscribed
            // and would not like to process this event.  
            if (!stopped)
            {
                // The check and the call are not atomic. An event already past the check can still
                // be delivered just after stop().
                listener_.processEvent(event);    
            }
        }

        /**
         * Stops processing of event by listener 
         */
        public void stop()
        {
            stopped = true;
        }
        
        /**
         * Returns default toString() output with listener
         */
        public String toString() {
            return getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this)) + "[listener_@" + Integer.toHexString(System.identityHashCode(listener_)) + "]";
        }        
    }
    
    /**
     * Wrapper for reconnectable listeners.
     * Handles {@link IRPTReconnectableEventListener#onReportDataFeedDisconnected()} 
     * and {@link IRPTReconnectableEventListener#onReportDataFeedReconnected()} 
     * by events duplication prevention.
     */
    static class ReconnectableReportListenerWrapper 
        extends ReportListenerWrapper
        implements IRPTReconnectableEventListener
    {
        /**
         * Starts false, so a reconnect that comes before any disconnect is swallowed. These
         * callbacks ignore the stopped flag.
         */
        private boolean disconnected;

        ReconnectableReportListenerWrapper(IRPTReconnectableEventListener listener) 
        {
            super(listener);    
        }

        /** only one disconnect */
        public void onReportDataFeedDisconnected()
        {
            // Example: disconnect, disconnect, reconnect, reconnect reaches the listener as one
            // disconnect followed by one reconnect.
            if (!disconnected)
            {
                ((IRPTReconnectableEventListener)listener_).onReportDataFeedDisconnected();    
            }
            disconnected = true;
        }

        /** only one reconnect after disconnect */
        public void onReportDataFeedReconnected()
        {
            if (disconnected) 
            {
                ((IRPTReconnectableEventListener)listener_).onReportDataFeedReconnected();
            }
            disconnected = false;
        }

        /** delegate to inner listener */
        public void onError(RPTException e)
        {
            ((IRPTReconnectableEventListener)listener_).onError(e);            
        }
    }
    
    /**
     * Helper class to store report listener
     * as a map key.
     * Hashcode is listener's hashcode,
     * equals checks reference equality of listener
     * and equality of rest values.
     */
    private static class ReportListenerKey {
        private String reportName;
        private String managerName;
        private IRPTEventListener listener;
        
        public ReportListenerKey(String reportName, String managerName, IRPTEventListener listener) {
            this.reportName = reportName;
            this.managerName = managerName;
            this.listener = listener;
        }        

        @Override
        public int hashCode() 
        {
            // listener must be non-null, or put and remove throw NullPointerException here. Keys
            // for the same listener on different reports share a hash bucket.
            return listener.hashCode();
        }

        @Override
        public boolean equals(Object o) 
        {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ReportListenerKey)) {
                return false;
            }
            ReportListenerKey rhs = (ReportListenerKey)o;
            
            // The listener is compared by reference, so two distinct listeners that are equal()
            // are kept as separate subscriptions. reportName and managerName must be non-null.
            return (listener == rhs.listener) && reportName.equals(rhs.reportName) && managerName.equals(rhs.managerName); 
        }
    } 
    
	/**
	 * Interface to handle error.
	 *
	 */
	public static interface IErrorHandler 
	{
		void onError(RPTException exception); 
	}	
}
