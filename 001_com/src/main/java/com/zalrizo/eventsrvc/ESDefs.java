/*
 * Holds the event service's shared constants: configuration key strings, their default values,
 * event type codes, reserved ids and topic naming tokens. Because the class is abstract and
 * extends GlobalDefs, it is never instantiated, and its members, including any inherited from
 * GlobalDefs, are read statically. ESDefaultTopicManager reads the topic timestamp key and uses
 * the topic id and temporary topic constants when it creates topics. Some keys share the same
 * string, so a lookup under either constant reaches the same entry.
 */
package com.zalrizo.eventsrvc;

import com.zalrizo.util.GlobalDefs;

public abstract class ESDefs extends GlobalDefs
{
    // runtime configurable parameters
    public static final String CFG_EVENT_SERVICE_DEBUG_EVENT_BROKER_NAME = "eventServiceDebugEventBrokerName";
    public static final String CFG_EVENT_SERVICE_DEBUG_LEVEL = "eventServiceDebugLevel";
    public static final String CFG_EVENT_SERVICE_FILTER_TOPIC_LIST = "eventServiceTopicList";
    public static final String CFG_EVENT_SERVICE_FILTER_TOPIC_PATTERN = "eventServiceTopicPattern";
    public static final String CFG_EVENT_SERVICE_IS_USING_SEQNUM = "eventServiceIsUsingSeqNum";
    /**
     * ESDefaultTopicManager reads this key with a default of true when config properties exist,
     * and uses true when they are null. When the key is false, new topics get a timestamp of 0
     * instead of System.currentTimeMillis().
     */
    public static final String CFG_EVENT_SERVICE_TOPIC_TIMESTAMP = "eventServiceTopicTimestamp";
    
    public static final String CFG_EVENT_BROKER_MANAGER_STATE = "EventBrokerManagerState";
    /**
     * This has the same string as CFG_EVENT_BROKER_MANAGER, and CFG_EVENT_BROKER_BOOTSTRAP equals
     * CFG_EVENT_BROKER, so each pair names a single key.
     */
    public static final String CFG_EVENT_BROKER_MANAGER_BOOTSTRAP = "EventBrokerManager";
    public static final String CFG_EVENT_BROKER_BOOTSTRAP = "EventBroker";
    public static final String CFG_EVENT_BROKER_CONFIG_LIST = "EventBrokerConfigList";
    public static final String CFG_CONCRETE_EVENT_BROKER_INSTANCE_MAP
            = "ConcreteEventBrokerInstanceMap";
    public static final String CFG_EVENT_BROKER_ADJACENCY_MAP = "EventBrokerAdjacencyMap";
    public static final String CFG_CONCRETE_EVENT_BROKER_INSTANCE_ENTRY
            = "ConcreteEventBrokerInstanceEntry";
    public static final String CFG_EVENT_BROKER_ADJACENCY_ENTRY_LIST = "AdjacencyEntryList";
    public static final String CFG_EVENT_BROKER_ADJACENCY_ENTRY = "AdjacencyEntry";
    public static final String CFG_EVENT_BROKER = "EventBroker";
    public static final String CFG_EVENT_BROKER_LIST = "EventBrokerList";

    public static final String CFG_OUTWARD_ADAPTER = "OutwardAdapter";
    public static final String CFG_ADAPTER_TEMPLATE = "AdapterTemplate";
    public static final String CFG_CONNECTOR_LIST = "ConnectorList";
    public static final String CFG_CONNECTOR = "Connector";
    public static final String CFG_CONNECTION = "Connection";
    public static final String CFG_POINT = "Point";
    public static final String CFG_EVENT_SERVICE = "EventService";
    public static final String CFG_EVENT_BROKER_MANAGER = "EventBrokerManager";
    public static final String CFG_EVENT_BROKER_MANAGER_COMPONENT
            = "EventBrokerManagerComponent";
    public static final String CFG_EVENT_BROKER_CONNECTION_LIST = "EventBrokerConnectionList";
    public static final String CFG_EVENT_BROKER_PROCESS_INFO = "EventBrokerProcessInfo";
    public static final String CFG_EVENT_BROKER_PROCESS_INFO_LIST = "EventBrokerProcessInfoList";
    public static final String CFG_MAPPINGS = "Mappings";
    public static final String CFG_TOPIC_NAME_LIST = "topicNameList";
    public static final String CFG_TOPIC_ID_LIST = "topicIdList";
    public static final String CFG_IMPL_LIST = "implList";
    public static final String CFG_TOPIC = "Topic";
    public static final String CFG_IMPL_PRECACHE = "ExternalizableDataImplPrecache";
    public static final String CFG_IMPL = "ExternalizableDataImpl";
    public static final String CFG_EVENT_BROKER_ID = "id";
    public static final String CFG_EVENT_BROKER_MULTI_BIN_MANAGER_IMPL_CLASS
            = "multiBinManagerImplClass";
    public static final String CFG_EVENT_BROKER_BIN_ASSIGNER_IMPL_CLASS = "binAssignerImplClass";
    public static final String CFG_EVENT_BROKER_BIN_FACTORY_IMPL_CLASS = "binFactoryImplClass";
    /**
     * The key text is "enableThreadPerAdjacentEventBroker", so configuration must use that exact
     * string; it is not derived from the constant's name.
     */
    public static final String CFG_EVENT_BROKER_ENABLE_PROXY_QUEUING = "enableThreadPerAdjacentEventBroker";
    public static final String CFG_EVENT_BROKER_IS_END_POINT = "isEndPoint";
    public static final String CFG_EVENT_BROKER_IS_TRANSIENT = "isTransient";
    public static final String CFG_EVENT_BROKER_IS_SINGLETON = "isSingleton";
    public static final String CFG_EVENT_BROKER_PROCESS_HANDLE = "processHandle";
    public static final String CFG_EVENT_BROKER_PROCESS_INIT_START_TIME = "processInitStartTime";
    public static final String CFG_EVENT_BROKER_EVENT_DISPATCH_TIMEOUT = "eventDispatchTimeout";
    public static final String CFG_EVENT_BROKER_OUTGOING_QUEUE_THRESHOLD
            = "outgoingQueueThreshold";
    public static final String CFG_EVENT_BROKER_DISPATCH_LAG_THRESHOLD
    		= "dispatchLagThreshold";
    public static final String CFG_EVENT_BROKER_DISPATCH_LAG_WARNING_THRESHOLD
	 			= "dispatchLagWarningThreshold";
    public static final String CFG_EVENT_BROKER_NON_INTRA_ROUTING_EB_GROUP = "nonIntraRoutingEBGroup";
    public static final String CFG_EVENT_BROKER_CREATE_MANGER_IF_NOT_PRESENT
            = "createManagerIfNotPresent";
    public static final String CFG_EVENT_BROKER_MANAGER_TIME_OF_INSTANTIATION
            = "mgrTimeOfInstantiation";
    public static final String CFG_EVENT_BROKER_MAX_WAIT_TO_EMPTY_QUEUES_ON_EXIT
            = "maxWaitToEmptyQueuesOnExit";
    public static final String CFG_CONNECTION_IS_CRITICAL = "isCritical";
    public static final String CFG_CONNECTION_HEARTBEAT_INTERVAL = "heartbeatInterval";
    public static final String CFG_CONNECTION_HANDLER = "connectionHandler";
    public static final String CFG_CONNECTION_ON_DISCONNECT_HANDLER = "onDisconnectHandler";
    public static final String CFG_CONNECTION_ON_CONNECT_HANDLER = "onConnectHandler";
    public static final String CFG_CONNECTION_INBOUND_EVENTS_ARE_FORWARDED_EXTERNALLY
        = "inboundEventsAreForwardedExternally";
    public static final String CFG_CONNECTION_OUTBOUND_EVENTS_ORIGINATED_EXTERNALLY_ARE_SENT
        = "outboundEventsOriginatedExternallyAreSent";
    public static final String CFG_CONNECTION_DO_NOT_ATTEMPT_RECONNECT = "doNotAttemptReconnect";
    public static final String CFG_CONNECTION_ALWAYS_INITIATE_RECONNECT = "alwaysInitiateReconnect";
    public static final String CFG_CONNECTION_HIGH_WATERMARK = "socketWriterQueueHighWatermark";
    public static final String CFG_CONNECTION_LOW_WATERMARK = "socketWriterQueueLowWatermark";
    public static final String CFG_CONNECTION_LOGGING_WATERMARK = "socketWriterQueueIsLoggingWatermark";
    public static final String CFG_CONNECTION_DISCONNECT_ON_WATERMARK = "disconnectOnDestQueueHighWatermark";
    public static final String CFG_EVENT_BROKER_STREAM_BUFFER_SIZE = "streamBufferSize";
    public static final String CFG_EVENT_BROKER_SERIALIZATION_BUFFER_SIZE
        = "serializationBufferSize";
    public static final String CFG_EVENT_BROKER_CONNECT_TO_ADJACENT_TIMEOUT
        = "connectToAdjacentTimeout";
    public static final String CFG_EVENT_BROKER_USE_HOST_NAME_FOR_CONNECTOR_ADDRESS
        = "useHostNameForConnectorAddress";
    public static final String CFG_EVENT_BROKER_TIME_ALLOWED_PER_CONNECTION_ATTEMPT
        = "timeAllowedPerConnectionAttempt";
    public static final String CFG_EVENT_BROKER_TIME_ALLOWED_TO_ESTABLISH_CONNECTION
        = "timeAllowedToEstablishConnection";

    public static final String CFG_INSTALLATION_IDENTIFIER = "installationIdentifier";
    public static final String CFG_EVENT_BROKER_NAME = "eventBrokerName";
    public static final String CFG_EVENT_BROKER_DEFAULT_MAP_SIZE = "defaultMapSize";
    public static final String CFG_EVENT_BROKER_DEFAULT_MAP_LOAD_FACTOR = "defaultMapLoadFactor";
    public static final String CFG_EVENT_BROKER_DEFAULT_INTERNAL_SUBSCRIBER_THRESHOLD
        = "defaultInternalSubscriberThreshold";
    public static final String CFG_EVENT_BROKER_DEFAULT_WORKLIST_SIZE = "defaultWorklistSize";
    public static final String CFG_EVENT_BROKER_IS_BLOCKING_ADVERTISEMENTS
            = "isBlockingAdvertisements";
    public static final String CFG_EVENT_BROKER_IS_SERVER_ONLY = "isServerOnly";
    /**
     * This key is package-private, unlike every other member here, so only code in
     * com.zalrizo.eventsrvc can name it.
     */
    static final String CFG_EVENT_BROKER_IS_CLIENT_ONLY = "isClientOnly";
    public static final String CFG_EVENT_BROKER_CURRENT_ID = "currentEventBrokerId";
    public static final String CFG_EVENT_BROKER_REUSABLE_ID_LIST = "reusableEventBrokerIdList";
    public static final String CFG_EVENT_BROKER_CONCRETE_INSTANCE_LIST
            = "concreteInstanceList";
    public static final String CFG_EVENT_BROKER_ADJACENCY_LIST = "adjacencyList";
    public static final String CFG_SUBSCRIPTION_TIMEOUT = "subscriptionTimeout";
    public static final String CFG_IS_RECONNECTING = "isReconnecting";
    public static final String CFG_RECONNECTION_DATA = "reconnectionData";

    public static final int CFG_DEFAULT_SUBSCRIPTION_TIMEOUT = 5;

    // event types
    public static final int EVENT_TYPE_UNKNOWN = 0;
    /**
     * Event type codes are distinct ints, and 0 is taken by EVENT_TYPE_UNKNOWN. Codes 7 to 9 are
     * not assigned among these, and EVENT_TYPE_EVENTBROKER_IS_READY takes 10.
     */
    public static final int EVENT_TYPE_ADVERTISE = 1;
    public static final int EVENT_TYPE_UNADVERTISE = 2;
    public static final int EVENT_TYPE_SUBSCRIBE = 3;
    public static final int EVENT_TYPE_UNSUBSCRIBE = 4;
    public static final int EVENT_TYPE_PUBLISH = 5;
    public static final int EVENT_TYPE_ADVANCED_PUBLISH = 6;

    public static final int EVENT_TYPE_EVENTBROKER_IS_READY = 10;

    /**
     * For each null or empty name, getTopicIds in ESDefaultTopicManager stores this -1, which lies
     * below INITIAL_TOPIC_ID, where that manager's next-id counter starts.
     */
    public static final int INVALID_TOPIC_ID 	= -1;
    /**
     * This is the starting value of the default topic manager's next-id counter. Its addTopic
     * raises the counter past the id of any topic the base class returns when that id is not
     * already below it.
     */
    public static final int INITIAL_TOPIC_ID 	= 0;
    /**
     * Broker, publisher and subscriber ids all treat 0 as invalid.
     * FIRST_VALID_NON_ADMIN_SUBSCRIBER_ID starts at 1, and the -1 values below sit outside that
     * range.
     */
    public static final int INVALID_EVENT_BROKER_ID = 0;
    public static final int INVALID_PUBLISHER_ID = 0;
    public static final int INVALID_SUBSCRIBER_ID = 0;
    /**
     * This -1, like ADMIN_TOPIC_SUBSCRIBER_ID, differs from the invalid 0, so it cannot be
     * confused with an unset id.
     */
    public static final int GATEWAY_EVENT_BROKER_ID = -1;
    public static final int FIRST_VALID_NON_ADMIN_SUBSCRIBER_ID = 1;
    /**
     * The default topic manager likewise reads a client id suffix of -1 on a temporary topic name
     * as a request for an ESAdminTopic.
     */
    public static final int ADMIN_TOPIC_SUBSCRIBER_ID = -1;

    /**
     * This token joins the parts of a topic name; TOPIC_DISCONNECT below is built with it and
     * reads "eventsrvc::disconnect".
     */
    public static final String TOPIC_DELIMITER = "::";
    public static final String TOPIC_WILD_STRING = "*";
    /**
     * This is an alias of TOPIC_WILD_STRING, so both equal "*".
     */
    public static final String TOPIC_WILDCARD = TOPIC_WILD_STRING;
    /**
     * createTopic treats any name that begins with this prefix as temporary, with no separator
     * required, and parses the text after the last '.' as a client id. For example, "TMP.7" gives
     * an ESTemporaryTopic, "TMP.-1" gives an ESAdminTopic, and "TMP" with no '.' gives a plain
     * ESTopic. A suffix that is not an integer makes Integer.parseInt throw NumberFormatException.
     */
    public static final String TEMPORARY_TOPIC = "TMP";

    /**
     * This id uses '.' separators, unlike topic names built with TOPIC_DELIMITER;
     * SYSTEMALERTID_EVENT_BROKER_DISCONNECTED follows the same form.
     */
    public static final String SYSTEM_ALERT_ID = "eventsrvc.critical.connection";

    // Default values for configurable parameters
    public static final String DFLT_EVENT_BROKER_BIN_ASSIGNER_IMPL_CLASS = null;
    public static final boolean DFLT_EVENT_BROKER_IS_END_POINT = true;
    public static final boolean DFLT_EVENT_BROKER_ENABLE_PROXY_QUEUING = true;
    public static final boolean  DFLT_EVENT_BROKER_IS_BLOCKING_ADVERTISEMENTS = false;
    public static final boolean DFLT_EVENT_BROKER_IS_SINGLETON = false;
    /**
     * This default equals EVENT_BROKER_QUEUE_THRESHOLD_NOT_APPLICABLE, so a broker left at the
     * default has a threshold that compares equal to the not-applicable marker.
     */
    public static final int DFLT_EVENT_BROKER_QUEUE_THRESHOLD = 0;

    public static final String DFLT_MANAGER_OUTWARD_ADAPTER_TYPE = "RMI";
    public static final String DFLT_CONNECTOR_TYPE = "SOCKETS";

    public static final int DFLT_EVENT_BROKER_MAX_WAIT_TO_EMPTY_QUEUES_ON_EXIT = 0;
    public static final int EVENT_BROKER_QUEUE_THRESHOLD_NOT_APPLICABLE = 0;

    /**
     * The handler defaults are null, like DFLT_EVENT_BROKER_BIN_ASSIGNER_IMPL_CLASS, so code that
     * reads these defaults must allow for an absent class name.
     */
    public static final String DFLT_CONNECTION_HANDLER = null;
    public static final String DFLT_CONNECTION_ON_DISCONNECT_HANDLER = null;
    public static final String DFLT_CONNECTION_ON_CONNECT_HANDLER = null;
    public static final boolean DFLT_CONNECTION_IS_CRITICAL = false;
    public static final boolean DFLT_CONNECTION_DO_NOT_RECONNECT = false;
    public static final boolean DFLT_CONNECTION_ALWAYS_INITIATE_RECONNECT = false;
    public static final int DFLT_CONNECTION_HEARTBEAT_INTERVAL = 0;
    public static final int DFLT_OUTGOING_QUEUE_THRESHOLD = 0;
    public static final int DFLT_DISPATCH_LAG_THRESHOLD = 0;
    public static final long DFLT_EVENT_DISPATCH_TIMEOUT = 0;
    public static final int DFLT_CONNECTION_HIGH_WATERMARK = 0;
    public static final int DFLT_CONNECTION_LOW_WATERMARK = 0;
    public static final boolean DFLT_CONNECTION_DISCONNECT_ON_WATERMARK = false;
    public static final boolean DFLT_CONNECTION_LOGGING_WATERMARK = true;
    /**
     * 10240 is 10 × 1024, and DEFAULT_STREAM_BUFFER_SIZE, 8192, is 8 × 1024.
     */
    public static final int DEFAULT_SERIALIZATION_BUFFER_SIZE = 10240;
    public static final int DEFAULT_STREAM_BUFFER_SIZE = 8192;
    public static final int DEFAULT_SO_TIMEOUT = 10000;
    public static final int DEFAULT_EVENT_BROKER_TIME_ALLOWED_TO_ESTABLISH_CONNECTION = 0;
    public static final int DEFAULT_EVENT_BROKER_TIME_ALLOWED_PER_CONNECTION_ATTEMPT = 0;
    public static final long DEFAULT_EVENT_BROKER_CONNECT_TO_ADJACENT_TIMEOUT = 0;
    public static final boolean DEFAULT_EVENT_BROKER_USE_HOST_NAME_FOR_CONNECTOR_ADDRESS = false;
    public static final String SYSTEMALERTID_EVENT_BROKER_DISCONNECTED
        = "eventsrvc.event.broker.disconnected";
    /**
     * This evaluates to "eventsrvc::disconnect".
     */
    public static final String TOPIC_DISCONNECT = "eventsrvc" + TOPIC_DELIMITER + "disconnect";
    /**
     * These are field size constants; LENGTH_FIELD_IS_NULL uses a negative marker, distinct from
     * any non-negative length.
     */
    public static final int FIELD_SIZE_HEADER_LENGTH = 4;
    public static final int FIELD_SIZE_BODY_LENGTH = 4;
    public static final int FIELD_SIZE_COMPRESSION_FLAG = 1;
    public static final int LENGTH_FIELD_IS_NULL = -1;
    /**
     * This has the same string as CFG_EVENT_SERVICE, "EventService".
     */
    public static final String RECOVERY_NAME = "EventService";

}
