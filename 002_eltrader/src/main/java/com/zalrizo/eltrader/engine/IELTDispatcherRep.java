/*
 * Declares the protocol-level work behind a connection: sending and receiving messages, logon and
 * logout, reset and ping, a timer callback, sequence-number upkeep, gap filling, and encryption
 * and decryption of messages. Most calls that can change the connection state take an
 * `IELTConnectionStatePublisher`, so the implementer has a place to report those changes. The
 * remaining calls are getters and paired set and query flags about the last received message.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.message.ELTBadCRCException;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.util.AccessibleByteArrayOutputStream;
import com.zalrizo.util.BadInputStreamException;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.crypt.CryptException;

import java.io.IOException;
import java.net.SocketException;

public interface IELTDispatcherRep {

	/**
	 * `send` returns an int and takes both a message publisher and a state publisher. `receive` is
	 * given the current connection state along with the incoming message.
	 */
	public int send(
		ELTMessage message, IELTMessagePublisher messagePublisher, IELTConnectionStatePublisher statePublisher)
			throws SocketException, PersistentStorageException;
	public void receive(
		ELTMessage message, ELTConnectionState connectionState, IELTConnectionStatePublisher statePublisher)
			throws SocketException, PersistentStorageException;
	public void logon(IELTConnectionStatePublisher statePublisher)
		throws SocketException, PersistentStorageException;
	/**
	 * This second logon form also supplies authentication data as an `ELTFieldGroup`.
	 */
	public void logon(ELTFieldGroup authenticationData, IELTConnectionStatePublisher statePublisher)
		throws SocketException, PersistentStorageException;
	public void logout(String logoutReason, boolean forceReadMessages, IELTConnectionStatePublisher statePublisher)
		throws SocketException, PersistentStorageException;
	public void resetConnection(IELTConnectionStatePublisher statePublisher);
	public boolean pingConnection(int testRequestReceiveTimeout, IELTConnectionStatePublisher statePublisher);
	public void timerHandler(IELTConnectionStatePublisher statePublisher);
	/**
	 * Only the outgoing setter takes a state publisher; `setIncomingSeqNumber` below does not.
	 */
	public void setOutgoingSeqNumber(int seqNumber, IELTConnectionStatePublisher statePublisher);
	public void setIncomingSeqNumber(int seqNumber);
	public int getIncomingSeqNumber();
	public int getOutgoingSeqNumber();
	/**
	 * The gap is given as a begin and end sequence number, and the state publisher is passed
	 * along.
	 */
	public void fillMessageGap(
		int fillBeginSeqNumber, int fillEndSeqNumber, IELTConnectionStatePublisher statePublisher);
	public String getProtocolVersion();
	public String getWireProtocolVersion();
	public int getEncryptionMethod();
	public ELTMessage encryptMessage(ELTMessage message) throws IOException, CryptException;
	/**
	 * Decryption also receives the raw incoming bytes. It can reject them with
	 * `BadInputStreamException` or `ELTBadCRCException`, besides I/O and crypto failures.
	 */
	public ELTMessage decryptMessage(ELTMessage message, AccessibleByteArrayOutputStream incBytes)
		throws BadInputStreamException, ELTBadCRCException, IOException, CryptException;
	/**
	 * Each set and query pair here records one flag about the most recently received message.
	 */
	public void setLastReceivedHadIncorrectProtocolVersion(boolean incorrectVersion);
	public boolean lastReceivedHadIncorrectProtocolVersion();
	public void setLastReceivedMessageWasInvalid(boolean wasInvalid);
	public boolean lastReceivedMessageWasInvalid();
	/**
	 * Validation sees the parsed message together with the slice of `buffer` bounded by
	 * `fromIndex` and `toIndex`.
	 */
	public boolean validateReceivedMessage(
		ELTMessage message, byte[] buffer, int fromIndex, int toIndex);
	public void activate();
	public void deactivate();
	public boolean isMessageOutOfSequence(ELTMessage message);
	public int getHeartbeatInterval();
}
