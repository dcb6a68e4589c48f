/*
 * Bridges component status messages from the app-admin JMS topic to JMX notifications. initialize
 * reads the object name, the enabled notification list and the handle filter from XML.
 * finishInitialization must follow it: it enables those notifications, compiles the filter,
 * subscribes the inner AppAdminListener and registers the appAdmin command group. The listener
 * turns unavailable and ready events into ProcessIsDown and ProcessIsUp notifications, but only
 * for types enabled in notificationsSet_ and handles matching pattern_, both read and changed
 * under the MBean's lock. The MBean also runs command lines through the global command
 * interpreter.
 */
package com.zalrizo.appadmin.mbean;

import com.zalrizo.appadmin.AppAdminCommandGroup;
import com.zalrizo.appadmin.esevent.AppAdminJMSUtil;
import com.zalrizo.appadmin.esevent.ComponentIsReadyEvent;
import com.zalrizo.appadmin.esevent.ComponentIsUnavailableEvent;
import com.zalrizo.appadmin.esevent.ComponentOperatorEvent;
import com.zalrizo.jmx.IMBean;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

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
 * MBean that turns application admin component events into JMX notifications.
 *
 */
public class StandardAppAdmin extends NotificationBroadcasterSupport implements StandardAppAdminMBean, IMBean {

    //  ****************************   IMBean Interface implementation  ****************************

    /// @copydoc IMBean
    @Override
    public void initialize(XMLData data) throws MalformedObjectNameException {
        // An explicit name attribute wins; otherwise the name is built from domain and type, e.g.
        // no domain and type "AppAdmin" give "MBeans:type=AppAdmin". ObjectName rejects malformed
        // text with MalformedObjectNameException.
        String name = data.getAttributeStringValue("name", null);
        if (null == name)
        {
            String domain = data.getAttributeStringValue("domain", "MBeans");
            name = domain + ":type=" + data.getAttributeStringValue("type");
        }
        name_ = new ObjectName(name);

        // The list may be split by any of comma, semicolon, tab or bar. Names are only stored
        // here; they are checked against VALID_NOTIFICATIONS when finishInitialization enables
        // them.
        notificationNames = data.getAttributeArrayValue("notificationList", ",;\t|", true, null);
        processPatternText = data.getAttributeStringValue("processOperatorPattern");
    }

    /// @copydoc IMBean
    @Override
    public void finishInitialization() {
        // Each name goes through addNotification, so an unknown or empty one throws
        // IllegalArgumentException and stops the rest of initialization, including the
        // subscription below.
        if (null != notificationNames && 0 < notificationNames.length) {
            for (int i = notificationNames.length - 1; 0 <= i; --i) {
                addNotification(notificationNames[i]);
            }
        }

        // The filter is set before the listener exists, so the first delivered message is already
        // filtered.
        setProcessPattern(processPatternText);

        // Creating the listener subscribes to the topic; it throws IllegalStateException if the
        // subscription fails.
        appAdminListener_ = new AppAdminListener();

        registerAppAdminCmdHandler();
    }

    //  ****************************   StandardAppAdminMBean Interface implementation  ****************************

    /// @copydoc StandardAppAdminMBean
    @Override
    public String issueCommand(String command) throws IOException {
        // Whatever the interpreter writes for the command line is collected in memory and returned
        // as one string.
        StringWriter writer = new StringWriter();
        GlobalSystem.getCmdInterpreter().interpretLine(writer, command, true);
        return writer.toString();
    }

    /// @copydoc StandardAppAdminMBean
    @Override
    public ObjectName getName() {
        return name_;
    }

    /// @copydoc StandardAppAdminMBean
    @Override
    public String[] getValidNotifications() {
        return VALID_NOTIFICATIONS;
    }

    /// @copydoc StandardAppAdminMBean
    @Override
    public String[] getNotifications() {
        // Returns the array itself; add and remove replace it with a new array instead of changing
        // it in place.
        return notifications_;
    }

    /// @copydoc StandardAppAdminMBean
    @Override
    public synchronized boolean addNotification(String notifName) {
        if (null == notifName || 0 == notifName.length()) {
            throw new IllegalArgumentException("Notification name cannot be null or empty string");
        } else if (!isValidNotification(notifName)) {
            throw new IllegalArgumentException(notifName + " is an invalid notification for MBean " + getName());
        }

        // A HashSet add returns false for a name already enabled, so a duplicate leaves state
        // unchanged and returns false. The array is rebuilt from the set, so its order follows the
        // set's iteration, not insertion.
        if (notificationsSet_.add(notifName)) {
            notifications_ = (String[]) notificationsSet_.toArray(new String[notificationsSet_.size()]);
            return true;
        }

        return false;
    }

    /// @copydoc StandardAppAdminMBean
    @Override
    public synchronized boolean rmvNotification(String notifName) {
        if (null == notifName || 0 == notifName.length()) {
            throw new IllegalArgumentException("Notification name cannot be null or empty string");
        } else if (!isValidNotification(notifName)) {
            throw new IllegalArgumentException(notifName + " is an invalid notification for MBean " + getName());
        }

        // Removing a valid name that is not enabled returns false and leaves the array as is.
        if (notificationsSet_.remove(notifName)) {
            notifications_ = (String[]) notificationsSet_.toArray(new String[notificationsSet_.size()]);
            return true;
        }

        return false;
    }

    @Override
    public synchronized void setProcessPattern(String processPattern) {
        // Null or empty text clears the filter, which lets every handle through isMatch.
        if (null == processPattern || 0 >= processPattern.length()) {
            pattern_ = null;
        } else {
            try {
                pattern_ = Pattern.compile(processPattern);
            } catch (PatternSyntaxException e) {
                // On a bad expression the error is logged and pattern_ keeps its previous value,
                // so the old filter stays in force.
                GlobalSystem.getLogFacility().error().write(e);
            }
        }
    }

    @Override
    public synchronized String getProcessPattern() {
        return (null != pattern_) ? pattern_.pattern() : null;
    }

    /**
     * @param event the event which describes the operator. Used to match against
     * the pattern currently set.
     * @return true if the event matches the pattern currently set; false otherwise.
     */
    protected boolean isMatch(ComponentOperatorEvent event) {
        // matches() needs the whole handle to fit: "Trade.*" accepts "TradeServer1", but "Trade"
        // does not. Called from onMessage while the MBean lock is held, so pattern_ cannot change
        // midway.
        return null == pattern_ || pattern_.matcher(event.getHandle()).matches();
    }

    /**
     * Registers an application administration command handler. Command 
     * group is named "appAdmin" and has an alias "aa".
     */
    protected void registerAppAdminCmdHandler() {
        // Registration is skipped when a command named appAdmin already exists, so a second MBean
        // instance does not register the group again.
        if (null == GlobalSystem.getCmdInterpreter().getCommand("appAdmin")) {
            GlobalSystem.getCmdInterpreter().registerCmdHandler(
                    "appAdmin",
                    new AppAdminCommandGroup(GlobalSystem.getAppAdmin()),
                    "AppAdmin command group",
                    new String[]{"aa"});
        }
    }

    /**
     * Determines whether the specified name is a valid notification name for use by this
     * MBean.
     *
     * @param notifName the name of the notification.
     * @return true if the notification is valid; false otherwise.
     */
    protected static boolean isValidNotification(String notifName) {
        // Case-sensitive scan of the fixed list; a null name never equals an entry and gives
        // false.
        for (int i = VALID_NOTIFICATIONS.length - 1; 0 <= i; --i) {
            if (VALID_NOTIFICATIONS[i].equals(notifName)) {
                return true;
            }
        }

        return false;
    }

    //  ****************************   Fields and Sub-Class implementation  ****************************

    protected class AppAdminListener implements MessageListener {

        /**
         * Constructor
         */
        AppAdminListener() {
            TopicSession session = GlobalSystem.getDefaultTopicSession();

            String appAdminDestination = AppAdminJMSUtil.getAppAdminDestination();
            // The provider check is made once here and reused for every message.
            topicProviderEs = GlobalSystem.isTopicProviderES();

            try {
                // The subscriber is kept so uninitialize can close it.
                subscriber = session.createSubscriber(session.createTopic(appAdminDestination));
                subscriber.setMessageListener(this);
            } catch (JMSException e) {
                GlobalSystem.getLogFacility().error().write(e);
                throw new IllegalStateException(StandardAppAdmin.this.getClass() + " cannot create appadmin listener");
            }
        }

        @Override
        public void onMessage(Message message) {
            try {
                Object o;
                // When GlobalSystem reports an ES topic provider the message is itself the event;
                // otherwise the event is the payload of an ObjectMessage.
                if (topicProviderEs){
                    o = message;
                } else {
                    o = ((ObjectMessage)message).getObject();
                }
                Notification notif = null;

                // The lock on the MBean keeps the enabled set, the filter and the sequence counter
                // consistent with concurrent add, remove and setProcessPattern calls.
                synchronized (StandardAppAdmin.this) {
                    if (null == notif && notificationsSet_.contains(PROCESS_IS_DOWN) && o instanceof ComponentIsUnavailableEvent) {
                        ComponentIsUnavailableEvent event = (ComponentIsUnavailableEvent) o;

                        if (isMatch(event)) {
                            // Sequence numbers start at 0 and rise by one only when a notification
                            // is actually built; the handle is also attached as user data.
                            notif = new Notification(
                                PROCESS_IS_DOWN,                       // type
                                StandardAppAdmin.this,                 // source
                                notificationSequence++,                // sequence
                                System.currentTimeMillis(),            // timestamp
                                event.getHandle() + " is unavailable"); // message
                            notif.setUserData(event.getHandle());
                        }
                    }

                    // The null check lets a message yield at most one notification, with the down
                    // case tried first.
                    if (null == notif && notificationsSet_.contains(PROCESS_IS_UP) && o instanceof ComponentIsReadyEvent) {
                        ComponentIsReadyEvent event = (ComponentIsReadyEvent) o;

                        if (isMatch(event)) {
                            notif = new Notification(
                                PROCESS_IS_UP,                         // type
                                StandardAppAdmin.this,                 // source
                                notificationSequence++,                // sequence
                                System.currentTimeMillis(),            // timestamp
                                event.getHandle() + " is ready");      // message
                            notif.setUserData(event.getHandle());
                        }
                    }
                }

                // Sending happens after the lock is released, so notification listeners run
                // without holding the MBean lock.
                if (null != notif) {
                    sendNotification(notif);
                }

            } catch (JMSException ex) {
                GlobalSystem.getLogFacility().error().write(ex);
            }
        }

        /**
         * Closes the subscription; a failure is logged, not thrown.
         */
        void uninitialize() {
            try {
                subscriber.close();
            } catch (JMSException e) {
                GlobalSystem.getLogFacility().error().write(e);
            }
        }

        /**
         * Counter for notification sequence numbers, advanced only under the MBean lock.
         */
        private long notificationSequence = 0;
        private TopicSubscriber subscriber;
        private final boolean  topicProviderEs;
    }

    /**
     * Enabled notification names; onMessage checks this set, while notifications_ is its array
     * copy for getNotifications.
     */
    protected Set notificationsSet_ = new HashSet();
    protected String[] notifications_ = new String[0];
    protected AppAdminListener appAdminListener_;
    /**
     * Compiled handle filter; null means no filtering.
     */
    protected Pattern pattern_;
    protected ObjectName name_;
    
    /**
     * Raw values from initialize, held until finishInitialization applies them.
     */
    private String[] notificationNames;
    private String processPatternText;
}
