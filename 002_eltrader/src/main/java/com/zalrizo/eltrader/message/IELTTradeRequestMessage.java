package com.zalrizo.eltrader.message;

/**
 * The general contract for all request messages related to the trades. 
 */
public interface IELTTradeRequestMessage extends IELTRequestMessage {

}
