package com.zalrizo.eltrader.engine.mq;

import com.ibm.mq.MQC;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionMode;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTConnectionUnavailableException;
import com.zalrizo.eltrader.engine.ELTConnectionUnknownException;
import com.zalrizo.eltrader.engine.ELTEngineException;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.ELTNotConnectedException;
import com.zalrizo.eltrader.engine.ELTThreadGroup;
import com.zalrizo.eltrader.engine.stats.ELTConnectionStats;
import com.zalrizo.eltrader.engine.stats.ELTConnectionStatsRegistry;
import com.zalrizo.eltrader.engine.util.ELTAbstractLastConsumedMessageIdPersister;
import com.zalrizo.eltrader.engine.util.ELTConnectionMessageIdType;
import com.zalrizo.eltrader.engine.util.ELTConnectionUpDownTrigger;
import com.zalrizo.eltrader.engine.util.ELTLastConsumedMessageIdPersisterFactory;
import com.zalrizo.eltrader.engine.util.IELTLastConsumedMessageIdPersister;
import com.zalrizo.eltrader.message.ELTInvalidMessageException;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.filter.ELTMessageFilterFactory;
import com.zalrizo.eltrader.message.filter.IELTMessageFilter;
import com.zalrizo.eltrader.util.ELTUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.TimerTask;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.execstats.ExecStatsRecordNanos;
import com.zalrizo.util.value.datetime.SubSecondPrecision;
import com.zalrizo.util.xml.XMLData;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import static com.zalrizo.eltrader.engine.mq.ELTMqUtils.DEBUG_;
import static com.zalrizo.eltrader.engine.mq.ELTMqUtils.createPutMQMessage;
import static com.zalrizo.eltrader.engine.mq.ELTMqUtils.debug;
import static com.zalrizo.eltrader.engine.mq.ELTMqUtils.readFullAsString;
import static com.zalrizo.eltrader.engine.mq.ELTMqUtils.writeFullAsString;
import static com.zalrizo.eltrader.engine.mq.ELTMqUtils.writeNextString;

class ELTMqDispatcher {

    private volatile boolean uninitialized = false;

    private volatile boolean putFailed = false;
    private volatile boolean onHold = false;
    private String holdMessage = "On hold while experiencing MQ problem.";

    private volatile boolean disconnected = false;
    private String disconnectMessage = "Disconnect while experiencing MQ problem.";

    private IELTMqConnectionConfig config;
    private ELTMqGate owner;
    private ELTConnectionName connectionName;
    private final ELTConnectionStats connectionStats;
    private String protocolVersion;
    private SubSecondPrecision subSecondPrecision;
    private WriteQueuePinger writeQueuePinger;
    private MQQueueManager queueManager;
    private MQQueue writeQueue;
    private IELTMessageFilter writeQueueFilter;
    private IELTMessageFilter readQueueFilter;
    private IELTMqMessageConverter messageConverter;
    private MQGetMessageOptions readOptions;
    private MQPutMessageOptions putOptions;
    private ELTMqEncoding readQueueEncoding;
    private ELTMqEncoding writeQueueEncoding;
    private ELTMqMessageFormat messageFormat;
    private ELTMqMessageReader[] readers;
    private ELTMqMessageListener messageListener;
    private IELTLastConsumedMessageIdPersister persister;
    private volatile ELTConnectionUpDownTrigger upDownTrigger;

    public ELTMqDispatcher(ELTMqGate owner, IELTMqConnectionConfig config) {
        this.owner = owner;
        this.config = config;

        connectionName = new ELTConnectionName(this.config.getConnectionName());
        connectionStats = ELTConnectionStatsRegistry.getInstance()
                .getConnectionStats(connectionName);
        protocolVersion = ELTEngineUtil.getProtocolVersion(connectionName);
        subSecondPrecision = ELTEngineUtil.getConnectionConfigOrFail(connectionName)
                .getSubSecondPrecision();

        readOptions = new MQGetMessageOptions();

        readOptions.options = MQC.MQGMO_SYNCPOINT;
        readOptions.options |= MQC.MQGMO_WAIT;

        readOptions.waitInterval = getConfig().getReadTimeoutInterval();

        putOptions = new MQPutMessageOptions();

        readQueueEncoding = ELTMqEncoding.getEffectiveReadQueueCharacterSet(owner.getConfig(), config);

        writeQueueEncoding = ELTMqEncoding.getEffectiveWriteQueueCharacterSet(owner.getConfig(), config);

        messageFormat = ELTMqMessageFormat.getEffectiveMessageFormat(owner.getConfig(), config);

        readOptions.matchOptions = (getConfig().getCorrelationId() != null) ? MQC.MQMO_MATCH_CORREL_ID
            : MQC.MQMO_NONE;

        if (DEBUG_) {
            debug("Created MQ dispatcher with config: " + getConfig());
        }
    }

    public void initialize() throws ELTEngineException {

        ELTConnectionName[] connectionNameList = ELTSystem.getEngineProxy()
                .getConnectionNameList(UserTicket.getSystemTicket());

        ELTSystem.getLogFacility()
                .info()
                .write(2,
                        "Initializing MQ dispatcher for connection: '"
                                + config.getConnectionName() + "' ...");

        if (UtilityFunctions.indexOfInArray(connectionName, connectionNameList) < 0) {
            throw new ELTConnectionUnknownException(connectionName.getName());
        }

        if (getConfig().getPersisterImpl() != null) {
            persister = ELTLastConsumedMessageIdPersisterFactory.getInstance().createPersister(
                    getConfig().getPersisterImpl());
            try {
                persister.initialize(getConfig().getPersisterUrl());
            } catch (Exception e) {
                throw ELTMqExceptionFactory.createInvalidConfigPropertiesException(e);
            }
        } else if (owner.getPersister() != null) {
            persister = owner.getPersister();
        } else {
            throw ELTMqExceptionFactory
                    .createInvalidConfigPropertiesException(new Exception(
                            "Persister configuration missed for: " + getConfig().getConnectionName()));
        }

        readQueueFilter = createMessageFilter(getConfig().getReadQueueMessageController());
        writeQueueFilter = createMessageFilter(getConfig().getWriteQueueMessageController());
        messageConverter = createMessageConverter(getConfig().getMessageConverter());

        MQQueueManager mgr = null;
        MQQueue q = null;

        try {
            if (!getConfig().getWriteQueue().isEmpty()) {
                mgr = ELTMqUtils.connectToManager(getConfig().getWriterThreadDedicatedQM());
                q = ELTMqUtils.connectToWriteQueue(mgr, getConfig().getWriteQueue());

                queueManager = mgr;
                writeQueue = q;
            }

            if (getConfig().getReadQueue().isEmpty()) {
                readers = new ELTMqMessageReader[0];
            } else {
                readers = new ELTMqMessageReader[getConfig().getNumOfReaderThreads()];
            }

            for (int i = 0; i < readers.length; ++i) {
                readers[i] = new ELTMqMessageReader(this, i + 1);
                readers[i].initialize();
            }

            messageListener = new ELTMqMessageListener(this);

            boolean mqStopOnDown = ELTMqUtils.getActiveMode(getConfig()
                    .getStopReadersWhenConnectionIsDown(), owner.getConfig()
                    .getStopReadersWhenConnectionIsDown(), ELTMqDefs.DFLT_STOP_READERS_WHEN_CONNECTION_IS_DOWN) == ELTMqHandleMode.ON;
            if (mqStopOnDown) {
                upDownTrigger = new ELTConnectionUpDownTrigger(connectionName) {

                    @Override
                    protected void up() {
                        ELTSystem.getLogFacility()
                                .debug()
                                .write(2,
                                        "MQ gate dispatcher for connection '" + connectionName
                                                + "': starting readers because connection is up.");
                        startAllReaders();
                    }

                    @Override
                    protected void down(int reason) {
                        ELTSystem.getLogFacility()
                                .warning()
                                .write("MQ gate dispatcher for connection '"
                                        + connectionName
                                        + "': stopping readers because connection is down.");
                        stopAllReaders(false);
                    }

                };
                upDownTrigger.startListening();
            } else {
                startAllReaders();
            }

            try {
                if (messageListener.getHandleAdminMessages()) {
                    messageListener
                            .getGuaranteedListener()
                            .setLastConsumedAdminMessageFromCounterPartyId(
                                    connectionName,
                                    ELTConnectionMessageIdType.ADMIN_FROM_COUNTERPARTY
                                            .getInitialId());
                    messageListener
                            .getGuaranteedListener()
                            .setLastConsumedAdminMessageToCounterPartyId(
                                    connectionName,
                                    ELTConnectionMessageIdType.ADMIN_TO_COUNTERPARTY
                                            .getInitialId());
                }
                if (messageListener.getHandleAppMessages()) {
                    messageListener
                            .getGuaranteedListener()
                            .setLastConsumedAppMessageFromCounterPartyId(
                                    connectionName,
                                    ELTConnectionMessageIdType.APP_FROM_COUNTERPARTY
                                            .getInitialId());
                    messageListener
                            .getGuaranteedListener()
                            .setLastConsumedAppMessageToCounterPartyId(
                                    connectionName,
                                    ELTConnectionMessageIdType.APP_TO_COUNTERPARTY.getInitialId());
                }
                ELTAbstractLastConsumedMessageIdPersister.configureGuaranteedMessageListener(
                        connectionName, messageListener.getGuaranteedListener(), persister);
            } catch (PersistentStorageException e) {
                ELTSystem.getLogFacility().warning().write(e);
            }

            messageListener.start();

            int pingWriteQueueInterval = getConfig().getWriteQueuePingInterval();
            if (pingWriteQueueInterval != 0 && !getConfig().getWriteQueue().isEmpty()) {
                writeQueuePinger = new WriteQueuePinger();
                GlobalSystem.getTimer().schedule(writeQueuePinger, pingWriteQueueInterval, pingWriteQueueInterval);
            }

            ELTSystem.getLogFacility().info().write(
                2,
                "Done with initializing MQ dispatcher for connection: '"
                        + config.getConnectionName() + "'.");

        } catch (MQException e) {
            ELTMqUtils.closeMQManagedObject(q);
            ELTMqUtils.disconnectFromManager(mgr, getConfig().getWriterThreadDedicatedQM());

            readOptions = null;
            putOptions = null;

            throw ELTMqExceptionFactory.createMqException(e);
        }
    }

    public boolean isUninitilaized() {
        return uninitialized;
    }

    public void uninitialize() {
        ELTSystem.getLogFacility().info().write(
                2,
                "Uninitializing MQ dispatcher for connection: '"
                        + getConfig().getConnectionName() + "' ...");
        
        if(upDownTrigger != null){
            upDownTrigger.stopListening();
        }
        
        stopAllReaders(true);

        if (null != messageListener) {
            messageListener.stop();
            messageListener = null;
        }
        
        if(null != writeQueuePinger) {
            writeQueuePinger.cancel();
        }

        if (null != persister) {
            persister.uninitialize();
            persister = null;
        }

        ELTMqUtils.closeMQManagedObject(writeQueue);
        ELTMqUtils.disconnectFromManager(queueManager, getConfig().getWriterThreadDedicatedQM());

        writeQueue = null;
        queueManager = null;
        ELTSystem.getLogFacility().info().write(
                2,
                "Done with uninitializing MQ dispatcher for connection: '"
                        + getConfig().getConnectionName() + "'.");
        uninitialized = true;
    }

    public ELTConnectionName getConnectionName() {
        return connectionName;
    }

    /**
     * (This method is used internally for reporting read error.)
     *
     * @return this
     */
    ELTMqDispatcher reportReadError(Throwable sourceEx,
            String errorMsg) {

        if (DEBUG_) {
            // Debug only. This exception should not normally pop up in stack.
            ELTSystem.getLogFacility().error().write(sourceEx);
        }

        if (hasErrorQueue()) {

            MQMessage outMessage = createPutMQMessage(messageFormat);
            if (getConfig().getCorrelationId() != null) {
                outMessage.correlationId = getConfig().getCorrelationId();
            }

            try {
                writeNextString(outMessage, sourceEx.getMessage());
                // TODO: put stack trace

                owner.reportToErrorQueue(outMessage);
            } catch (Exception e) {
                ELTSystem.getLogFacility().error().write(0, e);
            }
        }

        return this;
    }

    // converts message to text and writes to write queue
    void processFIXMessage(ELTMessage message) {
        if (getConfig().getWriteQueue().isEmpty()) {
            return;
        }

        if (message.msgSeqNum() < 0) {
            return;
        }

        if (!ELTUtilityFunctions.isMessageFromCounterParty(message)) {
            return;
        }

        try {
            try (Closeable processFIXMessageTimer = ExecStatsRecordNanos.nanosAutoRecord(
                    connectionStats == null ? null :
                    connectionStats.getMqGateTotalFixMessageProcessingTimeRecord())
            ) {
                sendMessageToQueue(message);
                handleMQputSuccess(message);
            }
        } catch (MQException e) {
            handleMQputFailure(e, message);
        } catch (Exception e) {
            ELTSystem.getLogFacility().error().write(0, e);
        }
    }

    void sendMessageToQueue(ELTMessage message) throws IOException, MQException {
        synchronized (lock) {
            // If we were not able to reconnect
            if (null == writeQueue) {
                try (Closeable reconnectTimer = ExecStatsRecordNanos.nanosAutoRecord(
                        connectionStats == null ? null :
                        connectionStats.getMqGateReconnectToWriteQueueTimeRecord())
                ) {
                    reconnectWriteQueue();
                }
            }
    
            boolean okToFIX = true;

            if (null != writeQueueFilter) {
                try (Closeable filterTimer = ExecStatsRecordNanos.nanosAutoRecord(
                        connectionStats == null ? null :
                        connectionStats.getMqGateWriteQueueMessageControllerTime())
                ) {
                    okToFIX = writeQueueFilter.accept(message);
                }
            }
    
            if (!okToFIX) {
                logFilteredMessage("WriteQueueMessageController", message);
                return;
            }
    
            MQMessage MQOutMessage;
            String MQOutMessageStr;
            try (Closeable convertTimer = ExecStatsRecordNanos.nanosAutoRecord(
                    connectionStats == null ? null :
                    connectionStats.getMqGateEncodingMessageForPutToMqQueueTimeRecord())
            ) {
                MQOutMessage = createPutMQMessage(messageFormat);
                if (null != getConfig().getCorrelationId()) {
                    MQOutMessage.correlationId = getConfig().getCorrelationId();
                }
                MQOutMessageStr = messageConverter.messageToMqString(
                        message, subSecondPrecision,
                        getConfig().getTimePrecisionSchemaId(),
                        config.getExcludedTags());
                writeFullAsString(MQOutMessage, MQOutMessageStr, writeQueueEncoding);
            }
    
            if (DEBUG_) {
                debug(getConfig().getConnectionName() + " posting message to MQ queue: " //
                        + MQOutMessageStr);
            }
    
            try (Closeable putTimer = ExecStatsRecordNanos.nanosAutoRecord(
                    connectionStats == null ? null :
                    connectionStats.getMqGatePutToMqQueueTimeRecord())
            ) {
                writeQueue.put(MQOutMessage, putOptions);
            }
        }
    }

    /**
     * Writes an invalid message, with the reason appended, to the error queue.
     *
     * @param message message to put
     */
    void handleInvalidMessage(String message, String reason) {

        try {
            if (hasErrorQueue()) {

                MQMessage MQOutMessage = createPutMQMessage(messageFormat);
                if (getConfig().getCorrelationId() != null) {
                    MQOutMessage.correlationId = getConfig().getCorrelationId();
                }

                try {
                    if (reason != null && reason.length() > 0) {
                        if (!message.endsWith("\u0001")) {
                            message += '\u0001';
                        }
                        // error message tag
                        message += 16584;
                        message += '=';
                        message += reason;
                        message += '\u0001';
                    }
                    writeFullAsString(MQOutMessage, message, writeQueueEncoding);

                    if (DEBUG_) {
                        debug(getConfig().getConnectionName()
                                + " posting message to ERROR queue: " + message);
                    }

                    owner.reportToErrorQueue(MQOutMessage);
                } catch (Exception e) {
                    ELTSystem.getLogFacility().error().write(0, e);
                }
            } else {
                ELTSystem.getLogFacility()
                        .warning()
                        .write(new Object[] {
                                "Error queue '", owner.getConfig().getErrorQueue(),
                                "' is unavailable. Just removing invalid message '", message,
                                "' from read queue." });
            }
        } catch (Exception e) {
            ELTSystem.getLogFacility()
                    .warning()
                    .write(new Object[] {
                            "Exception during posting message '", message,
                            "' to error queue.", e });
        }
    }

    protected void startAllReaders() {
        for (ELTMqMessageReader reader : readers) {
            reader.start();
        }
    }

    protected void stopAllReaders(boolean mustJoin) {
        if (GlobalSystem.isUninitializing()) {
            mustJoin = true;
        }

        for (int i = 0; i < readers.length; ++i) {
            if (readers[i] != null) {
                readers[i].stop(mustJoin);

                if (mustJoin) {
                    readers[i] = null;
                }
            }
        }
    }

    protected synchronized void processMQMessage(MQQueueManager suppliedMgr, MQMessage message) {
        Throwable ex = null;
        String messageStr = null;
        ELTMessage outMessage = null;

        try (Closeable processMQMessageTimer = ExecStatsRecordNanos.nanosAutoRecord(
                connectionStats == null ? null :
                connectionStats.getMqGateTotalMqMessageProcessingTimeRecord())
        ) {
            messageStr = readFullAsString(message, readQueueEncoding);
            try {
                outMessage = messageConverter.mqStringToMessage(messageStr, protocolVersion);
            } catch (Exception e) {
                throw ELTInvalidMessageException.createMessageCreateException(getConfig()
                        .getConnectionName(), messageStr, e);
            }

            if (outMessage == null) {
                throw ELTInvalidMessageException.createMessageCreateException(getConfig()
                        .getConnectionName(), messageStr, null);
            }

            if (getConfig().copyMqPutTimestamp() == ELTMqHandleMode.ON) {

                outMessage.setFieldValue(getOwner().getConfig().getMqPutTimestampTag(),
                        message.putDateTime.getTimeInMillis());
            }

            boolean okToFIX = true;

            if (null != readQueueFilter) {
                try (Closeable filterTimer = ExecStatsRecordNanos.nanosAutoRecord(
                        connectionStats == null ? null :
                        connectionStats.getMqGateReadQueueMessageControllerTime())
                ) {
                    okToFIX = readQueueFilter.accept(outMessage);
                }
            }

            if (!okToFIX) {
                logFilteredMessage("ReadQueueMessageController", outMessage);
            } else {
                if (outMessage.isAdminType()) {
                    if (DEBUG_) {
                        debug(getConfig().getConnectionName() + " sending message as admin: "
                                + outMessage.stringValueUnordered());
                    }

                    ELTSystem.getEngineProxy().sendAdminMessage(UserTicket.getSystemTicket(),
                            connectionName, outMessage);
                } else {
                    if (DEBUG_) {
                        debug(getConfig().getConnectionName() + " sending message as app: "
                                + outMessage.stringValueUnordered());
                    }

                    // redelivered message: mark as possible duplicate
                    if (message.backoutCount > 0) {
                        outMessage.setFieldValue(97, true);
                    }

                    ELTSystem.getEngineProxy().sendMessage(UserTicket.getSystemTicket(),
                            connectionName, outMessage);
                }
            }

            suppliedMgr.commit();
        } catch (PersistentStorageException e) {
            ex = e;
        } catch (ELTInvalidMessageException e) {
            ELTSystem.getLogFacility().error().write(
                            0,
                            new Object[] {
                                    "Error when processing: [",
                                    (messageStr == null) ? ""
                                            : messageStr,
                                    "].",
                                    e
                                            });

            try {
                suppliedMgr.commit();
            } catch (MQException ee) {
                ELTSystem.getLogFacility().warning().write(ee);
            }

            String invalidMessageError = e.getMessage();

            // error message tag
            if (outMessage != null && outMessage.isFieldSet(16584)) {
                String invalidMessageInField = outMessage.getFieldValue(
                        16584).stringValue();
                if (invalidMessageInField != null && invalidMessageInField.length() > 0) {
                    invalidMessageError = invalidMessageInField;
                }
            }
            handleInvalidMessage(messageStr, invalidMessageError);
        } catch (ELTNotConnectedException e) {
            ex = e;
        } catch (com.zalrizo.security.SecurityException e) {
            ex = e;
        } catch (ELTConnectionUnavailableException e) {
            ex = e;
        } catch (ELTConnectionUnknownException e) {
            ex = e;
        } catch (java.io.IOException e) {
            ex = e;
        } catch (MQException e) {
            ELTSystem.getLogFacility().error().write(0, e);
        } catch (Throwable t) {
            ex = t;
        } finally {
            if (null != ex) {
                ELTSystem.getLogFacility().error().write(
                                0,
                                new Object[] {
                                        "Error when processing: [",
                                        (messageStr == null) ? ""
                                                : messageStr,
                                        "].", ex });

                try {
                    suppliedMgr.backout();
                } catch (MQException e) {
                    ELTSystem.getLogFacility().error().write(0, e);
                }
            }
        }
    }

    void handleMQputSuccess(ELTMessage message) {
        try (Closeable persistTimer = ExecStatsRecordNanos.nanosAutoRecord(
                connectionStats == null ? null :
                connectionStats.getMqGatePersistLastProcessedMessageIdTime())
        ) {
            persister.persistConsumedMessageId(message);
        } catch (Exception e) {
            ELTSystem.getLogFacility().warning().write(0, e);
        }

        if(putFailed){
            putFailed = false;
            ELTSystem.getLogFacility().warning()
                    .write(0,
                            "Putting to MQ succeed. Starting fix connection: " + getConfig().getConnectionName());
            
            restoreConnection();
            messageListener.start();
        }
    }
    
    void handleMQputFailure(MQException e, ELTMessage message) {
        if(!putFailed){
            putFailed = true;
            ELTSystem.getLogFacility().warning()
                    .write(0, new Object[] {
                            e, "Putting to MQ failed. Stopping fix connection: " + getConfig().getConnectionName() });
            
            messageListener.stop();
            holdOrDisconnect();            

            boolean sent = false;
            while(!sent && !uninitialized){
                ELTSystem
                        .getLogFacility().info().write(
                        2,
                        getConfig().getConnectionName()
                                + " - will retry to put message to MQ in "
                                + getConfig().getWriteRetryInterval() + " ms. ...");
                
                try {
                    Thread.sleep(getConfig().getWriteRetryInterval());
                } catch (InterruptedException e1) {
                    //Do nothing
                }
                
                try{
                    reconnectWriteQueue();
                    sendMessageToQueue(message);
                    sent = true;
                    ELTSystem
                            .getLogFacility().info().write(
                            2,
                            getConfig().getConnectionName()
                                    + " - retry to put message to MQ succeeded. ");
                }catch (Exception r){
                    ELTSystem.getLogFacility().error().write(2, r);
                }
            }            

            if(sent){
                handleMQputSuccess(message);
            }
        }        
    }

    private final Object lock = new Object();

    private void reconnectWriteQueue() throws MQException {
        synchronized (lock) {
            int qmgrIdx = getConfig().getWriterThreadDedicatedQM();

            if (this.queueManager != null) {
                ELTMqUtils.disconnectFromManager(queueManager, qmgrIdx);
                this.queueManager = null;
            }

            ELTMqUtils.closeMQManagedObject(writeQueue);
            this.writeQueue = null;

            MQQueueManager mgr = ELTMqUtils.connectToManager(qmgrIdx);
            MQQueue q = null;

            try {
                q = ELTMqUtils.connectToWriteQueue(mgr, getConfig().getWriteQueue());
            } catch (MQException e) {
                ELTMqUtils.disconnectFromManager(mgr, qmgrIdx);
                throw e;
            }

            this.queueManager = mgr;
            this.writeQueue = q;
        }
    }

    /**
     * Checks whether write queue is available or not. 
     * @return - true if queue is available and false otherwise
     */
    private final boolean isWriteQueueAvailable() {
        synchronized (lock) {
            if (null == writeQueue) {
                return false;
            }

            try {
                writeQueue.getInhibitPut();
            } catch (MQException e) {
                return false;
            }
        }

        return true;
    }
    
    private void restoreConnection(){
        if (ELTEngineUtil.getConnectionMode(connectionName) == ELTConnectionMode.SERVER) {
            if(onHold){
                try {
                    ELTSystem.getLogFacility().warning().write(
                            0,
                            "Removing '" + getConfig().getConnectionName()
                                    + "' from hold since put finished successfully.");

                    ELTSystem.getEngineProxy().removeFromHold(UserTicket.getSystemTicket(), connectionName);
                    onHold = false;
                } catch (Exception e) {
                    ELTSystem.getLogFacility().warning().write(0, e);
                }
            }
        } else {
            if(disconnected){
                try {
                    ELTSystem.getLogFacility().warning().write(
                            0,
                            "Connecting '" + getConfig().getConnectionName()
                                    + "' since put finished successfully.");

                    ELTSystem.getEngineProxy().connect(UserTicket.getSystemTicket(), connectionName);
                    disconnected = false;
                } catch (Exception e) {
                    ELTSystem.getLogFacility().warning().write(0, e);
                }                
            }
        }
    }
    
    private void holdOrDisconnect(){
        if (ELTEngineUtil.getConnectionMode(connectionName) == ELTConnectionMode.SERVER) {
            if(!onHold){
                try {
                    ELTSystem.getLogFacility().warning().write(
                            0,
                            "Putting '" + getConfig().getConnectionName()
                                    + "' on hold until put finish successfully.");

                    ELTSystem.getEngineProxy().putOnHold(UserTicket.getSystemTicket(), connectionName, holdMessage);
                    onHold = true;
                } catch (Exception e) {
                    ELTSystem.getLogFacility().warning().write(0, e);
                }                
            }
        }else{
            if(!disconnected){
                try {
                    ELTSystem.getLogFacility().warning().write(
                            0,
                            "Disconnecting '" + getConfig().getConnectionName()
                                    + "' until put finish successfully.");

                    ELTSystem.getEngineProxy().disconnect(UserTicket.getSystemTicket(), connectionName, disconnectMessage);
                    disconnected = true;
                } catch (Exception e) {
                    ELTSystem.getLogFacility().warning().write(0, e);
                }                
            }            
        }        
    }

    MQGetMessageOptions getReadOptions() {
        return readOptions;
    }

    ELTMqEncoding getReadQueueEncoding() {
        return readQueueEncoding;
    }

    ELTMqEncoding getWriteQueueEncoding() {
        return writeQueueEncoding;
    }

    ELTMqMessageFormat getMessageFormat() {
        return messageFormat;
    }

    public IELTMqConnectionConfig getConfig() {
        return config;
    }

    public ELTMqGate getOwner() {
        return owner;
    }

    private final boolean hasErrorQueue() {
        String errQName = owner.getConfig().getErrorQueue();
        return errQName != null && errQName.length() > 0;
    }

    private IELTMessageFilter createMessageFilter(@Nullable XMLData msgControllerData)
            throws ELTMqInvalidConfigException {
        IELTMessageFilter msgFilter = null;

        if (null != msgControllerData) {
            try {
                msgFilter = ELTMessageFilterFactory.createFilter(msgControllerData
                        .getName(), ELTMqDefs.DFLT_QUEUE_MESSAGE_CONTROLLER_IMPL,
                        msgControllerData);
            } catch (Exception e) {
                throw ELTMqExceptionFactory.createInvalidConfigPropertiesException(e);
            }
        }

        return msgFilter;
    }

    private IELTMqMessageConverter createMessageConverter(XMLData converterData) {
        if ((converterData != null) && (converterData.isAttributeSet("implementationClass"))) {
            IELTMqMessageConverter msgConverter = (IELTMqMessageConverter) UtilityFunctions
                    .instantiateObject(converterData);

            if (msgConverter != null) {
                ELTSystem.getLogFacility().debug()
                        .write(
                                new Object[] {
                                        "MQ gate dispatcher for connection ",
                                        getConfig().getConnectionName(), ": ", "MessageConverter",
                                        "=", msgConverter.getClass().getName(), ", 0x",
                                        Integer.toHexString(System.identityHashCode(msgConverter)) });
            }
            return msgConverter;
        }
        return ELTDefaultMqMessageConverter.getInstance();
    }

    private void logFilteredMessage(String filterName, ELTMessage message) {
        ELTSystem.getLogFacility().warning().write(
            2,
            "MQ " + filterName + " for connection " + getConfig().getConnectionName()
                    + " filtered out message: " + message);
    }
    
    private class WriteQueuePinger extends TimerTask {
        private final AtomicBoolean reconnecting = new AtomicBoolean(false);

        @Override
        protected void onTimerEvent() {
            Thread curThread = Thread.currentThread();
            String prevName = curThread.getName();
            curThread.setName("MQ Write Queue pinger for '"+ connectionName+"'");
            try {
                if (!isWriteQueueAvailable() && reconnecting.compareAndSet(false, true)) {
                    ELTThreadGroup.createThreadAsDaemon(new Runnable() {
                        @Override
                        public void run() {
                            ELTSystem.getLogFacility().warning().write("Connection to write queue is lost. Trying to reconnect ..."); 
                            try {                                
                                ELTMqDispatcher.this.reconnectWriteQueue();
                                ELTSystem.getLogFacility().warning().write("Reconnect to write queue was successful.");
                            } catch (Exception e) {
                                ELTSystem.getLogFacility().warning().write(new Object[] {"Reconnect to write queue was failed due to ", e});
                            } finally {
                                reconnecting.set(false);
                            }
                        }
                    }, "MQ Dispatcher write queue reconnector for '" + connectionName + "' connection").start();
                }
            } catch (Throwable e) {
                ELTSystem.getLogFacility().warning().write(e);
            }
            curThread.setName(prevName);
        }
    }
}
