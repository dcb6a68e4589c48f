/*
 * Cancel trade request whose argument constructor creates a rep of its own type and sets six order
 * fields from its arguments.
 */
package com.zalrizo.eltrader.message;

import com.zalrizo.eltrader.ELT;

/**
 * Represents MessageCracker free messages.
 *
 */
public class ELTOrderCancelRequest extends ELTTradeRequestMessage implements IELTOrderCancelRequest {

    public ELTOrderCancelRequest() {
        // TODO: Remove?
    }

    public ELTOrderCancelRequest(String clOrdId, int orderQty, String origClOrdId, char side,
            String symbol, char cxlType) {
        // The rep is attached before the setters below run.
        setRep(ELTMessageFactory.createMessageRep(ELT.msgOrderCancelRequest));
        setClOrdID(clOrdId);
        setOrderQty(orderQty);
        setOrigClOrdID(origClOrdId);
        setSide(side);
        setSymbol(symbol);
        setCxlType(cxlType);
    }

}
