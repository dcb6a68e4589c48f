/*
 * Creates one protocol stack per connection. Index Integer.MAX_VALUE selects the handler's default
 * stack spec. Any other index selects that numbered spec, whose index is written to the
 * connection's output stream as a FAST unsigned integer. The stack is then initialized with the
 * connection.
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

public final class DefaultFastClientProtocolStackFactory implements IFastProtocolStackFactory
{
    protected final int protocolStackIndex_;

    public DefaultFastClientProtocolStackFactory()
    {
        this(Integer.MAX_VALUE);
    }

    public DefaultFastClientProtocolStackFactory(int protocolStackIndex)
    {
        // Integer.MIN_VALUE is mapped to MAX_VALUE, so new
        // DefaultFastClientProtocolStackFactory(Integer.MIN_VALUE) acts like the no-argument one
        // and uses the default stack.
        protocolStackIndex_ = (Integer.MIN_VALUE == protocolStackIndex) ? Integer.MAX_VALUE : protocolStackIndex;
    }

    public final IProtocolStack createProtocolStack(IConnectionHandlerSpec handlerSpec, IConnection conn) throws Exception
    {
        IProtocolStackSpec stackSpec;
        IProtocolStack stack;
        if (Integer.MAX_VALUE == protocolStackIndex_) // default
        {
           stackSpec = handlerSpec.createDefaultProtocolStackSpec();
           stack = ProtocolUtils.createProtocolStack(stackSpec);
        }
        else
        {
            stackSpec = handlerSpec.createProtocolStackSpec(protocolStackIndex_);
            stack = ProtocolUtils.createProtocolStack(stackSpec);
            // The connection must be an IStreamBasedConnection, or the cast throws
            // ClassCastException. The value sent is the spec's own getIndex(), not
            // protocolStackIndex_.
            TypeCodec.UINT.encode(((IStreamBasedConnection)conn).getOutputStream(), stackSpec.getIndex()); 
        }
        // Initialization follows the index write, so the index goes out first.
        stack.initialize(conn);
        return stack;
    }

}
