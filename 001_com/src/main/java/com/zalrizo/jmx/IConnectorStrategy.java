package com.zalrizo.jmx;

import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.management.MBeanServerConnection;

/**
 * An interface which describes the method that must be implemented to supply
 * initialization of an JMX {@link MBeanServerConnection} for remote access to the
 * {@link MBeanServer}.  This interface also provides access to the remote
 * <code>MBeanServerConnection</code>.
 * 
 * @see {@link IMBean} and {@link IConnectorServerStrategy}
 */
public interface IConnectorStrategy {
	/**
	 * Configuration element name for a remote MBean server entry; the attribute constants below
	 * are read from it.
	 */
	public static final String CFG_CONNECTOR_STRATEGY = "RemoteMBeanServer";
	/**
	 * The name attribute supplies the value getName returns.
	 */
	public static final String ATTR_NAME = "name";		
	public static final String ATTR_IMPLEMENTATION = "implClass";

	/**
	 * Initialize the {@link javax.management.MBeanServerConnection} for remote
	 * JMX access to the {@link MBeanServer}.
	 * 
	 * @param remoteMBeanServerXMLData - are the data supplied from the configuration file.
	 */
	public void initialize(XMLData remoteMBeanServerXMLData) throws IOException, MalformedURLException;
	
	/**
	 * Returns the name of this MBeanServerConnection.
	 */
	public String getName();
	
	/**
	 * Returns the instance of {@link MBeanServerConnection} for use in remote
	 * access to the {@link MBeanServer}.
	 */
	public MBeanServerConnection getMBeanServerConnection();
}
