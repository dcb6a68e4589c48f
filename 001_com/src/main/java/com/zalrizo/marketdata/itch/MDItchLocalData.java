/*
 * Applies top-of-book handler events to cached state and serves that state back through the
 * snapshot interface. Trade fields and their updates live in the MDItchTradeData superclass, which
 * is reached through onSnapshotImpl and onTradeImpl. This class adds the two best quotes, the
 * trading state and one imbalance record. The side byte indexes a two-slot array directly, so only
 * 0 and 1 are valid.
 */
package com.zalrizo.marketdata.itch;

import java.util.Arrays;
import java.util.Objects;

/**
 * IMDItchBBOSnapshot implementation to use as a local cache for market data.
 */
public class MDItchLocalData extends MDItchTradeData implements IMDItchBBOHandler, IMDItchBBOSnapshot {
    /**
     * Both slots stay null until a snapshot, a quote or withBestQuote fills them.
     */
    private final MDItchPriceSizeTime[] bestQuotes = new MDItchPriceSizeTime[2];
    /**
     * Created once and refilled in place by onNetOrderImbalanceBBO, so getNetOrderImbalance always
     * returns this same object.
     */
    private final MDItchLocalNOII netOrderImbalance = new MDItchLocalNOII();

    private String tradingState = "";

    @Override
    public IMDItchBBOPriceSizeTime getBestQuote(byte side) {
        return bestQuotes[side];
    }

    /**
     * @return this.
     */
    public MDItchLocalData withBestQuote(byte side, MDItchPriceSizeTime bestQuote) {
        // Stores the caller's instance itself, unlike onQuote, which stores a copy.
        bestQuotes[side] = bestQuote;
        return this;
    }

    @Override
    public String getLastTradingStateAndReason() {
        return tradingState;
    }

    public MDItchLocalData withLastTradingStateAndReason(String tradingState) {
        this.tradingState = tradingState;
        return this;
    }

    @Override
    public IMDItchNOII getNetOrderImbalance() {
        return netOrderImbalance;
    }

    @Override
    public void onSnapshot(IMDItchBBOSnapshot snapshot) {
        onSnapshotImpl(snapshot);
        tradingState = snapshot.getLastTradingStateAndReason();
        for (byte i = 0; i < 2; i++) {
            // Copies each side's quote so that this object shares no quote instances with the
            // snapshot.
            bestQuotes[i] = MDItchPriceSizeTime.copyOf(snapshot.getBestQuote(i));
        }
        // netOrderImbalance will be set by other mean
    }

    @Override
    public void onTrade(IMDItchBBOPriceSizeTime trade) {
        onTradeImpl(trade);
    }

    @Override
    public void onTradingAction(String lastTradingStateAndReason) {
        tradingState = lastTradingStateAndReason;
    }

    @Override
    public void onQuote(byte side, IMDItchBBOPriceSizeTime quote) {
        // Replaces one side's quote with a copy; a side other than 0 or 1 throws.
        bestQuotes[side] = MDItchPriceSizeTime.copyOf(quote);
    }

    @Override
    public void onNetOrderImbalanceBBO(IMDItchNOII netOrderImbalance) {
        this.netOrderImbalance.copyFrom(netOrderImbalance);
    }

    @Override
    public int hashCode() {
        // Hashes on the last trade alone, which equals also compares.
        return Objects.hashCode(getLastTrade());
    }

    @Override
    public boolean equals(Object o) {
        // Compares against any snapshot implementation field by field; the imbalance record is not
        // part of the comparison.
        if (o instanceof IMDItchBBOSnapshot) {
            final IMDItchBBOSnapshot that = (IMDItchBBOSnapshot) o;
            if (!Objects.equals(this.getLastTrade(), that.getLastTrade())) {
                return false;
            }
            if (!Objects.equals(this.getOpenTrade(), that.getOpenTrade())) {
                return false;
            }
            if (!Objects.equals(this.getHighTrade(), that.getHighTrade())) {
                return false;
            }
            if (!Objects.equals(this.getLowTrade(), that.getLowTrade())) {
                return false;
            }
            if (this.getTradedValue() != that.getTradedValue()) {
                return false;
            }
            if (this.getTradedVolume() != that.getTradedVolume()) {
                return false;
            }
            if (this.getNumberOfAllTrades() != that.getNumberOfAllTrades()) {
                return false;
            }
            if (this.getNumberOfBrokenTrades() != that.getNumberOfBrokenTrades()) {
                return false;
            }
            if (!Objects.equals(this.getLastTradingStateAndReason(), that.getLastTradingStateAndReason())) {
                return false;
            }
            for (byte side = 0; side < 2; side++) {
                if (!Objects.equals(this.getBestQuote(side), that.getBestQuote(side))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // The imbalance record is left out of the text as well.
        return
                " lastTrade=" + getLastTrade() +
                " openTrade=" + getOpenTrade() +
                " highTrade=" + getHighTrade() +
                " lowTrade=" + getLowTrade() +
                " bestQuotes=" + Arrays.toString(bestQuotes) +
                " tradedValue=" + getTradedValue() +
                " tradedVolume=" + getTradedVolume() +
                " trades=" + getNumberOfAllTrades() +
                "-" + getNumberOfBrokenTrades() +
                " tradingStatus=[" + getLastTradingStateAndReason() + "]";
    }
}
