package com.zalrizo.eltrader.message;

/**
 * ELTEmail implements
 *
 * <a href=http://www.fixprotocol.org>FIX</a> Email.
 *
 */
public class ELTEmail extends ELTAppMessage {
}
