/*
 * Implements both the top-of-book and the level-book handler interfaces with empty callbacks, so
 * one object can go wherever either handler is needed, and every event is ignored. A subclass can
 * override just the callbacks it needs. The two onSnapshot methods differ only by parameter type.
 */
package com.zalrizo.marketdata.itch;

public class MDItchDummyDualHandler implements IMDItchBBOHandler, IMDItchMBLHandler {

    @Override
    public void onSnapshot(IMDItchMBLSnapshot snapshot) {
    }

    @Override
    public void onInsertLevel(IMDItchMBLLevelPointer location, IMDItchMBLLevelInfo level) {
    }

    @Override
    public void onRemoveLevel(IMDItchMBLLevelPointer location, IMDItchMBLLevelInfo level) {
    }

    @Override
    public void onChangeLevel(IMDItchMBLLevelPointer location, IMDItchMBLLevelInfo level) {
    }

    @Override
    public void onSnapshot(IMDItchBBOSnapshot snapshot) {
    }

    @Override
    public void onTrade(IMDItchBBOPriceSizeTime trade) {
    }

    @Override
    public void onTradingAction(String lastTradingStateAndReason) {
    }

    @Override
    public void onQuote(byte side, IMDItchBBOPriceSizeTime quote) {
    }

    @Override
    public void onNetOrderImbalanceBBO(IMDItchNOII netOrderImbalance) {
    }
}
