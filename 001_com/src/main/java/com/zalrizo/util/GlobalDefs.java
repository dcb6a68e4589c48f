/*
 * Holds the application's configuration key strings, default values and sentinel numbers as public
 * static final fields, so other code can name a setting through one shared constant. The keys fall
 * into families: capitalized group names, often paired as a list name and an item name; lowercase
 * setting keys; socket settings with their defaults and sentinels; adapter kind names; and PI_
 * keys. The class is abstract, so it cannot be instantiated directly, and it declares no methods
 * or mutable state. Nearly every field is a compile-time constant, which the Java compiler copies
 * into each class that reads it, so changing a value means rebuilding those classes as well. EOL
 * is the one value computed at class initialization.
 */
package com.zalrizo.util;

/**
 * Configuration keys, default values and other application-wide constants.
 */
public abstract class GlobalDefs {

    /**
     * Capitalized values begin here, and several of them come in list and item pairs, such as
     * DatabaseList with Database or InwardAdapterList with InwardAdapter. Keep both halves of a
     * pair in step when renaming.
     */
    public static final String CFG_DEFAULTS = "Defaults";
    public static final String CFG_DATABASE_LIST = "DatabaseList";
    public static final String CFG_DATABASE = "Database";
    public static final String CFG_DIRECTORY = "Directory";
    public static final String CFG_SERVER = "Server";
    public static final String CFG_INWARD_ADAPTER_LIST = "InwardAdapterList";
    public static final String CFG_INWARD_ADAPTER = "InwardAdapter";
    public static final String CFG_OUTWARD_ADAPTER_LIST = "OutwardAdapterList";
    public static final String CFG_OUTWARD_ADAPTER = "OutwardAdapter";
    public static final String CFG_OUTPUT_LOG_FACILITY_LIST = "OutputLogFacilityList";
    public static final String CFG_OUTPUT_LOG_FACILITY = "OutputLogFacility";
    /**
     * Unlike its neighbours, this key text is all capitals with an underscore, and a lookup must
     * use exactly LOGS_DIR.
     */
    public static final String CFG_LOGS_DIR = "LOGS_DIR";
    public static final String CFG_GLOBAL_SYSTEM = "GlobalSystem";
    public static final String CFG_ALIAS_CATEGORY_LIST = "AliasCategoryList";
    public static final String CFG_ALIAS_CATEGORY = "AliasCategory";
    /**
     * The value "Alias" differs from CFG_ALIAS ("alias") only in letter case, so a case-sensitive
     * lookup treats the two as separate keys.
     */
    public static final String CFG_ALIAS_TAG = "Alias";
    public static final String CFG_THREAD_POOL = "ThreadPool";
    public static final String CFG_DIAGNOSTICS_CENTER = "DiagnosticsCenter";
    public static final String CFG_VIEW_SYSTEM = "ViewSystem";
    /**
     * Lowercase camel-case setting keys begin here, while the capitalized names above them hold
     * the group names.
     */
    public static final String CFG_VERSION = "version";
    /**
     * CFG_THREAD_POOL_NAME holds the same string "name", so both constants select the same entry
     * wherever they are looked up.
     */
    public static final String CFG_NAME = "name";
    public static final String CFG_VALUE = "value";
    public static final String CFG_TYPE = "type";
    public static final String CFG_KIND = "kind";
    public static final String CFG_MODE = "mode";
    public static final String CFG_REFERENCE = "reference";
    public static final String CFG_GLOBAL_NAME_SPACE = "globalNameSpace";
    public static final String CFG_DEPLOYMENT_ID = "deploymentId";
    public static final String CFG_LICENSE_KEY = "licenseKey";
    public static final String CFG_LICENSE_KEY_RESOURCE = "licenseKeyResource";
    public static final String CFG_DEBUG_LEVEL = "debugLevel";
    public static final String CFG_DEBUG_OUTPUT_FILE = "debugOutputFile";
    public static final String CFG_DRIVER = "driver";
    public static final String CFG_URL = "url";
    public static final String CFG_MIRROR_URL_LIST = "mirrorUrlList";
    public static final String CFG_MIRROR_URL = "mirrorUrl";
    public static final String CFG_USER = "user";
    public static final String CFG_PASSWORD = "password";
    public static final String CFG_IMPLEMENTATION_CLASS = "implementationClass";
    public static final String CFG_IMPLEMENTATION = "implementation";
    public static final String CFG_ALIAS = "alias";
    public static final String CFG_DATABASE_ALIAS = "databaseAlias";
    public static final String CFG_BOOTSTRAP = "Bootstrap";
    public static final String CFG_BOOTSTRAP_DATA_FILE = "bootstrapDataFile";
    public static final String CFG_BOOTSTRAP_RESOURCE = "bootstrapResource";
    /**
     * CFG_CONFIG_DATA_FILE holds this same "configDataResource" text, so either constant reaches
     * the same setting.
     */
    public static final String CFG_CONFIG_DATA_RESOURCE = "configDataResource";
    /**
     * The key text is "propertiesResource", in the plural, and lookups match on that exact
     * spelling rather than on the constant's name.
     */
    public static final String CFG_PROPERTY_RESOURCE = "propertiesResource";
    public static final String CFG_DOMAIN = "domain";
    public static final String CFG_SUBDOMAIN = "subdomain";
    public static final String CFG_FILTER = "filter";
    public static final String CFG_HOST = "host";
    public static final String CFG_CLIENT_LIST = "ClientList";
    public static final String CFG_IP_ADDR = "ipAddress";
    public static final String CFG_CLIENT = "Client";
    public static final String CFG_PORT = "port";
    public static final String CFG_BACKUP = "backup";
    public static final String CFG_SYSTEM_PROPERTIES_RESOURCE =
        "systemPropertiesResource";
    public static final String CFG_ADDITIONAL_SYSTEM_PROPERTIES_FOLDER =
        "additionalSystemPropertiesFolder";
    public static final String CFG_COMMON_PROCESSES_PROPERTIES_RESOURCE =
        "commonProcessesPropertiesResource";
    public static final String CFG_PROCESS_OPERATOR = "ProcessOperator";
    public static final String CFG_PROCESS_INFO_POSTING_INTERVAL =
        "processInfoPostingInterval";
    public static final String CFG_PROCESS_TYPE = "processType";
    public static final String CFG_PROCESS_NAME = "processName";
    /**
     * The key text reads "processNumericId", with its words in a different order from the constant
     * name, and only that string matches.
     */
    public static final String CFG_NUMERIC_PROCESS_ID = "processNumericId";    
    /**
     * Shares the "RPT." prefix with CFG_REPORT_HOST_NAME, so the dot is part of the key and must
     * be kept.
     */
    public static final String CFG_REPORT_PROCESS_NAME = "RPT.processName";

    public static final String CFG_PROCESS_ID = "processId";
    public static final String CFG_COMPONENT_TYPE = "componentType";
    public static final String CFG_OUTPUT_LOG_FACILITY_NAME = "logFacilityName";
    public static final String CFG_OBJECTS_HOME = "objectsHome";
    public static final String CFG_CLEAN_OBJECTS_HOME_ON_START = "cleanObjectsHomeOnStart";
    public static final String CFG_ALIAS_RESOURCE = "aliasResource";
    public static final String CFG_DIRECTORY_SERVICE_URL = "directoryServiceUrl";
    public static final String CFG_DIRECTORY_ROOT = "directoryRoot";
    public static final String CFG_DIRECTORY_USRHOME_BASE = "directoryUserHomeBase";

    /**
     * Same text as CFG_NAME, so a thread pool's name and a general name read the same entry.
     */
    public static final String CFG_THREAD_POOL_NAME = "name";
    public static final String CFG_THREAD_POOL_INIT_THREADS = "initThreads";
    public static final String CFG_THREAD_POOL_MIN_THREADS = "minThreads";
    public static final String CFG_THREAD_POOL_MAX_THREADS = "maxThreads";
    /**
     * The key text is "maxIdleTime", and a lookup matches on that string, not on the constant's
     * name.
     */
    public static final String CFG_THREAD_POOL_MAX_IDLE_THREADS = "maxIdleTime";

    public static final String CFG_ENABLE_ADVANCED_FUNCTIONALITY = "enableAdvancedFunctionality";
    public static final String CFG_INFOREACH_HOME = "inforeachHome";
    public static final String CFG_PGP_PROGRAM_PATH = "pgpProgramPath";
    public static final String CFG_SPEC_VERSION = "specVersion";
    public static final String CFG_IMPL_VERSION = "implVersion";
    public static final String CFG_SECURITY_HOME = "securityHome";

    public static final String CFG_OPTIMIZE_FOR_SPEED = "optimizeForSpeed";
    public static final String CFG_HANDLE_SPECIAL_DATE_VALUES = "handleSpecialDateValues";
    public static final String CFG_LOG_EVENT_QUEUE_STATISTICS = "logEventQueueStatistics";

    public static final String CFG_TOPIC_REPOSITORY_RESOURCE = "topicRepositoryResource";

    /**
     * This key is entirely lowercase ("servicenumber"), unlike the camel-case keys around it, so a
     * lookup must match it exactly.
     */
    public static final String CFG_SERVICE_NUMBER = "servicenumber";
    public static final String CFG_EVENT_QUEUE_DEBUG_PARAMS = "eventQueueDebugParams";
    public static final String CFG_PROCESS_INFO_HOME =  "processInfoHome";

    public static final String CFG_WAIT_FOR_OTHER_COMPONENTS =  "waitForOtherComponents";

    public static final String CFG_KEEP_JVM_RUNNING_AFTER_SHUTDOWN = "keepJVMRunningAfterShutdown";

    public static final String CFG_METADATA_LOADERS_RESOURCE = "metadataLoadersResource";
    public static final String CFG_METADATAS_RESOURCE = "metadatasResource";


    public static final String CFG_REPORT_HOST_NAME = "RPT.hostProcessName";
    public static final String CFG_PRINT_SYSTEM_PROPERTIES =  "printSystemProperties";
    public static final String CFG_FULL_PROCESS_NAME = "fullProcessName";
    public static final String CFG_SOCKET_CONNECT_TIMEOUT_MILLIS = "socketConnectTimeoutMillis";


    /**
     * Pairs an alias category with the alias name in CFG_SEVERE_ERROR_TOPIC_ALIAS_NAME, whose text
     * contains spaces that form part of the key.
     */
    public static final String CFG_SEVERE_ERROR_TOPIC_ALIAS_CATEGORY  = "SevereSystemErrorTopics";
    public static final String CFG_SEVERE_ERROR_TOPIC_ALIAS_NAME = "Severe System Errors";

    public static final String CFG_DEFAULT_DECIMAL_DIGITS_FOR_DOUBLE_VALUES = "defaultDecimalDigitsForDoubleValues";
    public static final String CFG_THREAD_DUMPS_AT_FORCED_SHUTDOWN = "threadDumpsAtForcedShutdown";
    public static final String CFG_THREAD_DUMPS_AT_FORCED_SHUTDOWN_INTERVAL_IN_SEC = "threadDumpsAtForcedShutdownIntervalInSec";
    /**
     * Default paired with the threadDumpsAtForcedShutdownIntervalInSec key declared just above it.
     */
    public static final int DFLT_THREAD_DUMPS_AT_FORCED_SHUTDOWN_INTERVAL_IN_SEC = 3;


    public static final String CFG_APP_ADMIN = "AppAdmin";
    public static final String CFG_PING_TERMINATION_INTERVAL = "pingTerminationInterval";
    public static final String CFG_USEAPPADMIN = "useAppAdmin";
    public static final String CFG_USESECURITY = "useSecurity";
    public static final String CFG_USE_WINDOWS_AUTHENTICATION = "useWindowsAuthentication";
    public static final String CFG_APPADMIN_EVENT_BROKER_NAME = "appAdminEventBrokerName";

    public static final String CFG_DEFAULT_OBJECT_MIDDLEWARE = "defaultObjectMiddleware";
    public static final String CFG_OBJECT_MIDDLEWARE_LIST = "ObjectMiddlewareList";
    public static final String CFG_OBJECT_MIDDLEWARE = "ObjectMiddleware";

    public static final String CFG_START_COMPRESSING_THRESSHOLD = "startCompressingThreshold";

    public static final String CFG_MAIL_CLIENT = "MailClient";
    public static final String CFG_MAIL_CLIENT_RMI_NAME = "mailClientRMIName";
    public static final String CFG_MAIL_EXPORT_SERVICE = "exportMailService";
    public static final String CFG_MAIL_DUPLICATES_CHECK_INTERVAL = "duplicatesCheckInterval";
    public static final String CFG_SMTP_HOST = "smtpHost";
    public static final String CFG_SMTP_PORT = "smtpPort";
    public static final String CFG_SMTP_LOGIN = "smtpLogin";
    public static final String CFG_SMTP_PASSWORD = "smtpPassword";
    /**
     * These _OLD keys spell "smpt" rather than "smtp", so they are strings distinct from smtpLogin
     * and smtpPassword and match different entries.
     */
    public static final String CFG_SMTP_LOGIN_OLD = "smptLogin";
    public static final String CFG_SMTP_PASSWORD_OLD = "smptPassword";
    public static final String CFG_USE_MAIL_SENDING_QUEUE = "useMailSendingQueue";
    /**
     * Default paired with the useMailSendingQueue key declared just above it.
     */
    public static final boolean DFLT_USE_MAIL_SENDING_QUEUE = true;

    /**
     * Holds the same "configDataResource" text as CFG_CONFIG_DATA_RESOURCE, so the two constants
     * are interchangeable.
     */
    public static final String CFG_CONFIG_DATA_FILE =
        "configDataResource";

    /**GlobalRegistry persistence*/
    public final static String CFG_GLOBAL_REGISTRY_RESOURCE = "globalRegistryResource";
    /**GlobalRegistry save delay*/
    public final static String CFG_GLOBAL_REGISTRY_SAVE_DELAY = "globalRegistrySaveDelay";

    public final static String CFG_NUMBER_OF_DEDICATED_DB_CONNECTION = "numberOfDedicatedConnections";
    public final static String CFG_NUMBER_OF_NON_DEDICATED_DB_CONNECTION = "numberOfNonDedicatedConnections";

    /**
     * Defaults for the two connection-count keys above: zero dedicated connections and one
     * non-dedicated connection.
     */
    public static final int DFLT_NUMBER_OF_DEDICATED_DB_CONNECTION = 0;
    public static final int DFLT_NUMBER_OF_NON_DEDICATED_DB_CONNECTION = 1;

    /**
     * These logging keys lack the CFG_ prefix but are key strings all the same, and the force
     * key's text is the shorter "forceOutputDestinations".
     */
    public static final String DISABLE_LOG_FACILITY_OUTPUT_DESTINATIONS = "disableLogFacilityOutputDestinations";
    public static final String DISABLE_CONSOLE_OUTPUT = "disableConsoleOutput";
    public static final String FORCE_LOG_FACILITY_OUTPUT_DESTINATIONS =
        "forceOutputDestinations";

    public static final String SUPPRESS_LOGGING_AT_SHUTDOWN = "suppressLoggingAtShutdown";
    public static final String DISABLE_LOG_FILE_TIMEADJUSTMENT = "disableLogFileTimeAdjustment";

    // Tags related to Initial reference providers
    public static final String CFG_INIT_REF_PROVIDER_LIST = "InitRefProviderList";
    public static final String CFG_INIT_REF_PROVIDER = "InitRefProvider";
    public static final String CFG_INIT_REF_PROVIDER_HOST = "initRefProviderHost";
    public static final String CFG_INIT_REF_PROVIDER_PORT = "initRefProviderPort";

    // Tags related to Sockets communication settings
    public static final String CFG_CLIENT_REMOTE_ADDRESS  = "clientRemoteAddress";
    public static final String CFG_CLIENT_REMOTE_PORT     = "clientRemotePort";

    public static final String CFG_CLIENT_LOCAL_ADDRESS  = "clientLocalAddress";
    public static final String CFG_CLIENT_LOCAL_PORT     = "clientLocalPort";

    public static final String CFG_SERVER_ADDRESS         = "serverAddress";
    public static final String CFG_SERVER_PORT            = "serverPort";
    /**
     * Key for the server backlog; its default, DFLT_CONNECTION_BACKLOG, is 50, the same value
     * java.net.ServerSocket uses when no backlog is given.
     */
    public static final String CFG_CONNECTION_BACKLOG     = "connectionBacklog";

    /**
     * Separate timeout keys for the client, server, accepted, connect and handshake cases, so each
     * can be set independently.
     */
    public static final String CFG_CLIENT_SO_TIMEOUT      = "clientSoTimeout";
    public static final String CFG_SERVER_SO_TIMEOUT      = "serverSoTimeout";
    public static final String CFG_ACCEPTED_SO_TIMEOUT    = "acceptedSoTimeout";
    public static final String CFG_CONNECT_TIMEOUT        = "connectTimeout";
    public static final String CFG_SO_TIMEOUT             = "soTimeout";
    public static final String CFG_HANDSHAKE_SO_TIMEOUT   = "handshakeSoTimeout";

    public static final String CFG_TCP_NO_DELAY           = "tcpNoDelay";
    public static final String CFG_SO_LINGER              = "soLinger";
    public static final String CFG_SEND_BUFFER_SIZE       = "sendBufferSize";
    public static final String CFG_RECEIVE_BUFFER_SIZE    = "receiveBufferSize";
    public static final String CFG_KEEP_ALIVE             = "keepAlive";

    public static final String CFG_SERVER_IS_BLOCKING     = "serverIsBlocking";
    public static final String CFG_CLIENT_IS_BLOCKING     = "clientIsBlocking";

    public static final String CFG_SOCKET_POOL_PORTS      = "socketPoolPorts";
    public static final String CFG_LOCAL_HOST             = "localHost";

    
    public static final String CFG_LOCAL_NETWORK_INTERFACE      = "localNetworkInterface";

    public static final String CFG_INIT_REF_OBTAINER_IMPL     = "initRefObtainerImpl";
    public static final String CFG_CONNECTION_HANDLER_IMPL    = "connectionHandlerImpl";


    public static final int NUMBER_OF_POSSIBLE_ADAPTERS = 6;
    /**
     * Canonical adapter kind strings. The INWARD_ and OUTWARD_ constants below are initialized
     * from them, so each pair compares equal, and as constant expressions they are the same
     * interned String.
     */
    public static final String ADAPTER_KIND_COM = "COM";
    public static final String ADAPTER_KIND_RMI = "RMI";
    public static final String ADAPTER_KIND_SOCKETS = "SOCKETS";
    public static final String ADAPTER_KIND_VOYAGER = "VOYAGER";
    public static final String ADAPTER_KIND_EVENT_SERVICE = "EVENTSERVICE";
    public static final String ADAPTER_KIND_SOCKET_GATEWAY = "SOCKET_GATEWAY";
    public static final String ADAPTER_KIND_JGROUPS = "JGROUPS";


    /**
     * The inward kinds are COM, RMI, SOCKETS, VOYAGER and EVENTSERVICE, with no inward constant
     * for SOCKET_GATEWAY, JGROUPS or INPROCESS.
     */
    public static final String INWARD_ADAPTER_KIND_COM =
        ADAPTER_KIND_COM;
    public static final String INWARD_ADAPTER_KIND_RMI =
        ADAPTER_KIND_RMI;
    public static final String INWARD_ADAPTER_KIND_SOCKETS =
        ADAPTER_KIND_SOCKETS;
    public static final String INWARD_ADAPTER_KIND_VOYAGER =
        ADAPTER_KIND_VOYAGER;
    public static final String INWARD_ADAPTER_KIND_EVENT_SERVICE =
        ADAPTER_KIND_EVENT_SERVICE;

    public static final String OUTWARD_ADAPTER_KIND_COM =
        ADAPTER_KIND_COM;
    public static final String OUTWARD_ADAPTER_KIND_RMI =
        ADAPTER_KIND_RMI;
    public static final String OUTWARD_ADAPTER_KIND_SOCKETS =
        ADAPTER_KIND_SOCKETS;
    public static final String OUTWARD_ADAPTER_KIND_VOYAGER =
        ADAPTER_KIND_VOYAGER;
    public static final String OUTWARD_ADAPTER_KIND_EVENT_SERVICE =
        ADAPTER_KIND_EVENT_SERVICE;
    /**
     * INPROCESS has an outward constant only, and it is written as its own literal rather than
     * taken from an ADAPTER_KIND_ value.
     */
    public static final String OUTWARD_ADAPTER_KIND_INPROCESS =
        "INPROCESS";

    /**
     * java.net.Socket buffer-size setters reject any size that is not positive with
     * IllegalArgumentException, so 0 can never be a real size and can serve as a marker.
     */
    public static final int INVALID_SOCKET_BUFFER_SIZE = 0;

    /**
     * Not-specified (-1) and infinite (0) are kept apart. java.net.Socket.setSoTimeout treats 0 as
     * waiting forever and throws IllegalArgumentException for a negative value, so -1 must be
     * filtered out before it reaches that call.
     */
    public static final int SO_TIMEOUT_NOT_SPECIFIED   = -1;
    public static final int DFLT_CONNECTION_BACKLOG = 50;
    /**
     * The not-specified value (-2) differs from SO_LINGER_DISABLE (-1), so an equality test
     * against each constant tells the two cases apart.
     */
    public static final int SO_LINGER_NOT_SPECIFIED    = -2;
    public static final int SO_TIMEOUT_INFINITE        = 0;
    public static final int SO_LINGER_DISABLE          = -1;
    /**
     * Binding a java.net socket to port 0 makes the operating system choose a free ephemeral port.
     */
    public static final int ANY_FREE_PORT              = 0;
    /**
     * Both the server and client blocking defaults are false, paired with the serverIsBlocking and
     * clientIsBlocking keys.
     */
    public static final boolean DFLT_SERVER_IS_BLOCKING = false;
    public static final boolean DFLT_CLIENT_IS_BLOCKING = false;

    /**
     * Defaults paired with the clientRemoteAddress and clientRemotePort keys, giving localhost and
     * 8000 when they are combined.
     */
    public static final String DFLT_CLIENT_REMOTE_ADDRESS = "localhost";
    public static final int    DFLT_CLIENT_REMOTE_PORT    = 8000;
    public static final int DFLT_SOCKET_CONNECT_TIMEOUT = 3000;
    public static final int DFLT_SOCKET_HANDSHAKE_TIMEOUT = 50000;


    public static final String DFLT_GLOBAL_NAME_SPACE = "";
    public static final String DFLT_DEPLOYMENT_ID      = "";
    public static final String DFLT_USER_ID = "default";
    public static final String DFLT_USER_PASSWORD = "default";

    // Bootstrap type identifiers
    public static final int FILE_SYSTEM = 1;
    /**
     * Bootstrap type identifiers, 1 and 2, are distinct ints, so code compares them by value.
     */
    public static final int DIRECTORY_SYSTEM = 2;

    /**
     * The PI_ group mixes int constants with string keys, so check a constant's type before using
     * it as a key.
     */
    public static final int PI_DEBUG_LEVEL = 0;
    public static final int PI_REPEAT_ATTEMPTS = 2;
    public static final String PI_DEFAULT_COMPANY_NAME = "company_name";
    public static final String PI_DEFAULT_PRODUCT_NAME = "product_name";
    public static final String PI_DEFAULT_PRODUCT_VERSION = "product_version";
    public static final String PI_PRESENTATION_FLAGS = "presentation_flags";
    public static final String PI_DEFAULT_HISTORY_DEPTH = "default_history_depth";
    public static final String PI_EVENT_LOG_FLAGS = "event_log_flags";
    public static final String PI_INITIALIZATION_STRING = "initialization_string";
    public static final String PI_BACKUP_SERVER_ADDRESS = "backup_server_address";
    /**
     * This key text contains a space where the other PI_ keys use underscores, and it matches only
     * with that space.
     */
    public static final String PI_RANDOM_SEED = "random seed";

    public static final String PI_DATA_PATH = "META-INF/sys_prop.dat";
    public static final String PI_HEADER_SIGNATURE = "InfoReach License Key 2.2";
    public static final int    PI_FATAL_ERROR      = 1313;
    public static final String PI_MAX_REPORT_LENGTH = "max_report_length";

    public static final String PI_ELTVIEW_SCALE = "ELTView_scale";
    public static final String PI_FREQUENCY_MODE = "frequency_mode";
    public static final String PI_FILEDB_PATH = "filedb_path";
    public static final String PI_ELT_ALIASES = "ELTView_aliases";

    public static final String PI_MAX_REPORT_SIZE = "max_report_size";

    /**
     * Appending RATIO_SUFFIX to one of these mask keys yields a longer key: BACKEND_MASK +
     * RATIO_SUFFIX gives "backend_mask_ratio".
     */
    public static final String BACKEND_MASK = "backend_mask";
    public static final String FRONTEND_MASK = "frontend_mask";
    public static final String RATIO_SUFFIX = "_ratio";

    public static final String CFG_EXECUTE_ON_STARTUP = "executeAtStartup";
    /**
     * A five-character prefix: removing its length from "file:a.xml" leaves "a.xml".
     */
    public static final String CFG_FILE_NAME_MARKER = "file:";
    /**
     * This XML declaration always ends in "\n", whatever EOL holds on the running platform.
     */
    public static final String DEFAULT_XML_HEADER = "<?xml version=\"1.0\"?>\n";

    public static final String ENABLE_TEST_FUNCTIONALITY =
        "enableTestFunctionality";

    public static final String CFG_BASE_METADATA_RESOURCE =
        "baseMetaDataResource";
    /**
     * IncludeList and Include form another list and item pair, like the ones near the top of the
     * class.
     */
    public static final String CFG_INCLUDE_LIST =
        "IncludeList";
    public static final String CFG_INCLUDE =
        "Include";
    public static final String CFG_RESOURCE =
        "resource";
    /**
     * The key text uses a hyphen ("included-by"), unlike the camel-case keys around it, so it must
     * be matched exactly.
     */
    public static final String CFG_INCLUDED_BY =
        "included-by";
    public static final String CFG_EXCLUDE =
        "Exclude";
    public static final String CFG_IS_CHANGED =
        "isChanged";

    public static final String CFG_CUSTOM_INITIALIZER_CLASS_NAME = "customInitializerClassName";

    /** Configurable initializer tags **/
    public static final String CFG_CONFIGURABLE_INITIALIZER_LIST = "InitializerList";
    public static final String CFG_CONFIGURABLE_INITIALIZER = "Initializer";

    public static final String CFG_CUSTOM_INITIALIZER_CONFIG_RES = "configResource";
    public static final String CFG_CUSTOM_INITIALIZER_IMMEDIATE = "immediate";

    /**
     * A two-character separator: splitting "A::B" on it gives "A" and "B", while
     * CFG_PROCESS_NAMES_DELIMITER splits "a,b" into "a" and "b".
     */
    public static final String CFG_PROCESS_TYPE_NAME_DELIMITER = "::";
    public static final String CFG_PRELOADER_LIST = "PreloaderList";
    public static final String CFG_PROCESS_NAMES_DELIMITER = ",";


    public static final String CFG_FACTORY_METHOD_NAME =
        "factoryMethodName";

    public static final String CFG_FACTORY_METHOD_LIBRARY =
        "factoryMethodLibrary";

    public static final String CFG_NAME_CONVERTER_IMPLEMENTATION_CLASS =
        "nameConverterImplementationClass";

    public static final String CFG_NAME_CONVERTER_PARAMETER =
        "nameConverterParam";

    public static final String CFG_NATIVE_PROVIDER_LIBRARY_NAME =
        "nativeProviderLibraryName";

    /**
     * The dot and the capitalized parts belong to the key text, so lookups must use
     * "RDCppProvider.library" exactly.
     */
    public static final String CFG_RD_NATIVE_PROVIDER = "RDCppProvider.library";


    //constants related to template configuration
    public static final String CFG_DB_ALIAS_QUOTE = "%";
    public static final String CFG_CURRENT_DB_ALIAS_PROPERTY = "currentDBalias";
    /**
     * A constant expression built from CFG_DB_ALIAS_QUOTE on both sides of the property name,
     * giving "%currentDBalias%". Changing the quote constant changes both ends at once.
     */
    public static final String CFG_CURRENT_DB_ALIAS = CFG_DB_ALIAS_QUOTE + CFG_CURRENT_DB_ALIAS_PROPERTY + CFG_DB_ALIAS_QUOTE;
    public static final String CFG_CLASSPATH = "classpath";
    public static final String CFG_TIMEZONE = "timezone";

    public static final String CFG_ALLOW_GUI_EDITING = "allowGUIEditing";
    /**
     * Default paired with the allowGUIEditing key, set to true.
     */
    public static final boolean DFLT_ALLOW_GUI_EDITING = true;

    public static final String CFG_VERSION_SPECIFIER = "versionSpecifier";
    public static final String CFG_LOWEST_BACKWARD_COMPATIBLE_VERSION = "lowestBackwardCompatibleVersion";

    public static final String CFG_UNINITIALIZE_TIMEOUT = "uninitializeTimeout";
    public static final String CFG_TERMINATE_ON_PING_TIMEOUT = "terminateProcessOnPingTimeout";
    public static final String CFG_TEMPLATE_INFOS_LOADER_CLASS = "templateInfosLoaderClass";

    public static final String CFG_BEANS_RESOURCE = "beansResource";
    public static final String CFG_AUTO_INIT_BEANS = "autoInitBeans";
    public static final String CFG_STANDBY_MODE = "standbyMode";
    /**
     * Default paired with the standbyMode key, set to false.
     */
    public static final boolean DFLT_STANDBY_MODE = false;

    public static final String CFG_FIELD_REQUIRED_FLAG = "requiredFlag";
    /**
     * The three values defined for the requiredFlag key: "required", "optional" and "conditional".
     */
    public static final String REQUIRED_CONST_REQUIRED = "required";
    public static final String REQUIRED_CONST_OPTIONAL = "optional";
    public static final String REQUIRED_CONST_CONDITIONAL = "conditional";

    public static final String CFG_HORUS_CLIENT = "HorusClient";
    public static final String CFG_HORUS_CONFIG_RESOURCE = "horusConfigResource";

    /**
     * System.getProperty returns "\n" when line.separator is unset. The value is read once when
     * the class initializes, so later changes to that property go unseen, and because it is not a
     * compile-time constant, readers see it at run time rather than having it compiled in.
     */
    public static final String EOL = System.getProperty("line.separator", "\n");
    
    public static final String TEMPLATES_CAPTION = "Templates";
    
    /**
     * Minimum value for the day of month.
     */
    public static final int DEFAULT_DAY_IF_NOT_SET = 1;
    /**
     * Neither prefix ends with a space, so code that joins one to a following word has to add its
     * own separator, as in "Waiting for" + " " + name.
     */
    public static final String WAITING_FOR_PROGRESS_PREFIX = "Waiting for";
    public static final String INITIALIZING_PROGRESS_PREFIX = "Initializing";


}
