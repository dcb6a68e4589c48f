package com.zalrizo.eltrader.message;

/**
 * The general contract for all report messages. 
 */
public interface IELTReportMessage extends IELTAppMessage {

}
