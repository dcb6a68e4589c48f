package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.message.ELTInvalidMessageException;
import com.zalrizo.util.PersistentStorageException;

/**
 * Takes a plain Object, so the message type is checked only at run time. A bad format shows up as
 * ELTInvalidMessageException, not as a compile error.
 */
public interface IELTMessageSender {

    /**
     * Converts message (if necessary) & forwards to the connection socket for transmission
     *
     * @param message to be sent
     * @return transaction id assigned to the message
     * @throws ELTConnectionUnknownException if unknown connection name is passed
     * @throws ELTNotConnectedException if application or connection is not connected
     * @throws ELTInvalidMessageException if message format is invalid
     * @throws PersistentStorageException if message storage fails to persist
     */
    int sendMessage(Object message) throws ELTConnectionUnknownException, ELTNotConnectedException, ELTInvalidMessageException, PersistentStorageException;

}
