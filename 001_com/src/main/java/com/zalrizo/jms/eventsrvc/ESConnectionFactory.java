/*
 * Builds and hands out one shared JMS connection backed by an event broker. If the global
 * EventService is already initialized, the constructor builds a private ESEventBroker from the
 * configuration's XML; otherwise it initializes the global broker from that XML. getEventBroker
 * later returns the private broker when one exists and the global one otherwise.
 */
package com.zalrizo.jms.eventsrvc;

import com.zalrizo.eventsrvc.ESEventBroker;
import com.zalrizo.eventsrvc.EventService;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

public abstract class ESConnectionFactory implements ConnectionFactory
{
    protected ESEventBroker         eventBroker_;
    protected ESConnectionConfig    config_;
    /**
     * Created once in the constructor; both createConnection overloads return this same object.
     */
    protected ESConnection          connection_;


    // ============================================================================
    /**
     * @param config
     */
    protected ESConnectionFactory(ESConnectionConfig  config)
   {
        config_     = config;
        if (EventService.isInitialized())
        {
            eventBroker_ = new ESEventBroker(config_.toXMLData());
            // The abstract factory method runs inside this constructor, before a subclass's own
            // field initializers and constructor body, so an override must not depend on them.
            connection_  = createConnection(this);
        }
        else
        {
            EventService.initializeEventBroker(config_.toXMLData());
            connection_ = createConnection(this);
        }
    }

    // ============================================================================
    /**
     * @return the shared Connection object
     */
    public final Connection createConnection() throws JMSException
    {
        return  connection_;
    }

    /*
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //  Only one connection is supported.
    ///////////////////////////////////////////////////////////////////////////////////////////////
    */

    /**
     * @param username
     * @param password
     * @return the shared Connection object
     * @throws JMSException
     */
    public final Connection createConnection(String username,String password) throws JMSException
    {
        // The credentials are ignored.
        return  connection_;
    }

    protected abstract ESConnection createConnection(ESConnectionFactory factory);


    // ============================================================================
    /**
     * Returns the event broker associated with this connection.
     *
     * @return The event broker for this connection.
     */
    protected ESEventBroker getEventBroker()
    {
        if (null != eventBroker_)
        {
            return eventBroker_;
        }
        else
        {
            return (ESEventBroker) EventService.getEventBroker();
        }
    }

    protected ESConnectionConfig getConfig()
    {
        return  config_;
    }
}
