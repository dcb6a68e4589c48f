/*
 * Cancel/replace trade request whose argument constructor creates a rep of its own type and sets
 * seven order fields from its arguments.
 */
package com.zalrizo.eltrader.message;

import com.zalrizo.eltrader.ELT;

/**
 * Represents MessageCracker free messages.
 *
 */
public class ELTOrderCancelReplaceRequest extends ELTTradeRequestMessage implements
        IELTOrderCancelReplaceRequest {

    public ELTOrderCancelReplaceRequest() {
        // TODO: Remove?
    }

    public ELTOrderCancelReplaceRequest(String clOrdId, char handlInst, int orderQty,
            String origClOrdId, char ordType, char side, String symbol) {
        // The rep is attached before the setters below run.
        setRep(ELTMessageFactory.createMessageRep(ELT.msgOrderCancelReplaceRequest));
        setClOrdID(clOrdId);
        setHandlInst(handlInst);
        setOrderQty(orderQty);
        setOrigClOrdID(origClOrdId);
        setOrdType(ordType);
        setSide(side);
        setSymbol(symbol);
    }

}
