package com.zalrizo.eventsrvc;

import com.zalrizo.util.xml.XMLData;

/**
 * Transport neutral EventBroker connector interface. Implementing
 * classes may <code>connect</code> <code>EventBroker</code>'s using
 * any data transport protocol they like.
 */
public interface IESEventBrokerConnector 
{
  /**
   * Get the type of this connector. A single instance of each type
   * of connector will be allowed for each <code>EventBroker</code>.
   * 
   * @return <code>String</code> type of this connector.
   */
  public abstract String getType();

  /**
   * @return long the total <code>intervalOfTime</code> in milliseconds that the client
   * <code>EventBroker</code> will continue to attempt to (re)connect to the server 
   * <code>EventBroker</code>. 
   */
  public abstract long getTimeAllowedToEstablishConnection();
  
  /**
   * @return long the maximum <code>intervalOfTime</code> in milliseconds that the
   * client <code>EventBroker</code> uses to connect to the server <code>EventBroker</code>.
   */
  public abstract long getTimeAllowedPerConnectionAttempt();

	/**
	 * Get a proxy to a remote <code>EventBroker</code> from the
	 * <code>EventBroker</code> designated by <code>connectInfo</code>.
	 * 
	 * @param connectInfo Generic <code>XMLData</code> to be used
	 *                    by specifying connector to broker a
	 *                    connection to a remote <code>EventBroker</code>.
	 * 
	 * @return <code>ESEventBrokerProxy</code> to connect to the remote
	 *         <code>EventBroker</code>.
	 */
  public abstract ESEventBrokerProxy connectAdjacentEventBroker(XMLData connectInfo);
}
