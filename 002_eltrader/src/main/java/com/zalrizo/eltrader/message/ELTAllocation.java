/*
 * Builds the allocation application message, either empty or filled from allocation details
 * through numbered fields.
 */
package com.zalrizo.eltrader.message;

import com.zalrizo.eltrader.ELT;

/**
 * Application message ALLOCATION.
 */
public class ELTAllocation extends ELTAppMessage {
    public ELTAllocation() {
        super();
    }

    public ELTAllocation(final String allocId, final char allocTransType, final char side,
            final String symbol, final double shares, final double avgPx,
            final long tradeDate, final double allocShares) {
        super();
        // The allocation-type representation is set first, before the field values below are
        // written into this message.
        this.setRep(ELTMessageFactory.createMessageRep(ELT.msgAllocation));
        this.setFieldValue(70, allocId);        // AllocID
        this.setFieldValue(71, allocTransType); // AllocTransType
        this.setFieldValue(54, side);           // Side
        this.setFieldValue(55, symbol);         // Symbol
        this.setFieldValue(53, shares);         // Shares
        this.setFieldValue(6, avgPx);           // AvgPx
        // The trade date arrives as a long, so the long overload of setFieldValue is the one
        // called here.
        this.setFieldValue(75, tradeDate);      // TradeDate
        this.setFieldValue(80, allocShares);    // AllocShares
    }

}
