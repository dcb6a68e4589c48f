package com.zalrizo.eltrader.message;

/**
 * Defines Order Cancel Replace Request message.
 */
public interface IELTOrderCancelReplaceRequest extends IELTTradeRequestMessage {

}
