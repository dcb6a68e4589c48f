package com.zalrizo.protocol;

public interface IConnector
{
	/**
	 * Signature a connector constructor is expected to take for reflective creation.
	 */
	public final static Class<?>[] DEFAULT_CONSTRUCTOR_PARAMS = new Class[] {IConnectorSpec.class, IConnectionHandler.class};

	/**
	 * Attempt to establish a connection based on the configuration with which this connector was created.
	 * @param connHolder	A connection that will be filled by this call upon completion
	 * @param listener		A connector listener that wants to be notified about the state of the 
	 * 						underlying implementation.
	 * @throws Exception If anything goes wrong.
	 */
	public void connect(IConnectionHolder connHolder, IConnectorListener listener)
		throws Exception;
	
	/**
	 * Is this connector attempting to connect.
	 * @return	True while connecting.
	 */
	public boolean isConnecting();

	/**
	 * Has this connector established a connection and set it.
	 * @return	True if a connection is established.
	 */
	public boolean isOpen();

	/**
	 * Close down this connector.
	 */
	public void close();
}
