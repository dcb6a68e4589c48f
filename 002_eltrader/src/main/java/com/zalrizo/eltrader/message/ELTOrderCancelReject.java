package com.zalrizo.eltrader.message;

import com.zalrizo.eltrader.ELT;

/**
 * Represents MessageCracker free messages.
 *
 */
public class ELTOrderCancelReject extends ELTTradeReportMessage implements IELTOrderCancelReject {

    public ELTOrderCancelReject() { // TODO: Remove?
    }

    /**
     * Creates the rep first, because the setters write into it.
     */
    public ELTOrderCancelReject(String orderId, String clOrdId) {
        // TODO: Add mandatory values to Javadoc
        setRep(ELTMessageFactory.createMessageRep(ELT.msgOrderCancelReject));
        setOrderID(orderId);
        setClOrdID(clOrdId);
    }

}
