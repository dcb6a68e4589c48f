package com.zalrizo.eltrader.engine;

/**
 * Base of the connection handlers that the engine creates for a connection when its
 * configuration names no <code>connectionHandlerClass</code>. It keeps the dispatcher the
 * handler works for; a server rep moves the handler to another dispatcher with
 * <code>setDispatcher</code> when a logon names a configured connection.
 */
public abstract class ELTDefaultConnectionHandlerBase implements IELTConnectionHandler
{
    /**
     * Volatile, so threads that call getDispatcher see a handover made with setDispatcher.
     */
    private volatile ELTDispatcher dispatcher_;

    protected ELTDefaultConnectionHandlerBase(ELTDispatcher dispatcher)
    {
        dispatcher_ = dispatcher;
    }

    /**
     * @return the dispatcher this handler works for.
     */
    public ELTDispatcher getDispatcher()
    {
        return dispatcher_;
    }

    /**
     * Hands this handler over to another dispatcher.
     * @param dispatcher the dispatcher this handler works for from now on.
     */
    public void setDispatcher(ELTDispatcher dispatcher)
    {
        dispatcher_ = dispatcher;
    }

    /**
     * Empty hooks; subclasses override only what they need.
     */
    public void onConnect()
    {
    }

    public void onDisconnect()
    {
    }

    public void uninitialize()
    {
    }
}
