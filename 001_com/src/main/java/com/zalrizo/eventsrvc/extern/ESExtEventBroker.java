/*
 * Routes publish, subscribe and unsubscribe calls to per-topic handlers. The handlers are made
 * lazily by a factory that the constructor looks up by name in ESExtTopicHandlerFactoryRegistry.
 * getTopicHandler caches each handler under the topic that the handler itself reports, and
 * remembers which requested topic maps to it. Any ESExtException raised while getting a handler
 * reaches the caller as ESExtIllegalTopicFormatException.
 */
package com.zalrizo.eventsrvc.extern;

import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.eventsrvc.IESSubscriber;
import com.zalrizo.eventsrvc.event.ESEventBase;

import java.util.HashMap;

public class ESExtEventBroker implements IESExtEventBroker
{
    private IESExtTopicHandlerFactory topicHandlerFactory;
    private HashMap handlers;
    private HashMap topicToHandlerTopic;

    public ESExtEventBroker(final IESExtEventBrokerConfigProvider configProvider) throws ESExtException
    {
        initInstance(configProvider);
    }

    protected void initInstance(final IESExtEventBrokerConfigProvider configProvider) throws ESExtException
    {
        // The registry must be initialized first, or getInstance returns null and this throws
        // NullPointerException. An unknown name stores a null factory, and the failure then shows
        // up only on the first handler lookup.
        setTopicHandlerFactory(
                ESExtTopicHandlerFactoryRegistry.getInstance().getFactory(configProvider.getTopicHandlerFactoryName()));
    }

    protected void setTopicHandlerFactory(final IESExtTopicHandlerFactory factory)
    {
        topicHandlerFactory = factory;
    }

    protected IESExtTopicHandlerFactory getTopicHandlerFactory()
    {
        return topicHandlerFactory;
    }

    public boolean publish(final ESEventBase arg0) throws ESExtIllegalTopicFormatException
    {
        try
        {
            // The result is the handler's own publish result; only failures from creating the
            // handler are wrapped.
            return getTopicHandler(arg0.getTopic()).publish(arg0);
        }
        catch(ESExtException _e)
        {
            throw new ESExtIllegalTopicFormatException(_e);
        }
    }

    public boolean publish(ESEventBase[] arg0) throws ESExtIllegalTopicFormatException
    {
        // A null array gives false, while an empty array skips the loop and gives true.
        if(arg0 == null)
        {
            return false;
        }
        boolean retVal = true;
        // The loop stops at the first false. With three events where the second returns false, the
        // third is never published and the result is false.
        for(int i = 0; retVal && i < arg0.length; i++)
        {
            retVal = publish(arg0[i]);
        }
        return retVal;
    }

    public boolean subscribe(IESSubscriber arg0, ESTopic arg1) throws ESExtIllegalTopicFormatException
    {
        try
        {
            return getTopicHandler(arg1).subscribe(arg0);
        }
        catch(ESExtException _e)
        {
            throw new ESExtIllegalTopicFormatException(_e);
        }
    }

    public boolean subscribe(IESSubscriber arg0, ESTopic[] arg1) throws ESExtIllegalTopicFormatException
    {
        if(arg1 == null)
        {
            return false;
        }
        boolean retVal = true;
        // Same early stop as the publish loop: topics after the first false are not subscribed,
        // and the earlier ones stay subscribed.
        for(int i = 0; retVal && i < arg1.length; i++)
        {
            retVal = subscribe(arg0, arg1[i]);
        }
        return retVal;
    }

    public boolean unsubscribe(IESSubscriber arg0, ESTopic arg1) throws ESExtIllegalTopicFormatException
    {
        try
        {
            return getTopicHandler(arg1).unsubscribe(arg0);
        }
        catch(ESExtException _e)
        {
            throw new ESExtIllegalTopicFormatException(_e);
        }
    }

    public boolean unsubscribe(IESSubscriber arg0, ESTopic[] arg1) throws ESExtIllegalTopicFormatException
    {
        if(arg1 == null)
        {
            return false;
        }
        boolean retVal = true;
        // Stops at the first topic that returns false; the topics before it stay unsubscribed.
        for(int i = 0; retVal && i < arg1.length; i++)
        {
            retVal = unsubscribe(arg0, arg1[i]);
        }
        return retVal;
    }

    protected String getParam()
    {
        return "Handlers: " + handlers;
    }

    public String toString()
    {
        return getClass().getName() + "\n[" + getParam() + "]";
    }

    /**
     * Synchronized so that concurrent first calls for one topic create only one handler.
     */
    protected synchronized IESExtTopicHandler getTopicHandler(ESTopic topic) throws ESExtException
    {
        // The maps are created on the first lookup, so toString before any call shows "Handlers:
        // null".
        if(handlers == null)
        {
            handlers = new HashMap(10);
            topicToHandlerTopic = new HashMap(10);
        }
        // If the factory throws, neither map changes, so the next call for that topic tries to
        // create the handler again.
        if(!topicToHandlerTopic.containsKey(topic))
        {
            IESExtTopicHandler handler = getTopicHandlerFactory().createTopicHandler(topic);
            // The requested topic maps to the handler's reported topic, and the handler is stored
            // under that reported key.
            topicToHandlerTopic.put(topic, handler.getTopic());
            handlers.put(handler.getTopic(), handler);
        }
        return (IESExtTopicHandler) handlers.get(topicToHandlerTopic.get(topic));
    }
}
