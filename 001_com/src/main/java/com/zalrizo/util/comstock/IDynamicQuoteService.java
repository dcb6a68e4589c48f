/*
 * Services follow the lifecycle that ComStockSystem drives: initialize on first request,
 * reinitialize after the session reopens, and uninitialize at shutdown. Each subscription pairs a
 * Symbol with a QuoteListener.
 */
package com.zalrizo.util.comstock;

public interface IDynamicQuoteService
{
    void initialize()
        throws ComStockException;

    void reinitialize()
        throws ComStockException;

    void uninitialize()
        throws ComStockException;

    void subscribe(Symbol symbol, QuoteListener quoteListener)
        throws ComStockException;

    void subscribeDepth(Symbol symbol, QuoteListener quoteListener)
        throws ComStockException;

    void unsubscribe(Symbol symbol, QuoteListener quoteListener)
        throws ComStockException;
}
