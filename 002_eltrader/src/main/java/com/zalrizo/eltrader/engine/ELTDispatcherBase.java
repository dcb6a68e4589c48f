package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.esevent.ELTConnectionStateEvent;
import com.zalrizo.eltrader.engine.fix.FIX;
import com.zalrizo.eltrader.engine.schedule.ELTConnectionScheduler;
import com.zalrizo.eltrader.engine.util.ELTConnectionMessageIdType;
import com.zalrizo.eltrader.engine.util.ELTConnectionMessageIds;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTInvalidLogonException;
import com.zalrizo.eltrader.message.ELTInvalidMessageException;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.ELTMessageFactory;
import com.zalrizo.eltrader.message.fieldgroup.ELTFieldGroupContentIndexed;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedFixFormatter;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedFixParser;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedFixParserUtils;
import com.zalrizo.eltrader.message.filter.ELTMessageFilterFactory;
import com.zalrizo.eltrader.message.filter.IELTMessageFilter;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.eltrader.util.ELTUtilityFunctions;
import com.zalrizo.eltrader.util.boolexpr.ELTMessageBoolExpr;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.Pair;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Queue;
import java.util.Vector;

import javax.jms.JMSException;

public abstract class ELTDispatcherBase
        implements IELTDispatcher {
    protected static final String STANDBY_MESSAGE = "Standby mode.";
    protected static final String MAINTENANCE_MESSAGE = "Maintenance mode.";
    private static ELTDispatcherIdManager idManager;
    private final DirectStatePublisherLock directStatePublisherLock;
    private final ThreadLocal<ConnectionStatePublisher> localStatePublisher;
    private final long uniqueId;
    protected ELTEnginePublisher enginePublisher_;
    protected ELTConnectionName connectionName_;
    protected IELTMessagePreprocessor messagePreprocessor_;
    protected boolean areResentMessagesRecoverable_;
    protected IELTMessageLogFacility logFacility_;
    protected boolean isLogFacilitySubstitute_;
    protected boolean publishPendingAppMessages_;
    protected boolean publishSentAppMessages_;
    protected boolean disconnectOnDBError_;
    protected String companyID_;
    protected String companySubID_;
    protected String targetCompSubID_;
    protected String targetCompID_;
    protected int resendMessageId_;
    protected int adminMessageFromCounterPartyId_;
    protected int adminMessageToCounterPartyId_;
    protected int appMessageFromCounterPartyId_;
    protected int appMessageToCounterPartyId_;
    protected int uniformId_;
    protected ELTPeer peer_;
    protected ELTConnectionState state_;
    protected Exception lastException_;
    protected boolean disableDBLogging_;
    protected int reasonableTransmissionTime_;
    protected String publishFormat_;
    protected String wireFormat_;
    protected IELTMessageFormatConverter formatConverter_;
    protected ELTFieldGroup logonFields_;
    protected ELTValidationMode validateIncommingMessages_;
    protected ELTValidationMode validateOutgoingMessages_;
    protected boolean isCME_1x_Mode_;
    protected boolean useSendingQueue_;
    protected String maintenanceReason_;
    protected boolean enableNextExpectedMsgSeqNumHandling_;
    protected ELTIndexedFixFormatter wireFixFormatter_;
    protected ELTIndexedFixFormatter pendingMsgLogFixFormatter_;
    protected ELTIndexedFixFormatter recievedMsgLogFixFormatter_;
    protected ELTIndexedFixParser fixParser_;
    protected IELTMessageFilter resendRequestController_;
    protected IELTMessageFilter releasePendingOnConnectController_;
    protected IELTMessageFilter pendingMessagesController_;
    protected IELTMessageFilter sendMessageController_;
    protected ELTSpeedLimitDetector outgoingSpeedLimitDetector_;
    protected ELTSpeedLimitDetector incomingSpeedLimitDetector_;
    private IELTConnectionConfig connectionConfig;
    private ELTConnectionScheduler scheduler;
    private String protocolVersion;
    private String wireProtocolVersion;
    private int infinityIndicator;

    public ELTDispatcherBase(ELTPeer peer) {
        isCME_1x_Mode_ = false;
        maintenanceReason_ = "Connection is on maintenance.";
        wireFixFormatter_ = new ELTIndexedFixFormatter();
        pendingMsgLogFixFormatter_ = new ELTIndexedFixFormatter();
        recievedMsgLogFixFormatter_ = new ELTIndexedFixFormatter();
        fixParser_ = new ELTIndexedFixParser(ELTFieldGroupContentIndexed.ContentFactory_, new ThisGarbageHandler());
        resendRequestController_ = null;
        releasePendingOnConnectController_ = null;
        pendingMessagesController_ = null;
        sendMessageController_ = null;
        outgoingSpeedLimitDetector_ = null;
        incomingSpeedLimitDetector_ = null;
        directStatePublisherLock = new DirectStatePublisherLock();
        localStatePublisher = ThreadLocal.withInitial(() -> new ConnectionStatePublisher());
        connectionName_ = ELTConnectionName.EMPTY_CONNECTION_NAME;
        companyID_ = "";
        companySubID_ = "";
        targetCompSubID_ = "";
        targetCompID_ = "";
        resendMessageId_ = ELTEngineDefs.INITIAL_RESENT_MESSAGE_ID;
        adminMessageFromCounterPartyId_ = ELTEngineDefs.INITIAL_ADMIN_MESSAGE_FROM_COUNTER_PARTY_ID;
        adminMessageToCounterPartyId_ = ELTEngineDefs.INITIAL_ADMIN_MESSAGE_TO_COUNTER_PARTY_ID;
        appMessageFromCounterPartyId_ = ELTEngineDefs.INITIAL_APP_MESSAGE_FROM_COUNTER_PARTY_ID;
        appMessageToCounterPartyId_ = ELTEngineDefs.INITIAL_APP_MESSAGE_TO_COUNTER_PARTY_ID;
        uniformId_ = 0;
        peer_ = peer;
        state_ = new ELTConnectionState();
        logFacility_ = peer_.getMessageLogFacility();
        isLogFacilitySubstitute_ = (logFacility_ instanceof ELTMessageLogSubstitute);
        uniqueId = ELTDispatcherBase.idManager.getUniqueId();
    }

    protected void setInitialStandbyMode() {
        boolean standby = GlobalSystem.getStartupStandbyMode();
        if (!standby) {
            standby = this.getConnectionProperties().getAttributeBooleanValue("standbyAtStartup", false);
        }
        this.setStandbyMode(standby);
    }

    public void activate() {
        this.initializeMessageId();
        for (ELTFilteredSubscription subscription : this.peer_.getEngineProxy().getEngineManager().getAllFilteredSubscriptions(this.connectionName_)) {
            ELTSystem.getLogFacility().debug().write(this, 0, "Restoring filtered publisher for fiter: [" + subscription.getFilter() + "] on topic: \'" + subscription.getTopic() + "\'.");
            this.createFilteredPublisher(subscription.getFilter(), subscription.getTopic());
        }
    }

    public void deactivate() {
    }

    @Override
    public void forceDeactivate(final boolean callStopRunning) {
    }

    @Override
    public final String getName() {
        String connName = this.connectionName_.toString();
        if ((connName == null || connName.equals(ELTConnectionName.EMPTY_CONNECTION_NAME.getName())) && this.getPeer() != null) {
            connName = this.getPeer().getName();
        }
        return connName + "#" + ELTDispatcherBase.idManager.toString(this.uniqueId);
    }

    @Override
    public void setMessagePreprocessor(final UserTicket ticket, final ELTConnectionName connectionName, final String preprocessorName) {
        final IELTMessagePreprocessor preprocessor = ELTEngineUtil.getPreprocessorForConnection(connectionName);
        if (preprocessor != null) {
            this.messagePreprocessor_ = preprocessor;
        }
    }

    @Override
    public final int[] getMessageIds(final int msgSeqNum, final boolean isOutgoing) throws PersistentStorageException {
        return this.getMessageLogFacility().getMessageIds(this.connectionName_, msgSeqNum, isOutgoing);
    }

    @Override
    public final int getLastRoutedMessageId(final int messageIdBase) throws PersistentStorageException {
        return this.getMessageLogFacility().getLastRoutedMessageId(this.connectionName_, messageIdBase);
    }

    @Override
    public final int getLastSentAppMessageId(final String origConnName) throws PersistentStorageException {
        return this.getMessageLogFacility().getLastSentAppMessageId(this.connectionName_, origConnName);
    }

    public final int getAppMessageFromCounterPartyId() {
        return this.appMessageFromCounterPartyId_;
    }

    public final int getAppMessageToCounterPartyId() {
        return this.appMessageToCounterPartyId_;
    }

    public final int getAdminMessageFromCounterPartyId() {
        return this.adminMessageFromCounterPartyId_;
    }

    public final int getAdminMessageToCounterPartyId() {
        return this.adminMessageToCounterPartyId_;
    }

    public final boolean areResentMessagesRecoverable() {
        return this.areResentMessagesRecoverable_;
    }

    public final int getResendMessageId() {
        return this.resendMessageId_;
    }

    public final int getConnectionUniformMessageId() {
        return this.uniformId_;
    }

    public final void setAppMessageFromCounterPartyId(final int value) {
        if (value > this.appMessageFromCounterPartyId_) {
            this.appMessageFromCounterPartyId_ = this.state_.setAppMessageFromCounterPartyId(value);
        }
    }

    public final void setAppMessageToCounterPartyId(final int value) {
        if (value > this.appMessageToCounterPartyId_) {
            this.appMessageToCounterPartyId_ = this.state_.setAppMessageToCounterPartyId(value);
        }
    }

    public final void setAdminMessageFromCounterPartyId(final int value) {
        if (value > this.adminMessageFromCounterPartyId_) {
            this.adminMessageFromCounterPartyId_ = this.state_.setAdminMessageFromCounterPartyId(value);
        }
    }

    public final void setAdminMessageToCounterPartyId(final int value) {
        if (value > this.adminMessageToCounterPartyId_) {
            this.adminMessageToCounterPartyId_ = this.state_.setAdminMessageToCounterPartyId(value);
        }
    }

    public final void setResendMessageId(final int value) {
        if (value > this.resendMessageId_) {
            this.resendMessageId_ = this.state_.setResendMessageId(value);
        }
    }

    public final void setConnectionUniformMessageId(final int uniformId) {
        this.state_.setLastUniformId(this.uniformId_ = uniformId);
        ELTSystem.getLogFacility().info().write(this, 0, "Connection uniform message ID set to " + this.getConnectionUniformMessageId());
    }

    public synchronized int setConnectionMessageId(final ELTMessage message, final boolean resendMsg) {
        this.setConnectionUniformMessageId(message);
        if (!ELTSystem.protocol().isMessageForObservers(message.msgType()) && !this.logFacility_.isMessageForLog(message)) {
            return -1;
        }
        int msgId;
        if (resendMsg) {
            msgId = this.state_.setResendMessageId(++this.resendMessageId_);
        } else if (message.isAdminType()) {
            if (ELTUtilityFunctions.isMessageFromCounterParty(message)) {
                msgId = this.state_.setAdminMessageFromCounterPartyId(++this.adminMessageFromCounterPartyId_);
            } else {
                msgId = this.state_.setAdminMessageToCounterPartyId(++this.adminMessageToCounterPartyId_);
            }
        } else if (ELTUtilityFunctions.isMessageFromCounterParty(message)) {
            msgId = this.state_.setAppMessageFromCounterPartyId(++this.appMessageFromCounterPartyId_);
        } else {
            msgId = this.state_.setAppMessageToCounterPartyId(++this.appMessageToCounterPartyId_);
        }
        message.setFieldValue(16580, msgId);
        message.setFieldValue(16581, ELTEngineUtil.generateGlobalMessageId(this.connectionName_, msgId, message));
        message.populateTimestamp();
        return msgId;
    }

    public final void setConnectionUniformMessageId(final ELTMessage message) {
        synchronized (this) {
            final int id = ++this.uniformId_;
            message.setFieldValue(16589, id);
            this.state_.setLastUniformId(id);
        }
    }

    protected final synchronized void copyConnectionMessageId(final ELTMessage from, final ELTMessage to) {
        if (from == to) {
            return;
        }
        ELTValue field = from.getFieldValueIfSet(16580);
        if (field != null) {
            to.setFieldValue(16580, field);
        }
        field = from.getFieldValueIfSet(16581);
        if (field != null) {
            to.setFieldValue(16581, field);
        }
        field = from.getFieldValueIfSet(16577);
        if (field != null) {
            to.setFieldValue(16577, field);
        }
    }

    public final void setSenderAndTargetMessageInfo(final ELTMessage message, final boolean outgoing) {
        if (outgoing) {
            if (message.msgType().equals(ELT.MSGTYPE_LOGON)) {
                message.setFieldValue(49, this.getCompanyID());
                message.setFieldValue(56, this.targetCompID_);
            } else {
                ELTValue fieldVal = message.getFieldValueIfSet(49);
                if (fieldVal == null) {
                    message.setFieldValue(49, this.getCompanyID());
                } else if (fieldVal.isNull()) {
                    fieldVal.setValue(this.getCompanyID());
                }
                fieldVal = message.getFieldValueIfSet(56);
                if (fieldVal == null) {
                    message.setFieldValue(56, this.targetCompID_);
                } else if (fieldVal.isNull()) {
                    fieldVal.setValue(this.targetCompID_);
                }
            }
            ELTValue fieldVal = message.getFieldValueIfSet(50);
            if ((fieldVal == null || fieldVal.isNull()) && this.getCompanySubID() != null && this.getCompanySubID().length() > 0) {
                if (null == fieldVal) {
                    message.setFieldValue(50, this.getCompanySubID());
                } else {
                    fieldVal.setValue(this.getCompanySubID());
                }
            }
            fieldVal = message.getFieldValueIfSet(57);
            if ((fieldVal == null || fieldVal.isNull()) && this.targetCompSubID_ != null && this.targetCompSubID_.length() > 0) {
                if (null == fieldVal) {
                    message.setFieldValue(57, this.targetCompSubID_);
                } else {
                    fieldVal.setValue(this.targetCompSubID_);
                }
            }
        } else {
            ELTValue valOnBehalfOfSubId = message.getFieldValueIfSet(16575);
            if (valOnBehalfOfSubId == null || valOnBehalfOfSubId.isNull() || !valOnBehalfOfSubId.booleanValue()) {
                ELTValue fieldVal2 = message.getFieldValueIfSet(49);
                if (fieldVal2 == null) {
                    message.setFieldValue(49, this.getCompanyID());
                } else if (fieldVal2.isNull()) {
                    fieldVal2.setValue(this.getCompanyID());
                }
                fieldVal2 = message.getFieldValueIfSet(50);
                if (fieldVal2 == null) {
                    message.setFieldValue(50, this.getCompanySubID());
                } else if (fieldVal2.isNull()) {
                    fieldVal2.setValue(this.getCompanySubID());
                }
                fieldVal2 = message.getFieldValueIfSet(56);
                if (fieldVal2 == null) {
                    message.setFieldValue(56, this.targetCompID_);
                } else if (fieldVal2.isNull()) {
                    fieldVal2.setValue(this.targetCompID_);
                }
                fieldVal2 = message.getFieldValueIfSet(57);
                if (fieldVal2 == null) {
                    message.setFieldValue(57, this.targetCompSubID_);
                } else if (fieldVal2.isNull()) {
                    fieldVal2.setValue(this.targetCompSubID_);
                }
            } else {
                ELTValue fieldVal2 = message.getFieldValueIfSet(49);
                if (fieldVal2 == null) {
                    message.setFieldValue(49, this.targetCompID_);
                } else if (fieldVal2.isNull()) {
                    fieldVal2.setValue(this.targetCompID_);
                }
                fieldVal2 = message.getFieldValueIfSet(50);
                if (fieldVal2 == null) {
                    message.setFieldValue(50, this.targetCompSubID_);
                } else if (fieldVal2.isNull()) {
                    fieldVal2.setValue(this.targetCompSubID_);
                }
                fieldVal2 = message.getFieldValueIfSet(56);
                if (fieldVal2 == null) {
                    message.setFieldValue(56, this.getCompanyID());
                } else if (fieldVal2.isNull()) {
                    fieldVal2.setValue(this.getCompanyID());
                }
                fieldVal2 = message.getFieldValueIfSet(57);
                if (fieldVal2 == null) {
                    message.setFieldValue(57, this.getCompanySubID());
                } else if (fieldVal2.isNull()) {
                    fieldVal2.setValue(this.getCompanySubID());
                }
            }
        }
    }

    @Override
    public final synchronized ELTMessage[] retrieveMessages(final Date startDate, final Date endDate, final ELTMessageBoolExpr filter, final boolean forApplication) throws PersistentStorageException {
        return this.retrieveMessages(2, startDate, endDate, filter, forApplication);
    }

    @Override
    public final synchronized ELTMessage[] retrieveMessages(final int direction, final Date startDate, final Date endDate, final ELTMessageBoolExpr filter, final boolean forApplication) throws PersistentStorageException {
        Vector messages = this.getMessageLogFacility().readMessages(this.connectionName_, direction, startDate, endDate, this.getProtocolVersion());
        ELTEngineUtil.preprocessMessagesFromDB(messages, this.messagePreprocessor_);
        ELTMessage[] result = this.filterMessages(messages, filter);
        if (forApplication) {
            result = this.convertMessagesToPublishFormat(result);
        }
        return result;
    }

    @Override
    public final synchronized ELTMessage[] retrieveMessages(final int direction, final int startMsgId, final int endMsgId, final ELTMessageBoolExpr filter, final boolean forApplication) throws PersistentStorageException {
        final Vector messages = this.getMessageLogFacility().readMessages(this.connectionName_, direction, startMsgId, endMsgId, this.getProtocolVersion());
        ELTEngineUtil.preprocessMessagesFromDB(messages, this.messagePreprocessor_);
        ELTMessage[] ret = this.filterMessages(messages, filter);
        if (forApplication) {
            ret = this.convertMessagesToPublishFormat(ret);
        }
        return ret;
    }

    @Override
    public final synchronized ELTMessage[] retrieveMessages(final int direction, final int startMsgId, final int endMsgId, final String dbQuery, final ELTMessageBoolExpr filter, final boolean forApplication) throws PersistentStorageException {
        final Vector messages = this.getMessageLogFacility().readMessages(this.connectionName_, direction, startMsgId, endMsgId, dbQuery, this.getProtocolVersion());
        ELTEngineUtil.preprocessMessagesFromDB(messages, this.messagePreprocessor_);
        ELTMessage[] ret = this.filterMessages(messages, filter);
        if (forApplication) {
            ret = this.convertMessagesToPublishFormat(ret);
        }
        return ret;
    }

    @Override
    public final synchronized ELTMessage[] retrieveMessages(final int direction, final int[] ordinals, final ELTMessageBoolExpr filter, final boolean forApplication) throws PersistentStorageException {
        final Vector messages = this.getMessageLogFacility().readMessages(this.connectionName_, direction, ordinals, this.getProtocolVersion());
        ELTEngineUtil.preprocessMessagesFromDB(messages, this.messagePreprocessor_);
        ELTMessage[] ret = this.filterMessages(messages, filter);
        if (forApplication) {
            ret = this.convertMessagesToPublishFormat(ret);
        }
        return ret;
    }

    @Override
    public final synchronized ELTMessage[] retrieveMessages(final int direction, final ELTMessageBoolExpr startMessageFilter, final ELTMessageBoolExpr inMemoryMessageFilter, final boolean forApplication) throws PersistentStorageException {
        ELTMessage[] messages = ELTLogFacilityUtil.retrieveMessages(this.getMessageLogFacility(), this.connectionName_, direction, startMessageFilter, inMemoryMessageFilter);
        if (forApplication) {
            messages = this.convertMessagesToPublishFormat(messages);
        }
        return messages;
    }

    @Override
    public final ELTMessage[] retrieveMessageChain(final int[] fieldIds, final String[] values, final String dbQuery, final boolean forApplication) throws PersistentStorageException {
        ELTMessage[] messages = ELTLogFacilityUtil.retrieveMessageChain(this.getMessageLogFacility(), this.connectionName_, fieldIds, values, dbQuery);
        if (forApplication) {
            messages = this.convertMessagesToPublishFormat(messages);
        }
        return messages;
    }

    @Override
    public final synchronized ELTMessage[] retrieveMessagesForResend(final int begin, final int end, final ELTMessageBoolExpr filter) throws PersistentStorageException {
        final Vector messages = this.getMessageLogFacility().readMessages(true, this.connectionName_, this.getLastResetTime(), null, begin, end, this.getProtocolVersion());
        ELTEngineUtil.preprocessMessagesFromDB(messages, this.messagePreprocessor_);
        ELTMessage[] ret = this.filterMessages(messages, filter);
        for (int i = 0; i < ret.length; ++i) {
            ret[i].setFieldValue(43, true);
            ret[i].copySendingTimeToOrigSendingTime();
            ret[i].getFields().removeField(16580);
            ret[i].getFields().removeField(16581);
        }
        return ret;
    }

    @Override
    public final synchronized Object[][] retrieveMessageLogData(final int direction, final String selectExpr, final String whereExpr, final String orderExpr) throws PersistentStorageException {
        return this.getMessageLogFacility().executeAdvancedQuery(this.connectionName_, direction, selectExpr, whereExpr, orderExpr);
    }

    @Override
    public final synchronized IELTMessageLogIterator retrieveMessages(final int[] startIds, final String filter, final int msgNumLimit) throws PersistentStorageException {
        return this.retrieveMessages(startIds, filter, null, msgNumLimit);
    }

    @Override
    public final synchronized IELTMessageLogIterator retrieveMessages(final int[] startIds, final String dbQuery, final String inMemoryFilterExpr, final int msgNumLimit) throws PersistentStorageException {
        final IELTMessageLogIterator result = this.getMessageLogFacility().getMessages(this.getConnectionConfig(), startIds, dbQuery, inMemoryFilterExpr, msgNumLimit);
        return new ELTMessageLogIteratorPreprocessWrapper(result, this.messagePreprocessor_);
    }

    @Override
    public final synchronized IELTMessageLogIterator retrieveMessages(final IELTEngine.RetrievingSettings retrievingSettings) throws PersistentStorageException {
        final IELTMessageLogIterator result = retrievingSettings.getMessages(this.getMessageLogFacility(), this.getConnectionConfig());
        return new ELTMessageLogIteratorPreprocessWrapper(result, this.messagePreprocessor_);
    }

    @Override
    public final synchronized int updateMessageLogData(final int direction, final String setClause, final String whereClause) throws PersistentStorageException {
        return this.getMessageLogFacility().executeUpdate(this.connectionName_, direction, setClause, whereClause);
    }

    @Override
    public final synchronized int insertMessageLogData(final Object[] data) throws PersistentStorageException {
        for (int i = 0; i < data.length; ++i) {
            final ELTMessage message = ELTEngineUtil.convertToMessage(data[i], this.getProtocolVersion(), false);
            if (message == null) {
                throw new PersistentStorageException(this.getConnectionName().getName(), new ELTInvalidMessageException(this.getConnectionName().getName()));
            }
            this.getMessageLogFacility().executeInsert(this.connectionName_, message);
        }
        return data.length;
    }

    @Override
    public final synchronized int deleteMessageLogData(final int direction, final String filter) throws PersistentStorageException {
        return this.getMessageLogFacility().executeDelete(this.connectionName_, direction, filter);
    }

    public final ELTPeer getPeer() {
        return this.peer_;
    }

    @Override
    public final ELTConnectionState getState() {
        return this.state_;
    }

    public final String getCompanyID() {
        return this.companyID_;
    }

    public final String getCompanySubID() {
        return this.companySubID_;
    }

    public final String getTargetCompID() {
        return this.targetCompID_;
    }

    public final String getTargetCompSubID() {
        return this.targetCompSubID_;
    }

    public final Exception getLastException() {
        return this.lastException_;
    }

    public final void setLastException(final Exception exception) {
        this.lastException_ = exception;
    }

    public final boolean disconnectOnDBError() {
        return this.disconnectOnDBError_;
    }

    public final boolean disableDBLogging() {
        return this.disableDBLogging_;
    }

    public final int reasonableTransmissionTime() {
        return this.reasonableTransmissionTime_;
    }

    public final String getPublishFormat() {
        return this.publishFormat_;
    }

    public final String getWireFormat() {
        return this.wireFormat_;
    }

    public final IELTMessageFormatConverter getMessageFormatConverter() {
        return this.formatConverter_;
    }

    @Override
    public final ELTConnectionName getConnectionName() {
        return this.connectionName_;
    }

    public final IELTMessageLogFacility getMessageLogFacility() {
        return this.logFacility_;
    }

    public final XMLData getConnectionProperties() {
        final XMLData props = this.peer_.getConnectionPropertyManager().getConnectionProperties(GlobalSystem.getUserTicket(), this.connectionName_);
        final XMLData deflProps = this.getDefaultConnectionProperties();
        if (deflProps != null) {
            props.setDefaultData(deflProps);
        }
        return props;
    }

    public final XMLData getDefaultConnectionProperties() {
        return this.peer_.getConnectionPropertyManager().getDefaultConnectionProperties(GlobalSystem.getUserTicket(), this.peer_.getConnectionMode());
    }

    protected final void updateStateWithReceivedMessageInfo(final ELTMessage msg) {
        this.state_.setLastInMessageInfo(msg.msgType(), msg.msgSeqNum(), msg.connectionUniformMsgId(), getTextField(msg));
    }

    protected final void updateStateWithSentMessageInfo(final ELTMessage msg) {
        this.state_.setLastOutMessageInfo(msg.msgType(), msg.msgSeqNum(), msg.connectionUniformMsgId(), getTextField(msg));
    }

    private static String getTextField(final ELTMessage msg) {
        final ELTValue textField = msg.getFieldValueIfSet(58);
        if (textField == null) {
            return null;
        }
        final String text = textField.stringValue();
        return text.isEmpty() ? null : text;
    }

    public final ELTConnectionStateEvent publishState() {
        try {
            ELTConnectionStateEvent status = null;
            if (this.enginePublisher_ == null) {
                return status;
            }
            try {
                if (this.lastException_ != null) {
                    this.state_.setLastError(this.lastException_.getClass().toString() + ": " + this.lastException_.getMessage());
                }
                ELTConnectionState state;
                synchronized (this.state_) {
                    state = (ELTConnectionState) this.state_.clone();
                }
                status = new ELTConnectionStateEvent(this.getConnectionName(), state, this.peer_.getEngineProxy().getComponentName());
                this.enginePublisher_.publishEvent(0, status);
                if (this.lastException_ != null) {
                    this.lastException_ = null;
                    this.state_.setLastError(null);
                }
            } catch (JMSException ex) {
                ELTSystem.getLogFacility().error().write(this, "Error publishing connection state: " + ex.getMessage());
            }
            return status;
        } catch (Throwable thrown) {
            // undeclared checked exceptions are passed on unchanged
            throw sneakyThrow(thrown);
        }
    }

    public void setCompanyID(final String companyID) {
        this.companyID_ = companyID;
    }

    public void setCompanySubID(final String companySubID) {
        this.companySubID_ = companySubID;
    }

    public void setTargetCompID(final String targetCompID) {
        this.targetCompID_ = targetCompID;
    }

    public void setTargetCompSubID(final String targetCompSubID) {
        this.targetCompSubID_ = targetCompSubID;
    }

    @Override
    public final void setMessageLogFacility(final IELTMessageLogFacility facility) {
        final ConnectionStatePublisher publisher = this.getLocalConnectionStatePublisher();
        Throwable primaryError = null;
        try {
            this.setMessageLogFacilityImpl(facility, publisher);
        } catch (Throwable error) {
            primaryError = error;
            throw error;
        } finally {
            if (publisher != null) {
                if (primaryError != null) {
                    try {
                        publisher.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    publisher.close();
                }
            }
        }
    }

    public void setMessageLogFacilityImpl(final IELTMessageLogFacility facility, final IELTConnectionStatePublisher statePublisher) {
        this.logFacility_ = facility;
        this.isLogFacilitySubstitute_ = (this.logFacility_ instanceof ELTMessageLogSubstitute);
    }

    public void initializeMessageId() {
        try {
            final Pair<Integer, ELTConnectionMessageIds> lastIds = this.logFacility_.getLastMessageIds(this.connectionName_);
            final ELTConnectionMessageIds ids = lastIds.getSecond();
            this.setResendMessageId(ids.getMessageId(ELTConnectionMessageIdType.RESENT));
            this.setAdminMessageFromCounterPartyId(ids.getMessageId(ELTConnectionMessageIdType.ADMIN_FROM_COUNTERPARTY));
            this.setAdminMessageToCounterPartyId(ids.getMessageId(ELTConnectionMessageIdType.ADMIN_TO_COUNTERPARTY));
            this.setAppMessageFromCounterPartyId(ids.getMessageId(ELTConnectionMessageIdType.APP_FROM_COUNTERPARTY));
            this.setAppMessageToCounterPartyId(ids.getMessageId(ELTConnectionMessageIdType.APP_TO_COUNTERPARTY));
            this.setConnectionUniformMessageId((int) lastIds.getFirst());
        } catch (PersistentStorageException ex) {
            ELTSystem.getLogFacility().error().write(ex);
            this.setResendMessageId(ELTEngineDefs.INITIAL_RESENT_MESSAGE_ID);
            this.setAdminMessageFromCounterPartyId(ELTEngineDefs.INITIAL_ADMIN_MESSAGE_FROM_COUNTER_PARTY_ID);
            this.setAdminMessageToCounterPartyId(ELTEngineDefs.INITIAL_ADMIN_MESSAGE_TO_COUNTER_PARTY_ID);
            this.setAppMessageFromCounterPartyId(ELTEngineDefs.INITIAL_APP_MESSAGE_FROM_COUNTER_PARTY_ID);
            this.setAppMessageToCounterPartyId(ELTEngineDefs.INITIAL_APP_MESSAGE_TO_COUNTER_PARTY_ID);
            this.setConnectionUniformMessageId(0);
        }
    }

    public final ELTEnginePublisher getEventServicePublisher() {
        return this.enginePublisher_;
    }

    public final void setEventServicePublisher(final ELTEnginePublisher publisher) {
        this.enginePublisher_ = publisher;
    }

    protected final ELTMessage[] filterMessages(final Vector<ELTMessage> messages, final ELTMessageBoolExpr filter) {
        return ELTEngineUtil.filterMessages(this.connectionName_, messages, filter);
    }

    protected final void configureMessageFormatParameters(final ELTConnectionName connName, final XMLData connectionProperties) {
        this.wireFormat_ = connectionProperties.getAttributeStringValue("wireFormat", "FIX");
        this.publishFormat_ = connectionProperties.getAttributeStringValue("publishFormat", "FIX");
        final String format = connectionProperties.getAttributeStringValue("protocolVersion", "FIX.4.1");
        final IELTProtocol protocol = ELTSystem.protocol();
        if (!this.wireFormat_.equals(this.publishFormat_)) {
            if (this.wireFormat_.equals("FIX") || this.publishFormat_.equals("FIX")) {
                this.formatConverter_ = (this.wireFormat_.equals("FIX") ? protocol.getMessageFormatConverter(this.publishFormat_, format) : protocol.getMessageFormatConverter(this.wireFormat_, format));
                if (this.formatConverter_ == null) {
                    ELTSystem.getLogFacility().error().write(this, new Object[]{connName, ": unsupported format conversion ", this.wireFormat_, " - ", this.publishFormat_, ". Assuming application's format."});
                }
            } else {
                ELTSystem.getLogFacility().error().write(this, new Object[]{connName, ": wire format and publish format must be the same or one of them must be FIX. Assigning both to FIX"});
                this.wireFormat_ = (this.publishFormat_ = "FIX");
            }
        } else if (!this.wireFormat_.equals("FIX")) {
            this.formatConverter_ = protocol.getMessageFormatConverter(this.wireFormat_, format);
            if (this.formatConverter_ == null) {
                ELTSystem.getLogFacility().error().write(this, new Object[]{connName, ": unsupported format ", this.wireFormat_, ". Assuming application's format."});
            }
        }
        if (this.formatConverter_ != null) {
            ELTSystem.getLogFacility().debug().write(this, 1, new Object[]{"Registering ", this.formatConverter_.getSupportedFormatName(), " converter for: ", connName});
        }
    }

    protected final ELTMessage[] convertMessagesToPublishFormat(final ELTMessage[] input) {
        ELTMessage[] output = input;
        if (this.formatConverter_ != null) {
            output = new ELTMessage[input.length];
            for (int i = 0; i < input.length; ++i) {
                if (!input[i].isAdminType()) {
                    output[i] = this.convertMessageIfNecessary(input[i], this.publishFormat_);
                } else {
                    output[i] = input[i];
                }
            }
        }
        return output;
    }

    protected final ELTMessage convertMessageIfNecessary(final ELTMessage input, final String targetFormat) {
        return ELTEngineUtil.convertMessageIfNecessary(input, targetFormat, this.formatConverter_, this);
    }

    public ELTFieldGroup getLogonParameters() {
        ELTFieldGroup parameters = this.logonFields_;
        if (parameters == null) {
            final XMLData connProps = this.peer_.getConnectionPropertyManager().getConnectionProperties(GlobalSystem.getUserTicket(), this.getConnectionName());
            parameters = ELTEngineUtil.getConnectionLogonParametersFromProperties(connProps, this.getConnectionName(), this.getProtocolVersion());
        }
        return parameters;
    }

    public void setLogonParameters(final ELTFieldGroup fields) {
        if (fields != null && (this.logonFields_ == null || (this.logonFields_ != null && !this.logonFields_.equals(fields)))) {
            final ELTMessage logonMsgParam = ELTMessageFactory.createMessageWithoutFieldGroup(ELT.MSGTYPE_LOGON, ELTEngineUtil.getProtocolVersion(this.getConnectionName()));
            logonMsgParam.giveFields(fields, false);
            final String validateOutMsg = logonMsgParam.checkIfMessageBodyIsValid();
            if (validateOutMsg == null || validateOutMsg.equals("" + null)) {
                this.logonFields_ = fields;
            } else {
                ELTSystem.getLogFacility().error().write(new Object[]{"Connection: ", this.getConnectionName().getName(), " protocol: ", ELTEngineUtil.getProtocolVersion(this.getConnectionName()), ". Cannot set new logon parameters for connection due to: ", validateOutMsg});
            }
        }
    }

    public final void setValidateIncommingMessages(final ELTValidationMode validateIncommingMessages) {
        this.validateIncommingMessages_ = validateIncommingMessages;
        if (validateIncommingMessages == ELTValidationMode.OFF) {
            ELTSystem.getLogFacility().warning().write(this, 0, "Validation for incomming messages is turned off.");
        }
    }

    public final ELTValidationMode getValidateIncommingMessages() {
        return this.validateIncommingMessages_;
    }

    public final void setValidateOutgoingMessages(final ELTValidationMode validateOutgoingMessages) {
        this.validateOutgoingMessages_ = validateOutgoingMessages;
        if (validateOutgoingMessages == ELTValidationMode.OFF) {
            ELTSystem.getLogFacility().warning().write(this, 0, "Validation for outgoing messages is turned off.");
        }
    }

    public final ELTValidationMode getValidateOutgoingMessages() {
        return this.validateOutgoingMessages_;
    }

    public final boolean getEnableNextExpectedMsgSeqNumHandling() {
        return this.enableNextExpectedMsgSeqNumHandling_;
    }

    public final void setEnableNextExpectedMsgSeqNumHandling(final boolean enable) {
        this.enableNextExpectedMsgSeqNumHandling_ = enable;
    }

    @Override
    public final IELTConnectionConfig getConnectionConfig() {
        return this.connectionConfig;
    }

    protected final void parseProperties(final XMLData properties) {
        final ConnectionStatePublisher publisher = this.getLocalConnectionStatePublisher();
        Throwable primaryError = null;
        try {
            this.parsePropertiesImpl(properties, publisher);
        } catch (Throwable error) {
            primaryError = error;
            throw error;
        } finally {
            if (publisher != null) {
                if (primaryError != null) {
                    try {
                        publisher.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    publisher.close();
                }
            }
        }
    }

    protected void parsePropertiesImpl(final XMLData properties, final IELTConnectionStatePublisher statePublisher) {
        this.setCompanyID(properties.getAttributeStringValue("companyId"));
        this.setCompanySubID(properties.getAttributeStringValue("companySubId", ""));
        this.setTargetCompID(properties.getAttributeStringValue("counterCompanyId"));
        this.setTargetCompSubID(properties.getAttributeStringValue("counterCompanySubId", ""));
        this.areResentMessagesRecoverable_ = properties.getAttributeBooleanValue("areResentMessagesRecoverable", false);
        this.disconnectOnDBError_ = properties.getAttributeBooleanValue("disconnectOnDBError", false);
        this.disableDBLogging_ = properties.getAttributeBooleanValue("disableDBLogging", false);
        this.reasonableTransmissionTime_ = properties.getAttributeIntValue("reasonableTransmissionTime", 7000);
        String validationMode = properties.getAttributeStringValue("validateIncommingMessages", "requiredOnly");
        try {
            ELTValidationMode.decode(validationMode);
        } catch (Throwable t) {
            validationMode = "requiredOnly";
        }
        this.setValidateIncommingMessages(ELTValidationMode.decode(properties.getAttributeStringValue("validateIncomingMessages", validationMode)));
        this.setValidateOutgoingMessages(ELTValidationMode.decode(properties.getAttributeStringValue("validateOutgoingMessages", "on")));
        this.useSendingQueue_ = properties.getAttributeBooleanValue("useSendingQueue", false);
        this.isCME_1x_Mode_ = properties.getAttributeBooleanValue("cme1xMode", false);
        final String publisherPreprocessorName = properties.getAttributeStringValue("engineEventPublisherPreprocessor", null);
        if (publisherPreprocessorName != null) {
            this.setMessagePreprocessor(GlobalSystem.getUserTicket(), this.getConnectionName(), publisherPreprocessorName);
        }
        this.resendRequestController_ = this.createMessageFilter("ResendRequestController", ELTEngineDefs.DFLT_RESEND_REQUEST_CONTROLLER, properties);
        this.releasePendingOnConnectController_ = this.createMessageFilter("ReleasePendingOnConnectController", ELTEngineDefs.DFLT_RELEASE_PENDING_ON_CONNECT_CONTROLLER, properties);
        this.pendingMessagesController_ = this.createMessageFilter("PendingMessagesController", ELTEngineDefs.DFLT_PENDING_MESSAGES_CONTROLLER, properties);
        this.sendMessageController_ = this.createMessageFilter("SendMessageController", ELTEngineDefs.DFLT_SEND_MESSAGE_CONTROLLER, properties);
        this.protocolVersion = properties.getAttributeStringValue("protocolVersion", null);
        if (this.protocolVersion == null) {
            this.protocolVersion = "FIX.4.1";
            properties.setAttributeValue("protocolVersion", this.protocolVersion);
        }
        this.wireProtocolVersion = ELTSystem.protocol().getWireProtocolVersion(this.protocolVersion);
        final boolean fix41EndSeqNo = properties.getAttributeBooleanValue("endSeqNo41", false);
        if (this.wireProtocolVersion.compareTo("FIX.4.1") > 0 && !fix41EndSeqNo) {
            this.infinityIndicator = FIX.MAX_MESSAGE_SEQUENCE_NUMBER_AFTER_FIX41;
        } else {
            this.infinityIndicator = FIX.MAX_MESSAGE_SEQUENCE_NUMBER;
        }
        final boolean maintenanceMode = properties.getAttributeBooleanValue("inMaintenanceMode", false);
        final String reason = properties.getAttributeStringValue("maintenanceReason", null);
        this.setMaintenanceModeImpl(maintenanceMode, reason, statePublisher);
        this.setConnectionConfig(this.getConnectionName());
        this.publishPendingAppMessages_ = this.getConnectionConfig().getPublishPendingAppMessages();
        this.publishSentAppMessages_ = this.getConnectionConfig().getPublishSentAppMessages();
        if (this.getConnectionConfig().getLimitOutgoingSpeed() > 0) {
            this.outgoingSpeedLimitDetector_ = new ELTSpeedLimitDetector(this.getConnectionConfig().getConnectionName().getName() + "-out", this.getConnectionConfig().getLimitOutgoingSpeed(), this.getConnectionConfig().getSpeedLimitTimeIntervalInUnits(), this.getConnectionConfig().getSpeedLimitTimeIntervalUnit());
        }
        if (this.getConnectionConfig().getLimitIncomingSpeed() > 0) {
            this.incomingSpeedLimitDetector_ = new ELTSpeedLimitDetector(this.getConnectionConfig().getConnectionName().getName() + "-in", this.getConnectionConfig().getLimitIncomingSpeed(), this.getConnectionConfig().getSpeedLimitTimeIntervalInUnits(), this.getConnectionConfig().getSpeedLimitTimeIntervalUnit());
        }
        this.setEnableNextExpectedMsgSeqNumHandling(this.getConnectionConfig().getEnableNextExpectedMsgSeqNumHandling());
    }

    protected void setConnectionConfig(final ELTConnectionName connectionName) {
        this.connectionConfig = this.getPeer().getEngineProxy().getEngineManager().getConnectionConfig(GlobalSystem.getUserTicket(), connectionName);
    }

    protected ELTSpeedLimitDetector getOutgoingSpeedLimitDetector() {
        return this.outgoingSpeedLimitDetector_;
    }

    protected ELTSpeedLimitDetector getIncomingSpeedLimitDetector() {
        return this.incomingSpeedLimitDetector_;
    }

    protected void resetSpeedLimitDetectors() {
        resetSpeedLimitDetector(this.getIncomingSpeedLimitDetector());
        resetSpeedLimitDetector(this.getOutgoingSpeedLimitDetector());
    }

    private static void resetSpeedLimitDetector(final ELTSpeedLimitDetector detector) {
        if (null != detector) {
            detector.reset();
        }
    }

    private IELTMessageFilter createMessageFilter(final String filterName, final String dafaultFilterString, final XMLData properties) {
        return ELTMessageFilterFactory.createFilter(filterName, dafaultFilterString, properties);
    }

    public boolean canBeResend(final ELTMessage msg) {
        if (null == this.resendRequestController_) {
            return true;
        }
        return this.resendRequestController_.accept(msg);
    }

    public boolean canBeReleasedOnConnect(final ELTMessage msg) {
        if (null == this.releasePendingOnConnectController_) {
            return true;
        }
        return this.releasePendingOnConnectController_.accept(msg);
    }

    public boolean canBeSavedInPendTable(final ELTMessage msg) {
        if (this.getMessageLogFacility() == null || !this.getMessageLogFacility().isMessageForLog(msg)) {
            return false;
        }
        if (null == this.pendingMessagesController_) {
            return true;
        }
        return this.pendingMessagesController_.accept(msg);
    }

    protected void reportInternalPosting(final ELTMessage msg) {
        if (ELTSystem.getLogFacility().debug().isEnabled()) {
            if (ELTSystem.getLogFacility().debug().getOutputLevel() >= 1) {
                try {
                    ELTSystem.getLogFacility().debug().write(this, new Object[]{"Message has been posted to the system:\t", msg.stringValueUnordered()});
                } catch (IOException ex) {
                }
            } else {
                ELTSystem.getLogFacility().debug().write(this, 0, new Object[]{"Message has been posted to the system:\t", ELTSystem.protocol().userFunctions().messageSummary(msg)});
            }
        }
    }

    public final boolean isCME_1x_Mode() {
        return this.isCME_1x_Mode_;
    }

    public IELTMessageFilter getResendRequestController() {
        return this.resendRequestController_;
    }

    public IELTMessageFilter getReleasePendingOnConnectController() {
        return this.releasePendingOnConnectController_;
    }

    public IELTMessagePreprocessor getMessagePreprocessor() {
        return this.messagePreprocessor_;
    }

    @Override
    public void startFilteredPublishing(final IELTMessageFilter filter) {
        this.createFilteredPublisher(filter, this.peer_.getEngineProxy().getEngineManager().getFilteredSubscription(this.connectionName_, filter).getTopic());
    }

    @Override
    public final boolean setStandbyMode(final boolean standbyModeActive) {
        final ConnectionStatePublisher publisher = this.getLocalConnectionStatePublisher();
        Throwable primaryError = null;
        try {
            return this.setStandbyModeImpl(standbyModeActive, publisher);
        } catch (Throwable error) {
            primaryError = error;
            throw error;
        } finally {
            if (publisher != null) {
                if (primaryError != null) {
                    try {
                        publisher.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    publisher.close();
                }
            }
        }
    }

    protected boolean setStandbyModeImpl(final boolean standbyModeActive, final IELTConnectionStatePublisher statePublisher) {
        final boolean infinityCurrentValue = this.getStandbyMode();
        if (infinityCurrentValue == standbyModeActive) {
            return infinityCurrentValue;
        }
        this.getState().changeState(ELTEngineDefs.CONNECTION_STATE_STANDBY, standbyModeActive);
        if (infinityCurrentValue && !standbyModeActive) {
            this.leaveStandbyMode(statePublisher);
        }
        if (!infinityCurrentValue && standbyModeActive) {
            this.enterStandbyMode(statePublisher);
        }
        statePublisher.publish();
        return infinityCurrentValue;
    }

    @Override
    public final boolean setMaintenanceMode(final boolean markAsUnavailable, final String reason) {
        final ConnectionStatePublisher publisher = this.getLocalConnectionStatePublisher();
        Throwable primaryError = null;
        try {
            return this.setMaintenanceModeImpl(markAsUnavailable, reason, publisher);
        } catch (Throwable error) {
            primaryError = error;
            throw error;
        } finally {
            if (publisher != null) {
                if (primaryError != null) {
                    try {
                        publisher.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    publisher.close();
                }
            }
        }
    }

    protected boolean setMaintenanceModeImpl(final boolean markAsUnavailable, final String reason, final IELTConnectionStatePublisher statePublisher) {
        final boolean infinityCurrentValue = this.isMaintenanceMode();
        if (null != reason && reason.length() > 0) {
            this.maintenanceReason_ = reason;
        }
        if (infinityCurrentValue == markAsUnavailable) {
            return infinityCurrentValue;
        }
        this.getState().changeState(ELTEngineDefs.CONNECTION_STATE_MAINTENANCE, markAsUnavailable);
        if (infinityCurrentValue && !markAsUnavailable) {
            this.leaveMaintenanceMode();
        }
        if (!infinityCurrentValue && markAsUnavailable) {
            this.enterMaintenanceMode(statePublisher);
        }
        statePublisher.publish();
        return infinityCurrentValue;
    }

    @Override
    public synchronized void setScheduler(final ELTConnectionScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public synchronized ELTConnectionScheduler getScheduler() {
        return this.scheduler;
    }

    @Override
    public final String getProtocolVersion() {
        return this.protocolVersion;
    }

    public final String getWireProtocolVersion() {
        return this.wireProtocolVersion;
    }

    public final int getInfinityIndicator() {
        return this.infinityIndicator;
    }

    protected void enterStandbyMode(final IELTConnectionStatePublisher statePublisher) {
        final ELTConnectionScheduler scheduler = this.getScheduler();
        if (scheduler != null) {
            scheduler.stopSchedule();
        }
        this.stopRunningImpl("Standby mode.", statePublisher);
    }

    @Override
    public final void startRunning() throws ELTInvalidLogonException {
        final ConnectionStatePublisher publisher = this.getLocalConnectionStatePublisher();
        Throwable primaryError = null;
        try {
            this.startRunningImpl(publisher);
        } catch (Throwable error) {
            primaryError = error;
            throw error;
        } finally {
            if (publisher != null) {
                if (primaryError != null) {
                    try {
                        publisher.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    publisher.close();
                }
            }
        }
    }

    @Override
    public final void startRunning(final Object o) throws ELTInvalidLogonException {
        final ConnectionStatePublisher publisher = this.getLocalConnectionStatePublisher();
        Throwable primaryError = null;
        try {
            this.startRunningImpl(o, publisher);
        } catch (Throwable error) {
            primaryError = error;
            throw error;
        } finally {
            if (publisher != null) {
                if (primaryError != null) {
                    try {
                        publisher.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    publisher.close();
                }
            }
        }
    }

    @Override
    public final void stopRunning(final String reason) {
        final ConnectionStatePublisher publisher = this.getLocalConnectionStatePublisher();
        Throwable primaryError = null;
        try {
            this.stopRunningImpl(reason, publisher);
        } catch (Throwable error) {
            primaryError = error;
            throw error;
        } finally {
            if (publisher != null) {
                if (primaryError != null) {
                    try {
                        publisher.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    publisher.close();
                }
            }
        }
    }

    public abstract void startRunningImpl(final IELTConnectionStatePublisher statePublisher) throws ELTInvalidLogonException;

    public abstract void startRunningImpl(final Object param, final IELTConnectionStatePublisher statePublisher) throws ELTInvalidLogonException;

    public abstract void stopRunningImpl(final String reason, final IELTConnectionStatePublisher statePublisher);

    protected void leaveStandbyMode(final IELTConnectionStatePublisher statePublisher) {
        this.initializeMessageId();
        final ELTConnectionScheduler scheduler = this.getScheduler();
        if (scheduler != null) {
            scheduler.startSchedule();
        }
    }

    @Override
    public boolean getStandbyMode() {
        return this.getState().isStateActive(ELTEngineDefs.CONNECTION_STATE_STANDBY);
    }

    protected void enterMaintenanceMode(final IELTConnectionStatePublisher statePublisher) {
        final ELTConnectionScheduler scheduler = this.getScheduler();
        if (scheduler != null) {
            scheduler.stopSchedule();
        }
        this.stopRunningImpl("Maintenance mode.", statePublisher);
    }

    protected void leaveMaintenanceMode() {
        final ELTConnectionScheduler scheduler = this.getScheduler();
        if (scheduler != null) {
            scheduler.startSchedule();
        }
    }

    @Override
    public boolean isMaintenanceMode() {
        return this.getState().isStateActive(ELTEngineDefs.CONNECTION_STATE_MAINTENANCE);
    }

    @Override
    public String getMaintenanceReason() {
        return this.maintenanceReason_;
    }

    private void createFilteredPublisher(final IELTMessageFilter filter, final String topic) {
        ELTEnginePublisher.createFilteredPublisher(this.connectionName_, topic, filter);
    }

    @Override
    public void uninitialize() {
    }

    protected String createConnectionErrorMessage(final String message) {
        return "Connection \'" + this.getConnectionName().getName() + "\': " + message;
    }

    protected final ConnectionStatePublisher getLocalConnectionStatePublisher() {
        return this.localStatePublisher.get();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        ELTDispatcherBase.idManager = ELTDispatcherIdManager.getInstance();
    }

    protected class ThisGarbageHandler implements ELTIndexedFixParserUtils.GarbageHandler {
        protected final String MSG_SEQ_NUM_STR;

        @Override
        public void handleGarbage(final byte[] buffer, final int offset, final int length) {
            final String symptom = new String(buffer, offset, length);
            final int msgSeqNum = this.parseMsgSeqNum(symptom);
            if (msgSeqNum > 0) {
                final ELTMessage reject = ELTMessageFactory.createMessage(ELT.MSGTYPE_REJECT, ELTDispatcherBase.this.getProtocolVersion());
                reject.setFieldValue(45, msgSeqNum);
                reject.setFieldValue(58, "Malformed message has been received");
                try {
                    ELTDispatcherBase.this.sendAdminMessage(reject);
                    if (ELTDispatcherBase.this.getIncomingSeqNumber() == msgSeqNum) {
                        ELTDispatcherBase.this.setIncomingSeqNumber(ELTDispatcherBase.this.getIncomingSeqNumber() + 1);
                    }
                } catch (Exception ex) {
                    ELTSystem.getLogFacility().error().write(ELTDispatcherBase.this, 0, new Object[]{"Failed to send reject message: ", reject});
                    ELTSystem.getLogFacility().error().write(ELTDispatcherBase.this, 0, ex);
                }
            } else {
                ELTSystem.getLogFacility().error().write(ELTDispatcherBase.this, new Object[]{"Skipping garbage: ", symptom});
            }
        }

        private int parseMsgSeqNum(final String symptom) {
            int msgSeqNum = 0;
            final int posOfMsgSeqNum = symptom.indexOf(this.MSG_SEQ_NUM_STR);
            if (posOfMsgSeqNum >= 0) {
                final int posOfMsgSeqNumValue = posOfMsgSeqNum + this.MSG_SEQ_NUM_STR.length();
                final int posOfMsgSeqNumValueEnd = symptom.indexOf(1, posOfMsgSeqNumValue);
                if (posOfMsgSeqNumValueEnd >= 0) {
                    final String msgSeqNumValue = symptom.substring(posOfMsgSeqNumValue, posOfMsgSeqNumValueEnd);
                    try {
                        msgSeqNum = Integer.valueOf(msgSeqNumValue);
                    } catch (NumberFormatException ex) {
                        ELTSystem.getLogFacility().debug().write(ELTDispatcherBase.this, 2, new Object[]{"Invalid MsgSeqNum field (tag '34') value: '", msgSeqNumValue, "'"});
                    }
                }
            }
            return msgSeqNum;
        }

        protected ThisGarbageHandler() {
            this.MSG_SEQ_NUM_STR = '\u0001' + String.valueOf(34) + '=';
        }
    }

    protected class ConnectionStatePublisher implements IELTConnectionStatePublisher, AutoCloseable {
        private ELTConnectionStateEvent pendingEvent;
        private int pendingSequenceNumber;
        private Queue<Integer> pendingSequenceNumbers;
        private Runnable afterUpdateAction;

        private ConnectionStatePublisher() {
            this.pendingEvent = null;
            this.pendingSequenceNumbers = null;
            this.afterUpdateAction = null;
        }

        @Override
        public final void publish() {
            final ELTConnectionStateEvent event = ELTDispatcherBase.this.publishState();
            if (event == null) {
                return;
            }
            final int sequenceNumber = ELTDispatcherBase.this.directStatePublisherLock.getNextSequenceNumber();
            if (this.pendingEvent != null) {
                this.advanceOrQueue(this.pendingSequenceNumber);
            }
            this.pendingSequenceNumber = sequenceNumber;
            this.pendingEvent = event;
        }

        @Override
        public final void close() {
            this.updateDirectSubscribers();
        }

        @Override
        public final void runAfterDirectSubscribersUpdate(final Runnable action) {
            this.afterUpdateAction = action;
        }

        public final void updateDirectSubscribers() {
            if (this.pendingEvent == null && this.afterUpdateAction == null) {
                return;
            }
            final ELTConnectionStateEvent event = this.pendingEvent;
            this.pendingEvent = null;
            final Runnable afterUpdate = this.afterUpdateAction;
            this.afterUpdateAction = null;
            try {
                if (event != null) {
                    this.acquireSequenceNumbers();
                    ELTDispatcherBase.this.directStatePublisherLock.acquire(this.pendingSequenceNumber);
                    try {
                        ELTEngineProxy.getInstance().updateDirectSubscribers(event);
                    } finally {
                        ELTDispatcherBase.this.directStatePublisherLock.release();
                    }
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } finally {
                if (afterUpdate != null) {
                    afterUpdate.run();
                }
            }
        }

        private void acquireSequenceNumbers() throws InterruptedException {
            if (this.pendingSequenceNumbers != null) {
                Integer sequenceNumber;
                while ((sequenceNumber = this.pendingSequenceNumbers.poll()) != null) {
                    ELTDispatcherBase.this.directStatePublisherLock.acquire(sequenceNumber);
                    ELTDispatcherBase.this.directStatePublisherLock.release();
                }
            }
        }

        private void advanceOrQueue(final int sequenceNumber) {
            if (this.pendingSequenceNumbers != null) {
                Integer tail;
                while ((tail = this.pendingSequenceNumbers.peek()) != null && ELTDispatcherBase.this.directStatePublisherLock.advance(tail)) {
                    this.pendingSequenceNumbers.poll();
                }
            }
            if (!ELTDispatcherBase.this.directStatePublisherLock.advance(sequenceNumber)) {
                if (this.pendingSequenceNumbers == null) {
                    this.pendingSequenceNumbers = new ArrayDeque<Integer>();
                }
                this.pendingSequenceNumbers.add(sequenceNumber);
            }
        }
    }

    private class DirectStatePublisherLock extends ELTSequenceNumberLock {
        @Override
        public String toString() {
            return DirectStatePublisherLock.class.getSimpleName() + " " + ELTDispatcherBase.this.getName();
        }
    }
}
