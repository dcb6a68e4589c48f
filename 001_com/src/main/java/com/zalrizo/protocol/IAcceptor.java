package com.zalrizo.protocol;

/**
 * An acceptor is a protocol construct specifically designed to receive and process input from one or more
 * connectors. 
 * @see  IConnector
 */
public interface IAcceptor
{
	/**
	 * Signature that acceptor implementations are expected to expose for reflective construction.
	 */
	public final static Class<?>[] DEFAULT_CONSTRUCTOR_PARAMS = new Class<?>[] {IAcceptorSpec.class, IConnectionHandler.class};
	
	/**
	 * Open this server, cause it to start processing incoming connections.
	 * @throws Exception    If the server cannot be opened for processing.
	 */
	public void open()
		throws Exception;
	
	/**
	 * Close this server, cause it to stop processing incoming connections.
	 * @throws Exception    If the server cannot be closed down properly.
	 */
	public void close()
		throws Exception;
	
	/**
	 * 
	 * @return  Has this server been started. 
	 */
	public boolean isOpen();
}
