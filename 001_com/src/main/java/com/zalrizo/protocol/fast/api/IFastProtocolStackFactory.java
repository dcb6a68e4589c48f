package com.zalrizo.protocol.fast.api;

import com.zalrizo.protocol.IConnection;
import com.zalrizo.protocol.IConnectionHandlerSpec;
import com.zalrizo.protocol.IProtocolStack;

/**
 * <p><code>IFastProtocolStackFactory</code> defines FAST protocol stack factory, for constructing a fast client or a fast server, basically is a connector's factory interface to create a corresponding protocol stack.
 * </p>
 *
 */
public interface IFastProtocolStackFactory
{
    /**
     * Constructs a fast client or a fast server.
     * @param handlerSpec A connection handler spec.
     * @param connection An already established connection between a server and client.
     * @return A fast protocol stack.
     * @throws Exception  if construction fails.
     */
    IProtocolStack createProtocolStack(IConnectionHandlerSpec handlerSpec, IConnection connection) throws Exception;
}
