/*
 * Declares the remote calls a client makes over RMI to an ELTrader engine: reading and setting
 * connection properties, sending or internally posting messages one at a time or in batches,
 * opening and closing connections, pulling stored messages and log rows back, changing the message
 * log, and switching per-connection states such as hold, standby, maintenance and mute. Most calls
 * take a UserTicket for the caller and an ELTRmiConnectionName for the target connection. Batches
 * and bulk results travel inside a CompressedObjectHolder. A sent message comes back as a
 * SendMessageReply, and its updateMessage copies those values into the caller's own message. Every
 * method declares RemoteException because the interface extends Remote.
 */
package com.zalrizo.eltrader.engine.rmi;

import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTConnectionState;
import com.zalrizo.eltrader.engine.ELTConnectionUnavailableException;
import com.zalrizo.eltrader.engine.ELTConnectionUnknownException;
import com.zalrizo.eltrader.engine.ELTNotConnectedException;
import com.zalrizo.eltrader.engine.ELTSendMessagesException;
import com.zalrizo.eltrader.engine.IELTEngine;
import com.zalrizo.eltrader.message.ELTInvalidLogonException;
import com.zalrizo.eltrader.message.ELTInvalidMessageException;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.filter.IELTMessageFilter;
import com.zalrizo.util.CompressedObjectHolder;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.UserTicket;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;

/**
 * ELTrader RMI-based transport engine interface.
 */
public interface IELTRmiEngine extends Remote
{

	/// Information retrieval interface
	String getComponentType() throws RemoteException;
	/**
	 * These two component queries and getMessages are the only calls here that take no UserTicket.
	 */
	String getComponentName() throws RemoteException;

	/// Component configuration interface
	void setComponentProperties(UserTicket userTicket, String properties) throws RemoteException;

	/// Engine configuration interface
	String getDefaultConnectionProperties(UserTicket userTicket, String protocol) throws RemoteException;
	/**
	 * Returns the properties of one connection as a single string; setConnectionProperties takes
	 * the same string form back.
	 */
	String getConnectionProperties(UserTicket userTicket, ELTRmiConnectionName name) throws RemoteException;
	/**
	 * Array form of getConnectionProperties, so several connections can be read in one remote
	 * round trip.
	 */
	String[] getMultipleConnectionProperties(UserTicket userTicket, ELTRmiConnectionName[] names) throws RemoteException;
	void setConnectionProperties(UserTicket userTicket, ELTRmiConnectionName name, String properties) throws RemoteException;

	/// Message send
	final class SendMessageReply implements Serializable
	{

		/**
		 * A fixed serialVersionUID keeps the serialized reply readable on both sides of the RMI
		 * link; if the two sides hold different values, Java serialization rejects the reply.
		 */
		private static final long serialVersionUID = -2685681822185265911L;

		/**
		 * Package-private, so only code in this package builds replies. It copies six field values
		 * out of message into primitives and a string. Each getFieldValue result is used with no
		 * check, so message must already carry all six fields.
		 */
		SendMessageReply(ELTMessage message)
		{
			globalMsgId_ = message.getFieldValue(16581).stringValue();
			uniformMessageId_ = message.getFieldValue(16589).intValue();
			messageId_ = message.getFieldValue(16580).intValue();
			// Both timestamps are kept as a long count of nanoseconds since the epoch, so the
			// reply carries plain numbers rather than field objects.
			timestamp_ = message .getFieldValue(16577).getNanosSinceEpoch();
			sendingTime_ = message.getFieldValue(52).getNanosSinceEpoch();
			msgSeqNum_ = message.getFieldValue(34).intValue();
		}

		/**
		 * Writes the stored values back into message in the same order the constructor read them.
		 * It also sets field 16576 to connectionName.getName(), which the constructor never reads,
		 * so the caller supplies the connection name.
		 */
		void updateMessage(ELTMessage message, ELTConnectionName connectionName)
		{
			message.setFieldValue(16581, globalMsgId_);
			message.setFieldValue(16589, uniformMessageId_);
			message.setFieldValue(16580, messageId_);
			message.setFieldValue(16576, connectionName.getName());
			// Fields 16577 and 52 are changed in place through the field object that getFieldValue
			// returns, so the target message must already hold them. The other fields go through
			// setFieldValue.
			message.getFieldValue(16577).setNanosSinceEpoch(timestamp_);
			message.getFieldValue(52).setNanosSinceEpoch(sendingTime_);
			message.setFieldValue(34, msgSeqNum_);
		}

		/**
		 * Final package-private fields, assigned once in the constructor; updateMessage only reads
		 * them.
		 */
		final String globalMsgId_;
		final int uniformMessageId_, messageId_, msgSeqNum_;
		final long timestamp_, sendingTime_;
	}
	/**
	 * The caller gets a SendMessageReply rather than the message, and applies it with
	 * updateMessage. Besides the connection errors, a missing connection link, an invalid message
	 * or a storage failure surfaces as its own checked exception.
	 */
	SendMessageReply sendMessage(
		UserTicket userTicket,
		ELTRmiConnectionName name,
		ELTMessage message)
		throws ELTConnectionUnknownException,
			ELTNotConnectedException,
			ELTInvalidMessageException,
			PersistentStorageException,
			RemoteException;
	/**
	 * Batch form of sendMessage with the messages packed in a CompressedObjectHolder. A failure is
	 * reported through ELTSendMessagesException instead of the separate not-connected,
	 * invalid-message and storage exceptions of the single call.
	 */
	SendMessageReply[] sendMultipleMessages(
		UserTicket userTicket,
		ELTRmiConnectionName name,
		CompressedObjectHolder messages)
		throws ELTConnectionUnknownException, ELTSendMessagesException, RemoteException;
	/** @return Array of ELTEngine.ISendingEngineUpdateRequest ids with its modified*/
	int[] sendMultipleEngineRequests(
		UserTicket userTicket,
		CompressedObjectHolder requests)
		throws ELTConnectionUnknownException, ELTSendMessagesException, RemoteException;

	/// Message send internal
	SendMessageReply postInternalMessage(
		UserTicket userTicket,
		ELTRmiConnectionName name,
		ELTMessage message)
		throws ELTConnectionUnknownException,
			ELTInvalidMessageException,
			PersistentStorageException,
			RemoteException;
	/**
	 * Batch form of postInternalMessage. Like the single internal call, its throws list has no
	 * ELTNotConnectedException, unlike the send calls.
	 */
	SendMessageReply[] postMultipleInternalMessages(
		UserTicket userTicket,
		ELTRmiConnectionName name,
		CompressedObjectHolder messages)
		throws ELTConnectionUnknownException, ELTSendMessagesException, RemoteException;
	/** @return Array of ELTEngine.ISendingEngineUpdateRequest with its modified*/
	int[] postMultipleInternalEngineRequests(
		UserTicket userTicket,
		CompressedObjectHolder requests)
		throws ELTConnectionUnknownException, ELTSendMessagesException, RemoteException;

	/// Connection management interface
	void connect(
		UserTicket userTicket,
		ELTRmiConnectionName name,
		Configurator<String, String> properties)
		throws ELTConnectionUnknownException, ELTInvalidLogonException, RemoteException;
	/**
	 * Overload of the Configurator form. Java picks between the two by the static type of the
	 * third argument, so a Configurator passed through an Object-typed variable lands here.
	 */
	void connect(UserTicket userTicket, ELTRmiConnectionName name, Object parameters)
		throws ELTConnectionUnknownException, ELTInvalidLogonException, RemoteException;
	/**
	 * Unlike forceDisconnect, this takes a text argument that goes to the engine with the request.
	 */
	void disconnect(UserTicket userTicket, ELTRmiConnectionName name, String text)
		throws ELTConnectionUnknownException, RemoteException;
	void forceDisconnect(UserTicket userTicket, ELTRmiConnectionName name)
		throws ELTConnectionUnknownException, RemoteException;
	/**
	 * The only connection-management call besides sendAdminMessage and resendMessages that
	 * declares ELTNotConnectedException.
	 */
	void resetConnection(UserTicket userTicket, ELTRmiConnectionName name)
		throws ELTConnectionUnknownException, ELTNotConnectedException, RemoteException;
	/**
	 * Declares no not-connected exception; the result is returned as a boolean, with the timeout
	 * passed straight to the engine.
	 */
	boolean pingConnection(UserTicket userTicket, ELTRmiConnectionName name, int timeout)
		throws ELTConnectionUnknownException, RemoteException;
	boolean isConnected(UserTicket userTicket, ELTRmiConnectionName name)
		throws ELTConnectionUnknownException, RemoteException;
	/**
	 * Declares the same four checked exceptions as sendMessage but returns an int instead of a
	 * SendMessageReply.
	 */
	int sendAdminMessage(UserTicket userTicket, ELTRmiConnectionName name, ELTMessage message)
		throws
			ELTConnectionUnknownException,
			ELTNotConnectedException,
			ELTInvalidMessageException,
			PersistentStorageException,
			RemoteException;
	/**
	 * Selects messages by a date window plus a filter string and returns an int count rather than
	 * the messages.
	 */
	int resendMessages(
		UserTicket userTicket,
		ELTRmiConnectionName name,
		Date dateFrom,
		Date dateTo,
		String filter)
		throws
			ELTConnectionUnknownException,
			ELTNotConnectedException,
			PersistentStorageException,
			RemoteException;

	/// Message retrieval interface
	CompressedObjectHolder retrieveMessages(
		UserTicket userTicket,
		ELTRmiConnectionName name,
		Date dateFrom,
		Date dateTo,
		String filter,
		boolean forApplication,
		int compressionThreshold)
		throws ELTConnectionUnknownException, PersistentStorageException, RemoteException;

	/**
	 * Each retrieve call returns its result compressed. compressionThreshold is the size in bytes
	 * above which the CompressedObjectHolder zips the result.
	 */
	CompressedObjectHolder retrieveMessagesByDateRange(
		UserTicket userTicket,
		ELTRmiConnectionName name,
		int direction,
		Date dateFrom,
		Date dateTo,
		String filter,
		boolean forApplication,
		int compressionThreshold)
		throws ELTConnectionUnknownException, PersistentStorageException, RemoteException;

	/**
	 * Same as retrieveMessagesByDateRange, but the messages are bounded by message ids instead of
	 * dates.
	 */
	CompressedObjectHolder retrieveMessagesByIdRange(
		UserTicket userTicket,
		ELTRmiConnectionName name,
		int direction,
		int fromMessageId,
		int toMessageId,
		String filter,
		boolean forApplication,
		int compressionThreshold)
		throws ELTConnectionUnknownException, PersistentStorageException, RemoteException;

	/**
	 * Takes two separate filter strings: dbFilter, given before filter, and the usual filter used
	 * by the other retrieve calls.
	 */
	CompressedObjectHolder retrieveMessagesByIdRangeWithDbFilter(
		UserTicket userTicket,
		ELTRmiConnectionName name,
		int direction,
		int fromMessageId,
		int toMessageId,
		String dbFilter,
		String filter,
		boolean forApplication,
		int compressionThreshold)
		throws ELTConnectionUnknownException, PersistentStorageException, RemoteException;

	/**
	 * Selects by an explicit array of message ids instead of a range.
	 */
	CompressedObjectHolder retrieveMessagesByIdSet(
		UserTicket userTicket,
		ELTRmiConnectionName name,
		int direction,
		int[] messageIds,
		String filter,
		boolean forApplication,
		int compressionThreshold)
		throws ELTConnectionUnknownException, PersistentStorageException, RemoteException;

	/**
	 * Overload of retrieveMessages with no date window; the rows come from direction and dbFilter
	 * instead.
	 */
	CompressedObjectHolder retrieveMessages(
		UserTicket userTicket,
		ELTRmiConnectionName name,
		int direction,
		String dbFilter,
		String filter,
		boolean forApplication,
		int compressionThreshold)
		throws ELTConnectionUnknownException, PersistentStorageException, RemoteException;

	/**
	 * fieldIds are the ids of the fields that link the messages, values the field values to start
	 * the chains from.
	 */
	CompressedObjectHolder retrieveMessageChain(
		UserTicket userTicket,
		ELTRmiConnectionName name,
		int[] fieldIds,
		String[] values,
		String filter,
		boolean forApplication,
		int compressionThreshold)
		throws ELTConnectionUnknownException, PersistentStorageException, RemoteException;

	/**
	 * Unlike the other retrieve calls, it takes no direction or forApplication flag and uses an
	 * explicit message filter.
	 */
	CompressedObjectHolder retrieveMessagesForResend(
		UserTicket userTicket,
		ELTRmiConnectionName name,
		int fromMessageId,
		int toMessageId,
		String explicitMessageFilter,
		int compressionThreshold)
		throws ELTConnectionUnknownException, PersistentStorageException, RemoteException;

	/**
	 * The select, where and order expressions are passed as strings that shape the log query, and
	 * the result comes back compressed like the other retrieve calls.
	 */
	CompressedObjectHolder retrieveMessageLogData(
		UserTicket userTicket,
		ELTRmiConnectionName name,
		int direction,
		String selectExpr,
		String whereExpr,
		String orderExpr,
		int compressionThreshold)
		throws ELTConnectionUnknownException, PersistentStorageException, RemoteException;

	/**
	 * Arbitrary access to persistent storage
	 * @param settings RetrievingSettings
	 * @param compressionThreshold size in bytes above which the result is zipped
	 * @return Collection<ELTMessage>
	 */
	CompressedObjectHolder<Collection<ELTMessage>> getMessages(IELTEngine.RetrievingSettings settings, int compressionThreshold) throws ELTConnectionUnknownException, PersistentStorageException, RemoteException;

	/// Message storage call-back interface
	int updateMessageLogData(
		UserTicket userTicket,
		ELTRmiConnectionName name,
		int direction,
		String setClause,
		String whereClause)
		throws ELTConnectionUnknownException, PersistentStorageException, RemoteException;
	/**
	 * The rows to insert arrive in a CompressedObjectHolder, and the int result is returned to the
	 * caller.
	 */
	int insertMessageLogData(
		UserTicket userTicket,
		ELTRmiConnectionName name,
		CompressedObjectHolder data)
		throws ELTConnectionUnknownException, PersistentStorageException, RemoteException;
	/**
	 * Deletes log rows for one direction chosen by whereClause; pairs with updateMessageLogData,
	 * which takes a set clause as well.
	 */
	int deleteMessageLogData(
		UserTicket userTicket,
		ELTRmiConnectionName name,
		int direction,
		String whereClause)
		throws ELTConnectionUnknownException, PersistentStorageException, RemoteException;

	/// Message Id's for incoming
	int[] getMessageIds(
		UserTicket userTicket,
		ELTRmiConnectionName name,
		int msgSeqNum,
		boolean isOutgoing)
		throws ELTConnectionUnknownException, PersistentStorageException, RemoteException;
	/**
	 * The messageIdBase argument selects which message stream the last id is taken from.
	 */
	int getLastRoutedMessageId(
		UserTicket userTicket,
		ELTRmiConnectionName name,
		int messageIdBase)
		throws ELTConnectionUnknownException, PersistentStorageException, RemoteException;
	/**
	 * Looks up the last sent application message of the connection whose original connection name is origConnName.
	 */
	int getLastSentAppMessageId(
		UserTicket userTicket,
		ELTRmiConnectionName name,
		String origConnName)
		throws ELTConnectionUnknownException, PersistentStorageException, RemoteException;

	/**
	 * Configures pre-processor of the message.
	 *
	 * @param userTicket User credentials
	 * @param name Connection name
	 * @param preprocessorClass Full class name for message prepocessor that should be used for
	 * each message
	 */
	void setMessagePreprocessor(UserTicket userTicket, ELTRmiConnectionName name, String preprocessorClass) throws RemoteException;

	/**
	 * The hold, standby, maintenance and mute calls that follow each also declare
	 * ELTConnectionUnavailableException and SecurityException.
	 */
	ELTConnectionState getConnectionState(UserTicket userTicket, ELTRmiConnectionName name) throws ELTConnectionUnknownException, RemoteException;
	/**
	 * The reason given here is what getHoldReason returns; removeFromHold and isOnHold work on the
	 * same connection state.
	 */
	void putOnHold(UserTicket userTicket, ELTRmiConnectionName name, String reason)
	  throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		com.zalrizo.security.SecurityException,
		RemoteException;

	String getHoldReason(UserTicket userTicket, ELTRmiConnectionName name)
	  throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		com.zalrizo.security.SecurityException,
		RemoteException;

	void removeFromHold(UserTicket userTicket, ELTRmiConnectionName name)
		throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		com.zalrizo.security.SecurityException,
		RemoteException;

	boolean isOnHold(UserTicket userTicket, ELTRmiConnectionName name)
		throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		com.zalrizo.security.SecurityException,
		RemoteException;

	/**
	 * Returns a boolean rather than void, unlike putOnHold and mute; getStandbyMode reads the flag
	 * back.
	 */
	boolean setStandbyMode(UserTicket userTicket, ELTRmiConnectionName name, boolean standby)
	  throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		com.zalrizo.security.SecurityException,
		RemoteException;

	boolean getStandbyMode(UserTicket userTicket, ELTRmiConnectionName name)
	  throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		com.zalrizo.security.SecurityException,
		RemoteException;

	/**
	 * Reports the current size of the connection's sending queue as an int.
	 */
	int getSendingQueueCurrentSize(UserTicket userTicket, ELTRmiConnectionName name)
	  throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		com.zalrizo.security.SecurityException,
		RemoteException;

	/**
	 * A single call both switches maintenance on or off and records a reason; isMaintenanceMode
	 * and getMaintenanceReason read them back.
	 */
	boolean setMaintenanceMode(UserTicket userTicket, ELTRmiConnectionName name, boolean maintenance, String reason)
	  throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		com.zalrizo.security.SecurityException,
		RemoteException;

	boolean isMaintenanceMode(UserTicket userTicket, ELTRmiConnectionName name)
	  throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		com.zalrizo.security.SecurityException,
		RemoteException;

	String getMaintenanceReason(UserTicket userTicket, ELTRmiConnectionName name)
	  throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		com.zalrizo.security.SecurityException,
		RemoteException;

	/**
	 * Creates network connection between engine and remote consumer without RMI registration procedure (aka direct
	 * connection). Helpful when HTTP only communication is performed. Remote consumer should provide own RMI
	 * implementation of IELTRmiEngineManager. Can be invoked only on RMI manager of the engine.
	 * @param userTicket User credentials
	 * @param host Host to which connect to
	 * @param port Port to which connect to
	 */
	void connectDirectly(UserTicket userTicket, String host, int port) throws RemoteException;

	/**
	 * The filter object is sent across RMI to the engine, so its class must be available on the
	 * engine side.
	 */
	void startFilteredPublishing(UserTicket userTicket, ELTRmiConnectionName name, IELTMessageFilter filter)
		throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		com.zalrizo.security.SecurityException,
		RemoteException;

	/**
	 * The reason is read back through getMuteReason; unmute and isMuted act on the same
	 * connection.
	 */
	void mute(UserTicket userTicket, ELTRmiConnectionName name, String reason) 
	  throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		com.zalrizo.security.SecurityException,
		RemoteException;

    String getMuteReason(UserTicket userTicket, ELTRmiConnectionName name) 
		throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		com.zalrizo.security.SecurityException,
		RemoteException;


	void unmute(UserTicket userTicket, ELTRmiConnectionName name) 
	  throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		com.zalrizo.security.SecurityException,
		RemoteException;

	boolean isMuted(UserTicket userTicket, ELTRmiConnectionName name) 
	  throws
		ELTConnectionUnknownException,
		ELTConnectionUnavailableException,
		com.zalrizo.security.SecurityException,
		RemoteException;
}
