package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.message.ELTAdminMessage;
import com.zalrizo.eltrader.message.ELTAppMessage;
import com.zalrizo.eltrader.message.ELTInvalidMessageException;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.ELTMessageSendException;
import com.zalrizo.eltrader.message.fieldgroup.ELTFieldGroupContentIndexed;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.eltrader.util.ELTUtilityFunctions;
import com.zalrizo.eltrader.util.boolexpr.ELTMessageBoolExpr;
import com.zalrizo.util.ObjectHolder;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.expr.ExprException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
    ELTDispatcher provides mechanisms for
    
    1. Receiving/processing/forwarding/publishing network messages.
    2. Dispatching new outbound messages,
*/
public abstract class ELTDispatcher extends ELTDispatcherBase
{
    private static final boolean debugEnabled;

    private static final String threadNameKey = "threadName";
    private static final String hashCodeKey = "hashCode";

    private volatile InputStream inputStream;
    private Sender sender;
    private Receiver receiver;
    protected IELTDispatcherRep rep_;
    protected boolean suspendReceiverThread_;

    protected Object connectionMsgIdLock_ = new String("ConnectionMsgIdLock");
    protected String sendingLock_ = new String("sendingLock");

    protected final PreprocessingFlag isPreprocessingSentAppMsg_ = new PreprocessingFlag();
    protected final PreprocessingFlag isPreprocessingReceivedAppMsg_ = new PreprocessingFlag();
    protected final PreprocessingFlag isPreprocessingPostedAsSentAppMsg_ = new PreprocessingFlag();
    protected final PreprocessingFlag isPreprocessingPostedAsReceivedAppMsg_ = new PreprocessingFlag();
    protected final PreprocessingFlag isPreprocessingSentAdminMsg_ = new PreprocessingFlag();

    private ActivityWatcher activityWatcher = null;

    private void logDeferredSend(ELTMessage msg, String connection)
    {
	if (ELTSystem.getLogFacility().warning().isEnabled()) {
	    int level = ELTSystem.getLogFacility().warning().getOutputLevel();
	    if (level == 2) {
		ELTSystem.getLogFacility().warning().write(this,
			new Object[] { "Message will be sent when connection is up: [", connection, "] ", msg });
	    } else if (level == 1) {
		ELTSystem.getLogFacility().warning().write(this, new Object[] { "Message will be sent when connection is up: ", msg });
	    } else {
		ELTSystem.getLogFacility().warning().write(this, 0,
			new Object[] { "Message will be sent when connection is up: ", ELTSystem.protocol().userFunctions().messageSummary(msg) });
	    }
	}
    }

    @Override
    public final int sendAdminMessage(Object poMsg) throws ELTInvalidMessageException, ELTNotConnectedException, PersistentStorageException
    {
	try (ConnectionStatePublisher localConnectionStatePublisher = getLocalConnectionStatePublisher()) {
	    return sendAdminMessageImpl(poMsg, localConnectionStatePublisher);
	}
    }
    
    protected int sendAdminMessageImpl(Object poMsg, IELTConnectionStatePublisher localConnectionStatePublisher)
	    throws ELTInvalidMessageException, ELTNotConnectedException, PersistentStorageException
    {
	// Sending an admin message from inside preprocessing of another sent admin message is refused
	// rather than re-entered.
	if (isPreprocessingSentAdminMsg_.get()) {
	    throw new IllegalStateException(createConnectionErrorMessage("Cannot send an admin message while preprocessing another sent one."));
	}
	
	int connectionMsgId;

	ELTMessage msg = ELTEngineUtil.convertToMessage(poMsg, getProtocolVersion(), false);

	if (null == msg) {
	    throw new ELTInvalidMessageException(getConnectionName().getName());
	}
	// Field 16575 is removed before validation, so a value supplied by the caller never goes out.
	msg.getFields().removeField(16575);
	if (!(msg instanceof ELTAdminMessage)) {
	    ELTSystem.getLogFacility().error().write(this, 0, new Object[] { "sendAdminMessage() will not send non-admin message ", msg });
	    throw new ELTInvalidMessageException(getConnectionName().getName(), msg.msgType());
	}

	if (!isSessionActive()) {
	    ELTSystem.getLogFacility().info().write(this, 0, new Object[] { "Not connected. Cannot send admin message: ", msg });
	    throw new ELTNotConnectedException(getConnectionName().getName());
	}

	setSenderAndTargetMessageInfo(msg, true);
	msg.setFieldValue(16576, getConnectionName().getName());
	msg.populateSendingTime();

	ObjectHolder oh = new ObjectHolder();
	ELTValidationMode level = getValidateOutgoingMessages();
	if (level != ELTValidationMode.OFF) {
	    if (!msg.isValid(oh, level)) {
		ELTSystem.getLogFacility().error().write(this, new Object[] { "Failed to send message: ", msg });
		throw new ELTInvalidMessageException(getConnectionName().getName(), msg.msgType(), msg.protocolVersion(), (String) oh.getObject());
	    }
	}
	
	// rep_ is locked before this; the send-path locks all follow this order.
	synchronized (rep_) {
	    synchronized (this) {
		try {
		    connectionMsgId = rep_.send(msg, getEventServiceMsgPublisher(), localConnectionStatePublisher);
		} catch (SocketException e) {
		    ELTSystem.getLogFacility().error().write(this, 2, e);
		    stopRunning(localConnectionStatePublisher);
		    throw new ELTNotConnectedException(getConnectionName().getName());
		}
	    }
	}

	return connectionMsgId;
    }

    @Override
    public int postInternalMessage(Object poMsg) throws ELTInvalidMessageException, PersistentStorageException {

	// Convert poMsg into an ELTMessage.
	ELTMessage msg = ELTEngineUtil.convertToMessage(poMsg, getProtocolVersion(), true);
	if (null == msg) {
	    throw new ELTInvalidMessageException(getConnectionName().getName());
	}

	// Do not post Admin Messages.
	if (msg instanceof ELTAdminMessage) {
	    ELTSystem.getLogFacility().error().write(this, 0, new Object[] { "postMessage() cannot be used to post admin message ", msg });
	    throw new ELTInvalidMessageException(getConnectionName().getName(), msg.msgType());
	}

	// Inbound posts lock on connectionMsgIdLock_, outbound ones on sendingLock_, so the two
	// directions do not block each other at the outer lock.
	Object lockObj = connectionMsgIdLock_;
	msg.setFieldValue(16601, state_.getState());
	boolean outgoing = !ELTUtilityFunctions.isMessageFromCounterParty(msg);
	if (outgoing) {
	    verifySendAllowed(msg, true);
	    lockObj = sendingLock_;
	}
	try (MessagePublisher localMessagePublisher = getLocalMessagePublisher();
		ConnectionStatePublisher localConnectionStatePublisher = getLocalConnectionStatePublisher()) {
	    return postMessageLocked(lockObj, msg, localMessagePublisher, localConnectionStatePublisher);
	}
    }
    
    private int postMessageLocked(Object lockObj, ELTMessage msg, 
			IELTMessagePublisher localMessagePublisher, IELTConnectionStatePublisher localConnectionStatePublisher)
    		throws ELTInvalidMessageException, PersistentStorageException
    {
	int connectionMsgId;

	synchronized (lockObj) {
	    synchronized (this) {

		// Posting a message in the same direction as one currently being preprocessed is refused,
		// which stops preprocessing hooks from recursing into postInternalMessage.
		boolean inbound = ELTUtilityFunctions.isMessageFromCounterParty(msg);
		if (inbound) {
		    if (isPreprocessingReceivedAppMsg_.get()) {
			throw new IllegalStateException(createConnectionErrorMessage("Cannot post an application message as received while preprocessing another received one."));
		    }
		    if (isPreprocessingPostedAsReceivedAppMsg_.get()) {
			throw new IllegalStateException(createConnectionErrorMessage("Cannot post an application message as received while preprocessing another posted one."));
		    }		    
		} else {
		    if (isPreprocessingSentAppMsg_.get()) {
			throw new IllegalStateException(createConnectionErrorMessage("Cannot post an application message as sent while preprocessing another sent one."));
		    }
		    if (isPreprocessingPostedAsSentAppMsg_.get()) {
			throw new IllegalStateException(createConnectionErrorMessage("Cannot post an application message as sent while preprocessing another posted one."));
		    }
		}
		
		setSenderAndTargetMessageInfo(msg, false);
		if (null != getConnectionName()) {
		    msg.setFieldValue(16576, getConnectionName().getName());
		}

		// Posted messages carry MsgSeqNum 0; send() treats a non-admin message with 0 as
		// publish-only and never puts it on the wire.
		msg.setFieldValue(34, 0);
		// A sending time already set by the caller is kept.
		if (!msg.isFieldSet(52)) {
		    msg.populateSendingTime();
		}

		connectionMsgId = setConnectionMessageId(msg, false);

		// Set the correct connection name to a message.
		msg.getFields().setFieldValue(16576, connectionName_.getName());

		// The cast assumes a non-admin message, which postInternalMessage guarantees by rejecting
		// admin messages.
		boolean publishInbound = filterPostedAppMessage((ELTAppMessage) msg, true);
		ELTValidationMode level = getValidateOutgoingMessages();
		if (level != ELTValidationMode.OFF) {
		    ObjectHolder oh = new ObjectHolder(null);
		    if (!msg.isValid(oh, level)) {
			// Validation failure on posting is only logged; the message is still stored and
			// published.
			ELTSystem.getLogFacility().warning().write("Message Failed Validity Check during the posting. Reason: " + ((String)oh.getObject()).toString());		    
		    }		    
		}

		boolean outgoing = !ELTUtilityFunctions.isMessageFromCounterParty(msg);
		if (!outgoing) {
		    preprocessReceivedBeforeDB(msg);
		}

		ELTMessage publishMsg = publishInbound ? msg : null;

		ELTMessage pendingMsg = msg;
		// With a format converter, the stored copy uses the wire format and the published copy the
		// publish format; either conversion returning null aborts the post before anything is
		// logged.
		if (formatConverter_ != null && !msg.isAdminType()) {
		    publishMsg = publishInbound ? convertMessageIfNecessary(msg, publishFormat_) : null;
		    pendingMsg = convertMessageIfNecessary(msg, wireFormat_);
		}

		if (publishMsg == null || pendingMsg == null) {
		    ELTSystem.getLogFacility().error().write(this, new Object[] { "Message was not posted: ", msg });
		    if (pendingMsg == null) {
			throw ELTInvalidMessageException.createFormatConversionException(getConnectionName().getName(),
				wireFormat_, msg);
		    } else {
			throw ELTInvalidMessageException.createFormatConversionException(getConnectionName().getName(),
				publishFormat_, msg);
		    }
		}


		try {
		    if (!isLogFacilitySubstitute_) {
			// persist the message
			pendingMsgLogFixFormatter_.formatMessageWithBodyLengthAndCheckSumGeneration(
				(ELTFieldGroupContentIndexed) pendingMsg.getFields().getInternalContent(),
				getConnectionConfig().getSubSecondPrecision(),
				ELTEngineUtil.getTimePrecisionSchema(pendingMsg)
				);
			getMessageLogFacility().writeMessage(
				getConnectionConfig(),
				pendingMsg,
				0,
				outgoing,
				pendingMsgLogFixFormatter_.getHeader(), 0,
				pendingMsgLogFixFormatter_.getHeaderSize(),
				pendingMsgLogFixFormatter_.getBody(), 0,
				pendingMsgLogFixFormatter_.getBodySize()
				);
		    }
		    
		    if (null != publishMsg) {
			// copy the correlation field from pending to publish, if it is set
			if (pendingMsg != publishMsg) {
			    ELTValue corrValue = pendingMsg.getFieldValue(16577);
			    if (null != corrValue && !corrValue.isNull()) {
				ELTValue publCorrValue = publishMsg.getFieldValue(16577);
				publCorrValue.setValue(corrValue);
			    }
			}
			// Send a message to sending queue.
			if (publishSentAppMessages_ && state_.isStarted() && outgoing && getUseSendingQueue()) {
			    queueForPublishing(publishMsg);
			} else if (
				!outgoing // we inbound notify all appMsgs received
				|| publishSentAppMessages_ // or we outbound notify sent msgs if this option is set 
			) {
			    localMessagePublisher.publish(publishMsg, true);
			}
		    }
		}catch (PersistentStorageException e) {
		    ELTSystem.getLogFacility().error().write(this, 2, new Object[] { ((Object) e).getClass().toString(), ": ", e.getMessage() });
		    // The storage exception is always rethrown; disconnecting first happens only when
		    // disconnectOnDBError_ is set.
		    if (disconnectOnDBError_) {
			state_.enterState(ELTEngineDefs.CONNECTION_STATE_EXPLICIT_LOGOUT);
			lastException_ = e;
			stopRunning(localConnectionStatePublisher);
		    }
		    deactivateEngineProxy();
		    throw e;
		}
	    }
	}
	return connectionMsgId;
    }


    @Override
    public final int resendMessages(Date startDate, Date endDate, ELTMessageBoolExpr filterExpr)
	    throws ELTNotConnectedException, PersistentStorageException
    {

	try (ConnectionStatePublisher localConnectionStatePublisher = getLocalConnectionStatePublisher()) {
	    return resendMessagesLocked(startDate, endDate, filterExpr, localConnectionStatePublisher);
	}
    }
    
    // Locked while read from db, but unlocked while sent out.   
    private int resendMessagesLocked(Date startDate, Date endDate, ELTMessageBoolExpr filterExpr,
				IELTConnectionStatePublisher localConnectionStatePublisher)
		throws ELTNotConnectedException, PersistentStorageException        	
    {

	if (!isConnected()) {
	    ELTSystem.getLogFacility().info().write(this, 0, new Object[] { "Not connected. Cannot resend messages." });
	    throw new ELTNotConnectedException(getConnectionName().getName());
	}

	int resendCount = 0;
	boolean origSendingPref;
	Vector messages;
	// Reading from the log and filtering run under this alone; the lock is released before the
	// send loop so that rep_ can be taken first, keeping the rep_-then-this order.
	synchronized (this) {
	    try {
		messages = getMessageLogFacility().readMessages(true, connectionName_, startDate, endDate, 1, Integer.MAX_VALUE,
			getProtocolVersion());
		ELTEngineUtil.preprocessMessagesFromDB(messages, messagePreprocessor_);
	    }
	    catch (PersistentStorageException pse) {
		deactivateEngineProxy();
		throw pse;
	    }


	    if (null != filterExpr && !filterExpr.isEmpty()) {
		Iterator iterator = messages.iterator();
		while (iterator.hasNext()) {
		    try {
			if (!filterExpr.evaluate((ELTMessage) iterator.next())) {
			    iterator.remove();
			}
		    }
		    catch (ExprException ee) {
			ELTSystem.getLogFacility().error().write(this, new Object[] { "Invalid filter expression: ",
				ee.getMessage() });
			// A filter that cannot be evaluated aborts the whole resend with a count of zero,
			// while any other evaluation failure only drops that one message.
			return 0;
		    }
		    catch (Exception e) {
			//cant search it ignore
			iterator.remove();
		    }
		}
	    }

	    // Returning here leaves publishSentAppMessages_ and the sender untouched, since neither
	    // has been changed yet.
	    if (0 == messages.size()) {
		return 0;
	    }

	    ELTSystem.getLogFacility().debug().write(this, 1, new Object[] { "Resending ", new Integer(messages.size()),
		    " messages" });

	    // Publishing of sent messages is switched off so resent copies do not reach subscribers
	    // again, and the sending queue is paused so new traffic does not interleave with the
	    // resend; the finally block below restores both even when a send throws.
	    origSendingPref = publishSentAppMessages_;
	    this.publishSentAppMessages_ = false;

	    // Pause the sending queue while resending.
	    sender.pauseRunning();
	}

	
	// Locks are taken as rep_ then this, the same order as in sendAdminMessageImpl; taking them
	// the other way round in any caller could deadlock against these paths.
	synchronized (rep_) {
	    synchronized (this) {
		try {
		    Enumeration messsagesEnum = messages.elements();
		    while (messsagesEnum.hasMoreElements()) {
			ELTMessage msg = (ELTMessage) messsagesEnum.nextElement();

			// Do not resend admin messages other than rejects.
			if (msg.isAdminType() && !msg.msgType().equals(ELT.MSGTYPE_REJECT)) {
			    continue;
			}

			// Set Possible Duplicate Flag.
			msg.setFieldValue(43, ELT.POSSDUPFLAG_POSSIBLE_DUPLICATE);

			setSenderAndTargetMessageInfo(msg, true);
			if (null != getConnectionName()) {
			    ELTValue senderSubId = msg.getFieldValueIfSet(16576);
			    if (senderSubId == null) {
				msg.setFieldValue(16576, getConnectionName().getName());
			    } else if (senderSubId.isNull()) {
				senderSubId.setValue(getConnectionName().getName());
			    }
			}
			// Sending time is refreshed on every resent copy, while PossDupFlag marks it as a
			// possible duplicate of the original.
			msg.populateSendingTime();

			ELTValidationMode level = getValidateOutgoingMessages();
			if (level != ELTValidationMode.OFF && !msg.isValid(level)) {
			    ELTSystem.getLogFacility().error().write(this, new Object[] { "Failed to resend message: ", msg });
			    continue;
			}
			// Each resent message gets a new connection message id, so resending the same range
			// twice produces separate log entries.
			setConnectionMessageId(msg, true);

			if (areResentMessagesRecoverable() && !isLogFacilitySubstitute_) {
			    pendingMsgLogFixFormatter_.formatMessageWithBodyLengthAndCheckSumGeneration(
				    (ELTFieldGroupContentIndexed) msg.getFields().getInternalContent(),
				    getConnectionConfig().getSubSecondPrecision(),
				    ELTEngineUtil.getTimePrecisionSchema(msg)
				    );

			    try {
				getMessageLogFacility().writeMessage(
					getConnectionConfig(),
					msg,
					0,
					true,
					pendingMsgLogFixFormatter_.getHeader(), 0,
					pendingMsgLogFixFormatter_.getHeaderSize(),
					pendingMsgLogFixFormatter_.getBody(), 0,
					pendingMsgLogFixFormatter_.getBodySize()
					);
			    } catch (PersistentStorageException e) {
				ELTSystem.getLogFacility().error().write(this, 2, new Object[] { ((Object) e).getClass().toString(), ": ", e.getMessage() });
				// With disconnectOnDBError_ set, a log write failure ends the resend and returns
				// zero even if earlier messages were already sent; otherwise the message is
				// skipped and the loop goes on.
				if (disconnectOnDBError_) {
				    state_.enterState(ELTEngineDefs.CONNECTION_STATE_EXPLICIT_LOGOUT);
				    state_.enterState(ELTEngineDefs.CONNECTION_STATE_DB_ERROR);
				    lastException_ = e;
				    stopRunning(localConnectionStatePublisher);
				    deactivateEngineProxy();
				    return 0;
				}
				deactivateEngineProxy();
				continue;
			    }
			}

			try {
			    // Only messages handed to rep_ without a SocketException count; a socket failure
			    // stops the connection and discards the running count.
			    rep_.send(msg, getEventServiceMsgPublisher(), localConnectionStatePublisher);
			    ++resendCount;
			}
			catch (SocketException se) {
			    ELTSystem.getLogFacility().error().write(this, 2, se);
			    stopRunning(localConnectionStatePublisher);
			    throw new ELTNotConnectedException(getConnectionName().getName());
			}
		    }
		} finally {
		    // Restore all original prefs.
		    this.publishSentAppMessages_ = origSendingPref;
		    sender.resumeRunning();
		}
	    }
	}
	
	return resendCount;
    }


    /**
     * Returns -1 when an admin message fails validation; nothing is written or posted in that
     * case.
     */
    public int send(ELTMessage msg, int sendingFrom, IELTMessagePublisher localMessagePublisher, IELTConnectionStatePublisher localConnectionStatePublisher)
	throws SocketException,
	       ELTMessageSendException,
	       PersistentStorageException
    {
	// Connection ID.
	int connectionMsgId;

	// Admin messages cannot be sent while the link is inactive.
	if (!isLinkActive() && msg.isAdminType()) {
	    throw new SocketException();
	}

	// Non-admin messages without a MsgSeqNum are only published.
	if (0 == msg.msgSeqNum() && !msg.isAdminType()) {
	    localMessagePublisher.publish(msg, true);
	    return msg.connectionMsgId();
	}

	// Set EltTrader State.
	msg.setFieldValue(16601, state_.getState());

	/* Do additional reworking of the message if it's an admin one.
	 * Note that since connectionMsgId_ is getting incremented here, this
	 * code cannot be coded to be idempotent as the resendMessage() routine is.
	 */
	boolean needPost = true;
	// Admin messages get their header, sending time and connection message id here, so calling
	// send twice on one admin message consumes two ids.
	if (msg.isAdminType()) {
	    setSenderAndTargetMessageInfo(msg, true);
	    if (null != getConnectionName()) {
		ELTValue senderSubId = msg.getFieldValueIfSet(16576);
		if (senderSubId == null) {
		    msg.setFieldValue(16576, getConnectionName().getName());
		} else if (senderSubId.isNull()) {
		    senderSubId.setValue(getConnectionName().getName());
		}
	    }
	    msg.populateSendingTime();

	    ELTValidationMode level = getValidateOutgoingMessages();
	    if (level != ELTValidationMode.OFF && !msg.isValid(level)) {
		ELTSystem.getLogFacility().error().write(this, new Object[] { "Failed to send message over the wire: ", msg });
		return -1;
	    }


	    connectionMsgId = setConnectionMessageId(msg, false);
	    
	    // Decide whether the sent admin message is posted to registered subscribers.
	    needPost = filterSentAdminMessage((ELTAdminMessage)msg, needPost);
	    
	    //didn't want to change the global msg seq num
	    int tempNum = msg.msgSeqNum();
	    // The sequence number is negated only while the log entry is written and restored right
	    // after, so the connection's own sequence counter is left as it was; sendingFrom then
	    // carries the positive number as a negative value.
	    msg.setFieldValue(34, -1 * tempNum);

	    try {

		// Log message.
		if (!isLogFacilitySubstitute_ && useSendingQueue_ ) {
		    pendingMsgLogFixFormatter_.formatMessageWithBodyLengthAndCheckSumGeneration(
			    (ELTFieldGroupContentIndexed) msg.getFields().getInternalContent(),
			    getConnectionConfig().getSubSecondPrecision(),
			    ELTEngineUtil.getTimePrecisionSchema(msg)
			    );

		    getMessageLogFacility().writeMessage(
			    getConnectionConfig(),
			    msg,
			    0,
			    true,
			    pendingMsgLogFixFormatter_.getHeader(), 0,
			    pendingMsgLogFixFormatter_.getHeaderSize(),
			    pendingMsgLogFixFormatter_.getBody(), 0,
			    pendingMsgLogFixFormatter_.getBodySize()
			    );
		}

	    } catch (PersistentStorageException e) {
		ELTSystem.getLogFacility().error().write(this, 2, new Object[] { ((Object) e).getClass().toString(), ": ", e.getMessage() });
	    }

	    msg.setFieldValue(34, tempNum);
	    // sendingFrom is replaced for admin messages, so a caller's value is ignored here; for
	    // MsgSeqNum 7 it becomes -7.
	    sendingFrom = -1 * tempNum;

	} else {
	    msg.populateSendingTime();
	    connectionMsgId = msg.connectionMsgId();
	}

	// The message reaches observers only if the admin filter allows it, the protocol marks the
	// type for observers, and it is an admin message or sent-message publishing is on.
	writeMessage(msg, sendingFrom,
		needPost && ELTSystem.protocol().isMessageForObservers(msg.msgType()) && (publishSentAppMessages_ || msg.isAdminType()),
		localMessagePublisher, localConnectionStatePublisher);

	// The last message type sent is recorded only while the link is active.
	if (isLinkActive()) {
	    // Record the last message sent.
	    setLastMessageSent(msg.msgType());
	}

	return connectionMsgId;
    }

    public void resumeReceiverThread()
    {
	// The field is read once into a local so a concurrent change cannot turn it null between the
	// check and the call.
	Receiver scapedReceiver = receiver;
	if(scapedReceiver != null)
	    scapedReceiver.resumeThread();
    }

    public void setSuspendReceiverThread(boolean bValue)
    {
	// The flag is stored even with no receiver, so it is available when one is created later.
	suspendReceiverThread_ = bValue;
	Receiver scapedReceiver = receiver;
	if(scapedReceiver != null)
	    scapedReceiver.setSuspendThread(bValue);
    }

    public final boolean getSuspendReceiverThread()
    {
	return suspendReceiverThread_;
    }

}
