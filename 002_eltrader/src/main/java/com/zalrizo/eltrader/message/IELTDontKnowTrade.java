package com.zalrizo.eltrader.message;

/**
 * Represents MessageCracker free messages.
 *
 */
public interface IELTDontKnowTrade extends IELTMiscReportMessage {
    // TODO: Implement
}
