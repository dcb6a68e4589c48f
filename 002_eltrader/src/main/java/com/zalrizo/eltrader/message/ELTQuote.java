package com.zalrizo.eltrader.message;

import com.zalrizo.eltrader.ELT;

/**
 * Represents QuoteResponse messages.
 */
public class ELTQuote extends ELTMiscReportMessage {

    public ELTQuote() {
        // TODO: Remove?
    }

    /**
     * The rep must exist before the quote id and symbol are written.
     */
    public ELTQuote(String quoteId, String symbol) {
        // TODO: Add mandatory values to Javadoc
        setRep(ELTMessageFactory.createMessageRep(ELT.msgQuote));
        setFieldValue(117, quoteId);
        setSymbol(symbol);
    }

}
