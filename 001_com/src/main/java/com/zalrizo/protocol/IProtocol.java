package com.zalrizo.protocol;

/**
 * Classes implementing this define one of the layers of the OSI Reference Model, an
 * abstract description for layered protocol design. 
 */
public interface IProtocol
{ 
	/**
	 * Signature that protocol implementations are expected to expose for reflective construction
	 * from a spec.
	 */
	public static final Class<?>[] DEFAULT_CONSTRUCTOR_PARAMS = new Class[] {IProtocolSpec.class};

	/**
	 * Handle data sent down from the protocol above.
	 * @param data The data that comes from the protocol above.
	 * @return Any data that this protocol does not absorb, that it requires more data to handle...
	 */
	public Object sendDownFromAbove(Object data) throws Exception;
	
	/**
	 * Handle data received from the protocol below.
	 * @return The data handled by this protocol.
	 * @throws Exception 
	 */
	public Object receiveUpFromBelow(Object data) throws Exception;
	
	/**
	 * For this protocol to push up its data to the protocol above.
	 * @param data
	 * @return  This protocol's left over data.
	 * @throws Exception 
	 */
	public Object pullUpFromAbove(Object data) throws Exception;
	
	/**
	 * @param above  The protocol that calls this one to send it work.
	 */
	public void setProtocolAbove(IProtocol above);
	
	/**
	 * @param below  The protocol that this one calls to pass on left over data.
	 */
	public void setProtocolBelow(IProtocol below);
	
	/**
	 * @return  The protocol that calls this one, like a caller. 
	 */
	public IProtocol getProtocolAbove();
	
	/**
	 * @return  The protocol that this one calls, like a callee.
	 */
	public IProtocol getProtocolBelow();
	
	/**
	 * @return Any protocol stack this protocol is a part of.
	 */
	public IProtocolStack getProtocolStack();
	
	/**
	 * @return The specification that describes this protocol. May be null. 
	 */
	public IProtocolSpec getSpec();
	
	/**
	 * Initialize this protocol with the containing stack. At the very minimum
	 * this protocol should be able to access the stack listener.
	 * @see	{@link #notifyStackHasOpened()}.
	 * @param stack The containing stack.
	 */
	public void initialize(IProtocolStack stack);
	
	/**
	 * Used to open and establish the stack's client in this protocol. Establishing
	 * the client in this method helps to make sure that calls down the stack to 
	 * protocol below's will not be disrupted through the process. For example,
	 * in the case that all the protocols agree to open the client in their 
	 * relative <code>open()</code> methods, once each is called with their 
	 * respective client handles, the protocol below's <code>open()</code> method 
	 * could cause another protocol further down the stack's <code>open()</code> 
	 * method to be overridden with another client.
	 * @throws Exception
	 */
	public void open() throws Exception;
	
	/**
	 * Called by the stack once all of its protocols have been opened.
	 * @throws Exception 
	 */
	public void notifyStackHasOpened() throws Exception;
	
	/**
	 * Handle closing resources, sockets and anything else
	 * @throws Exception 
	 */
	public void close() throws Exception;
	
	/**
	 * Is this protocol opened for usage.
	 * @return True if the protocol has been called after the <code>open()</code> method has been called. 
	 */
	public boolean isOpen();
}
