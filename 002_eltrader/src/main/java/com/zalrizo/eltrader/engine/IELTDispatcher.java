/*
 * Declares a control interface for a single connection: `getConnectionName` returns one name, and
 * no method takes a user ticket or connection name except `setMessagePreprocessor`, unlike the
 * matching `IELTEngine` calls. It extends `IELTMessageSender` and `IUninitializer`. Its calls fall
 * into groups: starting, stopping, resetting and pinging the link; posting, sending and resending
 * messages; reading the message log either as whole arrays or as `IELTMessageLogIterator` cursors;
 * writing log rows with raw SQL fragments; and reading or changing state such as sequence numbers,
 * hold, standby, maintenance and mute. The connection handler, log facility and scheduler are all
 * supplied from outside through setters.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.engine.schedule.ELTConnectionScheduler;
import com.zalrizo.eltrader.message.ELTInvalidLogonException;
import com.zalrizo.eltrader.message.ELTInvalidMessageException;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.filter.IELTMessageFilter;
import com.zalrizo.eltrader.util.boolexpr.ELTMessageBoolExpr;
import com.zalrizo.util.IUninitializer;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.UserTicket;

import java.util.Date;

public interface IELTDispatcher extends IELTMessageSender, IUninitializer {

	// connection manipulation methods

	public void startRunning() throws ELTInvalidLogonException;
	/**
	 * Settings are passed as a plain `Object`, while the overload above takes none. Both declare
	 * `ELTInvalidLogonException`, so a rejected logon reaches the caller as a checked exception.
	 */
	public void startRunning(Object settings) throws ELTInvalidLogonException;
	public void stopRunning(String reason);
	public void resetConnection();
	/**
	 * Declares no checked exception, so the caller learns the outcome only from the boolean
	 * result.
	 */
	public boolean pingConnection(int testRequestReceiveTimeout);

	// message handling methods

	public int postInternalMessage(Object message)
		throws ELTInvalidMessageException, PersistentStorageException;
	/**
	 * Unlike `postInternalMessage` above, this may fail with `ELTNotConnectedException`. Both take
	 * the message as an untyped `Object` and return an int.
	 */
	public int sendAdminMessage(Object message)
		throws ELTNotConnectedException, ELTInvalidMessageException,
			   PersistentStorageException;
	/**
	 * Selects stored messages by a start and end time, then narrows them with the in-memory filter
	 * expression before resending.
	 */
	public int resendMessages(Date startTime, Date endTime, ELTMessageBoolExpr inMemoryMessageFilter)
		throws ELTNotConnectedException, PersistentStorageException;
	/**
	 * The array-returning lookups differ only in how they pick the first messages. The options are
	 * a time window, a time window with a direction, an id range, an id range plus a `dbQuery`
	 * string, a list of start ids, or a start filter. Every form ends with the in-memory filter
	 * and the `forApplication` flag.
	 */
	public ELTMessage[] retrieveMessages(
		Date startTime, Date endTime, ELTMessageBoolExpr inMemoryMessageFilter, boolean forApplication)
			throws PersistentStorageException;
	public ELTMessage[] retrieveMessages(
			int direction, Date startTime, Date endTime, ELTMessageBoolExpr inMemoryMessageFilter, boolean forApplication)
				throws PersistentStorageException;
	/**
	 * direction picks the log to read; startId and endId set the id range.
	 */
	public ELTMessage[] retrieveMessages(
		int direction, int startId, int endId, ELTMessageBoolExpr inMemoryMessageFilter, boolean forApplication)
			throws PersistentStorageException;
	/**
	 * The same id-range lookup as the one above, with a `dbQuery` string added between the range
	 * and the in-memory filter.
	 */
	public ELTMessage[] retrieveMessages(
		int direction, int startId, int endId, String dbQuery, ELTMessageBoolExpr inMemoryMessageFilter,
		boolean forApplication)
			throws PersistentStorageException;
	/**
	 * Several start ids are given in place of one start and end pair.
	 */
	public ELTMessage[] retrieveMessages(
		int direction, int[] startIds, ELTMessageBoolExpr inMemoryMessageFilter, boolean forApplication)
			throws PersistentStorageException;

	/**
	 * The start is found by matching `startMessageFilter` rather than by id or time.
	 */
	public ELTMessage[] retrieveMessages(
		int direction, ELTMessageBoolExpr startMessageFilter, ELTMessageBoolExpr inMemoryMessageFilter,
		boolean forApplication)
			throws PersistentStorageException;

	/**
	 * fieldIds lists the fields whose values are followed from message to message to build
	 * the chain.
	 */
	public ELTMessage[] retrieveMessageChain(
		int[] fieldIds, String[] values, String dbQuery, boolean forApplication)
			throws PersistentStorageException;

	/**
	 * Unlike the other id-range lookups, this takes neither a count limit nor a forApplication
	 * flag.
	 */
	public ELTMessage[] retrieveMessagesForResend(
		int startId, int endId, ELTMessageBoolExpr inMemoryMessageFilter) throws PersistentStorageException;

	// methods to operate directly with ELTMessageLog tables

	public Object[][] retrieveMessageLogData(
		int direction, String sqlRetrievePart, String sqlStaticCond, String sqlRetrieveSuff)
			throws PersistentStorageException;

	// methods to work with cursors to message logs

	public IELTMessageLogIterator retrieveMessages(
		int[] startIds, String dbQuery, int msgNumLimit) throws PersistentStorageException;
	/**
	 * The cursor forms return an `IELTMessageLogIterator` instead of a filled array and cap the
	 * number of messages with `msgNumLimit`. This overload also takes the in-memory filter as a
	 * `String` rather than an `ELTMessageBoolExpr`.
	 */
	public IELTMessageLogIterator retrieveMessages(
		int[] startIds, String dbQuery, String inMemoryFilterExpr, int msgNumLimit)
			throws PersistentStorageException;
	/**
	 * `RetrievingSettings` bundles the same values as the form above (start ids, query, filter
	 * string and count limit), along with a user ticket and connection name.
	 */
	public IELTMessageLogIterator retrieveMessages(IELTEngine.RetrievingSettings settings)
			throws PersistentStorageException;

	/**
	 * The raw-log writers take SQL text pieces and return an int. `update` takes a SET part and a
	 * condition, `insert` takes one row of values and needs no direction, and `delete` takes only
	 * a condition.
	 */
	public int updateMessageLogData(
		int direction, String sqlSetPart, String sqlStaticCond) throws PersistentStorageException;

	public int insertMessageLogData(Object[] messageLogData) throws PersistentStorageException;

	public int deleteMessageLogData(int direction, String sqlStaticCond) throws PersistentStorageException;

	/**
	 * Returns the matching ids as an array, so one sequence number can yield more than one message
	 * id.
	 */
	public int[] getMessageIds(int msgSeqNum, boolean isOutgoing) throws PersistentStorageException;

	public int getLastRoutedMessageId(int messageIdBase) throws PersistentStorageException;

	/**
	 * Keyed by the original connection name (origConnName) recorded with the sent message.
	 */
	public int getLastSentAppMessageId(String origConnName) throws PersistentStorageException;

	/**
	 * This is the one dispatcher method that takes a user ticket and connection name. `className`
	 * names the preprocessor class.
	 */
	public void setMessagePreprocessor(UserTicket user, ELTConnectionName connectionName, String className);

	// various state-retrieving methods

	public String getName();
	public ELTConnectionName getConnectionName();
	public boolean isConnected();
	public void setConnectionHandler(IELTConnectionHandler connectionHandler);
	public void setMessageLogFacility(IELTMessageLogFacility msgLogFacility);
	/**
	 * The sequence numbers can be set from outside; the getters below read them back.
	 */
	public void setOutgoingSeqNumber(int seqNumber);
	public void setIncomingSeqNumber(int seqNumber);
	public String getProtocolVersion();
	public IELTConnectionHandler getConnectionHandler();
	public Date getLastResetTime();
	public ELTConnectionState getState();
	public void updateSubscribers(ELTMessage message);
	public int getIncomingSeqNumber();
	public int getOutgoingSeqNumber();

	/**
	 * Hold, maintenance and mute each keep a reason string beside their flag, readable through
	 * their own getter; standby has no reason.
	 */
	public void putOnHold(String reason);

	public String getHoldReason();

	public void removeFromHold();

	public boolean isOnHold();

	/**
	 * `setStandbyMode` and `setMaintenanceMode` return a boolean, unlike the void hold and mute
	 * setters.
	 */
	public boolean setStandbyMode(boolean mode);
	public boolean getStandbyMode();

	public boolean setMaintenanceMode(boolean mode, String reason);

	public boolean isMaintenanceMode();

	public String getMaintenanceReason();

	public void setScheduler(ELTConnectionScheduler scheduler);
	public ELTConnectionScheduler getScheduler();

	public void startFilteredPublishing(IELTMessageFilter msgFilter);

	public IELTConnectionConfig getConnectionConfig();

	public void mute(String reason);

	public String getMuteReason();

	public void unmute();

	public boolean isMuted();

	public void forceDeactivate(boolean value);
}
