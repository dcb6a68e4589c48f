package com.zalrizo.eltrader.message;

/**
 * Defines Order Single message.
 */
public interface IELTOrderSingle extends IELTTradeRequestMessage {

}
