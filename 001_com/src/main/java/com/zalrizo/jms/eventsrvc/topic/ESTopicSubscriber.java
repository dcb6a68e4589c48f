/*
 * Fits the shared message consumer to the JMS topic subscriber interface: it passes the session,
 * topic and an optional synchronizer to the superclass and reports its destination as the topic.
 */
package com.zalrizo.jms.eventsrvc.topic;

import com.zalrizo.eventsrvc.ESSubscriptionSynchronizer;
import com.zalrizo.jms.eventsrvc.ESMessageConsumer;
import com.zalrizo.jms.eventsrvc.ESSession;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * A ESTopicSubscriber receives messages published to a particular topic.
 *
 * @see javax.jms.TopicSession
 * @see com.zalrizo.jms.eventsrvc.topic.ESTopicPublisher
 */
public final class ESTopicSubscriber
    extends ESMessageConsumer
    implements TopicSubscriber
{
    /**
     * The synchronizer is null from the session's plain creation methods and shared across topics
     * by its synchronous ones, which wait on it afterwards.
     */
    public ESTopicSubscriber(ESSession aSession, Topic aTopic, ESSubscriptionSynchronizer aSynchronizer)
        throws JMSException
    {
        super(aSession, aTopic, aSynchronizer);
    }

    //
    // Implementation of TopicSubscriber interface
    //
    
    public final Topic getTopic() throws JMSException
    {
        return getDestination();
    }

    public final boolean getNoLocal() throws JMSException
    {
        // Always false, since the session rejects the noLocal form of createSubscriber.
        return false;
    }
}
