package com.zalrizo.protocol;

/**
 * Each stack holds the required logic to appropriate events to the correct 
 * protocol at the correct moment in its lifespan.
 */
public interface IProtocolStack
{
	/**
	 * Signature a stack constructor is expected to take for reflective creation.
	 */
	public final static Class<?>[] DEFAULT_CONSTRUCTOR_PARAMS = new Class[] {IProtocolStackSpec.class};

	/**
	 * @return Count of all the protcols in this stack.
	 */
	public int getProtocolCount();
	
	/**
	 * Null when no protocol has that name. With duplicate names, the last one registered wins.
	 */
	public IProtocol getProtocol(String name);
	
	/**
	 * Index 0 is the bottom protocol, the one next to the connection.
	 */
	public IProtocol getProtocol(int index);
	
	/**
	 * The bottom protocol, the one next to the connection.
	 */
	public IProtocol getFirst();
	
	/**
	 * The top protocol, where data sent from above enters the stack.
	 */
	public IProtocol getLast();
	
	/**
	 * The index comes from the stack spec and defaults to 0 in DefaultProtocolStackSpec.
	 */
	public int getIndex();
	
	/**
	 * @return	Only to be used with connectors who have only one connection. If you need to get the number of connections being used
	 * 			do so through the handler object. 
	 */
	public IConnection getConnection();
	
	/**
	 * The listener receives data that reaches the top of the stack. Without one, that data is
	 * returned to the caller instead.
	 */
	public void setListener(IProtocolStackListener listener);
	
	public IProtocolStackListener getListener();
	/**
	 * Send raw data down the stack.
	 * @param data  The raw data representing the updates to be filtered down.
	 */
	public void sendDownFromAbove(Object data) throws Exception;
	
	/**
	 * 
	 * @param connection    The connection that this stack operates on. This call should NOT open the connection, but just hold a reference to it.
	 * @throws Exception
	 */
	public void initialize(IConnection connection)
		throws Exception;
	
	/**
	 * Handle opening resources, sockets and anything else. Post 1st initialize and pre open
	 * call, this stack should be ready to send / receive data between the client and server. 
	 * Once this method is called, by the user or a connector or acceptor 
	 * the stack should allow data transfer throughout the stack and client / connection
	 * @throws Exception
	 */
	public void open()
		throws Exception;
	
	/**
	 * Close the connection and throw away all resources assoc. with interacting
	 * between the connection and the stack. After this call is made, its safe to assume
	 * that the stack can now call its initialize(...) method with a new connection.
	 * @throws Exception
	 */
	public void close()
		throws Exception;
	
	/**
	 * @return If this protocol stack is ready to send / receive data.
	 */
	public boolean isOpen();
}
