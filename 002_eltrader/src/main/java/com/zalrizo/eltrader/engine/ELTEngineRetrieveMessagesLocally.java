/*
 * Reads ELT messages back from a connection's local message log. The ELTEngineUtil and
 * ELTLogFacilityUtil helpers are looked up by connection name on every call, so the class keeps no
 * state of its own. Most retrieval methods follow one path: get the connection's message log
 * facility, read a Vector of messages for the connection's protocol version, preprocess them, then
 * filter them into the returned array. The resend read also rewrites fields on the messages it
 * returns. Operations that need a live session, subscriptions, sending, log writes or
 * configuration throw UnsupportedOperationException. The UserTicket argument is passed in but no
 * method here reads it.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.message.ELTInvalidLogonException;
import com.zalrizo.eltrader.message.ELTInvalidMessageException;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.util.boolexpr.ELTMessageBoolExpr;
import com.zalrizo.security.SecurityException;
import com.zalrizo.util.IEventListener;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.xml.XMLData;

import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * <code>ELTEngineRetrieveMessagesLocally</code> is an implementation of
 * <code>IELTEngine</code> interface that allows retrieving ELT messages
 * from local message log. All the methods that require communication with
 * the other parties except message retrieving are not implemented. 
 *
 */
class ELTEngineRetrieveMessagesLocally implements IELTEngine
{
	/* (non-Javadoc)
	 * @see com.zalrizo.eltrader.engine.IELTEngine#retrieveMessages(com.zalrizo.util.UserTicket, com.zalrizo.eltrader.engine.ELTConnectionName, java.util.Date, java.util.Date, com.zalrizo.eltrader.util.boolexpr.ELTMessageBoolExpr, boolean)
	 */
	public ELTMessage[] retrieveMessages(UserTicket ticket, ELTConnectionName connName, Date startTime, Date endTime, ELTMessageBoolExpr cond, boolean forApplication) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException 
	{
		// Delegates to the direction overload with a fixed direction value of 2, so callers of
		// this form cannot pick a direction. The time range, condition and flag pass through
		// unchanged.
		return retrieveMessages(ticket, connName, 2, startTime, endTime, cond, forApplication);
	}
	/* (non-Javadoc)
	 * @see com.zalrizo.eltrader.engine.IELTEngine#retrieveMessages(com.zalrizo.util.UserTicket, com.zalrizo.eltrader.engine.ELTConnectionName, int, java.util.Date, java.util.Date, com.zalrizo.eltrader.util.boolexpr.ELTMessageBoolExpr, boolean)
	 */
	public ELTMessage[] retrieveMessages(UserTicket ticket, ELTConnectionName connName, int direction, Date startTime, Date endTime, ELTMessageBoolExpr cond, boolean forApplication) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException 
	{
		// The log facility and the protocol version are both fetched fresh for connName on each
		// call, so the read uses whatever the connection is configured with at that moment.
		Vector vMsgs = ELTLogFacilityUtil.getMessageLogFacility(connName).readMessages(connName, direction, startTime, endTime, ELTEngineUtil.getProtocolVersion(connName));
		// Preprocessing runs on the raw vector before filtering, so the filter condition sees
		// preprocessed field values. forApplication is ignored, and every message read is
		// preprocessed.
		ELTEngineUtil.preprocessMessagesFromDB(connName, vMsgs);
		// Applies cond to the already preprocessed Vector and turns the result into the returned
		// array. This is the only in-memory selection step in this overload.
		return ELTEngineUtil.filterMessages(connName, vMsgs, cond);
	}
	/* (non-Javadoc)
	 * @see com.zalrizo.eltrader.engine.IELTEngine#retrieveMessages(com.zalrizo.util.UserTicket, com.zalrizo.eltrader.engine.ELTConnectionName, int, int, int, com.zalrizo.eltrader.util.boolexpr.ELTMessageBoolExpr, boolean)
	 */
	public ELTMessage[] retrieveMessages(UserTicket ticket, ELTConnectionName connName, int direction, int startSeqNum, int endSeqNum, ELTMessageBoolExpr cond, boolean forApplication) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException 
	{
		// Same path as the time-range overload, but the log is bounded by the startSeqNum and
		// endSeqNum sequence numbers instead of dates. Whether the bounds are inclusive is decided
		// by the log facility.
		Vector vMsgs = ELTLogFacilityUtil.getMessageLogFacility(connName).readMessages(connName, direction, startSeqNum, endSeqNum, ELTEngineUtil.getProtocolVersion(connName));
		// Runs before filtering for the same reason as the time-range overload. forApplication is
		// ignored here too.
		ELTEngineUtil.preprocessMessagesFromDB(connName, vMsgs);
		// cond is evaluated only after preprocessing, on the messages already narrowed by the
		// sequence range.
		return ELTEngineUtil.filterMessages(connName, vMsgs, cond);
	}
	/* (non-Javadoc)
	 * @see com.zalrizo.eltrader.engine.IELTEngine#retrieveMessages(com.zalrizo.util.UserTicket, com.zalrizo.eltrader.engine.ELTConnectionName, int, int, int, java.lang.String, com.zalrizo.eltrader.util.boolexpr.ELTMessageBoolExpr, boolean)
	 */
	public ELTMessage[] retrieveMessages(
		UserTicket ticket, 
		ELTConnectionName connName, 
		int direction, 
		int startSeqNum, 
		int endSeqNum,
		String dbQuery, 
		ELTMessageBoolExpr cond, 
		boolean forApplication) 
	throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException 
	{
		// Adds an SQL filter on top of the sequence-number range. The filter is passed
		// through unchanged, so its format is whatever the log facility expects.
		Vector vMsgs = ELTLogFacilityUtil.getMessageLogFacility(connName).readMessages(connName, direction, startSeqNum, endSeqNum, dbQuery, ELTEngineUtil.getProtocolVersion(connName));
		// dbQuery was applied by the log facility to the stored, unpreprocessed data. cond, on the
		// next line, sees the values after this preprocessing. The same test can therefore give
		// different results depending on which of the two it is placed in.
		ELTEngineUtil.preprocessMessagesFromDB(connName, vMsgs);
		// The two stages combine as AND: a message must pass both dbQuery and cond to be returned.
		// forApplication is not read in this overload.
		return ELTEngineUtil.filterMessages(connName, vMsgs, cond);
	}
	/* (non-Javadoc)
	 * @see com.zalrizo.eltrader.engine.IELTEngine#retrieveMessages(com.zalrizo.util.UserTicket, com.zalrizo.eltrader.engine.ELTConnectionName, int, int[], com.zalrizo.eltrader.util.boolexpr.ELTMessageBoolExpr, boolean)
	 */
	public ELTMessage[] retrieveMessages(UserTicket ticket, ELTConnectionName connName, int direction, int[] anIncomingSeqNums, ELTMessageBoolExpr cond, boolean forApplication) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException 
	{
		// Reads only the messages whose sequence numbers appear in anIncomingSeqNums for the given
		// direction. The order of the results and any duplicate numbers are handled by the log
		// facility.
		Vector vMsgs = ELTLogFacilityUtil.getMessageLogFacility(connName).readMessages(connName, direction, anIncomingSeqNums, ELTEngineUtil.getProtocolVersion(connName));
		// Messages are preprocessed before filtering, as in the other overloads, so cond sees the
		// preprocessed values.
		ELTEngineUtil.preprocessMessagesFromDB(connName, vMsgs);
		// forApplication is not read here either. The returned array holds the selected messages
		// that passed cond.
		return ELTEngineUtil.filterMessages(connName, vMsgs, cond);
	}
	/* (non-Javadoc)
	 * @see com.zalrizo.eltrader.engine.IELTEngine#retrieveMessages(com.zalrizo.util.UserTicket, com.zalrizo.eltrader.engine.ELTConnectionName, int, com.zalrizo.eltrader.util.boolexpr.ELTMessageBoolExpr, com.zalrizo.eltrader.util.boolexpr.ELTMessageBoolExpr, boolean)
	 */
	public ELTMessage[] retrieveMessages(UserTicket ticket, ELTConnectionName connName, int direction, ELTMessageBoolExpr condSQL, ELTMessageBoolExpr condPreprocess, boolean forApplication) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException 
	{
		// Only condSQL is turned into an SQL condition and pushed down to the log query. It must
		// not be null, or this line throws NullPointerException. forApplication is ignored.
		Vector vMsgs = ELTLogFacilityUtil.getMessageLogFacility(connName).readMessages(connName, direction, condSQL.toSQLString(true), ELTEngineUtil.getProtocolVersion(connName));
		// By this point condSQL has already narrowed the rows at the storage level, so only those
		// rows are preprocessed.
		ELTEngineUtil.preprocessMessagesFromDB(connName, vMsgs);
		// condPreprocess is the second, in-memory stage and runs on preprocessed values. A message
		// that matches condSQL but fails condPreprocess is dropped, so each returned message
		// satisfies both conditions.
		return ELTEngineUtil.filterMessages(connName, vMsgs, condPreprocess);
	}
	/* (non-Javadoc)
	 * @see com.zalrizo.eltrader.engine.IELTEngine#retrieveMessageChain(com.zalrizo.util.UserTicket, com.zalrizo.eltrader.engine.ELTConnectionName, int[], java.lang.String[], java.lang.String, boolean)
	 */
	public ELTMessage[] retrieveMessageChain(UserTicket ticket, ELTConnectionName connName, int[] fieldIds, String[] values, String dbQuery, boolean forApplication) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException 
	{
		// fieldIds, values and dbQuery are passed unchanged to the log facility. Unlike the other
		// reads, this one returns an array directly rather than a Vector.
		ELTMessage[] arrayELTMessages = ELTLogFacilityUtil.getMessageLogFacility(connName).readMessageChain(connName, fieldIds, values, dbQuery);
		// The array is preprocessed in place and the same array is returned. forApplication is
		// ignored.
		ELTEngineUtil.preprocessMessagesFromDB(connName, arrayELTMessages);
		// No boolean condition is applied in this method, so every message from the chain read is
		// returned after preprocessing.
		return arrayELTMessages;
	}
	/* (non-Javadoc)
	 * @see com.zalrizo.eltrader.engine.IELTEngine#retrieveMessagesForResend(com.zalrizo.util.UserTicket, com.zalrizo.eltrader.engine.ELTConnectionName, int, int, com.zalrizo.eltrader.util.boolexpr.ELTMessageBoolExpr)
	 */
	public ELTMessage[] retrieveMessagesForResend(UserTicket ticket, ELTConnectionName connName, int nBeginSeqNo, int nEndSeqNo, ELTMessageBoolExpr bexpr) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException 
	{
		// The facility is fetched once and reused, so the reset time and the messages both come
		// from the same facility instance.
		IELTMessageLogFacility msgLogFacility = ELTLogFacilityUtil.getMessageLogFacility(connName);
		// The last reset time is passed as the start-time argument of the read below, with null as
		// the end time. The read is therefore bounded by the session reset instead of by a time
		// the caller supplies.
		Date dtSessionState = msgLogFacility.getLastResetTime(connName);
		// Combines the reset-time bound with the nBeginSeqNo to nEndSeqNo range. The leading true
		// argument selects this readMessages overload, which is separate from the plain time read
		// and the plain sequence read.
		Vector vMsgs = msgLogFacility.readMessages(true, connName, dtSessionState, null, nBeginSeqNo, nEndSeqNo, ELTEngineUtil.getProtocolVersion(connName));

		// Preprocessing comes before filtering, as elsewhere, and before the resend edits below.
		ELTEngineUtil.preprocessMessagesFromDB(connName, vMsgs);
		// bexpr is evaluated on the messages as they were logged and preprocessed. It never sees
		// the resend changes made in the loop, so it cannot select on them.
		ELTMessage[] arrayELTMessages = ELTEngineUtil.filterMessages(connName, vMsgs, bexpr);

		// preprocessing for resending - set field 43, copy 'SendingTime'
		// to 'OrigSendingTime' and remove fields 16580 and 16581
		for (int i=0; i<arrayELTMessages.length; i++)
		{
			// Each message returned is changed in place, only after filtering. An empty filter
			// result skips the loop and an empty array is returned.
			arrayELTMessages[i].setFieldValue(43, true);
			// Runs before the two field removals. The copied value is the sending time read from
			// the log, not a new time.
			arrayELTMessages[i].copySendingTimeToOrigSendingTime();
			// Field removal is requested on every message, whether or not the message carries the
			// field. What happens when the field is absent is left to the field collection.
			arrayELTMessages[i].getFields().removeField(16580);
			arrayELTMessages[i].getFields().removeField(16581);
		}
		// The returned array holds the same message objects that were filtered, now carrying the
		// resend changes.
		return arrayELTMessages;
	}
	/* (non-Javadoc)
	 * @see com.zalrizo.eltrader.engine.IELTEngine#retrieveMessageLogData(com.zalrizo.util.UserTicket, com.zalrizo.eltrader.engine.ELTConnectionName, int, java.lang.String, java.lang.String, java.lang.String)
	 */
	public Object[][] retrieveMessageLogData(UserTicket ticket, ELTConnectionName connName, int direction, String strQuery, String strCondition, String strOrder) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException 
	{
		// Skips preprocessing, filtering and ELTMessage construction entirely. The query,
		// condition and order strings go straight to the facility, and its raw row data is
		// returned.
		return ELTLogFacilityUtil.getMessageLogFacility(connName).executeAdvancedQuery(connName, direction, strQuery, strCondition, strOrder);
	}

	// ---------------------------------------------------------------------
	// IELTEngine *UNSUPPORTED* implementation
	// ---------------------------------------------------------------------

	public void connect(UserTicket ticket, ELTConnectionName connName) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, ELTInvalidLogonException {
		// Each unsupported operation throws UnsupportedOperationException, a RuntimeException that
		// is not among the declared checked exceptions. Callers that catch only the declared
		// exceptions will see it propagate.
		throw new UnsupportedOperationException();
	}

	public void connect(UserTicket ticket, ELTConnectionName connName, Object nextSeqNumParams) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, ELTInvalidLogonException {
		// Supplying next sequence number parameters makes no difference; this overload throws as
		// well.
		throw new UnsupportedOperationException();
	}

	public void disconnect(UserTicket ticket, ELTConnectionName connName, String strReason) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
		// Disconnection is unavailable because this engine never opens a session.
		throw new UnsupportedOperationException();
	}

	public void forceDisconnect(UserTicket ticket, ELTConnectionName connName) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
		throw new UnsupportedOperationException();
	}

	public void resetConnection(UserTicket ticket, ELTConnectionName connName) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, ELTNotConnectedException, SecurityException {
		throw new UnsupportedOperationException();
	}

	public boolean pingConnection(UserTicket ticket, ELTConnectionName connName, int nTestReqId) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
		// pingConnection does not return false; it throws, so callers cannot use it to test
		// whether this engine is reachable.
		throw new UnsupportedOperationException();
	}

	public boolean isConnected(UserTicket ticket, ELTConnectionName connName) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
		// isConnected throws rather than returning false, so code that checks connection state on
		// any engine must handle this exception.
		throw new UnsupportedOperationException();
	}

	public void subscribe(UserTicket ticket, IEventListener listener, XMLData eventSelector) throws ELTInvalidConfigPropertiesException, SecurityException {
		// Event subscription is not available, so listeners cannot receive notifications through
		// this engine.
		throw new UnsupportedOperationException();
	}

	public void unsubscribe(UserTicket ticket, IEventListener listener, XMLData eventSelector) throws ELTInvalidConfigPropertiesException, SecurityException {
		throw new UnsupportedOperationException();
	}

	public int sendAdminMessage(UserTicket ticket, ELTConnectionName connName, Object oParams) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, ELTNotConnectedException, ELTInvalidMessageException, PersistentStorageException {
		// No admin messages can be sent, since this engine has no session to send them on.
		throw new UnsupportedOperationException();
	}

	public int resendMessages(UserTicket ticket, ELTConnectionName connName, Date startTime, Date endTime, ELTMessageBoolExpr fields) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, ELTNotConnectedException, PersistentStorageException {
		// Resending is unsupported here, even though retrieveMessagesForResend above prepares
		// messages for it.
		throw new UnsupportedOperationException();
	}

	public int updateMessageLogData(UserTicket ticket, ELTConnectionName connName, int direction, String strUpdate, String strCondition) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException {
		// Writing to the message log is not offered: update, insert and delete all throw, while
		// the reads above remain available.
		throw new UnsupportedOperationException();
	}

	public int insertMessageLogData(UserTicket ticket, ELTConnectionName connName, Object[] anRawValues) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException {
		throw new UnsupportedOperationException();
	}

	public int deleteMessageLogData(UserTicket ticket, ELTConnectionName connName, int direction, String condition) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException {
		throw new UnsupportedOperationException();
	}

	public ELTConnectionState getConnectionState(UserTicket ticket, ELTConnectionName connName) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
		// Connection state cannot be queried, because this engine does not track any connection.
		throw new UnsupportedOperationException();
	}

	public int[] getMessageIds(UserTicket ticket, ELTConnectionName connName, int msgSeqNum, boolean isOutgoing) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException {
		throw new UnsupportedOperationException();
	}

	public int getLastRoutedMessageId(UserTicket ticket, ELTConnectionName connName, int messageIdBase) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException {
		throw new UnsupportedOperationException();
	}

	public int getLastSentAppMessageId(UserTicket ticket, ELTConnectionName connName, String origConnName) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException {
		throw new UnsupportedOperationException();
	}

	public void setMessagePreprocessor(UserTicket ticket, ELTConnectionName connName, String strMessagePreprocessor) {
		// The preprocessor cannot be changed through this engine. The reads above use whatever
		// ELTEngineUtil.preprocessMessagesFromDB applies for the connection.
		throw new UnsupportedOperationException();
	}

	public void putOnHold(UserTicket ticket, ELTConnectionName connName, String strReason) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
		// The hold, standby, maintenance and mute controls further down all throw the same way.
		throw new UnsupportedOperationException();
	}

	public String getHoldReason(UserTicket ticket, ELTConnectionName connName) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
		throw new UnsupportedOperationException();
	}

	public void removeFromHold(UserTicket ticket, ELTConnectionName connName) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
		throw new UnsupportedOperationException();
	}

	public boolean isOnHold(UserTicket ticket, ELTConnectionName connName) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
		throw new UnsupportedOperationException();
	}

	public int getSendingQueueCurrentSize(UserTicket ticket, ELTConnectionName connName) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
		throw new UnsupportedOperationException();
	}

	public boolean setStandbyMode(UserTicket ticket, ELTConnectionName connName, boolean bStandby) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
		throw new UnsupportedOperationException();
	}

	public boolean getStandbyMode(UserTicket ticket, ELTConnectionName connName) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
		throw new UnsupportedOperationException();
	}

	public boolean setMaintenanceMode(UserTicket ticket, ELTConnectionName connName, boolean bMaintenance, String reason) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
		throw new UnsupportedOperationException();
	}

	public boolean isMaintenanceMode(UserTicket ticket, ELTConnectionName connName) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
		throw new UnsupportedOperationException();
	}

	public String getMaintenanceReason(UserTicket ticket, ELTConnectionName connName) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
		throw new UnsupportedOperationException();
	}

	public int sendMessage(UserTicket ticket, ELTConnectionName connName, Object message) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, ELTNotConnectedException, ELTInvalidMessageException, PersistentStorageException {
		// Message sending is unsupported in every form: single, multiple and by request list.
		throw new UnsupportedOperationException();
	}

	public int[] sendMultipleMessages(UserTicket ticket, ELTConnectionName connName, Object[] messages) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, ELTSendMessagesException {
		throw new UnsupportedOperationException();
	}

	public int[] sendMultipleMessages(UserTicket ticket, List<ELTEngineRequest> requests) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, ELTSendMessagesException {
		throw new UnsupportedOperationException();
	}

	public int postInternalMessage(UserTicket ticket, ELTConnectionName thatConnName, Object message) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, ELTInvalidMessageException, PersistentStorageException {
		// Internal posting to other connections throws too, including the batch forms.
		throw new UnsupportedOperationException();
	}

	public int[] postMultipleInternalMessages(UserTicket ticket, ELTConnectionName thatConnName, Object[] messages) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, ELTSendMessagesException {
		throw new UnsupportedOperationException();
	}

	public int[] postMultipleInternalMessages(UserTicket ticket, List<ELTEngineRequest> requests) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, ELTSendMessagesException {
		throw new UnsupportedOperationException();
	}

	public void mute(UserTicket ticket, ELTConnectionName connName, String reason) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
		throw new UnsupportedOperationException();
	}

	public String getMuteReason(UserTicket ticket, ELTConnectionName connName) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
		throw new UnsupportedOperationException();
	}

	public void unmute(UserTicket ticket, ELTConnectionName connName) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
		throw new UnsupportedOperationException();
	}

	public boolean isMuted(UserTicket ticket, ELTConnectionName connName) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
		throw new UnsupportedOperationException();
	}

	public String getComponentType() 
	{
		// Even the component identity getters throw, so generic code that asks any engine for its
		// type or name fails on this one.
		throw new UnsupportedOperationException();
	}
	
	public String getComponentName() 
	{
		throw new UnsupportedOperationException();
	}
	
	public void setComponentProperties(UserTicket ticket, XMLData settings) 
	{
		// Component and connection properties can be neither read nor set; configuration is
		// obtained elsewhere through ELTEngineUtil.
		throw new UnsupportedOperationException();
	}

	public XMLData getDefaultConnectionProperties(UserTicket ticket, String connType) 
	{
		throw new UnsupportedOperationException();
	}

	public XMLData getConnectionProperties(UserTicket ticket, ELTConnectionName connName) 
	{
		throw new UnsupportedOperationException();
	}

	public XMLData[] getMultipleConnectionProperties(UserTicket ticket, ELTConnectionName[] connNames) 
	{
		throw new UnsupportedOperationException();
	}

	public void setConnectionProperties(UserTicket ticket, ELTConnectionName connName, XMLData settings) 
	{
		throw new UnsupportedOperationException();
	}

	public IELTMessageLogIterator getMessages(RetrievingSettings settings) throws PersistentStorageException 
	{
		// Besides the reads above, this is the only method that returns data. It resolves the
		// connection configuration from the settings' connection name and hands back the log
		// facility's iterator. No preprocessing or filtering happens in this method.
		return ELTLogFacilityUtil.getMessages(ELTEngineUtil.getConnectionConfig(settings.getConnectionName()), settings);
	}
}
