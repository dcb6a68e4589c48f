/*
 * Application message type declaring nothing; all its behaviour comes from ELTAppMessage.
 */
package com.zalrizo.eltrader.message;

public class ELTListStatusRequest extends ELTAppMessage {
}
