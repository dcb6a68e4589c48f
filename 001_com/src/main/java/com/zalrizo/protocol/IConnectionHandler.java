package com.zalrizo.protocol;

/**
 * This interface describes the logic that starts off the connection management process.
 * The specs create this implementation with the give config. See more under 
 * {@link #onConnection(IConnection)}.
 */
public interface IConnectionHandler
{
	/**
	 * Signature a handler constructor is expected to take for reflective creation.
	 */
	public final static Class<?>[] DEFAULT_CONSTRUCTOR_PARAMS = new Class[] {IConnectionHandlerSpec.class};
	
	/**
	 * When a connection is ready for processing, this method begins the processing.
	 * @param connection    The connection available for processing.
	 * @throws Exception    If the connection was not handled properly.
	 */
	public void onConnection(IConnection connection)
		throws Exception;
	
	/**
	 * When all processing has been handled and the handler is signaled to let the
	 * connector prepare the connection it was using for another connection, this method
	 * will be called to notify all that this connection is available again for processing.
	 */
	public void onReadyForConnection();
	
	/**
	 * @return  Whether this handler is open.
	 */
	public boolean isOpen();
	
	/**
	 * Shuts the handler down, after which isOpen is expected to report false.
	 */
	public void close();
}
