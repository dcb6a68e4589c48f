package com.zalrizo.recorddata;

/**
 * Definitions of constants used by the Record Data component.
 *
 */
public class RDDefs {

    /** A data item in the configuration file defining the maximum amount of servers */
    public static final String CFG_MAX_AMOUNT_SERVERS = "maxAmountServers";

    /**
     * A data item in the configuration file defining list of "accessible" names.
     * When this option is enabled, subscription requests to only allowed records are not passed to providers, and events are not restricted.
     * If this option is not set (or its value is empty; default is empty) then subscription requests/events are not checked in RDF.
     */
    public static final String CFG_DIRECTORY_SERVER_NAMES = "directoryServerNames";
    
    /**
     * When this optional boolean data item is set to true, all updates (including updates to records constructed out of individual updates)
     * will be propagated as a whole record, instead of sending only changed fields with the updated fields list. Default is false.
     */
    public static final String CFG_PROPAGATE_WHOLE_RECORD = "propagateWholeRecord";

    /**
     * When this optional boolean data item is set to true, the record facility will create record 
     * distribution session that doesn't use separate dispatch thread for event publishing.
     * This may be useful in situations when the number of subscribers is small and they indicate
     * they are capable of handling all event notifications in a timely fasion.
     * Default is false.
     */
    public static final String CFG_CREATE_SESSION_WITHOUT_DISPATCH_THREAD = "createSessionWithoutDispatchThread";

    /**
     * When this optional boolean data item is set to true, the message serialization will be performed on the socket sender
     * thread, otherwise - on the caller (producer) thread.By default it is set to false, so serialization is done on
     * producer's thread.
     */
    public static final String CFG_SERIALIZE_ON_SOCKET_SENDER_THREAD = "serializeOnSocketSenderThread";

    /** A special value of the "Type" attribute of data item in a record, matching any type. */
    public static final int RDTYPE_ANY = -1;
    
    /** A value to use when creating a context for 'default' matching of the DD ID */
    public static final int CONTEXT_ID_DEFAULT = -1;
    
    /**
     * The name of the item in the CONFIG file section pertaining to a user's
     * entitlement, containing the reference (or the actual value) to the object
     * keeping data about user entitlements to the records
     */
    public static final String CFG_ENTITLEMENT_CHECKER = "EntitlementChecker";

    /**
     * The name of the item in the configuration file section pertaining to
     * EntitlementChecker containing the reference (or actual value) to the
     * database holding the records/user entitlement data relations
     */
    public static final String CFG_ENTITLEMENT_DATABASE = "EntitlementDatabase";

    /**
     * The name of the item in the configuration file section pertaining to the
     * entitlement checking node containing the reference (or actual value) to
     * the object implementing the logic for loading entitlement information/
     * Default entitlement loading implementation class is used if this data
     * item is not present in the configuration
     */
    public static final String CFG_ENTITLEMENT_LOADER = "EntitlementLoader";

    /**
     * The name of the data item in the configuration file pertaining to record
     * facility (or starting XML element of the record facility configuration)
     * containing information how should individual adapters be configured to work with
     * actual providers
     */
    public static final String CFG_RECORD_FACILITY = "RecordFacility";

    /**
     * The name of the item in the configuration file containing information
     * about the data providers (providers to different exchanges/information
     * domains) for the record facility
     */
    static final String CFG_RECORD_FACILITY_PROVIDER_LIST = "RecordFacilityProviderList";
    
    /**
     * Name of the configuration element describing a single provider inside the provider list.
     */
    static final String CFG_RECORD_FACILITY_PROVIDER = "RecordFacilityProvider";
    
    /**
     * Name of the configuration element holding a list of processes.
     */
    static final String CFG_PROCESS_LIST = "ProcessList";

    /**
     * Name of the XML attribute that carries an implementation class name.
     */
    public static final String CFG_CLASS_ATTR = "class";

    /** The name of the file to load providers information from */
    static final String CFG_PROVIDERS_RESOURCE = "providersResource";

    /**
     * When this optional boolean data item is set to false, it doesn't
     * constitute an error to not have information about a particular provider
     * available from the provider information resource
     */
    static final String CFG_IS_PROVIDER_CRITICAL = "isProviderCritical";

    /**
     * The name of the data item in the configuration file describing the
     * resource to be used to load the fields metadata
     */
    static final String CFG_FIELDS_METADATA_RESOURCE = "fieldsMetadataResource";

    /**
     * The name of the configuration subsection containing
     * different field metadata sections to use for different records
     */
    static final String CFG_FIELDS_METADATA = "FieldsMetadata";
    
    /**
     * When defined in any configuration section, it enables/prevents a component
     * from sending updates immediately.
     */
    public static final String CFG_DELAYED_UPDATING = "delayedUpdating";

    /**
     * A value overriding the interval in milliseconds for the performance monitoring message to appear in the log.
     * The value 0 means that performance statistics should be sent only at shutdown time, and never in between.
     * Default is 1 minute (60000 msec).
     */
    public static final String CFG_MONITOR_INTERVAL = "monitorInterval";

    /**
     * A boolean parameter making monitoring print more detailed messages
     */
    public static final String CFG_MONITOR_DETAILED = "monitorDetailed";

    /** When set to "true", indicates that an additional thread should be used for record updating */
    static final String CFG_SEPARATE_THREAD_FOR_UPDATING = "separateThreadForUpdating";

    /** When set to "true", indicates that implementation should try to optimize processing by updating 
     * multiple changed records per transaction*/
    static final String CFG_PROCESS_UPDATES_IN_BATCHES = "processUpdatesInBatches";
    
    /** EventService proxy name template */ 
    static final String CFG_ES_PROXY_NAME_TEMPLATE = "esQueueToMonitor";

    /**
     * An Event Service size threshold defining whether an update will be
     * delayed/discarded
     */
    static final String CFG_ES_QUEUE_SIZE_THRESHOLD = "esQueueSizeThreshold";
    
    /** Delay to use when publishing events via Event Service */
    static final String CFG_DELAY_BEFORE_SENDING = "esPublishingDelay";

    /** When set to "true", enables time stamping of updates for diagnostics purposes */
    static final String CFG_TIME_DIAGNOSTICS_ENABLED = "timeDiagnostics";
    
 /** The name of the attribute indicating whether 
     * original record object should be copied before passing to subscribers */
    static final String CFG_COPY_RECORED_BEFORE_SEND = "copyRecordBeforeSending";
    
    /** The name of data items in configuration containing names of implementation classes of various interfaces */
    static final String CFG_FACILITY_IMPLEMENTATION_CLASS = "implementationClass";

    /** 
     * The name of data items in configuration files that loders should use to update subscriptions only(trigger update to subscribers ) if any of the listed fields have been updated
     * If this config is not specified, then all fields that have been updated will trigger the update to subscribers
     * If this config is specified then only the fields listed will be checked to see if they had an update to trigger the update to subscribers
     */
    static final String CFG_FACILITY_UPDATING_FIELDS = "fieldsToTriggerUpdatesToSubscribers";
    
    /** 
     * The name of data items in configuration files that loders should use to NOT update subscriptions ( trigger update to subscribers ) if any of the listed fields have been updated
     * If this config is not specified then all fields that have been updated will trigger the update to subscribers
     * If this config is specified then only the fields listed will be checked NOT to cause an update to trigger update to subscribers
     */
    static final String CFG_FACILITY_NON_UPDATING_FIELDS = "fieldsNotToTriggerUpdatesToSubscribers";

    /**
     * Name of the data item giving the implementation class for the proxy.
     */
    static final String CFG_PROXY_IMPLEMENTATION_CLASS = "proxyImplementationClass";
    
    /** HANDLER FOR NON-ENTITLED NAMES **/
    static final String CFG_NONENTITLED_NAMES_HANDLER_CLASS = "nonEntitledNamesHandlerClass";
    /**
     * Name of the data item giving the configuration passed to the non-entitled names handler.
     */
    static final String CFG_NONENTITLED_NAMES_HANDLER_CONFIG = "nonEntitledNamesHandlerConfig";
    
    /**
     * Name of the data item giving the record implementation class;
     * DEFAULT_RECORD_IMPLEMENTATION_CLASS holds the default class name.
     */
    static final String CFG_RECORD_IMPLEMENTATION_CLASS = "recordImplementationClass";
    
    /**
     * Name of the data item giving the record censor class.
     */
    static final String CFG_RECORD_CENSOR_CLASS = "recordCensorClass";
    
    /** Record postprocessor and configuration */
    static final String CFG_POSTPROCESSOR_IMPLEMENTATION_CLASS = "postprocessorImplementationClass";
    /**
     * Name of the data item giving the subscription filter class.
     */
    static final String CFG_SUBSCRIPTION_FILTER_CLASS = "subscriptionFilterClass";
    /**
     * Name of the data item giving the resource that holds the postprocessor configuration.
     */
    static final String CFG_POSTPROCESSOR_CONFIG_RESOURCE = "postprocessorConfig";
    
    /** Topic name assigner configuration */
    static final String CFG_TOPIC_NAME_ASSIGNER_IMPLEMENTATION_CLASS = "topicNameAssignerImplementationClass";

    /** Provider assigner configuration */
    static final String CFG_PROVIDER_ASSIGNER_IMPLEMENTATION_CLASS = "providerAssignerImplementationClass";

    /** Provider assigner configuration */
    static final String CFG_PROVIDER_ASSIGNER_CONFIG = "providerAssignerConfig";
    
    /** Default Fields Metadata name definition, to be used when no other names used */
    static final String CFG_DEFAULT_FIELDS_METADATA_NAME = "defaultFieldsMetaDataName";

    /** Default Context name definition, to be used when no other names used */
    static final String CFG_DEFAULT_CONTEXT_NAME = "defaultContextName";
    
    /** List of IRDContext implementation class and configuration  */
    static final String CFG_CONTEXT = "Context";
    /**
     * Name of the data item giving the class that assigns contexts to names.
     */
    static final String CFG_CONTEXT_ASSIGNER_CLASS_NAME = "contextAssignerClassName";

    /**
     * A complete name of the service, description of which is specified in this configuration element
     * Note: this data item instructs to include the adapter into the list of listeners to record data messages,
     * making the information available from such adapter in the same MDA as any other
     * adapters included into the listener list (See the MDA configuration)
     */
    static final String CFG_ADJACENT_RECORD_FACILITY = "AdjacentRecordFacility";
    
    /** Record updates coalescing parameters */
    static final String CFG_COALESCE_RECORDS = "coalesceRecords";
    /**
     * Threshold at which coalescing of record updates begins.
     */
    static final String CFG_COALESCE_START_THRESHOLD = "coalesceStartThreshold";
    /**
     * Delay applied to coalesced record updates.
     */
    static final String CFG_COALESCE_UPDATE_DELAY = "coalesceUpdateDelay";
    
    /** Topic name suffix */
    static final String CFG_TOPIC_NAME_SUFFIX = "topicNameSuffix";

    /** Name of record facility */
    static final String CFG_RECORD_FACILITY_NAME = "recordFacilityName";

    /** The default record data update expiration interval (in seconds) */
    static final long DEFAULT_SUBSCRIPTION_INTERVAL = 300;

    /** The default value of the providerIsCritical flag */
    static final boolean DEFAULT_IS_PROVIDER_CRITICAL = true;
    
    /** The default record facility adapter name */
    static final String DEFAULT_ADAPTER_NAME = "RecordFacility";

    /** The default record implementation class name */
    static final String DEFAULT_RECORD_IMPLEMENTATION_CLASS = RDRecord.class.getName();

    /** The default topic name assigner class name */
    static final String DEFAULT_TOPIC_NAME_ASSIGNER_IMPLEMENTATION_CLASS = DefaultTopicNameAssigner.class.getName();
    
    /** The name of the definition pertaining to a resource for storing the IOR of the permanent cache record facility */
    public static final String CFG_PROVIDERS_CACHERESOURCEFILE = "cacheResourceFile";

    /** The interval the cache rec.facility reports its reference to the resource file */
    static final String CFG_PROVIDERS_CACHERESOURCEINTERVAL = "cacheResourceInterval";

    /** A sign that a context was not determined for a particular name/record */
    static final int CONTEXT_INDEX_UNDEFINED = -1;
    
    /** All names of applicable middleware "stubs" will use this prefix */
    public static final String MIDDLEWAREADAPTER_NAME_PREFIX = "RecordDataFacility.";
    
    /** All components belonging to the MDA project will have this string at the front of their names */
    public static final String COMPONENT_PREFIX = "RDF.";


    //----------------------------- configuration keys for replay
    public static final String CFG_IS_REPLAY_MODE = "replayMode";
    /**
     * Name of the configuration section that holds the replay settings below.
     */
    public static final String CFG_REPLAY_CONFIGURATION_SECTION = "ReplayConfiguration";
    /**
     * The remaining replay keys control record logging, playback speed and timing, and which
     * fields and records are logged or replayed.
     */
    public static final String CFG_LOG_RECORDS = "logRecords";
    public static final String CFG_RECORDS_LOG_FILE_NAME = "recordsLogFileName";
    public static final String CFG_ACCELERATION_RATIO = "accelerationRatio";
    public static final String CFG_PLAYBACK_INTERVAL = "playbackInterval";
    public static final String CFG_MIN_ALLOWED_SLEEP_INTERVAL = "minAllowedSleepInterval";
    public static final String CFG_HEADER_LOG_FIELDS = "headerLogFields";
    public static final String CFG_FIELDS_TO_LOG = "fieldsToLog";
    public static final String CFG_RECORDS_TO_LOG = "recordsToLog";
    public static final String CFG_RECORDS_TO_REPLAY = "recordsToReplay";
    public static final String CFG_TIMESTAMP_FORMAT = "timestampFormat";
    /**
     * When set, replay runs in incremental mode.
     */
    public static final String CFG_INCREMENTAL_REPLAY_MODE = "incrementalReplay";
    
    /**
     * Interval for cleaning up subscriptions.
     */
    public static final String CFG_SUBSCRIPTION_CLEANUP_INTERVAL = "subscriptionCleanupInterval";
    //----------------------------- configuration keys for multi-provider mode
    public static final String CFG_RECORD_FACILITY_PROVIDER_NAME = "name";
    /**
     * Name of the attribute holding the alias a provider is displayed under.
     */
    public static final String CFG_RECORD_FACILITY_PROVIDER_ALIAS = "displayAlias";
    /** When enabled, an additional parent record data item is created for every child indicating the relationship between them */
    public static final String CFG_AUTO_POPULATE_PARENT_RECORDS = "autoPopulateParentRecords";
    
    /**
     * Key spelled "CHIILD" in the constant name; the configuration text itself reads
     * "sendChildRecords".
     */
    public static final String CFG_SEND_CHIILD_RECORDS = "sendChildRecords";
    /**
     * When set, subscriptions to providers are kept.
     */
    public static final String CFG_STAY_SUBSCRIBED = "staySubscribed";
    /**
     * Key overriding DEFAULT_SUBSCRIP_REQ_EXPIRATION_SEC.
     */
    public static final String CFG_SUBSCRIP_REQ_EXPIRATION_SEC = "subscriptionRequestExpiration";
    /** Number of seconds past which the local subscription request becomes too late to send to the provider */
    public static final int DEFAULT_SUBSCRIP_REQ_EXPIRATION_SEC = 30;


    /** Enable check name accessibility for subscription and events from providers,
     * true:  check name accessibility for subscription and events from providers
     * false: do not check name accessibility for subscription and events from providers
     */
    public static final String CFG_CHECK_NAME_ACCCESSIBILITY = "checkNameAccessibility";
    
    /** 
     * True: re-subscribe to providers upon provider reconnect;
     * False: do not re-subscribe to providers upon provider reconnect
     */ 
    public static final String CFG_RESUBSCRIBE_ON_RECONNECT = "resubscribeOnReconnect";

    /**
     * When set, events are dispatched on a single thread.
     */
    public static final String CFG_SINGLE_THREAD_DISPATCHING = "singleThreadDispatching";
    
    /**
     * Switches entitlement checking on or off.
     */
    public static final String CFG_ENABLE_ENTITLEMENT_CHECKS = "enableEntitlementChecks";

    /**
     * Selects the mode the facility runs in.
     */
    public static final String CFG_FACILITY_MODE = "facilityMode";
    
    /** 
     * The maximum number of names to add as part of a single subscription requests to the downstream provider. 
     */
    public static final String CFG_MAX_NAMES_COUNT = "maxNameCount";
    
    /**
     * The default of Integer.MAX_VALUE puts no practical limit on the number of names per request.
     */
    public static final int DEFAULT_MAX_NAMES_COUNT = Integer.MAX_VALUE;

    /**
     * Name of the data item giving a custom IRDRecordCleaner class; RDDummyRecordCleaner is one
     * implementation that does nothing.
     */
    static final String CFG_CUSTOM_RECORD_CLEANER_CLASS = "customRecordCleanerClass";
    
    
	/**
	 * Configuration parameters defining subscription preservation timeout in case
	 * if the connection to the upstream source goes down. Values less than zero say
	 * that preservation timeout should not be applied; in this mode all subscriptions
	 * on all records are cleaned immediately.
	 */
	public static final String CFG_SUBSCRIPTION_PRESERVATION_TIMEOUT_SEC = "subscriptionPreservationTimeoutSec";
	
    /** The minimal subscription preservation timeout (in seconds) */
    public static final long MINIMAL_SUBSCRIPTION_PRESERVATION_TIMEOUT_SEC = 5;
    
	 /** The default subscription preservation timeout (in seconds); negative means no preservation */
    public static final long DEFAULT_SUBSCRIPTION_PRESERVATION_TIMEOUT_SEC = -1;	

    /** To log the userNames sent wth every subscription
     * true = log
     * false = don't log
     */
    public static final String GLOBAL_VARIABLE_LOG_USER_NAME_FOR_RDF_SUBSCRIPTION = "logUserNameForRDFSubscription";
    /** 
     * List of user names to be used by RDF for sending with every subscription sent. 
     * Value list of preferably 2 user names separate by <;>. 
     * Reason being for every RDF subscription it will alternate the user name sent from this list.
     * If single user name is given that will be used by all subscriptions by RDF.
     */ 
    public static final String RDF_PROPERTY_USER_NAME_FOR_RDF_SUBSCRIPTIONS = "userNameForRDFSubscriptions";
    /**
     * Config parameter for complete RDF name with a list of Providers that need the user name sent before every subscribe.
     * ie:
     * instance_1_listOf_RDFs_toSendUserNameBeforeSubscriptionsTo = <name1;name2;name3;...name{i}....>
     */
    public static final String CFG_LIST_OF_RDFS_TO_SEND_USER_NAME_BEFORE_SUBSCRIPTIONS = "listOf_RDFs_toSendUserNameBeforeSubscriptionsTo";

    /**
     * Config parameter to enable the printing of stack trace when RDF sends subscription request to upstream provider.
     * ie:
     * &lt;rdfName&gt;.dumpStackOnSubscription=true
     */
    public static final String CFG_DUMP_STACK_ON_SUBSCRIPTION = ".dumpStackOnSubscription";
}
