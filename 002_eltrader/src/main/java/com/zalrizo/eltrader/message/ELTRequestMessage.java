/*
 * Abstract application message base shared by request message types.
 */
package com.zalrizo.eltrader.message;

public abstract class ELTRequestMessage extends ELTAppMessage implements IELTRequestMessage {
}
