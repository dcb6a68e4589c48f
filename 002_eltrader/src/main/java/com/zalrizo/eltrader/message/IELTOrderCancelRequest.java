package com.zalrizo.eltrader.message;

/**
 * Defines Order Cancel Request message.
 */
public interface IELTOrderCancelRequest extends IELTTradeRequestMessage {

}
