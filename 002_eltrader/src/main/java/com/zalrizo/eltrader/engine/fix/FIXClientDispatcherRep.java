/*
 * Client-side FIX dispatcher that runs the Logon handshake for its owning connection. Before
 * sending Logon it restores the incoming and outgoing sequence numbers and the connection's
 * uniform message id; each source is either a reset done on every connect, the persistent message
 * log, in-memory values kept when a log substitute is used, or a full reset after a missed reset
 * time. It then sends Logon, waits up to the logon timeout for the reply and, if the link is still
 * up and has not timed out, marks the session active and saves the sent fields as the logon
 * parameters. Exceeding the out-of-sequence limit moves the connection to explicit logout and
 * stops it.
 */
package com.zalrizo.eltrader.engine.fix;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTClientDispatcher;
import com.zalrizo.eltrader.engine.ELTEngineDefs;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.ELTMessageLogSubstitute;
import com.zalrizo.eltrader.engine.IELTConnectionStatePublisher;
import com.zalrizo.eltrader.engine.fix.message.FIXAdminMessage;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.util.PersistentStorageException;

import java.net.Socket;
import java.net.SocketException;
import java.util.Date;

/**
 * FIX class that handles the ELTClientDispatcherRep for FIX.
 */
public class FIXClientDispatcherRep extends FIXDispatcherRep {

    /**
     * The protocol version goes into the Logon message; the wire version is stored next to it in
     * an inherited field.
     */
    public FIXClientDispatcherRep(ELTClientDispatcher squeue, String protocolVersion, String wireProtocolVersion) {
        super(squeue);
        this.protocolVersion_ = protocolVersion;
        this.wireProtocolVersion_ = wireProtocolVersion;
    }

    /**
     * Passing null makes the main overload use the owner's configured logon parameters.
     */
    public void logon(IELTConnectionStatePublisher statePublisher) throws SocketException, PersistentStorageException {
        logon(null, statePublisher);
    }

    public void logon(ELTFieldGroup logonParameters, IELTConnectionStatePublisher statePublisher) throws SocketException, PersistentStorageException {

        ELTFieldGroup logonParametersHelper = (logonParameters != null ? logonParameters : owner_.getLogonParameters());

        // The finally block below leaves this state, but only after the try is entered; the early
        // return for a missing socket happens before that.
        owner_.getState().enterState(ELTEngineDefs.CONNECTION_STATE_LOGON_IN_PROGRESS);
        // With encryption enabled, a new encryption session is started and bound to the socket's
        // remote port; without a socket the method returns and no Logon is sent.
        if (encryptionHandler_ != null) {
            encryptionHandler_.startNewSession();
            Socket socket = owner_.getSocket();
            if (socket == null) {
                return;
            }

            encryptionHandler_.setConnectionPort(socket.getPort());
        }

        FIXAdminMessage m = new FIXAdminMessage(FIX.msgLogon, protocolVersion_);

        // Add logon parameters from the configuration
        if (logonParametersHelper != null) {
            // Session-critical fields are stripped before the configured fields are copied in, and
            // only fields with non-empty values are added.
            ELTEngineUtil.removeSessionCriticalFields(logonParametersHelper);
            m.getFields().addNonEmptyFieldsFromGroup(logonParametersHelper);
        }

        Date resetTimeOverride = null;

        // Examine the state of message log and connection configuration
        // relevant to message sequence numbers.
        // Connection configuration at times overrides the state of message log.
        // Connection configured to reset sequence numbers on each connect
        // atempt overrides any and all information about last sequence
        // numbers in the message DB.
        // If such a connection releases a new trading day number then
        // the other maessage sequence number resetting is skipped.
        if (owner_.getConnectionConfig().getResetSeqNumOnConnect()) {

            // Resetting on every connect sets ResetSeqNumFlag on the Logon and leaves
            // resetTimeOverride null, so the sequence numbers are then loaded in the first branch
            // below.
            ELTSystem.getLogFacility().debug().write(owner_, "Reset connection configured for each connect attempt.");
            owner_.resetConnectionImpl(statePublisher);
            m.setResetSeqNumFlag(true);

        } else {
            // A non-null missed reset time selects one of the two later branches instead of the
            // normal load.
            resetTimeOverride = owner_.getMissedResetTime();
        }

        if (null == resetTimeOverride) {
            // Message id initialization is skipped when the message log is only a substitute.
            if (!(owner_.getMessageLogFacility() instanceof ELTMessageLogSubstitute)) {
                owner_.initializeMessageId();
            }
            // Set incomming sequence number

            if (owner_.getMessageLogFacility() instanceof ELTMessageLogSubstitute) {
                // With a substitute log the in-memory number is kept and set to 0 only when it is
                // still undefined.
                if (ELTEngineDefs.SEQNUM_UNDEFINED == getIncomingSeqNumber()) {
                    lastInSeqNumber_.set(0);
                }
            } else {
                try {

                    // Reads the last good incoming sequence number logged since the last reset
                    // time; a storage failure is logged and the number falls back to 0.
                    lastInSeqNumber_.set(owner_.getMessageLogFacility().getLastGoodMsgSeqNum(false, owner_.getConnectionName(),
                            owner_.getLastResetTime()));
                } catch (PersistentStorageException be) {

                    ELTSystem.getLogFacility().error().write(be);
                    lastInSeqNumber_.set(0);
                }

                ELTSystem.getLogFacility().info().write(0, new Object[]{"Setting incoming sequence number to ", new Integer(
                        lastInSeqNumber_.get()), "  Last reset time was: ", owner_.getLastResetTime()});
            }
            // Set outgoing sequence number
            if (owner_.getMessageLogFacility() instanceof ELTMessageLogSubstitute) {
                if (ELTEngineDefs.SEQNUM_UNDEFINED == getOutgoingSeqNumber()) {
                    lastOutSeqNumber_.set(0);
                }
            } else {
                try {
                    lastOutSeqNumber_
                            .set(owner_.getMessageLogFacility().getLastGoodMsgSeqNum(true, owner_.getConnectionName(), owner_.getLastResetTime()));
                    // The configured increment is added to the last logged outgoing number; for
                    // example, a logged 41 with an increment of 10 gives 51.
                    lastOutSeqNumber_.addAndGet(owner_.getConnectionConfig().getOutgoingSeqNumIncrement());
                } catch (PersistentStorageException be) {

                    ELTSystem.getLogFacility().error().write(be);
                    lastOutSeqNumber_.set(0);
                }

                ELTSystem.getLogFacility().info().write(0, new Object[]{"Setting outgoing sequence number to ", new Integer(lastOutSeqNumber_.get())});
            }

            // Set connection' uniform message sequence number
            if (owner_.getMessageLogFacility() instanceof ELTMessageLogSubstitute) {
                // Only the substitute log needs this default; the uniform id is not touched here
                // for a real log.
                if (ELTEngineDefs.SEQNUM_UNDEFINED == owner_.getConnectionUniformMessageId()) {
                    owner_.setConnectionUniformMessageId(0);
                }
            }

        } else if (owner_.getMessageLogFacility().getClass().equals(ELTMessageLogSubstitute.class)) {
            // Recover the last message sequence numbers from DB
            // when database loging  is disabled and there is no other
            // way to get it out.
            ELTSystem.getLogFacility().info().write(owner_, "Skip reset settings. Reason: DB loggin disabled.");

            // Set incomming sequence number
            if (ELTEngineDefs.SEQNUM_UNDEFINED == getIncomingSeqNumber()) {
                // Reached only when the log's class is exactly the substitute class and a missed
                // reset is pending; each value is loaded only if it is still undefined, and 0 is
                // used when loading fails.
                try {
                    lastInSeqNumber_.set(owner_.getMessageLogFacility().getLastGoodMsgSeqNum(false, owner_.getConnectionName(),
                            owner_.getLastResetTime()));
                } catch (PersistentStorageException be) {

                    ELTSystem.getLogFacility().error().write(be);
                    lastInSeqNumber_.set(0);
                }

                ELTSystem.getLogFacility().info().write(0, new Object[]{"Setting incoming sequence number to ", new Integer(
                        lastInSeqNumber_.get()), "  Last reset time was: ", owner_.getLastResetTime()});
            }

            // Set outgoing sequence number
            if (ELTEngineDefs.SEQNUM_UNDEFINED == getOutgoingSeqNumber()) {
                try {
                    lastOutSeqNumber_
                            .set(owner_.getMessageLogFacility().getLastGoodMsgSeqNum(true, owner_.getConnectionName(), owner_.getLastResetTime()));
                } catch (PersistentStorageException be) {

                    ELTSystem.getLogFacility().error().write(be);
                    lastOutSeqNumber_.set(0);
                }

                ELTSystem.getLogFacility().info().write(0, new Object[]{"Setting outgoing sequence number to ", new Integer(lastOutSeqNumber_.get())});
            }

            // Set connection' uniform message sequence number
            if (ELTEngineDefs.SEQNUM_UNDEFINED == owner_.getConnectionUniformMessageId()) {
                // The uniform message id is recovered from the log by connection name, defaulting
                // to 0 on a storage error.
                try {
                    owner_.setConnectionUniformMessageId(owner_.getMessageLogFacility().getLastConnectionUniformMessageId(owner_.getConnectionName()));
                } catch (PersistentStorageException be) {

                    ELTSystem.getLogFacility().error().write(be);

                    owner_.setConnectionUniformMessageId(0);
                }
            }
        } else {

            // Reset is needed since we cannot recover message
            // sequence numbers from the DB
            lastInSeqNumber_.set(0);
            // For any other log, both counters drop to 0 and the missed reset is handled with the
            // stored reset time.
            lastOutSeqNumber_.set(0);
            handleMissedReset(resetTimeOverride);
        }

        // Ensure that the correct trading day number
        // is generated
        Date now = new Date(System.currentTimeMillis());
        // The trading day start is recalculated from the current wall-clock time.
        owner_.calculateTradingDayStartForCurrentTime(now);

        // The interval is held in milliseconds and sent in seconds; 20000 ms goes out as
        // HeartBtInt 20. When enabled, tag 789 carries the next expected incoming number, so a
        // last incoming 41 sends 42.
        m.setHeartBtInt(heartBeatInterval_ / 1000);
        if (owner_.getEnableNextExpectedMsgSeqNumHandling()) {
            // 789 = NextExpectedMsgSeqNum
            m.setFieldValue(789, lastInSeqNumber_.get() + 1);
        }

        try {
            ELTSystem.getLogFacility().info().write(owner_, 0, new Object[]{"Logon timeout interval is set to ", new Integer(logonTimeout_ / 1000)});

            // Waiting for the Logon reply is set up before the Logon is sent.
            owner_.prepareToWaitForMessage(FIX.msgLogon);

            // The reset flag (tag 141) goes out only when the outgoing counter is 0, and in that
            // case resetRequestWasSent_ is raised; otherwise the flag is removed from the message.
            if (m.isResetSeqNum()) {
                if (lastOutSeqNumber_.get() == 0) {
                    // raise resetRequestWasSent flag and
                    // we should not reset twice
                    // if we send it because session
                    // attribute ResetSeqNumOnConnect=Y
                    resetRequestWasSent_.set(true);
                } else {
                    m.getFields().removeField(141);
                }
            }
            send(m, owner_.getEventServiceMsgPublisher(), statePublisher);

            // Blocks up to logonTimeout_ for the reply; success requires the link to be active and
            // the connection not in the timed-out state.
            owner_.waitForMessage(FIX.msgLogon, logonTimeout_, statePublisher);
            if (owner_.isLinkActive() && !owner_.getState().isStateActive(ELTEngineDefs.CONNECTION_STATE_TIMED_OUT)) {
                owner_.setSessionActive(true);

                owner_.getState().setHeartbeats(heartBeatInterval_ / 1000);
                statePublisher.publish();
                ELTSystem.getLogFacility().info().write(owner_, 0, "Logged on. The session is active.");

                // prepare the fields for recording into the DB
                ELTFieldGroup copyFields = new ELTFieldGroup();
                // A copy of the sent fields, minus those not allowed for Logon in this
                // connection's protocol version, becomes the stored logon parameters.
                copyFields.addFieldsFromGroup(m.getFields());
                ELTEngineUtil.removeUnsatisfactoryFields(copyFields, ELT.MSGTYPE_LOGON, ELTEngineUtil.getProtocolVersion(owner_
                        .getConnectionName()));
                owner_.setLogonParameters(copyFields);

            }

        } finally {
            // These run whether or not sending or waiting throws, so the wait, the in-progress
            // state and the reset-sent flag are always cleared.
            owner_.stopWaitingForMessage();
            owner_.getState().leaveState(ELTEngineDefs.CONNECTION_STATE_LOGON_IN_PROGRESS);
            resetRequestWasSent_.set(false);
        }

    }

    /**
     *@see com.zalrizo.eltrader.engine.fix.FIXDispatcherRep#handleOutOfSeqCountExceededMax(IELTConnectionStatePublisher)
     */
    protected void handleOutOfSeqCountExceededMax(IELTConnectionStatePublisher statePublisher) {

        // Entering explicit logout before stopping marks the stop as a deliberate logout.
        owner_.getState().enterState(ELTEngineDefs.CONNECTION_STATE_EXPLICIT_LOGOUT);
        owner_.stopRunning(statePublisher);
    }
}
