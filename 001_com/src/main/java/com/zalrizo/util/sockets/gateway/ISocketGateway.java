package com.zalrizo.util.sockets.gateway;

import com.zalrizo.util.xml.XMLData;

/**
 * Implements the interface for socket gateways.
 */
public interface ISocketGateway 
{
	/**
	 * Perform some initialization.
	 * 
	 * @param config the xml data read from the configuration
	 */
	public void initialize(XMLData config);
	
	/**
	 * Perform some termination
	 */
	public void terminate();
}
