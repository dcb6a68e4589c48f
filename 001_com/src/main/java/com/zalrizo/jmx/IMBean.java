package com.zalrizo.jmx;

import com.zalrizo.util.xml.XMLData;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * An interface which describes the method signature that must be implemented
 * for all MBeans registered by a JMX {@link MBeanServer} in order for
 * <code>EAIMBeanServer</code> to properly manage and carry out the initialization
 * of all instances of <code>IMBean</code>.
 *
 * If an MBean emits notifications then it should also implement the method:
 * <br><code>public void finishInitialization()</code><br>
 * which will be called after the {@link IMBean#initialize} and all notification handlers
 * are successfully registered with their emitter MBeans.
 * Note that an emitter MBean may emit a notification at any time after
 * registration with their associated server.  Thus the MBean should asses if sufficient
 * initialization such that it may process the notifications as expected and if
 * not it should provide that such notifications are queued or simply discarded.
 */
public interface IMBean {
	/**
	 * Configuration element and attribute names used to declare and create MBeans.
	 */
	public static final String CFG_MBEAN = "MBean";
	public static final String ATTR_NOTIFICATION_LIST = "notificationList";
	public static final String ATTR_IMPLEMENTATION = "implClass";
	public static final String ATTR_DOMAIN = "domain";
	public static final String ATTR_NAME = "name";
	public static final String ATTR_TYPE = "type";
	
	/**
	 * Domain used for an MBean's ObjectName when the configuration gives none.
	 */
	public final static String DEFAULT_DOMAIN = "MBeans";
		
	/**
	 * Returns the symbolic name of this MBean.
	 * 
	 * @return ObjectName - The MBean symbolic name.
	 */
	public ObjectName getName();

	/**
	 * Initialize this MBean with the XML data.
	 * 
	 * @param mbeanXMLData - supplied the configuration data
	 * from the configuration XML file.
	 */
  	public void initialize(XMLData mbeanXMLData) throws MalformedObjectNameException;

  	/**
  	 * Finish initialization.
  	 */
  	public void finishInitialization();
}
