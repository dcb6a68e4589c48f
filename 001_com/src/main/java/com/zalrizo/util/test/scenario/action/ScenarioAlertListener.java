/*
 * Feeds alert and logger events received over JMS into the record handling inherited from
 * ScenarioRecordReportListener, so scenario checks can treat them as inserted report records.
 * Alerts arrive on one topic for each pair of user and alert process type; logger events arrive on
 * a configured list of topics. Each message becomes a record whose string fields follow a static
 * record context. It takes its id from a shared counter and is passed to processRecord as an
 * insertion. Subscribing marks the initial state as received at once, and waiting for state
 * returns at once.
 */
package com.zalrizo.util.test.scenario.action;

import com.zalrizo.jms.eventsrvc.ESSession;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.security.SecuritySystem;
import com.zalrizo.security.assistant.SecurityAssistantException;
import com.zalrizo.util.AlertEvent;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.esevent.GlobalSystemJMSUtil;
import com.zalrizo.util.log.Logger;
import com.zalrizo.util.log.esevent.LoggerEvent;

import java.util.concurrent.atomic.AtomicLong;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public class ScenarioAlertListener extends ScenarioRecordReportListener {

    /**
     * Shared by all instances; they fix only the field names and each field's index, and nothing
     * changes them after construction.
     */
    private static final AlertRecordContext alertRecordContext = new AlertRecordContext();
    private static final LoggerRecordContext loggerRecordContext = new LoggerRecordContext();

    private String[] alertProcessTypes;
    private String[] loggerTopics;
    /**
     * One counter serves both message kinds, so alert and logger records share one id sequence
     * starting at 0. AtomicLong keeps the ids distinct when messages arrive on different threads.
     */
    private AtomicLong nextRecordId = new AtomicLong();

    public void setAlertProcessTypes(String[] alertProcessTypes) {
        this.alertProcessTypes = alertProcessTypes;
    }

    public void setLoggerTopics(String[] loggerTopics) {
        this.loggerTopics = loggerTopics;
    }

    /**
     * Subscriptions are set up before onInitialStateReceived is called. Both arrays must be set
     * first, or the loops throw NullPointerException.
     */
    @Override
    public void subscribe() throws SecurityAssistantException, JMSException {
        subscribeAlertListeners();
        subscribeLoggerListeners();
        onInitialStateReceived();
    }

    private void subscribeAlertListeners() throws SecurityAssistantException, JMSException {
        // Creates one subscriber for each pair of user and process type on the default topic
        // session. For example, 3 users and 2 process types give 6 subscribers, each with its own
        // listener that stamps records with that user and type.
        String[] users = SecuritySystem.getInstance().getAdminAssistant().getUsers(UserTicket.getSystemTicket());
        TopicSession session = GlobalSystem.getDefaultTopicSession();
        for (String user : users) {
            for (String processType : alertProcessTypes) {
                TopicSubscriber subscriber = session.createSubscriber(session.createTopic(GlobalSystemJMSUtil
                        .getAlertMessageDestination(processType, user)));
                subscriber.setMessageListener(new AlertMessageListener(user, processType));
            }
        }
    }

    private void subscribeLoggerListeners() throws SecurityAssistantException, JMSException {
        // Logger topics use a new non-transacted session with automatic acknowledgement,
        // initialized first when it is an ESSession; one listener instance serves all logger
        // topics.
        TopicSession session = GlobalSystem.getTopicConnection().createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        if (session instanceof ESSession) {
            ((ESSession) session).initialize();
        }
        LoggerMessageListener loggerListener = new LoggerMessageListener();
        for (String topicName : loggerTopics) {
            TopicSubscriber subscriber = session.createSubscriber(session.createTopic(topicName));
            subscriber.setMessageListener(loggerListener);
        }
    }

    @Override
    public void waitForState() {
        // nothing to wait for
    }

    @Override
    public void unsubscribe() {
        // subscriptions are not cancelled
    }

    private class AlertMessageListener implements MessageListener {
        private final String user;
        private final String processType;

        public AlertMessageListener(String user, String processType) {
            this.user = user;
            this.processType = processType;
        }

        @Override
        public void onMessage(Message msg) {
            try {
                // The alert is read as the object payload of an ObjectMessage; a JMSException is
                // logged at error level and that message produces no record.
                AlertEvent event = (AlertEvent) ((ObjectMessage) msg).getObject();
                AlertRecord record = new AlertRecord(Long.valueOf(nextRecordId.getAndIncrement()), alertRecordContext,
                        event, user, processType);
                processRecord(record, RPTRecordEvent.EVENT_RECORD_INSERTED);
                GlobalSystem.getLogFacility().debug().write("Received alert event " + record);
            } catch (JMSException e) {
                GlobalSystem.getLogFacility().error().write(e);
            }
        }
    }

    /**
     * Five string fields (type 3) whose indices 0 to 4 follow the order of the names passed to
     * initialize.
     */
    private static class AlertRecordContext extends RPTRecordContext {

        private static final long serialVersionUID = -979772540328252334L;

        private int typeIndex;
        private int descriptionIndex;
        private int detailsIndex;
        private int userIndex;
        private int processTypeIndex;

        public AlertRecordContext() {
            super();
            // all fields are string fields (type 3)
            initialize(
                    new Object[] { "Type", "Description", "Details", "User", "ProcessType" },
                    new int[] { 3, 3, 3, 3, 3 });
            typeIndex = 0;
            descriptionIndex = 1;
            detailsIndex = 2;
            userIndex = 3;
            processTypeIndex = 4;
        }
    }

    private static class AlertRecord extends RPTDefaultRecord {

        private static final long serialVersionUID = -6995234633915733665L;

        public AlertRecord() {
        }

        /**
         * Copies the alert's type, description and details, plus the subscribing user and process
         * type, into the string fields at the context's indices.
         */
        public AlertRecord(Object id, AlertRecordContext recordContext, AlertEvent event, String user,
                String processType) {
            super(id, recordContext);
            setStringFieldValueAt(event.getType(), recordContext.typeIndex);
            setStringFieldValueAt(event.getDescription(), recordContext.descriptionIndex);
            setStringFieldValueAt(event.getDetails(), recordContext.detailsIndex);
            setStringFieldValueAt(user, recordContext.userIndex);
            setStringFieldValueAt(processType, recordContext.processTypeIndex);
        }
    }

    private class LoggerMessageListener implements MessageListener {
        public LoggerMessageListener() {
        }

        @Override
        public void onMessage(Message msg) {
            // Here the message itself is cast to LoggerEvent rather than read as an object
            // payload.
            LoggerEvent event = (LoggerEvent) msg;
            LoggerRecord record = new LoggerRecord(Long.valueOf(nextRecordId.getAndIncrement()), loggerRecordContext,
                    event);
            processRecord(record, RPTRecordEvent.EVENT_RECORD_INSERTED);
            // The debug log of the received event is wrapped in a diagnose-ignore block.
            Logger.beginDiagnoseIgnoreBlock();
            GlobalSystem.getLogFacility().debug().write("Received logger event " + record);
            Logger.endDiagnoseIgnoreBlock();
        }
    }

    /**
     * Three string fields at indices 0, 1 and 2 hold the logger type, the logger name and the
     * event text.
     */
    private static class LoggerRecordContext extends RPTRecordContext {

        private static final long serialVersionUID = -424675732800883076L;

        private int typeIndex;
        private int loggerNameIndex;
        private int messageIndex;

        public LoggerRecordContext() {
            super();
            // all fields are string fields (type 3)
            initialize(new Object[] { "Type", "LoggerName", "Message" },
                    new int[] { 3, 3, 3 });
            typeIndex = 0;
            loggerNameIndex = 1;
            messageIndex = 2;
        }
    }

    private static class LoggerRecord extends RPTDefaultRecord {

        private static final long serialVersionUID = 5198949083610146004L;

        public LoggerRecord() {
            super();
        }

        public LoggerRecord(Object id, LoggerRecordContext recordContext, LoggerEvent event) {
            super(id, recordContext);
            setStringFieldValueAt(event.getLoggerType(), recordContext.typeIndex);
            setStringFieldValueAt(event.getLoggerName(), recordContext.loggerNameIndex);
            // The message field holds the whole event's toString text.
            setStringFieldValueAt(event.toString(), recordContext.messageIndex);
        }
    }
}
