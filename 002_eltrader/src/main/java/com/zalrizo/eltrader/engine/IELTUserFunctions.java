package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.message.ELTMessage;

/**
 * Hooks that let users supply their own message summary and sender id, set on the protocol through
 * setUserFunctions.
 */
public interface IELTUserFunctions {

    String messageSummary(ELTMessage message);

    /**
     * @param msg msg to get sender id from
     * @return sender id of the message
     */
    String getSenderId(ELTMessage msg);
}
