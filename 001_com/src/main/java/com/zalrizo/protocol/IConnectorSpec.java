package com.zalrizo.protocol;

import com.zalrizo.util.xml.XMLData;

import java.util.Date;

/**
 * Holds a connector's settings for reconnecting and for the connections it creates.
 */
public interface IConnectorSpec extends ISpec
{
	/** Config DTD element name. */
	public final static String CFG_CONNECTOR = "Connector";
	/** XML header that all connector configuration files must start with. */
	public final static String DEFAULT_CONNECTOR_HEADER = DEFAULT_XML_HEADER + '<' + CFG_CONNECTOR + "/>";
	/** {@link #DEFAULT_CONNECTOR_HEADER} in XMLData form. */
	public final static XMLData DEFAULT_CONNECTOR_HEADER_DATA = XMLData.valueOf(DEFAULT_CONNECTOR_HEADER);
	
	/**
	 * Get the reconnection interval when the connection fails.
	 * @param now The current date.
	 * @return The reconnect time interval.
	 */
	public ITimeInterval getReconnectionInterval(Date now);
	/**
	 * Set the default connection spec that will be given to all connections created by this connector
	 * that do not get a connection set at creation time.
	 */
	public void setDefaultConnectionSpec(IConnectionSpec spec);

	/**
	 * @return  A connection spec for this connector's connections. 
	 */
	public IConnectionSpec createConnectionSpec();
	
	/**
	 * The connector can be ready for connection trying and waiting for the proper reconnect interval.
	 * @return	False if the connector is closed. True while trying to connect to the server initially
	 * 			as well as after the interval has passed after a failed attempt is tried.
	 */
	public boolean isWaitingForReconnectInterval();
	
	/**
	 * Sets the flag that isWaitingForReconnectInterval reports.
	 */
	public void setIsWaitingForReconnectInterval(boolean isWaitingForReconnectInterval);
	/**
	 * 
	 * @return The number of retry attempts the connecting will attempt before closing.
	 */
	public int getMaxConnectAttempts();
	/**
	 * Gap between connection attempts, in units the implementation defines.
	 */
	public int getTimeoutBetweenAttempts();
	
	public void setMaxConnectAttempts(int maxConnectAttempts);
	public void setTimeoutBetweenAttempts(int timeoutBetweenAttempts);
}
