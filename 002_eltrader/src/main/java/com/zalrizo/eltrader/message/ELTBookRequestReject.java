/*
 * Adds no members of its own; all of its behaviour comes from ELTMiscReportMessage.
 */
package com.zalrizo.eltrader.message;

public class ELTBookRequestReject extends ELTMiscReportMessage {

}
