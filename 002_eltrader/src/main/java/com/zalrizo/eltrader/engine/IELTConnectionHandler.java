package com.zalrizo.eltrader.engine;

import com.zalrizo.util.IUninitializer;

/**
 * <code>IELTConnectionHandler</code> interface declares methods that will be invoked upon
 * appropriate connection states obtaining.
 * 
 */
public interface IELTConnectionHandler extends IUninitializer
{
    /**
     * Invoked when connection becomes established.
     */
    void onConnect();

    /**
     * Invoked when connection becomes disconnected.
     */
    void onDisconnect();
}
