package com.zalrizo.eltrader.message;

/**
 * The general contract for all report messages related to the trades. 
 */
public interface IELTTradeReportMessage extends IELTReportMessage {

}
