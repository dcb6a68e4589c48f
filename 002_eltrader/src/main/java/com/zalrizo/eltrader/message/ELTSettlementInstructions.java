package com.zalrizo.eltrader.message;

/**
 * Represents MessageCracker free messages.
 */
public class ELTSettlementInstructions extends ELTAppMessage {
    // TODO: Implement
}
