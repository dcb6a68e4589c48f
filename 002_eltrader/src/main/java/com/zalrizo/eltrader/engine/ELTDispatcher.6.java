package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.schedule.ELTConnectionScheduler;
import com.zalrizo.eltrader.engine.stats.ELTConnectionStats;
import com.zalrizo.eltrader.message.ELTAdminMessage;
import com.zalrizo.eltrader.message.ELTAppMessage;
import com.zalrizo.eltrader.message.ELTBadCRCException;
import com.zalrizo.eltrader.message.ELTIllegalFieldDataException;
import com.zalrizo.eltrader.message.ELTIllegalFieldException;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.ELTMessageFactory;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedFixParser;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedFixParserException;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedProtocolVersion;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTNonMetaDataFieldCollectionStats;
import com.zalrizo.eltrader.util.ELTAsciiUtilityFunctions;
import com.zalrizo.util.BadInputStreamException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.crypt.CryptException;
import com.zalrizo.util.thread.MutexEvent;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public abstract class ELTDispatcher extends ELTDispatcherBase {
    private static final boolean writeAppMessagesToSocket;
    private static final String writeAppMessagesToSocketProperty = ELTDispatcher.class.getPackage().getName() + ".writeAppMessagesToSocket";
    private static final String hashCodeMethodName = "hashCode";
    private volatile InputStream inputStream;
    private volatile OutputStream outputStream;
    private Sender senderThread;
    private Receiver receiverThread;
    protected IELTDispatcherRep rep_;
    private String lastMessageReceived = ELT.msgInvalid;
    private String lastMessageSent = ELT.msgInvalid;
    private String awaitedMessage = ELT.msgInvalid;
    private MutexEvent outgoingMutexEvent = new MutexEvent(false, true);
    private MutexEvent incomingMutexEvent = new MutexEvent(false, true);
    private long idleMillis = 0L;
    private long lastSendTime = 0L;
    protected String[] resetTimeList_;
    protected Date lastResetTime_;
    protected Date tradingDayStartTime_;
    protected Object helperLock_ = new Object();
    protected Object connectionMsgIdLock_ = new String("ConnectionMsgIdLock");
    private boolean activityWatcherActive = false;
    private ActivityWatcher activityWatcher = null;

    protected final void readMessage(IELTMessagePublisher messagePublisher_, IELTConnectionStatePublisher statePublisher_) {
        ELTMessage msg = null;
        String msgType = null;
        ELTConnectionStats connectionStats = getConnectionStats();
        boolean uninitInProgress = false;
        boolean mustLogPartialMessage = false;
        boolean publishMessage = true;
        long parsingTimeStamp = 0;
        boolean mustPutOnHold = false;

        // Both events are read into locals once, because reinitializeReceiverThreadVariables swaps
        // the fields for new instances; the comparison further down detects such a swap while this
        // thread is blocked on the old event.
        MutexEvent outgoingMutexEvent = this.outgoingMutexEvent;
        MutexEvent incomingMutexEvent = this.incomingMutexEvent;
        ELTIndexedFixParser fixParser_ = this.fixParser_;
        ELTConnectionState state_=this.state_;
        try {

            try {
                msg = fixParser_.parse(istream(), connectionStats != null);
                if (connectionStats != null
                        && !msg.isAdminType()) {
                    parsingTimeStamp = connectionStats.getParsingTimeRecord()
                            .makeTimeStamp();
                    connectionStats.getParsingTimeRecord().processMeasurement(
                            parsingTimeStamp
                                    - msg.getStartParsingTimestamp());
                }
                msgType = msg.msgType();

                if (getIncomingSpeedLimitDetector() != null
                        && !msg.isAdminType()) {
                    // Only application messages count toward the incoming speed limit. Depending
                    // on the configuration, reaching it either sets mustPutOnHold, which the
                    // finally block acts on, or is enforced right away by the detector.
                    getIncomingSpeedLimitDetector().tick();
                    if (getConnectionConfig()
                            .getPutOnHoldWhenIncomingSpeedLimitReached()) {
                        mustPutOnHold = getIncomingSpeedLimitDetector()
                                .isLimitReached();
                    } else {
                        getIncomingSpeedLimitDetector().enforceSpeedLimit();
                    }
                }

                if (activityWatcherActive)
                  activityWatcher.activityOccurred();

            } catch (ELTIndexedFixParserException e) {
                msg = e.getReadMessage();
                if (msg != null) {
                    msgType = msg.msgType();
                    if (e.getNestedException() != null)
                        throw e.getNestedException();
                    uninitInProgress = handleWrongMessage(msg, e, fixParser_.getMessageString(), fixParser_, statePublisher_);
                } else {
                    ELTSystem.getLogFacility().error().write(
                            this,
                            0,
                            new Object[] {
                                    e,
                                    "Last read data from wire: ",
                                    new String(fixParser_.getReadData()
                                            .getBuffer(), 0, fixParser_
                                            .getReadData().size()) });
                }
                return;
            } catch (EOFException x) {
                if (GlobalSystem.isUninitializing())
                    return;
                if (ELTSystem.getLogFacility().info().isEnabled()) {
                    Socket socket = getSocket();
                    if(socket==null)
                      return;
                          ELTSystem.getLogFacility().info().write(this,0,new Object[]{
                                    "End of file read on socket. ",
                                    "Socket from ",
                                    UtilityFunctions.getHostName(socket.getLocalAddress()) + ":" + socket.getLocalPort(),
                                    " to ",
                                    UtilityFunctions.getHostName(socket.getInetAddress()) + ":" + socket.getPort(),
                                    " was closed. ",
                                    "Last received buffer was: ",
                                    fixParser_.getMessageString(),
                          });
                }

                stopRunning(statePublisher_);
                return;
            } catch (NullPointerException e) {
                if (isLinkActive()&& !GlobalSystem.isUninitializing()) {
                    throw e;
                }
                return;
            } catch (IOException e) {
                if (isLinkActive()&& !GlobalSystem.isUninitializing()) {
                    throw e;
                }
                return;
            }

            if (isLinkActive()) {
                if (rep_.getEncryptionMethod() > ELT.ENCRYPTMETHOD_NONE_OR_OTHER) {
                    msg = rep_.decryptMessage(msg, fixParser_.getReadData());
                }

                addThreadDebugInfo(msg);
                if (ELTSystem.getLogFacility().debug().isEnabled()) {
                    int logLevel = ELTSystem.getLogFacility().debug()
                            .getOutputLevel();

                    switch (logLevel) {
                    case 0:
                        ELTSystem.getLogFacility().debug().write(
                                this,0,
                                new Object[] {
                                        "Message received: ",
                                        ELTSystem.protocol().userFunctions()
                                                .messageSummary(msg) });
                        break;
                    case 1:
                        if (getMessageLogFacility() == null
                                || getMessageLogFacility()
                                        .isMessageForLog(msg)) {
                            ELTSystem.getLogFacility().debug().write(
                                    this, logLevel,
                                    new Object[] { "Message received: ",
                                                   msg.toString() });
                        }
                        break;
                    case 2:
                        ELTSystem.getLogFacility().debug().write(
                                this, 2,
                                new Object[] {
                                        "Received from wire: [",
                                        ELTAsciiUtilityFunctions.toString(
                                                fixParser_.getReadData().getBuffer(),
                                                fixParser_.getGarbageSize(),
                                                fixParser_.getReadData()
                                                        .getLength()
                                                        - fixParser_.getGarbageSize()),
                                        "]" });

                        ELTSystem.getLogFacility().debug().write(
                                this, logLevel,
                                new Object[] { "Message received: ",
                                               msg.toString() });
                        break;
                    }
                }
                // connectionMsgIdLock_ serializes message id assignment and persistence against
                // other users of the lock, so ids and the persisted order stay consistent.
                synchronized (connectionMsgIdLock_) {
                    msg.setFieldValue(16575, true);
                    setTimeSinceLastReceive(0);
                    rep_.setLastReceivedHadIncorrectProtocolVersion(false);
                    rep_.setLastReceivedMessageWasInvalid(false);
    
                    boolean hasWrongProtocolVersion = false;
    
                    // The wire version is compared only when one is configured and validation is
                    // not OFF. The app protocol version is overwritten only when the wire version
                    // matched.
                    if (rep_.getWireProtocolVersion() != null)
                        if (getValidateIncommingMessages() != ELTValidationMode.OFF)
                            hasWrongProtocolVersion = !rep_.getWireProtocolVersion().equals(msg.wireProtocolVersion());
    
                    if (hasWrongProtocolVersion)
                        rep_.setLastReceivedHadIncorrectProtocolVersion(true);
    
                    if (rep_.getProtocolVersion() != null
                            && !rep_.lastReceivedHadIncorrectProtocolVersion())
                        
                        msg.setAppProtocolVersion(rep_.getProtocolVersion());
    
                    // This is called before setConnectionMessageId and again after it, so the
                    // state sees the message both before and after its id is assigned.
                    updateStateWithReceivedMessageInfo(msg);
                    if (msgType.equals(ELT.msgLogon)) {
                      statePublisher_.publish();
                    }
                    if (!msgType.equals(ELT.msgLogon)) {
                        setConnectionMessageId(msg, false);
                        updateStateWithReceivedMessageInfo(msg);
    
                        if (getConnectionName() != null)
                            msg.setFieldValue(16576,getConnectionName().getName());

                        if (rep_.isMessageOutOfSequence(msg))
                            msg.setFieldValue(16585, true);
                        msg.setFieldValue(16601,this.state_.getState());
                        try {
                            persistReceivedMessage(msg, fixParser_,
                                    connectionStats);
                        } catch (PersistentStorageException e) {
                            ELTSystem.getLogFacility().error().write(this, 2,
                                    new Object[]{((Object) e).getClass().toString(), ": ",
                                            e.getMessage()});
                            // With disconnectOnDBError_ a failed persist stops the connection in
                            // the finally block; without it, only the engine proxy is deactivated
                            // and processing continues.
                            if (disconnectOnDBError_) {
                                this.state_.enterState(ELTEngineDefs.CONNECTION_STATE_DB_ERROR);
                                lastException_ = e;
                                uninitInProgress = true;
                                mustLogPartialMessage = true;
                            }
                            deactivateEngineProxy();
                        }
                        if (messagePreprocessor_ != null) {
                            preprocessAfterReceiving(msg);
                            if (msg.isAdminType()) {
                                publishMessage = preprocessReceivedAdminMessage(
                                        (ELTAdminMessage) msg, publishMessage);
                            } else {
                                publishMessage = filterReceivedAppMessage(
                                        (ELTAppMessage) msg, publishMessage);
                            }
                        }
    
                        writeToFixLogger(msg, fixParser_);
                        // Admin messages meant for observers go out here, a Reject through
                        // messagePublisher_ and others through the event service. publishMessage
                        // is then cleared so the general publish below does not send them a second
                        // time.
                        if (enginePublisher_!=null && msg.isAdminType()
                                && ELTSystem.protocol()
                                        .isMessageForObservers(msgType)
                                && publishMessage && !msgType.equals(ELT.msgLogon)) {
                            if (msgType.equals(ELT.msgReject)) {
                              messagePublisher_.publish(msg, false);
                            } else {
                              getEventServiceMsgPublisher().publish(msg, false);
                            }
                            publishMessage = false;
                        }
                        ELTNonMetaDataFieldCollectionStats.process(msg);
                    }
    
                    if (isWaitingForMessage()) {
                        outgoingMutexEvent.waitForSingleObject();
                        // A replaced event means the receiver was reinitialized while this thread
                        // waited; the message is dropped and msgType is set to msgInvalid so the
                        // logon handling in the finally block does not treat it as a logon.
                        if (outgoingMutexEvent != this.outgoingMutexEvent) {
                            msgType = ELT.msgInvalid; // the event was replaced while waiting for it
                            return;
                        }

                        setLastMessageReceived(msgType);
                        synchronized (this) {
                            // A match with the awaited type stops the wait, except for a logon:
                            // there the wait is stopped only after rep_.receive, and only if the
                            // link has become active. Any other type sets both events so the
                            // sender waiting on outgoingMutexEvent can continue.
                            if (getLastMessageReceived().equals(awaitedMessage)) {
                                if (!msgType.equals(ELT.msgLogon)) {
                                    incomingMutexEvent.resetEvent();
                                    stopWaitingForMessage();
                                }
                                
                            } else {
                                outgoingMutexEvent.setEvent();
                                incomingMutexEvent.setEvent();
                            }
                            // rep_.receive gets a snapshot of the state taken under the lock, so
                            // changes made by other threads during receive do not affect it. The
                            // local is reassigned, which means the finally block also checks hold
                            // and maintenance on this snapshot.
                            state_ = (ELTConnectionState)this.state_.clone();
                        }
                        rep_.receive(msg, state_, statePublisher_);
                        synchronized (this) {
                            if (msgType.equals(ELT.msgLogon) && isLinkActive()) {
                                incomingMutexEvent.resetEvent();
                                stopWaitingForMessage();
                            }

                        }
    
                        // The receiver blocks here until incomingMutexEvent is set again. Only
                        // when the awaited message arrived (and, for a logon, once the link is
                        // active) was the event reset; otherwise it was set above and the wait
                        // returns at once.
                        incomingMutexEvent.waitForSingleObject();
                    } else {
                        setLastMessageReceived(msgType);
                        rep_.receive(msg, this.state_, statePublisher_);
                    }
    
                    if (enginePublisher_!=null
                            && ELTSystem.protocol().isMessageForObservers(msgType)
                            && publishMessage && !msgType.equals(ELT.msgLogon)) {

                        // parsingTimeStamp is set only when stats exist and the message is not
                        // admin, so timing is recorded only for application messages.
                        if (parsingTimeStamp > 0) {
                            long listPutTime = connectionStats
                                    .getFromParsingToPublishTimeRecord()
                                    .makeTimeStamp();
                            connectionStats
                                    .getFromParsingToPublishTimeRecord()
                                    .processMeasurement(
                                            listPutTime - parsingTimeStamp);
                            connectionStats
                                    .getInProcessReceivingTotalTimeRecord()
                                    .processMeasurement(
                                            listPutTime
                                                    - msg.getStartParsingTimestamp());
                        }
                        messagePublisher_.publish(msg, false);
                    }
    
                 }
            } else {
                return;
            }

        } catch (ELTIllegalFieldException e) {
            uninitInProgress = handleWrongMessage(msg, e, fixParser_.getMessageString(), fixParser_,statePublisher_);
            return;
        } catch (ELTIllegalFieldDataException e) {
            uninitInProgress = handleWrongMessage(msg, e, fixParser_.getMessageString(), fixParser_,statePublisher_);
            return;
        } catch (ELTBadCRCException e) {
            uninitInProgress = handleWrongMessage(msg, e, fixParser_.getMessageString(), fixParser_,statePublisher_);
            return;
        } catch (SocketException e) {
            // A socket error during STOPPING, or after the link went down, is expected from the
            // close and is not handled as a broken pipe.
            if (!(this.state_.isStateActive(ELTEngineDefs.CONNECTION_STATE_STOPPING)) && isLinkActive()) {
                ELTSystem.getLogFacility().error().write(this, 0, e);
                this.state_.enterState(ELTEngineDefs.CONNECTION_STATE_BROKEN_PIPE);
                uninitInProgress = true;
                logPartiallyReceivedMessage(msg, fixParser_);
            }
            return;
        } catch (PersistentStorageException e) {
            ELTSystem.getLogFacility().error().write(this, 0, e);
            if (disconnectOnDBError_)
            {
                this.state_.enterState(ELTEngineDefs.CONNECTION_STATE_DB_ERROR);
                lastException_ = e;
                uninitInProgress = true;
                mustLogPartialMessage = true;
            }
            logPartiallyReceivedMessage(msg, fixParser_);
            return;
        } catch (BadInputStreamException e) {
            ELTSystem.getLogFacility().error().write(this, 0, e);
            this.state_.enterState(ELTEngineDefs.CONNECTION_STATE_BROKEN_PIPE);
            uninitInProgress = true;
            logPartiallyReceivedMessage(msg, fixParser_);
            return;
        } catch (InterruptedIOException x) {
            ELTSystem.getLogFacility().error().write(this, 0, x);
            logPartiallyReceivedMessage(msg, fixParser_);
            return;
        } catch (IOException e) {
            ELTSystem.getLogFacility().error().write(this, 0, e);
            this.state_.enterState(ELTEngineDefs.CONNECTION_STATE_BROKEN_PIPE);
            uninitInProgress = true;
            logPartiallyReceivedMessage(msg, fixParser_);
            return;
        } catch (CryptException e) {
            ELTSystem.getLogFacility().error().write(this, 0, e);
            this.state_.enterState(ELTEngineDefs.CONNECTION_STATE_CRYPT_ERROR);
            uninitInProgress = true;
            logPartiallyReceivedMessage(msg, fixParser_);
            return;
        } catch (Exception e) {
            ELTSystem.getLogFacility().error().write(this, 0, e);
            logPartiallyReceivedMessage(msg, fixParser_);
            return;
        } finally {
             // Logon messages skip the id, persistence and publishing steps in the main path and
             // get them here instead, after rep_.receive has run, so the stored and published
             // logon reflects the state that receive produced. The step is skipped when parsing
             // failed (msg is null), when there is no real connection name, or when the connection
             // is on hold or in maintenance.
             if(msg!=null && msgType.equals(ELT.msgLogon)
                     && getConnectionName()!=null
                     && getConnectionName()!=ELTConnectionName.EMPTY_CONNECTION_NAME
                     && !state_.isOnHold()
                     && !state_.isMaintenance())
                 synchronized(connectionMsgIdLock_){
                    setConnectionMessageId(msg, false);
    
                    msg.setFieldValue(16576, getConnectionName().getName());
    
                    if(rep_.isMessageOutOfSequence(msg))
                        msg.setFieldValue(16585, true);
                    msg.setFieldValue(16601,this.state_.getState());
                    try{
                        persistReceivedMessage(msg, fixParser_,connectionStats);
                    }catch(PersistentStorageException e){
                        ELTSystem.getLogFacility().error().write(e);
                        deactivateEngineProxy();
                    }
                    catch(IOException e){
                        ELTSystem.getLogFacility().error().write(e);
                        deactivateEngineProxy();
                    }
                    if(messagePreprocessor_!=null){
                        preprocessAfterReceiving(msg);
                        preprocessReceivedAdminMessage((ELTAdminMessage) msg,false);
                    }
                    writeToFixLogger(msg,fixParser_);
                    if(publishMessage)
                      getEventServiceMsgPublisher().publish(msg,false);

                ELTNonMetaDataFieldCollectionStats.process(msg);
                 }

            // mustLogPartialMessage is true only after a DB error that forces a disconnect; in
            // that case the state moves to explicit logout before stopRunning.
            if (uninitInProgress) {
                if (mustLogPartialMessage)
                    this.state_.enterState(ELTEngineDefs.CONNECTION_STATE_EXPLICIT_LOGOUT);
                stopRunning(statePublisher_);
            }

            // The put-on-hold runs last, after the message has been fully processed and published.
            if (mustPutOnHold) {
                putOnHoldImpl(describeSpeedLimit("received"), statePublisher_);
            }

        }
    }

    /**
     * Builds the hold reason; direction_ "sent" picks the outgoing limit and any other value picks
     * the incoming one. For example, 100 msgs over 5 units gives "Max allowed limit of 100 msgs(
     * per 5 <unit>) has been received."
     */
    private final String describeSpeedLimit(String direction_) {
        StringBuilder sb = new StringBuilder(1000);
        sb.append("Max allowed limit of ").append("sent".equals(direction_) ? getConnectionConfig().getLimitOutgoingSpeed() : getConnectionConfig().getLimitIncomingSpeed()).append(" msgs");
        if (getConnectionConfig().getSpeedLimitTimeIntervalInUnits() == 1) {
            sb.append('/').append(getConnectionConfig().getSpeedLimitTimeIntervalUnit().abbreviation_);
        } else {
            sb.append("( per ").append(getConnectionConfig().getSpeedLimitTimeIntervalInUnits()).append(' ').append(getConnectionConfig().getSpeedLimitTimeIntervalUnit().abbreviation_).append(')');
        }
        
        sb.append(" has been ").append(direction_).append('.');
        return sb.toString();
    }

    /**
     * Recording a send also clears lastSendTime under helperLock_, the same lock used by
     * setTimeSinceLastSend.
     */
    protected final void setLastMessageSent(String msgType) {
        synchronized (helperLock_) {
            lastMessageSent = msgType;
            lastSendTime = 0;
        }
    }

    protected final synchronized void setLastMessageReceived(String msgType) {
        lastMessageReceived = msgType;
    }


    /**
     * The old events are set after the fields are swapped so that any thread blocked on them wakes
     * up, notices the swap in readMessage and abandons its message. The parser is rebuilt with the
     * same factory, garbage handler and protocol version, so partly read data is thrown away.
     */
    protected final void reinitializeReceiverThreadVariables() {
        // setting and replacing the event buster
        MutexEvent eventBuster = outgoingMutexEvent;
        outgoingMutexEvent = new MutexEvent(false, true);
        eventBuster.setEvent();

        eventBuster = incomingMutexEvent;
        incomingMutexEvent = new MutexEvent(false, true);
        eventBuster.setEvent();

        // release the existing fix parser container and recreate it
        ELTIndexedProtocolVersion version = fixParser_.getProtocolVersion();
        fixParser_ = new ELTIndexedFixParser(fixParser_.getFieldGroupFactory(),
                fixParser_.getGarbageHandler());
        fixParser_.setProtocolVersion(version);
    }

    protected final synchronized void setTimeSinceLastReceive(long millis) {
        idleMillis = millis;
    }

    protected final void setTimeSinceLastSend(long time) {
        synchronized (helperLock_) {
            lastSendTime = time;
        }
    }

    public final void setLastResetTime(Date time) {
        lastResetTime_ = time;
    }

    public final void setTradingDayStartTime(Date time) {
        tradingDayStartTime_ = time;
    }

    /**
     * Sets the start of the trading day based on a reference time and the
     * configured reset time(s). If there are multiple reset times, the start of
     * day will be calculated relative to the last reset time.
     *
     * @param now_ The reference time to calculate start-of-day
     */
    public final void calculateTradingDayStartForCurrentTime(Date now_) {
        long nowInMillis = now_.getTime();
        Calendar startCalendar = Calendar.getInstance();
        if (resetTimeList_ == null) {
            long tradingDayStart = ELTSystem.getTradingDayStartTime(nowInMillis);
            startCalendar.setTimeInMillis(tradingDayStart);
        } else {
            try {
                // Only the last configured reset time is used, and its date part is replaced with
                // the date of now_. For example, with a reset at 17:00 and now_ at 09:00, the
                // start is 17:00 of the previous day. A time that cannot be parsed falls back to
                // the system-wide trading day start.
                String resetTimeString = resetTimeList_[resetTimeList_.length
                        - 1];
                Date resetTimeDate = null;
                // The shared formatter is used under its own lock, because DateFormat instances
                // are not thread-safe.
                synchronized (ELTConnectionScheduler.DefaultTimeFormatter_) {
                    resetTimeDate = ELTConnectionScheduler.DefaultTimeFormatter_
                            .parse(resetTimeString);
                }
                startCalendar.setTime(now_);

                int year = startCalendar.get(Calendar.YEAR);
                int month = startCalendar.get(Calendar.MONTH);
                int day = startCalendar.get(Calendar.DAY_OF_MONTH);
                startCalendar.setTime(resetTimeDate);
                startCalendar.set(year, month, day);
                if (nowInMillis < startCalendar.getTimeInMillis()) {
                    startCalendar.add(Calendar.DATE, -1);
                }
            } catch (ParseException e) {
                ELTSystem.getLogFacility().error().write(0, e
                        );
                long tradingDayStart = ELTSystem.getTradingDayStartTime(nowInMillis);
                startCalendar.setTimeInMillis(tradingDayStart);
            }
        }
        tradingDayStartTime_ = startCalendar.getTime();
        ELTSystem.getLogFacility().info().write("Set start of trading day to " + tradingDayStartTime_);
    }

    /**
     * Logs the message string the parser had processed when an exception
     * occurred.
     *
     * @param msg The message being processed.
     * @param parser_ The parser that read the message.
     */
    public void logPartiallyReceivedMessage(ELTMessage msg,
            ELTIndexedFixParser parser_) {
        try {
            // The parser's buffer is logged only when a message exists and has fields.
            if (msg != null && msg.getFields() != null) {
                ELTSystem.getLogFacility().error().write(
                        this,
                        0,
                        new Object[] {
                                "Message string processed at the time of exception: [",
                                parser_.getMessageString(), "]", });
            }
        } catch (Exception e) {
            ELTSystem.getLogFacility().error().write(this, 0,
                    "Error while logging partial message.");
            ELTSystem.getLogFacility().error().write(this, 0, e);
        }
    }

    public IELTDispatcherRep getRep() {
      return rep_;
    }

    protected final InputStream istream() {
        return inputStream;
    }

    protected final OutputStream ostream() {
        return outputStream;
    }

    protected final Sender sender() {
        return senderThread;
    }

    protected final Receiver receiver() {
        return receiverThread;
    }

    /**
     * Logs a malformed message and, if it carries a sequence number, answers it
     * with a Reject.
     *
     * @return true if the connection has to be stopped
     */
    protected final boolean handleWrongMessage(ELTMessage msg, Exception e, String messageString,
            ELTIndexedFixParser parser_, IELTConnectionStatePublisher statePublisher_) {
        ELTSystem.getLogFacility().error().write(this, 0,
                new Object[] { e, "\tLast read message data: ", messageString });
        logPartiallyReceivedMessage(msg, parser_);
        boolean mustStop;
        // A message can be rejected only if tag 34, the sequence number, is set; otherwise the
        // connection has to be stopped. After a successful reject the expected incoming sequence
        // number is moved past the message, but only if it equals that message's number, so the
        // gap is not re-requested. A failed send stops the connection.
        if (msg != null && msg.getFieldValueIfSet(34) != null) {
            ELTMessage reject = ELTMessageFactory.createMessage(ELT.MSGTYPE_REJECT, getProtocolVersion());
            reject.setFieldValue(45, msg.msgSeqNum());
            // SOH characters in the exception text are replaced by an abbreviation before it is
            // placed in tag 58, so the delimiter does not break the Reject on the wire.
            reject.setFieldValue(58, ELTAsciiUtilityFunctions.replaceSOHCodeWithAbbreviation(e.getMessage()));
            try {
                rep_.send(reject, getEventServiceMsgPublisher(), statePublisher_);
                if (getIncomingSeqNumber() == msg.msgSeqNum()) {
                    setIncomingSeqNumber(getIncomingSeqNumber() + 1);
                }
                mustStop = false;
            } catch (Exception sendException) {
                ELTSystem.getLogFacility().error().write(this, 0,
                        new Object[] { "Cannot send reject to wrong message :", msg });
                mustStop = true;
            }
        } else {
            mustStop = true;
        }
        return mustStop;
    }

    public ELTIndexedFixParser getParser() {
      return fixParser_;
    }
}
