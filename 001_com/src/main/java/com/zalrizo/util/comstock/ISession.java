/*
 * A connection that reports its state to ISessionListener objects as one of the three constants
 * below. It also builds IExchange objects from XML for ExchangeMap and exposes the current login
 * index.
 */
package com.zalrizo.util.comstock;

import com.zalrizo.util.xml.XMLData;

public interface ISession
{
    /**
     * In ComStockSystem these states map to sessionOpening, sessionOpened, and sessionClosed
     * followed by a reopen.
     */
    public static final int SESSION_STATE_STARTING = 0;
    public static final int SESSION_STATE_ACTIVE = 1;
    public static final int SESSION_STATE_INACTIVE = 2;

    void open()
        throws ComStockException;

    void close()
        throws ComStockException;

    void addSessionListener(ISessionListener l);

    void removeSessionListener(ISessionListener l);

    int getCurrentLoginIndex();

    public IExchange createExchange(XMLData exchangeData);

    public void setDebugLevel(String debugLevel);

    public void setDebugSymbolFiletr(String debugSymbolFilter);
}
