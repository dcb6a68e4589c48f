package com.zalrizo.eltrader.message;

/**
 * Defines Order Status Request message.
 */
public interface IELTOrderStatusRequest extends IELTTradeRequestMessage {

}
