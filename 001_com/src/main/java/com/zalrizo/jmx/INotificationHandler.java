package com.zalrizo.jmx;

import com.zalrizo.util.xml.XMLData;

import java.io.IOException;

import javax.management.InstanceNotFoundException;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;

/**
 * An interface which describes the method signature that must be implemented
 * for all notification handlers registered by a JMX {@link MBeanServer} in order for
 * <code>EAIMBeanServer</code> to properly manage and carry out the initialization
 * of all instances of <code>INotificationHandler</code>.
 */
public interface INotificationHandler extends NotificationListener {
	/**
	 * Configuration element and attribute names used to declare notification handlers.
	 */
	public static final String CFG_HANDLER = "Handler";
	/**
	 * Lists the notifications this handler is registered to receive.
	 */
	public static final String ATTR_NOTIFICATION_LIST = "notificationList";
	public static final String ATTR_IMPLEMENTATION = "implClass";
	public static final String ATTR_NAME = "name";	

	/**
	 * Initialize this notification handler with the XML data.
	 * 
	 * @param notficationHandlerXMLData - supplied the configuration data
	 * from the configuration XML file.
	 */
  	public void initialize(XMLData notficationHandlerXMLData)
	  	throws MalformedObjectNameException, IOException, InstanceNotFoundException;

  	/**
	 * Processes a notification emitted by a notification broadcaster defined by
	 * "this" notification handler.
	 * 
	 * @param notification - the notification to handle.
	 * @param handback - an additional state needed for notification handling.
	 */
	public void processNotification(Notification notification,  Object handback);
	
	/**
	 * Return the name of this Notification Handler.
	 */
	public String getName();
}
