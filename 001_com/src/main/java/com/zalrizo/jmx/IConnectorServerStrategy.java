package com.zalrizo.jmx;

import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;

/**
 * An interface which describes the method that must be implemented to supply
 * initialization of an JMX {@link javax.management.remote.JMXConnectorServer}
 * for remote access to the {@link MBeanServer}.  This interface also
 * provides access to the {@link MBeanServerConnection} of the <code>JMXConnectorServer</code>.
 * 
 * @see {@link IMBean} and {@link IConnectorStrategy}
 */
public interface IConnectorServerStrategy {
	/**
	 * Configuration element and attribute names read by implementations from the XML data.
	 */
	public static final String CFG_CONNECTOR_SERVER_STRATEGY = "ConnectorServer";		
	/**
	 * A null value for this attribute means no MBeanServerConnection is exposed.
	 */
	public static final String ATTR_MBEAN_SERVER_CONNECTION_NAME = "serverConnectionName";		
	public static final String ATTR_IMPLEMENTATION = "implClass";
	public static final String ATTR_TYPE = "type";

	/**
	 * Initialize the {@link javax.management.remote.JMXConnectorServer} for remote JMX access to the  
	 * {@link MBeanServer}.
	 * 
	 * @param mbeanServer - the MBeanServer for which the JMXConnectorServer is created.
	 * @param remoteMBeanServerXMLData - are the data supplied from the configuration file.
	 */
	public void initialize(MBeanServer mbeanServer, XMLData remoteMBeanServerXMLData) throws IOException, MalformedURLException;

	/**
	 * Returns the configured type of this connector server.
	 */
	public String getType();

	/**
	 * Returns the name under which the MBeanServerConnection is made available,
	 * or null if none was configured.
	 */
	public String getMBeanServerConnectionName();
	
	/**
	 * Returns the instance of {@link MBeanServerConnection} for use in remote
	 * access to the {@link MBeanServer}.
	 */
	public MBeanServerConnection getMBeanServerConnection();
}
