package com.zalrizo.jms.eventsrvc.topic;

import com.zalrizo.eventsrvc.ESSubscriptionSynchronizer;
import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.jms.eventsrvc.ESConnection;
import com.zalrizo.jms.eventsrvc.ESSession;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * A TopicSession provides methods for creating TopicPublishers
 * and TopicSubscribers.
 *
 * @see javax.jms.TopicConnection#createTopicSession
 * @see javax.jms.TopicPublisher
 * @see javax.jms.TopicSubscriber
 */

public final class ESTopicSession
    extends ESSession
    implements TopicSession 
{
    /**
     * Constructs a new Topic Session of a Topic Connecton.
     *
     * @param aConnection a topic connection to associate with this object
     * @param aTransacted if <code>true</code>, session is transacted
     */
    public ESTopicSession(ESConnection aConnection, boolean aTransacted)
    {
        super(aConnection, aTransacted);
    }

    /**
     * Returns the topics identified by the given names.
     *
     * @param topicNames the names of the topics
     * @return the topics identified by <code>topicNames</code>
     * @throws JMSException if this TopicSession has been closed
     */
    public final Topic[] createTopics(String[] topicNames) throws JMSException
    {
        if (isClosed())
        {
            // Only the closed check takes place here; the lookup itself does not depend on this
            // session.
            throw new JMSException("Cannot create topics because the session is closed");
        }

        return EventService.getTopics(topicNames);
    }

    //
    // Implementation of TopicSession interface
    //
    
    public final TopicSubscriber createSubscriber(Topic topic)
        throws JMSException
    {
        // Locking on the event broker means the closed check and the subscriber's creation happen
        // as one step with respect to other sessions using the same broker.
        synchronized (getEventBroker())
        {
            if (isClosed())
            {
                throw new JMSException("Cannot create subscriber because the session is closed");
            }
            return new ESTopicSubscriber(this, topic, null);
        }
    }
    
    public final TopicSubscriber[] createSubscribers(Topic[] topics)
        throws JMSException
    {
        synchronized (getEventBroker())
        {
            if (isClosed())
            {
                throw new JMSException("Cannot create subscriber because the session is closed");
            }
            
            // A null or empty array gives an empty result, not an exception.
            if (null == topics || 0 == topics.length)
            {
                return new TopicSubscriber[0];
            }
            
            TopicSubscriber[] result = new TopicSubscriber[topics.length];
            // Subscribers are created from the last topic to the first, but each one is stored at
            // its topic's index, so the result matches the input order.
            for (int i = topics.length - 1; 0 <= i; i--)
            {
                result[i] = new ESTopicSubscriber(this, topics[i], null);
            }
            return result;
        }
    }
    
    public final TopicSubscriber createSubscriberSynchronously(Topic topic)
        throws JMSException
    {
        // Establish a synchronizer for our subscription. Pass this object
        // into the ESTopicSubscriber. Once the TopicSubscriber has received
        // the event and processed it, we will wait here for it
        // to notify us that the subscription has been created.
        // We wait before we return the newly created subscriber.
        ESSubscriptionSynchronizer synchronizer = new ESSubscriptionSynchronizer(connection_.getEventBroker());
        
        ESTopicSubscriber result;
        // Only the creation is locked; the wait below happens outside it so that the broker stays
        // free to process the subscription and notify the synchronizer.
        synchronized (getEventBroker())
        {
            if (isClosed())
            {
                throw new JMSException("Cannot create subscriber because the session is closed");
            }

            result = new ESTopicSubscriber(this, topic, synchronizer);
        }
        
        // Blocks until the broker confirms the subscription, so messages published after return
        // are not missed.
        synchronizer.waitForSubscriptionsToComplete();
        
        return result;
    }

    public final TopicSubscriber[] createSubscriberSynchronously(Topic[] topics)
        throws JMSException
    {
        ESSubscriptionSynchronizer synchronizer;
        ESTopicSubscriber[] result;
        synchronized (getEventBroker())
        {
            if (isClosed())
            {
                throw new JMSException("Cannot create subscriber because the session is closed");
            }
            
            // The empty case returns before a synchronizer is made, so there is nothing to wait
            // on.
            if (null == topics || 0 == topics.length)
            {
                return new TopicSubscriber[0];
            }
            
            // Establish a synchronizer for our subscriptions. Pass this object
            // into each ESTopicSubscriber. Once the subscriptions have been
            // processed, the synchronizer notifies us that they have been created.
            // We wait, outside the lock, before we return the newly created subscribers.
            synchronizer = new ESSubscriptionSynchronizer(connection_.getEventBroker());
            
            result = new ESTopicSubscriber[topics.length];
            for (int i = topics.length - 1; 0 <= i; i--)
            {
                result[i] = new ESTopicSubscriber(this, topics[i], synchronizer);
            }
        }
        
        // A single wait covers every subscriber that shares this synchronizer.
        synchronizer.waitForSubscriptionsToComplete();
        
        return result;
    }
    
    public final TopicSubscriber createSubscriber(Topic topic, String messageSelector,
        boolean noLocal) throws JMSException
    {
        // Selectors and noLocal are not supported; the only option is the plain topic
        // subscription.
        throw new JMSException("Method not supported.");
    }
    
    public final TopicPublisher createPublisher(Topic topic)
        throws JMSException
    {
        synchronized (getEventBroker())
        {
            if (isClosed())
            {
                throw new JMSException("Cannot create publisher because the session is closed");
            }
            return new ESTopicPublisher(this, topic);
        }
    }
    
    public final TopicPublisher[] createPublishers(Topic[] topics)
        throws JMSException
    {
        synchronized (getEventBroker())
        {
            if (isClosed())
            {
                throw new JMSException("Cannot create publisher because the session is closed");
            }
            
            if (null == topics || 0 == topics.length)
            {
                return new TopicPublisher[0];
            }
            
            TopicPublisher[] result = new TopicPublisher[topics.length];
            for (int i = topics.length - 1; 0 <= i; i--)
            {
                result[i] = new ESTopicPublisher(this, topics[i]);
            }
            return result;
        }
    }

    //
    // Implementation of Session interface
    //
    
    public final MessageProducer createProducer(Destination aDest) throws JMSException
    {
        synchronized (getEventBroker())
        {
            if (isClosed())
            {
                throw new JMSException("Cannot create producer because the session is closed");
            }
            // Any Destination other than a Topic fails with ClassCastException.
            return new ESTopicPublisher(this, (Topic)aDest);
        }
    }
    
    public final MessageConsumer createConsumer(Destination aDest) throws JMSException
    {
        // Goes through createSubscriber, so the closed check and broker lock also apply; a
        // non-Topic destination fails the cast.
        return createSubscriber((Topic)aDest);
    }

    public final MessageConsumer createConsumer(Destination aDest, String messageSelector)
        throws JMSException
    {
        throw new JMSException("Method not supported.");
    }

    public final MessageConsumer createConsumer(Destination aDest, String messageSelector,
        boolean noLocal) throws JMSException
    {
        throw new JMSException("Method not supported.");
    }
    
    /**
     * Returns the topic used for broker adminstrative messages.
     */
    public Topic getAdminTopic()
    {
        // Works only when the session was created with an ESTopicConnection.
        return ((ESTopicConnection)connection_).getAdminTopic();
    }
}
