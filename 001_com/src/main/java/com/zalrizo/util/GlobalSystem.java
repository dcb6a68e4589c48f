/*
 * Bootstraps the process and then serves as its static registry of services and settings.
 * initialize passes through the synchronized start, which picks the process's section from the
 * bootstrap data and sets up, in order, the identity, host, time zone, locale and class loader,
 * then diagnostics, logging, properties, timer, command interpreter, thread pool, metrics and
 * sockets, and then the configured subsystems. After start, the configured initializers are
 * instantiated and the registered ones are run. uninitialize runs the uninitializers in reverse,
 * clears the services and JMS connections, and resets globalSystemConfig, so every getter that
 * reads attributes from it falls back to its default. JMS connections are created during start but
 * only begin delivering once completeJMSInitialization starts them.
 */
package com.zalrizo.util;

import com.zalrizo.appadmin.AppAdmin;
import com.zalrizo.appadmin.AppAdminAdapterManager;
import com.zalrizo.appadmin.AppAdminProxy;
import com.zalrizo.appadmin.IAppAdmin;
import com.zalrizo.appadmin.ProcessOperator;
import com.zalrizo.appadmin.configprovider.AppAdminConfigProvider;
import com.zalrizo.appadmin.configprovider.ProcessOperatorConfigProvider;
import com.zalrizo.appadmin.esevent.AppAdminJMSUtil;
import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.eventsrvc.ESDefs;
import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.jms.JMSDestinationNameFactory;
import com.zalrizo.jms.JMSRequestParameters;
import com.zalrizo.jms.JMSSystem;
import com.zalrizo.jms.eventsrvc.ESConnection;
import com.zalrizo.jms.eventsrvc.ESSession;
import com.zalrizo.jms.methodinvoke.queue.JMSQueueMethodInvocationRouter;
import com.zalrizo.jms.methodinvoke.topic.JMSTopicMethodInvocationRouter;
import com.zalrizo.jmx.JMXSystem;
import com.zalrizo.recorddata.IRDRecordFacilityProxy;
import com.zalrizo.recorddata.RDConfigurationException;
import com.zalrizo.recorddata.RDDefs;
import com.zalrizo.recorddata.RDException;
import com.zalrizo.recorddata.RDRecordFacilityProxy;
import com.zalrizo.recorddata.RDUtilityFunctions;
import com.zalrizo.recorddata.RecordDataFacilityCmdHandler;
import com.zalrizo.recorddata.entitlement.RDEntitlementSubsystem;
import com.zalrizo.recovery.RecoverySystem;
import com.zalrizo.rmi.IRMIReferenceObtainer;
import com.zalrizo.rmi.RMIReferenceObtainer;
import com.zalrizo.security.SecurityService;
import com.zalrizo.security.SecuritySystem;
import com.zalrizo.security.distribution.DistributedSecuritySystem;
import com.zalrizo.security.distribution.xml.XmlDistributedSecuritySystemConfigProvider;
import com.zalrizo.util.diagnostics.DiagnosticsCenter;
import com.zalrizo.util.diagnostics.DiagnosticsCenterConfigProvider;
import com.zalrizo.util.esevent.GlobalSystemJMSUtil;
import com.zalrizo.util.esevent.SevereSystemErrorEvent;
import com.zalrizo.util.log.ILogFacility;
import com.zalrizo.util.log.LogFacilityManager;
import com.zalrizo.util.metadata.MetaDataLoaderRegistry;
import com.zalrizo.util.metadata.MetaDataRegistry;
import com.zalrizo.util.metrics.MetricsCenter;
import com.zalrizo.util.sockets.SocketFactoryManager;
import com.zalrizo.util.esevent.SystemAlertEvent;
import com.zalrizo.util.template.config.ITemplateInfosLoader;
import com.zalrizo.util.thread.pool.ThreadPool;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimeZone;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import org.springframework.context.support.GenericXmlApplicationContext;

import static com.zalrizo.util.GlobalDefs.*;

/**
 * The static centre every process starts through. initialize reads the section of the bootstrap
 * file that is named by the component type, sets up the process identity, the log facility, the
 * command interpreter, the timer, the thread pool, the diagnostics and metrics centres and the
 * subsystems that the section configures, then runs the registered initializers.
 */
public final class GlobalSystem {

    /**
     * Initializers that implement this interface are run on a thread of their own.
     */
    public interface InitializableInThread {
    }

    /**
     * Reloads the configuration data (configDataResource), which also holds the database list.
     */
    public static class ReloadCmdHandler implements ICmdHandler {
        /**
         * reloadDatabaseConfig logs any failure and returns normally, and does nothing when no
         * configDataResource is set, so this handler writes the same line and returns 0 in every
         * case.
         */
        public int commandEntered(Writer out, String command, String[] args) {
            reloadDatabaseConfig();
            UtilityFunctions.writeln(out, "Configuration data reloaded");
            return 0;
        }
    }

    /**
     * Names of attributes and elements used only in this class; all other CFG_ and DFLT_ names
     * come from GlobalDefs through the static import.
     */
    private static final String CFG_SUPER_USER_ID = "superUserId";
    private static final String CFG_LANGUAGE = "language";
    private static final String CFG_COUNTRY = "country";
    /**
     * Child element of the GlobalSystem section, which in turn holds the TopicConnection and
     * QueueConnection children read in initializeSubsystems.
     */
    private static final String CFG_JMS_SYSTEM = "JMSSystem";
    private static final String CFG_TOPIC_CONNECTION = "TopicConnection";
    private static final String CFG_QUEUE_CONNECTION = "QueueConnection";
    /**
     * Used by getDefaultObjectMiddleware when the bootstrap names no default kind of object
     * middleware.
     */
    private static final String DEFAULT_OBJECT_MIDDLEWARE = ADAPTER_KIND_RMI;

    /**
     * Taken once at class load and never reset, unlike initializationStartTime; it is a nanoTime
     * reading, which suits elapsed-time measurements rather than wall-clock time.
     */
    private static final long initializationNanos = System.nanoTime();
    /**
     * Set at class load and set again by each successful start, so getUniqueId yields a new value
     * when the process initializes again after uninitialize.
     */
    private static long initializationStartTime = System.currentTimeMillis();

    /**
     * Volatile so registerInitializer and isInitialized can read it without a lock; it is set at
     * the end of start under the class lock and cleared in uninitialize's finally block.
     */
    private static volatile boolean initialized;
    /**
     * True only while an uninitialize is in progress; a second call made meanwhile returns at
     * once.
     */
    private static volatile boolean uninitializing;
    /**
     * The last value passed to setProcessIsHealthy, which also forwards the value to the process
     * operator when there is one.
     */
    private static boolean processIsHealthy = true;
    /**
     * Kept even when there is no diagnostics centre yet, so the flag set by
     * setTimeDiagnosticsEnabled is still reported by isTimeDiagnosticsEnabled.
     */
    private static boolean timeDiagnosticsEnabled;

    /**
     * The whole bootstrap document as passed to initialize, which holds the sections of every
     * process; getProcessNamesProvider reads it.
     */
    private static XMLData processesBootstrapConfigData = XMLData.EMPTY_DOCUMENT;
    /**
     * The section chosen by selectProcessSection. When no section matches, start leaves this null
     * before throwing, which is why isViewConfigurationPresent checks for null.
     */
    private static XMLData bootstrapConfigData = XMLData.EMPTY_DOCUMENT;
    /**
     * The GlobalSystem child of the chosen section, or an empty document. Most flag getters read
     * attributes from it, so before start and after uninitialize they return their defaults.
     */
    private static XMLData globalSystemConfig = XMLData.EMPTY_DOCUMENT;
    /**
     * The document read from configDataResource. It is null when the bootstrap names no such
     * resource, and it is replaced by reloadDatabaseConfig and setConfigData.
     */
    private static XMLData configData;

    private static String processType;
    private static String processName;
    /**
     * Empty until start reads the globalNameSpace attribute; setGlobalNameSpace can replace it
     * later.
     */
    private static String globalNameSpace = "";
    private static String deploymentId;
    private static String initRefProviderAddress;
    /**
     * Resolved by initializeHost during start, or on demand by getLocalHost if that is called
     * first.
     */
    private static InetAddress localHost;
    private static String hostName;
    /**
     * The JVM default until initializeTimeZone applies the configured zone.
     */
    private static TimeZone localTimeZone = TimeZone.getDefault();
    /**
     * Replaced by a URLClassLoader when the bootstrap sets a classpath; that loader's parent is
     * the loader of this class.
     */
    private static ClassLoader systemClassLoader = GlobalSystem.class.getClassLoader();

    /**
     * Null until start sets it; getLogFacility falls back to the manager's default facility
     * meanwhile, so logging is possible before initialize.
     */
    private static ILogFacility logFacility;
    /**
     * The command interpreter, timer and thread pool are created lazily by their synchronized
     * getters, so code that never calls initialize can still use them.
     */
    private static CmdInterpreter cmdInterpreter;
    private static Timer timer;
    private static ThreadPool threadPool;
    private static DiagnosticsCenter diagnosticsCenter;
    private static MetricsCenter metricsCenter;
    @SuppressWarnings("rawtypes")
    private static Configurator configProperties = new Configurator();
    /**
     * The system ticket, fixed at class load.
     */
    private static UserTicket userTicket = UserTicket.getSystemTicket();
    /**
     * Built lazily from this class by getVersion.
     */
    private static Version version;
    private static ITemplateInfosLoader templateInfosLoader;
    /**
     * Spring context, built on the first getBean call when the bootstrap names a beans resource,
     * and closed by uninitialize.
     */
    private static GenericXmlApplicationContext beans;

    /**
     * The JMS state below is set by initializeTopicConnection and initializeQueueConnection and
     * cleared by closeJMS.
     */
    private static TopicConnection topicConnection;
    private static TopicSession defaultTopicSession;
    private static QueueConnection queueConnection;
    private static QueueSession defaultQueueSession;
    /**
     * True when the topic connection is the event service's own connection; publish then sends
     * events that already are Messages without wrapping them.
     */
    private static boolean topicProviderES;
    private static JMSDestinationNameFactory topicDestinationNameFactory;
    private static JMSDestinationNameFactory queueDestinationNameFactory;
    private static JMSTopicMethodInvocationRouter topicMethodInvocationRouter;
    private static JMSQueueMethodInvocationRouter queueMethodInvocationRouter;

    /**
     * Either an in-process AppAdmin, when the bootstrap lists inward adapters, or an AppAdminProxy
     * that reaches the admin through an outward adapter.
     */
    private static IAppAdmin appAdmin;
    private static ProcessOperator processOperator;
    /**
     * Created on first use by getDirectoryReferenceObtainer.
     */
    private static IRMIReferenceObtainer directoryReferenceObtainer;
    private static IMailSender mailClient;
    private static IProcessNamesProvider processNamesProvider;
    private static RDEntitlementSubsystem entitlementSubsystem;
    /**
     * Proxies keyed by facility name, with "" for an unnamed facility. Insertion order follows
     * creation order. All access happens under the class lock: the synchronized static methods and
     * the block in uninitialize.
     */
    private static final Map<String, IRDRecordFacilityProxy> recordFacilityProxies = new LinkedHashMap<String, IRDRecordFacilityProxy>();


    /**
     * Each list is guarded by its own monitor rather than the class lock, so registering never
     * waits for a running start.
     */
    private static final List<IInitializer> initializers = new ArrayList<IInitializer>();
    private static final List<IUninitializer> uninitializers = new ArrayList<IUninitializer>();

    /**
     * Never instantiated; every member is static.
     */
    private GlobalSystem() {
    }

    // Start and stop ------------------------------------------------------------------------------

    public static void initialize(XMLData bootstrapData, String componentType) throws BadConfigFileException, RDConfigurationException {
        // Without a name, selectProcessSection takes the first section of the component type.
        initialize(bootstrapData, componentType, null, null);
    }

    public static void initialize(XMLData bootstrapData, String componentType, String name) throws BadConfigFileException, RDConfigurationException {
        initialize(bootstrapData, componentType, name, null);
    }

    /**
     * Reads the section of the bootstrap data whose tag is the component type (the whole data when
     * it has no such section) and starts what its GlobalSystem part configures.
     */
    public static void initialize(XMLData bootstrapData, String componentType, String name, String caption)
            throws BadConfigFileException, RDConfigurationException {
        // false means an earlier call already initialized the process; nothing else is done then,
        // including re-running the initializers.
        if (!start(bootstrapData, componentType, name))
            return;

        // Taken before the configured initializers are created: one that registers meanwhile runs
        // at once, as initialized is already set, and is not run again from this list.
        IInitializer[] registered;
        // A snapshot, so initializers that register or unregister while these run do not disturb
        // the loop.
        synchronized (initializers) {
            registered = initializers.toArray(new IInitializer[initializers.size()]);
        }
        // The initializers run outside the lock, as they may start threads that call GlobalSystem
        // (App waits for its Multiplexor thread, whose services use the timer).
        List<XMLData> configured = new ArrayList<XMLData>();
        // Each ConfigurableInitializer child of the list element names a class that is
        // instantiated with that element.
        XMLData initializerList = globalSystemConfig.getDocumentPart(CFG_CONFIGURABLE_INITIALIZER_LIST, false);
        if (null != initializerList)
            Collections.addAll(configured, initializerList.getChildrenByTagName(CFG_CONFIGURABLE_INITIALIZER));
        for (XMLData initializerConfig : configured) {
            // The implementation class attribute wins over the custom initializer class name
            // attribute; if neither is present, className is null.
            String className = initializerConfig.getAttributeStringValue(CFG_IMPLEMENTATION_CLASS,
                    initializerConfig.getAttributeStringValue(CFG_CUSTOM_INITIALIZER_CLASS_NAME, null));
            getLogFacility().info().write("Running initializer " + className);
            // Constructing the object is all that happens here; the instance is not stored and has
            // no IInitializer call made on it.
            UtilityFunctions.instantiateObject(initializerConfig, className);
        }
        // Registered initializers run after all configured ones; those marked
        // InitializableInThread each get a thread of their own, so this loop does not wait for
        // them.
        for (IInitializer initializer : registered)
            runInitializer(initializer);
    }

    /**
     * Sets up the process; false when it is already initialized.
     */
    private static synchronized boolean start(XMLData bootstrapData, String componentType, String name)
            throws BadConfigFileException {
        // start is synchronized on the class, so concurrent initialize calls run one after
        // another, and only the first sets the process up.
        if (initialized)
            return false;
        initializationStartTime = System.currentTimeMillis();
        processesBootstrapConfigData = bootstrapData;
        // Picks the process's section. For instance, componentType Server with name B picks the
        // Server child whose name attribute is B.
        bootstrapConfigData = selectProcessSection(bootstrapData, componentType, name);
        if (null == bootstrapConfigData)
            throw new BadConfigFileException("No bootstrap section for component type '" + componentType + "'");
        // Without a GlobalSystem element, the empty document makes every setting below take its
        // default.
        XMLData gsConfig = bootstrapConfigData.getDocumentPart(CFG_GLOBAL_SYSTEM, false);
        globalSystemConfig = null != gsConfig ? gsConfig : XMLData.EMPTY_DOCUMENT;

        // The component type wins. Otherwise the processType attribute is used, and otherwise the
        // section's tag name. For example, with a null component type the whole document is the
        // section, so its root tag becomes the type.
        processType = null != componentType ? componentType : globalSystemConfig.getAttributeStringValue(CFG_PROCESS_TYPE, bootstrapConfigData.getName());
        processName = null != name ? name : globalSystemConfig.getAttributeStringValue(CFG_PROCESS_NAME, null);
        globalNameSpace = globalSystemConfig.getAttributeStringValue(CFG_GLOBAL_NAME_SPACE, "");
        deploymentId = globalSystemConfig.getAttributeStringValue(CFG_DEPLOYMENT_ID, null);
        // These steps read only globalSystemConfig, so they must come after it is assigned. The
        // host comes before the log line below because getProcessHandle includes the host name.
        initializeHost();
        initializeTimeZone();
        initializeLocale();
        // Runs before the log facility is set up, which is why initializeClassLoader reports bad
        // entries on System.err.
        initializeClassLoader();

        // Its callers expect it in every process: without the element it runs with the defaults.
        // It comes before the log facility, whose queue registers with it.
        diagnosticsCenter = new DiagnosticsCenter(getProcessTypeAndName(),
                new DiagnosticsCenterConfigProvider(globalSystemConfig.getDocumentPart(CFG_DIAGNOSTICS_CENTER, false)));
        // The log facility comes next, so everything below can log.
        LogFacilityManager.initialize(globalSystemConfig.getDocumentPart(CFG_OUTPUT_LOG_FACILITY_LIST, false));
        logFacility = LogFacilityManager.getLogFacility(globalSystemConfig.getAttributeStringValue(CFG_OUTPUT_LOG_FACILITY_NAME, null));
        getLogFacility().info().write("Initializing " + getProcessTypeAndName() + " (" + getProcessHandle() + ")");

        // Comes after the log facility so its warning goes to the configured output.
        loadLicenseProperties();
        String propertiesResource = globalSystemConfig.getAttributeStringValue(CFG_PROPERTY_RESOURCE, null);
        // The properties resource is optional; without it configProperties stays as it was.
        if (null != propertiesResource)
            configProperties.load(propertiesResource);
        String configDataResource = globalSystemConfig.getAttributeStringValue(CFG_CONFIG_DATA_RESOURCE, null);
        if (null != configDataResource)
            configData = new XMLData(configDataResource);

        // The timer, command interpreter and thread pool may already exist if they were used
        // before initialize; in that case those instances are kept, including a thread pool built
        // with the defaults.
        getTimer();
        getCmdInterpreter().setVersion(getVersion());
        getThreadPool();
        // A new MetricsCenter is made on each start, replacing any earlier one.
        metricsCenter = new MetricsCenter();
        // The socket factories (SocketFactoryList, socketPoolPorts) that the connectors use.
        SocketFactoryManager.initialize(globalSystemConfig);

        // An exception here propagates out of start with initialized still false, so a later
        // initialize runs start again over whatever was already set.
        initializeSubsystems();

        // Set only after everything has started; an initializer registered before this point is
        // only queued.
        initialized = true;
        getLogFacility().info().write(getProcessTypeAndName() + " initialized");
        return true;
    }

    /**
     * Without a component type the whole document is the section. With one, the first child of
     * that tag whose name attribute matches is taken, else the first child of that tag. If there
     * is no such child, the document itself is used when its root has that tag, and otherwise
     * null, which makes start throw.
     */
    private static XMLData selectProcessSection(XMLData bootstrapData, String componentType, String name) {
        if (null == componentType)
            return bootstrapData;
        XMLData[] sections = bootstrapData.getChildrenByTagName(componentType);
        if (sections.length == 0)
            return componentType.equals(bootstrapData.getName()) ? bootstrapData : null;
        for (XMLData section : sections) {
            if (null != name && name.equals(section.getAttributeStringValue(CFG_NAME, null)))
                return section;
        }
        return sections[0];
    }

    /**
     * Starts the subsystems that the GlobalSystem element configures: the directory (Directory),
     * the metadata registry (metadataLoadersResource, metadatasResource), the event service (EventBrokerManager, EventBroker), the JMS connections (JMSSystem with
     * TopicConnection / QueueConnection), the application
     * admin (useAppAdmin, AppAdmin: in this process when the element lists inward adapters, else
     * reached through its outward adapter), the process operator (ProcessOperator), with
     * useSecurity the security system, the record facilities of the process (RecordFacility with
     * inward adapters), the mail client (MailClient: smtpHost, smtpPort, ...) and JMX (JMXSystem
     * configDataResource); the recovery system right after the directory.
     */
    private static void initializeSubsystems() throws BadConfigFileException {
        // The directory comes first, since the recovery system follows it, as the comment above
        // this method states.
        XMLData directoryConfig = globalSystemConfig.getDocumentPart(CFG_DIRECTORY, false);
        if (null != directoryConfig) {
            try {
                DirectorySystem.initialize(directoryConfig);
            } catch (DirectoryException e) {
                throw new BadConfigFileException("Cannot initialize the directory", e);
            }
        }
        // Acts only with -DrecoveryIsActive=true: the server in a directory-server process, else a
        // recoverable component.
        RecoverySystem.initialize(globalSystemConfig);
        // Its callers expect it in every process: empty when the bootstrap names no metadata.
        try {
            initializeMetaDataRegistry();
        } catch (BadResourceException e) {
            throw new BadConfigFileException("Cannot load the metadata", e);
        }
        // The event service: the broker manager (EventBrokerManager, with its configDataResource)
        // and the process's broker (EventBroker), before the JMS connections that run on them.
        XMLData brokerManagerConfig = globalSystemConfig.getDocumentPart(ESDefs.CFG_EVENT_BROKER_MANAGER_BOOTSTRAP, false);
        // The broker manager starts before the process's broker, and both start before the JMS
        // connections.
        if (null != brokerManagerConfig)
            EventService.initializeEventBrokerManager(brokerManagerConfig);
        XMLData brokerConfig = globalSystemConfig.getDocumentPart(ESDefs.CFG_EVENT_BROKER_BOOTSTRAP, false);
        if (null != brokerConfig)
            EventService.initializeEventBroker(brokerConfig);
        XMLData jmsConfig = globalSystemConfig.getDocumentPart(CFG_JMS_SYSTEM, false);
        if (null != jmsConfig) {
            // JMSSystem is initialized with its element here; initializeTopicConnection calls its
            // no-argument initialize again afterwards.
            JMSSystem.initialize(jmsConfig);
            XMLData topic = jmsConfig.getDocumentPart(CFG_TOPIC_CONNECTION, false);
            if (null != topic) {
                // The broker manager's listener for the application admin is installed only when a
                // topic connection is configured, as it depends on it.
                initializeTopicConnection(new JMSRequestParameters(topic));
                // An event broker manager of this process unregisters the brokers of the processes
                // that the application admin reports gone.
                EventService.initializeEventBrokerManagerAppAdminListener();
            }
            XMLData queue = jmsConfig.getDocumentPart(CFG_QUEUE_CONNECTION, false);
            if (null != queue)
                initializeQueueConnection(new JMSRequestParameters(queue));
        }
        // Skipped unless useAppAdmin is true, in which case appAdmin stays null and getAppAdmin
        // returns null.
        if (isUseAppAdmin()) {
            AppAdminConfigProvider appAdminConfig = new AppAdminConfigProvider(globalSystemConfig);
            try {
                // With inward adapters the admin lives in this process and the adapters are
                // created around it; otherwise only a proxy is built.
                if (appAdminConfig.isInstallInwardAdapters()) {
                    AppAdmin admin = new AppAdmin(appAdminConfig);
                    appAdmin = admin;
                    AppAdminAdapterManager.getInstance().createInwardAdapters(appAdminConfig.getInwardAdapterListConfigProvider(), admin);
                    // Releases the registrations of the component operators (the process
                    // operator below among them), which wait for the recovery.
                    admin.recover();
                } else {
                    // The proxy carries this process's handle, so the admin can tell which process
                    // is calling.
                    appAdmin = new AppAdminProxy(AppAdminAdapterManager.getInstance().createOutwardAdapter(
                            appAdminConfig.getOutwardAdapterConfigProvider()), getProcessHandle());
                }
            } catch (CannotConnectException e) {
                // A failure to reach the admin aborts start, leaving initialized false.
                throw new BadConfigFileException("Cannot reach the application admin", e);
            }
        }
        // The process operator uses the field cmdInterpreter directly, which start has already
        // filled through getCmdInterpreter.
        if (null != globalSystemConfig.getDocumentPart(CFG_PROCESS_OPERATOR, false))
            processOperator = new ProcessOperator(new ProcessOperatorConfigProvider(globalSystemConfig), cmdInterpreter);
        if (isUseSecurity()) {
            // The Security element and the security home folder (securityHome) in the directory.
            try {
                // The security home may be null when the attribute is absent; an XMLException
                // reading the Security element aborts start.
                DistributedSecuritySystem.initialize(new XmlDistributedSecuritySystemConfigProvider(globalSystemConfig),
                        globalSystemConfig.getAttributeStringValue(CFG_SECURITY_HOME, null));
            } catch (XMLException e) {
                throw new BadConfigFileException("Cannot read the security configuration", e);
            }
            SecurityService.initialize(SecuritySystem.getInstance().getInternalPermissionProvider());
            // Registered as an uninitializer, so it runs in reverse registration order when
            // uninitialize is called.
            registerUninitializer(() -> SecuritySystem.getInstance().uninitialize());
        }

        // The record facilities that live in this process (inward adapters or their own class) are
        // built at start; the command handler acts on the configured facilities.
        XMLData[] recordFacilities = globalSystemConfig.getChildrenByTagName(RDDefs.CFG_RECORD_FACILITY);
        for (XMLData facility : recordFacilities) {
            // Facilities that have neither an inward adapter list nor an implementation class are
            // not started here; they get a proxy later, on first use through
            // getRecordFacilityProxy.
            if (null == facility.getDocumentPart(CFG_INWARD_ADAPTER_LIST) && null == facility.getAttributeStringValue(CFG_IMPLEMENTATION_CLASS, null))
                continue;
            try {
                // Creates and caches the proxy now, so a facility that fails to start aborts
                // start.
                getRecordFacilityProxy(facility.getAttributeStringValue(CFG_NAME, null));
            } catch (RDException e) {
                throw new BadConfigFileException("Cannot start the record facility", e);
            }
        }
        // The command handler is registered whenever any RecordFacility element exists, including
        // those skipped by the loop.
        if (recordFacilities.length > 0)
            cmdInterpreter.registerCmdHandler(RecordDataFacilityCmdHandler.COMMAND, new RecordDataFacilityCmdHandler(),
                    RecordDataFacilityCmdHandler.DESCRIPTION, RecordDataFacilityCmdHandler.COMMAND_ALIASES);

        XMLData mailConfig = globalSystemConfig.getDocumentPart(CFG_MAIL_CLIENT, false);
        // Only a MailClient element sets up mail; otherwise getMailClient returns null.
        if (null != mailConfig)
            b(mailConfig);
        XMLData jmxConfig = globalSystemConfig.getDocumentPart(JMXSystem.CFG_JMXSYSTEM, false);
        if (null != jmxConfig)
            JMXSystem.initialize(jmxConfig);

        String templateInfosLoaderClass = globalSystemConfig.getAttributeStringValue(CFG_TEMPLATE_INFOS_LOADER_CLASS, null);
        // The loader class is instantiated once per start; getTemplateInfosLoader returns null
        // when no class is named.
        if (null != templateInfosLoaderClass)
            templateInfosLoader = UtilityFunctions.instantiateObject(templateInfosLoaderClass);
    }

    /**
     * Sets the mail client up from its MailClient element (smtpHost, smtpPort, smtpLogin,
     * smtpPassword); MailEventDispatcherFactory's main calls it by reflection.
     */
    private static void b(XMLData mailConfig) {
        // The port defaults to 25. The current login and password attributes take precedence over
        // the old ones, and both fall back to null. The connect timeout is the fixed default
        // rather than a configured value.
        mailClient = new MailSender(CFG_MAIL_CLIENT, mailConfig.getAttributeStringValue(CFG_SMTP_HOST, null),
                mailConfig.getAttributeIntValue(CFG_SMTP_PORT, 25),
                mailConfig.getAttributeStringValue(CFG_SMTP_LOGIN, mailConfig.getAttributeStringValue(CFG_SMTP_LOGIN_OLD, null)),
                mailConfig.getAttributeStringValue(CFG_SMTP_PASSWORD, mailConfig.getAttributeStringValue(CFG_SMTP_PASSWORD_OLD, null)),
                DFLT_SOCKET_CONNECT_TIMEOUT);
    }

    private static void initializeHost() {
        // A configured localHost attribute is resolved by name; without it, the machine's own
        // address is used.
        String configured = globalSystemConfig.getAttributeStringValue(CFG_LOCAL_HOST, null);
        try {
            localHost = null != configured ? InetAddress.getByName(configured) : InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            // An unresolvable name falls back to the loopback address instead of failing, so the
            // process handle always has a host.
            localHost = InetAddress.getLoopbackAddress();
        }
        // Cached for reference, although getHostName asks the address each time.
        hostName = localHost.getHostName();
    }

    private static void initializeClassLoader() {
        String classpath = globalSystemConfig.getAttributeStringValue(CFG_CLASSPATH, null);
        if (null == classpath)
            return;
        List<URL> urls = new ArrayList<URL>();
        // Entries are split on the platform's path separator, ':' on Unix and ';' on Windows. For
        // example, lib/a.jar:lib/b.jar gives two URLs.
        for (String path : classpath.split(File.pathSeparator)) {
            try {
                urls.add(new File(path).toURI().toURL());
            } catch (MalformedURLException e) {
                // A bad entry is skipped while the rest are still used.
                System.err.println("Bad " + CFG_CLASSPATH + " entry " + path + ": " + e);
            }
        }
        // Entries are resolved relative to the working directory through File.toURI.
        systemClassLoader = new URLClassLoader(urls.toArray(new URL[urls.size()]), GlobalSystem.class.getClassLoader());
    }

    /**
     * The licence properties come from the key that the bootstrap names. Nothing in this process
     * can read that key, so the properties stay empty.
     */
    private static void loadLicenseProperties() {
        // Only warns; either attribute being present produces the same warning.
        if (null != globalSystemConfig.getAttributeStringValue(CFG_LICENSE_KEY, null)
                || null != globalSystemConfig.getAttributeStringValue(CFG_LICENSE_KEY_RESOURCE, null))
            getLogFacility().warning().write("The licence key named in the bootstrap cannot be read; no licence properties are set");
    }

    public static void initializeTimeZone() {
        String zone = globalSystemConfig.getAttributeStringValue(CFG_TIMEZONE, null);
        // TimeZone.getTimeZone returns GMT for an ID it does not know, so a misspelt zone does not
        // fail.
        localTimeZone = null != zone ? TimeZone.getTimeZone(zone) : TimeZone.getDefault();
    }

    public static void initializeLocale() {
        String language = globalSystemConfig.getAttributeStringValue(CFG_LANGUAGE, null);
        // Locale.setDefault changes the locale for the whole JVM. Without a language attribute,
        // the existing default is left as it is; the country defaults to empty.
        if (null != language)
            Locale.setDefault(new Locale(language, globalSystemConfig.getAttributeStringValue(CFG_COUNTRY, "")));
    }

    private static void runInitializer(final IInitializer initializer) {
        // Without the marker interface, the initializer runs on the caller's thread and initialize
        // waits for it.
        if (initializer instanceof InitializableInThread) {
            // new Thread inherits daemon status from the thread that creates it, so whether this
            // thread keeps the JVM alive depends on the caller.
            new Thread("Initializer " + initializer.getClass().getName()) {
                public void run() {
                    runInitializerHere(initializer);
                }
            }.start();
        } else {
            runInitializerHere(initializer);
        }
    }

    private static void runInitializerHere(IInitializer initializer) {
        try {
            initializer.initialize();
        } catch (Exception e) {
            getLogFacility().error().write(e);
        }
    }

    /**
     * Registered initializers run at the end of initialize, or at once when it has already run.
     */
    public static void registerInitializer(IInitializer initializer) {
        synchronized (initializers) {
            initializers.add(initializer);
        }
        // After initialize the initializer runs at once, on this thread or its own; it also stays
        // in the list, though no code shown runs the list again.
        if (initialized)
            runInitializer(initializer);
    }

    public static void unregisterInitializer(IInitializer initializer) {
        synchronized (initializers) {
            // Has no effect on an initializer that has already run.
            initializers.remove(initializer);
        }
    }

    public static void registerUninitializer(IUninitializer uninitializer) {
        synchronized (uninitializers) {
            // The order of registration matters, because uninitialize runs the list from last to
            // first.
            uninitializers.add(uninitializer);
        }
    }

    public static void unregisterUninitializer(IUninitializer uninitializer) {
        synchronized (uninitializers) {
            uninitializers.remove(uninitializer);
        }
    }

    public static void uninitialize() {
        uninitialize(0);
    }

    /**
     * Runs the uninitializers in the reverse order of registration and stops what initialize
     * started.
     */
    public static void uninitialize(int code) {
        // Claims the shutdown under the class lock, so only one caller proceeds, and only once the
        // process is initialized.
        synchronized (GlobalSystem.class) {
            if (!initialized || uninitializing)
                return;
            uninitializing = true;
        }
        try {
            getLogFacility().info().write("Uninitializing " + getProcessTypeAndName() + " with code " + code);
            // Tells the log facility that shutdown has begun before any uninitializer runs.
            getLogFacility().startGlobalUninitialize();
            IUninitializer[] registered;
            synchronized (uninitializers) {
                // A snapshot, so uninitializers that unregister themselves do not disturb the
                // loop.
                registered = uninitializers.toArray(new IUninitializer[uninitializers.size()]);
            }
            // Last registered runs first, so a service registered after the ones it depends on
            // stops before them.
            for (int i = registered.length - 1; i >= 0; i--) {
                try {
                    registered[i].uninitialize();
                } catch (Throwable t) {
                    // Throwable is caught, and logged regardless of the log level, so every
                    // uninitializer gets its turn.
                    logErrorForcedly(t);
                }
            }
            if (null != processOperator)
                processOperator.unregister();
            processOperator = null;
            appAdmin = null;
            mailClient = null;
            synchronized (GlobalSystem.class) {
                // Under the class lock because getRecordFacilityProxy and getEntitlementSubsystem
                // are synchronized on the class and could otherwise see a half-cleared state.
                recordFacilityProxies.clear();
                entitlementSubsystem = null;
            }
            // The JMS connections close only after the uninitializers, which may still publish.
            closeJMS();
            MetaDataRegistry.uninitialize();
            if (null != beans)
                beans.close();
            synchronized (GlobalSystem.class) {
                // Goes through getTimer under the lock; the field is then nulled so that a later
                // getTimer creates a fresh timer.
                getTimer().cancel();
                timer = null;
            }
            // The log facility is flushed and closed last, so everything above can still log.
            getLogFacility().info().write(getProcessTypeAndName() + " uninitialized");
            getLogFacility().flush();
            getLogFacility().uninitialize();
        } finally {
            // In the finally block, so a failed shutdown still resets the flags and allows
            // initialize to run again. The process type, name and host are not reset here.
            synchronized (GlobalSystem.class) {
                // What the bootstrap set (isUseSecurity, the object middleware, ...) ends with it.
                globalSystemConfig = XMLData.EMPTY_DOCUMENT;
                initialized = false;
                uninitializing = false;
            }
        }
    }

    /**
     * Uninitializes and ends the process with the code; returns false without ending it when the
     * bootstrap asks to keep the JVM running after shutdown.
     */
    public static boolean terminate(int code) {
        // Read before uninitialize, because uninitialize replaces globalSystemConfig with the
        // empty document and the attribute would then always read as false.
        boolean keepJVMRunning = globalSystemConfig.getAttributeBooleanValue(CFG_KEEP_JVM_RUNNING_AFTER_SHUTDOWN, false);
        uninitialize(code);
        // When the JVM is kept running, the caller gets false and must handle the process's end
        // itself.
        if (keepJVMRunning)
            return false;
        System.exit(code);
        return true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isUninitializing() {
        return uninitializing;
    }

    // Logging ------------------------------------------------------------------------------------

    public static ILogFacility getLogFacility() {
        // A local copy, so setLogFacility cannot change the value between the null check and the
        // return.
        ILogFacility facility = logFacility;
        return null != facility ? facility : LogFacilityManager.getDefaultLogFacility();
    }

    public static ILogFacility getLogFacility(String name) {
        return LogFacilityManager.getLogFacility(name);
    }

    public static void setLogFacility(ILogFacility facility) {
        logFacility = facility;
    }

    /**
     * Writes the message whatever the output level of the log facility is.
     */
    public static void logForcedly(String message) {
        getLogFacility().info().write(0, message, true);
    }

    public static void logForcedly(Object message) {
        // String.valueOf turns a null message into the text "null" instead of failing.
        logForcedly(String.valueOf(message));
    }

    public static void logErrorForcedly(String message) {
        getLogFacility().error().write(0, message, true);
    }

    public static void logErrorForcedly(Throwable t) {
        // The full exception text produced by UtilityFunctions is logged as one forced entry.
        logErrorForcedly(UtilityFunctions.exceptionToString(t));
    }

    public static void dumpProductAndEnvironmentVersion(String product, Version productVersion, ILogFacility facility) {
        // Writes two info lines: the product version, then the Java version and vendor with the OS
        // name, version and architecture.
        facility.info().write(product + " version " + productVersion);
        facility.info().write("Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + "), "
                + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch"));
    }

    // Process ------------------------------------------------------------------------------------

    public static String getProcessType() {
        return processType;
    }

    public static String getProcessName() {
        return processName;
    }

    public static String getProcessTypeAndName() {
        // For example, type Server and name B give Server, the delimiter, then B; without a name
        // the type alone is returned, which may be null before start.
        return null == processName ? processType : processType + CFG_PROCESS_TYPE_NAME_DELIMITER + processName;
    }

    public static String getProcessHandle() {
        // Adds @ and the host name, so two processes of the same type and name on different hosts
        // get different handles.
        return getProcessTypeAndName() + "@" + getHostName();
    }

    public static String getProcessId(String processHandle, long startTime) {
        // For example, handle Server@h1 and start time 12345 give Server@h1#12345.
        return processHandle + "#" + startTime;
    }

    public static long getPID() {
        // Uses the ProcessHandle API to get the operating system's id for this JVM.
        return ProcessHandle.current().pid();
    }

    public static String getUniqueId() {
        // The PID joined to the start time in milliseconds, for example 4242_12345, so a reused
        // PID still yields a different id.
        return getPID() + "_" + initializationStartTime;
    }

    public static int getJVMWordLength() {
        // Reads sun.arch.data.model; if the property is absent or not a number, 64 is returned.
        return Integer.getInteger("sun.arch.data.model", 64);
    }

    public static long getInitializationStartTime() {
        return initializationStartTime;
    }

    public static long getInitializationNanos() {
        return initializationNanos;
    }

    public static InetAddress getLocalHost() {
        // Not synchronized; before start, globalSystemConfig is empty, so the machine's own
        // address is used.
        if (null == localHost)
            initializeHost();
        return localHost;
    }

    public static String getHostName() {
        return getLocalHost().getHostName();
    }

    public static TimeZone getLocalTimeZone() {
        return localTimeZone;
    }

    public static ClassLoader getSystemClassLoader() {
        return systemClassLoader;
    }

    public static String getGlobalNameSpace() {
        return globalNameSpace;
    }

    public static void setGlobalNameSpace(String nameSpace) {
        globalNameSpace = nameSpace;
    }

    public static String getDeploymentId() {
        return deploymentId;
    }

    public static Version getVersion() {
        // Built on the first call and reused afterwards.
        if (null == version)
            version = new Version(GlobalSystem.class);
        return version;
    }

    public static Version getLowestBackwardCompatibleVersion(String applicationName, String componentName) {
        String lowest = globalSystemConfig.getAttributeStringValue(CFG_LOWEST_BACKWARD_COMPATIBLE_VERSION, null);
        // null when the bootstrap sets no lowest backward compatible version; otherwise the
        // attribute is parsed into a Version.
        return null == lowest ? null : new Version(lowest);
    }

    public static void setProcessIsHealthy(boolean healthy) {
        setProcessIsHealthy(healthy, true);
    }

    public static void setProcessIsHealthy(boolean healthy, boolean log) {
        // The flag is stored and forwarded to the process operator when one exists; without one,
        // only this field changes.
        processIsHealthy = healthy;
        if (null != processOperator)
            processOperator.setProcessIsHealthy(healthy);
        if (log)
            getLogFacility().warning().write("Process " + getProcessHandle() + " is " + (healthy ? "healthy" : "not healthy"));
    }

    public static void publishProcessIsReady() {
        getLogFacility().info().write("Process " + getProcessHandle() + " is ready");
        // The readiness is always logged, but it only reaches the application admin through the
        // process operator.
        if (null != processOperator)
            processOperator.setProcessIsReady();
    }

    public static boolean isViewConfigurationPresent() {
        // False before start, and also when start found no matching section.
        return null != bootstrapConfigData && null != bootstrapConfigData.getDocumentPart(CFG_VIEW_SYSTEM, false);
    }

    public static boolean isWaitForOtherComponents() {
        // This and the flag getters below read the bootstrap on every call, so after uninitialize
        // they return their defaults.
        return globalSystemConfig.getAttributeBooleanValue(CFG_WAIT_FOR_OTHER_COMPONENTS, false);
    }

    public static boolean shouldTerminateOnPingTimeout() {
        return globalSystemConfig.getAttributeBooleanValue(CFG_TERMINATE_ON_PING_TIMEOUT, false);
    }

    public static boolean getStartupStandbyMode() {
        return globalSystemConfig.getAttributeBooleanValue(CFG_STANDBY_MODE, DFLT_STANDBY_MODE);
    }

    public static boolean isUseAppAdmin() {
        return globalSystemConfig.getAttributeBooleanValue(CFG_USEAPPADMIN, false);
    }

    public static boolean isUseSecurity() {
        return globalSystemConfig.getAttributeBooleanValue(CFG_USESECURITY, false);
    }

    public static UserTicket getUserTicket() {
        return userTicket;
    }

    public static String getSystemUserId() {
        // Taken from the system ticket each time, independent of the userTicket field.
        return UserTicket.getSystemTicket().getUserId();
    }

    public static String getSuperUserId() {
        // null when the bootstrap sets no super user id.
        return globalSystemConfig.getAttributeStringValue(CFG_SUPER_USER_ID, null);
    }

    // Configuration ------------------------------------------------------------------------------

    public static XMLData getProcessesBootstrapConfigData() {
        return processesBootstrapConfigData;
    }

    public static XMLData getBootstrapConfigData() {
        return bootstrapConfigData;
    }

    public static XMLData getConfigData() {
        // May be null when the bootstrap names no configDataResource.
        return configData;
    }

    public static void setConfigData(XMLData data) {
        configData = data;
    }

    /**
     * Returns the part of the data that is set for this process type, or the data itself.
     */
    public static XMLData getProcessData(XMLData data) {
        // For example, with processType Server, data that has a Server child yields that child;
        // data without one, or a call made before start, yields the data itself.
        if (null == data || null == processType)
            return data;
        XMLData processPart = data.getDocumentPart(processType, false);
        return null != processPart ? processPart : data;
    }

    /**
     * Re-reads the configuration data (configDataResource), where the database list lives.
     */
    public static void reloadDatabaseConfig() {
        String configDataResource = globalSystemConfig.getAttributeStringValue(CFG_CONFIG_DATA_RESOURCE, null);
        // Without a configured resource nothing is re-read, and configData keeps its value.
        if (null == configDataResource)
            return;
        try {
            configData = new XMLData(configDataResource);
        } catch (Exception e) {
            // On failure the old configData is kept, since the assignment is only made once the
            // new document has been read.
            getLogFacility().error().write(e);
        }
    }

    @SuppressWarnings("rawtypes")
    public static Configurator getConfigProperties() {
        return configProperties;
    }

    @SuppressWarnings("rawtypes")
    static void setConfigProperties(Configurator properties) {
        configProperties = properties;
    }

    /**
     * The licence's expiration date, or null when no licence properties are set.
     */
    public static Date getLicenseExpirationDate() {
        Object date = configProperties.get("presentation_flags");
        // A date is returned only when the entry is a Long, read as milliseconds since the epoch;
        // anything else, including a missing entry, gives null.
        return date instanceof Long ? new Date((Long) date) : null;
    }

    public static String getDefaultObjectMiddleware() {
        // Falls back to DEFAULT_OBJECT_MIDDLEWARE, so the no-argument getObjectMiddleware below
        // passes the constant when the attribute is absent.
        return globalSystemConfig.getAttributeStringValue(CFG_DEFAULT_OBJECT_MIDDLEWARE, DEFAULT_OBJECT_MIDDLEWARE);
    }

    /**
     * The ObjectMiddleware element of the given kind, or null.
     */
    public static XMLData getObjectMiddleware(String kind) {
        XMLData list = globalSystemConfig.getDocumentPart(CFG_OBJECT_MIDDLEWARE_LIST, false);
        if (null == list)
            return null;
        for (XMLData middleware : list.getChildrenByTagName(CFG_OBJECT_MIDDLEWARE)) {
            // kind is the receiver of equals, so a null kind throws here rather than matching an
            // element that has no kind attribute.
            if (kind.equals(middleware.getAttributeStringValue(CFG_KIND, null)))
                return middleware;
        }
        // Reached when there is no ObjectMiddleware list, or no element in it has the requested
        // kind.
        return null;
    }

    /**
     * The ObjectMiddleware element of the default kind, or null.
     */
    public static XMLData getObjectMiddleware() {
        return getObjectMiddleware(getDefaultObjectMiddleware());
    }

    /**
     * Loads the persistent global registry from globalRegistryResource (GlobalRegistry.ser by
     * default) and sets its save delay from globalRegistrySaveDelay.
     */
    public static void initializeGlobalRegistry() {
        // Not called from start; callers invoke it separately when they need the persistent
        // registry.
        String resource = globalSystemConfig.getAttributeStringValue(CFG_GLOBAL_REGISTRY_RESOURCE, GlobalRegistry.DEFAULT_GLOBAL_REGISTRY_RESOURCE);
        GlobalRegistry registry = GlobalRegistry.getPersistentInstance(new Pair<String, String>(resource, null));
        int delay = globalSystemConfig.getAttributeIntValue(CFG_GLOBAL_REGISTRY_SAVE_DELAY, GlobalRegistry.DELAY_NOT_SAVE);
        // DELAY_NOT_SAVE also serves as the default, so without the attribute setDelay is never
        // called and the registry keeps its own delay.
        if (GlobalRegistry.DELAY_NOT_SAVE != delay)
            registry.setDelay(delay);
    }

    /**
     * Loads the metadata loaders (metadataLoadersResource) and the metadata (metadatasResource)
     * that the bootstrap names.
     */
    public static void initializeMetaDataRegistry() throws BadResourceException {
        String loadersResource = globalSystemConfig.getAttributeStringValue(CFG_METADATA_LOADERS_RESOURCE, null);
        // The loader registry is initialized only once and only when a resource is named; an
        // earlier initialization is left as it is.
        if (null != loadersResource && !MetaDataLoaderRegistry.isInitialized())
            MetaDataLoaderRegistry.initialize(loadersResource);
        String metaDatasResource = globalSystemConfig.getAttributeStringValue(CFG_METADATAS_RESOURCE, null);
        // An already initialized registry is kept. Otherwise it is initialized from the named
        // resource, or empty when there is none, so it exists in every process.
        if (MetaDataRegistry.isInitialized())
            return;
        if (null != metaDatasResource)
            MetaDataRegistry.initialize(metaDatasResource);
        else
            MetaDataRegistry.initialize();
    }

    public static void setInitRefProviderAddress(String address) {
        initRefProviderAddress = address;
    }

    public static Object getBean(String name, Class<?> type) {
        synchronized (GlobalSystem.class) {
            // The context is created once under the class lock; without a beans resource, beans
            // stays null and every call returns null.
            String resource = globalSystemConfig.getAttributeStringValue(CFG_BEANS_RESOURCE, null);
            if (null == beans && null != resource)
                beans = new GenericXmlApplicationContext(resource);
        }
        // Spring's getBean throws when no bean of that name and type exists.
        return null == beans ? null : beans.getBean(name, type);
    }

    public static ITemplateInfosLoader getTemplateInfosLoader() {
        return templateInfosLoader;
    }

    // Services -----------------------------------------------------------------------------------

    /**
     * The proxy of the first RecordFacility element of the GlobalSystem configuration.
     */
    public static IRDRecordFacilityProxy getRecordFacilityProxy() throws RDException {
        return getRecordFacilityProxy(null);
    }

    /**
     * The proxy of the RecordFacility element with the name (the first one for null), created on
     * first use.
     */
    public static synchronized IRDRecordFacilityProxy getRecordFacilityProxy(String name) throws RDException {
        XMLData config = null;
        // Children are scanned in document order, and the first match wins; a null name matches
        // the first RecordFacility.
        for (XMLData facility : globalSystemConfig.getChildrenByTagName(RDDefs.CFG_RECORD_FACILITY)) {
            if (null == name || name.equals(facility.getAttributeStringValue(CFG_NAME, null))) {
                config = facility;
                break;
            }
        }
        // The exception is raised both for an unknown name and when no RecordFacility exists at
        // all.
        if (null == config)
            throw RDException.createFacilityIsNotFoundException(name);
        // The cache key is the element's own name, so a null name and the first facility's name
        // share one cache entry.
        String key = config.getAttributeStringValue(CFG_NAME, "");
        IRDRecordFacilityProxy proxy = recordFacilityProxies.get(key);
        if (null == proxy) {
            // Created only once per key; later calls return the cached proxy until uninitialize
            // clears the map.
            proxy = RDUtilityFunctions.getRDRecordFacilityProxy(config);
            recordFacilityProxies.put(key, proxy);
        }
        return proxy;
    }

    /**
     * The names of the configured record facilities.
     */
    public static Set<String> getRecordFacilityProxySet() {
        // Keeps document order; duplicate names collapse into one entry, and unnamed facilities
        // appear as "".
        Set<String> names = new LinkedHashSet<String>();
        for (XMLData facility : globalSystemConfig.getChildrenByTagName(RDDefs.CFG_RECORD_FACILITY))
            names.add(facility.getAttributeStringValue(CFG_NAME, ""));
        return names;
    }

    /**
     * Reconnects the proxies created so far to their facilities, after the event broker connection
     * came back.
     */
    public static synchronized void reconnectRecordFacilityProxies() {
        // Only proxies already created are reconnected, and only those of type
        // RDRecordFacilityProxy.
        for (IRDRecordFacilityProxy proxy : recordFacilityProxies.values()) {
            if (proxy instanceof RDRecordFacilityProxy)
                ((RDRecordFacilityProxy) proxy).reconnectToFacility();
        }
    }

    /**
     * The entitlement subsystem, set up on first use from the Entitlement* sections of the
     * GlobalSystem configuration.
     */
    public static synchronized RDEntitlementSubsystem getEntitlementSubsystem() {
        if (null == entitlementSubsystem) {
            // Created and initialized under the class lock; the next call after uninitialize
            // builds a new one, as the field is then null.
            entitlementSubsystem = new RDEntitlementSubsystem();
            entitlementSubsystem.initialize(globalSystemConfig, getLogFacility());
        }
        return entitlementSubsystem;
    }

    public static IAppAdmin getAppAdmin() {
        return appAdmin;
    }

    public static ProcessOperator getProcessOperator() {
        return processOperator;
    }

    /**
     * The numeric id that the application admin gave this process, or 0 without a process
     * operator.
     */
    public static int getProcessOperatorNumericId() {
        // 0 is the fallback when no ProcessOperator element is configured.
        return null == processOperator ? 0 : processOperator.getNumericId();
    }

    /**
     * The obtainer named by initRefObtainerImpl, by default one that runs the connect algorithm
     * directly.
     */
    public static synchronized IRMIReferenceObtainer getDirectoryReferenceObtainer() {
        if (null == directoryReferenceObtainer) {
            String implementation = globalSystemConfig.getAttributeStringValue(CFG_INIT_REF_OBTAINER_IMPL, null);
            // Without initRefObtainerImpl a plain RMIReferenceObtainer is used. Otherwise the
            // named class is instantiated and must implement IRMIReferenceObtainer, or the cast
            // fails.
            directoryReferenceObtainer = null == implementation ? new RMIReferenceObtainer()
                    : (IRMIReferenceObtainer) UtilityFunctions.instantiateObject(implementation);
        }
        return directoryReferenceObtainer;
    }

    /**
     * The mail client, or null when none is set.
     */
    public static IMailSender getMailClient() {
        return mailClient;
    }

    /**
     * Reads the process types and names from the processes' bootstrap data.
     */
    public static synchronized IProcessNamesProvider getProcessNamesProvider() {
        if (null == processNamesProvider)
            processNamesProvider = new ProcessNamesProvider(null != processesBootstrapConfigData ? processesBootstrapConfigData : XMLData.EMPTY_DOCUMENT);
        return processNamesProvider;
    }

    /**
     * Logs the alert for each user and publishes it on the user's alert destination for the
     * process type, once a topic connection is set up.
     */
    public static void postAlertMessageToUsers(String[] userIds, String processType, boolean highPriority, AlertEvent event) {
        // Each user is handled in turn through postAlertMessageToUser.
        for (String userId : userIds)
            postAlertMessageToUser(userId, processType, highPriority, event);
    }

    public static void postAlertMessageToUser(String userId, String processType, boolean highPriority, AlertEvent event) {
        // Every alert is logged, even when it cannot be published.
        getLogFacility().warning().write("Alert for user " + userId + " of " + processType + ": " + event);
        // The system alert destination is used as a sign that the JMS destination names are set
        // up; only then is the user's destination looked up and published to.
        if (null != GlobalSystemJMSUtil.getSystemAlertDestination())
            publish(GlobalSystemJMSUtil.getAlertMessageDestination(processType, userId), event);
    }

    /**
     * Created on first use too, so mains that never call initialize can register commands.
     */
    public static synchronized CmdInterpreter getCmdInterpreter() {
        if (null == cmdInterpreter)
            cmdInterpreter = new CmdInterpreter();
        return cmdInterpreter;
    }

    /**
     * Created on first use too, so services started without initialize (App.main) can schedule.
     */
    public static synchronized Timer getTimer() {
        if (null == timer)
            timer = new Timer("GlobalSystem timer", true);
        return timer;
    }

    /**
     * Created on first use too (from the ThreadPool element once initialize has read it), as the
     * command interpreter runs its commands on it.
     */
    public static synchronized ThreadPool getThreadPool() {
        if (null == threadPool) {
            // If the thread pool is made before start, globalSystemConfig is still empty and the
            // defaults apply: name GlobalSystem, 1 initial and 1 minimum thread, at most 10
            // threads, and 60000 as the last value. start keeps an already existing pool.
            XMLData poolConfig = globalSystemConfig.getDocumentPart(CFG_THREAD_POOL, false);
            threadPool = null == poolConfig ? new ThreadPool("GlobalSystem", 1, 1, 10, 60000L)
                    : new ThreadPool(poolConfig.getAttributeStringValue(CFG_THREAD_POOL_NAME, "GlobalSystem"),
                            poolConfig.getAttributeIntValue(CFG_THREAD_POOL_INIT_THREADS, 1),
                            poolConfig.getAttributeIntValue(CFG_THREAD_POOL_MIN_THREADS, 1),
                            poolConfig.getAttributeIntValue(CFG_THREAD_POOL_MAX_THREADS, 10),
                            poolConfig.getAttributeLongValue(CFG_THREAD_POOL_MAX_IDLE_THREADS, 60000L));
        }
        return threadPool;
    }

    public static DiagnosticsCenter getDiagnosticsCenter() {
        return diagnosticsCenter;
    }

    static void setDiagnosticsCenter(DiagnosticsCenter center) {
        diagnosticsCenter = center;
    }

    public static MetricsCenter getMetricsCenter() {
        return metricsCenter;
    }

    public static boolean isTimeDiagnosticsEnabled() {
        return timeDiagnosticsEnabled;
    }

    public static void setTimeDiagnosticsEnabled(boolean enabled) {
        timeDiagnosticsEnabled = enabled;
        // Forwarded only when a diagnostics centre exists; the field keeps the value either way.
        if (null != diagnosticsCenter)
            diagnosticsCenter.setTimeDiagnosticsEnabled(enabled);
    }


    // JMS ----------------------------------------------------------------------------------------

    /**
     * Starts the connections, once every part has set up its listeners.
     */
    public static void completeJMSInitialization() {
        try {
            // A JMS connection delivers to its consumers only after start, so listeners set up
            // earlier receive nothing until this call.
            if (null != topicConnection)
                topicConnection.start();
            if (null != queueConnection)
                queueConnection.start();
        } catch (JMSException e) {
            getLogFacility().error().write(e);
        }
        // Only an in-process AppAdmin takes part; a proxy has nothing to complete.
        if (appAdmin instanceof AppAdmin)
            ((AppAdmin) appAdmin).completeJMSInitialization();
        if (null != processOperator)
            processOperator.completeJMSInitialization();
    }

    private static void closeJMS() {
        try {
            if (null != topicConnection)
                topicConnection.close();
            if (null != queueConnection)
                queueConnection.close();
        } catch (JMSException e) {
            getLogFacility().error().write(e);
        }
        // Cleared whatever the close outcome, so the null guards in initializeTopicConnection and
        // initializeQueueConnection let a later start build new connections.
        topicConnection = null;
        queueConnection = null;
        topicDestinationNameFactory = null;
        queueDestinationNameFactory = null;
        topicMethodInvocationRouter = null;
        queueMethodInvocationRouter = null;
        defaultTopicSession = null;
        defaultQueueSession = null;
    }

    public static TopicConnection getTopicConnection() {
        return topicConnection;
    }

    public static QueueConnection getQueueConnection() {
        return queueConnection;
    }

    public static synchronized TopicSession getDefaultTopicSession() {
        // Created on first use. ESSession instances need their own initialize call. On a
        // JMSException the session stays null, so the next call tries again.
        if (null == defaultTopicSession && null != topicConnection) {
            try {
                defaultTopicSession = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
                if (defaultTopicSession instanceof ESSession)
                    ((ESSession) defaultTopicSession).initialize();
            } catch (JMSException e) {
                getLogFacility().error().write(e);
            }
        }
        return defaultTopicSession;
    }

    public static synchronized QueueSession getDefaultQueueSession() {
        // The same lazy pattern as the topic session; the session is non-transacted and uses
        // auto-acknowledge.
        if (null == defaultQueueSession && null != queueConnection) {
            try {
                defaultQueueSession = queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
                if (defaultQueueSession instanceof ESSession)
                    ((ESSession) defaultQueueSession).initialize();
            } catch (JMSException e) {
                getLogFacility().error().write(e);
            }
        }
        return defaultQueueSession;
    }

    public static boolean isTopicProviderES() {
        return topicProviderES;
    }

    /**
     * Makes the connection of the parameters the process's topic connection, with its destination
     * name factory and method invocation router; does nothing once one is set.
     */
    public static synchronized void initializeTopicConnection(JMSRequestParameters parameters) {
        // A repeat call is a no-op once a connection exists, even when its parameters differ.
        if (null != topicConnection)
            return;
        try {
            JMSSystem.initialize();
            topicConnection = JMSSystem.getTopicConnection(parameters);
            topicDestinationNameFactory = JMSSystem.getDestinationNameFactory(parameters);
            topicMethodInvocationRouter = new JMSTopicMethodInvocationRouter(topicConnection);
            // Records whether the provider is the event service, which publish relies on.
            topicProviderES = topicConnection instanceof ESConnection;
            // The destination name helpers of the global system and of the application admin are
            // bound to the topic's name factory, so alert destinations become available from here
            // on.
            GlobalSystemJMSUtil.initialize(topicDestinationNameFactory);
            AppAdminJMSUtil.initialize(topicDestinationNameFactory);
        } catch (JMSException e) {
            getLogFacility().error().write(e);
        }
    }

    public static synchronized void initializeQueueConnection(JMSRequestParameters parameters) {
        if (null != queueConnection)
            return;
        try {
            // JMSSystem's no-argument initialize is called each time a connection is set up.
            JMSSystem.initialize();
            queueConnection = JMSSystem.getQueueConnection(parameters);
            queueDestinationNameFactory = JMSSystem.getDestinationNameFactory(parameters);
            queueMethodInvocationRouter = new JMSQueueMethodInvocationRouter(queueConnection);
        } catch (JMSException e) {
            getLogFacility().error().write(e);
        }
    }

    public static JMSDestinationNameFactory getTopicDestinationNameFactory() {
        return topicDestinationNameFactory;
    }

    public static JMSDestinationNameFactory getQueueDestinationNameFactory() {
        return queueDestinationNameFactory;
    }

    public static JMSTopicMethodInvocationRouter getTopicMethodInvocationRouter() {
        return topicMethodInvocationRouter;
    }

    public static JMSQueueMethodInvocationRouter getQueueMethodInvocationRouter() {
        return queueMethodInvocationRouter;
    }

    /**
     * Logs the alert and publishes it on the system alert destination, once a topic connection is
     * set up.
     */
    public static void publishSystemAlertEvent(SystemAlertEvent alert) {
        // Logged first, so the alert is recorded even without a topic connection.
        getLogFacility().warning().write(alert);
        publish(GlobalSystemJMSUtil.getSystemAlertDestination(), alert);
    }

    public static void publishSevereSystemErrorEvent(SevereSystemErrorEvent event) {
        // The same as the alert above, but logged at error level and sent to the system error
        // destination.
        getLogFacility().error().write(event);
        publish(GlobalSystemJMSUtil.getSystemErrorDestination(), event);
    }

    /**
     * Publishes the event on the topic through the default topic session: as it is under the
     * event service, else in an ObjectMessage. Does nothing without a topic connection.
     */
    private static void publish(String destination, Serializable event) {
        TopicSession session = getDefaultTopicSession();
        // Without a default topic session or a destination, the event is only the log entry its
        // caller wrote.
        if (null == session || null == destination)
            return;
        try {
            // A new publisher is created per call and closed in finally, even when the publish
            // fails.
            TopicPublisher publisher = session.createPublisher(session.createTopic(destination));
            try {
                // Under the event service, an event that is already a Message is sent as it is;
                // anything else is wrapped in an ObjectMessage, which is why events must be
                // Serializable.
                publisher.publish(topicProviderES && event instanceof Message ? (Message) event : session.createObjectMessage(event));
            } finally {
                publisher.close();
            }
        } catch (JMSException e) {
            getLogFacility().error().write(e);
        }
    }
}
