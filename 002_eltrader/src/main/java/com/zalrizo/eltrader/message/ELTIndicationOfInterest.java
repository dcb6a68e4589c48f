package com.zalrizo.eltrader.message;

import com.zalrizo.eltrader.ELT;

public class ELTIndicationOfInterest extends ELTAppMessage {
	public ELTIndicationOfInterest() { }
	
	/**
	 * The rep must be created before the setters run, because they populate that rep.
	 */
	public ELTIndicationOfInterest(int ioiID, char transType, String symbol, char side, String shares) {
		// Create the rep, then populate it with the given fields
		
		setRep(ELTMessageFactory.createMessageRep(ELT.msgIndicationOfInterest));
		
		setIOIid(ioiID);
		setIOITransType(transType);
		setSymbol(symbol);
		setSide(side);
		setIOIShares(shares);
	}
}
