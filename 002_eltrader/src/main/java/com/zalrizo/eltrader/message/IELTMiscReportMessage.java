package com.zalrizo.eltrader.message;

/**
 * Represents MessageCracker free messages.
 *
 */
public interface IELTMiscReportMessage extends IELTReportMessage {
    // TODO: Implement
}
