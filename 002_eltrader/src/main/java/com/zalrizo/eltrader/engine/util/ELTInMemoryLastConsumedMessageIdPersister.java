/*
 * Keeps the last consumed message ids for each connection in a map held only by this object, so
 * nothing is kept beyond its lifetime. Each connection name maps to a five-slot int array, with
 * one slot for each kind of id: application or admin messages, to or from the counterparty, and
 * resent messages. The protected persist methods write a slot through setLastConsumedId and the
 * public get methods read one through getLastConsumedId. Both helpers are synchronized on the
 * instance, so reads and writes of the shared map never overlap.
 */
package com.zalrizo.eltrader.engine.util;

import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.util.PersistentStorageException;

import java.util.Arrays;
import java.util.HashMap;

/**
 * An simple in-memory implementation of {@link ELTAbstractLastConsumedMessageIdPersister}.
 * 
 */
public class ELTInMemoryLastConsumedMessageIdPersister extends ELTAbstractLastConsumedMessageIdPersister {

	// Slot indices in the per-connection id array
	private final static int APP_FROM_COUNTERPARTY_INDEX   = 0x0;
	private final static int APP_TO_COUNTERPARTY_INDEX     = 0x1;
	private final static int ADMIN_FROM_COUNTERPARTY_INDEX = 0x2;
	private final static int ADMIN_TO_COUNTERPARTY_INDEX   = 0x3;
	private final static int RESENT_MESSAGE_INDEX          = 0x4;
	/**
	 * Must be greater than the highest slot index (0x4), or writing that slot would throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private final static int SLOT_COUNT = 5;
	
	/**
	 * Keyed by the plain name string: setters receive a String, while getters unwrap
	 * ELTConnectionName through getName(), so both sides must produce the same text to meet.
	 */
	private final HashMap<String, int[]> lastConsumedIdsByConnection = new HashMap<String, int[]>();
	
	/**
	 * Needs no configuration; the map simply starts empty.
	 */
	public void initialize(String configURL) {
		// Do nothing.
	}

	public int getLastConsumedAdminMessageFromCounterPartyId(ELTConnectionName connectionName) {
		return getLastConsumedId(connectionName, ADMIN_FROM_COUNTERPARTY_INDEX);
	}

	public int getLastConsumedAdminMessageToCounterPartyId(ELTConnectionName connectionName) {
		return getLastConsumedId(connectionName, ADMIN_TO_COUNTERPARTY_INDEX);
	}

	public int getLastConsumedAppMessageFromCounterPartyId(ELTConnectionName connectionName) {
		return getLastConsumedId(connectionName, APP_FROM_COUNTERPARTY_INDEX);
	}

	public int getLastConsumedAppMessageToCounterPartyId(ELTConnectionName connectionName) {
		return getLastConsumedId(connectionName, APP_TO_COUNTERPARTY_INDEX);
	}
	
	public int getLastConsumedResentMessageId(ELTConnectionName connectionName) {
		return getLastConsumedId(connectionName, RESENT_MESSAGE_INDEX);
	}

	protected void persistAdminMessageFromCounterPartyId(String connectionName,	int messageID) throws PersistentStorageException {
		setLastConsumedId(connectionName, ADMIN_FROM_COUNTERPARTY_INDEX, messageID);
	}

	protected void persistAdminMessageToCounterPartyId(String connectionName, int messageID) throws PersistentStorageException {
		setLastConsumedId(connectionName, ADMIN_TO_COUNTERPARTY_INDEX, messageID);
	}

	protected void persistAppMessageFromCounterPartyId(String connectionName, int messageID) throws PersistentStorageException {
		setLastConsumedId(connectionName, APP_FROM_COUNTERPARTY_INDEX, messageID);
	}

	protected void persistAppMessageToCounterPartyId(String connectionName, int messageID) throws PersistentStorageException {
		setLastConsumedId(connectionName, APP_TO_COUNTERPARTY_INDEX, messageID);
	}
	
	protected void persistResentMessageId(String connectionName, int id) throws PersistentStorageException {
		setLastConsumedId(connectionName, RESENT_MESSAGE_INDEX, id);
	}	

	private final synchronized int getLastConsumedId(ELTConnectionName connectionName, int slot) {
		String normalizedConnectionName = connectionName == null ? null : connectionName.getName();
		
		// A null wrapper, a null name and an empty name are all rejected alike, matching the check
		// in setLastConsumedId.
		if (normalizedConnectionName == null || normalizedConnectionName.isEmpty()) {
			throw new IllegalArgumentException("ConnectionName cannot be empty.");
		}
		
		int[] lastConsumedIds = lastConsumedIdsByConnection.get(normalizedConnectionName);
		
		if (lastConsumedIds == null) {
			// Integer.MIN_VALUE means no id has been recorded yet; slots never written for a known
			// connection read the same value.
			return Integer.MIN_VALUE;
		}
		
		int result = lastConsumedIds[slot];
		
		return result;
	}
	
	private final synchronized void setLastConsumedId(String connectionName, int slot, int value) {		
		if (connectionName == null || connectionName.isEmpty()) {
			throw new IllegalArgumentException("ConnectionName cannot be empty.");
		}		
		
		int[] lastConsumedIds = lastConsumedIdsByConnection.get(connectionName);
		
		if (lastConsumedIds == null) {
			// Created lazily on the first write. For example,
			// persistAppMessageToCounterPartyId("A", 7) on an unknown "A" leaves [MIN, 7, MIN,
			// MIN, MIN].
			lastConsumedIds = new int[SLOT_COUNT];
			
			Arrays.fill(lastConsumedIds, Integer.MIN_VALUE);
			
			lastConsumedIdsByConnection.put(connectionName, lastConsumedIds);
		}
		
		lastConsumedIds[slot] = value;
	}
}
