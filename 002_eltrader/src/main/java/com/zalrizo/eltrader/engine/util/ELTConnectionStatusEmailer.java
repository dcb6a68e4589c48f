/*
 * Sends email notices about the up and down changes of engine connections whose properties turn
 * this feature on, and mails the network status lines that counterparties report. `initialize`
 * starts a thread that waits for engine activation and then starts `AllConnectionListener`. For
 * each chosen connection, `startListening` builds a `ConnectionMailSender` from the connection's
 * properties and stores it in a map keyed by connection name. If the connection is already
 * connected, it also sends one network status request per configured broker code. The up and down
 * callbacks and incoming network status responses look up that map and mail text produced here or
 * by `getStatusMessages`.
 */
package com.zalrizo.eltrader.engine.util;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTEngineProxy;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.esevent.ELTMessageEvent;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.ELTMessageFactory;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.eltrader.util.ELTUtilityFunctions;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IInitializer;
import com.zalrizo.util.MailSender;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.crypt.CryptUtilities;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.internet.InternetAddress;

/**
 * This uncontrolled class allows to publish whether a connection is up or down.
 * Every time a connection changes its state to up or down, a notification is sent via email.
 * <p>
 * The following properties are expected for connection section:
 * <ul>
 * <li>{@link #PROP_EMAILER_ENABLED}</li>
 * <li>{@link #PROP_SMTP_HOST}</li>
 * <li>{@link #PROP_SMTP_PORT}</li>
 * <li>{@link #PROP_SMTP_LOGIN}</li>
 * <li>{@link #PROP_SMTP_PASSWORD}</li>
 * <li>{@link #PROP_FROM}</li>
 * <li>{@link #PROP_TO}</li>
 * <li>{@link #PROP_BROKER_CODES}</li>
 * </ul>
 * Connection section example:
 * <pre>
 *      &lt;elawhbnb name="dummy"&gt;
 *          &lt;connection.type type="Acceptor" /&gt;
 *          &lt;elawhbnb.host value="" /&gt;
 *          &lt;elawhbnb.port value="20004" /&gt;
 *          &lt;!--
 *              ========================================================================================
 *              Runtime State Handlers
 *              ========================================================================================
 *           --&gt;
 *          &lt;ELTConnectionStatusEmailer.enabled value="true" /&gt;
 *          &lt;ELTConnectionStatusEmailer.smtpHost value="localhost" /&gt;
 *          &lt;ELTConnectionStatusEmailer.smtpPort value="25" /&gt;
 *          &lt;ELTConnectionStatusEmailer.smtpLogin value="" /&gt;
 *          &lt;ELTConnectionStatusEmailer.smtpPassword value="" /&gt;
 *          &lt;ELTConnectionStatusEmailer.from value="..." /&gt;
 *          &lt;ELTConnectionStatusEmailer.to value="..." /&gt;
 *          &lt;ELTConnectionStatusEmailer.brokerCodes value="" /&gt;
 *      &lt;/elawhbnb&gt;
 *
 * </pre>
 */
public final class ELTConnectionStatusEmailer implements IInitializer {

    /**
     * Simple class name, passed as the source tag on every log write in this class.
     */
    private static final Object logSource = ELTConnectionStatusEmailer.class.getSimpleName();

    /**
     * Every property key below is this prefix plus a suffix, e.g.
     * "ELTConnectionStatusEmailer.enabled", so renaming the class changes the attribute names the
     * connection sections must use.
     */
    private static final String propertyPrefix = ELTConnectionStatusEmailer.class.getSimpleName() + '.';

    /**
     * Boolean property, toggling the feature.
     */
    public static final String PROP_EMAILER_ENABLED = propertyPrefix + "enabled";

    /**
     * Default value for {@link PROP_EMAILER_ENABLED}.
     */
    public static final boolean DFLT_EMAILER_ENABLED = false;

    /**
     * Host name or address to use with SMTP. A required value.
     */
    public static final String PROP_SMTP_HOST = propertyPrefix + "smtpHost";

    /**
     * Port number of SMTP server. Default is 25.
     * <p>
     * Use {@link #DFLT_SMTP_PORT} if there is no value of this property defined.
     */
    public static final String PROP_SMTP_PORT = propertyPrefix + "smtpPort";

    /**
     * Default value for SMTP port number.
     */
    public static final int DFLT_SMTP_PORT = 25;

    /**
     * Login name to use with SMTP.
     */
    public static final String PROP_SMTP_LOGIN = propertyPrefix + "smtpLogin";

    /**
     * Login password. Must be specified if the notifier uses <SMTP-AUTH> authentication.
     * <p>
     * May be encrypted; it is decrypted with {@link com.zalrizo.util.crypt.CryptUtilities#decryptIfEncrypted(String)}.
     */
    public static final String PROP_SMTP_PASSWORD = propertyPrefix + "smtpPassword";

    /**
     * Address of message sender.
     */
    public static final String PROP_FROM = propertyPrefix + "from";

    /**
     * One or more addresses. Addresses are separated by
     * comma (,), semicolon (;), tab or vertical bar (|).
     */
    public static final String PROP_TO = propertyPrefix + "to";

    /**
     * Broker codes to request network status.
     */
    public static final String PROP_BROKER_CODES = propertyPrefix + "brokerCodes";

    /**
     * The single listener that does all the work; it is created with the emailer but starts
     * listening only from the thread launched by `initialize`.
     */
    final AllConnectionListener allConnectionListener_ = new AllConnectionListener();

    /**
     * Constructor.
     */
    public ELTConnectionStatusEmailer() {
    }

    @Override
    public void initialize() {
        // `initialize` returns at once, and the wait for engine activation happens on this
        // separate thread, so the caller is not blocked.
        new Thread(getClass().getSimpleName() + " initializer thread.") {

            @Override
            public void run() {
                try {
                    // Listening starts only after activation, because choosing connections and
                    // building senders both query connection properties through the engine proxy.
                    ELTEngineProxy.waitForActivation();
                    allConnectionListener_.startListeningAll();
                } catch (InterruptedException e) {
                    ELTSystem.getLogFacility().error().write(e);
                    // Restores the interrupt flag that was cleared when `InterruptedException` was
                    // thrown; listening is then never started.
                    Thread.currentThread().interrupt();
                }
            }
        }.start();
    }

    /**
     * Extracts messages from NETWORK STATUS RESPONSE message.
     *
     * @param message the network status response message.
     * @return a list of messages extracted from the response.
     */
    static String[] getStatusMessages(ELTMessage message) {
        // Any other message type gives an empty array rather than null, so callers can loop over
        // the result without a check.
        if (!ELT.MSGTYPE_NETWORK_STATUS_RESPONSE.equals(message.msgType()))
            return EmptyArrays.STRING_ARRAY;

        // Field 936 holds the group count; if it is missing or below 1, the error is logged and no
        // lines are produced.
        ELTValue nofCompIDs = message.getFieldValueIfSet(936);
        if (nofCompIDs == null || nofCompIDs.integerValue() < 1) {
            ELTSystem.getLogFacility().error().write(logSource, "Required sub group NoCompIDs (tag 936) is missing in the message: ["
                    + message.toString() + "].");
            return EmptyArrays.STRING_ARRAY;
        }

        final ArrayList<String> rc = new ArrayList<String>(nofCompIDs.integerValue());
        // Groups are read by index from 0 to count minus 1.
        for (int i = 0, n = nofCompIDs.integerValue(); i < n; i++) {
            ELTFieldGroup fieldGroup = message.getFields().getFieldGroup(936, i);

            final String statusTxt;
            ELTValue statusValue = fieldGroup.getFieldIfSet(928);
            if (statusValue == null) {
                ELTSystem.getLogFacility().error().write(logSource, "Field StatusValue (928) is not set for sub group #" + i
                        + " in the message: [" + message.toString() + "].");
                // A group without field 928 is logged and skipped, so the result can hold fewer
                // lines than the group count.
                continue;
            } else {
                // Status 1 reads as connected, 2 and 3 as disconnected, 4 as in process; any other
                // value is kept in the text, e.g. 7 gives "unknown state (7)".
                switch (statusValue.integerValue()) {
                    case 1:
                        statusTxt = "connected";
                        break;
                    case 2:
                    case 3:
                        statusTxt = "disconnected";
                        break;
                    case 4:
                        statusTxt = "in process";
                        break;
                    default:
                        statusTxt = "unknown state (" + statusValue.integerValue() + ')';
                        break;
                }
            }

            ELTValue compIDVal = fieldGroup.getFieldIfSet(930);
            // Missing identifier fields become empty strings, and the joins below leave empty
            // strings out.
            String compID = compIDVal == null ? "" : compIDVal.stringValue();

            ELTValue subIDVal = fieldGroup.getFieldIfSet(931);
            String subID = subIDVal ==  null ? "" : subIDVal.stringValue();

            ELTValue locationIDVal = fieldGroup.getFieldIfSet(283);
            String locationID = locationIDVal == null ? "" : locationIDVal.stringValue();

            ELTValue deliverToCompIDVal = fieldGroup.getFieldIfSet(284);
            String deliverToCompID = deliverToCompIDVal == null ? "" : deliverToCompIDVal.stringValue();

            // Joins the non-empty identifiers with '/', adding a separator only once something is
            // already there. Example: 930 = "AB", 931 missing, 283 = "NY", 284 missing gives
            // "AB/NY".
            StringBuilder sb = new StringBuilder();
            if (!compID.isEmpty()) {
                sb.append(compID);
            }
            if (!subID.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append('/');
                }
                sb.append(subID);
            }
            if (!locationID.isEmpty()) {
                if (sb.length() > 0) sb.append('/');
                sb.append(locationID);
            }
            if (!deliverToCompID.isEmpty()) {
                if (sb.length() > 0) sb.append('/');
                sb.append(deliverToCompID);
            }

            // The three inserts at position 0 run in reverse order, so the final prefix reads
            // "Route <connection> [".
            sb.insert(0, " [");
            sb.insert(0, message.connectionName());
            sb.insert(0, "Route ");

            // Example: connection "c1", identifiers "AB/NY" and status 1 give "Route c1 [AB/NY] -
            // is connected".
            sb.append("] - is ").append(statusTxt);

            // Field 929 is appended in brackets only when it is set and not empty, e.g. "... - is
            // connected [ok].".
            ELTValue statusTextVal = fieldGroup.getFieldIfSet(929);
            if (statusTextVal != null) {
                final String statusText = statusTextVal.stringValue();
                if (statusText != null && !statusText.isEmpty()) {
                    sb.append(" [").append(statusText).append("].");
                }
            }

            rc.add(sb.toString());
        }

        return rc.toArray(new String[rc.size()]);
    }

    /**
     * Sends status notifications of one connection to the configured addresses.
     */
    static final class ConnectionMailSender extends MailSender {

        /**
         * The sender address and recipient list are parsed once at construction and reused for
         * every notice.
         */
        private final InternetAddress from;
        private final InternetAddress[] to;

        /**
         * Reads all settings from the connection's properties. An exception from any getter, such
         * as an unparsable address or an empty recipient list, reaches `startListening`, which
         * then neither registers this sender nor starts listening on the connection.
         */
        ConnectionMailSender(ELTConnectionName connectionName, XMLData connProps) throws Exception {
            this(connectionName.getName(),
                    getSmtpHost(connProps),
                    getSmtpPort(connProps),
                    getSmtpLogin(connProps),
                    getSmtpPassword(connProps),
                    getFrom(connProps),
                    getTo(connProps));

            // The configuration dump is built only when debug logging is enabled, to skip the work
            // otherwise.
            if (ELTSystem.getLogFacility().debug().isEnabled()) {
                Properties config = new Properties();
                // Only attributes carrying this class's prefix are logged, and the password value
                // is replaced by "***".
                for (Object oa : connProps.getAttributeList()) {
                    final XMLData.XMLAttrNameValuePair pair = (XMLData.XMLAttrNameValuePair) oa;
                    String key = pair.getKey().toString();
                    String value = pair.getValue().toString();
                    if (key.startsWith(propertyPrefix)) {
                        // the password is not written to the log
                        config.put(key, key.equals(PROP_SMTP_PASSWORD) ? "***" : value);
                    }
                }
                ELTSystem.getLogFacility().debug().write(logSource, 2,
                        "Created connection status mailer. Connection: ", connectionName.getName(), " with such config " + config + '.');
            }
        }

        private ConnectionMailSender(String connectionName,
                                     String smtpHost,
                                     int smtpPort,
                                     String smtpLogin,
                                     String smtpPassword,
                                     InternetAddress from,
                                     InternetAddress[] to) {
            // The connection name is passed as the first argument of the `MailSender` constructor,
            // together with the SMTP settings read above.
            super(connectionName, smtpHost, smtpPort, smtpLogin, smtpPassword, 0L);
            this.from = from;
            this.to = to;
        }

        /**
         * Sending of message to subscribers.
         * <p>
         * @param status status text.
         */
        void sendStatus(String status) {
            // The debug line is written before sending, so it appears even when the send fails.
            ELTSystem.getLogFacility().debug().write(logSource, 2,
                    "Sending status to ", Arrays.toString(to), ": ", status);

            // The same status text is passed to `send` twice, along with the stored sender and
            // recipients.
            send(from, status, status, to, true);
        }

        static String getSmtpHost(XMLData connProps) throws Exception {
            // No default is given here, unlike for the port and login.
            return connProps.getAttributeStringValue(PROP_SMTP_HOST);
        }

        static int getSmtpPort(XMLData connProps) {
            // Falls back to port 25 when the attribute is absent.
            return connProps.getAttributeIntValue(PROP_SMTP_PORT, DFLT_SMTP_PORT);
        }

        static String getSmtpLogin(XMLData connProps) {
            // Gives null when no login is configured; `getSmtpPassword` relies on that null.
            return connProps.getAttributeStringValue(PROP_SMTP_LOGIN, null);
        }

        static String getSmtpPassword(XMLData connProps) throws Exception {
            // A password is read only when a login is set, so without a login it is ignored and
            // null is passed on.
            if (getSmtpLogin(connProps) == null) {
                return null;
            }

            String rc = connProps.getAttributeStringValue(PROP_SMTP_PASSWORD);
            // The configured value may be stored encrypted; a plain value passes through.
            rc = CryptUtilities.decryptIfEncrypted(rc);
            return rc;
        }

        static InternetAddress getFrom(XMLData connProps) throws Exception {
            String from = connProps.getAttributeStringValue(PROP_FROM);
            // `InternetAddress` throws `AddressException` for text it cannot parse, which aborts
            // creating the sender.
            return new InternetAddress(from);
        }

        static InternetAddress[] getTo(XMLData connProps) throws Exception {
            // Splits on any of comma, semicolon, tab or vertical bar, so "a@x;b@y|c@z" gives three
            // addresses.
            String[] toNS = connProps.getAttributeArrayValue(PROP_TO, ",;\t|", true);
            if (toNS == null || toNS.length == 0) {
                // An empty or missing list is an error, so a sender is never created without
                // recipients.
                throw new IllegalStateException("Attribute " + PROP_TO + " should not be empty.");
            }

            final ArrayList<InternetAddress> rcAL = new ArrayList<InternetAddress>(toNS.length);
            for (String nextNS : toNS) {
                // Each address is parsed separately; one bad entry makes the whole lookup throw.
                rcAL.add(new InternetAddress(nextNS));
            }

            return rcAL.toArray(new InternetAddress[rcAL.size()]);
        }
    }

    /**
     * Listens to the connections with the emailer enabled and mails their status changes.
     */
    static final class AllConnectionListener extends ELTMultiConnectionsUpDownTrigger {

        /**
         * Shared between `startListening` (adds), `stopListening` (removes) and the up, down and
         * response handlers (read); a connection with no entry gets no mail.
         */
        final ConcurrentHashMap<ELTConnectionName, ConnectionMailSender> connectionNameToMailSender_ = new ConcurrentHashMap<ELTConnectionName, ConnectionMailSender>();

        AllConnectionListener() {
        }

        @Override
        protected ELTConnectionName[] getConnectionNamesForListening() {
            // Filters the base class's list and keeps a connection only when its type value is 0,
            // its properties can be read, and its enabled flag is true; the flag defaults to
            // false.
            ELTConnectionName[] initial = super.getConnectionNamesForListening();
            final ArrayList<ELTConnectionName> arl = new ArrayList<ELTConnectionName>();
            for (ELTConnectionName nextInitial : initial) {

                if (ELTEngineUtil.getConnectionType(nextInitial) != 0) {
                    continue;
                }

                XMLData connProps = ELTSystem.getEngineProxy().getConnectionProperties(GlobalSystem.getUserTicket(), nextInitial);
                if (connProps == null) {
                    ELTSystem.getLogFacility().error().write(logSource, "Cannot obtain properties for connection '", nextInitial.getName() + "'.");
                    continue;
                }
                if (!connProps.getAttributeBooleanValue(PROP_EMAILER_ENABLED, DFLT_EMAILER_ENABLED)) {
                    continue;
                }

                arl.add(nextInitial);
            }
            return arl.toArray(new ELTConnectionName[arl.size()]);
        }

        @Override
        public ELTMultiConnectionsUpDownTrigger startListening(ELTConnectionName connectionName) {
            // A null name is ignored and the listener itself is returned unchanged.
            if (connectionName != null) {
                XMLData connProps = ELTSystem.getEngineProxy().getConnectionProperties(GlobalSystem.getUserTicket(), connectionName);
                if (connProps == null) {
                    ELTSystem.getLogFacility().error().write(logSource, "Cannot obtain properties for connection '", connectionName.getName() + "'.");
                } else if (connProps.getAttributeBooleanValue(PROP_EMAILER_ENABLED, DFLT_EMAILER_ENABLED)) {
                    try {
                        // Broker codes are split on the same separators as the recipient list.
                        String[] brokerCodes = connProps.getAttributeArrayValue(PROP_BROKER_CODES, ",;\t|", true);
                        ConnectionMailSender emailer = new ConnectionMailSender(connectionName, connProps);
                        // The sender is stored before `super.startListening`, so any up or down
                        // callback made during or after that call finds it.
                        connectionNameToMailSender_.put(connectionName, emailer);
                        super.startListening(connectionName);

                        String protocolVersion = ELTEngineUtil.getProtocolVersion(connectionName);
                        // The status request is sent only if the connection's protocol version has
                        // metadata for that message type.
                        boolean statReqSupported = ELTSystem.protocol().getMessagesMetaData(protocolVersion).getMessageMetaData(ELT.MSGTYPE_NETWORK_STATUS_REQUEST) != null;
                        // Requests go out only when the connection is connected right now;
                        // otherwise later status lines depend on responses the counterparty sends
                        // on its own.
                        if (ELTSystem.getEngineProxy().isConnected(GlobalSystem.getUserTicket(), connectionName) && statReqSupported) {
                            for (String nextBrokerCode : brokerCodes) {
                                // A new request is built for each broker code; a failure for one
                                // code is logged and the loop goes on with the next.
                                ELTMessage statReq = ELTMessageFactory.createMessage(ELT.MSGTYPE_NETWORK_STATUS_REQUEST, protocolVersion);
                                statReq.setFieldValue(935, "1");
                                // Field 933 is set to the current time in milliseconds.
                                statReq.setFieldValue(933, String.valueOf(System.currentTimeMillis()));
                                try {
                                    // Adds the broker code group to the request before it is sent.
                                    new BrokerCode(nextBrokerCode).setToMessage(statReq);
                                    ELTSystem.getEngineProxy().sendMessage(GlobalSystem.getUserTicket(), connectionName, statReq);
                                } catch (Exception e) {
                                    ELTSystem.getLogFacility().error().write(logSource, "Failed to send network status request for broker '" + nextBrokerCode + "'. Reason: ", e);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure during setup is logged here; if it comes after the map entry
                        // was stored, that entry stays.
                        ELTSystem.getLogFacility().error().write(logSource, "Cannot create status emailer for connection '", connectionName.getName(), "'. Reason: ", e);
                    }
                }
            }

            return this;
        }

        @Override
        public ELTMultiConnectionsUpDownTrigger stopListening(ELTConnectionName connectionName) {
            // After the sender is removed, later callbacks for this connection find no entry and
            // send nothing.
            super.stopListening(connectionName);
            connectionNameToMailSender_.remove(connectionName);
            return this;
        }

        @Override
        protected XMLData createListenerProperties() {
            XMLData rc = super.createListenerProperties();
            // Adds `subscribeForAppMsgs` = true to the base properties;
            // `NetworkStatusStateListener` reacts to message events as well as state events.
            rc.setAttributeValue("subscribeForAppMsgs", true);
            return rc;
        }

        @Override
        protected NetworkStatusStateListener createStateListener() {
            // Replaces the base state listener with one that also passes message events on.
            return new NetworkStatusStateListener();
        }

        @Override
        protected void up(ELTConnectionName connectionName) {
            // The base handling runs first, then a "connected" notice is mailed if a sender is
            // registered.
            super.up(connectionName);
            ConnectionMailSender notifier = connectionNameToMailSender_.get(connectionName);
            if (notifier != null) {
                notifier.sendStatus("Connection " + connectionName.getName() + " is connected.");
            }
        }

        @Override
        protected void down(ELTConnectionName connectionName, int bitmaskReason) {
            // The reason bitmask goes only to the base handling; the mailed text just says the
            // connection is disconnected.
            super.down(connectionName, bitmaskReason);
            ConnectionMailSender notifier = connectionNameToMailSender_.get(connectionName);
            if (notifier != null) {
                notifier.sendStatus("Connection " + connectionName.getName() + " is disconnected.");
            }
        }

        protected class NetworkStatusStateListener extends StateListener {

            protected NetworkStatusStateListener() {
            }

            @Override
            public void onEvent(Object event) {
                // The base listener handles the event first; only `ELTMessageEvent` instances go
                // on to message processing.
                super.onEvent(event);
                if (event instanceof ELTMessageEvent) {
                    processMessageEvent((ELTMessageEvent) event);
                }
            }
        }


        void processMessageEvent(ELTMessageEvent messageEvt) {
            final ELTMessage msg = messageEvt.getBaseMessage();
            // Only messages from the counterparty of network status response type are handled; all
            // others are dropped.
            if (ELTUtilityFunctions.isMessageFromCounterParty(msg)) {
                if (ELT.MSGTYPE_NETWORK_STATUS_RESPONSE.equals(msg.msgType())) {
                    processNetworkStatusResponce(msg);
                }
            }
        }

        void processNetworkStatusResponce(ELTMessage networkStatReponce) {
            if (ELT.MSGTYPE_NETWORK_STATUS_RESPONSE.equals(networkStatReponce.msgType())) {
                // The sender is found by a connection name built from the message's connection
                // name string; each status line is mailed as a separate notice.
                ConnectionMailSender notifier = connectionNameToMailSender_.get(new ELTConnectionName(networkStatReponce.connectionName()));
                if (notifier != null) {
                    for (String nextMsg : ELTConnectionStatusEmailer.getStatusMessages(networkStatReponce)) {
                        notifier.sendStatus(nextMsg);
                    }
                }
            }
        }
    }

    /**
     * A structure consisting of 4 elements: primary broker code, secondary, tertiary and
     * quaternary. Every element except the primary one may be null.
     */
    static class BrokerCode {

        /**
         * Filled from one '/'-separated code; fields beyond the primary are null when the code has
         * fewer parts.
         */
        private final String primaryCode;
        private final String secondaryCode;
        private final String tertiaryCode;
        private final String quaternaryCode;

        BrokerCode(String code) {
            // Example: "A/B/C" gives primary A, secondary B, tertiary C and quaternary null; parts
            // beyond the fourth are ignored. If tokenizing yields null or nothing, the whole
            // string becomes the primary code.
            String[] codes = UtilityFunctions.getTokens(code, "/", true);
            if (codes == null || codes.length == 0) {
                codes = new String[] {code};
            }

            primaryCode = codes[0];
            secondaryCode = codes.length > 1 ? codes[1] : null;
            tertiaryCode = codes.length > 2 ? codes[2] : null;
            quaternaryCode = codes.length > 3 ? codes[3] : null;
        }

        void setToMessage(ELTMessage msg) {
            // Builds one group 936 per call: 930 is always set, while 931, 283 and 284 are added
            // only for non-null codes. The group is then appended to the message's fields.
            ELTFieldGroup compID = new ELTFieldGroup(936);
            compID.setFieldValue(930, primaryCode);
            if (secondaryCode != null) {
                compID.setFieldValue(931, secondaryCode);
            }
            if (tertiaryCode != null) {
                compID.setFieldValue(283, tertiaryCode);
            }
            if (quaternaryCode != null) {
                compID.setFieldValue(284, quaternaryCode);
            }
            msg.getFields().addFieldGroup(compID);
        }
    }
}
