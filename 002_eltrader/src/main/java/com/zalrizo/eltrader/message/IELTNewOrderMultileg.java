package com.zalrizo.eltrader.message;

/**
 * Represents MessageCracker free messages.
 */
public interface IELTNewOrderMultileg extends IELTTradeRequestMessage {
    // TODO: Implement
}
