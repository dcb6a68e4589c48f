/*
 * Implements a connection with no remote side. Starting and stopping only flip a connected flag
 * and the connection state flags. Each message that passes the publish gate is stamped, written to
 * the message log, validated if configured, and then handed to this connection's own subscribers.
 * The gate is publishSentAppMessages_, which postInternalMessage overrides for the calling thread
 * through forcePublish_. Message preparation and logging run under the dispatcher's monitor, and
 * subscriber updates run after the monitor is released. Sequence numbers, resends, handlers, hold
 * and mute have no effect here: they return fixed values, do nothing, or throw
 * UnsupportedOperationException.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.esevent.ELTAdminMessageEvent;
import com.zalrizo.eltrader.engine.esevent.ELTAppMessageEvent;
import com.zalrizo.eltrader.engine.esevent.ELTMessageEvent;
import com.zalrizo.eltrader.message.ELTAdminMessage;
import com.zalrizo.eltrader.message.ELTAppMessage;
import com.zalrizo.eltrader.message.ELTInvalidLogonException;
import com.zalrizo.eltrader.message.ELTInvalidMessageException;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.fieldgroup.ELTFieldGroupContentIndexed;
import com.zalrizo.eltrader.util.ELTUtilityFunctions;
import com.zalrizo.eltrader.util.boolexpr.ELTMessageBoolExpr;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.xml.XMLData;

import java.util.Date;

import javax.jms.JMSException;

public final class ELTLoopbackDispatcher
        extends ELTDispatcherBase {
    /**
     * Set by startRunningImpl and cleared by stopRunning; isConnected and pingConnection return it
     * unchanged.
     */
    private boolean connected = false;
    /**
     * Holds TRUE only while postInternalMessage is running on the current thread, and is null or
     * the restored earlier value otherwise.
     */
    private final ThreadLocal<Boolean> forcePublish_ = new ThreadLocal<Boolean>();

    ELTLoopbackDispatcher(ELTLoopbackPeer engine, ELTConnectionName name) {
        super(engine);
        // connectionName_ must be set first, because initializeEngineEventPublisher builds the
        // publisher from it.
        connectionName_ = name;
        initializeEngineEventPublisher();
        XMLData connectionProp = getConnectionProperties();
        parseProperties(connectionProp);
        configureMessageFormatParameters(name, connectionProp);
        setInitialStandbyMode();
    }

    public void activate() {
        // In standby or maintenance mode, neither the base activation nor startRunning takes
        // place.
        if (getStandbyMode() || isMaintenanceMode()) {
            return;
        }
        super.activate();
        try {
            startRunning();
        }catch (ELTInvalidLogonException le){
            ELTSystem.getLogFacility().error().write(le);
        }
    }

    public void deactivate() {
        super.deactivate();
        ELTDispatcherBase.ConnectionStatePublisher publisher = getLocalConnectionStatePublisher();
        Throwable primaryError = null;
        try {
            stopRunning(publisher);
        }
        catch (Throwable error)
        {
            primaryError = error;
            throw error;
        }
        finally {
            // If stopRunning failed, an error from close is attached as suppressed so that the
            // original error still propagates. Otherwise an error from close propagates itself.
            if (publisher != null) if (primaryError != null) try {
                publisher.close(); } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else publisher.close();
        }
    }

    public final synchronized void startRunningImpl(IELTConnectionStatePublisher publisher)
            throws ELTInvalidLogonException
    {
        // A refusal here logs an error and returns without changing connected, the state flags, or
        // publishing.
        if ((getStandbyMode()) || (isMaintenanceMode()))
        {
            ELTSystem.getLogFacility().error().write(0, new StringBuilder().append("Connection '").append(getConnectionName()).append("' cannot be connected while being in ").append(getStandbyMode() ? "standby" : "maintenance").append(" mode.").toString());
            return;
        }
        connected = true;

        // Each flag that stopRunning changes is flipped the other way here, and publish is called
        // once, after all of them are set.
        state_.enterState(ELTEngineDefs.CONNECTION_STATE_SESSION_ACTIVE);
        state_.enterState(ELTEngineDefs.CONNECTION_STATE_LINK_ACTIVE);
        state_.leaveState(ELTEngineDefs.CONNECTION_STATE_STOPPED);
        state_.leaveState(ELTEngineDefs.CONNECTION_STATE_EXPLICIT_LOGOUT);
        state_.enterState(ELTEngineDefs.CONNECTION_STATE_STARTED);
        publisher.publish();
    }

    /**
     * Credentials are ignored, so this call behaves exactly like the single-argument form.
     */
    public final void startRunningImpl(Object credentials, IELTConnectionStatePublisher publisher)
            throws ELTInvalidLogonException
    {
        startRunningImpl(publisher);
    }

    /**
     * The explanation is not used.
     */
    public final synchronized void stopRunningImpl(String explanation, IELTConnectionStatePublisher publisher)
    {
        stopRunning(publisher);
    }

    public final synchronized void stopRunning(IELTConnectionStatePublisher publisher)
    {
        // Unlike startRunningImpl, this does not check standby or maintenance mode, so it always
        // clears the flag and publishes.
        connected = false;

        state_.leaveState(ELTEngineDefs.CONNECTION_STATE_SESSION_ACTIVE);
        state_.leaveState(ELTEngineDefs.CONNECTION_STATE_LINK_ACTIVE);
        state_.leaveState(ELTEngineDefs.CONNECTION_STATE_STARTED);
        state_.enterState(ELTEngineDefs.CONNECTION_STATE_STOPPED);
        state_.enterState(ELTEngineDefs.CONNECTION_STATE_EXPLICIT_LOGOUT);
        publisher.publish();
    }

    public final void resetConnection()
    {
    }

    /**
     * The timeout is ignored; the result is the connected flag.
     */
    public final boolean pingConnection(int timeout)
    {
        return connected;
    }

    public final int sendMessage(Object message)
            throws ELTInvalidMessageException, PersistentStorageException
    {
        // Uses the same close-with-suppression pattern as deactivate, so the publisher is closed
        // after the send whether it succeeds or throws.
        ELTDispatcherBase.ConnectionStatePublisher publisher = getLocalConnectionStatePublisher();
        Throwable primaryError = null;
        try {
            return sendMessageImpl(message, publisher);
        }
        catch (Throwable error)
        {
            primaryError = error;
            throw error;
        }
        finally {
            if (publisher != null) if (primaryError != null) try {
                publisher.close(); } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else publisher.close();
        }
    }

    /**
     * Returns -1 without doing anything unless publishing of sent app messages is enabled.
     * postInternalMessage forces publishing for the length of one call on its own thread.
     */
    public final int sendMessageImpl(Object message, IELTConnectionStatePublisher publisher)
            throws ELTInvalidMessageException, PersistentStorageException
    {
        if (!publishSentAppMessages_ && !Boolean.TRUE.equals(forcePublish_.get()))
            return -1;
        ELTMessage sendMsg = null; ELTMessage posting = null;
        int msgID = -1;
        // Everything from conversion to logging runs under this lock. The lock also guards
        // pendingMsgLogFixFormatter_, whose header and body buffers are filled and then read for
        // the log write.
        synchronized (this) {
            posting = ELTEngineUtil.convertToMessage(message, getProtocolVersion(), true);
            if (posting == null)
            {
                throw new ELTInvalidMessageException(getConnectionName().getName());
            }
            setSenderAndTargetMessageInfo(posting, false);
            if (getConnectionName() != null) {
                posting.setFieldValue(16576, getConnectionName().getName());
            }
            posting.setFieldValue(34, 0);
            posting.populateSendingTime();
            // This id is what sendMessage returns to callers on success.
            msgID = setConnectionMessageId(posting, false);

            posting.getFields().setFieldValue(16576, connectionName_.getName());

            boolean accepted = true;
            if (messagePreprocessor_ != null) {
                // Admin messages are always accepted. The short-circuit also ensures that the
                // ELTAppMessage cast is applied only to non-admin messages. A rejected app message
                // is still logged below but is not published.
                accepted = posting.isAdminType() || messagePreprocessor_.preprocessPostedAppMessage((ELTAppMessage)posting);
                if (ELTUtilityFunctions.isMessageFromCounterParty(posting)) {
                    messagePreprocessor_.preprocessReceivedBeforeDB(posting);
                }
            }
            // sendMsg is what subscribers receive and dbMsg is what is logged. Without a
            // converter, or for admin messages, both are the posting itself.
            sendMsg = accepted ? posting : null;
            ELTMessage dbMsg = posting;
            if ((formatConverter_ != null) &&  (!posting.isAdminType()))
            {
                sendMsg = accepted ? convertMessageIfNecessary(posting, publishFormat_) : null;
                dbMsg = convertMessageIfNecessary(posting, wireFormat_);
            }
            // Fails when an accepted message could not be converted for publishing, or when the
            // log form could not be produced. A log-form failure takes precedence and names
            // wireFormat_; otherwise the exception names publishFormat_.
            if ((accepted && (sendMsg == null)) || (dbMsg == null)) {
                ELTSystem.getLogFacility().error().write(this, new Object[] { "Message was neither sent nor published: ", posting });
                if (dbMsg == null) {
                    throw ELTInvalidMessageException.createFormatConversionException(getConnectionName().getName(), wireFormat_, posting);
                }

                throw ELTInvalidMessageException.createFormatConversionException(getConnectionName().getName(), publishFormat_, posting);
            }

            try
            {
                // When isLogFacilitySubstitute_ is set, nothing is written to the message log, but
                // the validation below still runs.
                if (!isLogFacilitySubstitute_)
                {
                    ELTFieldGroupContentIndexed contentIndexed = (ELTFieldGroupContentIndexed)dbMsg.getFields().getInternalContent();
                    this.pendingMsgLogFixFormatter_.formatMessageWithBodyLengthAndCheckSumGeneration(contentIndexed, getConnectionConfig().getSubSecondPrecision(), ELTEngineUtil.getTimePrecisionSchema(dbMsg));

                    boolean isReceived = !ELTUtilityFunctions.isMessageFromCounterParty(dbMsg);

                    getMessageLogFacility().writeMessage(getConnectionConfig(), dbMsg, 0, isReceived, this.pendingMsgLogFixFormatter_.getHeader(), 0, this.pendingMsgLogFixFormatter_.getHeaderSize(), this.pendingMsgLogFixFormatter_.getBody(), 0, this.pendingMsgLogFixFormatter_.getBodySize());
                }

                ELTValidationMode validationMode = getValidateOutgoingMessages();
                // Validation runs on the logged form, after the log write.
                if (validationMode != ELTValidationMode.OFF)
                    dbMsg.isValid(validationMode);
            }
            catch (PersistentStorageException e)
            {
                ELTSystem.getLogFacility().error().write(this, 2, new Object[] { e.getClass().toString(), ": ", e.getMessage() });
                // With disconnectOnDBError_ set, the dispatcher stops itself before rethrowing. In
                // either case, no subscriber is updated for this message.
                if (disconnectOnDBError_) {
                    lastException_ = e;
                    stopRunning(publisher);
                }
                throw e;
            }
        }
        // Subscribers are updated outside the lock. sendMsg is null here only when the
        // preprocessor rejected the message.
        if (sendMsg != null) {
            updateSubscribers(sendMsg);
        }
        return msgID;
    }

    public final int postInternalMessage(Object message)
            throws ELTInvalidMessageException, PersistentStorageException
    {
        // The previous value is restored in finally. The override is kept per thread, so
        // concurrent calls do not see each other's override.
        Boolean prev = forcePublish_.get();
        forcePublish_.set(Boolean.TRUE);
        try {
            // Routing through sendMessage keeps publisher handling identical to normal sends.
            return sendMessage(message);
        } finally {
            forcePublish_.set(prev);
        }
    }

    public final int sendAdminMessage(Object message)
            throws ELTInvalidMessageException, PersistentStorageException
    {
        // Admin messages take the same path, including the publishSentAppMessages_ gate in
        // sendMessageImpl.
        return sendMessage(message);
    }

    public final int resendMessages(Date startTimestamp, Date endTimestamp, ELTMessageBoolExpr filter)
    {
        ELTSystem.getLogFacility().warning().write(this, 0, "Cannot resend messages on loopback connection.");
        return 0;
    }

    public final boolean isConnected()
    {
        return connected;
    }

    public final IELTConnectionHandler getConnectionHandler()
    {
        return null;
    }

    public final Date getLastResetTime()
    {
        // resetConnection does nothing, so a fixed time one millisecond after the epoch is
        // reported.
        return new Date(1L);
    }

    public final void setConnectionHandler(IELTConnectionHandler connectionHandler)
    {
    }

    /**
     * Sequence numbers are not tracked: the setters do nothing and the getters return 0.
     */
    public final void setOutgoingSeqNumber(int seqNumber)
    {
    }

    public final void setIncomingSeqNumber(int seqNumber)
    {
    }

    public final int getIncomingSeqNumber()
    {
        return 0;
    }

    public final int getOutgoingSeqNumber()
    {
        return 0;
    }

    protected void initializeEngineEventPublisher()
    {
        // The publisher is created only when absent, so calling this again keeps the existing one.
        if (enginePublisher_ == null) {
            // Types 1 and 2 are the admin and application types that updateSubscribers publishes
            // under; type 0 is registered as well.
            int[] event_types = { 0, 1, 2 };
            enginePublisher_ = new ELTEnginePublisher(connectionName_, event_types);
        }
    }

    public final void updateSubscribers(ELTMessage message)
    {
        if (message == null) {
            return;
        }

        // Direct subscribers are updated before the subscriber-count check, so they receive every
        // message even when no event subscribers exist.
        ELTEngineProxy.getInstance().updateDirectSubscribers(message);
        // Messages from the counterparty update the received-side state, and all other messages
        // update the sent-side state.
        if (ELTUtilityFunctions.isMessageFromCounterParty(message)) {
            updateStateWithReceivedMessageInfo(message);
        } else {
            updateStateWithSentMessageInfo(message);
        }

        int msgType = message.isAdminType() ? 1 : 2;
        try {
            // With no subscribers of either kind for this type, the event and the field 16576
            // stamp are skipped, and only the internal posting is reported.
            if ((enginePublisher_.getSubscribersCount(msgType) < 1) &&
                    (ELTEnginePublisher.getFilteredSubscribersCount(connectionName_, msgType) < 1)) {
                reportInternalPosting(message);
                return;
            }
            message.getFields().setFieldValue(16576, connectionName_.getName());

            ELTMessageEvent event;
            if (msgType == 1)
                event = new ELTAdminMessageEvent((ELTAdminMessage)message);
            else {
                event = new ELTAppMessageEvent((ELTAppMessage)message);
            }
            // If either publish throws JMSException, the error is logged and reportInternalPosting
            // is not called for this message.
            enginePublisher_.publishEvent(msgType, event);
            ELTEnginePublisher.publishToFilteredSubscribers(connectionName_, msgType, event);
            reportInternalPosting(message);
        } catch (JMSException ex) {
            ELTSystem.getLogFacility().error().write(this, 0, ex);
        }
    }

    /**
     * Hold and mute are not supported on this connection; each of these eight methods throws
     * UnsupportedOperationException.
     */
    public void putOnHold(String connectionName)
    {
        throw new UnsupportedOperationException();
    }

    public String getHoldReason()
    {
        throw new UnsupportedOperationException();
    }

    public void removeFromHold()
    {
        throw new UnsupportedOperationException();
    }

    public boolean isOnHold()
    {
        throw new UnsupportedOperationException();
    }

    public void mute(String connectionName)
    {
        throw new UnsupportedOperationException();
    }

    public String getMuteReason()
    {
        throw new UnsupportedOperationException();
    }

    public void unmute()
    {
        throw new UnsupportedOperationException();
    }

    public boolean isMuted()
    {
        throw new UnsupportedOperationException();
    }

    public String toString() {
        return "Loopback dispatcher " + getName();
    }
}
