package com.zalrizo.eltrader.message;

/**
 * Represents MessageCracker free messages.
 */
public class ELTNews extends ELTAppMessage {
    // TODO: Implement
}
