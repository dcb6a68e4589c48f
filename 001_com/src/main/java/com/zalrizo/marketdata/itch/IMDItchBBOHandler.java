/*
 * Callbacks for top-of-book data: a full snapshot, then trades, trading-state changes, per-side
 * quotes and imbalance updates.
 */
package com.zalrizo.marketdata.itch;

public interface IMDItchBBOHandler {
    void onSnapshot(IMDItchBBOSnapshot snapshot);
    void onTrade(IMDItchBBOPriceSizeTime trade);
    void onTradingAction(String lastTradingStateAndReason);
    void onQuote(byte side, IMDItchBBOPriceSizeTime quote);
    void onNetOrderImbalanceBBO(IMDItchNOII netOrderImbalance);
}
