package com.zalrizo.jms.eventsrvc.topic;

import com.zalrizo.jms.eventsrvc.ESConnection;
import com.zalrizo.jms.eventsrvc.ESConnectionConfig;
import com.zalrizo.jms.eventsrvc.ESConnectionFactory;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

/**
 * A ESTopicConnectionFactory provides a user with the ability to create
 * Topic Connections to an Event Service.  The underlying
 * event service must support the JMS publish/subscrive paradigm.
 * 
 * @see javax.jms.TopicConnectionFactory
 */
public final class ESTopicConnectionFactory
    extends ESConnectionFactory
    implements TopicConnectionFactory
{
    /**
     * Constructs a new Topic Connection Factory.
     */
    public ESTopicConnectionFactory(ESConnectionConfig config)
    {
        super(config);
    }
    
    //
    // Implementation of TopicConnectionFactory
    //
    
    public final TopicConnection createTopicConnection() throws JMSException
    {
        // No new connection is made: every call returns the same connection_ held by the factory,
        // so closing it affects all callers.
        return ((TopicConnection)connection_);
    }

    public final TopicConnection createTopicConnection(String userName, String password)
        throws JMSException
    {
        // Credentials are ignored; this returns the same shared connection as the no-argument
        // form.
        return ((TopicConnection)connection_);
    }

    //
    // Implementation of ESConnectionFactory methods
    //

    /**
     * Creates a Topic Connection for an event service.
     *
     * @return The newly created Topic Connection for an event service
     */
    protected final ESConnection createConnection(ESConnectionFactory aParent)
    {
        // Called by the parent factory to build the connection it stores in connection_, which the
        // create methods above return.
        return new ESTopicConnection(aParent);
    }
}
