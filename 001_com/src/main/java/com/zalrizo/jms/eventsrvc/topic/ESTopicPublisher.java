package com.zalrizo.jms.eventsrvc.topic;

import com.zalrizo.jms.eventsrvc.ESMessageProducer;
import com.zalrizo.jms.eventsrvc.ESSession;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/**
 * <p>A client uses a ESTopicPublisher for publishing messages on
 * a topic.  A ESTopicPublisher is created by passing a topic
 * to a ESTopicSession createPublisher method.</p>
 *
 * @see com.zalrizo.jms.eventsrvc.topic.ESTopicSession
 * @see javax.jms.TopicSubscriber
 */
public final class ESTopicPublisher
    extends ESMessageProducer
    implements TopicPublisher
{
    /**
     * Constructs a new Topic Publisher object for a Topic.
     *
     * @param aTopic the topic to publish to
     */
    protected ESTopicPublisher(ESSession aSession, Topic aTopic)
    {
        super(aSession, aTopic);
    }

    //
    // Implementation of TopicPublisher interface
    //
    
    public final Topic getTopic() throws JMSException
    {
        // The cast holds because this publisher is always constructed with a Topic destination.
        return ((Topic)getDestination());
    }

    public final void publish(Message message) throws JMSException
    {
        this.send(message);
    }

    public final void publish(Message message, int deliveryMode, int priority, long timeToLive)
        throws JMSException
    {
        this.send(message, deliveryMode, priority, timeToLive);
    }

    public final void publish(Topic topic, Message message) throws JMSException
    {
        // Only the override that takes no delivery settings checks the topic first; the other
        // topic override passes it straight to send.
        validateDestination(topic);
        this.send(topic, message);
    }

    public final void publish(Topic topic, Message message, int deliveryMode, int priority, long timeToLive)
        throws JMSException
    {
        this.send(topic, message, deliveryMode, priority, timeToLive);
    }
    
    /**
     * Returns the number of subscribers, as counted by the consumer count.
     * 
     * @return the number of subscribers
     */
    public int getSubscriberCount()
    {
        // Publishers count consumers on the same destination, so this reports how many subscribers
        // are currently attached to the topic.
        return getConsumerCount();
    }
}
