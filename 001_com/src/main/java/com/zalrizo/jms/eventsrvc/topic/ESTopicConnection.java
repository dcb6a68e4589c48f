package com.zalrizo.jms.eventsrvc.topic;

import com.zalrizo.jms.eventsrvc.ESConnection;
import com.zalrizo.jms.eventsrvc.ESConnectionFactory;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

/**
 * A ESTopicConnection is a client's active connection to its Event Service,
 * accessed via the JMS publish/subscribe paradigm.
 *
 * @see javax.jms.TopicConnection
 * @see javax.jms.TopicSession
 */
public final class ESTopicConnection
    extends ESConnection
    implements TopicConnection
{
    /**
     * Constructs a new JMS Topic Connection for the Event Service.
     */
    public ESTopicConnection(ESConnectionFactory factory)
    {
        super(factory);
    }
    
    //
    // Implementation of TopicConnection interface
    //

    /**
     * Creates a Topic Session for this Topic Connection.
     *
     * @param transacted if <code>true</code> session is transaced
     * @return a Topic Session
     * @throws JMSException if an error occurs
     */
    public final TopicSession createTopicSession(boolean transacted) throws JMSException
    {
        // Only the transacted flag reaches the session; acknowledgement is not configurable.
        return new ESTopicSession(this, transacted);
    }

    /**
     * Creates a non-transacted Topic Session for this Topic Connection;
     * both arguments are ignored.
     *
     * @param transacted ignored
     * @param acknowledgeMode ignored
     * @return a Topic Session
     * @throws JMSException if an error occurs
     */
    public final TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException
    {
        // Always non-transacted, whatever the caller passes in either argument.
        return new ESTopicSession(this, false);
    }

    //
    // Implementation of Connection interface
    //

    public final Session createSession(boolean transacted, int acknowledgeMode) throws JMSException
    {
        // A generic Session from this connection is still a topic session, also always
        // non-transacted, and both arguments are ignored.
        return new ESTopicSession(this, false);
    }

    public final ConnectionConsumer createConnectionConsumer(Topic destination, String messageSelector,
        ServerSessionPool sessionPool, int maxMessages) throws JMSException
    {
        // Connection consumers are not provided; callers receive null rather than an exception and
        // must check for it.
        return null;
    }
    
    /**
     * Returns the topic used for broker adminstrative messages.
     */
    public Topic getAdminTopic()
    {
        // Taken from the connection's event broker on each call, so all sessions on this
        // connection share one admin topic.
        return getEventBroker().getAdminTopic();
    }
}
