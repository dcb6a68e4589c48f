/*
 * Adapts the event service to the JMS Connection interface. Each connection is bound to one
 * factory and reads its configuration and event broker through that factory on every call. The
 * client identity comes from the broker's name, while the remaining JMS lifecycle, listener and
 * metadata methods carry no behaviour here. Its real work is building a bin manager for each
 * session: createMultiBinManager asks createBinAssigner and createBinFactory for their parts,
 * picks a manager class from the configuration, and wires the parts in according to whether an
 * assigner exists.
 */
package com.zalrizo.jms.eventsrvc;

import com.zalrizo.eventsrvc.ESEventBroker;
import com.zalrizo.jms.eventsrvc.message.ESMessage;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.multibin.DefaultBinFactory;
import com.zalrizo.util.multibin.DefaultMultiBinManager;
import com.zalrizo.util.multibin.DefaultSingleBinManager;
import com.zalrizo.util.multibin.IBinAssigner;
import com.zalrizo.util.multibin.IBinFactory;
import com.zalrizo.util.multibin.IBinManager;
import com.zalrizo.util.multibin.IMultiBinManager;
import com.zalrizo.util.multibin.ISingleBinManager;
import com.zalrizo.util.xml.XMLData;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;

public abstract class ESConnection implements Connection
 {
    /**
     * Source of both the configuration and the event broker; getConfig and getEventBroker read
     * through it on each call, so nothing is cached in the connection.
     */
    protected ESConnectionFactory   factory_;


    // ============================================================================
    /**
     * @param factory the factory that created this connection
     */
    protected ESConnection(ESConnectionFactory factory)
    {
        // Must not be null, since every other method dereferences it.
        factory_ = factory;
    }


    // ============================================================================
    /**
     * @return the configuration for this connection
     */
    public ESConnectionConfig getConfig()
    {
        return  factory_.getConfig();
    }


    /**
     * @return the client identifier for this connection. The EventBroker name is used.
     * @throws JMSException
     */
    public final String getClientID() throws JMSException
    {
        // The ID is always the broker's name, and setClientID leaves it untouched, so it cannot
        // differ per connection.
        return  getEventBroker().getName();
    }

    public final void setClientID(String clientID) throws JMSException
    {
    }

    public final ConnectionMetaData getMetaData() throws JMSException
    {
        return null;
    }

    public final ExceptionListener getExceptionListener() throws JMSException
    {
        return null;
    }

    public void setExceptionListener(ExceptionListener ExceptionListener) throws JMSException
    {
    }

    public final void start() throws JMSException
    {
    }

    public final void stop() throws JMSException
    {
    }

    public final void close() throws JMSException
    {
    }


    // ============================================================================
    /*
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //  Server session pool is not supported.
    ///////////////////////////////////////////////////////////////////////////////////////////////
    */
    public final ConnectionConsumer createConnectionConsumer(Destination   destination,
                                                             String         messageSelector,
                                                             ServerSessionPool sessionPool,
                                                             int            maxMessages)
                                                             throws JMSException
    {
        return null;
    }


    /*
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //  Durable subscriptions are not supported
    ///////////////////////////////////////////////////////////////////////////////////////////////
    */
    public final ConnectionConsumer createDurableConnectionConsumer(Topic topic,
                                                                    java.lang.String subscriptionName,
                                                                    String messageSelector,
                                                                    ServerSessionPool sessionPool,
                                                                    int maxMessages)
                                                                    throws JMSException
    {
        return null;
    }


    // ============================================================================
    /**
     *  Returns the event broker associated with this connection.
     *  @return The event broker for this connection.
     */
    public final ESEventBroker getEventBroker()
    {
        // Resolved through the factory on each call, which yields the factory's private broker
        // when it has one and the global EventService broker otherwise.
        return  factory_.getEventBroker();
    }


    // ============================================================================
    /**
     * Creates the bin manager for the given session; the instantiation is synchronized on the event broker.
     */
    public IBinManager<ESMessage> createMultiBinManager(ESSession session)
    {
        // create bin assigner
        IBinAssigner binAssigner = createBinAssigner(session);

        // create a bin factory
        IBinFactory  binFactory= createBinFactory(session);

        // get the configuration
        String className = factory_.getConfig().getSessionMultiBinManagerImplClass();
        // With no manager class configured, the assigner picks the default: a configured assigner
        // selects DefaultMultiBinManager, and none selects DefaultSingleBinManager. For example,
        // with neither sessionBinAssignerImplClass nor sessionMultiBinManagerImplClass set, the
        // result is a DefaultSingleBinManager fed one bin from DefaultBinFactory.
        if (null == className)
        {
            // set the default impl class
            className = (null != binAssigner) ? DefaultMultiBinManager.class.getName() : DefaultSingleBinManager.class.getName();
        }

        GlobalSystem.getLogFacility().debug().write(session.getName(), " creating IMultiBinManager ", className);

        IBinManager binManager = null;
        // The broker is the lock, so creation and initialization for all sessions sharing it run
        // one at a time; ESMessageConsumer.close locks on the same object.
        synchronized (getEventBroker())
        {
            binManager = (IBinManager) UtilityFunctions.instantiateObject(className);

            // A null instance skips initialization, and this method then returns null.
            if (null != binManager)
            {
                // The cast follows the assigner, not the class name. Without an assigner, a
                // configured manager class must implement ISingleBinManager; with one, it must
                // implement IMultiBinManager, or the cast throws ClassCastException.
                if (null == binAssigner)
                {
                    ((ISingleBinManager) binManager).initialize(binFactory.createBin(null));
                }
                else
                {
                    ((IMultiBinManager) binManager).initialize(binAssigner, binFactory);
                }
            }

        }

        return binManager;
    }

    /**
     * Returns null when no sessionBinAssignerImplClass is configured, and createMultiBinManager
     * reads that as the single-bin case. A configured class is built through its no-argument
     * constructor.
     */
    protected IBinAssigner<Object, ESMessage> createBinAssigner(ESSession session)
    {
        IBinAssigner binAssigner = null;

        // get the configuration
        String className = factory_.getConfig().getSessionBinAssignerImplClass();
        if (null != className)
        {
            GlobalSystem.getLogFacility().debug().write(session.getName(), " creating IBinAssigner ", className);

            // create an instance of the class
            binAssigner = (IBinAssigner) UtilityFunctions.instantiateObject(className, new Class[0], new Object[0]);

            // Only assigners implementing IESSessionBinAssigner receive the session; others are
            // returned as constructed.
            if (binAssigner instanceof IESSessionBinAssigner)
            {
                try
                {
                    ((IESSessionBinAssigner) binAssigner).initialize(session);
                }
                catch (JMSException e)
                {
                    // A failed initialize is logged and swallowed, so the assigner is still
                    // returned and used.
                    GlobalSystem.getLogFacility().error().write(e);
                }
            }
        }
        return binAssigner;
    }

    /**
     * Never returns null: a missing class name or a null instance falls back to DefaultBinFactory.
     */
    protected IBinFactory<Object, ESMessage> createBinFactory(ESSession session)
    {
        IBinFactory binFactory = null;

        // get the configuration
        String className = factory_.getConfig().getSessionBinFactoryImplClass();
        if (null != className)
        {
            // Without BinFactory XML the class is built through its no-argument constructor; with
            // it, through a constructor taking one XMLData, so the configured class must offer the
            // matching constructor.
            if (null == factory_.getConfig().getBinFactoryConfigData())
            {
                GlobalSystem.getLogFacility().debug().write(session.getName(), " creating IBinFactory ", className);

                // create an instance of the class
                binFactory = (IBinFactory) UtilityFunctions.instantiateObject(className, new Class[0], new Object[0]);
            }
            else
            {
                GlobalSystem.getLogFacility().debug().write(session.getName(), " creating IBinFactory ", className, " using ", factory_.getConfig().getBinFactoryConfigData());

                // create an instance of the class
                binFactory = (IBinFactory) UtilityFunctions.instantiateObject(className, new Class[] { XMLData.class }, new Object[] { factory_.getConfig().getBinFactoryConfigData() });
            }
        }

        return (null == binFactory) ? new DefaultBinFactory() : binFactory;
    }
}
