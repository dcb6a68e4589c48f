/*
 * Connects to a remote JMX connector server whose address it reads from a directory entry. It
 * reverses the storage done by DefaultConnectorServerStrategy: the bytes are read as text, the hex
 * is decoded, and the result is deserialized into a JMXServiceURL. The connector and its
 * MBeanServerConnection are kept for the getters.
 */
package com.zalrizo.jmx;

import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.directory.SimpleDirectoryAccess;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * A default implementation of {@link IConnectorStrategy} which creates
 * an {@link MBeanServerConnection} via an {@link JMXConnector}
 * for use in accessing a remote JMX MBeanServer.
 */
public class DefaultConnectorStrategy implements IConnectorStrategy {
	protected static final String ATTR_RESOURCE_NAME = "resourceName";

	public void initialize(XMLData remoteMBeanServerXMLData) throws IOException, MalformedURLException {
		String resourceName = null;
		// A DirectoryException is only logged, and then every field stays null. An IOException
		// from connecting is not caught and propagates to the caller.
		try {
			String name = remoteMBeanServerXMLData.getAttributeStringValue(ATTR_RESOURCE_NAME);
			// The name is normalised the same way the server side does it, so both sides build the
			// same resource path.
			resourceName = DirectorySystem.getObjectsHome() + (name.startsWith("/") ? name : "/" + name);
			byte[] data = SimpleDirectoryAccess.retrieveResource(resourceName).getDirectoryValue();
			data = UtilityFunctions.hexStringToBytes(UtilityFunctions.bytesToString(data));
			JMXServiceURL serviceURL = (JMXServiceURL)UtilityFunctions.bytesToObject(data);
			connector_ = JMXConnectorFactory.connect(serviceURL);
			connector_.connect();
			mbeanServerConnection_ = connector_.getMBeanServerConnection();
			// name_ is set only after the connection has succeeded, so a null name also means
			// initialization did not complete.
			name_ = remoteMBeanServerXMLData.getAttributeStringValue(ATTR_NAME);
		} catch (DirectoryException e) {
			GlobalSystem.getLogFacility().error().write(e);
		}
	}
	
	public String getName() {
		return name_;
	}
	
	public MBeanServerConnection getMBeanServerConnection() {
		return mbeanServerConnection_;
	}
	
	public JMXConnector getConnector() {
		return connector_;
	}

	protected MBeanServerConnection mbeanServerConnection_;
	protected JMXConnector connector_;
	protected String name_;
}
