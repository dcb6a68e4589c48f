/*
 * Keeps the subscriber list for one topic and delivers events to it; subclasses supply the actual
 * external link. subscribe and unsubscribe copy the current array into a list, change it, and
 * store a new array. notifySubscribers then walks whatever array is current. All three methods
 * lock the handler, so an event is never delivered while the list is being replaced.
 */
package com.zalrizo.eventsrvc.extern;

import com.zalrizo.eventsrvc.ESException;
import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.eventsrvc.IESSubscriber;
import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.util.GlobalSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jms.JMSException;

public abstract class ESExtAbstractTopicHandler implements IESExtTopicHandler
{
    private ESTopic topic;

    /**
     * Starts empty and is always replaced by a new array rather than edited in place, so it is
     * never null here.
     */
    private IESSubscriber[] subscribers = new IESSubscriber[0];

    public ESExtAbstractTopicHandler(ESTopic topic)
    {
        setTopic(topic);
    }

    public synchronized boolean subscribe(IESSubscriber listener)
    {
        List _subscribers = new ArrayList(Arrays.asList(subscribers));
        // contains uses equals, so subscribing the same listener twice leaves a single entry and
        // still returns true.
        if(!_subscribers.contains(listener))
        {
            _subscribers.add(listener);
            subscribers = new IESSubscriber[_subscribers.size()];
            _subscribers.toArray(subscribers);
        }
        return true;
    }

    public synchronized boolean unsubscribe(IESSubscriber listener)
    {
        List _subscribers = new ArrayList(Arrays.asList(subscribers));
        if(_subscribers.contains(listener))
        {
            _subscribers.remove(listener);
            subscribers = new IESSubscriber[_subscribers.size()];
            _subscribers.toArray(subscribers);
        }
        // Returns true whether or not the listener was found and removed.
        return true;
    }

    protected String getParam()
    {
        try
        {
            // If the topic name cannot be read, the JMSException is logged and null is returned,
            // so toString shows "[null]".
            return "Topic handler for: " + getTopic()
                    .getTopicName();
        }
        catch(JMSException _jmse)
        {
            (EventService.getLogFacility()).error()
                    .write(_jmse);
        }
        return null;
    }

    public String toString()
    {
        return getClass().getName() + "[" + getParam() + "]";
    }

    public ESTopic getTopic()
    {
        return topic;
    }

    protected void setTopic(final ESTopic topic)
    {
        this.topic = topic;
    }

    protected synchronized void notifySubscribers(ESEventBase event)
    {
        // With no subscribers the method returns at once, before the debug log line.
        if(subscribers == null || subscribers.length <= 0)
        {
            return;
        }
        (GlobalSystem.getLogFacility()).debug()
                .write(this, 2, "\n\nReceived event: " + event + "\n\n");
        for(int i = 0; i < subscribers.length; i++)
        {
            // An ESException from one subscriber is logged and the loop goes on to the rest; any
            // other exception leaves the loop and skips the remaining subscribers.
            try
            {
                subscribers[i].onEvent(event);
            }
            catch(ESException _e)
            {
                (GlobalSystem.getLogFacility()).error()
                        .write(_e);
            }
        }
    }
}
