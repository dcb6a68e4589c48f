/*
 * Abstract application message base shared by report message types.
 */
package com.zalrizo.eltrader.message;

public abstract class ELTReportMessage extends ELTAppMessage implements IELTReportMessage {
}
