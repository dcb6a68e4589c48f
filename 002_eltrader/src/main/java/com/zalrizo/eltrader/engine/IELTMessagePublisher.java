package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.message.ELTMessage;

/**
 * Publisher interface for posted messages
 */
public interface IELTMessagePublisher {

    /**
     * Posts message to subscribers for further processing.
     *
     * @param msg message to be posted
     * @param isAdmin true if message is of admin type
     */
    void publish(ELTMessage msg, boolean isAdmin);

}
