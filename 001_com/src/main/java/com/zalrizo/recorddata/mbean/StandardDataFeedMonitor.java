package com.zalrizo.recorddata.mbean;

import com.zalrizo.jmx.IMBean;
import com.zalrizo.recorddata.event.RDFeedDisconnectedEvent;
import com.zalrizo.recorddata.event.RDFeedEvent;
import com.zalrizo.recorddata.event.RDFeedReconnectedEvent;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

/**
 * Utility MBean that emits {@link javax.management.Notification}s.
 * This class implements {@link StandardDataFeedMonitorMBean management interface}
 * and is capable of sending two kinds of events:
 * <ul>
 * <li><code>DataFeedDisconnected</code> event is fired when a data feed
 * being watched dropped its connection;
 * <li><code>DataFeedReconnected</code> event is fired when a data feed
 * being watched established its connection.
 * </ul>
 * By default MBean not listens to events from data feeds and has no
 * notification enabled.
 * In order to tell it to watch a particular data feed an attribute
 * <code>dataFeedNameList</code> should be set with data feed name.
 * To enable a notification of each particular type an attribute
 * <code>notificationList</code> should be set with the full name of
 * notification.
 * @see #initialize(XMLData)
 */
public class StandardDataFeedMonitor extends NotificationBroadcasterSupport implements IMBean, StandardDataFeedMonitorMBean {
    /**
     * Subscribes to one data feed's admin topic and turns its disconnect and reconnect events into
     * JMX notifications. One instance exists per watched feed name and is owned by listeners_.
     */
    protected class DataFeedAdminListener implements MessageListener {
        private TopicSubscriber subscriber;
        private boolean esTopicProvider;

        DataFeedAdminListener(String dataFeedName) {
            TopicSession quotesAdminSession = GlobalSystem.getDefaultTopicSession();
            try {
                // The admin topic name is the feed name plus "::event::admin", so a feed named
                // "Q1" is watched on "Q1::event::admin".
                javax.jms.Topic topic = quotesAdminSession.createTopic(dataFeedName + "::event::admin");
                subscriber = quotesAdminSession.createSubscriber(topic);
                // The listener is registered before esTopicProvider is assigned, so a message
                // delivered at once sees the field still false and is read as an ObjectMessage.
                subscriber.setMessageListener(this);
            } catch (JMSException e) {
                GlobalSystem.getLogFacility().error().write(e);
                // A JMS failure here aborts addDataFeedName before dataFeedNameSet_, listeners_
                // and dataFeedNames_ are updated.
                throw new IllegalStateException(StandardDataFeedMonitor.this.getClass() +
                    " cannot create data feed admin listener");
            }
            esTopicProvider = GlobalSystem.isTopicProviderES();
        }

        @Override
        public void onMessage(Message msg) {
            try {
                Object obj;
                // When the provider is ES the message object is itself the event; otherwise the
                // event is carried as the payload of an ObjectMessage, and any other message type
                // fails the cast.
                if (esTopicProvider) {
                    obj = msg;
                } else {
                    obj = ((ObjectMessage) msg).getObject();
                }
                Notification notification = null;
                // Locks the monitor so the enabled set, the watched names and the sequence counter
                // are read together, consistently with the synchronized add and remove methods.
                synchronized (StandardDataFeedMonitor.this) {
                    // The null check means at most one notification is built per message, and
                    // disconnect is tested before reconnect.
                    if (null == notification && obj instanceof RDFeedDisconnectedEvent && notificationsSet_.contains(DATA_FEED_DISCONNECTED)) {
                        RDFeedDisconnectedEvent disconnectEvent = (RDFeedDisconnectedEvent) obj;
                        if (isMatch(disconnectEvent)) {
                            notification = new Notification(DATA_FEED_DISCONNECTED, StandardDataFeedMonitor.this,
                                getSeqNum(), System.currentTimeMillis(), disconnectEvent.getName() + " has disconnected.");
                            notification.setUserData(disconnectEvent.getName());
                        }
                    }
                    if (null == notification && obj instanceof RDFeedReconnectedEvent && notificationsSet_.contains(DATA_FEED_RECONNECTED)) {
                        RDFeedReconnectedEvent reconnectEvent = (RDFeedReconnectedEvent) obj;
                        if (isMatch(reconnectEvent)) {
                            notification = new Notification(DATA_FEED_RECONNECTED, StandardDataFeedMonitor.this,
                                getSeqNum(), System.currentTimeMillis(), reconnectEvent.getName() + " has reconnected.");
                            notification.setUserData(reconnectEvent.getName());
                        }
                    }
                }
                // The notification is sent outside the lock, so listener callbacks never run while
                // the monitor is locked.
                if (null != notification) {
                    sendNotification(notification);
                }
            } catch (JMSException e) {
                GlobalSystem.getLogFacility().error().write(e);
            }
        }

        /**
         * Closes the subscriber so no further events arrive for this feed; a close failure is only
         * logged.
         */
        void uninitialize() {
            try {
                subscriber.close();
            } catch (JMSException e) {
                GlobalSystem.getLogFacility().error().write(e);
            }
        }
    }


    /**
     * Invoked at configuration phase, sets MBean attributes from
     * XMLData.
     * There are two ways to provide a JMX-compliant name for the MBean.
     * <ul>
     * <li>As the value of <code>name</code> attribute, for example
     * <i>com.domain:type=MBean</i>;
     * <li>constructed as <code>&lt;domain&gt;:type=&lt;type&gt;</code>, <code>domain</code>
     * attribute is optional and value by default is <i>MBeans</i>,
     * <code>type</code> attribute is mandatory.
     * </ul>
     * Data feeds and notifications are configured by the attributes:
     * <ul>
     * <li>{@link #ATTR_DATA_FEED_NAME_LIST dataFeedNameList};
     * <li><code>notificationList</code>.
     * </ul><p>
     * Any other tag of <code>xmlData</code> is ignored.
     * @param xmlData node <code>StandardDataFeedMonitor</code>, shouldn't be <code>null</code>.
     * @throws javax.management.MalformedObjectNameException if cannot find a name of MBean.
     * @see #finishInitialization
     */
    @Override
    public void initialize(XMLData xmlData) throws MalformedObjectNameException {
        // An explicit name attribute takes precedence; otherwise it is built from domain and type,
        // e.g. domain absent and type "Feeds" gives "MBeans:type=Feeds".
        String strName = xmlData.getAttributeStringValue("name", null);
        if (null == strName) {
            String strDomain = xmlData.getAttributeStringValue("domain", "MBeans");
            String strType = xmlData.getAttributeStringValue("type");
            strName = strDomain + ':' + "type=" + strType;
        }
        this.name_ = new ObjectName(strName);
        // Only records the configured lists; listeners and the enabled set are built later in
        // finishInitialization.
        configNotifications = xmlData.getAttributeArrayValue("notificationList", ",;\t|", true, null);
        configDataFeedNames = xmlData.getAttributeArrayValue(ATTR_DATA_FEED_NAME_LIST, ",;\t|", true);
    }

    @Override
    public void finishInitialization() {
        // Initialization of notifications
        if (null != configNotifications && 0 < configNotifications.length) {
            // Entries are applied last to first; an invalid notification name throws and stops the
            // remaining entries, and duplicates return false and are skipped.
            for (int i=configNotifications.length-1; 0<=i; --i) {
                addNotification(configNotifications[i]);
            }
        }
        // Initialization of data feeds
        if (null != configDataFeedNames && 0 < configDataFeedNames.length) {
            for (int i=configDataFeedNames.length-1; 0<=i; --i) {
                addDataFeedName(configDataFeedNames[i]);
            }
        }
    }

    @Override
    public ObjectName getName() {
        return name_;
    }

    @Override
    public String[] getDataFeedNames() {
        // Returns the internal array itself, so callers must not modify it; it is replaced, not
        // changed, on each add or remove.
        return dataFeedNames_;
    }

    @Override
    synchronized public boolean addDataFeedName(String strName) {
        if (null == strName || 0 == strName.length())
            throw new IllegalArgumentException("Data feed name cannot be null or empty string");

        // The listener is created only when the name is new, so a duplicate add neither subscribes
        // twice nor replaces the existing listener.
        if (!dataFeedNameSet_.contains(strName)) {
            listeners_.put(strName, new DataFeedAdminListener(strName));
            dataFeedNameSet_.add(strName);

            // Rebuilds the snapshot array so getDataFeedNames can read it without locking.
            dataFeedNames_ = (String[]) dataFeedNameSet_.toArray(new String[dataFeedNameSet_.size()]);
            return true;
        }
        return false;
    }

    @Override
    synchronized public boolean rmvDataFeedName(String strName) {
        if (null == strName || 0 == strName.length())
            throw new IllegalArgumentException("Data feed name cannot be null or empty string");

        // Only a name that was present is removed, so the listener lookup below finds the one
        // created in addDataFeedName.
        if (dataFeedNameSet_.remove(strName)) {
            dataFeedNames_ = (String[]) dataFeedNameSet_.toArray(new String[dataFeedNameSet_.size()]);
            ((DataFeedAdminListener) listeners_.remove(strName)).uninitialize();
            return true;
        }
        return false;
    }

    @Override
    public String[] getValidNotifications() {
        return VALID_NOTIFICATIONS;
    }

    @Override
    public String[] getNotifications() {
        return notifications_;
    }

    @Override
    synchronized public boolean addNotification(String notificationName) {
        if (null == notificationName || 0 == notificationName.length())
            throw new IllegalArgumentException("Notification name cannot be null or empty string");
        // Only names in VALID_NOTIFICATIONS are accepted; anything else, including a differently
        // cased name, throws.
        if (!isValidNotification(notificationName))
            throw new IllegalArgumentException(notificationName + " is an invalid notification for MBean " + getName());

        if (notificationsSet_.add(notificationName)) {
            notifications_ = (String[]) notificationsSet_.toArray(new String[notificationsSet_.size()]);
            return true;
        }
        return false;
    }

    @Override
    synchronized public boolean rmvNotification(String notificationName) {
        if (null == notificationName || 0 == notificationName.length())
            throw new IllegalArgumentException("Notification name cannot be null or empty string");
        if (!isValidNotification(notificationName))
            throw new IllegalArgumentException(notificationName + " is an invalid notification for MBean " + getName());

        if (notificationsSet_.remove(notificationName)) {
            notifications_ = (String[]) notificationsSet_.toArray(new String[notificationsSet_.size()]);
            return true;
        }
        return false;
    }


    /**
     * An empty watch set matches every feed; otherwise only feeds whose event name was added are
     * reported. Callers hold the monitor lock.
     */
    protected boolean isMatch(RDFeedEvent feedEvent) {
        return dataFeedNameSet_.isEmpty() || dataFeedNameSet_.contains(feedEvent.getName());
    }

    /**
     * Post-increments, so the first notification gets 0; callers must hold the monitor lock so no
     * number is issued twice.
     */
    protected long getSeqNum() {
        return seqNum_++;
    }

    protected static boolean isValidNotification(String notificationName) {
        for (int i=VALID_NOTIFICATIONS.length-1; 0<=i; --i)
            if (VALID_NOTIFICATIONS[i].equals(notificationName))
                return true;
        return false;
    }


    protected ObjectName            name_;

    protected long                  seqNum_ = 0;
    /**
     * Names of enabled notification types; empty by default, so nothing is sent until a type is
     * added.
     */
    protected Set                   notificationsSet_ = new HashSet();
    /**
     * Array snapshot of notificationsSet_, replaced whenever the set changes.
     */
    protected String[]              notifications_ = new String[0];

    protected Set                   dataFeedNameSet_ = new HashSet();
    protected String[]              dataFeedNames_ = new String[0];
    /**
     * Maps each watched feed name to its DataFeedAdminListener.
     */
    protected Map                   listeners_ = new HashMap();

    private String[] configNotifications;
    private String[] configDataFeedNames;
}
