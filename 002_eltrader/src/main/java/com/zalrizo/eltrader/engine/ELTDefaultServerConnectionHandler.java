package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.ELTSystem;

/**
 * Connection handler of a server connection. The socket of a server connection is accepted by
 * <code>ELTServer</code> and set on the dispatcher before it starts, so this handler only logs
 * the connect and the disconnect of the client.
 */
public class ELTDefaultServerConnectionHandler extends ELTDefaultConnectionHandlerBase
{
    public ELTDefaultServerConnectionHandler(ELTServerDispatcher dispatcher)
    {
        super(dispatcher);
    }

    @Override
    public void onConnect()
    {
        // Read on each call, since setDispatcher can move this handler to another dispatcher.
        ELTDispatcher dispatcher = getDispatcher();
        ELTSystem.getLogFacility().info().write(dispatcher, 1,
            new Object[] {"Client connected from ", dispatcher.getState().getRemoteAddress()});
    }

    @Override
    public void onDisconnect()
    {
        ELTDispatcher dispatcher = getDispatcher();
        ELTSystem.getLogFacility().info().write(dispatcher, 1,
            new Object[] {"Client disconnected: ", dispatcher.getState().getRemoteAddress()});
    }
}
