package com.zalrizo.jmx;

import com.zalrizo.util.xml.XMLData;

import javax.management.NotificationFilter;

/**
 * An interface which describes the method that must be implemented in order to filter
 * notifications to be handled by the registered {@link NotificationListener}.
 *
 * Implementation extends {@link javax.management.NotificationFilter}, and filters the
 * notifications by enabling or disabling selected notifications requested to be sent to
 * a listener.
 */
public interface INotificationFilter extends NotificationFilter {
	/**
	 * Same element name as IMBean.CFG_MBEAN, so both refer to one configuration element.
	 */
	public static final String CFG_MBEAN = "MBean";
	
	/**
	 * Called with the filter's configuration before it is used to filter notifications.
	 */
	public void initialize(XMLData notificationFilterXMLData);
}
