/*
 * Records the ids of consumed engine messages by id type and restores them into a guaranteed
 * message listener. persistConsumedMessageId classifies each message's connection id through
 * ELTConnectionMessageIdType and passes the connection name and id to one of five abstract persist
 * methods that subclasses implement for storage. configureGuaranteedMessageListener reads five
 * last-consumed ids from a persister and copies every id not equal to Integer.MIN_VALUE onto the
 * listener. uninitialize does nothing by default.
 */
package com.zalrizo.eltrader.engine.util;

import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTGuaranteedEngineMessageListener;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.util.PersistentStorageException;

/**
 * The five getLastConsumed... reads used by the instance configureGuaranteedMessageListener are
 * not implemented here, so a concrete subclass must supply them along with the five persist
 * methods.
 */
public abstract class ELTAbstractLastConsumedMessageIdPersister implements IELTLastConsumedMessageIdPersister {

	/**
	 * No resources are held here, so the default has nothing to release.
	 */
	@Override
	public void uninitialize() {}

	@Override
	public ELTMessage persistConsumedMessageId(ELTMessage anELTEngineMessage_) throws PersistentStorageException {
		// A null message persists nothing, and null is returned.
		if (null != anELTEngineMessage_) {
			int counterPartyMessageId = anELTEngineMessage_.connectionMsgId();
			// The id type is derived from the id value alone; an id matching none of the five
			// types checked below is not persisted anywhere.
			ELTConnectionMessageIdType messageType = ELTConnectionMessageIdType.getMessageIdType(counterPartyMessageId);
			if (ELTConnectionMessageIdType.ADMIN_FROM_COUNTERPARTY == messageType) {
				persistAdminMessageFromCounterPartyId(anELTEngineMessage_.connectionName(), counterPartyMessageId);
			} else if (ELTConnectionMessageIdType.ADMIN_TO_COUNTERPARTY == messageType) {
				persistAdminMessageToCounterPartyId(anELTEngineMessage_.connectionName(), counterPartyMessageId);
			} else if (ELTConnectionMessageIdType.APP_FROM_COUNTERPARTY == messageType) {
				persistAppMessageFromCounterPartyId(anELTEngineMessage_.connectionName(), counterPartyMessageId);
			} else if (ELTConnectionMessageIdType.APP_TO_COUNTERPARTY == messageType) {
				persistAppMessageToCounterPartyId(anELTEngineMessage_.connectionName(), counterPartyMessageId);
			} else if (ELTConnectionMessageIdType.RESENT == messageType) {
				persistResentMessageId(anELTEngineMessage_.connectionName(), counterPartyMessageId);
			} 
		}
		// The same message object is returned unchanged, whether or not anything was persisted.
		return anELTEngineMessage_;
	}

	public final ELTGuaranteedEngineMessageListener configureGuaranteedMessageListener(
			ELTConnectionName connectionName,
			ELTGuaranteedEngineMessageListener listener)
			throws PersistentStorageException {
		// Uses this object as the source of the stored ids.
		return configureGuaranteedMessageListener(connectionName, listener, this);
	}

	/**
	 * Sets the last consumed ids known to the persister on the listener;
	 * ids equal to Integer.MIN_VALUE are skipped.
	 */
	public static final ELTGuaranteedEngineMessageListener configureGuaranteedMessageListener(
			ELTConnectionName connectionName,
			ELTGuaranteedEngineMessageListener listener, 
			IELTLastConsumedMessageIdPersister persister) throws PersistentStorageException {
		// Integer.MIN_VALUE means nothing stored: if admin-from returns 42 the listener is set to
		// 42, while a MIN_VALUE result leaves the listener's own value for that type untouched.
		int value = persister.getLastConsumedAdminMessageFromCounterPartyId(connectionName);
		if (value != Integer.MIN_VALUE) {
			listener.setLastConsumedAdminMessageFromCounterPartyId(
					connectionName,
					value);
		}
		value = persister.getLastConsumedAdminMessageToCounterPartyId(connectionName);
		if (value != Integer.MIN_VALUE) {
			listener.setLastConsumedAdminMessageToCounterPartyId(
					connectionName,
					value);
		}
		
		value = persister.getLastConsumedAppMessageFromCounterPartyId(connectionName);
		if (value != Integer.MIN_VALUE) {
			listener.setLastConsumedAppMessageFromCounterPartyId(
					connectionName,
					value);
		}
		value = persister.getLastConsumedAppMessageToCounterPartyId(connectionName);
		if (value != Integer.MIN_VALUE) {
			listener.setLastConsumedAppMessageToCounterPartyId(
					connectionName,
					value);
		}
		
		// The five reads run in a fixed order, and a PersistentStorageException from any one stops
		// the rest, leaving the earlier ids already set.
		value = persister.getLastConsumedResentMessageId(connectionName);
		if (value != Integer.MIN_VALUE) {
			listener.setLastConsumedResentMessageId(
					connectionName,
					value);
		}
		// The listener passed in is returned so callers can chain the call.
		return listener;
	}

	/*
	 * The protected methods.
	 */
	
	protected abstract void persistAdminMessageFromCounterPartyId(
			String connectionName,
			int id) throws PersistentStorageException;

	/**
	 * Each persist method gets the connection name as returned by the message's connectionName()
	 * and the raw id; any exception propagates out of persistConsumedMessageId.
	 */
	protected abstract void persistAdminMessageToCounterPartyId(
			String connectionName,
			int id) throws PersistentStorageException;

	protected abstract void persistAppMessageFromCounterPartyId(
			String connectionName,
			int id) throws PersistentStorageException;

	protected abstract void persistAppMessageToCounterPartyId(
			String connectionName,
			int id) throws PersistentStorageException;

	protected abstract void persistResentMessageId(
			String connectionName,
			int id) throws PersistentStorageException;

}
