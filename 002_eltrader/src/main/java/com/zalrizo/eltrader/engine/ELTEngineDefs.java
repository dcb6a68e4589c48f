package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTDefs;
import com.zalrizo.eltrader.engine.util.ELTConnectionAuthenticatorAlwaysPass;
import com.zalrizo.eltrader.engine.util.ELTExprMessagePreprocessor;
import com.zalrizo.eltrader.message.filter.ELTMessageFilterByType;
import com.zalrizo.eltrader.message.filter.ELTMessageFilterDefaulter;
import com.zalrizo.eltrader.message.filter.ELTMessageFilterExpr;
import com.zalrizo.util.value.datetime.SubSecondPrecision;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Class containing default values, names and other important definitions for the Engine
 * configuration
 */
public abstract class ELTEngineDefs extends ELTDefs {
    /**
     * Prefix for the system property names read by readBooleanProperty. The trailing dot means a
     * bare key name is appended directly.
     */
    private static final String DEFAULTS_PACKAGE_PREFIX = "com.zalrizo.eltrader.engine.defaults.";

    /**
     * Returns defaultValue only when the system property is absent. Any present value other than
     * "true" (case-insensitive) parses to false, so a mistyped setting silently turns the flag
     * off.
     */
    private static boolean readBooleanProperty(String name, boolean defaultValue) {
        String property = System.getProperty(name);
        if (property != null) {
            return Boolean.parseBoolean(property);
        }
        return defaultValue;
    }

    /*
     * CONFIGURATION ITEMS SECTION
     */

    /**
     * Configuration tag for message log element
     */
    public static final String CFG_MESSAGE_LOG_FACILITY = "MessageLogFacility";

    /**
     * Configuration tag for engine proxy bootstrap-specific parameters
     */
    public static final String CFG_ENGINE_PROXY_BOOTSTRAP = "EngineProxyBootstrap";

    /**
     * Configuration tag for engine manager bootstrap-specific parameters
     */
    public static final String CFG_ENGINE_MANAGER_BOOTSTRAP = "EngineManagerBootstrap";

    /**
     * Configuration tag for engine manager persisted state
     */
    public static final String CFG_ENGINE_MANAGER_PERSISTED_STATE = "EngineManagerPersistedState";

    /**
     * Configuration tag for ServerList element
     */
    public static final String CFG_SERVER_LIST = "ServerList";

    /**
     * Configuration tag for LocalEngine element
     */
    public static final String CFG_LOCAL_ENGINE_LIST = "LocalEngineList";

    /**
     * Configuration tag for RemoteEngine element
     */
    public static final String CFG_REMOTE_ENGINE_LIST = "RemoteEngineList";

    /**
     * Configuration tag for EngineList element
     */
    public static final String CFG_ENGINE_LIST = "EngineList";

    /**
     * Configuration tag for single Engine element
     */
    public static final String CFG_ENGINE = "Engine";

    /**
     * Configuration tag for ConnectionList element
     */
    public static final String CFG_CONNECTION_LIST = "ConnectionList";

    /**
     * Configuration tag for single Connection element that delimits boundaries of Engine settings
     * for one connection
     */
    public static final String CFG_CONNECTION = "Connection";

    /**
     * Connection-specific custom runtime parameters
     */
    public static final String CFG_CONNECTION_CUSTOM_PARAMS = "ConnectionCustomParams";

    /**
     * Configuration tag for AssociatedConnectionList element
     */
    public static final String CFG_ASSOCIATED_CONNECTION_LIST = "AssociatedConnectionList";

    /**
     * Configuration tag for an AssociatedConnection element
     */
    public static final String CFG_ASSOCIATED_CONNECTION = "AssociatedConnection";

    /**
     * Configuration tag for engine proxy list
     */
    public static final String CFG_ENGINE_PROXY_LIST = "EngineProxyList";

    /**
     * Configuration tag for overriding proxy class/parameters
     */
    public static final String CFG_ENGINE_PROXY = "EngineProxy";

    /**
     * Configuration tag for storing process info corresponding to engine proxy
     */
    public static final String CFG_ENGINE_PROXY_PROCESS_INFO = "EngineProxyProcessInfo";

    /**
     * Configuration tag for storing process info list of corresponding to engine proxy list
     */
    public static final String CFG_ENGINE_PROXY_PROCESS_INFO_LIST = "EngineProxyProcessInfoList";

    /**
     * Configuration tag for EngineManager-specific parameters
     */
    public static final String CFG_ENGINE_MANAGER = "EngineManager";

    /**
     * Configuration tag for EngineManager component-specific parameters
     */
    public static final String CFG_ENGINE_MANAGER_COMPONENT = "EngineManagerComponent";

    /**
     * Configuration tag for Event Listener-specific parameters
     */
    public static final String CFG_ENGINE_LISTENER = "EngineListener";

    /**
     * Configuration tag for network-specific parameters
     */
    public static final String CFG_ENGINE_NETWORK = "EngineNetwork";

    /**
     * Configuration tag for preprocessor rules element
     */
    public static final String CFG_PREPROCESSOR_RULES = "MessagePreprocessorRules";

    /**
     * Configuration tag for preprocessor's custom rules element
     */
    public static final String CFG_PREPROCESSOR_CUSTOM_RULES = "MessagePreprocessorCustomRules";

    /**
     * Configuration tag for router parameters
     */
    public static final String CFG_ENGINE_ROUTER = "Router";

    /**
     * Configuration tag for ConnectionId
     */
    public static final String CFG_CONNECTION_ID = "id";

    /**
     * Configuration tag for ConnectionId Resource
     */
    public static final String CFG_CONNECTION_ID_RESOURCE = "connectionIdResource";

    /**
     * Default Message Preprocessor Class name
     */
    public static final String DFLT_MESSAGE_PREPROCESSOR_CLASS = ELTExprMessagePreprocessor.class.getName();

    /**
     * Configuration tag for Message Preprocessor list
     */
    public static final String CFG_MESSAGE_PREPROCESSOR_LIST = "MessagePreprocessorList";

    /**
     * Configuration tag for Message Preprocessor element
     */
    public static final String CFG_MESSAGE_PREPROCESSOR = "MessagePreprocessor";

    /**
     * Exit on preprocessor initialization failure in order to eliminate the risk of
     * misconfiguration
     */
    public static final String CFG_EXIT_ON_PREPROCESSOR_INIT_FAILURE = "exitOnPreprocessorInitFailure";
    public static final boolean DFLT_EXIT_ON_PREPROCESSOR_INIT_FAILURE = false;

    /**
     * Flag controlling whether the standard version is editable
     */
    public static final String CFG_STANDART_VERSION_EDITABLE = "standardVersionEditable";

    /**
     * A configurator part regarding database tables
     */
    public static final String CFG_CREATE_DB_PRIMARY_KEYS = "createPrimaryKeys";
    public static final boolean DFLT_CREATE_DB_PRIMARY_KEYS = false;

    public static final String CFG_CREATE_DB_INDEX = "Index";
    public static final String CFG_CREATE_DB_INDEX_NAME = "indexName";
    public static final String CFG_CREATE_DB_INDEX_FIELDS = "fields";

    public static final String CFG_HOLIDAYS_SCHEDULE = "holidaysSchedule";
    public static final String CFG_HOLIDAYS_INFO_PROVIDER = "holidaysInfoProvider";

    /**
     * Configuration tag for default attribute values
     */
    public static final String CFG_DEFAULT_ATTRS_VALUES = "Defaults";

    /**
     * Metadata configurator attributes metadata resource
     */
    public static final String CFG_ATTRIBUTES_METADATA_RESOURCE = "attributesMetadataResource";

    /**
     * Engine metadata resource
     */
    public static final String CFG_METADATA_RESOURCE = "metadataResource";

    /**
     * Default field format file
     */
    public static final String CFG_DEFAULT_FIELD_FORMAT_FILE = "defaultFieldFormat";

    /**
     * Configuration tag for CompanyID
     */
    public static final String CFG_COMPANY_ID = "companyId";
    /**
     * Configuration tag for CompanyIDList
     */
    public static final String CFG_COMPANY_ID_LIST = "companyIdList";

    /**
     * Configuration tag for CompanySubID
     */
    public static final String CFG_COMPANY_SUB_ID = "companySubId";

    /**
     * Configuration tag for Counter CompanyID
     */
    public static final String CFG_COUNTER_COMPANY_ID = "counterCompanyId";
    /**
     * Configuration tag for Counter CompanySubID
     */
    public static final String CFG_COUNTER_COMPANY_SUB_ID = "counterCompanySubId";

    /**
     * Configuration tag for send log
     */
    public static final String CFG_SEND_LOG = "sendLog";

    /**
     * Configuration tag for receive log
     */
    public static final String CFG_RECEIVE_LOG = "receiveLog";

    /**
     * Configuration tag for port number
     */
    public static final String CFG_PORT = "port";

    /**
     * Logon response timeout in ms.
     */
    public static final String CFG_LOGON_TIMEOUT = "logonTimeout";
    /**
     * Logout confirmation timeout in ms.
     */
    public static final String CFG_LOGOUT_TIMEOUT = "logoutTimeout";

    /**
     * Configuration tag for number of connect attempts
     */
    public static final String CFG_MAX_CONNECT_ATTEMPTS = "maxConnectAttempts";

    /**
     * Configuration tag for number of connect attempts
     */
    public static final String CFG_MAX_RECONNECT_ATTEMPTS = "maxConnectAttempts";

    /**
     * Configuration tag for timeout between connect attempts
     */
    public static final String CFG_TIMEOUT_BETWEEN_ATTEMPTS = "timeoutBetweenAttempts";

    /**
     * Configuration tag for heartbeat interval
     */
    public static final String CFG_HEARTBEAT_INTERVAL = "heartbeatInterval";

    /**
     * Configuration tag for maximum silence interval
     */
    public static final String CFG_MAX_SILENCE_INTERVAL = "silenceInterval";

    /**
     * Configuration tag for limit of consequetive out of sequence messages
     */
    public static final String CFG_MAX_OUT_OF_SEQ_MESSAGES_BEFORE_DISCONNECT = "maxOutOfSeqMessagesBeforeDisconnect";

    /**
     * Configuration tag for engine name
     */
    public static final String CFG_ENGINE_NAME = "engineName";

    /**
     * Pending queue alerting threshold
     */
    public static final String CFG_PENDING_QUEUE_THRESHOLD = "pendingQueueThreshold";
    /**
     * With a threshold of 1, alerting begins as soon as a single message is pending.
     */
    public static final int DFLT_PENDING_QUEUE_THRESHOLD = 1;
    /**
     * Integer.MAX_VALUE acts as "no threshold", since a queue size can never exceed it.
     */
    public static final int INFINITE_PENDING_QUEUE_THRESHOLD = Integer.MAX_VALUE;

    /**
     * Flag forcing reconnection
     */
    public static final String CFG_FORCE_RECONNECT = "forceReconnect";

    /**
     * Flag forcing connection to the next server
     */
    public static final String CFG_FORCE_CONNECT_TO_NEXT_SERVER = "forceConnectToNextServer";

    /**
     * Flag for releasing pending messages on connect
     */
    public static final String CFG_RELEASE_PENDING_MESSAGES_ON_CONNECT = "releasePendingMessagesOnConnect";

    /**
     * Delay in milliseconds of pending message release thread
     */
    public static final String CFG_RELEASE_PENDING_MESSAGES_DELAY = "releasePendingMessagesDelay";

    /**
     * Flag indicating whether we should suspend receiver/queuer until pending messages are released
     */
    public static final String CFG_SUSPEND_RECEIVER_UNTIL_PENDING_MESSAGES_ARE_RELEASED = "suspendReceiverUntilPendingMessagesAreReleased";

    /**
     * Level of notification
     */
    public static final String CFG_NOTIFICATION_LEVEL = "notificationLevel";

    /**
     * Flag controlling whether messages are resent by the engine
     */
    public static final String CFG_RESEND_IN_ENGINE = "resendInEngine";

    /**
     * Level of message logging
     */
    public static final String CFG_LOG_LEVEL = "logLevel";

    /**
     * Flag for publishing application messages after they are sent out
     */
    public static final String CFG_PUBLISH_SENT_APP_MESSAGES = "publishSentAppMessages";

    /**
     * Flag for publishing application messages after they are queued in
     */
    public static final String CFG_PUBLISH_PENDING_APP_MESSAGES = "publishPendingAppMessages";

    /**
     * Flag indicating no publishing of any outgoing messages
     */
    public static final String CFG_NO_PUBLISH_SENT = "noPublishSent";

    /**
     * Mask of state flags - see allowed values below
     */
    public static final String CFG_CONNECTION_STATE = "connectionState";

    /**
     * Last error info
     */
    public static final String CFG_LAST_ERROR_MSG = "lastErrorMsg";

    /**
     * Config flag controlling disconnection attempt upon logging message to DB error
     */
    public static final String CFG_DISCONNECT_ON_DBERROR = "disconnectOnDBError";

    /**
     * Config flag controlling recoverability of resent messages
     */
    public static final String CFG_ARE_RESENT_MESSAGES_RECOVERABLE = "areResentMessagesRecoverable";

    /**
     * Config tag controlling wire (actual physical) message encoding
     */
    public static final String CFG_WIRE_FORMAT = "wireFormat";

    /**
     * Configuration tag for publishing format
     */
    public static final String CFG_PUBLISH_FORMAT = "publishFormat";

    /**
     * Configuration tag for disabling logging messages to database
     */
    public static final String CFG_DISABLE_DB_LOGGING = "disableDBLogging";
    public static final boolean DFLT_DISABLE_DB_LOGGING = false;

    /**
     * Configuration tag for allowed transmission time in milliseconds
     */
    public static final String CFG_REASONABLE_TRANSMISSION_TIME = "reasonableTransmissionTime";
    /**
     * 7000 ms is 7 s.
     */
    public static final int DFLT_REASONABLE_TRANSMISSION_TIME = 7000;

    /**
     * Configuration tag for authenticator implementation class
     */
    public static final String CFG_AUTHENTICATION_IMPL_CLASS = "authenticatorImplementationClass";

    /**
     * What implementation of the ELTConnectionAuthenticator interface should be used to handle
     * incoming messages.
     */
    public static final String CFG_CONNECTION_AUTHENTICATOR_IMPL_CLASS = "connectionAuthenticatorImplementationClass";
    public static final String DFLT_CONNECTION_AUTHENTICATOR_IMPL_CLASS = ELTConnectionAuthenticatorAlwaysPass.class.getName();

    /**
     * Elements that should not have their content logged - as set of field tag strings
     */
    public static final String CFG_EXCLUDE_FROM_LOGGING = "excludeFromLogging";

    /**
     * Configuration element for encryption parameters
     */
    public static final String CFG_ENCRYPTION_ELEMENT = "Encryption";

    /**
     * Encryption method used
     */
    public static final String CFG_ENCRYPTION_METHOD = "encryptionMethod";
    public static final int DFLT_ENCRYPTION_METHOD = ELT.ENCRYPTMETHOD_NONE_OR_OTHER;

    /**
     * Pgp Id to be used for encryption
     */
    public static final String CFG_PGP_ID = "pgpId";

    /**
     * Password for the Pgp Id
     */
    public static final String CFG_PGP_PASSWORD = "pgpPassword";

    /**
     * A password provider for a particular Pgp Id
     */
    public static final String CFG_PASSWORD_PROVIDER_CLASS = "pgpPasswordProvider";

    /**
     * Counter Party's Pgp Id to be used for encryption
     */
    public static final String CFG_COUNTER_PGP_ID = "counterPgpId";

    /**
     * DES master key used for encryption/decryption
     */
    public static final String CFG_MASTER_KEY = "DESMasterKey";

    /**
     * Initial vector used with the master key
     */
    public static final String CFG_MASTER_IV = "DESMasterIV";

    /**
     * Encryption Handler class used
     */
    public static final String CFG_ENCRYPTION_HANDLER_CLASS = "encryptionHandlerClass";

    /**
     * Config Tag for the inward adapter list
     */
    public static final String CFG_INWARD_ADAPTER_LIST = "InwardAdapterList";

    /**
     * Toggles selection of last used destination (if found) at startup
     */
    public static final String CFG_CONNECT_TO_LAST_USED_SERVER = "connectToLastUsedServer";

    /**
     * Configuration tag for number of retries
     */
    public static final String CFG_NUMBER_OF_RETRIES = "numberOfRetries";

    /**
     * Configuration tag for connect at startup flag
     */
    public static final String CFG_CONNECT_AT_STARTUP = "connectAtStartup";

    /**
     * Configuration tag for auto reconnect flag
     */
    public static final String CFG_AUTO_RECONNECT = "autoReconnect";

    /**
     * Configuration tag for auto reconnect delay
     */
    public static final String CFG_AUTO_RECONNECT_DELAY = "autoReconnectDelay";

    /**
     * Configuration tag for standby at startup flag
     */
    public static final String CFG_STANDBY_AT_STARTUP = "standbyAtStartup";

    /**
     * Configuration tag for ip address
     */
    public static final String CFG_IP_ADDRESS = "address";

    public static final String CFG_PROXY_NAME = "proxyName";
    public static final String CFG_PROCESS_HANDLE = "processHandle";
    public static final String CFG_PROCESS_START_TIME = "processStartTime";

    /**
     * Configuration tag for maintenance mode flag
     */
    public static final String CFG_IN_MAINTENANCE_MODE = "inMaintenanceMode";

    /**
     * Configuration tag for maintenance reason
     */
    public static final String CFG_MAINTENANCE_REASON = "maintenanceReason";

    /**
     * Tag for client engine configuration
     */
    public static final String CFG_PROCESS_TYPE_CLIENT_ENGINE = "ClientEngine";
    /**
     * Tag for server engine configuration
     */
    public static final String CFG_PROCESS_TYPE_SERVER_ENGINE = "ServerEngine";

    /**
     * Flag enabling subscription for engine manager events
     */
    public static final String CFG_SUBSCRIBE_FOR_MANAGER_EVENTS = "subscribeForManagerEvents";

    public static final String CFG_ENGINE_MANAGER_INPROCESS = "engineManagerInprocess";

    /**
     * Resource name for engine manager persistence resource
     */
    public static final String CFG_ENGINE_MANAGER_PERSISTENCE_RESOURCE = "engineManagerPersistenceResource";

    /**
     * Resource name for cluster state's persistence resource
     */
    public static final String CFG_CLUSTER_STATE_PERSISTENCE_RESOURCE = "clusterStatePersistenceResource";

    /**
     * Tag for ELTGlobalMessageIdGenerator
     */
    public static final String CFG_GLOBAL_MSG_ID_GENERATOR_ELEMENT = "GlobalMessageIdGenerator";

    /**
     * Tag for proxy's event port
     */
    public static final String CFG_EVENT_PORT = "event_port";

    /**
     * Configuration tag for protocol version
     */
    public static final String CFG_PROTOCOL_VERSION = "protocolVersion";
    /**
     * Configuration tag for wire protocol version
     */
    public static final String CFG_WIRE_PROTOCOL_VERSION = "wireProtocolVersion";

    /**
     * Configuration tag for default protocol version
     */
    public static final String CFG_DFLT_PROTOCOL_VERSION = "defaultProtocolVersion";
    public static final String DFLT_PROTOCOL_VERSION = "FIX.4.1";

    /**
     * Configuration tag for latest protocol version
     */
    public static final String CFG_LATEST_PROTOCOL_VERSION = "latestVersion";

    /**
     * Protocol files folder
     */
    public static final String CFG_PROTOCOL_VERSION_FOLDER = "metadatasDirectory";

    /**
     * Connection mode (server/client) - "client" or "server"
     */
    public static final String CFG_CONNECTION_MODE = "connectionMode";
    public static final String DFLT_CONNECTION_MODE = "client";

    /**
     * Connection handler class name to create the connection handler
     */
    public static final String CFG_CONNECTION_HANDLER_CLASS = "connectionHandlerClass";

    /**
     * Configuration tag for connection intervals
     */
    public static final String CFG_CONNECTION_INTERVALS = "connectionIntervals";

    /**
     * Configuration tag for connection reset times
     */
    public static final String CFG_CONNECTION_RESET_TIMES = "connectionResetTimes";
    /**
     * Configuration tag for list of connection names
     */
    public static final String CFG_CONNECTION_NAMES = "connectionNames";

    /**
     * Delimiters for a string of connection intervals
     */
    public static final String CFG_CONNECTION_INTERVALS_DELIMITERS = ",;";

    /**
     * Config tag for attached preprocessor
     */
    public static final String CFG_ENGINE_EVENT_PUBLISHER_PREPROCESSOR = "engineEventPublisherPreprocessor";

    /**
     * Message validation modes
     */
    public static final String VALIDATE_MESSAGES_MODE_ON = "on";
    public static final String VALIDATE_MESSAGES_MODE_REQUIRED_ONLY = "requiredOnly";
    public static final String VALIDATE_MESSAGES_MODE_OFF = "off";

    /**
     * The misspelled key is kept next to the correct one, so configurations that use either
     * spelling are recognised.
     */
    public static final String CFG_VALIDATE_INCOMING_MESSAGES_MISSPELLED = "validateIncommingMessages";
    public static final String CFG_VALIDATE_INCOMING_MESSAGES = "validateIncomingMessages";
    /**
     * Incoming messages default to checking required fields only, while outgoing messages default
     * to full validation.
     */
    public static final String DFLT_VALIDATE_INCOMING_MESSAGES = VALIDATE_MESSAGES_MODE_REQUIRED_ONLY;

    public static final String CFG_VALIDATE_OUTGOING_MESSAGES = "validateOutgoingMessages";
    public static final String DFLT_VALIDATE_OUTGOING_MESSAGES = VALIDATE_MESSAGES_MODE_ON;

    /**
     * Configuration tag for gateway primary connection
     */
    public static final String CFG_GATEWAY_PRIMARY_CONNECTION = "gatewayPrimaryConnection";

    /**
     * The threshold value to fire notification/event on reaching a queue size that is more than or
     * equal to the threshold value
     */
    public static final String CFG_RECEIVE_QUEUE_THRESHOLD = "receiveQueueThreshold";
    /**
     * If the rule is "size greater than or equal to threshold", a value of 0 is met by every queue
     * size, including an empty queue.
     */
    public static final int DFLT_RECEIVE_QUEUE_THRESHOLD = 0;

    /**
     * Flags whether timestamp in outgoing messages should contain milliseconds
     */
    public static final String CFG_SEND_MILLISECONDS = "sendMilliseconds";
    public static final boolean DFLT_SEND_MILLISECONDS = false;

    /**
     * Sub-second precision of timestamps in outgoing messages
     */
    public static final String CFG_SUB_SECOND_PRECISION = "subsecondPrecision";
    public static final SubSecondPrecision DFLT_SUB_SECOND_PRECISION = SubSecondPrecision.NONE;

    /**
     * Increment of outgoing seqNum on msg sending
     */
    public static final String CFG_OUTGOING_SEQ_NUM_INCREMENT = "outgoingSeqNumIncrement";
    /**
     * The default increment of 0 leaves the outgoing sequence number unchanged on send.
     */
    public static final int DFLT_OUTGOING_SEQ_NUM_INCREMENT = 0;

    /**
     * Flag that enables/disables handling of NextExpectedMsgSeqNum (789) field of logon message
     */
    public static final String CFG_ENABLE_NEXT_EXPECTED_MSG_SEQ_NUM_HANDLING = "enableNextExpectedMsgSeqNumHandling";
    public static final boolean DFLT_ENABLE_NEXT_EXPECTED_MSG_SEQ_NUM_HANDLING = false;

    /**
     * Class that is used to multiplex scattering between multiple bins
     */
    public static final String DFLT_EVENT_BROKER_MULTI_BIN_MANAGER_IMPL_CLASS = null;
    /**
     * Class that is used by multi-bin manager to assign a bin hint based upon message (and
     * connection) data
     */
    public static final String DFLT_EVENT_BROKER_BIN_ASSIGNER_IMPL_CLASS = ELTEngineReceivingQueueBinAssigner.class.getName();
    /**
     * Class that is used by multi-bin manager to instantiate an individual queue bin
     */
    public static final String DFLT_EVENT_BROKER_BIN_FACTORY_IMPL_CLASS = null;

    /**
     * Incoming and outgoing sequence numbers
     */
    public static final String CFG_CONNECTION_INCOMING_SEQ_NUMBER = "incomingSeqNumber";
    public static final String CFG_CONNECTION_OUTGOING_SEQ_NUMBER = "outgoingSeqNumber";

    /**
     * configurable tables prefix
     */
    public static final String CFG_INCOMING_TABLE_NAME_PREFIX = "incomingTableNamePrefix";
    public static final String CFG_OUTGOING_TABLE_NAME_PREFIX = "outgoingTableNamePrefix";
    public static final String CFG_PENDING_TABLE_NAME_PREFIX = "pendingTableNamePrefix";

    /**
     * configurable tables DB connection ID
     */
    public static final String CFG_INCOMING_TABLE_DB_CONNECTION_ID = "incomingTableDBConnectionId";
    public static final String CFG_OUTGOING_TABLE_DB_CONNECTION_ID = "outgoingTableDBConnectionId";
    public static final String CFG_PENDING_TABLE_DB_CONNECTION_ID = "pendingTableDBConnectionId";

    /**
     * Configuration tag for useSingleDBConnection
     */
    public static final String CFG_USE_SINGLE_DB_CONNECTION = "useSingleDBConnection";

    /**
     * Configuration tag for batchUpdateMode
     */
    public static final String CFG_BATCH_UPDATE_MODE = "batchUpdateMode";

    /**
     * Configuration tag for ignoring TestReqID
     */
    public static final String CFG_IGNORE_TEST_REQ_ID = "ignoreTestReqId";

    /**
     * Maximum field size in TEXT field per entry in MessageLog database
     */
    public static final String CFG_LOG_CHAR_FIELD_LENGTH = "characterFieldLength";

    /**
     * Maximum message size to log
     */
    public static final String CFG_LOG_MSG_FIELD_LENGTH = "messageFieldLength";

    /**
     * Flags controlling whether message log facility is allowed to add subscriber for app/admin
     * messages or for connection info messages respectively
     */
    public static final String CFG_SUBSCRIBE_FOR_APP_MSGS = "subscribeForAppMsgs";
    public static final String CFG_SUBSCRIBE_FOR_ADMIN_MSGS = "subscribeForAdminMsgs";
    public static final String CFG_SUBSCRIBE_FOR_CONN_INFO = "subscribeForConnInfo";

    /**
     * Flag denoting whether subscribing directly with event port
     */
    public static final String CFG_SUBSCRIBE_DIRECTLY = "subscribeDirectly";

    /**
     * Configuration tags for fault tolerance clusters
     */
    public static final String CFG_FT_CLUSTER_LIST = "FaultToleranceClusterList";
    public static final String CFG_FT_CLUSTER = "FaultToleranceCluster";

    public static final String CFG_ENGINE_PROXY_ACTIVATION_INFO = "EngineProxyActivationInfo";
    public static final String CFG_ENGINE_PROXY_FAILOVER_INFO = "EngineProxyFailoverInfo";

    /**
     * Element denoting the name of the connection control queue
     */
    public static final String CFG_CONNECTION_CONTROL_QUEUE = "ConnectionControlQueue";

    /**
     * configuration tag for logging facility
     */
    public static final String CFG_OUTPUT_LOG_FACILITY_NAME = "eltOutputLogFacilityName";

    /**
     * A single "*" matches any connection name.
     */
    public static final String CONNECTION_NAME_WILDCARD = "*";

    public static final String ALL = "all";

    /*
     * FAULT TOLERANCE CONFIGURATION SECTION PART
     */

    /**
     * Configuration tag for sub-element defining new proxy
     */
    public static final String CFG_PROXY_TO_REPLICATE = "proxyToReplicate";

    /**
     * Wait time per Attempt
     */
    public static final String CFG_REASONABLE_WAIT_PER_PROXY_ACTIVATE_ATTEMPT = "reasonableWaitPerProxyActivateAttempt";
    /**
     * Reasonable time to activate proxy
     */
    public static final String CFG_REASONABLE_PROXY_ACTIVATE_TIME = "reasonableProxyActivateTime";
    /**
     * Reasonable time to deactivate proxy
     */
    public static final String CFG_REASONABLE_PROXY_DEACTIVATE_TIME = "reasonableProxyDeactivateTime";
    /**
     * Reasonable time to init cluster
     */
    public static final String CFG_REASONABLE_CLUSTER_INIT_TIME = "reasonableClusterInitTime";
    /**
     * Reasonable time before cluster is failover itself to the other cluster
     */
    public static final String CFG_REASONABLE_CLUSTER_FAILOVER_TIME = "reasonableClusterFailoverTime";

    /**
     * Cluster member rank in the cluster - 0 is top most, 1 next most etc.
     */
    public static final String CFG_CLUSTER_MEMBER_RANK = "rank";
    /**
     * Cluster name
     */
    public static final String CFG_CLUSTER_NAME = "clusterName";
    /**
     * Cluster size
     */
    public static final String CFG_CLUSTER_SIZE = "clusterSize";
    /**
     * Configuration tag for the active cluster proxy
     */
    public static final String CFG_ACTIVE_CLUSTER_PROXY = "activeProxy";
    /**
     * Configuration tag for queue name
     */
    public static final String CFG_QUEUE_NAME = "queueName";
    /**
     * Suffix to be added to the generated proxies
     */
    public static final String CFG_GENERATED_PROXY_SUFFIX = ".backup";

    /**
     * Cluster size bounds, from 2 to 5 members inclusive.
     */
    public static final int MIN_CLUSTER_SIZE = 2;

    public static final int MAX_CLUSTER_SIZE = 5;

    /**
     * Connection mode: client - ELT intiates the connection server - ELT hosts the connection
     */
    public static final String CONNECTION_MODE_CLIENT = "client";
    public static final String CONNECTION_MODE_SERVER = "server";

    public static final String CONNECTION_MODE_LOOPBACK = "loopback";

    public static final String COMPONENT_TYPE_ENGINE = "Engine";
    public static final String COMPONENT_TYPE_ENGINEMANAGER = "EngineManager";

    /**
     * Connection states
     */
    public static final int CONNECTION_STATE_STARTING = ELTConnectionStateFlag.STARTING.getBitMask();
    public static final int CONNECTION_STATE_STOPPING = ELTConnectionStateFlag.STOPPING.getBitMask();
    public static final int CONNECTION_STATE_LOGON_IN_PROGRESS = ELTConnectionStateFlag.LOGON_IN_PROGRESS.getBitMask();
    public static final int CONNECTION_STATE_LOGOUT_IN_PROGRESS = ELTConnectionStateFlag.LOGOUT_IN_PROGRESS.getBitMask();
    public static final int CONNECTION_STATE_EXPLICIT_LOGOUT = ELTConnectionStateFlag.EXPLICIT_LOGOUT.getBitMask();
    public static final int CONNECTION_STATE_LINK_ACTIVE = ELTConnectionStateFlag.LINK_ACTIVE.getBitMask();
    public static final int CONNECTION_STATE_SESSION_ACTIVE = ELTConnectionStateFlag.SESSION_ACTIVE.getBitMask();
    public static final int CONNECTION_STATE_MESSAGING_IDLE = ELTConnectionStateFlag.MESSAGING_IDLE.getBitMask();
    public static final int CONNECTION_STATE_HAS_DISCONNECTED = ELTConnectionStateFlag.HAS_DISCONNECTED.getBitMask();
    public static final int CONNECTION_STATE_TIMED_OUT = ELTConnectionStateFlag.TIMED_OUT.getBitMask();
    public static final int CONNECTION_STATE_BROKEN_PIPE = ELTConnectionStateFlag.BROKEN_PIPE.getBitMask();
    public static final int CONNECTION_STATE_DB_ERROR = ELTConnectionStateFlag.DB_ERROR.getBitMask();
    public static final int CONNECTION_STATE_CRYPT_ERROR = ELTConnectionStateFlag.CRYPT_ERROR.getBitMask();
    public static final int CONNECTION_STATE_SERVER_UNREACHABLE = ELTConnectionStateFlag.SERVER_UNREACHABLE.getBitMask();
    public static final int CONNECTION_STATE_SERVER_UNAVAILABLE = ELTConnectionStateFlag.SERVER_UNAVAILABLE.getBitMask();
    public static final int CONNECTION_STATE_STARTED = ELTConnectionStateFlag.STARTED.getBitMask();
    public static final int CONNECTION_STATE_STOPPED = ELTConnectionStateFlag.STOPPED.getBitMask();
    public static final int CONNECTION_STATE_ON_HOLD = ELTConnectionStateFlag.ON_HOLD.getBitMask();
    public static final int CONNECTION_STATE_REACHED_LIMIT_OUT_OF_SEQ_MSGS = ELTConnectionStateFlag.REACHED_LIMIT_OUT_OF_SEQ_MSGS.getBitMask();
    public static final int CONNECTION_STATE_OUT_OF_SEQ_GAP_FILL = ELTConnectionStateFlag.OUT_OF_SEQ_GAP_FILL.getBitMask();
    public static final int CONNECTION_STATE_STANDBY = ELTConnectionStateFlag.STANDBY.getBitMask();
    public static final int CONNECTION_STATE_MAINTENANCE = ELTConnectionStateFlag.MAINTENANCE.getBitMask();
    public static final int CONNECTION_STATE_MUTED = ELTConnectionStateFlag.MUTED.getBitMask();

    /**
     * Range of notification levels
     */
    public static final int MIN_NOTIFICATION_LEVEL = 1;
    /**
     * Notification levels accepted range from 1 to 4, inclusive.
     */
    public static final int MAX_NOTIFICATION_LEVEL = 4;

    // for Log level configuration
    public static final int EXCLUDE_HEARTBEATS_LOG_LEVEL = 1;
    public static final int CUSTOM_EXCLUDED_LOG_LEVEL = 2;
    public static final int LOG_ALL_LOG_LEVEL = 3;
    /**
     * The log levels form the closed range 1..3; MIN and MAX alias the end levels so that range
     * checks follow any renumbering.
     */
    public static final int MIN_LOG_LEVEL = EXCLUDE_HEARTBEATS_LOG_LEVEL;
    public static final int MAX_LOG_LEVEL = LOG_ALL_LOG_LEVEL;

    /**
     * Initial buffer byte array size for the message
     */
    public static final String CFG_MESSAGE_INPUT_BUFFER_INIT_SIZE = "messageInputBufferSize";
    /**
     * This is not final, so it can be reassigned at runtime, and changes are seen by code that
     * reads it later. The value is 10 × 16 = 160 bytes.
     */
    public static int DFLT_MESSAGE_INPUT_BUFFER_INIT_SIZE = 10 * 16;

    /**
     * Initial buffer byte array size for the message
     */
    public static final String CFG_MESSAGE_OUTPUT_BUFFER_INIT_SIZE = "messageOutputBufferSize";
    /**
     * Also non-final; its value is 160 bytes, the same as the input buffer default.
     */
    public static int DFLT_MESSAGE_OUTPUT_BUFFER_INIT_SIZE = 10 * 16;

    /**
     * Connection DEFAULT values
     */
    public static final int DFLT_RELEASE_PENDING_MESSAGES_DELAY = 3000;
    /**
     * Release on connect defaults to true in server mode and false in client mode.
     */
    public static final boolean DFLT_SERVER_RELEASE_PENDING_MESSAGES_ON_CONNECT = true;
    public static final boolean DFLT_CLIENT_RELEASE_PENDING_MESSAGES_ON_CONNECT = false;

    /**
     * Flag controlling publishing of pending application messages
     */
    public static final boolean DFLT_PUBLISH_PENDING_APP_MESSAGES = false;

    /**
     * Flag controlling publishing of sent application messages
     */
    public static final boolean DFLT_PUBLISH_SENT_APP_MESSAGES = false;

    /**
     * Flag controlling disconnection attempt upon logging message to DB error
     */
    public static final boolean DFLT_DISCONNECT_ON_DBERROR = false;

    /**
     * Flag controlling recoverability of resent messages
     */
    public static final boolean DFLT_ARE_RESENT_MESSAGES_RECOVERABLE = false;

    public static final String DFLT_ADAPTER_KIND = "INPROCESS";
    /**
     * The global name space defaults to empty.
     */
    public static final String DFLT_GLOBAL_NAME_SPACE = "";
    public static final int DFLT_MAX_CONNECT_ATTEMPTS = 3;
    /**
     * 20000 ms is 20 s. Both logon and logout timeouts default to 30 s.
     */
    public static final int DFLT_HEARTBEAT_INTERVAL = 20000;
    public static final int DFLT_LOGON_TIMEOUT = 30000;
    public static final int DFLT_LOGOUT_TIMEOUT = 30000;
    public static final int DFLT_MAX_OUT_OF_SEQ_MESSAGES_BEFORE_DISCONNECT = 100;
    public static final int DFLT_MAX_CONNECT_ATTEMPTS_TO_ALL = 1;
    public static final int DFLT_MAX_CONNECT_ATTEMPTS_TO_SERVER = 3;
    public static final int DFLT_CONNECT_CYCLES = 1;
    public static final int DFLT_AUTO_RECONNECT_DELAY = 2000;
    public static final int DFLT_TIMEOUT_BETWEEN_ATTEMPTS = 2000;
    public static final boolean DFLT_CONNECT_TO_LAST_USED_SERVER = false;
    public static final boolean DFLT_CONNECT_AT_STARTUP = false;
    public static final boolean DFLT_AUTO_RECONNECT = false;
    /**
     * Read once, when the class initializes, from the system property
     * com.zalrizo.eltrader.engine.defaults.forceReconnect. Setting the property after this class
     * has loaded has no effect.
     */
    public static final boolean DFLT_FORCE_RECONNECT = readBooleanProperty(DEFAULTS_PACKAGE_PREFIX + "forceReconnect", false);
    public static final boolean DFLT_FORCE_CONNECT_TO_NEXT_SERVER = false;
    public static final boolean DFLT_STANDBY_AT_STARTUP = false;
    public static final boolean DFLT_RESEND_IN_ENGINE = true;
    public static final int DFLT_LOG_LEVEL = 1;
    public static final String DFLT_LOG_FACILITY_IMPLEMENTATION_CLASS = ELTMessageLogFacility.class.getName();

    /*
     * DATABASE TABLES SECTION
     */
    public static final String TBL_MESSAGELOG_NAME = "MessageLog";
    public static final String TBL_HISTMESSAGELOG_NAME = "HistMessageLog";
    public static final String TBL_SESSIONINFO_NAME = "SessionInfo";
    public static final String TBL_HISTSESSIONINFO_NAME = "HistSessionInfo";
    public static final String TBL_REPLACED_MESSAGES_NAME = "ReplacedMessages";
    public static final String TBL_MESSAGECONSUMTIONINFO_NAME = "MessageConsumptionInfo";
    public static final String MESSAGE_LOG_TABLE_CONFIG = "MessageLogTable";
    public static final String MESSAGE_LOG_COLUMN_TYPES_CONFIG = "ColumnTypes";
    public static final int[] TBL_MESSAGELOG_REQUIRED_FIELDS = { 16576, 34, 16580, 16582, 16575, 35, 43, 16585, 16578,
                    16589 };
    public static final String TBL_MESSAGELOG_PRIMARY_KEY = "Key";
    /**
     * These key fields are a subset of TBL_MESSAGELOG_REQUIRED_FIELDS.
     */
    public static final int[] TBL_MESSAGELOG_PRIMARY_KEY_FIELDS = { 34, 16580, 16576 };
    public static final String TBL_MESSAGELOG_PRIMARY_INDEX = "Index";
    /**
     * These index fields are also among TBL_MESSAGELOG_REQUIRED_FIELDS.
     */
    public static final int[] TBL_MESSAGELOG_PRIMARY_INDEX_FIELDS = { 16576, 16589 };
    public static final int[] TBL_SESSIONINFO_FIELDS = { 16576, 16582, 16575, 34, 16589 };
    public static final String TBL_SESSIONINFO_PRIMARYKEY = "Index";
    public static final int[] TBL_SESSIONINFO_PRIMARYKEY_FIELDS = { 16576, 16575 };
    public static final String[] TBL_MESSAGECONSUMTIONINFO_FIELDNAMES = { "SubscriberName", "ConnectionName",
                    "LogTimestamp", "SentOrReceived", "SeqNum" };
    /**
     * Parallel to TBL_MESSAGECONSUMTIONINFO_FIELDNAMES: each type applies to the name at the same
     * index.
     */
    public static final String[] TBL_MESSAGECONSUMTIONINFO_FIELDTYPES = { "VARCHAR(50)", "VARCHAR(50)", "VARCHAR(24)",
                    "SMALLINT", "INTEGER" };
    public static final String TBL_MESSAGECONSUMTIONINFO_PRIMARYKEY = "MessageConsumptionInfoIndex";
    /**
     * These key columns must be names that appear in TBL_MESSAGECONSUMTIONINFO_FIELDNAMES.
     */
    public static final String[] TBL_MESSAGECONSUMTIONINFO_PRIMARYKEY_FIELDS = { "SubscriberName", "ConnectionName" };
    /**
     * The COL_MESSAGECONSUMTIONINFO_* values are positions in the FIELDNAMES and FIELDTYPES
     * arrays. Those arrays must stay the same length and in the same order as these indices.
     */
    public static final int COL_MESSAGECONSUMTIONINFO_SUBSCRIBER_NAME = 0;
    public static final int COL_MESSAGECONSUMTIONINFO_CONNECTION_NAME = 1;
    public static final int COL_MESSAGECONSUMTIONINFO_TIMESTMP = 2;
    public static final int COL_MESSAGECONSUMTIONINFO_SENT_OR_RECEIVED = 3;
    public static final int COL_MESSAGECONSUMTIONINFO_SEQNUM = 4;

    /**
     * Field tags that may not be set among logon parameters
     */
    public static final int[] CFG_FORBIDDEN_LOGON_FIELDS = { 8, 9, 10, 43, 97, 347, 16586 };

    /**
     * Configuration tag for logon parameters
     */
    public static final String CFG_LOGON_PARAMETERS = "LogonParameters";

    /**
     * Configuration tag for logout parameters
     */
    public static final String CFG_LOGOUT_PARAMETERS = "LogoutParameters";

    /**
     * No sequence number tracking
     */
    public static final int SEQNUM_UNDEFINED = -99999;

    /**
     * Message direction flags
     */
    public static final int RECEIVED_ONLY = 1;

    /**
     * Sent is 0 and received is 1, so the numeric order does not follow the order in which the
     * constants are declared.
     */
    public static final int SENT_ONLY = 0;

    public static final int SENT_AND_RECEIVED = 2;
    /**
     * The string forms are derived from the int constants, giving "1" for received and "0" for
     * sent. They stay in step automatically if the ints change.
     */
    public static final String STR_RECEIVED_ONLY = String.valueOf(RECEIVED_ONLY);
    public static final String STR_SENT_ONLY = String.valueOf(SENT_ONLY);

    /**
     * Logging msg exchange direction
     */
    public static final String SENT_PREFIX = "Sent:";
    public static final String RECEIVED_PREFIX = "Received:";

    /**
     * Id of a message that is not registered in engine
     */

    public static final int UNDEFINED_MESSAGE_ID = -1;

    /**
     * Message id suggesting that message has not been sent yet
     */
    public static final int UNSENT_MESSAGE_ID = 0;

    /**
     * Message id ranges by message kind
     */
    public static final int MAX_RESENT_MESSAGE_ID = +Integer.MAX_VALUE;

    /**
     * Message ids are split into five adjacent, non-overlapping bands, one per message kind, so
     * the kind can be told from the id alone. Each band's maximum is exactly one below the next
     * band's initial value, so moving any boundary means updating both neighbouring constants.
     * This band runs from 1610612735 (3 × 2^29 − 1) up to Integer.MAX_VALUE.
     */
    public static final int INITIAL_RESENT_MESSAGE_ID = 1610612735;

    /**
     * This is one below INITIAL_RESENT_MESSAGE_ID, which keeps admin-from-counter-party ids out of
     * the resent band.
     */
    public static final int MAX_ADMIN_MESSAGE_FROM_COUNTER_PARTY_ID = 1610612734;

    /**
     * 1342177279 is 5 × 2^28 − 1, and is one above MAX_ADMIN_MESSAGE_TO_COUNTER_PARTY_ID.
     */
    public static final int INITIAL_ADMIN_MESSAGE_FROM_COUNTER_PARTY_ID = 1342177279;

    /**
     * This is one below INITIAL_ADMIN_MESSAGE_FROM_COUNTER_PARTY_ID, so the two admin bands never
     * share an id.
     */
    public static final int MAX_ADMIN_MESSAGE_TO_COUNTER_PARTY_ID = 1342177278;

    /**
     * 1073741823 is 2^30 − 1, and is one above MAX_APP_MESSAGE_FROM_COUNTER_PARTY_ID.
     */
    public static final int INITIAL_ADMIN_MESSAGE_TO_COUNTER_PARTY_ID = 1073741823;

    /**
     * This is one below INITIAL_ADMIN_MESSAGE_TO_COUNTER_PARTY_ID, so application ids from the
     * counter party stay below every admin id.
     */
    public static final int MAX_APP_MESSAGE_FROM_COUNTER_PARTY_ID = 1073741822;

    /**
     * 536870911 is 2^29 − 1, and is one above MAX_APP_MESSAGE_TO_COUNTER_PARTY_ID.
     */
    public static final int INITIAL_APP_MESSAGE_FROM_COUNTER_PARTY_ID = 536870911;

    /**
     * This is one below INITIAL_APP_MESSAGE_FROM_COUNTER_PARTY_ID.
     */
    public static final int MAX_APP_MESSAGE_TO_COUNTER_PARTY_ID = 536870910;

    /**
     * This lowest band starts at 0, the same value as UNSENT_MESSAGE_ID, so that id is shared by
     * the first band and the unsent marker.
     */
    public static final int INITIAL_APP_MESSAGE_TO_COUNTER_PARTY_ID = 0;

    /**
     * Default engine manager name
     */
    public static final String DFLT_ENGINE_MANAGER_NAME = "EngineManager";

    /**
     * Constant denoting that encryption method is not set
     */
    public static final int ENCRYPTMETHOD_NOT_SET = Integer.MAX_VALUE;

    /**
     * These default durations are in milliseconds: 2 s per activation attempt and 5 s to
     * deactivate.
     */
    public static final long DFLT_REASONABLE_WAIT_PER_PROXY_ACTIVATE_ATTEMPT = 2000;
    public static final long DFLT_REASONABLE_PROXY_DEACTIVATE_TIME = 5000;
    /**
     * 150000 ms is 150 s. Cluster initialization defaults to 180000 ms (180 s), which is longer
     * than one proxy activation.
     */
    public static final long DFLT_REASONABLE_PROXY_ACTIVATE_TIME = 150000L;
    public static final long DFLT_REASONABLE_CLUSTER_INIT_TIME = 180000L;
    /**
     * A zero failover time, in contrast to the positive defaults above.
     */
    public static final long DFLT_REASONABLE_CLUSTER_FAILOVER_TIME = 0;

    /**
     * −1 is used as the "not set" marker for these durations, which is why the durations
     * themselves must be non-negative.
     */
    public static final long INVALID_REASONABLE_WAIT_PER_PROXY_ACTIVATE_ATTEMPT = -1;
    public static final long INVALID_REASONABLE_PROXY_DEACTIVATE_TIME = -1;
    public static final long INVALID_REASONABLE_PROXY_ACTIVATE_TIME = -1;
    public static final long INVALID_REASONABLE_CLUSTER_INIT_TIME = -1;

    /**
     * Undefined cluster member rank
     */
    public static final int UNDEFINED_CLUSTER_MEMBER_RANK = -1;
    /**
     * Highest rank (lowest one)
     */
    public static final int HIGHEST_CLUSTER_MEMBER_RANK = 0;

    /**
     * Default batch size for database requests
     */
    public static final int DFLT_DBREQUEST_BATCH_SIZE = 1000;
    public static final String CFG_DBREQUEST_BATCH_SIZE = "recoveryBatchSize";
    public static final String CFG_MSG_LOG_FACILITY_BATCH_SIZE = "messageLogFacilityBatchSize";

    public static final String ENGINE_LIST_SEPARATOR = ",";

    /**
     * This has package-private access, unlike the surrounding public constants.
     */
    static final int DFLT_MAX_ALLOWED_FIELD_TAG = 99999;

    public static final int CONNECTION_TYPE_LOCAL = 0;
    public static final int CONNECTION_TYPE_EXTERNAL = 1;
    public static final int CONNECTION_TYPE_LOOPBACK = 2;

    /**
     * Indexed by the CONNECTION_TYPE_* values, so index 0 is LOCAL, 1 is EXTERNAL and 2 is
     * LOOPBACK. Adding a type means appending a name here at the matching position.
     */
    public static final String[] CONNECTION_TYPE_NAMES = new String[] { "LOCAL", "EXTERNAL", "LOOPBACK" };

    /**
     * Default reason texts for the ON_HOLD, MUTED and MAINTENANCE connection states.
     */
    public static final String DFLT_ON_HOLD_REASON = "Connection is put on hold.";
    public static final String DFLT_MUTED_REASON = "Connection is muted.";
    public static final String DFLT_MAINTENANCE_REASON = "Connection is on maintenance.";

    /*
     * Adapter constant definition
     */
    public static final String CFG_RESEND_REQUEST_CONTROLLER = "ResendRequestController";

    public static final String CFG_RELEASE_PENDING_ON_CONNECT_CONTROLLER = "ReleasePendingOnConnectController";
    public static final String CFG_PENDING_MESSAGES_CONTROLLER = "PendingMessagesController";
    public static final String CFG_SEND_MESSAGE_CONTROLLER = "SendMessageController";
    public static final String CFG_MESSAGE_FILTER = "MessageFilter";

    public static final String CFG_MESSAGE_FILTER_CONDITION = "condition";
    public static final String CFG_MESSAGE_FILTER_MSG_TYPES = "msgTypes";
    public static final String CFG_MESSAGE_FILTER_FAILED_ACTION = "failedAction";
    public static final String CFG_MESSAGE_FILTER_DISABLED = "disabled";

    public static final String DFLT_RESEND_REQUEST_CONTROLLER = ELTMessageFilterExpr.class.getName();
    public static final String DFLT_RELEASE_PENDING_ON_CONNECT_CONTROLLER = ELTMessageFilterExpr.class.getName();
    public static final String DFLT_PENDING_MESSAGES_CONTROLLER = ELTMessageFilterByType.class.getName();
    public static final String DFLT_SEND_MESSAGE_CONTROLLER = ELTMessageFilterDefaulter.class.getName();
    public static final boolean DFLT_MESSAGE_FILTER_DISABLED = false;

    public static final String CFG_USE_SENDING_QUEUE = "useSendingQueue";
    public static final boolean DFLT_USE_SENDING_QUEUE = false;

    public static final String CFG_WATCH_ACTIVITY = "watchActivity";
    /**
     * Overridable through the system property
     * com.zalrizo.eltrader.engine.defaults.watchActivity, which is read once when the class
     * loads.
     */
    public static final boolean DFLT_WATCH_ACTIVITY = readBooleanProperty(DEFAULTS_PACKAGE_PREFIX + "watchActivity", false);

    public static final String CFG_FORCE_DISCONNECTION_IF_INACTIVE = "forceDisconnectionIfInactive";
    /**
     * Overridable through the system property
     * com.zalrizo.eltrader.engine.defaults.forceDisconnectionIfInactive, which is read once when
     * the class loads.
     */
    public static final boolean DFLT_FORCE_DISCONNECTION_IF_INACTIVE = readBooleanProperty(DEFAULTS_PACKAGE_PREFIX
                    + "forceDisconnectionIfInactive", false);

    public static final String CFG_ENABLE_SOCKET_WRITE_DURATION_WATCHER = "enableSocketWriteDurationWatcher";
    public static final boolean DFLT_ENABLE_SOCKET_WRITE_DURATION_WATCHER = false;

    public static final String CFG_SOCKET_WRITE_DURATION_LIMIT_MILLIS = "socketWriteDurationLimitMillis";

    public static final String CFG_DUMP_STACKS_WHEN_SOCKET_WRITE_DURATION_LIMIT_REACHED = "dumpStacksWhenSocketWriteDurationLimitReached";
    public final static boolean DFLT_DUMP_STACKS_WHEN_SOCKET_WRITE_DURATION_LIMIT_REACHED = false;

    public final static String CFG_CME_1x_MODE = "cme1xMode";
    public final static boolean DFLT_CME_1x_MODE = false;

    public final static String CFG_END_SEQ_NO_41 = "endSeqNo41";
    public final static boolean DFLT_END_SEQ_NO_41 = false;

    public final static String CFG_REFRESH_INTERVAL = "refreshInterval";
    public final static long DFLT_REFRESH_INTERVAL = 5000L;

    /**
     * Should client keep requesting resending?
     */
    public final static String CFG_REQUEST_RESEND_TILL_INFINITY = "requestResendTillInfinity";
    /**
     * Defaults to true, meaning resend requests repeat without limit.
     */
    public final static boolean DFLT_REQUEST_RESEND_TILL_INFINITY = true;

    public final static String CFG_LIMIT_OUTGOING_SPEED = "limitOutgoingSpeed";
    public final static String CFG_LIMIT_INCOMING_SPEED = "limitIncomingSpeed";
    /**
     * 0 means no speed limit, so a configured limit of 0 turns speed limiting off rather than
     * blocking all traffic.
     */
    public final static int UNLIMITED_SPEED = 0;

    /**
     * The boolean config value controlling whether the connection is put on hold when the outgoing
     * (sending) speed limit is reached
     */
    public final static String CFG_PUT_ON_HOLD_WHEN_OUTGOING_SPEED_LIMIT_REACHED
                    = "putOnHoldWhenOutgoingSpeedLimitReached";
    public final static boolean DFLT_PUT_ON_HOLD_WHEN_OUTGOING_SPEED_LIMIT_REACHED = false;

    /**
     * The boolean config value controlling whether outgoing (sending) connection speed limit reached
     * detection mechanism should throw an exception
     */
    public final static String CFG_THROW_EXCEPTION_WHEN_OUTGOING_SPEED_LIMIT_REACHED
                    = "throwExceptionWhenOutgoingSpeedLimitReached";
    public final static boolean DFLT_THROW_EXCEPTION_WHEN_OUTGOING_SPEED_LIMIT_REACHED = false;

    /**
     * The boolean config value controlling whether the connection is put on hold when the incoming
     * speed limit is reached
     */
    public final static String CFG_PUT_ON_HOLD_WHEN_INCOMING_SPEED_LIMIT_REACHED = "putOnHoldWhenIncomingSpeedLimitReached";
    public final static boolean DFLT_PUT_ON_HOLD_WHEN_INCOMING_SPEED_LIMIT_REACHED = false;

    public final static String CFG_SPEED_LIMIT_TIME_INTERVAL_IN_UNITS = "speedLimitTimeIntervalInUnits";
    /**
     * Together with the unit default below, this gives a speed-limit window of 1 second.
     */
    public final static int DFLT_SPEED_LIMIT_TIME_INTERVAL_IN_UNITS = 1;

    public final static String CFG_SPEED_LIMIT_TIME_INTERVAL_UNIT = "speedLimitTimeIntervalUnit";
    public final static ELTSpeedLimitDetectorTimeUnit DFLT_SPEED_LIMIT_TIME_INTERVAL_UNIT
                    = ELTSpeedLimitDetectorTimeUnit.second;

    /**
     * Config options for passing through unknown fields
     */
    public static final String CFG_PASSTHROUGH_UNKNOWN_FIELDS = "passThroughUnknownFields";
    public static final String CFG_PASSTHROUGH_ALLOWED_FIELDS = "passThroughAllowedFields";
    public static final String UNKNOWN_FIELD_NAME_PREFIX = "UnknownField_";

    /**
     * Whether config entry is editable in Configurator
     */
    public static final String CFG_EDITABLE_IN_CONFIGURATOR = "editableInConfigurator";
    public static final boolean DFLT_EDITABLE_IN_CONFIGURATOR = true;

    public static final String CFG_LIMIT_UNIDENTIFIED_CONNECTIONS = "limitUnidentifiedConnections";
    /**
     * As with UNLIMITED_SPEED, the value 0 disables the limit instead of allowing zero
     * connections.
     */
    public static final int UNIDENTIFIED_CONNECTIONS_UNLIMITED = 0;//zero means unlimited
    /**
     * The default is unlimited unidentified connections, counted per minute per the time-unit
     * default.
     */
    public static final int DFLT_LIMIT_UNIDENTIFIED_CONNECTIONS = UNIDENTIFIED_CONNECTIONS_UNLIMITED;

    public final static String CFG_LIMIT_UNIDENTIFIED_CONNECTIONS_TIME_UNIT = "limitUnidentifiedConnectionsTimeUnit";
    public final static String TIME_UNIT_SECOND = "sec";
    public final static String TIME_UNIT_MINUTE = "min";
    public final static String DFLT_LIMIT_UNIDENTIFIED_CONNECTIONS_TIME_UNIT = TIME_UNIT_MINUTE;

    /**
     * When engine manager's client should retrieve incoming messages in the local process
     */
    public final static String CFG_RETRIEVE_MSGS_IN_LOCAL_PROCESS = "retrieveMsgsInLocalProcess";
    public final static boolean DFLT_RETRIEVE_MSGS_IN_LOCAL_PROCESS = false;

    /**
     * When engine manager's client should retrieve incoming messages from proxy
     */
    public final static String CFG_RETRIEVE_MSGS_FROM_PROXY = "retrieveMsgsFromProxy";

    public final static String CFG_ENABLE_STATS = "enableStats";
    /**
     * This default is true, unlike the other property-backed flags. It is turned off only by
     * setting com.zalrizo.eltrader.engine.defaults.enableStats to a value other than "true".
     */
    public final static boolean DFLT_ENABLE_STATS = readBooleanProperty(DEFAULTS_PACKAGE_PREFIX + "enableStats", true);

    /**
     * When ResendRequest is received - and the order (cancel and) replace has just been sent out
     */
    public final static String CFG_RESEND_ORDER_AND_MODIFY = "resendOrderAndModify";
    /**
     * These defaults are false, except for DFLT_SEND_RESEND_REQUEST, which is true.
     */
    public static final boolean DFLT_RESEND_ORDER_AND_MODIFY = false;

    /**
     * When connection is established - send out resend request
     */
    public final static String CFG_SEND_RESEND_REQUEST = "sendResendRequest";
    public final static boolean DFLT_SEND_RESEND_REQUEST = true;

    /**
     * Cancel/replace with the latest ClOrdID in FIX 4.0
     */
    public final static String CFG_CANCEL_REPLACE_LATEST_CLORDID_FIX40 = "cancelReplaceLatestClOrdID40";
    public static final boolean DFLT_CANCEL_REPLACE_LATEST_CLORDID_FIX40 = false;

    public final static String CFG_ADD_DEBUG_INFO_TO_MESSAGES = "addDebugInfoToMessages";
    public static final boolean DFLT_ADD_DEBUG_INFO_TO_MESSAGES = false;

    /**
     * Fields excluded from chain query
     */
    public static final String CFG_FIELDS_TO_EXCLUDE_FROM_CHAIN_QUERY = "fieldsToExcludeFromChainQuery";

    /**
     * Encoded line separator for XML field comments
     */
    public static final String FIELD_COMMENT_XML_LINE_SEPARATOR = "&ls;";

    public static final String CFG_FIX_LOG_ENABLED = "fixLogEnabled";
    public static final boolean DFLT_FIX_LOG_ENABLED = false;

    public static final String CFG_RESET_ON_CONNECT = "resetOnConnect";
    public static final boolean DFLT_RESET_ON_CONNECT = false;

    public static final String CFG_ALLOW_MESSAGE_LOG_TABLES_SHARING = "allowMessageLogTablesSharing";

    /**
     * High-frequency fields
     */
    public static final String HIFREQ_ORD_TRN_ID_FIELD_NAME = "HFOrdTrnId";
    public static final String HIFREQ_ORDER_MANAGER_ID_FIELD_NAME = "OrderManagerID";
    public static final String HIFREQ_TGT_ID_FIELD_NAME = "TgtID";
    public static final int HIFREQ_CLEANING_MESSAGES_FLAG = -12345;
    public static final int HIFREQ_CLEANING_RANGES_FIELD_TAG = 17718;

    /**
     * Connection name delimiter in case of multiple replaced connection names
     */
    public static final String REPLACED_CONNECTION_NAME_DELIMITER = "::";

    /**
     * Custom indexed tags
     */
    public static final String CFG_INDEXED_NON_METADATA_TAGS_RESOURCE = "indexedNonMetaDataTagsResource";
    public static final String CFG_COMMON_INDEXED_NON_METADATA_TAGS = "commonIndexedNonMetaDataTags";
    public static final String CFG_REQUEST_INDEXED_NON_METADATA_TAGS = "requestIndexedNonMetaDataTags";
    public static final String CFG_REPORT_INDEXED_NON_METADATA_TAGS = "reportIndexedNonMetaDataTags";

    /**
     * Known indexed tags
     */
    public static final Collection<Integer> STANDARD_INDEXED_NON_METADATA_FIELDS = Collections
                    .unmodifiableCollection(Arrays.asList(new Integer[] { 16576, 16580, 16581, 16589, 16575,
                            16577, 16591, 16586, 16582 }));

    /**
     * Configuration tag for delayed delivery flag tag
     */
    public static final String CFG_DELAYED_DELIVERY_FLAG_TAG = "delayedDeliveryFlagTag";
    public static final int DFLT_DELAYED_DELIVERY_FLAG_TAG = 0;

    public static final String CFG_MAX_RESEND_REQUEST_MESSAGE_COUNT = "maxResendRequestMessageCount";
    /**
     * A count of 0 requests everything rather than nothing.
     */
    public static final int RESEND_REQUEST_MESSAGE_COUNT_ALL = 0; //means send request for all the events
    public static final int DFLT_MAX_RESEND_REQUEST_MESSAGE_COUNT = RESEND_REQUEST_MESSAGE_COUNT_ALL;

    /**
     * Stands for an empty table-name prefix where an empty string cannot be written. The spelling
     * must match exactly wherever it is compared.
     */
    public static final String EMPTY_TABLE_NAME_PREFIX_ALIAS = "<emtpy>";
}
