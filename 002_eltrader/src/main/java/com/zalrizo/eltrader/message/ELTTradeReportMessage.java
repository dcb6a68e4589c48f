/*
 * Abstract report base shared by trade report message types.
 */
package com.zalrizo.eltrader.message;

public abstract class ELTTradeReportMessage extends ELTReportMessage implements
        IELTTradeReportMessage {
    // TODO: Implement
}
