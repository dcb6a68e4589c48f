/*
 * Turns each incoming connection into a protocol stack built from the handler spec's default stack
 * spec, initialized with the connection and then opened. Closing only sets a flag, after which
 * onConnection throws instead of building a stack.
 */
package com.zalrizo.protocol;

public class DefaultConnectionHandler
implements IConnectionHandler
{
	protected final IConnectionHandlerSpec spec_;
	
	protected volatile boolean isClosed_;

	
	
	/**
	 * 
	 * @param spec non-null
	 */
	
	public DefaultConnectionHandler( IConnectionHandlerSpec spec )
    {
		this.spec_ = spec;
    }

	public void onConnection( IConnection connection )
	throws Exception
	{
		if ( this.isClosed_ )
		{
			throw new IllegalStateException( "Connection handler is closed" );
		}

		IProtocolStack protocolStack = ProtocolUtils.createProtocolStack( 
				this.spec_.createDefaultProtocolStackSpec() );
		protocolStack.initialize( connection );
		
		protocolStack.open();
	}

	public void onReadyForConnection()
	{
	}

	public boolean isOpen()
	{
		return !this.isClosed_;
	}

	public void close()
	{
		this.isClosed_ = true;
	}
}
