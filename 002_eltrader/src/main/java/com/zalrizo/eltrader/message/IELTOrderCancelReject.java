package com.zalrizo.eltrader.message;

/**
 * Defines Order Cancel Reject message.
 */
public interface IELTOrderCancelReject extends IELTTradeReportMessage {

}
