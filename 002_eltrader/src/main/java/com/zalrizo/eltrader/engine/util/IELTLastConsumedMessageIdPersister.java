package com.zalrizo.eltrader.engine.util;

import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.PersistentStorageException;

/**
 * Defines a set of operations for obtaining last consumed from different counter-parties messages
 * with the ability of persisting the id of message last consumed from one of
 * counter-party.
 *
 */
public interface IELTLastConsumedMessageIdPersister {
    /**
     * Value that indicates that there is no info about message processed previously.
     */
    public static final int UNSPECIFIED_MESSAGE_ID = Integer.MIN_VALUE;

    /**
     * Must be called before any other operation. It can fail because of a bad configuration or a
     * storage error.
     */
    void initialize(String configuration) throws BadConfigInfoException, PersistentStorageException;

    /**
     * Perform clean up of a component.
     */
    void uninitialize();

    /**
     * Updates information about last consumed message from {@link ELTMessage#getFromCounterPartyId()}
     * of the provided message.
     * @param message the message that has been consumed and has to be persisted
     * @throws PersistentStorageException in case of persistence failure
     * @return the persisted message
     */
    ELTMessage persistConsumedMessageId(ELTMessage message) throws PersistentStorageException;

    /**
     * Obtains the id of last consumed message of any admin type from message's {@link ELTMessage#getFromCounterPartyId()}.
     * @param fromCounterPartyId
     * @return the id of corresponding message or {@link #UNSPECIFIED_MESSAGE_ID} if no such message found
     * @throws PersistentStorageException in case of persistence failure
     */
    int getLastConsumedAdminMessageFromCounterPartyId(final ELTConnectionName fromCounterPartyId) throws PersistentStorageException;
    /**
     * Obtains the id of last consumed message of any admin type from message's {@link ELTMessage#getToCounterPartyId()}.
     * @param toCounterPartyId
     * @return the id of corresponding message or {@link #UNSPECIFIED_MESSAGE_ID} if no such message found
     * @throws PersistentStorageException in case of persistence failure
     */
    int getLastConsumedAdminMessageToCounterPartyId(final ELTConnectionName toCounterPartyId) throws PersistentStorageException;
    /**
     * Obtains the id of last consumed message of any app type from message's {@link ELTMessage#getFromCounterPartyId()}.
     * @param fromCounterPartyId
     * @return the id of corresponding message or {@link #UNSPECIFIED_MESSAGE_ID} if no such message found
     * @throws PersistentStorageException in case of persistence failure
     */
    int getLastConsumedAppMessageFromCounterPartyId(final ELTConnectionName fromCounterPartyId) throws PersistentStorageException;
    /**
     * Obtains the id of last consumed message of any app type from message's {@link ELTMessage#getToCounterPartyId()}.
     * @param toCounterPartyId
     * @return the id of corresponding message or {@link #UNSPECIFIED_MESSAGE_ID} if no such message found
     * @throws PersistentStorageException in case of persistence failure
     */
    int getLastConsumedAppMessageToCounterPartyId(final ELTConnectionName toCounterPartyId) throws PersistentStorageException;

    /**
     * Obtains last consumed resent message id.
     *
     * @param counterPartyId
     * @return the id of corresponding message or {@link #UNSPECIFIED_MESSAGE_ID} if no such message found
     * @throws PersistentStorageException in case of persistence failure
     */
    int getLastConsumedResentMessageId(ELTConnectionName counterPartyId) throws PersistentStorageException;

}
