package com.zalrizo.jms.eventsrvc.topic;

import com.zalrizo.eventsrvc.ESDefaultAdminEventListener;
import com.zalrizo.eventsrvc.ESException;
import com.zalrizo.eventsrvc.IESAdminEventHandler;
import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.jms.eventsrvc.ESSession;
import com.zalrizo.util.GlobalSystem;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TopicSubscriber;

/**
 * The <code>ESTopicAdminEventSubscriber</code> subscribes to the administrative
 * topic of a session and passes each received message, as an
 * <code>ESEventBase</code>, on to the administrative event handling.
 */
public class ESTopicAdminEventSubscriber extends ESDefaultAdminEventListener
    implements MessageListener
{
    /** the subscriber for the topic */
    private TopicSubscriber subscriber;
    
    /**
     * Constructs a new <code>ESTopicAdminEventSubscriber</code>.
     * 
     * @param handler the handler to use to handle administrative events
     */
    public ESTopicAdminEventSubscriber(IESAdminEventHandler handler)
    {
        super(handler);
    }
    
    /**
     * Returns a <code>String</code> made of the class name, the hash code and
     * the JMS topic to which this subscriber is subscribed.
     * 
     * @return a string representation of this subscriber
     */
    public String toString()
    {
        try
        {
            // Throws NullPointerException if called before initialize, because subscriber is only
            // assigned there.
            return getClass().getSimpleName() + '@' + hashCode() + ' ' + subscriber.getTopic();
        }
        catch (javax.jms.JMSException e)
        {
            // A failed topic lookup yields a null string rather than an exception, so callers that
            // concatenate this get "null".
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Initialize this adminstrative event subscriber.
     * 
     * @throws JMSException 
     */
    public void initialize(ESSession aSession) throws JMSException
    {
        // Only an ESTopicSession works here; any other ESSession fails with ClassCastException.
        ESTopicSession session = (ESTopicSession)aSession;
        
        subscriber = session.createSubscriber(session.getAdminTopic());
        
        // The listener is registered after the subscriber exists, so onMessage can start firing as
        // soon as this returns.
        subscriber.setMessageListener(this);
    }
    
    /**
     * Closes the adminstrative event subscriber.
     */
    public void close()
    {
        // The parent listener is closed first, so later events are not handled even while the JMS
        // subscriber is still being closed.
        super.close();
        
        try
        {
            // Null when initialize never ran, so close is allowed before initialize.
            if (null != subscriber)
            {
                subscriber.close();
            }
        }
        catch (JMSException e)
        {
            GlobalSystem.getLogFacility().error().write(e);
        }
    }
    
    //
    // Implementation of javax.jms.MessageListener interface
    //
    
    /**
     * Called by the JMS session when a message
     * is received on the underlying topic.
     * 
     * @param aMessage the administrative message object
     */
    public void onMessage(Message aMessage)
    {
        try
        {
            // Every message on the admin topic must be an ESEventBase; any other Message type
            // throws ClassCastException out of the listener.
            onEvent((ESEventBase)aMessage);
        }
        catch (ESException e)
        {
            // Handler failures are only logged, so a bad event does not stop later admin events
            // from being delivered.
            GlobalSystem.getLogFacility().error().write(e);
        }
    }
}
