/*
 * Read view of a top-of-book state: last, open, high and low trades, the best quote per side,
 * traded totals, trading state and imbalance.
 */
package com.zalrizo.marketdata.itch;

public interface IMDItchBBOSnapshot {
    IMDItchBBOPriceSizeTime getLastTrade();
    IMDItchBBOPriceSizeTime getOpenTrade();
    IMDItchBBOPriceSizeTime getHighTrade();
    IMDItchBBOPriceSizeTime getLowTrade();
    IMDItchBBOPriceSizeTime getBestQuote(byte side);
    long getTradedValue();
    long getTradedVolume();
    long getNumberOfAllTrades();
    long getNumberOfBrokenTrades();
    String getLastTradingStateAndReason();
    IMDItchNOII getNetOrderImbalance();
}
