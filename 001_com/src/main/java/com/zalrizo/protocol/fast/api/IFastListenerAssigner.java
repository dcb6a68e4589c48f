package com.zalrizo.protocol.fast.api;

import com.zalrizo.protocol.IProtocolStack;

/**
 * <p><code>IFastListenerAssigner</code> is to be implemented by the user for client protocol stack, basically is a connector's callback to assign a fast listener to connection handler.
 * </p><p>
 * An object of <code>IFastListenerAssigner</code> is to be used for constructing a FAST client's protocol stack, the implementation class for which is up to client.
 * </p>
 */
public interface IFastListenerAssigner
{
    /**
     * Implements this callback to assign an appropriate fast listener to protocol stack for processing fast consumer's fast message, this is mainly for client.
     * @param protocolStack The protocol stack whose incoming message to be arranged for a fast listener for its processing.
     * @return A fast listener to process incoming messages.
     * @throws Exception  if fail to assign the listener.
     */
    IFastListener getListener(IProtocolStack protocolStack) throws Exception;
}
