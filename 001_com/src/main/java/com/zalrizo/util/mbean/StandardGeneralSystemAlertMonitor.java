/*
 * A JMX MBean that subscribes to the system-alert JMS topic and re-emits each matching alert as a
 * GeneralSystemAlerts notification. Call initialize(XMLData) first: it sets the object name and
 * stores the raw pattern text. Then call finishInitialization, which compiles the pattern and
 * creates the listener that subscribes. Reads and writes of pattern_ are synchronized, so the JMS
 * delivery thread and JMX setters see a consistent filter.
 */
package com.zalrizo.util.mbean;

import com.zalrizo.jmx.IMBean;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.esevent.GlobalSystemJMSUtil;
import com.zalrizo.util.esevent.SystemAlertEvent;
import com.zalrizo.util.xml.XMLData;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

public class StandardGeneralSystemAlertMonitor
        extends NotificationBroadcasterSupport
        implements IMBean, StandardGeneralSystemAlertMonitorMBean {

    protected ObjectName name_;

    protected Pattern pattern_;

    protected SystemAlertListener alertListener_;

    /**
     * Raw pattern text held between initialize and finishInitialization.
     */
    private String alertIdPatternAttribute;

    public StandardGeneralSystemAlertMonitor() {
        super();
    }

    /**
     * Uses the name attribute if present. Otherwise it builds domain:type=<type>, with the domain
     * defaulting to MBeans.
     */
    public void initialize(XMLData data) throws MalformedObjectNameException {
        String objectName = data.getAttributeStringValue("name", null);
        if (null == objectName) {
            String domain = data.getAttributeStringValue("domain", "MBeans");
            objectName =
                    domain
                    + ":type=" + data.getAttributeStringValue("type");
        }
        name_ = new ObjectName(objectName);
        alertIdPatternAttribute = data.getAttributeStringValue(ATTR_ALERT_ID_PATTERN);
    }

    public void finishInitialization() {
        setAlertIdPattern(alertIdPatternAttribute);
        alertListener_ = new SystemAlertListener();
    }

    public ObjectName getName() {
        return name_;
    }

    public String[] getNotifications() {
        return VALID_NOTIFICATIONS;
    }

    /**
     * A null or empty string clears the filter. Invalid syntax is logged, and the previous
     * pattern_ stays in place.
     */
    public synchronized void setAlertIdPattern(String pattern) {
        if (null == pattern || 0 >= pattern.length()) {
            pattern_ = null;
        }
        else {
            try {
                pattern_ = Pattern.compile(pattern);
            }
            catch (PatternSyntaxException e) {
                GlobalSystem.getLogFacility().error().write(e);
            }
        }
    }

    public synchronized String getAlertIdPattern() {
        return null != pattern_ ? pattern_.pattern() : null;
    }

    /**
     * With no pattern, every alert passes. Otherwise the whole alert id must match, so DB.*
     * matches DB_DOWN but not XDB_DOWN.
     */
    protected synchronized boolean isMatch(SystemAlertEvent event) {
        return null == pattern_
                ? true
                : pattern_.matcher(event.getAlertId()).matches();
    }

    /**
     * Receives alert messages on the JMS thread and turns each one that passes the filter into a
     * JMX notification.
     */
    protected class SystemAlertListener implements MessageListener {

        /**
         * Starts at 0 and advances only when a notification is sent, so non-matching alerts use no
         * numbers.
         */
        private long sequenceNumber;

        private TopicSubscriber subscriber ;

        private boolean topicProviderES;

        /**
         * A subscription failure is logged and then turned into IllegalStateException, so the
         * monitor is never left without a listener unnoticed.
         */
        protected SystemAlertListener() {
            super();
            try {
                TopicSession session = GlobalSystem.getDefaultTopicSession();
                Topic alertDest = session.createTopic(
                        GlobalSystemJMSUtil.getSystemAlertDestination());
                subscriber = session.createSubscriber(alertDest);
                subscriber.setMessageListener(this);
            }
            catch (JMSException e) {
                GlobalSystem.getLogFacility().error().write(e);
                throw new IllegalStateException("" + StandardGeneralSystemAlertMonitor.this.getClass()
                        + " cannot create appadmin listener");
            }
            topicProviderES = GlobalSystem.isTopicProviderES();
        }

        public void onMessage(Message message) {
            try {
                // With the ES topic provider, the message itself is treated as the event;
                // otherwise the event is the payload of an ObjectMessage.
                Object eventObj = topicProviderES
                        ? message
                        : ((ObjectMessage)message).getObject();
                if (eventObj instanceof SystemAlertEvent) {
                    SystemAlertEvent event = (SystemAlertEvent)eventObj;
                    if (isMatch(event)) {
                        // The notification message is the alert id, and the user data is the
                        // event's data; payloads that are not SystemAlertEvent are ignored.
                        Notification notification =
                                new Notification(GENERAL_SYSTEM_ALERTS,
                                        StandardGeneralSystemAlertMonitor.this,
                                        sequenceNumber++,
                                        System.currentTimeMillis(),
                                        event.getAlertId());
                        notification.setUserData(event.getData());
                        sendNotification(notification);
                    }
                }
            }
            catch (JMSException e) {
                GlobalSystem.getLogFacility().error().write(e);
            }
        }

        /**
         * Closes the subscription; a JMSException is logged rather than thrown.
         */
        void uninitialize() {
            try {
                subscriber.close();
            } catch (JMSException e) {
                GlobalSystem.getLogFacility().error().write(e);
            }
        }
    }
}
