package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.message.ELTMessage;

/**
 * Decides, from a message, whether a connection is accepted; the result code says how.
 */
public interface IELTConnectionAuthenticator
{
    /**
     * Authenticates specified message and returns authentication result code.
     *
     * @param msg  message to authenticate.
     * @return authentication result code.
     */
    ELTConnectionAuthenticationResult authenticate(ELTMessage msg);
}
