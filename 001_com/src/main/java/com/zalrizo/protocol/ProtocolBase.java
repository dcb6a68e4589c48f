package com.zalrizo.protocol;

import com.zalrizo.util.GlobalSystem;

/**
 * Default layer that passes data on: down toward protocolBelow_, and up to protocolAbove_ or, at
 * the top, to the stack listener. Every data path blocks until the protocol is open.
 */
public abstract class ProtocolBase implements IProtocol
{	
	/** The stack that contains this protocol. */
	protected volatile IProtocolStack stack_;
	/** Simple protocol stack awareness, the protocol up the stack. */
	protected volatile IProtocol protocolAbove_;
	/** Simple protocol stack awareness, the protocol down the stack. */
	protected volatile IProtocol protocolBelow_;
	/** Whether this protocol is open. It is volatile because it is used by several threads. */
	protected volatile boolean isOpen_;
	/** Lock used by remote and local threads to wait for the given protocol to open. */
	protected Object waitForOpenLock_;
	/** The spec used to create this protocol. */
	protected IProtocolSpec spec_;

	/**
	 * The lock exists from construction, so waiting threads and open or close always synchronize
	 * on the same object.
	 */
	protected ProtocolBase(IProtocolSpec spec)
	{
		spec_ = spec;
		waitForOpenLock_ = new Object();
	}

	/**
	 * Initialize this protocol with the containing stack. At the very minimum
	 * this protocol should be able to access the stack listener.
	 * @param stack The containing stack.
	 */
	public void initialize(IProtocolStack stack)
	{
		// Must run before receiveUpFromBelow reaches the top of the stack, which reads the
		// listener through stack_.
		stack_ = stack; 
	}
	
	/**
	 * Used to open and establish the stack's client in this protocol. Establishing
	 * the client in this method helps to make sure that calls down the stack to 
	 * protocol below's will not be disrupted through the process. For example,
	 * in the case that all the protocols agree to open the client in their different
	 * <code>open()</code> methods, once call is called with their respective client
	 * handles, the protocol below's <code>open()</code> method could cause another
	 * protocol further down the stack's <code>open()</code> method to be overridden with 
	 * another client.
	 * @throws Exception
	 */
	public void open() throws Exception
	{
		// Subclasses that override open must still call this, or every data call on this protocol
		// blocks forever.
		notifyOnOpenFinished();
	}

	public void notifyStackHasOpened() throws Exception
	{
	}

	/**
	 * Handle data from the protocol above. If there isn't a protocol below, the data is returned.
	 * @return The data handled by this protocol.
	 */
	public Object sendDownFromAbove(Object data) throws Exception
	{
		// Blocks until the protocol is open. The bottom protocol hands the data back to its caller
		// unchanged.
		if (waitForOpenIfNecessary())
		{
			return null != protocolBelow_
					? protocolBelow_.sendDownFromAbove(data)
					: data;
		}
		
		// Reached only when the waiting thread is interrupted before the protocol opens.
		return null;
	}

	/**
	 * Handle backward pulling events from the server above.
	 */
	public Object pullUpFromAbove(Object data) throws Exception
	{
		if (waitForOpenIfNecessary())
		{
			return null != protocolBelow_
					? protocolBelow_.pullUpFromAbove(data)
					: data;
		}
		
		return null;
	}
	
	/**
	 * Handle events from the server below.
	 * @param data  The data that will move its way up the protocol stack.
	 */
	public Object receiveUpFromBelow(Object data) throws Exception
	{
		// Data rises until the top protocol, which passes it to the stack listener.
		if (waitForOpenIfNecessary())
		{
			if (null != protocolAbove_)
			{
				return protocolAbove_.receiveUpFromBelow(data);
			}
	
			// Only bubble client data when the above is null. I.e., this is the last object in the stack...
			IProtocolStackListener listener = stack_.getListener();
			// Without a listener, the data goes back to the caller unchanged.
			if (null == listener)
			{
				return data;
			}
			
			// Listener errors, including Errors, are logged and swallowed, and the caller receives
			// null.
			try
			{
				return listener.onUpdate(data);
			}
			catch (Throwable t)
			{
				// Log listener errors...
				GlobalSystem.getLogFacility().error().write(t);
			}
		}
		
		return null;
	}

	public final IProtocol getProtocolAbove()
	{
		return protocolAbove_;
	}
	
	public final IProtocol getProtocolBelow()
	{
		return protocolBelow_;
	}
	
	public void setProtocolAbove(IProtocol protocolAbove)
	{
		protocolAbove_ = protocolAbove;
	}
	
	public void setProtocolBelow(IProtocol protocolBelow)
	{
		protocolBelow_ = protocolBelow;
	}
	
	public final IProtocolStack getProtocolStack()
	{
		return stack_;
	}
	
	public final IProtocolSpec getSpec()
	{
		return spec_;
	}

	public final boolean isOpen()
	{
		return isOpen_;
	}
	
	/**
	 * Handle closing resources, sockets and anything else
	 * @throws Exception 
	 */
	public void close() throws Exception
	{
		notifyOnCloseStarting();
	}
	
	/**
	 * Used by internal methods of this protocol to wait while another thread, either sharing
	 * a send or receive thread, attempts to open this protocol. 
	 * @return	If this protocol is not open after having called this method, then it can be safe
	 * 			to assume that regardless of the mode used to call this method, that it is not
	 * 			safe to continue on with processing.
	 */
	protected boolean waitForOpenIfNecessary()
	{
		// Fast path without locking. isOpen_ is volatile, so this read sees the latest open or
		// close.
		if (isOpen_)
		{
			return isOpen_;
		}
		
		synchronized (waitForOpenLock_)
		{
			// The loop covers spurious wakeups and wakeups from notifyOnCloseStarting. A closed
			// protocol blocks callers until it opens again, unless the waiting thread is
			// interrupted, which keeps the interrupt status and returns false.
			while (!isOpen_)
			{
				try
				{
					waitForOpenLock_.wait();
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					return false;
				}
			}
			
			return isOpen_;
		}
	}

	/**
	 * Called to set this to true and notify any threads blocking in 
	 * {@link #waitForOpenIfNecessary()}.
	 */
	protected void notifyOnOpenFinished()
	{
		// The flag is set under the lock so a waiter cannot check it and then miss this notify.
		synchronized (waitForOpenLock_)
		{
			isOpen_ = true;
			waitForOpenLock_.notifyAll();
		}
	}
	
	/**
	 * Called to notify all threads working with this object to stop processing. 
	 */
	protected void notifyOnCloseStarting()
	{
		synchronized (waitForOpenLock_)
		{
			// Also wakes waiters, but they go back to waiting because the loop only exits once the
			// protocol is open.
			isOpen_ = false;
			waitForOpenLock_.notifyAll();
		}
	}
}
