package com.zalrizo.eltrader.message;

/**
 * Represents MessageCracker free messages.
 */
public class ELTNewOrderMultileg extends ELTTradeRequestMessage implements IELTNewOrderMultileg {
    // TODO: Implement
}
