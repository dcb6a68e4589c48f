package com.zalrizo.eltrader.engine;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.schedule.ELTConnectionScheduler;
import com.zalrizo.eltrader.engine.stats.ELTConnectionStats;
import com.zalrizo.eltrader.message.ELTAdminMessage;
import com.zalrizo.eltrader.message.ELTAppMessage;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTInvalidMessageException;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.ELTMessageFactory;
import com.zalrizo.eltrader.message.ELTMessageTypeInfo;
import com.zalrizo.eltrader.message.fieldgroup.ELTFieldGroupContentIndexed;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTNonMetaDataFieldCollectionStats;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.eltrader.util.ELTAsciiUtilityFunctions;
import com.zalrizo.util.ObjectHolder;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.UtilityFunctions;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;

/**
 * Abstract dispatcher that sends application messages on one connection. It can pend them in the
 * message log when the session is not started, and it resolves missed scheduled resets.
 */
public abstract class ELTDispatcher  extends ELTDispatcherBase {

    private static final boolean debugEnabled;

    private static final String writeAppMessagesKey =
        ELTDispatcher.class.getPackage().getName() + ".writeAppMessagesToSocket";
    private static final String threadNameKey = "threadName";
    private static final String threadIdKey = "threadId";
    private static final String hashCodeKey = "hashCode";

    private volatile Socket socket;

    private volatile OutputStream outputStream;
    private Sender sender;
    private final Timer timer;
    protected IELTDispatcherRep rep_;
    private int incomingSeqNumber;

    protected String sendingLock_ = new String( "sendingLock" );
    protected final PreprocessingFlag isPreprocessingSentAppMsg_ = new PreprocessingFlag();
    protected final PreprocessingFlag isPreprocessingPostedAsSentAppMsg_ = new PreprocessingFlag();
    private ActivityWatcher activityWatcher = null;
    protected String[] resetTimeList_;
    protected Date lastResetTime_;

    /**
     * Returns the date-time of a scheduled reset that was missed and should be done now, or null
     * when none is due. It also records the last reset time in lastResetTime_ on the paths that
     * return null. With no reset list it only loads the last reset time and returns null.
     */
    public Date getMissedResetTime() {
        if (resetTimeList_ == null) {
            Date lastResetTime = null;
            try {
                lastResetTime = getMessageLogFacility().getLastResetTime(connectionName_);
            } catch (PersistentStorageException sse) {
                ELTSystem.getLogFacility().error().write(sse);
                // A storage failure deactivates the engine proxy but does not rethrow.
                // lastResetTime_ then becomes null.
                deactivateEngineProxy();
            }
            lastResetTime_ = lastResetTime;
            return null;
        } else {
            try {
                //synchronized around the accessing of the static.
                //parsing and such might not be thread safe
                synchronized (ELTConnectionScheduler.DefaultTimeFormatter_) {
                    SimpleDateFormat sdTest = ELTConnectionScheduler.DefaultTimeFormatter_;
                    Date timeNow = new Date(java.lang.System.currentTimeMillis());
                    String timeStringGMT = sdTest.format(timeNow);
                    // time of day only, as parsed back by the formatter
                    long millisecondsNow = sdTest.parse(timeStringGMT).getTime();

                    long milliseconds = 0;
                    long millisecondsPrev = 0;
                    long count = 0;
                    // The reset list is walked in order and assumed sorted ascending by time of
                    // day. The loop stops at the first entry later than now. count ends as the
                    // number of entries at or before now, and millisecondsPrev holds the latest of
                    // them. With entries 08:00 and 16:00 and now 12:00, count is 1 and
                    // millisecondsPrev is 08:00.
                    while (count < resetTimeList_.length) {
                        milliseconds = sdTest.parse(resetTimeList_[(int) count]).getTime();
                        if (milliseconds > millisecondsNow) {
                            break;
                        } else {
                            millisecondsPrev = milliseconds;
                        }

                        count++;
                    }

                    Date timePrev = null;

                    // At least one scheduled reset time today has already passed.
                    if (0 <= count - 1) {
                        timePrev = sdTest.parse(resetTimeList_[(int) count - 1]);

                        ELTSystem.getLogFacility().info().write(this, "Reset was requested at GMT time: " + resetTimeList_[(int) count - 1]);
                        Date lastResetTime = null;
                        try {
                            lastResetTime = getMessageLogFacility().getLastResetTime(connectionName_);
                        } catch (PersistentStorageException sse) {
                            ELTSystem.getLogFacility().error().write(sse);
                            deactivateEngineProxy();
                        }

                        // A stored last reset counts as today's only when day of month and month
                        // match today's. In that case millisecondsLastReset is its time of day in
                        // milliseconds, for example 09:30:00 gives 34,200,000.
                        boolean bLastResetTimeWasPastReset = true;
                        long millisecondsLastReset = 0;
                        if (lastResetTime == null) {
                            bLastResetTimeWasPastReset = false;
                        } else if (getDayOfMonthOf(timeNow) == getDayOfMonthOf(lastResetTime)
                            && getMonthOf(
                            timeNow) == getMonthOf(lastResetTime)) {
                            // Uses the deprecated Date getters, so these fields are read in the
                            // JVM default time zone, not the formatter's zone.
                            millisecondsLastReset = 1000 *
                                (getHourOf(lastResetTime) * 60 * 60 + getMinuteOf(lastResetTime) * 60
                                + getSecondOf(lastResetTime));
                        } else {
                            bLastResetTimeWasPastReset = false;
                        }

                        if (bLastResetTimeWasPastReset) {

                            ELTSystem.getLogFacility().info().write(this, "Last reset was done today at GMT time: " +
                                                           sdTest.format(new Date(millisecondsLastReset)));
                        } else {

                            ELTSystem.getLogFacility().info().write(this, "There were no resets today.");
                        }

                        if (bLastResetTimeWasPastReset) {
                            // No reset is needed if the last reset happened between the most
                            // recent scheduled time and now.
                            if (millisecondsPrev <= millisecondsLastReset && millisecondsLastReset <= millisecondsNow) {
                                ELTSystem.getLogFacility().info().write(this, "No reset is required at this time");
                                lastResetTime_ = lastResetTime;
                                return null;
                            }
                        }
                        ELTSystem.getLogFacility().info().write(this, "Reset will be performed at this time");

                        // Builds today's date with the time of day of the most recent scheduled
                        // reset that has passed. The deprecated constructor interprets the values
                        // in the default time zone.
                        Date DateTimeToLastReset = new Date(getYearOf(
                            timeNow), getMonthOf(timeNow),
                                                            getDayOfMonthOf(timeNow), getHourOf(
                            timePrev), getMinuteOf(timePrev), getSecondOf(timePrev));

                        // If the combined time lies in the future, the reset belongs to the
                        // previous day. The day is moved back by one, and setDate lets day 0 roll
                        // into the prior month.
                        if (DateTimeToLastReset.getTime() > timeNow.getTime()) {
                            setDayOfMonth(DateTimeToLastReset,
                                          getDayOfMonthOf(
                                DateTimeToLastReset) - 1);
                        }

                        return DateTimeToLastReset;

                    } else { // count - 1 < 0 means last reset was yesterday
                        ELTSystem.getLogFacility().info().write(this, "Reset was requested yesterday at GMT time: " + resetTimeList_[resetTimeList_.length - 1]);
                        Date timeLastResetOfYesterday = sdTest.parse(resetTimeList_[
                            resetTimeList_.length - 1]);
                        long millisecondsLastResetOfYesterday = timeLastResetOfYesterday.getTime();

                        // getYesterday uses setDate(day - 1), which rolls across month boundaries.
                        Date Yesterday = getYesterday();
                        Date DateTimeToLastReset = new Date(getYearOf(
                            Yesterday), getMonthOf(Yesterday),
                                                            getDayOfMonthOf(Yesterday), getHourOf(
                            timeLastResetOfYesterday), getMinuteOf(
                            timeLastResetOfYesterday), getSecondOf(
                            timeLastResetOfYesterday));

                        // check whether last session has performed the reset
                        Date LastResetTime = null;
                        try {
                            LastResetTime = getMessageLogFacility().getLastResetTime(connectionName_);
                        } catch (PersistentStorageException sse) {
                            ELTSystem.getLogFacility().error().write(sse);
                            deactivateEngineProxy();
                        }

                        if (LastResetTime == null) {
                            // last reset was not performed. perform the reset now
                            ELTSystem.getLogFacility().info().write(this,
                                                           "Yesterday's reset was not performed. Reset will be performed at this time");

                            return DateTimeToLastReset;
                        }
                        else {
                            // last reset was performed, compare time with last reset time
                            long millisecondsLastRreset = 1000 *
                                (getHourOf(
                                LastResetTime) * 60 * 60 +
                                 getMinuteOf(
                                LastResetTime) * 60 +
                                 getSecondOf(LastResetTime));
                            // A reset already done today, even before yesterday's last scheduled
                            // time, suppresses the reset.
                            if (getDayOfMonthOf(
                                timeNow) == getDayOfMonthOf(
                                LastResetTime) && getMonthOf(
                                timeNow) == getMonthOf(
                                LastResetTime)) {
                                ELTSystem.getLogFacility().info().write(this, new Object[] {
                                                               "Last reset was done today at GMT time: ",
                                                               sdTest.format(new
                                    Date(millisecondsLastRreset)),
                                                               ". No reset is required at this time"
                                }) ;
                                lastResetTime_ = LastResetTime;
                                return null;
                            }
                            else {
                                // last reset was done not today
                                ELTSystem.getLogFacility().info().write(
                                    this,
                                    "Last reset was done on a previous day at GMT time: " +
                                    sdTest.format(new Date(millisecondsLastRreset))) ;
                                // Yesterday's reset counts as done only if it happened yesterday
                                // at or after yesterday's last scheduled time.
                                boolean bLastResetYesterday = getDayOfMonthOf(LastResetTime) == getDayOfMonthOf(Yesterday)
                                    &&
                                    getMonthOf(LastResetTime) == getMonthOf(Yesterday);
                                if (millisecondsLastResetOfYesterday <= millisecondsLastRreset
                                    && bLastResetYesterday) {
                                    ELTSystem.getLogFacility().info().write(this, "No reset is required at this time");
                                    lastResetTime_ = LastResetTime;
                                    return null;
                                }
                                else {
                                    // reset is needed
                                    ELTSystem.getLogFacility().info().write(this, "Reset will be performed at this time");
                                    return DateTimeToLastReset;
                                }
                            }
                        }
                    }
                }
            } catch (ParseException e) {
                // An unparseable reset time or formatter output is logged and treated as no reset
                // due.
                ELTSystem.getLogFacility().error().write(this, 0,
                                         e);
                return null;
            }
        }
    }

    private static Date getYesterday() {
        Date Now = new Date();
        // Mutates the new Date in place; the same instance is returned.
        Date Yesterday = setDayOfMonth(Now, Now.getDate() - 1);
        return Yesterday;
    }

    /**
     * Mutates and returns the passed Date. Out-of-range days are normalized by Date, so 0 means
     * the last day of the previous month.
     */
    private static Date setDayOfMonth(Date Now, int day) {
        Now.setDate(day);
        return Now;
    }

    private static int getYearOf(Date time) {
        return time.getYear();
    }

    private static int getMonthOf(Date time) {
        return time.getMonth();
    }

    private static int getDayOfMonthOf(Date time) {
        return time.getDate();
    }

    private static int getHourOf(Date time) {
        return time.getHours();
    }

    private static int getMinuteOf(Date time) {
        return time.getMinutes();
    }

    private static int getSecondOf(Date time) {
        return time.getSeconds();
    }

    /**
     * Converts an HH:mm:ss time in the named zone to GMT HH:mm:ss. The parse dates the time on 1
     * Jan 1970, so the zone offset then may differ from today's through daylight saving. The
     * difference is subtracted to use the current offset. For example, if today's offset is one
     * hour more than in January, the result moves one hour earlier.
     */
    private static String convertTimeToGmt(String localizedTime, String timeZone) throws ParseException {
        TimeZone tz = UtilityFunctions.getTimeZone(timeZone);
        TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

        SimpleDateFormat sdFormatter = new SimpleDateFormat("HH:mm:ss");
        sdFormatter.setTimeZone(tz);

        Date localTime = sdFormatter.parse(localizedTime);
        long dstSavingsMillis = tz.getOffset(java.lang.System.currentTimeMillis())
            - tz.getOffset(localTime.getTime());
        if (dstSavingsMillis != 0) {
            localTime = new Date(localTime.getTime() - dstSavingsMillis);
        }
        sdFormatter.setTimeZone(gmtTimeZone);
        return sdFormatter.format(localTime);
    }

    @Override
    public boolean pingConnection( int timeoutMins )
    {
        // An inactive session answers false without contacting the rep.
        if (!isSessionActive()) {
            return false;
        }

        // The try-with-resources block closes the state publisher after the ping.
        try (ConnectionStatePublisher statePublisher = getLocalConnectionStatePublisher()) {
            return rep_.pingConnection(timeoutMins, statePublisher);
        }
    }

    public void createAndSendMessage(String text)
        throws IOException, ELTInvalidMessageException, ELTNotConnectedException,
               PersistentStorageException {
        ELTMessageTypeInfo info = ELTSystem.protocol().determineMessageType(text);

        // A message type without a protocol version falls back to this connection's version.
        if (null == info.protocolVersion || 0 == info.protocolVersion.length()) {

            info.protocolVersion = getProtocolVersion();
        }

        ELTMessage msg = ELTMessageFactory.createMessageWithoutFieldGroup(info.msgType,
            info.protocolVersion);

        if (null == msg) {
            throw ELTInvalidMessageException.createMessageCreateException(getConnectionName().getName(),
                text, null);
        }

        // Create a FieldGroup from the contents of the text buffer
        try {
            // Any failure while parsing the text into fields is wrapped as a message create
            // exception and keeps the cause.
            ELTFieldGroup fields = new ELTFieldGroup(info.msgType, info.protocolVersion);
            fields.setFields(text);

            msg.giveFields(fields);
        } catch (Exception e) {
            throw ELTInvalidMessageException.createMessageCreateException(getConnectionName().getName(),
                text, e);
        }

        sendMessage(msg);

    }

    public void createAndSendMessage(ELTFieldGroup fields)
        throws ELTInvalidMessageException, ELTNotConnectedException, PersistentStorageException {

        // Tag 35 carries the message type. The message is always created with the connection's
        // protocol version.
        ELTValue msgType = fields.getFieldValue(35);

        ELTMessage msg = ELTMessageFactory.createMessageWithoutFieldGroup(msgType.stringValue(),
            getProtocolVersion());

        if (null == msg) {
            throw ELTInvalidMessageException.createMessageCreateException(getConnectionName().getName(),
                fields, null);
        }

        // check if fields in message format and if so simply set them
        if (fields.getInternalContent() instanceof ELTFieldGroupContentIndexed) {

            msg.giveFields(fields);

            // a message that wasn't in message format so we need to copy as we go
        } else {
            ELTFieldGroup msgFields = new ELTFieldGroup(msg.msgType(), this.getProtocolVersion());

            msgFields.addFieldsFromGroup(fields);

            msg.giveFields(msgFields);
        }

        sendMessage(msg);
    }


    @Override
    public final int sendMessage(Object msg)
        throws ELTInvalidMessageException, ELTNotConnectedException, PersistentStorageException {
        // Both publishers are closed when the send finishes or throws.
        try (
            MessagePublisher msgPublisher = getLocalMessagePublisher();
            ConnectionStatePublisher statePublisher = getLocalConnectionStatePublisher();
        ) {
            return sendMessageImpl(msg, msgPublisher, statePublisher);
        }
    }

    /**
     * Responsible for transmission and processing of a message to be sent on this connection.  Message expected
     * to have a valid type (referenced in protocol dictionary) as well as valid field contents.
     *
     * @param msg - Object that represents a message to be sent to the target system; it is converted to an
     * ELTMessage before processing.
     * @return - the connection message id assigned to the message.
     */
    protected int sendMessageImpl( Object msg, IELTMessagePublisher msgPublisher, IELTConnectionStatePublisher statePublisher )
            throws ELTInvalidMessageException, ELTNotConnectedException, PersistentStorageException
    {
        int sequenceId;
        // If the connection is not currently active, the only thing you want to do is store the message to pend
        boolean isReleasePending = getConnectionConfig().getReleasePendingAppMessagesOnConnect();
        // While the connection is starting, sends are rejected outright unless pending messages
        // are released on connect.
        if (state_.isStateActive(ELTEngineDefs.CONNECTION_STATE_STARTING) && !isReleasePending) {
            reportNotConnected(msg);
            throw new ELTNotConnectedException(getConnectionName().getName());
        }

        int port = -1;
        //whether or not we wrote this out to pend
        boolean bSavedToPend = false;
        ELTMessage msgTmp = ELTEngineUtil.convertToMessage(msg, getProtocolVersion(), false);

        if (msgTmp == null) {
            throw new ELTInvalidMessageException(getConnectionName().getName());
        }

        // Stamps the current connection state into field 16601 before validation.
        msgTmp.setFieldValue(16601, state_.getState());

        verifySendAllowed( msgTmp, false);

        // while starting, only messages that can be saved in the pend table are accepted
        if (state_.isStateActive(ELTEngineDefs.CONNECTION_STATE_STARTING) && isReleasePending
            && !canBeSavedInPendTable( msgTmp ))
        {
                reportNotConnected(msgTmp);
                throw new ELTNotConnectedException(getConnectionName().getName());
        }

        ELTConnectionStats stats = getStatsForMessage( msgTmp );

        // Lock order is connecting permit, then sendingLock_, then this. Other paths taking these
        // locks must keep the same order.
        synchronized( getConnectingPermit() )// don't allow login to manifest concurrently
        {
            synchronized (sendingLock_) {

                ELTMessage msgOut = null;
                ELTMessage msgInOut = null;

                byte[] fixHeaderTmp = null, fixBodyTmp = null;
                int fixHeaderLengthTmp = 0, fixBodyLengthTmp = 0;
                synchronized (this) {

                    // Sending is refused while another sent or posted application message is still
                    // being preprocessed.
                    if (isPreprocessingSentAppMsg_.get()) {
                        throw new IllegalStateException(createConnectionErrorMessage("Cannot send an application message while preprocessing "
                            +
                            "another sent one."));
                    }
                    if (isPreprocessingPostedAsSentAppMsg_.get()) {
                        throw new IllegalStateException(createConnectionErrorMessage("Cannot send an application message while preprocessing "
                            +
                            "another posted one."));
                    }

                    boolean bPossibleDupResend = false;

                    addThreadDebugInfo(msgTmp);

                    ELTValue migratedValue = msgTmp.getFieldValueIfSet(16574) ;
                    // A protocol version other than the connection's is accepted only when field
                    // 16574 is set to 1.
                    if (!msgTmp.protocolVersion().equals(getProtocolVersion()) && (migratedValue == null ||
                            migratedValue.intValue() != 1)) {
                        throw ELTInvalidMessageException.createProtocolMismatchException(getConnectionName().getName(),
                            msgTmp, getProtocolVersion());
                    }

                    msgTmp.getFields().removeField(16575);

                    if (msgTmp instanceof ELTAdminMessage) {
                        // Admin Messages aren't pumped through this call
                        ELTSystem.getLogFacility().error().write(this, 0, new Object[] {
                                                    "sendMessage() cannot be used to send admin message ",
                                                    msgTmp});
                        throw new ELTInvalidMessageException(getConnectionName().getName(),
                            msgTmp.msgType());
                    }

                    // When not started, the message must be pendable and pending release must be
                    // on.
                    if (!((state_.isStarted()) ||
                          (isReleasePending && (!isReleasePending || canBeSavedInPendTable(msgTmp))))) {
                        reportNotConnected(msgTmp);
                        //just throw the same exception as you would if you were not connected.
                        throw new ELTNotConnectedException(getConnectionName().getName());
                    }

                    // Protocol specific hook to set sender and target fields
                    setSenderAndTargetMessageInfo(msgTmp, true);

                    // Set connection name
                    msgTmp.setFieldValue(16576, getConnectionName().getName());
                    msgTmp.populateSendingTime();

                    // A possible duplicate that already has a sequence number is a resend.
                    // Otherwise field 43 is removed and a fresh negative placeholder number goes
                    // into tag 34. incomingSeqNumber only decreases, so each placeholder is
                    // unique.
                    if (msgTmp.isPossibleDup()) {

                        if (msgTmp.msgSeqNum() > 0) {
                            bPossibleDupResend = true;
                        } else {
                            msgTmp.getFields().removeField(43);
                            msgTmp.setFieldValue(34, --incomingSeqNumber);
                        }

                    } else {
                        msgTmp.setFieldValue(34, --incomingSeqNumber);
                    }

                    // A false result means the message is still processed and stored but not
                    // locally published.
                    boolean bSend = filterSentAppMessage((ELTAppMessage) msgTmp, /*addToDupDetect*/true);

                    ELTValidationMode validationMode = getValidateOutgoingMessages();

                    if (validationMode != ELTValidationMode.OFF) {
                        ObjectHolder invalidFieldName = new ObjectHolder();
                        long timeRecordStamper = 0;
                        if (null != stats) {
                            timeRecordStamper = stats.getValidationTimeRecord().makeTimeStamp();
                        }

                        // validate the message
                        boolean legalMessage = msgTmp.isValid(invalidFieldName, validationMode);

                        // The validation time is recorded only if a stats timestamp was taken.
                        if (timeRecordStamper > 0) {
                            stats.getValidationTimeRecord()
                                .processMeasurement(stats.getValidationTimeRecord().makeTimeStamp() - timeRecordStamper);
                        }

                        if (!legalMessage) {
                            ELTSystem.getLogFacility().error().write(this, new Object[] {
                                                        "failed to send message: ",
                                                        msgTmp});
                            throw new ELTInvalidMessageException(getConnectionName().getName(),
                                msgTmp.msgType(),
                                msgTmp.protocolVersion(), (String) invalidFieldName.getObject());
                        }
                    }

                    // Assigns the connection message id that this method returns.
                    sequenceId = setConnectionMessageId(msgTmp, bPossibleDupResend);

                    // If this is null, I won't be locally published
                    msgOut = bSend ? msgTmp : null;
                    msgInOut = msgTmp;

                    // The wire copy is pended and sent, and the publish copy is published. Without
                    // a converter both are the same object.
                    if (null != formatConverter_) {
                        // Check for and perform format conversion...both for wire and publish formats
                        msgOut = bSend ? convertMessageIfNecessary(msgTmp, publishFormat_) : null;
                        msgInOut = convertMessageIfNecessary(msgTmp, wireFormat_);
                    }

                    // If both message are returned null, the conversion failed!
                    if (msgOut == null && msgInOut == null) {
                        ELTSystem.getLogFacility().error().write(this, new Object[] {
                                                    "Message was neither sent nor published: ",
                                                    msgTmp});

                        throw ELTInvalidMessageException.createFormatConversionException(getConnectionName().getName(),
                            msgInOut == null ? wireFormat_ : publishFormat_, msgTmp);
                    }

                    // true when the session is not started or a logout is in progress
                    boolean bShouldWriteToPend =
                        !(state_.isStarted() &&
                          !state_.isStateActive(ELTEngineDefs.CONNECTION_STATE_LOGOUT_IN_PROGRESS));

                    // The message is pended either when a sending queue is used, or when
                    // release-pending is on, the session cannot send now, and the message is
                    // pendable. Pending never happens with a substitute log facility.
                    if (!isLogFacilitySubstitute_ && (getUseSendingQueue() || isReleasePending && bShouldWriteToPend && canBeSavedInPendTable( msgTmp ))) {
                        // Record the message in the pend table

                        try {
                            pendingMsgLogFixFormatter_.formatMessageWithBodyLengthAndCheckSumGeneration(
                                (ELTFieldGroupContentIndexed)msgInOut.getFields().getInternalContent(),
                                getConnectionConfig().getSubSecondPrecision(), ELTEngineUtil.getTimePrecisionSchema(msgInOut));
                            fixHeaderTmp = pendingMsgLogFixFormatter_.getHeader();
                            fixHeaderLengthTmp = pendingMsgLogFixFormatter_.getHeaderSize();
                            fixBodyTmp = pendingMsgLogFixFormatter_.getBody();
                            fixBodyLengthTmp = pendingMsgLogFixFormatter_.getBodySize();

                            // Resends are already stored, so they are formatted but not written
                            // again.
                            if (!bPossibleDupResend) {

                                long timeRecordStamper = 0;
                                if (null != stats) {
                                    timeRecordStamper = stats.getPendTableWriteTimeRecord().makeTimeStamp();
                                }
                                getMessageLogFacility().writeMessage(getConnectionConfig(), msgInOut,
                                                                     0,
                                                                     /*force*/true,
                                                                     fixHeaderTmp,
                                                                     0,
                                                                     fixHeaderLengthTmp,
                                                                     fixBodyTmp,
                                                                     0,
                                                                     fixBodyLengthTmp
                                                                     );
                                bSavedToPend = true;
                                if (timeRecordStamper > 0) {
                                    long delta =
                                        stats.getPendTableWriteTimeRecord().makeTimeStamp() - timeRecordStamper;
                                    // The timing goes to the pend table record for logged messages
                                    // and otherwise to the session info record. When field 16585
                                    // is true, no measurement is taken.
                                    if (getMessageLogFacility().isMessageForLog(msgInOut) ) {
                                        stats.getPendTableWriteTimeRecord().processMeasurement(delta);
                                    } else if (!msgInOut.getFieldValue(16585).booleanValue()) {
                                        stats.getSessionInfoTableUpdateTimeRecord()
                                            .processMeasurement(delta);
                                    }
                                }

                                ELTSystem.getLogFacility().debug().write(this, 2, new Object[] {
                                    "Message was saved in PEND table: ",
                                    msgInOut.getFieldValue(16581).toString()});

                                ELTNonMetaDataFieldCollectionStats.process(msgInOut);
                            }

                            // The stored-value field 16577 set during the pend write is copied
                            // onto a separately converted publish copy.
                            if (null != msgOut && msgInOut != msgOut) {
                                // copy the stored value over to the published copy
                                ELTValue value = msgInOut.getFieldValue(16577);
                                if (null != value && !value.isNull()) {
                                    msgOut.getFieldValue(16577).setValue(value);
                                }
                            }
                        } catch (PersistentStorageException sse) {

                            // disconnect here if disconnect on db error
                            ELTSystem.getLogFacility().error().write(this, 2, new Object[] {
                                sse.getClass().toString(), ": ", sse.getMessage()});
                            // When configured to disconnect on a DB error, the connection enters
                            // explicit logout and DB error states and stops. The proxy is always
                            // deactivated and the exception rethrown.
                            if (disconnectOnDBError_) {
                                state_.enterState(ELTEngineDefs.CONNECTION_STATE_EXPLICIT_LOGOUT);
                                state_.enterState(ELTEngineDefs.CONNECTION_STATE_DB_ERROR);
                                lastException_ = sse;
                                stopRunning(statePublisher);
                            }

                            deactivateEngineProxy();
                            throw sse;
                        }
                    }

                    if (publishPendingAppMessages_) {
                        if ((getUseSendingQueue() || bShouldWriteToPend) &&
                            null != msgOut) {
                            // Make a copy here if the message is going to be published and the message being processed otherwise isn't
                            // a copy
                            if (msgOut == msgInOut && isSessionActive()) {
                                msgInOut = (ELTMessage) msgOut.clone();
                            }

                            msgPublisher.publish(msgOut, /* bQueue */false); // the FALSE means "don't make a copy!"
                        }
                    }
                }

                // Sending happens outside the synchronized(this) block but still under
                // sendingLock_.
                if (state_.isStarted()) {
                    if (getUseSendingQueue()) {

                        // A clone is queued so the queued instance is not shared with the caller's
                        // message.
                        if (msgInOut == msgTmp) {
                            msgInOut = (ELTMessage) msgTmp.clone();
                        }

                        if (null != stats) {
                            msgInOut.setSendingQueuePutTimestamp(stats.getInSendingQueueTimeRecord().makeTimeStamp());
                        }
                        addToSendQueue(msgInOut);
                    } else {
                        try {
                            // Resets the placeholder tag 34 before the rep sends. This is written
                            // on msgTmp, which may differ from the converted msgInOut.
                            msgTmp.setFieldValue(34, Integer.MIN_VALUE);
                            // A result of -1 means not sent. That is tolerated only if the message
                            // was pended and release-pending is on, in which case the send is
                            // logged as deferred.
                            if ( -1 == rep_.send(msgInOut, msgPublisher, statePublisher) ) {
                                if (isReleasePending && bSavedToPend) {
                                    logDeferredSend( msgInOut,
                                                    ELTAsciiUtilityFunctions.toString(fixHeaderTmp, 0, fixHeaderLengthTmp) +
                                                    ELTAsciiUtilityFunctions.toString(fixBodyTmp, 0, fixBodyLengthTmp));
                                } else {
                                    reportNotConnected(msgInOut);
                                    throw new ELTNotConnectedException(getConnectionName().getName());
                                }
                            }
                        } catch (SocketException e) {
                            // A socket failure is swallowed when the message was pended for
                            // release, or when resend requests are handled and the exception is an
                            // ELTSocketException. Otherwise it becomes not-connected.
                            boolean bELTSocketException = e instanceof ELTSocketException;
                            if (!(
                                    (isReleasePending && bSavedToPend) ||
                            (getConnectionConfig().getHandleResendRequest() && bELTSocketException)
                            )) {
                                throw new ELTNotConnectedException(getConnectionName().getName());
                            }
                        }
                    }
                } else {
                    // When not started the message is only deferred. With a substitute log
                    // facility it was never pended and is effectively dropped with a warning.
                    if (isLogFacilitySubstitute_) {
                        ELTSystem.getLogFacility().warning().write(this, 0, new Object[] {
                            "Message logging is off. Message won't be sent when connection is up: ",
                            msgInOut});
                    } else {
                        // The header and body buffers are null if no pend write occurred on this
                        // path.
                        logDeferredSend( msgInOut,
                                    ELTAsciiUtilityFunctions.toString(fixHeaderTmp, 0, fixHeaderLengthTmp) +
                                    ELTAsciiUtilityFunctions.toString(fixBodyTmp, 0, fixBodyLengthTmp));
                    }
                }
            }
        }

        return sequenceId;
    }

    private void reportNotConnected(Object msg) {
        ELTSystem.getLogFacility().error().write(this, 2, new Object[] {
            "Cannot send message because not connected and it is not configured to release pending messages when session becomes active: ",
            msg
        }) ;
    }
}
