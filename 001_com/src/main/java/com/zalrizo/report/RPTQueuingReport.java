/*
 * Wraps a report so that incoming events go to a QueuingElement and are then re-fired to this
 * report's own listeners, with this report as their source. Delivery happens on the queue's
 * thread, or at once when the spec asks for current-thread notification. Listener subscriptions
 * and removals become SubscriptionEvent objects that travel through the same EventQueue as the
 * report events. QueuingElement performs them when they are dequeued, so they take effect in order
 * with the events. The source of the last state event is kept in eventSource, and a new subscriber
 * first gets that source's state and is then added here.
 */
package com.zalrizo.report;

import com.zalrizo.util.EventQueue;
import com.zalrizo.util.GlobalSystem;

import java.util.EventObject;

/**
 * This class implements queuing report. Queuing report accepts events
 * immediately and process them in separate thread. The events are
 * processed in the order in which they were queued.
 */
public class RPTQueuingReport extends RPTAbstractReport
{
    private static Creator creator = new Creator();
    private RPTQueuingReportSpec spec;
    private QueuingElement queuingElement;
    private IRPTEventSource eventSource;
    
    public RPTQueuingReport(RPTQueuingReportSpec spec)
    {
        this.spec = spec;
        queuingElement = new QueuingElement(spec.getReportName());
        queuingElement.setNotificationInCurrentThread(spec.isNotificationInCurrentThread());
        try
        {
            // Every event leaving the queuing element comes back through this listener, which is
            // registered once, with the default RPTCompleteStateQuery instance.
            queuingElement.addListener(new IRPTEventListener() {
                public void processEvent(RPTEvent event)
                {
                    // The source is set on a copy, so the event object handed over by the queuing
                    // element keeps its own source.
                    event = event.getShallowCopy();
                    event.setSource(RPTQueuingReport.this);
                    fireRPTEvent(event);
                }
            }, RPTCompleteStateQuery.getDefaultInstance());
        }
        catch (RPTException e)
        {
            // A failed registration is only logged; the report is still built, but without the
            // forwarding listener.
            GlobalSystem.getLogFacility().error().write(e);
        }
    }
    
    public static RPTAbstractElementCreator getReportCreator()
    {
        return creator;
    }

    public String getName()
    {
        return spec.getReportName();
    }

    protected void processCustomEvent(RPTEvent event)
    {
        // Remembered so that later subscriptions can request state from the element feeding this
        // report; it stays null until the first state event arrives.
        if (event instanceof RPTStateEvent)
            eventSource = (IRPTEventSource)event.getSource();
        queuingElement.processEvent(event);
    }
    
    protected void wasUnregisteredOnManager(String domainManagerName)
    {
        super.wasUnregisteredOnManager(domainManagerName);
        // The queuing element is stopped only after the superclass has handled the unregistration.
        queuingElement.stop();
    }

    public IRPTElementSpec getSpec() throws RPTAccessException
    {
        return spec;
    }

    public boolean setSpec(IRPTElementSpec spec)
        throws RPTAccessException, RPTElementStructureException
    {
        // Always returns false and leaves the spec unchanged.
        return false;
    }

    public synchronized void addListener(
        IRPTEventListener listener, IRPTStateQuery query) throws
        RPTIllegalListenerException, RPTAccessException
    {
        // With current-thread notification nothing is queued, so subscription is done here.
        // Otherwise it is queued, so a new listener joins only after the events already queued and
        // sees no gap or duplicate.
        performOrQueue(new SubscribeEvent(eventSource, listener, query));
    }
    
    /**
     * Removal is queued too, unless notification is in the current thread, so events queued
     * before this call still reach the listener.
     */
    public synchronized void removeListener(
        IRPTEventListener listener) throws RPTAccessException
    {
        performOrQueue(new UnsubscribeEvent(eventSource, listener));
    }

    private void performOrQueue(SubscriptionEvent event)
    {
        if (spec.isNotificationInCurrentThread())
            event.perform();
        else
            queuingElement.getEventQueue().postEvent(event);
    }
    
    private static class Creator extends RPTAbstractElementCreator
    {
        protected Class getElementClass()
        {
            return RPTQueuingReport.class;
        }

        public IRPTElement createReportElement(IRPTElementSpec spec)
        {
            return new RPTQueuingReport((RPTQueuingReportSpec)spec);
        }

        public Class getElementSpecClass()
        {
            return RPTQueuingReportSpec.class;
        }
    }
    
    static class QueuingElement extends RPTQueuingElement
    {
        public QueuingElement(String reportName)
        {
            // The queue is named after the report, e.g. report "sales" gives "RPTQueuingReport -
            // sales".
            super(new EventQueue("RPTQueuingReport - " + reportName));
        }
        
        public void dispatchEvent(Object event)
        {
            // Subscription events share the queue with report events but are performed here
            // instead of being passed to the superclass dispatch.
            if (event instanceof SubscriptionEvent)
                ((SubscriptionEvent)event).perform();
            else
                super.dispatchEvent(event);
        }
    }
    
    abstract class SubscriptionEvent extends EventObject
    {
        private static final long serialVersionUID = 1L;

        public SubscriptionEvent(IRPTEventSource eventSource)
        {
            // EventObject rejects a null source, so before any state event the report itself is
            // the source, and SubscribeEvent then skips the state request.
            super(eventSource != null ? eventSource : RPTQueuingReport.this);
        }
        
        abstract void performImpl() throws RPTException;

        /**
         * Errors are logged, not thrown, so a failing subscription escapes neither to the queue
         * thread nor to the caller of addListener or removeListener.
         */
        public void perform()
        {
            try
            {
                performImpl();
            }
            catch (RPTException e)
            {
                GlobalSystem.getLogFacility().error().write(e);
            }
        }
        
        public IRPTEventSource getSource()
        {
            return (IRPTEventSource)super.getSource();
        }
    }
    
    class SubscribeEvent extends SubscriptionEvent
    {
        private static final long serialVersionUID = 1L;
        private IRPTEventListener listener;
        private IRPTStateQuery query;

        public SubscribeEvent(IRPTEventSource eventSource, IRPTEventListener listener, 
            IRPTStateQuery query)
        {
            super(eventSource);
            this.listener = listener;
            this.query = query;
        }

        void performImpl() throws RPTException
        {
            // Runs only when a separate source is known. A custom-processing query first gets its
            // flow converter element, and then the source sends its state straight to the new
            // listener. The listener is added here afterwards, for the events that follow.
            if (RPTQueuingReport.this != getSource())
            {
                if (query instanceof IRPTCustomProcessingStateQuery)
                {
                    ((IRPTCustomProcessingStateQuery)query)
                        .createFlowConverterElement(getExtractorHelper());
                }
                getSource().requestState(listener, query);
            }
            RPTQueuingReport.super.addListener(listener, query);
        }
    }
    
    class UnsubscribeEvent extends SubscriptionEvent
    {
        private static final long serialVersionUID = 1L;
        private IRPTEventListener listener;

        public UnsubscribeEvent(IRPTEventSource eventSource, 
            IRPTEventListener listener)
        {
            super(eventSource);
            this.listener = listener;
        }

        void performImpl() throws RPTException
        {
            RPTQueuingReport.super.removeListener(listener);
        }
    }
}
