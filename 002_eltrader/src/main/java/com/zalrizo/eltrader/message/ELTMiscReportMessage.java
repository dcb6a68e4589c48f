/*
 * Report message subtype that adds no members of its own.
 */
package com.zalrizo.eltrader.message;

public class ELTMiscReportMessage extends ELTReportMessage implements IELTMiscReportMessage {
}
