package com.zalrizo.eltrader.engine.mbean;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTConnectionProdTimeMonitor;
import com.zalrizo.eltrader.engine.ELTEngineDefs;
import com.zalrizo.eltrader.engine.util.ELTConnectionUpDownTrigger;
import com.zalrizo.eltrader.engine.util.ELTMultiConnectionsUpDownTrigger;
import com.zalrizo.jmx.IMBean;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventListener;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.xml.XMLData;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.annotation.concurrent.GuardedBy;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

public class StandardEngine extends NotificationBroadcasterSupport
    implements StandardEngineMBean, IMBean
{
    protected ObjectName name_;

    // =================================================================
    // IMBean methods
    // =================================================================

    public void initialize(XMLData xmlData)
            throws MalformedObjectNameException
    {
        // An explicit "name" attribute wins; otherwise the name is built from domain and type,
        // e.g. domain absent and type "Engine" gives "MBeans:type=Engine".
        String mbeanName = xmlData.getAttributeStringValue("name", null);
        if (null == mbeanName) {
            String domain = xmlData.getAttributeStringValue("domain", "MBeans");
            String type = xmlData.getAttributeStringValue("type");
            mbeanName = domain + ':' + "type=" + type;
        }
        // Throws MalformedObjectNameException if the configured or built name is not a valid JMX
        // object name.
        name_ = new ObjectName(mbeanName);


        // XXX By design, MBeans cannot be "up" if there is no engine proxy
        // XXX from which to derive data about the engine.
        if (null == ELTSystem.getEngineProxy()) {
            // Checked after the name is built so the message can name the MBean; every later call
            // goes through the engine proxy.
            throw new IllegalStateException("Unable to create MBean '"  +
                                                    mbeanName                   +
                                                    "' because there is no engine proxy defined for this process");
        }

        // Only stored here; the entries are validated and added in finishInitialization, where an
        // unknown name throws IllegalArgumentException.
        notificationList = xmlData.getAttributeArrayValue("notificationList",
                                                           ",;\t|", true, null);

        connectionNamePattern = xmlData.getAttributeStringValue("connectionNamePattern");
    }

    /**
     * Must run after initialize, because it reads the stored notification list and pattern and
     * needs the engine proxy.
     */
    public void finishInitialization()
    {

        // Initialize notifications
        if (null != notificationList && 0 < notificationList.length ) {
            for (int i = notificationList.length-1; 0 <= i; --i) {
                addNotification(notificationList[i]);
            }
        }
        // Builds the initial monitors for the current connection list under the configured
        // pattern.
        setConnectionPattern(connectionNamePattern);

        // Rebuilds the monitors each time the engine configuration changes, so connections added
        // later are picked up.
        ELTSystem.getEngineProxy().addConfigurationListener(new IEventListener<Object>() {
            @Override
            public void onEvent(Object object) {
                configureConnectionListeners();
            }
        });
    }

    public ObjectName getName()
    {
        return name_;
    }

    // =================================================================
    // StandardEngineMBean methods
    // =================================================================

    // List of configured connections
    // Non-null if any connections are configured.
    @Override
    public String[] getAllAccessibleConnections()
    {
        // Returns every configured connection, ignoring the pattern; an empty array, never null,
        // when there are none.
        ELTConnectionName[] connectionNameList = ELTSystem.getEngineProxy().getConnectionNameList( UserTicket.getSystemTicket() );
        if ( null != connectionNameList && 0 < connectionNameList.length ) {
            String[] connections = new String[connectionNameList.length];
            for ( int i = connectionNameList.length-1 ; 0 <= i ; --i ) {
                connections[i] = connectionNameList[i].getName();
            }
            return connections;
        }
        return new String[0];
    }

    // Array of configured connection names monitored by this
    // mbean, which match the search pattern (see {@link #pattern_}).
    // If {@link #pattern_} is null, this array
    // will contain all the configured connection names and will
    // be the same as the array returned by {@link #getAllAccessibleConnections()}
    // Non null if any connections are configured.
    @Override
    public String[] getMatchingConnections()
    {
        // Returns the array itself rather than a copy; it is replaced, not modified, whenever the
        // monitored set changes.
        return connectionNames_;
    }





    /**
     * @inheritDoc
     */
    @Override
    public synchronized void setConnectionPattern(String sPattern)
    {
        // update the pattern
        if (null != sPattern && 0 < sPattern.length()) {
            try {
                // The whole connection name must match (matches(), not find()), so "bull" does not
                // match "bull1" but "bull.*" does.
                pattern_ = Pattern.compile(sPattern);
            }
            catch (PatternSyntaxException pe) {
                GlobalSystem.getLogFacility().error().write( pe );
                // The previous pattern is kept when the new one fails to compile.
                throw new IllegalArgumentException("Invalid regular expression " + sPattern);
            }
        }
        else {
            // A null or empty pattern means every connection is monitored.
            pattern_ = null;
        }
        // Applies the new pattern right away; this call re-enters the same monitor, since both
        // methods are synchronized.
        configureConnectionListeners();
    } // end of setConnectionPattern

    /**
     * @inheritDoc
     */
    @Override
    public String getConnectionPattern()
    {
        return (null != pattern_) ? pattern_.pattern() : null;
    } // end of getConnectionPattern


    /**
     * Adds a monitor for each newly matching connection and drops monitors whose connection no
     * longer matches. Connections missing from the current list are neither added nor removed.
     * Production time frames are refreshed for every monitored connection on each call.
     */
    public synchronized void configureConnectionListeners()
    {
        ELTConnectionName[] connectionNameList = ELTSystem.getEngineProxy().getConnectionNameList( UserTicket.getSystemTicket() );
        if ( null != connectionNameList && 0 < connectionNameList.length ) {

            String connName;
            boolean fDirty = false;
            for ( int i = connectionNameList.length-1; 0 <= i; --i)
            {
                connName = connectionNameList[i].getName();
                // A connection is added when it has no monitor yet and either no pattern is set or
                // its name matches.
                if (!connectionProdTimeMonitors_.containsKey(connName)
                    && ((null == pattern_ || pattern_.matcher(connName).matches())) )
                {
                    fDirty = true;
                    StatusWithinProdTimeNotifier notifier = new StatusWithinProdTimeNotifier(connName);
                    ELTConnectionProdTimeMonitorTiedToConnection monitor = new ELTConnectionProdTimeMonitorTiedToConnection(notifier, connName);
                    // The notifier and monitor point at each other, so the link is set before the
                    // monitor is registered and starts getting up/down events.
                    notifier.setMonitor(monitor);
                    connectionProdTimeMonitors_.put(connName, monitor);
                    connectionStateTrigger_.startListening(connectionNameList[i]);
                }
                else if (connectionProdTimeMonitors_.containsKey(connName)
                    && (null != pattern_ && !pattern_.matcher(connName).matches()) )
                {
                    fDirty = true;
                    connectionProdTimeMonitors_.remove(connName);
                    connectionStateTrigger_.stopListening(connectionNameList[i]);
                }
                //monitor could be null if config file updated but monitor not updated
                ELTConnectionProdTimeMonitorTiedToConnection monitor = connectionProdTimeMonitors_.get(connName);
                if (monitor != null) {
                    // Runs on every call, even when nothing changed, so time frame changes in the
                    // configuration take effect.
                    monitor.setProdTimeFrames(
                        ELTSystem.getEngineProxy().getEngineManager().getConnectionProdTimeFrames(connName) );

                }
            }
            // The name array is rebuilt only when the monitored set changed; it stays as it was if
            // the connection list is empty.
            if (fDirty) {
                connectionNames_ = connectionProdTimeMonitors_.keySet().toArray(
                                              new String[connectionProdTimeMonitors_.size()]);
            }
        } // end of if at least one connection exists
    }

    /**
     * @inheritDoc
     */
    @Override
    public String[] getValidNotifications()
    {
        return VALID_NOTIFICATIONS;
    }

    /**
     * @inheritDoc
     */
    @Override
    public String[] getNotifications()
    {
        return notifications_;
    }

    /**
     * @see StandardEngineMBean#addNotification
     */
    @Override
    public boolean addNotification(String sNotification)
    {
        //this String is intentionally compared using the slower equals() method
        //and not using identity comparison.
        if (null == sNotification || 0 == sNotification.length()) {
            // Checked before the valid-name lookup so a null never reaches equals().
            throw new IllegalArgumentException("Notification name cannot be null or empty string");
        }
        if (!isValidNotification(sNotification)) {
            throw new IllegalArgumentException(sNotification + " is an invalid notification for MBean " + getName());
        }
        synchronized ( notificationsSet_ ) {
            // A duplicate add returns false and leaves the array as it is.
            if ( notificationsSet_.add(sNotification) ) {
                // A fresh snapshot array is published so readers of getNotifications never see a
                // half-built array.
                notifications_ = notificationsSet_.toArray( new String[ notificationsSet_.size() ] );
                return true;
            }
            return false;
        }
    }

    /**
     * @see StandardEngineMBean#rmvNotification
     */
    @Override
    public boolean rmvNotification(String sNotification)
    {
        //this String is intentionally compared using the slower equals() method
        //and not using identity comparison.
        if (null == sNotification || 0 == sNotification.length()) {
            throw new IllegalArgumentException("Notification name cannot be null or empty string");
        }
        if (!isValidNotification(sNotification)) {
            throw new IllegalArgumentException(sNotification + " is an invalid notification for MBean " + getName());
        }
        synchronized ( notificationsSet_ ) {
            if ( notificationsSet_.remove(sNotification) ) {
                notifications_ = notificationsSet_.toArray( new String[ notificationsSet_.size() ] );
                return true;
            }
        }
        // Returns false when the notification was valid but not enabled.
        return false;
    }

    /**
     * Called on ADD. Determines is the notification is a valid notification.
     *
     * @param sNotification notification being validated
     * @return true if valid, false otherwise
     */
    protected static boolean isValidNotification(String sNotification)
    {
        // Linear scan of the six valid names, with a case-sensitive match.
        String thisNotification;
        for (int i = VALID_NOTIFICATIONS.length-1; i >= 0; --i) {
           thisNotification = VALID_NOTIFICATIONS[i];
           if (thisNotification.equals(sNotification)) {
               return true;
           }
        }
        return false;
    }

    // generate sequence number
    protected long getSeqNum()
    {
        // Not synchronized, so calls running at the same time can repeat or skip numbers.
        return seqNum_++;
    }

    // array of desired notification types
    @GuardedBy("notificationsSet_")
    protected final Set<String> notificationsSet_ = new HashSet<String>();

    // ensure synchronized setting and getting of notifications array
    @GuardedBy("notificationsSet_")
    protected String[] notifications_ = new String[0];

    protected ELTMultiConnectionsTrigger connectionStateTrigger_ = new ELTMultiConnectionsTrigger();

    // Map of configured connection production time monitor instances.
    protected final Map<String, ELTConnectionProdTimeMonitorTiedToConnection> connectionProdTimeMonitors_
        = Collections.synchronizedMap(
        new HashMap<String, ELTConnectionProdTimeMonitorTiedToConnection>());

    // Array of monitored connection names.
    protected String[] connectionNames_ = new String[0];

    // Pattern used to narrow the search of engine agents
    protected Pattern pattern_;

    // Sequence number.
    // Non locked.
    protected long seqNum_ = 0;
    private String[] notificationList;
    private String connectionNamePattern;


    /**
     * Binds one connection name to its monitor. Notifications are created only for types enabled
     * in notificationsSet_ and sent only when not null.
     */
    private class StatusWithinProdTimeNotifier implements IStatusWithinProdTimeNotifier {

        private final String connectionName;

        private ELTConnectionProdTimeMonitorTiedToConnection monitor;

        public StatusWithinProdTimeNotifier(String connectionName) {
            this.connectionName = connectionName;
        }

        public void setMonitor(ELTConnectionProdTimeMonitorTiedToConnection monitor) {
            this.monitor = monitor;
        }

        @Override
        public Notification checkStatusWithinProdTime(boolean isUp, String reason) {

            Notification notification = null;
            // The monitor must be set through setMonitor before the first call; until then this
            // dereference would fail.
            if (monitor.isTimeWithinFrames()) {
                if (!monitor.isUp()) {
                    notification = createNotification(CONNECTION_IS_DOWN_DURING_PRODUCTION_TIME
                        , monitor.createMessage(connectionName, false, reason)
                        , connectionName);
                }
                else if (isUp){
                    notification = createNotification(CONNECTION_IS_UP_DURING_PRODUCTION_TIME
                        , monitor.createMessage(connectionName, true, null)
                        , connectionName);
                }
            }
            return notification;
        }

        @Override
        public void sendNotification(Notification notification) {
            if (notification != null) {
                StandardEngine.this.sendNotification(notification);
            }
        }

        private Notification createNotification(String type, String message, String connectionName) {
            boolean shouldSend;
            synchronized (StandardEngine.this.notificationsSet_) {
                // Only the membership check holds the lock; the notification is built outside it.
                shouldSend = StandardEngine.this.notificationsSet_.contains(type);
            }
            if (shouldSend) {
                Notification notification = new Notification(
                    type, StandardEngine.this,
                    StandardEngine.this.getSeqNum(),
                    System.currentTimeMillis(), message);
                // The connection name travels as user data so listeners can tell which connection
                // the event concerns.
                notification.setUserData(connectionName);
                return notification;
            }
            return null;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[" + connectionName + "]";
        }


    }




    // Maintain state
    private static class ELTConnectionProdTimeMonitorTiedToConnection extends ELTConnectionProdTimeMonitor {

        private volatile boolean up = false;

        public ELTConnectionProdTimeMonitorTiedToConnection(IStatusWithinProdTimeNotifier notifier, String name) {
            super(notifier, name);
        }

        /**
         * Call up/down sets the state and notify if there needs to be an event.
         *
         * @param up true if the connection is started
         */
        public void setUp(boolean up, int reason) {
            // Set before any notification is created, so the production time check below sees the
            // new state.
            this.up = up;

            StatusWithinProdTimeNotifier notifier = (StatusWithinProdTimeNotifier)getNotifier();
            String sReason = null;
            if( up ) {
                notifier.sendNotification(
                    notifier.createNotification(CONNECTION_IS_UP, getName() + " is up." , getName()));
            }
            else {
                // The reason name is also passed to the production time check below.
                sReason = ELTConnectionUpDownTrigger.getDefaultReasonName(reason);
                Notification n = null;
                // A database error reports DATABASE_ERROR; any other reason except an explicit
                // logout reports UNGRACEFUL_DISCONNECT. An explicit logout sends only
                // CONNECTION_IS_DOWN.
                if( ELTEngineDefs.CONNECTION_STATE_DB_ERROR == reason ) {
                    // DB - idle, reconnect, retry - failure
                    n = notifier.createNotification(DATABASE_ERROR
                        , getName() + ' ' + sReason, getName());
                }
                else if( ELTEngineDefs.CONNECTION_STATE_EXPLICIT_LOGOUT != reason ) {
                    // crash or kill -9 or something preventing the shutdown hook from running
                    n = notifier.createNotification(UNGRACEFUL_DISCONNECT
                        ,   getName() + " is down due to " + sReason, getName());
                }
                // else it has been forced off with a logout/disable RPC
                // else, it is just the system going down in a normal fashion

                notifier.sendNotification(n);
                n = notifier.createNotification(CONNECTION_IS_DOWN
                	,   getName() + " is down. Reason: " + sReason, getName());
                notifier.sendNotification(n);
            }
            // Passes true, so an up connection inside production time always raises the "up" event
            // and a down one raises the "down" event with the reason.
            notifier.sendNotification(notifier.checkStatusWithinProdTime(true, sReason));
        }

        /**
         * Return the current state.
         * 
         * @return true if the connection is started, otherwise false.
         */
        public boolean isUp() {
            return up;
        }
    }



    private class ELTMultiConnectionsTrigger extends ELTMultiConnectionsUpDownTrigger {

        @Override
        protected void up(ELTConnectionName connectionName) {
            // Events for connections without a monitor, such as those dropped by a pattern change,
            // are ignored.
            ELTConnectionProdTimeMonitorTiedToConnection monitor = connectionProdTimeMonitors_.get(connectionName.getName());

            //monitor could be null for the case of configuration update
            if (monitor != null) {
                // The reason code is not read on the up path, so 0 is passed.
                monitor.setUp(true, 0);
            }
        }

        @Override
        protected void down(ELTConnectionName connectionName, int reason) {
            ELTConnectionProdTimeMonitorTiedToConnection monitor = connectionProdTimeMonitors_.get(
                connectionName.getName());

            //monitor could be null for the case of configuration update
            if (monitor != null) {
                monitor.setUp(false, reason);
            }
        }
    }

    public interface IStatusWithinProdTimeNotifier {

        Notification checkStatusWithinProdTime(boolean isUp, String reason);

        void sendNotification(Notification notification);

    }

}
