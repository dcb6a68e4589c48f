package com.zalrizo.eltrader.message;

/**
 * Represents MessageCracker free messages.
 */
public interface IELTAppMessage extends IELTMessage {
    // TODO: Implement
}
