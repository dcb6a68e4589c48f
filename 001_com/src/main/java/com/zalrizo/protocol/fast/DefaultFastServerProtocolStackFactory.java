/*
 * Creates and initializes a protocol stack for a connection, using a stack spec that the
 * connection handler spec builds from an index fixed when the factory is constructed. The
 * no-argument constructor picks the default spec.
 */
package com.zalrizo.protocol.fast;

import com.zalrizo.protocol.IConnection;
import com.zalrizo.protocol.IConnectionHandlerSpec;
import com.zalrizo.protocol.IProtocolStack;
import com.zalrizo.protocol.IProtocolStackSpec;
import com.zalrizo.protocol.IStreamBasedConnection;
import com.zalrizo.protocol.ProtocolUtils;
import com.zalrizo.protocol.fast.api.IFastProtocolStackFactory;
import com.zalrizo.protocol.fast.codec.TypeCodec;

public final class DefaultFastServerProtocolStackFactory implements IFastProtocolStackFactory
{
	/**
	 * Integer.MAX_VALUE and Integer.MIN_VALUE are sentinels for this index; every other value goes
	 * straight to createProtocolStackSpec.
	 */
	protected final int protocolStackIndex_;
	
	public DefaultFastServerProtocolStackFactory()
	{
		this(Integer.MAX_VALUE);
	}
	
	public DefaultFastServerProtocolStackFactory(int protocolStackIndex)
	{
		this.protocolStackIndex_ = protocolStackIndex;
	}
	
	@Override
	public final IProtocolStack createProtocolStack(IConnectionHandlerSpec connectionHandlerSpec, IConnection connection) throws Exception
	{
		IProtocolStackSpec protocolStackSpec;
		// MAX_VALUE asks for the default spec. MIN_VALUE reads a FAST unsigned integer from the
		// connection's input stream and uses it as the index. That branch casts the connection to
		// IStreamBasedConnection, so it throws ClassCastException for other connection types, and
		// it consumes those bytes before the stack sees the stream.
		if (Integer.MAX_VALUE == this.protocolStackIndex_)
		{
				//use default protocol stack spec
				protocolStackSpec = connectionHandlerSpec.createDefaultProtocolStackSpec();
		}
		else if (Integer.MIN_VALUE == this.protocolStackIndex_)
		{
				//read the protocol stack index from the connection's input stream as a FAST uint
				protocolStackSpec = connectionHandlerSpec.createProtocolStackSpec(
					(int)TypeCodec.UINT.decode(((IStreamBasedConnection)connection).getInputStream()));
		}
		else
		{
			//use specified protocol stack spec
			protocolStackSpec = connectionHandlerSpec.createProtocolStackSpec(this.protocolStackIndex_);
		}

		IProtocolStack protocolStack = ProtocolUtils.createProtocolStack(protocolStackSpec);
		// The stack is initialized with the connection before it is returned, so callers get a
		// stack already bound to it.
		protocolStack.initialize(connection);
		
		return protocolStack;
	}
}
