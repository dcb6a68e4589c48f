package com.zalrizo.jmx;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;

/**
 * Base class for notification handlers, which registers the configured
 * listeners and forwards the received notifications to the derived class.
 */
public abstract class NotificationHandlerBase
implements INotificationHandler
{
    // ----------------------------- Constants -----------------------------
    /**
     * Tag name used to identify listener entries in the
     * MBServerNotificationListener MBean XML configuration file.
     */
    protected static final String CFG_NOTIFICATION_ENTRY = "NotificationEntry";

    /**
     * Tag name used to identify the list of listener entries in the
     * MBServerNotificationListener MBean XML configuration file.
     */
    protected static final String CFG_LISTENER_LIST = "ListenerList";

    /**
     * Constructor parameter types used when the implementation class for a
     * listener is constructed.
     */
    protected static final Class LISTENER_CONSTRUCTOR_PARAM_TYPES [] =
    {
        XMLData.class,
        INotificationHandler.class
    };

    // ----------------------------- Fields -----------------------------
    /**
     * Set of the listeners registered by this handler.
     */
    protected Set                       notificationEntries_ = new HashSet();

    /**
     * Regulator used to identify if a notification should be forwarded to the
     * handle.
     */
    protected NotificationRegulator     regulator_;

    /**
     * Name of this handler.
     */
    protected String                    name_;

    // ----------------------------------- INotificationHandler Implementation ---------
    /**
     * Initializes instance of this notification handler, by creating a
     * MBeanListener instance for each configure entry, and registering
     * as a listener against the managed entity/MBServer specified in the
     * notification entry.
     *
     * @param   cfgData Configuration data for the handler.
     * @exception   MalformedObjectNameException
     * @exception   IOException
     * @exception   InstanceNotFoundException
     */
    @Override
    public void initialize(XMLData cfgData)
    throws MalformedObjectNameException,
           IOException,
           InstanceNotFoundException
    {
        name_ = cfgData.getAttributeStringValue("name");

        // Without a ListenerList the handler starts no listeners, but it still gets its regulator.
        XMLData listenerData = cfgData.getDocumentPart(CFG_LISTENER_LIST);

        if (null != listenerData)
        {
            Iterator entries = listenerData.getDocumentPartsByTagName(
                MBeanListener.CFG_LISTENER);

            // A null iterator is treated as an empty list.
            while((null != entries) && entries.hasNext())
            {
                XMLData currListener = (XMLData)entries.next();

                // A custom listener class must have a constructor taking (XMLData,
                // INotificationHandler), matching LISTENER_CONSTRUCTOR_PARAM_TYPES.
                String implClass = currListener.getAttributeStringValue(
                    MBeanListener.ATTR_IMPL,
                    MBeanListener.class.getName());

                try
                {
                    // create an instance of the specified class
                    MBeanListener listener = (MBeanListener)
                        UtilityFunctions.createInstance(
                            implClass,
                            LISTENER_CONSTRUCTOR_PARAM_TYPES,
                            new Object [] { currListener, this });

                    // Duplicates are detected by the listener key (server and entity name). The
                    // first entry wins and later ones are logged and skipped.
                    if (!notificationEntries_.contains(listener))
                    {
                        // start listening for notifications on the specified
                        // entity
                        listener.startListening();

                        // Added only after startListening succeeds, so a listener that failed to
                        // register is never kept.
                        notificationEntries_.add(listener);
                    }
                    else
                    {
                        GlobalSystem.getLogFacility().error().write(
                            "Ignoring duplicate listener entry: "+currListener);
                    }
                }
                catch(Exception exp)
                {
                    // A failure for one listener entry is logged and the remaining entries are
                    // still processed.
                    GlobalSystem.getLogFacility().error().write(exp);
                }
            }
        }

        // create a notification regulator to be used to test if a notification
        // should be passed on to the derived class
        regulator_ = new NotificationRegulator(cfgData,
            "Handler '"+name_+"'");
    }

    /**
     * Returns the name of this handler.
     *
     * @return  The name of this handler.
     * @see #initialize(XMLData)
     */
    @Override
    public String getName()
    {
        return name_;
    }

    /**
     * This method delegates the processing of notifications to the derived
     * class if the notification is within the configured range of values.
     *
     * @param   notification Notification to process.
     * @param   handback User object specified when the listener was initialized.
     */
    @Override
    public void processNotification(
        Notification notification,
        Object       handback)
    {
        // This check comes after the listener's own regulator and filter, so a notification must
        // pass all three to reach handleNotification.
        if (regulator_.isWithinNotificationPeriod(notification))
        {
            try
            {
                // process the notification information, using the
                // overridden method in the derived class
                handleNotification(notification, handback);
            }
            catch(Throwable throwable)
            {
                // Throwables from the derived class are logged so they never reach the listener or
                // the MBeanServer.
                GlobalSystem.getLogFacility().error().write(throwable);
            }
        }
    }
}
