package com.zalrizo.eltrader.message;

import com.zalrizo.eltrader.ELT;

/**
 * ELTDontKnowTrade implements
 * <a href=http://www.fixprotocol.org>FIX</a> DontKnowTrade.
 * 
 */

public class ELTDontKnowTrade extends ELTMiscReportMessage
   implements IELTDontKnowTrade
{
	public ELTDontKnowTrade() {}

	/**
	 * This is a convenient constructor for sending an order don't known trade with required attributes in one shot
	 * @param dkReason
	 * @param symbol
	 * @param side
	 * @param orderQty
	 * @param lastShares
	 * @param lastPx
	 */
	public ELTDontKnowTrade( 
			char dkReason,
			String symbol, 
			char side, 
			int orderQty,
			int lastShares,
			double lastPx) {
		this();
		// The rep must be set before the setters below, since each setter writes a field into this
		// rep.
		setRep(ELTMessageFactory.createMessageRep(ELT.msgDontKnowTrade));
		setDKReason(dkReason);
		setSymbol(symbol);
		setSide(side);
		setOrderQty(orderQty);
		setLastShares(lastShares);
		setLastPx(lastPx);
	}
}
