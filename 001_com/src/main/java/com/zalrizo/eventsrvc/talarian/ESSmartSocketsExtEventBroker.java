/*
 * Implements `IESExtEventBroker` over SmartSockets. The constructor sets the domain and starts the
 * shared connection. `publish` converts an event to a message, sends it and flushes. `subscribe`
 * registers a process callback per subscriber and topic, wrapping each subscriber once in an
 * `ESSmartSocketsExtSubscriber`. It also switches the server's subject subscription on with the
 * first subscriber for a topic name, and `unsubscribe` switches it off after the last. Three maps
 * hold this bookkeeping, and every change to them happens while holding the `subscriberToCbh_`
 * monitor.
 */
package com.zalrizo.eventsrvc.talarian;

import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.eventsrvc.IESSubscriber;
import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.eventsrvc.extern.ESExtIllegalTopicFormatException;
import com.zalrizo.eventsrvc.extern.IESExtEventBroker;
import com.zalrizo.util.xml.XMLData;
import com.smartsockets.TipcCb;
import com.smartsockets.TipcException;
import com.smartsockets.TipcMsg;
import com.smartsockets.TipcSvc;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.jms.JMSException;

public class ESSmartSocketsExtEventBroker
implements IESExtEventBroker
{
    //
    // Constructors
    //
    public ESSmartSocketsExtEventBroker(XMLData config)
    {
        // A missing attribute gives null, and `setMessagingDomain` ignores a null domain.
        this(config.getAttributeStringValue(ESSmartSocketsDefs.CFG_MESSAGING_DOMAIN, null));
    }

    /**
     * Initialization failures are only logged, so the broker is built even without a connection.
     * Because `initialize` returns early once running, several brokers share one connection.
     */
    public ESSmartSocketsExtEventBroker(String messagingDomain)
    {
        try
        {
            if (ESSmartSockets.getMessagingDomain() != null &&
                    ESSmartSockets.getMessagingDomain().equals(messagingDomain))
            {
                throw new SmartSocketsInitFailException("Try to change message domain!");
            }
            ESSmartSockets.setMessagingDomain(messagingDomain);
            ESSmartSockets.initialize();
        }
        catch (SmartSocketsInitFailException e)
        {
            EventService.getLogFacility().error().write(new Object[]{
                    "SmartSockets initialization is failed: ",
                    e.getMessage()});
        }
    }


    //
    // IESExtEventBroker interface methods
    //
    @Override
    public final boolean publish(ESEventBase event)
    throws ESExtIllegalTopicFormatException
    {
        // Returns false on a SmartSockets error or an event type that is not registered; topic
        // format errors propagate.
        boolean result = false;

        // `send` is followed by `flush` so the message is pushed out before true is returned.
        try
        {
            // Convert an event from the internal form to messages
            TipcMsg message = ESSmartSocketsEvent.eventToExtern(event);
            // Sent this message
            TipcSvc.getSrv().send(message);
            TipcSvc.getSrv().flush();
            
            result = true;
        }
        catch (TipcException e)
        {
            EventService.getLogFacility().error().write(new Object[]{getClass().getName(),
                    ".publish() failed",
                    e});
        }

        return result;
    }

    /**
     * Null gives false, and an empty array gives true. The loop stops at the first failure; events
     * already sent stay sent, and a topic format error propagates partway through.
     */
    @Override
    public final boolean publish(ESEventBase[] events)
    throws ESExtIllegalTopicFormatException
    {
        boolean result = true;
        if (events == null)
        {
            return false;
        }
        for (int i = 0; result && i < events.length; ++i)
        {
            result = publish(events[i]);
        }
        return result;
    }

    @Override
    public final boolean subscribe(IESSubscriber subscriber, ESTopic topic)
    throws ESExtIllegalTopicFormatException
    {
        // This monitor guards all three maps here and in `unsubscribe`; `publish` takes no lock.
        synchronized (subscriberToCbh_)
        {
            try
            {
                TipcCb processCb = null;

                // Find a callback
                TipcCb callback = (TipcCb)subscriberToCbh_.get(subscriber);
                // check if we use already created callback or need to create a new one
                ESSmartSocketsExtSubscriber target;
                if (callback == null)
                {
                    // create new subscriber
                    target = new ESSmartSocketsExtSubscriber(subscriber);
                }
                else // use existed one
                {
                    target = (ESSmartSocketsExtSubscriber)callback.getCb();
                }
                // add callback for the processing
                processCb = TipcSvc.getSrv().addProcessCb(target, topic.getTopicName(), null);
                // remember the callback of this subscriber for this topic
                List key = Arrays.asList(subscriber, topic.getTopicName());
                LinkedList topicCbs = (LinkedList)subscriptionToCbs_.get(key);
                if (topicCbs == null)
                {
                    topicCbs = new LinkedList();
                    subscriptionToCbs_.put(key, topicCbs);
                }
                // The list works as a stack: `unsubscribe` removes the newest callback first.
                topicCbs.add(processCb);
                // add subscriber to the map
                subscriberToCbh_.put(subscriber, processCb);
                // increment a reference count
                target.addRef();
                
                // Count subscriptions per topic
                Integer topicSubscribed = new Integer(0);
                // Counts subscriptions per topic name across all subscribers. For example, A and B
                // both subscribing to `x` gives a count of 2.
                if (subscribedTopicNameToCount_.containsKey(topic.getTopicName()))
                {
                    topicSubscribed = (Integer)subscribedTopicNameToCount_.get(topic.getTopicName());
                }
                else // we need to add global topic subscription
                {
                    // set that we subscribe to this topic
                    TipcSvc.getSrv().setSubjectSubscribe(topic.getTopicName(), true);
                }
                topicSubscribed = new Integer(topicSubscribed.intValue() + 1);
                // add topic to the map of working subjects or update it
                subscribedTopicNameToCount_.put(topic.getTopicName(), topicSubscribed);

                return true;
            }
            catch (TipcException e)
            {
                EventService.getLogFacility().error().write(new Object[]{getClass().getName(),
                        ".subscribe() failed",
                        e});
            }
            catch (JMSException e)
            {
                EventService.getLogFacility().error().write(new Object[]{getClass().getName(),
                        ".subscribe() failed",
                        e});
            }
            return false;
        }
    }

    /**
     * Stops at the first failure; topics subscribed before it stay subscribed. An empty array
     * gives true.
     */
    @Override
    public final boolean subscribe(IESSubscriber subscriber, ESTopic[] topics)
    throws ESExtIllegalTopicFormatException
    {
        boolean result = true;
	    for (int i = 0; result && i < topics.length; ++i)
        {
	        result = subscribe(subscriber, topics[i]);
	    }
        return result;
    }

    @Override
    public final boolean unsubscribe(IESSubscriber subscriber, ESTopic topic)
    throws ESExtIllegalTopicFormatException
    {
        synchronized (subscriberToCbh_)
        {
            try
            {
                // Find a callback for such subscriber and topic
                List key = Arrays.asList(subscriber, topic.getTopicName());
                LinkedList topicCbs = (LinkedList)subscriptionToCbs_.get(key);
                // With no callback for this pair nothing changes, yet true is returned.
                TipcCb callback = (topicCbs == null) ? null : (TipcCb)topicCbs.getLast();
    
                // remove the subscriber's callback
                if (callback != null)
                {
                    ESSmartSocketsExtSubscriber target = (ESSmartSocketsExtSubscriber)callback.getCb();
                    // remove the callback from the TipcSvc
                    TipcSvc.getSrv().removeProcessCb(callback);
                    topicCbs.removeLast();
                    if (topicCbs.isEmpty())
                    {
                        subscriptionToCbs_.remove(key);
                    }
                    // remove the reference to a callback
                    target.removeRef();
                    // When the wrapper's last callback is gone, it is dropped, and the next
                    // `subscribe` for this subscriber builds a new one.
                    if (target.getRefCount() == 0)
                    {
                        subscriberToCbh_.remove(subscriber);
                    }
    
                    // Check if that subject is in use
                    if (subscribedTopicNameToCount_.containsKey(topic.getTopicName()))
                    {
                        // Get number of subscriptions
                        Integer topicSubscribed = (Integer)subscribedTopicNameToCount_.get(topic.getTopicName());
                        // reduce subscriptions number
                        topicSubscribed = new Integer(topicSubscribed.intValue() - 1);
                        subscribedTopicNameToCount_.put(topic.getTopicName(), topicSubscribed);
                        // if there is no more subscriptions we need to shutdown subscription for
                        // SmartSockets
                        if (topicSubscribed.intValue() == 0)
                        {
                            // set that we are not longer subscribed to this subject
                            TipcSvc.getSrv().setSubjectSubscribe(topic.getTopicName(), false);
                            // remove subject from subscribed subjects list
                            subscribedTopicNameToCount_.remove(topic.getTopicName());
                        }
                    }
                }
    
                return true;
            }
            catch (TipcException e)
            {
                EventService.getLogFacility().error().write(new Object[]{getClass().getName(),
                    ".unsubscribe() failed",
                    e});
            }
            catch (JMSException e)
            {
                EventService.getLogFacility().error().write(new Object[]{getClass().getName(),
                        ".subscribe() failed",
                        e});
            }
            return false;
        }
    }

    /**
     * Stops at the first failure, leaving earlier topics unsubscribed. An empty array gives true.
     */
    @Override
    public final boolean unsubscribe(IESSubscriber subscriber, ESTopic[] topics)
    throws ESExtIllegalTopicFormatException
    {
        boolean result = true;
        for (int i = 0; result && i < topics.length; ++i)
        {
            result = unsubscribe(subscriber, topics[i]);
        }
        return result;
    }

    //
    // Implementation
    //

    HashMap subscriberToCbh_ = new HashMap();
    /**
     * Topic name to the number of live subscriptions from this broker; a name is present only
     * while its count is above zero.
     */
    HashMap subscribedTopicNameToCount_ = new HashMap();
    /**
     * A list of subscriber and topic name, mapped to that pair's registered process callbacks,
     * oldest first.
     */
    HashMap subscriptionToCbs_ = new HashMap();
}
