/*
 * Abstract request base shared by trade request message types.
 */
package com.zalrizo.eltrader.message;

public abstract class ELTTradeRequestMessage extends ELTRequestMessage implements
        IELTTradeRequestMessage {
    // TODO: Implement
}
