package com.zalrizo.eltrader.message;

/**
 * The general contract for all request messages. 
 */
public interface IELTRequestMessage extends IELTAppMessage {

}
