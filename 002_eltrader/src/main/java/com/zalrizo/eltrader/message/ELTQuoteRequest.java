/*
 * Quote request that, given a request id and symbol, creates its rep and stores the id under tag
 * 131 and the symbol.
 */
package com.zalrizo.eltrader.message;

import com.zalrizo.eltrader.ELT;

/**
 * Represents QuoteRequest messages.
 */
public class ELTQuoteRequest extends ELTMiscRequestMessage {

    public ELTQuoteRequest() {
        // TODO: Remove?
    }

    public ELTQuoteRequest(String quoteReqId, String symbol) {
        setRep(ELTMessageFactory.createMessageRep(ELT.msgQuoteRequest));
        setFieldValue(131, quoteReqId);
        setSymbol(symbol);
    }

}
