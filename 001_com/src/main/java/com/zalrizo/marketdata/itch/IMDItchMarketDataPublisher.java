package com.zalrizo.marketdata.itch;

/**
 * Interface to subscribe, and unsubscribe to market data
 */
public interface IMDItchMarketDataPublisher {
    /**
     * Create a new subscription to lvl1 data.
     * @param symbol Instrument symbol.
     * @param handler Handler methods for this subscription.
     * @return New subscription.
     */
    IMDItchCloseable newBBOSubscription(String symbol, IMDItchBBOHandler handler);
    /**
     * Create a new subscription to market by level data.
     * @param symbol Instrument symbol.
     * @param handler Handler methods for this subscription.
     * @return New subscription.
     */
    IMDItchCloseable newMBLSubscription(String symbol, IMDItchMBLHandler handler);
}
