package com.zalrizo.jmx;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * Encapsulates the notification listener of the JMX framework for a specific
 * MBeanServer, including the instance to be notified of incoming notifications
 * events and the filtering criteria.
 */
public class MBeanListener implements NotificationListener
{
    // ---------------------------------- Constants ----------------------------
    /**
     * Configuration tag name used to identify configuration data concerning
     * MBean listeners.
     */
    protected static final String CFG_LISTENER = "Listener";

    /**
     * Configuration attribute name used on MBean listener entries in the
     * configuration file which denotes the MBeanServer instance where matching
     * Notifications will be received from.
     */
    protected static final String ATTR_MBEAN_SERVER = "mbeanServer";

    /**
     * Configuration attribute name used on MBean listener entries in the
     * configuration file which denotes the full name of MBean instance from
     * which MBeanServer notifications will be processed.
     */
    protected static final String ATTR_MBEAN_NAME = "mbeanName";

    /**
     * Configuration attribute name used on MBean listener entries in the
     * configuration file which denotes the type of MBean where notifications
     * will be received from.
     */
    protected static final String ATTR_MBEAN_TYPE = "mbeanType";

    /**
     * Configuration attribute name used on MBean listener entries in the
     * configuration file which denotes the domain where the MBean of the given
     * type is published.
     */
    protected static final String ATTR_MBEAN_DOMAIN = "mbeanDomain";

    /**
     * Configuration attribute name used on MBean listener entries in the
     * configuration file which denotes the class that will filter incoming
     * notifications and determine if they will be forwarded to the configured
     * handler.
     */
    protected static final String ATTR_FILTER_IMPL = "filterImplClass";

    /**
     * Configuration attribute name used on MBean listener entries in the
     * configuration file which denotes the class that will be used to
     * instantiate the MBeanListener instance to be used to process
     * notifications received from the MBeanServer.
     */
    protected static final String ATTR_IMPL = "implClass";

    /**
     * Default MBean domain used to look up MBean instances.
     */
    protected static final String DEFAULT_DOMAIN = "MBeans";

    // ---------------------------------- Fields -------------------------------
    /**
     * Regulator used to determine if a notification should be passed to a
     * handler.
     */
    protected final NotificationRegulator regulator_;

    /**
     * Handler to notify when a notification is received.
     */
    protected final INotificationHandler   handler_;

    /**
     * Instance of the filter used as criteria which notifications are allowed
     * to be processed by the handler.
     */
    protected final INotificationFilter    filter_;

    /**
     * Object name under whith the MBean instance for this notification entry
     * was publshed.
     */
    protected final ObjectName             managedEntityName_;

    /**
     * Full name of the MBean server where the managed entity representing
     * by this instance is published to.
     */
    protected final String                 mbeanServer_;

    /**
     * Key used to identify this listener, built from the MBeanServer name
     * and the managed entity name.
     */
    protected final String              key_;

    // ---------------------------------- Methods -------------------------------
    /**
     * Creates a new MBeanListener.
     *
     * @param   cfgData Configuration data for the MBeanListener instance.
     * @param   handler Handler to be notified when a matching notification is
     *  received from the configured MBeanServer.
     * @exception   MalformedObjectNameException
     */
    public MBeanListener(XMLData cfgData, INotificationHandler handler)
    throws MalformedObjectNameException
    {
        // get the full name of the managed entity
        String mbeanName = cfgData.getAttributeStringValue(
            ATTR_MBEAN_NAME,
            null);

        // A full mbeanName takes precedence. Otherwise the name is built from the domain,
        // defaulting to "MBeans", and the type. For example, mbeanType "EnginesProdTimeNotifier"
        // gives "MBeans:type=EnginesProdTimeNotifier".
        if (null == mbeanName)
        {
            String mbeanDomain = cfgData.getAttributeStringValue(
                ATTR_MBEAN_DOMAIN, DEFAULT_DOMAIN);

            mbeanName = mbeanDomain+":type="+
                cfgData.getAttributeStringValue(ATTR_MBEAN_TYPE);
        }

        // Throws MalformedObjectNameException for an invalid name, which aborts construction.
        managedEntityName_ = new ObjectName(mbeanName);

        // create an instance of the filter
        String filterImplClass = cfgData.getAttributeStringValue(
            ATTR_FILTER_IMPL,
            MBeanListenerNotificationFilter.class.getName());

        // The filter class defaults to MBeanListenerNotificationFilter.
        try
        {
            filter_ = (INotificationFilter)UtilityFunctions.createInstance(
                filterImplClass);

            filter_.initialize(cfgData);
        }
        catch(Exception exp)
        {
            // Any failure to create or initialize the filter is logged and then rethrown, so no
            // listener is built without a filter.
            GlobalSystem.getLogFacility().error().write(exp);

            throw new IllegalStateException(
                "Unable to create MBeanListenerNotificationFilter filter "+
                filterImplClass);
        }

        // save the name of the MBeanServer
        mbeanServer_ = cfgData.getAttributeStringValue(ATTR_MBEAN_SERVER);

        // save the handler used in conjunction with this instance
        handler_ = handler;

        // Capacity is the two names plus one character for the separator.
        StringBuilder buffer = new StringBuilder(
            mbeanName.length()+mbeanServer_.length()+1);

        // The key is "<server>_<ObjectName>", for example
        // "ELTServices_MBeans:type=EnginesProdTimeNotifier".
        buffer.append(mbeanServer_);
        buffer.append("_");
        buffer.append(managedEntityName_);

        // equals and hashCode use only this key. Two listeners on the same server and entity
        // therefore count as duplicates, whatever their filter or handler.
        key_ = buffer.toString();

        // create the regulator
        regulator_ = new NotificationRegulator(cfgData,
            "'"+handler_.getName()+"' listener");
    }

    // ---------------------------- NotificationListener Implementation ---------
    /**
     * Registers this listener with the managed entity on the configured
     * MBeanServer.
     *
     * @exception   IOException
     * @exception   InstanceNotFoundException
     */
    public void startListening()
    throws IOException,
           InstanceNotFoundException
    {
        // The connection is looked up by name only now, so it must already be registered with
        // JMXSystem when the handler initializes.
        MBeanServerConnection conn = JMXSystem.getMBServerConnection(
            getMBeanServer());

        // make sure that we have a valid MBeanServerConnection instance to
        // work with
        if (null == conn)
        {
            // An unknown connection name throws instead of silently not listening.
            throw new IllegalStateException(
                "Unable to get a MBeanServerConnection for "+getMBeanServer());
        }

        // register ourself as a listener of the selected managed entity on the
        // MBeanServer
        conn.addNotificationListener(getManagedEntityName(), this, filter_, null);
    }

    /**
     * Notifies the handler if it passes the specified regulator.
     *
     * @param   notification Notification received.
     * @param   handback User object associated with the listener.
     */
    @Override
    public void handleNotification(
        Notification notification,
        Object handback)
    {
        // Throwable is caught so that a failing handler never propagates back into the
        // MBeanServer's notification delivery.
        try
        {
            // check if the notification should be forwarded to the handler
            if (regulator_.isWithinNotificationPeriod(notification))
                handler_.processNotification(notification, handback);
        }
        catch(Throwable throwable)
        {
            GlobalSystem.getLogFacility().error().write(throwable);
        }
    }

    // ---------------------------- Property Accessors ---------------------------
    /**
     * Returns the handler associated with this listener.
     *
     * @return  The handler associated with this listener.
     */
    protected INotificationHandler getHandler()
    {
        return handler_;
    }

    /**
     * Returns the ObjectName of the managed entity associated with the
     * a specific handler.
     *
     * @return  ObjectName of the managed entity in the MBServer whose
     *  name is 'getMBeanServer()'.
     */
    protected ObjectName getManagedEntityName()
    {
        return managedEntityName_;
    }

    /**
     * Returns the full name of the MBeanServer that this MBeanListener instance
     * is listening to.  It is intended to be passed to the JMXSystem to resolve
     * a MBeanServerConnection instance, which will then be used to register
     * a listener to the selected managed entity.
     *
     * @return  Name of the MBeanServer.
     */
    protected String getMBeanServer()
    {
        return mbeanServer_;
    }

    /**
     * Returns a key used to identify this MBeanListener instance.
     *
     * @return  An object that uniquely identifies this instance.
     */
    protected Object getKey()
    {
        return key_;
    }

    // ---------------------------- Over-ridden methods ---------------------------
    /**
     * Compares the given object to identify if it matches this MBeanListener
     * instance.
     *
     * @param   obj Object to compare.
     * @return  True if the instances are the same.
     */
    @Override
    public boolean equals(Object obj)
    {
        // Equality is decided by key alone; see the constructor.
        if (this == obj)
            return true;
        else if (obj instanceof MBeanListener)
        {
            final MBeanListener other = (MBeanListener) obj;
            return getKey().equals(other.getKey());
        }
        return false;
    }

    /**
     * Computres a hash code for this instance.  This is intended to be used
     * to determine if duplicate instance of listeners are found.
     *
     * @return  A hash code that uniquely identifies this instance.
     */
    @Override
    public int hashCode()
    {
        return getKey().hashCode();
    }

    /**
     * Returns the String representation of the key that identifies this
     * instance.
     *
     * @return  A string representation of the unique key of this instance.
     */
    @Override
    public String toString()
    {
        return getKey().toString();
    }
}
