/*
 * Starts a JMX connector server for the given MBeanServer and connects a client connector to it.
 * It can also publish the server's actual address in the directory so that another process can
 * find it. initialize must run first, because every getter returns null until it has. The address
 * is stored as the serialized JMXServiceURL, turned into a hex string and then into the bytes of
 * that text. DefaultConnectorStrategy reverses exactly these steps when it reads the address back.
 */
package com.zalrizo.jmx;

import com.zalrizo.directory.DefaultDirectoryResource;
import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.directory.SimpleDirectoryAccess;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * A default implementation of {@link IConnectorServerStrategy} which creates
 * and exposes an {@link JMXConnectorServer} instance for remote access to the JMX MBeanServer.
 */
public class DefaultConnectorServerStrategy implements IConnectorServerStrategy {
	protected static final String ATTR_RESOURCE_NAME = "resourceName";
	protected static final String ATTR_SERVICE_URL = "serviceURL";

	public void initialize(MBeanServer mbeanServer, XMLData mbeanServerXMLData) throws IOException, MalformedURLException {
		JMXServiceURL url = new JMXServiceURL(mbeanServerXMLData.getAttributeStringValue(ATTR_SERVICE_URL, "service:jmx:rmi://"));
		connectorServer_ = JMXConnectorServerFactory.newJMXConnectorServer(url, null, mbeanServer);
		connectorServer_.start();
		// The connector is connected here because getMBeanServerConnection is called on it further
		// down.
		connector_ = connectorServer_.toJMXConnector(null);
		connector_.connect();
		JMXServiceURL connectorServerServiceURL = connectorServer_.getAddress();
		String resourceName = null;

		String name = mbeanServerXMLData.getAttributeStringValue(ATTR_RESOURCE_NAME, null);
		// A name of "jmx/server" and "/jmx/server" both become the objects home plus
		// "/jmx/server", so the slash is never doubled.
		if (null != name)
			resourceName = DirectorySystem.getObjectsHome() + (name.startsWith("/") ? name : "/" + name);

		if (null != resourceName) {
			// Store the connector server's service URL in the directory as a hex string.
			try {
				byte[] data = UtilityFunctions.objectToBytes(connectorServerServiceURL);
				data = UtilityFunctions.stringToBytes(UtilityFunctions.bytesToHexString(data));
				DefaultDirectoryResource configResource = new DefaultDirectoryResource(data);
				SimpleDirectoryAccess.storeResource(resourceName, configResource);
			} catch (DirectoryException e) {
				GlobalSystem.getLogFacility().error().write(e);
				throw new IllegalStateException("Unable to register JMXServiceURL of RMIConnectorServer in directory using resource name " + resourceName, e);
			}
		}

		// The MBeanServerConnection is fetched only when a connection name is configured;
		// otherwise getMBeanServerConnection returns null.
		mbeanServerConnectionName_ = mbeanServerXMLData.getAttributeStringValue(ATTR_MBEAN_SERVER_CONNECTION_NAME, null);
		if (null != mbeanServerConnectionName_)
			mbeanServerConnection_ = connector_.getMBeanServerConnection();
		// When no type is configured, the process handle is used instead.
		type_ = mbeanServerXMLData.getAttributeStringValue(ATTR_TYPE, GlobalSystem.getProcessHandle());
	}
	
	public String getType() {
		return type_;
	}

	public String getMBeanServerConnectionName() {
		return mbeanServerConnectionName_;
	}
	
	public MBeanServerConnection getMBeanServerConnection() {
		return mbeanServerConnection_;
	}
	
	public JMXConnectorServer getConnectorServer() {
		return connectorServer_;
	}
	
	public JMXConnector getConnector() {
		return connector_;
	}
	
	protected MBeanServerConnection mbeanServerConnection_;
	protected String mbeanServerConnectionName_;	
	protected String type_;
	protected JMXConnectorServer connectorServer_;
	protected JMXConnector connector_;
}
