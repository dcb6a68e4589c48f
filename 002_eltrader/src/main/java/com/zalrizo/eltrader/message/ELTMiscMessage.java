package com.zalrizo.eltrader.message;

/**
 * Represents MessageCracker free messages.
 *
 */
public class ELTMiscMessage extends ELTAppMessage {
}
