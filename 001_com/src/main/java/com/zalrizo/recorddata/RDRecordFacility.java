package com.zalrizo.recorddata;

import com.zalrizo.directory.DefaultDirectoryResource;
import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.SimpleDirectoryAccess;
import com.zalrizo.eventsrvc.ESEventBroker;
import com.zalrizo.eventsrvc.ESEventBrokerProxy;
import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.eventsrvc.IESAdminEventHandler;
import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.eventsrvc.event.ESPublisherAdvertiseAdminEvent;
import com.zalrizo.eventsrvc.event.ESPublisherUnadvertiseAdminEvent;
import com.zalrizo.eventsrvc.event.ESSubscriberSubscribeAdminEvent;
import com.zalrizo.eventsrvc.event.ESSubscriberUnsubscribeAdminEvent;
import com.zalrizo.eventsrvc.event.ESSubscriptionNotificationAdminEvent;
import com.zalrizo.jms.JMSDestinationNameFactory;
import com.zalrizo.jms.JMSRequestParameters;
import com.zalrizo.jms.JMSSystem;
import com.zalrizo.jms.eventsrvc.ESSession;
import com.zalrizo.jms.eventsrvc.topic.ESTopicAdminEventSubscriber;
import com.zalrizo.marketdata.MDUtilityFunctions;
import com.zalrizo.recorddata.backup.IRDBackupSupport;
import com.zalrizo.recorddata.diagnostics.RDRecordFacilityMonitor;
import com.zalrizo.recorddata.event.RDFeedEvent;
import com.zalrizo.recorddata.event.RDHandshakeEvent;
import com.zalrizo.recorddata.event.RDReplicationEvent;
import com.zalrizo.recorddata.event.RDSubscriptionEvent;
import com.zalrizo.recorddata.fields.IRDField;
import com.zalrizo.recorddata.fields.IRDTimedField;
import com.zalrizo.recorddata.fields.RDFieldCyclicDependenciesException;
import com.zalrizo.recorddata.fields.RDFieldsUtilityFunctions;
import com.zalrizo.recorddata.util.RDRecordCheckSum;
import com.zalrizo.rmi.RMIServiceProxyFactory;
import com.zalrizo.security.util.SecurityUtilities;
import com.zalrizo.util.ArrayQueueList;
import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.CmdArgParser;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.EventQueue;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.GlobalVariableRegistry;
import com.zalrizo.util.IEventDispatcher;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IQueue;
import com.zalrizo.util.IUninitializer;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.SBuffer;
import com.zalrizo.util.StringConvertUtilityFunctions;
import com.zalrizo.util.StringUtilityFunctions;
import com.zalrizo.util.TimerTask;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.dataloader.IRecordFilter;
import com.zalrizo.util.dataloader.IRecordProcessor;
import com.zalrizo.util.dataloader.RecordLoader;
import com.zalrizo.util.execstats.ExecStatsRecord;
import com.zalrizo.util.execstats.ExecStatsRecordCount;
import com.zalrizo.util.execstats.ExecStatsRecordNanos;
import com.zalrizo.util.execstats.ExecStatsThreadCpuTime;
import com.zalrizo.util.map.LongToObjectHashMap;
import com.zalrizo.util.map.ObjectToDoubleHashMap;
import com.zalrizo.util.map.OrderedMap;
import com.zalrizo.util.text.TextFormatter;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.PatternSyntaxException;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * This class implements the Record Data facility interface specification.
 */
public class RDRecordFacility implements IESAdminEventHandler, IRDRecordFacilityForProvider, IRecordFilter, IRecordProcessor, MessageListener
{

    /**
     * Read once from the useNewSubscription system property when the class loads. When true,
     * subscriber-added and subscription-notification admin events subscribe the record themselves,
     * and the indirect subscription timing stats are not collected.
     */
    private static final boolean newSubscriptionEnabled = Boolean.getBoolean("useNewSubscription");

    /**
     * Facility name passed to GlobalSystem.initialize by the standalone main entry point.
     */
    private static final String defaultFacilityName = "RecordDataFacility";

    /**
     * Literal value that setRecord turns into a cleared string field and that replay treats as "no
     * value". It is compared with equals, so only this exact lowercase word matches.
     */
    private static final String nullLiteral = "null";

    /**
     * Provider class instantiated for every configured provider entry in replay mode, in place of
     * the configured implementation class, because replay feeds records from the log file instead.
     */
    private static final Class<? extends RDProvider> defaultProviderClass = DummyRDProvider.class;

    /**
     * System property that switches on per-provider update counters and performance stats. The
     * same name with the suffix _names limits it to listed facilities, and with _interval it sets
     * the stats dump period in milliseconds.
     */
    private static final String debugPropertyName = "debugRDRecordFacility";

    /**
     * Column separator of the record log, used for the header line and for every record line.
     */
    private static final char fieldSeparator = '\t';

    /**
     * Separator inside a logged field entry such as Bid1..3, which setLoggedFieldNames expands to
     * Bid1, Bid2 and Bid3.
     */
    private static final String rangeDelimiter = "..";

    /**
     * Log column whose value comes from the record's parent name instead of a context field;
     * replay reads it back as the parent link and does not copy it into a field.
     */
    private static final String parentRecordIdField = "ParentRecordId";

    /**
     * Log column filled from the parent record name, the same source as the ParentRecordId column.
     */
    private static final String rootRecordIdField = "RootRecordId";

    /**
     * Prefix that turns a logged field pattern into an exclusion, removing names already collected
     * by earlier entries.
     */
    private static final String minusSign = "-";

    /**
     * Header columns that always start each log line.
     */
    private static final String[] defaultHeaderFields = { "RecordId" };

    /**
     * Header columns used when the config provider supplies no header fields; RecordId appears in
     * both arrays, and the LinkedHashSet in getLogHeaderFields keeps one copy.
     */
    private static final String[] extendedHeaderFields = { "RecordId", "Interval" };

    private static final int zeroValue = 0;

    /**
     * Concrete record class instantiated reflectively for copies sent to subscribers, for scratch
     * records during replay and for state snapshots.
     */
    private final Class<? extends RDRecord> recordImplClass;

    /**
     * JMS publishers keyed by root record name, not by topic name, so child records publish
     * through their root's entry. It also serves as a lock; code holding both this and
     * recordsName_ takes recordsName_ first.
     */
    private final Map<String,TopicPublisher> publishersByTopic = new HashMap<String,TopicPublisher>();

    /**
     * Last subscription or handshake time in milliseconds per record name, compared by
     * onSubscriberRemoved against subscriptionExpirationMillis to decide whether a name may be
     * unsubscribed now or must wait.
     */
    private final ObjectToDoubleHashMap<String> subscriptionTimes = new ObjectToDoubleHashMap<String>();

    /** List of structures incapsulating providers. */
    private final ProviderStructure[] providerStructures;

    /** Maps records' names to their true values */
    protected final Map<String,IRDRecord> recordsName_ = new HashMap<String,IRDRecord>();

    /**
     * Parsed from the facilityMode attribute with FacilityMode.valueOf, so an unknown value makes
     * the constructor throw; defaults to L1.
     */
    private final IRDRecordFacility.FacilityMode facilityMode;

    /** Names count limit for subscription. */
    private int maxNamesCount;

    /**
     * Period of the per-topic delayed update tasks. A value of 0 makes recordChanged publish right
     * away; it is set from delayedUpdating seconds times 1000 and changed later only by
     * changeDelayUpdate.
     */
    private long updateDelayMillis;

    /** Timer for delayed updating. */
    private Timer updateTimer;

    /** Update tasks by topic name, used for delayed updating. */
    private final Map<String,UpdateRecordTask> updateTasksByTopic;

    /**
     * Non-null only when separateThreadForUpdating is set; recordChanged then posts records here
     * and the queue's dispatcher calls updateSubscribers.
     */
    private EventQueue notificationQueue;

    /** Set in initializeTopicConnection. */
    private JMSDestinationNameFactory destinationNameFactory;

    /** Topic connection object for creating publishers. */
    private TopicConnection topicConnection;

    /** Topic session object for creating publishers and setting subscribers. */
    private TopicSession topicSession;

    /**
     * When true, events are published as objects directly; otherwise they are wrapped in
     * ObjectMessages, and onMessage unwraps incoming ones the same way.
     */
    private boolean topicProviderIsES;

    /**
     * Publisher on the facility's admin event destination used by fireRDEvent; created only for
     * facilities that publish over JMS.
     */
    private TopicPublisher adminPublisher;

    /**
     * Spreads the first run of each timer task over one period, so tasks created together do not
     * all fire at the same moment.
     */
    private final Random random;

    /** Object for resolving topic name for record. */
    private IRDTopicNameAssigner topicNameAssigner;

    /**
     * Decides which provider a record name belongs to and is told when a name is unsubscribed; it
     * receives the providers in creation order at initialization.
     */
    private final IRDProviderAssigner providerAssigner;

    /** Context for records and fields description. */
    private final RDMultiRecordContext multiRecordContext;

    /**
     * Maps a record name to a context id; createRecord uses the default context when it returns
     * null.
     */
    private final IRDContextAssigner contextAssigner;

    /**
     * Either empty or an underscore plus the configured suffix; appended to every topic name and
     * stripped from names found in admin events.
     */
    private final String topicNameSuffix;

    /**
     * Topic name per subscribed record. getRecordContainer treats a record missing here as not yet
     * subscribed. Accessed under the publishersByTopic lock.
     */
    private final Map<String,String> topicNameByRecord;

    /** Contains topic names as keys and sets of record names as values. Lock $recordsName_ before access. */
    private final Map<String,HashSet<String>> childNamesByRoot;

    /**
     * Topic-form names seen in subscriber-added admin events. It is concurrent so admin event
     * threads and unsubscribeWithLock can read it without holding recordsName_.
     */
    private final Set<String> subscribedNames = Collections.newSetFromMap(new ConcurrentHashMap<String,Boolean>());

    /**
     * Facility name, set only through updateNames so that logName and topicPrefix follow it.
     */
    private String facilityName;

    private String logName;

    /**
     * Facility name plus the destination name delimiter; set only once both the name and a
     * destination factory exist, and used by extractRecordName to cut the facility part off topic
     * names.
     */
    private String topicPrefix;

    /**
     * Server name from the config provider, placed in the component name of facilities that
     * publish over JMS.
     */
    private final String serverName;

    /** Maps parent record names to their child records. Guarded by itself. */
    private final Map<String,Map<String,IRDRecord>> childRecordsByParent;

    /** Holding names requested for subscription. Guarded by itself. */
    private final Set<String> requestedNames;

    /**
     * Accessed from different threads.
     */
    private boolean subscriptionLimitHit = false;

    /**
     * When false, updateSubscribers does nothing at all: no publishing, no logging and no clearing
     * of update flags.
     */
    private boolean sendUpdatesToProxies = true;

    /**
     * Diagnostics level, 0, 1 or 2 as set by initDiagnostics, which maps other system property
     * values to 0; setDiagnotiscsLevel stores any value given.
     */
    private int diagnosticsLevel = 0;

    /**
     * Record names that diagnostic messages and isNameDiagnosed are limited to; null when not
     * configured.
     */
    private String[] diagnosticRecordNames;

    /**
     * Field names that diagnostic messages include; null when not configured.
     */
    private String[] diagnosticFieldNames;

    /**
     * Guards the logging and replay state: writer, file name and template, record filters, logged
     * field list, loader and replay parameters.
     */
    private final Object stateLock = new Object();

    /** Is logging active. */
    private volatile boolean recordLoggingActive = false;

    /**
     * Set only after startRecordLogging has written every cached record; until then regular
     * updates are not logged, so the initial snapshot is not mixed with live lines.
     */
    private volatile boolean logStartPending = false;

    /**
     * Base time for the Interval log column, reset at each start of logging.
     */
    private volatile long logStartTime;

    /**
     * Log file name as configured, which may contain placeholders expanded at each logging start.
     */
    private String recordsLogFileTemplate = null;

    /**
     * Log file name after placeholder expansion; equals the template until logging has started
     * once.
     */
    private String recordsLogFileName = null;

    /** Writer for record updates log. */
    private PrintWriter recordLogWriter = null;

    /** Stores time when last log message was created. */
    private long lastLogTime;

    /**
     * Header columns, built lazily by getLogHeaderFields.
     */
    private Set<String> logHeaderFields;

    /**
     * Non-header field names logged after the header columns, in the order set by
     * setLoggedFieldNames.
     */
    private String[] logFields;

    /**
     * Fixed at construction; in replay mode providers are dummies, records come from the log, and
     * logging to file is refused.
     */
    private final boolean replayMode;

    /** Log replayer. */
    private RecordLoader replayLoader = null;

    /** 1.0 by default. */
    private double accelerationRatio = 1.0;

    /** Interval between replayed messages in milliseconds, -1 by default. */
    private long playbackInterval = -1;

    /**
     * Regex patterns of record names to log; an empty set lets every record through.
     */
    private final Set<String> logRecordFilter = new HashSet<String>();

    /** Set of filters. If is empty then allow all records. */
    private final Set<String> replayRecordFilter = new HashSet<String>();

    /** Number of times each message should be replayed. */
    private int timesToReplay = 1;

    /**
     * Formats and parses the Timestamp log column in GMT with US locale, using the configured
     * pattern.
     */
    private final SimpleDateFormat timestampFormat;

    private final String timestampFormatString;

    /**
     * When true, blank string values in replayed lines are skipped instead of stored.
     */
    private volatile boolean incrementalReplay;

    /**
     * Value stored for blank numeric columns during replay: NaN in incremental mode, negative
     * infinity otherwise.
     */
    private volatile double incrementalReplayValue;

    /**
     * Caches record suffixes by L1 record name without suffix, used in replay and logging.
     */
    private final ConcurrentHashMap<String,String[]> suffixCacheByName = new ConcurrentHashMap<String,String[]>();

    /**
     * Optional hook run on every record after it changes, and once on each newly created record.
     */
    private IRDProviderPostprocessor postprocessor = null;

    /** Subscriber for handshake events. */
    protected TopicSubscriber handshakeEventSubscriber_;

    /**
     * When true and the facility publishes over JMS, updateSubscribers leaves update flags set
     * after publishing.
     */
    private boolean serializeOnSocketSender = false;

    /** Backup support service, null if it is not available. */
    private IRDBackupSupport backupSupport;

    /**
     * Providers in creation order; a provider's position here is its index into providerStructures
     * and into the bit sets of providerBitsByName.
     */
    private final Map<RDProvider,ProviderStructure> providerStructureByProvider =
        new OrderedMap<RDProvider,ProviderStructure>();

    /**
     * Same providers keyed by configured name, used by the name-based provider queries and
     * commands.
     */
    private final Map<String,ProviderStructure> providerStructureByName =
        new OrderedMap<String,ProviderStructure>();

    /**
     * Facility properties, filled from the config list and the <facility>.Properties system
     * property before the providers are built.
     */
    private final RDProperties facilityProperties;

    /** Dispatcher for passing RD events in the same process. */
    private IEventDispatcher inprocessEventDispatcher;

    /**
     * Set when the in-process dispatcher also implements ISubscribedNameChecker;
     * onSubscriberRemoved skips names it reports as still subscribed.
     */
    private ISubscribedNameChecker subscribedNameChecker;

    /**
     * Topic id of the topic named after the facility, stamped on every published event; stays 0 if
     * that lookup fails.
     */
    private int sourceId;

    private final RDConfigProvider configProvider;

    // Because it is created in method initializeFields
    private IRDField[] fields;

    // Because it is created in method initializeFields
    private int[][] fieldDependencies;

    /**
     * Index of the first field in calculation order that needs calculating, 0 when none does.
     */
    private int calculationStartIndex;

    /**
     * One task per distinct interval in milliseconds, built by initializeFields and scheduled by
     * the constructor.
     */
    private final LongToObjectHashMap<UpdateTimedFieldTask> timedFieldTasks =
        new LongToObjectHashMap<UpdateTimedFieldTask>();

    /**
     * When false and the topic provider is ES, setupHandshakeSubscribers listens for admin events
     * so that the last subscriber leaving unsubscribes records.
     */
    private final boolean staySubscribed;

    /**
     * True when inward adapters are not installed; such a facility creates no JMS objects and
     * delivers only to the in-process dispatcher.
     */
    private final boolean internalFacility;

    /**
     * When true, updateSubscribers sends a fresh copy holding only the changed fields instead of
     * the live record.
     */
    private final boolean copyRecordBeforeSending;

    /**
     * Raw comma-separated field names whose change lets an update reach subscribers; mutually
     * exclusive with fieldsNotTriggeringUpdates.
     */
    private String fieldsTriggeringUpdates;

    /**
     * Tags resolved from fieldsTriggeringUpdates on first use.
     */
    private IntArrayList updatingFieldTags;

    /**
     * Raw comma-separated field names that on their own do not let an update reach subscribers.
     */
    private String fieldsNotTriggeringUpdates;

    /**
     * Tags resolved from fieldsNotTriggeringUpdates on first use.
     */
    private IntArrayList nonUpdatingFieldTags;

    // In milliseconds
    private int subscriptionExpirationMillis = 30000;

    // Names waiting for delayed unsubscription
    private HashSet<String> pendingUnsubscribes = new HashSet<String>();

    /**
     * Holds the record cleaner created lazily by getCustomRecordCleaner.
     */
    private final AtomicReference<IRDRecordCleaner> customRecordCleanerRef =
        new AtomicReference<IRDRecordCleaner>();

    /**
     * Static, so the check spans every facility in the process: all providers built with a factory
     * method must name the same native library.
     */
    private static String nativeProviderName = null;

    /**
     * Native library name fixed by the first provider that uses a factory method.
     */
    private static String nativeLibraryName = null;

    /**
     * Enables provider update counters, the stats timer and performanceStats; derived from system
     * properties in the constructor.
     */
    private boolean debugEnabled;

    /** milliseconds */
    private long debugIntervalMillis;

    /**
     * Keyed by provider name plus a null key for updates whose provider cannot be named; filled
     * only when debug is on.
     */
    private final HashMap<String,UpdateCounter> updateCountersByProvider =
        new HashMap<String,UpdateCounter>();

    /**
     * Null unless debug is on; isCollectingPerformanceStats tests exactly this before any timing
     * is taken.
     */
    private final RDFStas performanceStats;

    /**
     * Map of record names to bit sets representing providers created in order from providerStructureByProvider.
     * A set bit means a subscription request was sent to that provider.
     */
    private final ConcurrentHashMap<String,BitSet> providerBitsByName = new ConcurrentHashMap<String,BitSet>();

    /**
     * JMS destination names that should not be subscribed by symbol suffix.
     */
    private final Set<String> helperTopicNames =
        Collections.newSetFromMap(new ConcurrentHashMap<String,Boolean>());

    /**
     * Flag to enable dumping stack trace on subscription or unsubscription.
     */
    private boolean dumpStackEnabled;

    /**
     * Monitor that every published update is registered with; parameters come from monitorInterval
     * and monitorDetailed.
     */
    private final RDRecordFacilityMonitor monitor;

    /**
     * Constructs RDRecordFacility from config provider and context objects.
     * @param configProvider configuration provider.
     * @param context record context.
     * @throws BadConfigFileException if could not load providers.
     */
    public RDRecordFacility(RDConfigProvider configProvider, RDMultiRecordContext context)
        throws BadConfigFileException
    {
        // The order of the steps below matters: the name must be set before RDProperties and the
        // diagnostics read it, and properties and fields must exist before providers are built.
        this.configProvider = configProvider;

        updateNames(configProvider.getName());

        this.facilityProperties = new RDProperties(getName());

        serverName = configProvider.getServerName();
        contextAssigner = configProvider.getContextAssigner();
        replayMode = configProvider.isReplayMode();
        setAccelerationRatio(configProvider.getAccelerationRatio());
        setPlaybackInterval(configProvider.getPlaybackInterval());
        timestampFormatString = configProvider.getTimestampFormat();
        copyRecordBeforeSending = configProvider.isCopyRecordBeforeSending();
        serializeOnSocketSender = configProvider.serializeOnSocketSenderThread();

        String configuredSuffix = configProvider.getTopicNameSuffix();
        // Example: configured suffix B gives _B, so record IBM maps to topic IBM_B; an empty
        // suffix adds nothing.
        this.topicNameSuffix = configuredSuffix.length() == 0 ? "" : "_" + configuredSuffix;

        childRecordsByParent = new HashMap<String,Map<String,IRDRecord>>();
        requestedNames = new HashSet<String>();
        topicNameByRecord = new HashMap<String,String>();
        childNamesByRoot = new HashMap<String,HashSet<String>>();
        multiRecordContext = context;
        random = new Random();

        // Get providers information and create providers.
        String providersResource = configProvider.getProvidersResource();
        if (providersResource == null) {
            throw new BadConfigFileException("'providersResource' attribute must be set.");
        }
        XMLData providersData = null;
        try {
            // The providers resource is required; load and parse failures both become
            // BadConfigFileException.
            providersData = XMLData.valueOfUrlWithException(providersResource);
        } catch (ResourceLoaderException e) {
            throw new BadConfigFileException(e);
        } catch (XMLBadDataException e) {
            throw new BadConfigFileException(e);
        }

        loadFacilityProperties();
        initDiagnostics();
        // initializeFields fills timedFieldTasks, which is read further down to decide whether a
        // timer is needed and to schedule the tasks.
        initializeFields();

        this.monitor = createMonitor(providersData);

        this.staySubscribed = providersData.getAttributeBooleanValue("staySubscribed", true);

        // A negative maxNameCount means unlimited; at Integer.MAX_VALUE filterByNameLimit returns
        // its input unchanged.
        this.maxNamesCount = providersData.getAttributeIntegerValue("maxNameCount", Integer.MAX_VALUE);
        if (this.maxNamesCount < 0) {
            this.maxNamesCount = Integer.MAX_VALUE;
        }

        // Configured in seconds with default 30; for example 45 becomes 45000 ms. A value of 0 or
        // less is logged and replaced by 30000.
        this.subscriptionExpirationMillis =
            providersData.getAttributeIntegerValue("subscriptionRequestExpiration", 30) * 1000;

        if (this.subscriptionExpirationMillis <= 0) {
            GlobalSystem.getLogFacility().error()
                .write(getName(), "subscriptionRequestExpiration" +
                       "is wrong. It should be positive. Set to default value " + 30);
            this.subscriptionExpirationMillis = 30000;
        }

        internalFacility = !configProvider.isInstallInwardAdapters();

        String topicAssignerClass = providersData.getAttributeStringValue("topicNameAssignerImplementationClass",
                                                                          (String)null);
        if (topicAssignerClass == null) {
            topicAssignerClass = RDDefs.DEFAULT_TOPIC_NAME_ASSIGNER_IMPLEMENTATION_CLASS;
        }

        try {
            // The topic name assigner needs a public no-argument constructor; any reflection
            // failure is logged and aborts construction.
            topicNameAssigner = (IRDTopicNameAssigner)Class.forName(topicAssignerClass).newInstance();
        } catch (Exception e) {
            GlobalSystem.getLogFacility().error()
                .write(getName(), "Cannot instantiate class: " + topicAssignerClass);
            GlobalSystem.getLogFacility().error().write(getName(), e);
            throw new BadConfigFileException(e);
        }

        initTriggeringFields(providersData);

        // The JMS connection and session must exist before any publisher is created below, so this
        // block comes first for facilities that publish over JMS.
        if (!internalFacility) {
            XMLData jmsData = configProvider.getJMSData();
            if (null != jmsData) {
                JMSSystem.initialize(jmsData);

                XMLData tmp = jmsData.getDocumentPart("TopicConnection", false);
                if (null != tmp) {
                    initializeTopicConnection(new JMSRequestParameters(tmp));
                } else {
                    initializeTopicConnection();
                }
            } else {
                initializeTopicConnection();
            }

            try {
                // Creates the facility-named publisher only to read its ESTopic id; any failure,
                // including a topic that is not an ESTopic, is logged and leaves sourceId at 0.
                TopicPublisher visitorAddresser = createPublisher(this.facilityName);
                sourceId = ((ESTopic)visitorAddresser.getTopic()).getTopicId();
            } catch (Throwable e) {
                GlobalSystem.getLogFacility().error().write(getName(), 0, "Could not generate unique record facility id...");
                GlobalSystem.getLogFacility().error().write(getName(), 2, e);
            }

            adminPublisher = createAdminEventPublisher();

            RMIServiceProxyFactory<IRDBackupSupport> factory =
                new RMIServiceProxyFactory<IRDBackupSupport>( IRDBackupSupport.class, "rdBackupRmi");
            // A backup service that cannot be reached only disables backup support;
            // registerWithBackup checks the connection again at the end of construction.
            try {
                backupSupport = factory.connect(false);
            } catch( CannotConnectException e ) {
                GlobalSystem.getLogFacility().debug().write(getName(), "Backup support is not available: " + e.getLocalizedMessage() );
                backupSupport =  null;
            }
        }

        recordImplClass = configProvider.getRecordImplementationClass(RDRecord.class);

        // set debug flag
        this.debugEnabled = Boolean.parseBoolean(System.getProperties().getProperty(debugPropertyName, "false"));
        // further restrict with names list
        if (this.debugEnabled) {
            // With a comma-separated _names list, debug stays on only if this facility's name is
            // listed; an empty list keeps it on.
            String[] tokens = UtilityFunctions.getTokens(System.getProperties().getProperty(debugPropertyName + "_names", ""), ",", true);
            if (null != tokens && tokens.length > 0) {
                this.debugEnabled = UtilityFunctions.indexOfInArray(getName(), tokens) >= 0;
            }
        }
        if (this.debugEnabled) {
            String intervalMillis = System.getProperties().getProperty(debugPropertyName + "_interval", "10000");
            // The interval property is parsed as a long, 10000 ms by default.
            this.debugIntervalMillis = Long.parseLong(intervalMillis);
            this.performanceStats = new RDFStas();
        } else {
            this.performanceStats = null;
        }

        this.facilityMode = IRDRecordFacility.FacilityMode.valueOf(
                providersData.getAttributeStringValue("facilityMode",
                    IRDRecordFacility.FacilityMode.L1.toString()));

        // Native provider library name that overrides provider settings
        String nativePropertyString = System.getProperty("RDCppProvider.library", "");

        // Create providers
        for (Iterator it = providersData.getDocumentPartsByTagName("RecordFacilityProvider"); it.hasNext();) {

            XMLData providerData = (XMLData) it.next();
            String implClass = providerData.getAttributeStringValue("implementationClass");
            String name = providerData.getAttributeStringValue("name", implClass);

            // Provider names must be unique in one resource; the name defaults to the
            // implementation class.
            if (providerStructureByName.containsKey(name)) {
                throw new BadConfigFileException("Duplicate providers '" + name + "' in '" + providersResource + "'.");
            }

            GlobalSystem.getLogFacility().debug().write(getName(), "Creating '" + name + "' provider...");

            String nativePropertyProvider = nativePropertyString;
            if (nativePropertyProvider.length() == 0) {
                nativePropertyProvider = providerData.getAttributeStringValue("nativeProviderLibraryName", "");
            }

            String factoryMethodName = providerData.getAttributeStringValue("factoryMethodName", null);

            // Only providers with a factoryMethodName take part in the native library check; the
            // first such provider sets the library for the process.
            if (factoryMethodName != null) {
                if (nativeLibraryName != null && !nativeLibraryName.equals(nativePropertyProvider)) {
                    throw new BadConfigFileException("Native providers use different native libraries: " +
                        "'" + nativePropertyProvider + "' is specified for '" + name + "' provider and " +
                        "'" + nativeLibraryName + "' is specified for '" + nativeProviderName + "'");
                }
                nativeLibraryName = nativePropertyProvider;
                nativeProviderName = name;
            }

            RDProvider provider;
            try {
                // In replay mode the configured class is ignored; factory-method providers are
                // built through a constructor taking four strings.
                if (replayMode) {
                    provider = defaultProviderClass.newInstance();
                } else if (factoryMethodName != null) {
                    provider = (RDProvider)UtilityFunctions.instantiateObject(implClass,
                            new Class[] { String.class, String.class, String.class, String.class },
                            new Object[] { nativePropertyProvider, factoryMethodName, providerData.getAttributeStringValue("factoryMethodLibrary"), providerData.getAttributeStringValue("nameConverterImplementationClass", null)});
                } else {
                    provider = (RDProvider)Class.forName(implClass).newInstance();
                }
            } catch (Exception e) {
                GlobalSystem.getLogFacility().error().write(getName(), e);
                GlobalSystem.getLogFacility().error().write(getName(), "Cannot instantiate class: " + implClass);
                throw new BadConfigFileException(e);
            }

            // The provider is wired to this facility and named before its queue exists and before
            // the facility is ready.
            provider.setRecordFacility(this);
            provider.setProviderName(name);
            provider.setProviderAlias(providerData.getAttributeStringValue("displayAlias", name));
            provider.setPropertiesResource(providerData.getAttributeStringValue("propertiesResource", null));
            providerData.setDefaultData(providersData);
            provider.initialzeOptionalComponents(providerData);

            // Each provider gets its own queue whose RequestDispatcher turns posted requests into
            // subscribe, unsubscribe, resubscribe and command calls on that provider.
            EventQueue subscriptionQueue =
                new EventQueue<Object>(
                        new RequestDispatcher(provider),
                        facilityName + ".subscription - " + implClass + " - " + name);
            subscriptionQueue.startDispatching();

            boolean isProviderCritical = providerData.getAttributeBooleanValue("isProviderCritical", true);

            ProviderStructure providerStruct = new ProviderStructure(provider, subscriptionQueue, isProviderCritical);

            // The index equals the count before insertion, so the first provider gets 0 and the
            // second 1, matching their positions in providerStructures and in the subscription bit
            // sets.
            provider.setProviderIndexInFacility(this.providerStructureByProvider.size());
            this.providerStructureByProvider.put(provider, providerStruct);
            this.providerStructureByName.put(name, providerStruct);

            if (this.debugEnabled) {
                this.updateCountersByProvider.put(name, new UpdateCounter());
            }
        }

        // The null-key counter collects updates whose provider field names no configured provider.
        if (this.debugEnabled) {
            this.updateCountersByProvider.put(null, new UpdateCounter());
        }

        // Convert collection to array for traversal during notifications.
        this.providerStructures = this.providerStructureByProvider.values().toArray(
                new ProviderStructure[this.providerStructureByProvider.size()]);

        String providerAssignerImplClassName = getProviderAssignerImplClassName(providersData);

        try {
            this.providerAssigner = createProviderAssigner(providerAssignerImplClassName);

            XMLData providerAssignerConfigData = null;
            String providerAssignerConfig = providersData.getAttributeStringValue("providerAssignerConfig", null);
            if (providerAssignerConfig != null) {
                try {
                    providerAssignerConfigData = XMLData.valueOfUrlWithException(providerAssignerConfig);
                } catch (Exception e) {
                    GlobalSystem.getLogFacility().error().write(
                            getName() + ": Failed to load provider assigner configuration '" + providerAssignerConfig + "'",
                            e);
                }
            }
            // The assigner receives providers in creation order; a config resource that fails to
            // load is logged and null is passed, while instantiation or initialization failures
            // abort construction.
            providerAssigner.initialize(
                    this.facilityName,
                    providerAssignerConfigData,
                    this.providerStructureByProvider.keySet().toArray(new RDProvider[this.providerStructureByProvider.size()]));
        } catch (Exception e) {
            GlobalSystem.getLogFacility().error().write(
                    getName() + ": Cannot instantiate class: " + providerAssignerImplClassName,
                    e);
            throw new BadConfigFileException(e);
        }

        this.postprocessor = createPostprocessor(providersData);

        // delayedUpdating is in seconds; for example 2 gives a 2000 ms update period.
        this.updateDelayMillis = providersData.getAttributeIntegerValue("delayedUpdating", 0) * 1000;
        boolean separateThreadForUpdating = providersData.getAttributeBooleanValue("separateThreadForUpdating", false);

        if( this.updateDelayMillis>0 && separateThreadForUpdating )
            throw new IllegalStateException("Delayed updates and separateThreadForUpdating should not be set simultaneously");

        // A timer is needed for delayed updates, for timed fields or for debug stats dumps.
        if (this.updateDelayMillis > 0 || this.timedFieldTasks.size() > 0 || debugEnabled) {
            updateTimer = new Timer("RDRecordFacility Delayed Updates Timer", /* daemon= */true);
        }

        // updateTasksByTopic is null without delayed updating; code touching it checks
        // updateDelayMillis first.
        if (this.updateDelayMillis > 0) {
            updateTasksByTopic = new ConcurrentHashMap<String,UpdateRecordTask>();
            GlobalSystem.getLogFacility().info().write(logName, "delayedUpdating=" + this.updateDelayMillis + " that potentially can cause RD update conflation, coalescing is ON");
        } else {
            updateTasksByTopic = null;
        }

        // Each first run lands randomly within one interval: for 5000 ms and nextDouble 0.3 the
        // first run comes after 3500 ms, then every 5000 ms.
        synchronized (timedFieldTasks) {
            for (UpdateTimedFieldTask task : timedFieldTasks.values()) {
                updateTimer.scheduleAtFixedRate(task, (long)(task.getInterval() * (1 - random.nextDouble())),
                                                task.getInterval());
            }
        }

        if (this.debugEnabled && this.debugIntervalMillis > 0) {
            updateTimer.scheduleAtFixedRate(new TimerTask(false) {
                    protected void onTimerEvent() {
                        dumpProviderStats();
                    }}, this.debugIntervalMillis, this.debugIntervalMillis);
        }

        // The separate update thread uses RecordQueue, which holds a record at most once, so
        // bursts of updates to one record collapse into one publish.
        if( separateThreadForUpdating )
        {
            RecordQueue recordQueue = new RecordQueue( providersData.getAttributeStringValue( "esQueueToMonitor", null ),
                                                       providersData.getAttributeIntegerValue( "esPublishingDelay", 200 ),
                                                       providersData.getAttributeIntegerValue( "esQueueSizeThreshold", 10 ) );
            GlobalSystem.getLogFacility().info().write(logName, "separateThreadForUpdating=true, created " + recordQueue + ", coalescing is ON");
            notificationQueue =
                new EventQueue<IRDRecord>( new NotificationQueueDispatcher(), getName() + ".notification.queue", recordQueue );
            notificationQueue.startDispatching();
        } else {
            GlobalSystem.getLogFacility().info().write(logName, "separateThreadForUpdating=false, coalescing is OFF");
        }

        if (configProvider.isInstallInwardAdapters()) {
            try {
                RDRecordFacilityAdapterManager.getInstance().createInwardAdapters(
                        configProvider.getInwardAdapterListConfigProvider(), this);
            } catch (Exception e) {
                throw new BadConfigFileException(e);
            }
        }

        // Logging and replay filters must be set before logging can start below.
        setLoggedFieldNames(configProvider.getFieldsToLog());
        setRecordLoggingNamesFilter(configProvider.getRecordsToLog());
        setPlaybackRecordsFilter(configProvider.getRecordsToReplay());
        setIncrementalReplayMode(configProvider.incrementalReplayMode());

        this.timestampFormat = new SimpleDateFormat(timestampFormatString, Locale.US);
        this.timestampFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        // Outside replay mode the log file template is set now, falling back to the default
        // template when none is configured.
        if (!replayMode) {
            setRecordsLogFileName(configProvider.getRecordsLogFileName());
        }

        GlobalSystem.registerUninitializer(new RDFUninitializer());

        // Logging requested in replay mode is refused with a warning.
        if (configProvider.logRecords()) {
            if (replayMode) {
                GlobalSystem.getLogFacility().warning().write(getName(),
                                                              "Can not log records because facility is in replay mode");
            } else {
                startRecordLogging();
            }
        }

        // Handshake and replication subscribers exist only for facilities that publish over JMS.
        if (!internalFacility) {
            setupHandshakeSubscribers();
        }

        // Precaching runs on its own thread, so construction does not wait for it.
        precacheSymbols(providersData);

        // Providers are told the facility is ready only after queues, assigners, timers and
        // subscribers all exist.
        for (ProviderStructure providerStructure : this.providerStructures) {
            providerStructure.getProvider().onFacilityIsReady();
        }

        String componentName = createComponentName() + "::" + GlobalSystem.getProcessHandle();

        try {
            if (GlobalSystem.isUseAppAdmin()) {
                GlobalSystem.getAppAdmin().notifyComponentOperatorIsReady(componentName, null);
            }
        } catch (Exception e) {
            GlobalSystem.getLogFacility().error().write(getName(), e);
        }

        // Registering with backup may subscribe names from the backup snapshot, so it runs after
        // providers are ready.
        registerWithBackup(componentName);

        StringBuilder b = new StringBuilder(1024);
        b.append("Facility '").append(getName()).append("'");
        b.append(" with sourceId ").append(this.sourceId);
        b.append(" and topic name suffix '").append(this.topicNameSuffix).append("'");
        b.append(" is created. Backup support is ").append(backupSupport == null ? "off" : "on");
        b.append(". Providers count: ").append(this.providerStructures.length);
        b.append(", providers list: ").append(this.providerStructureByName.keySet().toString());

        GlobalSystem.getLogFacility()
            .debug()
            .write(getName(), b);

        registerDumpStackListener();
    }

    /**
     * Toggles dumpStackEnabled when the global variable <facility>.dumpStackOnSubscription
     * changes; any value other than true, ignoring case, turns it off.
     */
    private void registerDumpStackListener() {
        GlobalVariableRegistry
            .getInstance()
            .addListener(
                getName() + ".dumpStackOnSubscription",
                new GlobalVariableRegistry.IGlobalVariableListener() {

                    public void onEvent(final GlobalVariableRegistry.GlobalVariableEvent event) {
                        dumpStackEnabled = "true".equalsIgnoreCase(event.getValue());
                    }

                });
    }

    /**
     * Logs a stack dump if the '&lt;facility name&gt;.dumpStackOnSubscription' global
     * variable is set to true. Use only to monitor subscriptions and unsubscriptions locally.
     */
    public void dumpStackOnSubscription(
        final IRDRecordFacilityListener facilityListener,
        final String messageType,
        final String... recordNames
    ) {
        // The flag is checked first so the stack output is not built while dumping is off.
        if (!dumpStackEnabled) {
            return;
        }
        final String output =
            RDUtilityFunctions.getDumpStackOnSubscriptionOutput(facilityListener, messageType, recordNames);
        GlobalSystem
            .getLogFacility()
            .debug()
            .write(getName(), output);
    }

    /**
     * Builds the optional postprocessor named by postprocessorImplementationClass. With a
     * postprocessorConfig attribute and a public String constructor, that constructor receives the
     * config; otherwise the no-argument constructor is used. Returns null when no class is
     * configured, and any failure becomes BadConfigFileException.
     */
    private IRDProviderPostprocessor createPostprocessor( XMLData providersData ) throws BadConfigFileException
    {
        IRDProviderPostprocessor postprocessor_ = null;

        // Create provider postprocessor.
        String postprocessorClassName =
            providersData.getAttributeStringValue("postprocessorImplementationClass", null);
        if (postprocessorClassName != null) {
            try {
                Class postprocessorClass = Class.forName(postprocessorClassName);

                Constructor constructorWithConfig = null;
                String postprocessorConfig = providersData.getAttributeStringValue("postprocessorConfig", null);
                if (postprocessorConfig != null) {
                    try {
                        // A missing String constructor falls back to the no-argument constructor
                        // below.
                        constructorWithConfig = postprocessorClass.getConstructor(String.class);
                    } catch (NoSuchMethodException e) {
                    }
                }

                if (constructorWithConfig == null) {
                    postprocessor_ = (IRDProviderPostprocessor)postprocessorClass.newInstance();
                } else {
                    postprocessor_ =
                        (IRDProviderPostprocessor)constructorWithConfig.newInstance(postprocessorConfig);
                }

                // The postprocessor is initialized with the facility before the constructor stores
                // it.
                postprocessor_.initialize(this);
            } catch (Exception e) {
                GlobalSystem.getLogFacility().error().write(getName(), "Cannot instantiate class: " +
                                                            postprocessorClassName);
                GlobalSystem.getLogFacility().error().write(getName(), e);
                throw new BadConfigFileException(e);
            }
        }

        return postprocessor_;
    }

    /**
     * @param logFields fields to be logged or null.
     */
    public void setLoggedFieldNames(Set<String> logFields)
    {
        // Resolves the logged field list. Null means every field of every context; a single entry
        // naming an existing resource is replaced by the comma-separated names read from it; each
        // entry is then expanded as a numeric range or matched as a regex pattern.
        Set<String> allLoggedFields = collectAllFieldNames();

        if (logFields != null) {
            if (logFields.size() == 1) {
                final String fileName = logFields.iterator().next();
                try {
                    if (ResourceLoader.doesResourceExist(fileName)) {
                        // file exists, read names and apply patterns
                        logFields.clear();
                        try {
                            final BufferedReader br =
                                new BufferedReader(new InputStreamReader(new ByteArrayInputStream(ResourceLoader.load(fileName))));
                            for (String line = br.readLine(); line != null; line = br.readLine()) {
                                if (!line.trim().isEmpty()) {
                                    logFields.addAll(Arrays.asList(UtilityFunctions.getTokens(line, ",", true, true)));
                                }
                            }
                        } catch (Exception e) {
                            GlobalSystem.getLogFacility().error().write(
                                getName() + ": could not read field names file '" + fileName + "': ",
                                e);
                        }

                        // A file yielding no names falls back to every known field.
                        if (logFields.isEmpty()) {
                            GlobalSystem.getLogFacility().warning().write(
                                getName() + ": Could not obtain field names from file '" + fileName + "', will log all available fields.");
                            logFields = allLoggedFields;
                        }
                    }
                } catch (ResourceLoaderException e) {
                }
            }

            Set<String> afterAdd = new LinkedHashSet<String>(logFields.size());
            for (String fieldName : logFields) {
                // Example: Bid1..3 has dotsPos 4; scanning back stops at index 2, giving prefix
                // Bid, start 1 and end 3, so Bid1, Bid2 and Bid3 are added. An entry starting with
                // .. has dotsPos 0 and is treated as a pattern instead.
                int dotsPos = fieldName.indexOf(rangeDelimiter);
                if (dotsPos > 0) {
                    int firstDigitPos = dotsPos - 1;
                    // start looking for field numeric tag
                    for (; firstDigitPos >= 0 && Character.isDigit(fieldName.charAt(firstDigitPos)); firstDigitPos--) {
                    }
                    String fieldNamePrefix = "";
                    if (firstDigitPos >= 0) {
                        fieldNamePrefix = fieldName.substring(0, firstDigitPos + 1);
                    }
                    try {
                        // When no digits precede the delimiter the start text is empty, parsing
                        // fails, and the entry is logged and skipped.
                        int rangeStart = Integer.parseInt(fieldName.substring(firstDigitPos + 1, dotsPos));
                        int rangeEnd = Integer.parseInt(fieldName.substring(
                            dotsPos + rangeDelimiter.length(),
                            fieldName.length()));
                        for (int i = rangeStart; i <= rangeEnd; i++) {
                            afterAdd.add(fieldNamePrefix + String.valueOf(i));
                        }
                    } catch (NumberFormatException e) {
                        GlobalSystem.getLogFacility().error().write(
                            getName() + ": Failed to parse field numbers from name '" + fieldName + "': ",
                            e);
                    }
                } else {
                    // Entries are applied in order, so an exclusion entry removes only names added
                    // by earlier entries.
                    applyFieldNamePattern(allLoggedFields, fieldName, afterAdd);
                }
            }
            logFields = afterAdd;
        } else {
            logFields = allLoggedFields;
        }

        // Header fields are removed from the list because logRecord writes them in the header part
        // of each line.
        synchronized( stateLock )
        {
            // header fields are written separately
            logFields.removeAll(getLogHeaderFields());
            this.logFields = logFields.toArray(new String[logFields.size()]);
        }
    }

    /**
     * Reads a symbol list resource on a separate thread and subscribes all of its names. With
     * cacheResourceInterval above 0 seconds, a daemon timer then rewrites the resource from the
     * current record names at that period.
     */
    private final void precacheSymbols(XMLData providersData) {
        String cacheResourceFile = providersData.getAttributeStringValue("cacheResourceFile", null);
        final int cacheResourceInterval = providersData.getAttributeIntegerValue("cacheResourceInterval", 0);
        if (cacheResourceFile != null) {
            new Thread() {
                public void run() {
                    final List symbols = new ArrayList();
                    RDUtilityFunctions.readSymbolList(cacheResourceFile, symbols);
                    final String[] symbolNames = new String[symbols.size()];
                    symbols.toArray(symbolNames);

                    GlobalSystem.getLogFacility().info().write(RDRecordFacility.this.getName(), "Started precaching " + symbols.size() + " symbols at " + new Date());

                    try {
                        getRecordsAndStartListening(symbolNames);
                    } catch (RDException e) {
                        GlobalSystem.getLogFacility().error().write(RDRecordFacility.this.getName(), e);
                    }

                    GlobalSystem.getLogFacility().info().write(RDRecordFacility.this.getName(), "Finished precaching " + symbols.size() + " symbols at " + new Date());

                    if (cacheResourceInterval > 0) {
                        // The interval is in seconds; for example 60 writes after 60000 ms and
                        // then every 60000 ms.
                        new Timer("RDRecordFacility File Update Timer", /* daemon= */true).scheduleAtFixedRate(
                                         createCacheResourceTask(cacheResourceFile),
                                         cacheResourceInterval * 1000,
                                         cacheResourceInterval * 1000);
                    }
                }
            }.start();
        }
    }

    /**
     * Patterns are full-match Java regexes: Bid.* matches Bid1 but Bid does not. A leading minus
     * removes matching names from matchedFieldNames instead of adding matches from
     * collectedFieldNames. An invalid regex is logged and skipped.
     */
    private void applyFieldNamePattern(Set<String> collectedFieldNames, String fieldNamePattern, Set<String> matchedFieldNames) {
        try {
            if (fieldNamePattern.startsWith(minusSign)) {
                fieldNamePattern = fieldNamePattern.substring(minusSign.length());
                for (Iterator<String> it = matchedFieldNames.iterator(); it.hasNext();) {
                    if (it.next().matches(fieldNamePattern)) {
                        it.remove();
                    }
                }
            } else {
                for (String fieldName : collectedFieldNames) {
                    if (fieldName.matches(fieldNamePattern)) {
                        matchedFieldNames.add(fieldName);
                    }
                }
            }
        } catch (PatternSyntaxException e) {
            GlobalSystem.getLogFacility().error().write(
                    getName(),
                    "Invalid field name pattern '" + fieldNamePattern + "', it will be ignored.");
        }
    }

    /**
     * Union of the field names of all contexts; when the multi-context returns null, only the
     * default context is used.
     */
    private Set<String> collectAllFieldNames() {
        IRDRecordContext[] contexts = multiRecordContext.getAllContexts();
        if (contexts == null) {
            contexts = new IRDRecordContext[] { multiRecordContext.getDefaultContext() };
        }
        Set<String> allLoggedFields = new HashSet<String>();
        for (IRDRecordContext context : contexts) {
            for (String fieldName : context.getFieldNames()) {
                allLoggedFields.add(fieldName);
            }
        }
        return allLoggedFields;
    }

    /**
     * Drops backup support when the service does not know this facility or rejects its name and
     * suffix. Otherwise it subscribes every name in the snapshot the service returns for this
     * facility.
     */
    private void registerWithBackup(String componentName) {
        if( backupSupport != null )
        {
            if( !backupSupport.isFacilityRegistered(getName()) )
            {
                GlobalSystem.getLogFacility().warning()
                    .write(getName(), "Facility '" + getName() + "' is not registered in Backup support service.");
                backupSupport = null;
            } else {
                backupSupport.registerFacility(componentName);
                Configurator config = new Configurator();
                config.setPropertyValue("facilityName", getName());
                config.setPropertyValue("topicNameSuffix", topicNameSuffix);
                String errorMsg = backupSupport.validateFacilityInfo(config);
                if( errorMsg != null )
                {
                    GlobalSystem.getLogFacility().error()
                        .write(getName(), "Facility '" + getName() + "' did not pass validity check in Backup support service: " + errorMsg);
                    backupSupport = null;
                }
            }
        }

        if (backupSupport != null) {
            String[] snapshot =
                backupSupport.getSubscribedNamesSnapshot(getName());
            if( snapshot != null ) {
                try {
                    getRecordsAndStartListening(snapshot);
                } catch (RDException e) {
                    GlobalSystem.getLogFacility().error().write(getName(), e);
                }
            }
        }
    }

    /*
     * affects only updates to Subscriber. Updates can be mutually exclusive by 2 parameters fieldsToTriggerUpdatesToSubscribers and fieldsNotToTriggerUpdatesToSubscribers
     */
    protected void initTriggeringFields( XMLData providersData ) throws BadConfigFileException
    {
        // Only one of the two lists may be set; both set is a configuration error. The names are
        // resolved to tags lazily by getUpdatingFields and getNonUpdatingFields.
        fieldsTriggeringUpdates = providersData.getAttributeStringValue("fieldsToTriggerUpdatesToSubscribers", null);
        fieldsNotTriggeringUpdates = providersData.getAttributeStringValue("fieldsNotToTriggerUpdatesToSubscribers", null);
        if( fieldsTriggeringUpdates != null && fieldsNotTriggeringUpdates != null )
        {
            RDConfigurationException unsupportedOperationException = RDConfigurationException.createMutuallyExclusiveAttributesException(new String[]{"fieldsToTriggerUpdatesToSubscribers", "fieldsNotToTriggerUpdatesToSubscribers"});
            throw new BadConfigFileException(unsupportedOperationException);
        }

        if( fieldsTriggeringUpdates != null || fieldsNotTriggeringUpdates != null )
            GlobalSystem.getLogFacility().info().write(logName, "fieldsToTriggerUpdatesToSubscribers or fieldsNotToTriggerUpdatesToSubscribers are present that potentially can cause RD update suppression, coalescing is ON");
    }

    /*
     * returns provider assigner class name, from config file data;
     * if attribute providerAssignerImplementationClass is not present uses default provider assigner class
     */
    public static String getProviderAssignerImplClassName(XMLData providersData) {
        // Defaults to RDDummyProviderAssigner when the attribute is absent.
        return providersData.getAttributeStringValue("providerAssignerImplementationClass",
                RDDummyProviderAssigner.class.getName());
    }

    /*
     * creates provider assigner instance for specified class
     */
    public static IRDProviderAssigner createProviderAssigner(String providerAssignerImplClassName) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // The class needs a public no-argument constructor; reflection errors are thrown to the
        // caller.
        return (IRDProviderAssigner) Class.forName(providerAssignerImplClassName).newInstance();
    }

    public boolean serializeOnSocketSenderThread() {
        return serializeOnSocketSender;
    }

    public String getName()
    {
        return facilityName;
    }

    /**
     * For facility Feed, logName becomes the runtime class's simple name followed by (Feed).
     */
    private void updateNames(final String facilityName) {
        this.facilityName = facilityName;
        this.logName = "" + getClass().getSimpleName() + "(" + this.facilityName + ")";
        updateTopicPrefix();
    }

    /**
     * The topic prefix and the helper topic set both depend on the factory, so both are rebuilt
     * whenever it changes.
     */
    private void setDestinationNameFactory(final JMSDestinationNameFactory destinationNameFactory) {
        this.destinationNameFactory = destinationNameFactory;
        updateTopicPrefix();
        rebuildHelperTopics();
    }

    private String getTopicPrefix() {
        return topicPrefix;
    }

    private boolean isHelperTopic(final String topicName) {
        return helperTopicNames.contains(topicName);
    }

    /**
     * Collects the destination names of every helper topic, both with and without the facility
     * name in front, so that subscribeRecordForTopic can ignore them.
     */
    private void rebuildHelperTopics() {
        helperTopicNames.clear();
        final JMSDestinationNameFactory destinationNameFactory = this.destinationNameFactory;
        if (null != destinationNameFactory) {
            for (final String name : RDUtilityFunctions.ALL_HELPER_TOPIC_NAMES) {
                helperTopicNames.add(destinationNameFactory.createDestinationName(new Object[] {
                    this.facilityName, "event", name
                }));
                helperTopicNames.add(destinationNameFactory.createDestinationName(new Object[] {
                    "event", name
                }));
            }
        }
    }

    /**
     * For facility Feed the prefix is Feed followed by the factory's delimiter; it stays unchanged
     * while either part is missing.
     */
    private void updateTopicPrefix() {
        final String facilityName = this.facilityName;
        final JMSDestinationNameFactory factory = this.destinationNameFactory;
        if (null != facilityName && null != factory) {
            this.topicPrefix =
                facilityName.concat(factory.getDestinationNameDelimiter());
        }
    }

    /**
     * Records are their own locks; code that changes or publishes a record synchronizes on this
     * result, and checkRecordLock verifies it when RDRecord.CHECK_LOCKS is set.
     */
    public Object getLockObjForRecord(IRDRecord record)
    {
        return record;
    }

    public void onPublisherAdded(ESPublisherAdvertiseAdminEvent publisherAdvertiseAdminEvent)
    {
        // NOP
    }

    /**
     * Topics outside this facility's prefix give a null name and are ignored.
     */
    public void onSubscriberAdded(ESSubscriberSubscribeAdminEvent subscriberSubscribeAdminEvent)
    {
        final String topicName = subscriberSubscribeAdminEvent.getTopicName();
        final String recordName = extractRecordName(topicName);
        if (null != recordName) {
            if (newSubscriptionEnabled) {
                subscribeRecordForTopic(recordName);
            }
            // The name is stored with the topic suffix still attached, the same form that
            // unsubscribeWithLock builds with toTopicName.
            subscribedNames.add(recordName);
            // A new subscriber cancels any delayed unsubscribe pending for this name.
            cancelPendingUnsubscribe(recordName);
        }
    }

    /**
     * Subscribes the record behind a topic-form name, skipping helper topics. Example: with suffix
     * _B, IBM_B subscribes record IBM; subscription errors are logged and not thrown.
     */
    private void subscribeRecordForTopic(final String topicName) {
        if (null != topicName && !isHelperTopic(topicName)) {
            final long startTime =
                isCollectingPerformanceStats() ? this.performanceStats.directSubscriptionTime().makeTimeStamp()
                    : 0;
            final long startTimeTillNow =
                isCollectingPerformanceStats() ? this.performanceStats.directSubscriptionCpuTime().makeTimeStamp()
                    : 0;
            final String recordName = stripTopicSuffix(topicName);
            if (null != recordName) {
                try {
                    getRecordAndStartListening(recordName);
                } catch (final RDRecordFacilityException e) {
                    GlobalSystem.getLogFacility().error().write(getName(), e);
                }
            }
            if (isCollectingPerformanceStats()) {
                this.performanceStats.directSubscriptionTime().processDiff(startTime);
                this.performanceStats.directSubscriptionCpuTime().processDiff(startTimeTillNow);
            }
        }
    }

    /**
     * Names without the suffix come back unchanged; with an empty suffix every name ends with it
     * and nothing is removed.
     */
    private String stripTopicSuffix(final String topicName) {
        String result = topicName;
        if (!UtilityFunctions.isEmpty(topicName) && topicName.endsWith(topicNameSuffix)) {
            result = topicName.substring(0, topicName.length() - topicNameSuffix.length());
        }
        return result;
    }

    /**
     * Returns true if a delayed unsubscribe was pending, which getRecordContainer treats as a
     * reason to run the subscription again.
     */
    private boolean cancelPendingUnsubscribe(final String topicName) {
        synchronized (pendingUnsubscribes) {
            return pendingUnsubscribes.remove(topicName);
        }
    }

    public void onPublisherRemoved(ESPublisherUnadvertiseAdminEvent publisherUnadvertiseAdminEvent)
    {
        // NOP
    }

    public void onSubscriberNotification(ESSubscriptionNotificationAdminEvent subscriptionNotificationAdminEvent)
    {
        try {
            final String recordName =
                extractRecordName(subscriptionNotificationAdminEvent.getNotificationTopic().getTopicName());
            if (null != recordName && newSubscriptionEnabled) {
                subscribeRecordForTopic(recordName);
            }
        } catch (final JMSException e) {
            GlobalSystem.getLogFacility()
                .error()
                .write(getName(), "Could not get topic name from event " + subscriptionNotificationAdminEvent);
        }
    }

    public void onSubscriberRemoved(ESSubscriberUnsubscribeAdminEvent subscriberUnsubscribeAdminEvent)
    {
        // Only the removal of the last subscriber in the whole network leads to unsubscription.
        if (!subscriberUnsubscribeAdminEvent.isLastSubscriberInNetwork()) {
            return;
        }

        onSubscriberRemoved(extractRecordName(subscriberUnsubscribeAdminEvent.getTopicName()));
    }

    /**
     * Unsubscribes records published on the given topic after its last subscriber is gone.
     * Records requested recently are unsubscribed later by a scheduled task.
     */
    public void onSubscriberRemoved(final String recordName)
    {
        // Unsubscribes the child records listed under this topic-form name once they are old
        // enough; callers must not hold record locks, since recordsName_ and publishersByTopic are
        // taken here.
        if (recordName == null)
            return;

        // For each child name: skipped when backup support refuses; unsubscribed and dropped when
        // its last subscription is older than subscriptionExpirationMillis and no in-process
        // checker still holds it; otherwise a delayed retry is scheduled. Example: expiration
        // 30000 ms and a subscription 10 s old, so a retry comes after another 30 s.
        synchronized (recordsName_) {
            synchronized (publishersByTopic) {
                HashSet<String> childNames = childNamesByRoot.get(recordName);
                if (childNames != null && childNames.size() > 0) {
                    for(Iterator<String> it = childNames.iterator(); it.hasNext();) {
                        String nextName = it.next();
                        if( backupSupport != null && !backupSupport.tryToUnsubscribe(facilityName, nextName) )
                            continue;

                        if( (System.currentTimeMillis() - subscriptionTimes.get(nextName))
                            >subscriptionExpirationMillis )
                        {
                            if (subscribedNameChecker == null
                                    || !subscribedNameChecker.isNameSubscribed(nextName)) {
                                unsubscribe(nextName);
                                it.remove();
                            }
                        } else {
                            schedulePendingUnsubscribe(recordName);
                        }
                    }
                }

                // The name leaves subscribedNames only once no child remains under it.
                if (childNames == null || childNames.isEmpty()) {
                    subscribedNames.remove(recordName);
                }
            }
        }
    }

    /**
     * Marks the name pending and schedules onSubscriberRemoved after subscriptionExpirationMillis.
     * A subscription in between removes the mark through cancelPendingUnsubscribe, and the timer
     * run then does nothing. Nothing is scheduled during global uninitialization.
     */
    private void schedulePendingUnsubscribe(final String recordName) {
        if (null == recordName) {
            return;
        }
        if (GlobalSystem.isUninitializing()) {
            return;
        }

        synchronized (pendingUnsubscribes) {
            pendingUnsubscribes.add(recordName);
        }

        // The timer takes the same lock order as other callers, recordsName_ then
        // publishersByTopic, before checking the pending mark.
        final TimerTask removalTask = new TimerTask(false) {
                public void onTimerEvent() {
                    synchronized (recordsName_) {
                        synchronized (publishersByTopic) {
                            synchronized (pendingUnsubscribes) {
                                if (pendingUnsubscribes.contains(recordName)) {
                                    onSubscriberRemoved(recordName);
                                }
                            }
                        }
                    }
                }
            };

        GlobalSystem.getTimer().schedule(removalTask, subscriptionExpirationMillis);
    }

    /** Accessing under $recordsName_ lock */
    private void addChildToRoot(String recordName, String topicName)
    {
        // Child sets are keyed by topic name, so every record published on one topic is listed
        // under it.
        HashSet<String> childNames = childNamesByRoot.get(topicName);
        if (childNames == null) {
            childNames = new HashSet<String>();
            childNamesByRoot.put(topicName, childNames);
        }
        childNames.add(recordName);
    }

    /** Accessing under $publishersByTopic lock */
    private String removeTopicForRecord(String recordName)
    {
        return topicNameByRecord.remove(recordName);
    }

    public boolean unsubscribe( String recordName )
    {
        return unsubscribe( recordName, true );
    }

    /**
     * Try unsubscribe with checking again if somebody had managed to subscribe
     */
    boolean unsubscribeWithLock( String recordName )
    {
        // Returns false without unsubscribing when an admin event has marked the record's topic as
        // subscribed again.
        String topicName = toTopicName( recordName );
        if( subscribedNames.contains( topicName ) )
            return false;

        boolean result;
        synchronized( recordsName_ )
        {
            result = unsubscribe( recordName, true );
        }

        return result;
    }

    /**
     * Posts unsubscription requests to each provider whose bit is set and that does not hold the
     * name internally, clearing those bits.
     */
    protected boolean unsubscribeProviders( String recordName )
    {
        // Go over the providers list and unsubscribe subscribed ones.
        boolean unsubscribed = false;
        // Returns true only if no provider holds the name internally and either some bit was
        // cleared or the assigner reported an unsubscribe. Example: bits 0 and 2 set and provider
        // 1 holding it internally, so providers 0 and 2 get requests but the result is false.
        boolean stillSubscribedElsewhere = false;
        BitSet bits = getProviderBits( recordName );
        for( int i = 0; i < providerStructures.length; i++ )
        {
            boolean subcribedInternally =
                providerStructures[ i ].getProvider().subscribedInternally( recordName );

            stillSubscribedElsewhere |= subcribedInternally;

            if( !subcribedInternally && bits.get( i ) )
            {
                if( diagnosticsLevel >= 1 )
                    GlobalSystem.getLogFacility().debug()
                        .write(getName(), "Unsubscribing from " + recordName + " on " + getName() + "::" +
                               providerStructures[ i ].getProvider().getName());

                dumpStackOnSubscription(null, "UnsubscriptionRequest", recordName);
                providerStructures[ i ].getSubscriptionQueue().postEvent( new UnsubscriptionRequest( recordName ) );
                bits.clear( i );
                unsubscribed = true;
            }
        }

        boolean extensionUnsubscribe = providerAssigner.onRecordUnsubscribed(recordName);

        return !stillSubscribedElsewhere && (unsubscribed || extensionUnsubscribe);
    }

    /**
     * Remove record from $recordsName_, unsubscribe by record topic from $publishersByTopic.
     */
    protected boolean unsubscribe( String recordName, boolean publishEvent )
    {
        // Nothing is removed unless unsubscribeProviders reports the name gone everywhere. Then
        // the topic link is dropped, the publisher is closed only for a root name, the record, its
        // children and their links are removed, and the name leaves requestedNames. Returns true
        // only if the record was cached; callers hold recordsName_.
        boolean result = false;

        boolean unsubscribed = unsubscribeProviders( recordName );

        if( unsubscribed )
        {
            String prevTopicName = null;
            // getRecord creates and caches the record when it is missing, so the removal below
            // always finds one.
            IRDRecord record = getRecord( recordName );
            String rootName = getRootName(record);
            synchronized(publishersByTopic)
            {
                TopicPublisher publisher;
                prevTopicName = removeTopicForRecord(recordName);
                if(recordName.equals(rootName) &&
                   ((publisher = publishersByTopic.remove(rootName)) != null))
                {
                    try {
                        // Errors while closing the publisher are ignored; the publisher has
                        // already been removed from the map.
                        publisher.close();
                    } catch (JMSException e) {
                    }
                }
            }

            if( publishEvent )
            {
                fireRDEvent( new RDSubscriptionEvent( recordName, RDSubscriptionEvent.NAME_REMOVED ) );
            }

            if( recordsName_.remove( recordName ) != null )
            {
                result = true;
                removeSuffixCache(recordName);
            }

            synchronized( childRecordsByParent )
            {
                // Children registered by getRecordForPublishing are removed together with their
                // parent, each with its own NAME_REMOVED event when events are published.
                Map childRecords = (Map)childRecordsByParent.remove( recordName );
                if( childRecords != null )
                {
                    synchronized(publishersByTopic)
                    {
                        for(Iterator it = childRecords.keySet().iterator(); it.hasNext(); )
                        {
                            String nextName = (String)it.next();
                            if( publishEvent )
                            {
                                fireRDEvent( new RDSubscriptionEvent( nextName, RDSubscriptionEvent.NAME_REMOVED ) );
                            }

                            recordsName_.remove( nextName );
                            publishersByTopic.remove( nextName );
                            removeTopicForRecord(nextName);
                        }
                    }
                }

                synchronized( requestedNames )
                {
                    requestedNames.remove(recordName);
                    // Falling below the limit clears subscriptionLimitHit: with limit 100 and 100
                    // requested names, removing one leaves 99, so the next overflow is logged as
                    // "is hit" again.
                    if( requestedNames.size() < getMaxNamesCount() )
                        subscriptionLimitHit = false;
                }
            }

            // Cancels and forgets the delayed update task of the record's former topic; a later
            // subscription on that topic creates a new task.
            if( updateDelayMillis != 0 )
            {
                if( prevTopicName != null )
                {
                    UpdateRecordTask updateRecordTask = updateTasksByTopic.remove( prevTopicName );
                    if( updateRecordTask != null )
                        updateRecordTask.cancel();
                }
            }
        } // if

        return result;
    }

    /**
     * The suffix cache is used only in replay mode and only for L1 names.
     */
    private void removeSuffixCache(String nameWithSuffix) {
        if (this.isReplayMode() && !RDRecordFacilityProxyBase.isL2Name(nameWithSuffix)) {
            this.suffixCacheByName.remove(RDUtilityFunctions.getL1NameWithoutSuffix(nameWithSuffix));
        }
    }

    public RDConfigProvider getConfigProvider()
    {
        return configProvider;
    }

    /**
     * Stamps the facility name on the event, hands it to the in-process dispatcher if any, then
     * publishes it on the admin topic for facilities that publish over JMS; publishing errors are
     * logged.
     */
    public void fireRDEvent( RDFeedEvent rdEvent )
    {
        if( rdEvent != null )
        {
            rdEvent.setName( facilityName );

            if( inprocessEventDispatcher != null )
                inprocessEventDispatcher.dispatchEvent( rdEvent );

            if( !internalFacility )
            {
                // Send JMS message also.
                try
                {
                    if( topicProviderIsES )
                        adminPublisher.publish( rdEvent );
                    else
                        adminPublisher.publish(
                                topicSession.createObjectMessage( rdEvent ) );
                }
                catch( JMSException e )
                {
                    GlobalSystem.getLogFacility().error().write(getName(), e);
                }
            }
        }
    }

    public String getTimestampFormatString()
    {
        return timestampFormatString;
    }

    /**
     * Creates and returns timer task which periodically writes all record names to 'cacheResourceFile'.
     */
    protected TimerTask createCacheResourceTask( final String cacheResourceFile )
    {
        // Creates a timer task that writes every cached record name to the cache resource; when no
        // record is cached nothing is written, so the previous file is kept.
        return new TimerTask()
            {
                protected void onTimerEvent()
                {
                    Collection symbolNames = getAllRecordNames();

                    if( symbolNames.size() > 0 )
                    {
                        String[] s = (String[])symbolNames.toArray( new String[symbolNames.size()] );
                        writeSymbolList( cacheResourceFile, s );
                    }
                }
            };
    }

    /**
     * Creates a unique component name to be supplied to component monitoring.
     */
    protected String createComponentName()
    {
        // Example: facility Feed without inward adapters gives RDF.Feed::INTERNAL_RDF; otherwise
        // the server name follows the double colon.
        return "RDF." + this.facilityName + "::" + (this.internalFacility ? "INTERNAL_RDF" : this.serverName);
    }

    /**
     * Writes passed list of symbols to the directory resource specified by 'fileName'.
     */
    protected void writeSymbolList( String fileName, String[] symbols )
    {
        // Writes one name per line and stores the bytes as a directory resource; write and
        // directory errors are logged only.
        try {
            StringWriter w = new StringWriter();
            for (int i = 0, ii = symbols.length; i < ii; i++) {
                w.write(symbols[i] + '\n');
            }

            w.flush();
            w.close();
            byte[] data = UtilityFunctions.stringToBytes(w.getBuffer().toString());
            SimpleDirectoryAccess.storeResource(fileName, new DefaultDirectoryResource(data));
        } catch( IOException e ){
            GlobalSystem.getLogFacility().error().write(getName() + ": Couldn't write to directory: ", e);
        } catch( DirectoryException e ){
            GlobalSystem.getLogFacility().error().write(getName() + ": No precaching information file were written: ", e);
        }
    }

    protected void initializeTopicConnection()
    {
        initializeTopicConnection(null);
    }

    /**
     * Runs only while no session exists. Explicit parameters take precedence; otherwise the global
     * connection is reused; with neither, only a log line is written and topicSession stays null.
     */
    protected void initializeTopicConnection(final JMSRequestParameters topicConnectionRequestParameters)
    {
        if (null == topicSession) {
            try {
                if (null != topicConnectionRequestParameters) {
                    topicConnection = JMSSystem.getTopicConnection(topicConnectionRequestParameters);
                    // The first connection built from explicit parameters also initializes the
                    // global one when none exists yet.
                    if (null != topicConnection && null == GlobalSystem.getTopicConnection()) {
                        GlobalSystem.initializeTopicConnection(topicConnectionRequestParameters);
                    }
                }
                if (null != topicConnection) {
                    topicSession = topicConnection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
                    if (topicSession instanceof ESSession) {
                        ((ESSession)topicSession).initialize(getName() + ":RDRecordFacility session");
                    }
                    // Both branches set the destination factory, which also fixes the topic prefix
                    // and helper topics.
                    setDestinationNameFactory(JMSSystem.getDestinationNameFactory(topicConnectionRequestParameters));
                    GlobalSystem.getLogFacility().debug().write(new Object[] {getName(), ": RDRecordFacility retrieved topic connection ", topicConnectionRequestParameters });
                } else if (null == topicConnection && null != GlobalSystem.getTopicConnection()) {
                    topicConnection = GlobalSystem.getTopicConnection();
                    topicSession = topicConnection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
                    if (topicSession instanceof ESSession) {
                        ((ESSession)topicSession).initialize(getName() + ":RDRecordFacility session");
                    }
                    setDestinationNameFactory(GlobalSystem.getTopicDestinationNameFactory());
                    GlobalSystem.getLogFacility().debug().write(getName(), "RDRecordFacility topic connection is defaulted to GlobalSystem");
                } else if( null != topicConnectionRequestParameters ) {
                    GlobalSystem.getLogFacility().debug().write(new Object[] {getName(), ": RDRecordFacility unable to retrieved a topic connection using ", topicConnectionRequestParameters });
                } else {
                    GlobalSystem.getLogFacility().warning().write(getName(), "RDRecordFacility is started without a JMS TopicConnection");
                }

                // Whether the provider is ES decides later how events are published and how
                // onMessage reads them.
                topicProviderIsES = GlobalSystem.isTopicProviderES();
            } catch (JMSException e) {
                GlobalSystem.getLogFacility().error().write(getName(), e);
            }
        }
    }

    /**
     * Setup event subscriber. The event subscriber listens for handshake request.
     */
    private void setupHandshakeSubscribers()
    {
        // Subscribes this facility to its handshake topic and its replication topic, both
        // delivering to onMessage; admin events are listened for only when records should not stay
        // subscribed.
        try
        {
            if( topicProviderIsES && !staySubscribed )
            {
                ESTopicAdminEventSubscriber adminEventsSubscriber = new ESTopicAdminEventSubscriber( this );
                adminEventsSubscriber.initialize( (ESSession)topicSession );
            }

            String name = destinationNameFactory.createDestinationName( new Object[] {getName(), "event", "handshake"});
            Topic topic_ = topicSession.createTopic( name );

            handshakeEventSubscriber_ = topicSession.createSubscriber( topic_ );
            handshakeEventSubscriber_.setMessageListener( this );

            if( !internalFacility )
            {
                // Setup subscription to on-demand replication requests.
                String helperTopicName =
                    destinationNameFactory.createDestinationName(
                        new Object[] { getName(), "event", "replication" });
                Topic helperTopic = topicSession.createTopic(helperTopicName);
                topicSession.createSubscriber(helperTopic).setMessageListener(this);
            }
        }
        catch( JMSException e ){
            GlobalSystem.getLogFacility().error().write(getName(), e);
        }
    }

    /**
     * Returns the cached record or creates, initializes and caches a new one; it never subscribes
     * providers.
     */
    public IRDRecord getRecord( String recordName )
    {
        synchronized( recordsName_ )
        {
            IRDRecord record = recordsName_.get( recordName );
            if( record == null )
            {
                // If not exist - create it.
                record = createRecord( recordName );
            }

            return record;
        }
    }

    public IRDRecord getRecordIfExist( String recordName ) throws RDException
    {
        synchronized( recordsName_ )
        {
            return recordsName_.get( recordName );
        }
    }

    public IRDRecord[] getRecords( String[] recordNames, long timeout )
    {
        return RDUtilityFunctions.getRecords( this, recordNames, timeout );
    }

    /**
     * @return true if this record data facility should only accept updates from
     *         the local record log.
     */
    public boolean isReplayMode()
    {
        // Returns the replay mode flag fixed at construction.
        return replayMode;
    }

    public int getRecordCount()
    {
        synchronized( recordsName_ )
        {
            return recordsName_.size();
        }
    }

    public IRDRecord getCachedRecord(String symbol)
    {
        synchronized( recordsName_ )
        {
            return recordsName_.get(symbol);
        }
    }

    public Set<String> getAllRecordNames() {
        synchronized( recordsName_ )
        {
            return new HashSet<String>(recordsName_.keySet());
        }
    }

    /**
     * Sets parameters of the facility monitor.
     * @param updateInterval interval between two statistics dumps.
     * @param detailed whether detailed statistics are dumped.
     */
    public void enableMonitor( int updateInterval, boolean detailed )
    {
        monitor.setParams(updateInterval, detailed);
    }

    /**
     * @return records that were provided or can potentially be provided by given provider depending on namesForSubscription.
     */
    public Set<String> getRecordNamesForProvider( RDProvider provider, boolean namesForSubscription )
    {
        // True gives names the providers would be asked for now; false gives names the provider is
        // subscribed to.
        if( namesForSubscription )
            return getNamesForSubscriptionOnProvider( provider );
        else
            return getSubscribedNamesOnProvider( provider );
    }

    /**
     * Names for which shouldSubscribeToProvider currently picks this provider.
     */
    protected Set<String> getNamesForSubscriptionOnProvider( RDProvider provider )
    {
        Set<String> names = new HashSet<String>();
        synchronized( recordsName_ )
        {
            for(String recordName : recordsName_.keySet())
            {
                if( shouldSubscribeToProvider(recordName, provider) )
                    names.add(recordName);
            }
        }
        return names;
    }

    protected boolean isRecordSubscribedOnProvider(String recordName,
            String providerName) {
        return isRecordSubscribedOnProvider(recordName,
                this.providerStructureByName.get(providerName).getProvider());
    }

    /**
     * Subscription bits are kept per L1 name, so an L2 name is checked through its L1 name.
     */
    protected boolean isRecordSubscribedOnProvider(String recordName,
            RDProvider provider) {
        final BitSet bits =
            getProviderBits(RDRecordFacilityProxyBase.getL1RecordName(recordName));
        return bits.get(provider.getProviderIndexInFacility())
                || provider.subscribedInternally(recordName);
    }

    /**
     * A name counts when its L1 name's bit for this provider is set or the provider holds the name
     * internally.
     */
    protected Set<String> getSubscribedNamesOnProvider( RDProvider provider )
    {
        Set<String> names = new HashSet<String>();
        if( providerStructures != null )
        {
            synchronized( recordsName_ )
            {
                for(String recordName : recordsName_.keySet())
                {
                    BitSet bits = getProviderBits(RDRecordFacilityProxyBase.getL1RecordName(recordName));
                    if( bits.get(provider.getProviderIndexInFacility()) )
                        names.add( recordName );
                    else if( provider.subscribedInternally( recordName ) )
                        names.add( recordName );
                }
            }
        }
        return names;
    }

    /**
     * Creates missing records but subscribes nothing.
     */
    public IRDRecord[] getRecords( String[] subscrNames )
    {
        int length = subscrNames.length;
        IRDRecord[] records = new IRDRecord[length];
        for(int i = 0; i < length; i++)
        {
            records[i] = getRecord(subscrNames[i] );
        }

        return records;
    }

    /**
     * Subscribes several names. The limit filter first drops new names over maxNameCount; each
     * remaining non-empty name then goes through getRecordContainer. The result arrays line up
     * with the filtered list, not the input, and null or empty names leave null slots.
     */
    public synchronized RDRecordListContainer getRecordsAndStartListening( String[] subscrNames )
        throws RDException
    {
        // Timing starts only when debug is on and the old subscription path is used; startTime
        // stays 0 otherwise, which the check below relies on.
        final long startTime =
            isCollectingPerformanceStats() && !newSubscriptionEnabled
                ? this.performanceStats.indirectArraySubscriptionTime().makeTimeStamp()
                : 0;
        final long startTimeTillNow =
            isCollectingPerformanceStats() && !newSubscriptionEnabled
                ? this.performanceStats.indirectArraySubscriptionCpuTime().makeTimeStamp()
                : 0;

        subscrNames = filterByNameLimit(subscrNames);

        RDRecordListContainer result;
        synchronized (recordsName_) {
            IRDRecord[] records = new IRDRecord[subscrNames.length];
            String[] topicNames = new String[subscrNames.length];

            for (int i = 0; i < subscrNames.length; i++) {
                if (UtilityFunctions.isEmpty(subscrNames[i])) {
                    records[i] = null;
                    topicNames[i] = null;
                } else {
                    RDRecordContainer container =
                        getRecordContainer(subscrNames[i], !internalFacility);
                    if (container != null) {
                        records[i] = container.getRecord();
                        topicNames[i] = container.getTopicName();
                    }
                }
            }

            result = new RDRecordListContainer(records, topicNames);

            if (isCollectingPerformanceStats() && startTime > 0) {
                this.performanceStats.indirectArraySubscriptionTime().processDiff(startTime);
                this.performanceStats.indirectArraySubscriptionCpuTime().processDiff(startTimeTillNow);
            }
        }
        return result;
    }

    public boolean isRecordForProvider( String recordName, String providerName )
    {
        return isRecordForStructure(recordName, this.providerStructureByName.get( providerName ));
    }

    /**
     * An unknown provider name gives a null structure and thus false.
     */
    private boolean isRecordForStructure(String recordName, ProviderStructure providerStruct) {
        return providerStruct != null
                && this.providerAssigner.isNameForProvider(recordName,
                        providerStruct.getProvider());
    }

    private synchronized RDRecordContainer getRecordContainer( String recordName, boolean startListen )
        throws RDRecordFacilityException
    {
        return getRecordContainer( recordName, startListen, true );
    }

    /**
     * Core subscription path. After validating the name and applying the limit (null when filtered
     * out), it gets or creates the record, finds the root and its topic, and records the
     * subscription time. It subscribes providers only if a delayed unsubscribe was just cancelled
     * or the record has no topic link yet.
     */
    private synchronized RDRecordContainer getRecordContainer( String recordName, boolean startListen, boolean fireSubscriptionEvent )
        throws RDRecordFacilityException
    {
        final long startTime =
            isCollectingPerformanceStats() && !newSubscriptionEnabled && startListen
                ? this.performanceStats.indirectSubscriptionTime().makeTimeStamp()
                : 0;
        final long startTimeTillNow =
            isCollectingPerformanceStats() && !newSubscriptionEnabled && startListen
                ? this.performanceStats.indirectSubscriptionCpuTime().makeTimeStamp()
                : 0;

        // check Name
        if( null == recordName )
            throw new IllegalArgumentException("Name used to getRecordAndStartListening cannot be null");
        if( 0 == recordName.length() )
            throw new IllegalArgumentException("Name used to getRecordAndStartListening cannot be empty string.");
        String[] filteredNames = filterByNameLimit( new String[]{recordName} );
        if(filteredNames.length == 1)
        {
            RDRecordContainer result;
            synchronized( recordsName_ )
            {
                IRDRecord record = getRecord(recordName);
                String rootRecordName = getRootName(record);
                String topicName = toTopicName(rootRecordName);
                synchronized( publishersByTopic )
                {
                    TopicPublisher topicPublisher;
                    recordSubscriptionTime( recordName );
                    // cancelPendingUnsubscribe runs first and removes the pending mark even when
                    // the other conditions are true. Facilities without JMS never fill
                    // topicNameByRecord here, so every call reaches subscribeProvidersForRecord.
                    if( cancelPendingUnsubscribe( topicName ) || !topicNameByRecord.containsKey(recordName) ||
                        (internalFacility && !recordsName_.containsKey(recordName)))
                    {
                        // Replication events pass false: no publisher is created and no event is
                        // fired again, but providers are still subscribed below.
                        if( fireSubscriptionEvent )
                        {
                            if( !internalFacility )
                            {
                                // Without startListen no publisher or topic link is created.
                                if( startListen )
                                {
                                    topicPublisher = publishersByTopic.get(rootRecordName);
                                    if( topicPublisher == null )
                                    {
                                        // Create publisher for this topic and put it into table.
                                        topicPublisher = createPublisher(topicName);
                                        publishersByTopic.put( rootRecordName, topicPublisher );
                                    }
                                    // Link record to topic name and add the link to requesting map.
                                    topicNameByRecord.put(recordName, topicName);
                                    addChildToRoot(recordName, topicName);
                                }
                            }

                            fireRDEvent( new RDSubscriptionEvent( recordName, RDSubscriptionEvent.NAME_ADDED ) );
                        }

                        // Notify provider for new subscription.
                        subscribeProvidersForRecord(record, topicName);
                    }
                }

                // The container carries the record's lock object so callers can synchronize on the
                // same lock.
                result = new RDRecordContainer( record, topicName, getLockObjForRecord(record) );

                if (isCollectingPerformanceStats() && startTime > 0) {
                    this.performanceStats.indirectSubscriptionTime().processDiff(startTime);
                    this.performanceStats.indirectSubscriptionCpuTime().processDiff(startTimeTillNow);
                }
            }

            return result;
        }

        return null;
    }

    /**
     * A null excludedProvider checks every provider.
     */
    private boolean isSubscribedOnOtherProvider( String recordName, RDProvider excludedProvider )
    {
        boolean subscribed = false;
        for( int i = 0; i < providerStructures.length; i++ )
        {
            // exclude particular provider.
            if( excludedProvider == null || providerStructures[ i ].getProvider() != excludedProvider )
            {
                RDProvider nextProvider = providerStructures[ i ].getProvider();
                if( nextProvider.subscribedInternally( recordName ) )
                {
                    subscribed = true;
                }
            }
        }

        return subscribed;
    }

    /**
     * A provider should hold a name if it already holds it internally, or if no other provider
     * holds it internally and the assigner accepts it for this provider. Example: providers A and
     * B both accepted and neither holding it, so both are asked.
     */
    private boolean shouldSubscribeToProvider( String recordName, RDProvider provider )
    {
        return provider.subscribedInternally( recordName ) ||
            (!isSubscribedOnOtherProvider( recordName, provider ) && (providerAssigner == null || providerAssigner.isNameForProvider( recordName, provider )));
    }

    /**
     * Sets the bit of every provider that should hold the name and posts it a SubscriptionRequest;
     * in delayed mode the name is also attached to its topic's update task. In replay mode only
     * the suffix cache entry is cleared.
     */
    private void subscribeProvidersForRecord(IRDRecord record, String topicName)
    {
        if( !isReplayMode() )
        {
            printDiagnosticWithArg("Firing subscription event on topic ", topicName, record);
            String recordName = record.getName();
            BitSet bits = getProviderBits( recordName );
            for( int i = 0; i < providerStructures.length; i++)
            {
                if( shouldSubscribeToProvider( recordName, providerStructures[ i ].getProvider() ) )
                {
                    bits.set( i );
                    dumpStackOnSubscription(null, "SubscriptionRequest", record.getName());
                    providerStructures[i].getSubscriptionQueue().postEvent( new SubscriptionRequest( record ) );
                }
            }

            if( updateDelayMillis != 0 )
            {
                UpdateRecordTask updateRecordTask = updateTasksByTopic.get(topicName);
                if( updateRecordTask == null )
                {
                    updateRecordTask = new UpdateRecordTask(topicName);
                    updateTasksByTopic.put(topicName, updateRecordTask);
                    // First run falls within one period: a 2000 ms delay and nextDouble 0.25 give
                    // a first run after 1500 ms, then every 2000 ms.
                    updateTimer.scheduleAtFixedRate(updateRecordTask,
                        updateDelayMillis - (long) (updateDelayMillis * random.nextDouble()), updateDelayMillis);
                }
                updateRecordTask.addName(recordName);
            }
        }
        else // replay mode.
        {
            // Clean suffix cache.
            if( !RDRecordFacilityProxyBase.isL2Name(record.getName()) )
                suffixCacheByName.remove(RDUtilityFunctions.getL1NameWithoutSuffix(
                        record.getName()));
        }
    }

    /**
     * Returns the shared bit set for a name, creating an empty one on first use; putIfAbsent makes
     * racing callers end up with the same instance. Entries stay in the map after unsubscription
     * with their bits cleared.
     */
    private BitSet getProviderBits( String recordName )
    {
        BitSet bits = new BitSet( providerStructures.length );
        BitSet putResult = providerBitsByName.putIfAbsent( recordName, bits );
        if( putResult == null )
            putResult = bits;

        return putResult;
    }

    public synchronized RDRecordContainer getRecordAndStartListening( String recordName )
        throws RDRecordFacilityException
    {
        return getRecordContainer( recordName, true );
    }

    /**
     * Builds the topic name: assigner result, then each replacement pair applied in map iteration
     * order, then the suffix. Example: assigner returns IBM, no replacements, suffix _B gives
     * IBM_B.
     */
    private String toTopicName( String initialTopicName )
    {
        String topicName_ = topicNameAssigner.getTopicName(initialTopicName);

        for (final Iterator<Map.Entry<String,String>> it =
            configProvider.getReplacementMap().entrySet().iterator(); it.hasNext();) {
            final Map.Entry<String,String> entry = it.next();
            topicName_ =
                UtilityFunctions.replace(topicName_, entry.getKey(), entry.getValue());
        }

        // add suffix to topic name.
        if( !topicNameSuffix.isEmpty() )
            topicName_ += topicNameSuffix;

        return topicName_;
    }

    /**
     * Returns the part after this facility's prefix, or null when the topic belongs elsewhere.
     * Example: prefix Feed plus delimiter and topic Feed, delimiter, IBM_B give IBM_B.
     */
    private String extractRecordName(final String topicName) {
        String recordName = null;
        final String topicPrefix = this.getTopicPrefix();
        if (null != topicName && topicName.startsWith(topicPrefix)) {
            recordName = topicName.substring(topicPrefix.length());
        }
        return recordName;
    }

    public void startListening(String recordName) throws RDRecordFacilityException
    {
        getRecordAndStartListening( recordName );
    }

    /**
     * Subscribes the name, then writes each named field under the record lock: numeric fields
     * parsed with Double.valueOf, string fields stored as given except the literal null, which
     * clears them. Unknown names are skipped; a bad value is logged and the remaining fields are
     * still applied before recordChanged publishes.
     */
    public boolean setRecord( String recordName, String[] fieldNames, String[] fieldValues )
        throws RDRecordFacilityException
    {
        RDRecordContainer container = getRecordAndStartListening(recordName);
        if( container != null )
        {
            IRDRecord record = container.getRecord();
            // Returns false when the name was filtered by the limit or has no record.
            if( record == null )
                return false;

            synchronized(getLockObjForRecord(record))
            {
                for(int i = 0; i < fieldNames.length; i++)
                {
                    try
                    {
                        int fieldTag = record.getContext().getFieldTag(fieldNames[i]);
                        if(fieldTag >= 0)
                        {
                            if (record.getContext().isFieldNumeric(fieldTag))
                            {
                                record.setDoubleFieldValue( fieldTag, Double.valueOf( fieldValues[ i ] ).doubleValue() );
                            }
                            else
                            {
                                // If value is 'null' then clear field.
                                if( nullLiteral.equals( fieldValues[ i ] ) )
                                    record.setStringFieldValue( fieldTag, null );
                                else
                                    record.setStringFieldValue( fieldTag, fieldValues[ i ] );
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // It'll throw NumberFormatException.
                        GlobalSystem.getLogFacility().error().write(getName(), e);
                    }
                }

                recordChanged(record);
                return true;
            }
        }

        return false;
    }

    public void setRecord(IRDRecord rdRecord)
    {
    }

    /**
     * A missing lock is reported by logging an exception with its stack trace; execution
     * continues.
     */
    private void checkRecordLock(IRDRecord record)
    {
        if( RDRecord.CHECK_LOCKS )
        {
            if( !Thread.holdsLock(getLockObjForRecord(record)) )
                GlobalSystem.getLogFacility().error().write(new Exception(getName() + "::" + record.getName() + " is modified without record lock."));
        }
    }

    /**
     * Entry point after any record change; the caller must hold the record lock and pass an
     * RDInternalRecord. It stamps wall-clock and nano time and runs the postprocessor with the
     * record's changed-field checker, then routes the record: to the notification queue, straight
     * to updateSubscribers, or in delayed mode only the first update goes out at once.
     */
    public void recordChanged(IRDRecord record)
    {
        RDInternalRecord internalRecord = (RDInternalRecord)record;
        checkRecordLock(internalRecord);
        internalRecord.setTimestamp( System.currentTimeMillis() );
        internalRecord.setNanoTime( System.nanoTime() );

        // Run record postprocessor.
        if( postprocessor != null )
        {
            final long startTime =
                isCollectingPerformanceStats() ? this.performanceStats.postprocessingTime().makeTimeStamp()
                    : 0;
            IRDRecordFieldChecker fieldChecker = internalRecord.getFieldChecker();
            postprocessor.process(internalRecord, fieldChecker);
            // The checker is reset right after the postprocessor so the next change starts with a
            // clean set.
            internalRecord.resetFieldChecker();
            if (isCollectingPerformanceStats()) {
                this.performanceStats.postprocessingTime().processDiff(startTime);
            }
        }

        printDiagnostic("Record got updated by provider: ", internalRecord);

        if( notificationQueue != null )
        {
            /*
             * notification queue will get serialized
             * with it's own thread, so guaranteeing
             * consecutive event ordering */
            notificationQueue.postEvent( internalRecord );
        }
        else if( updateDelayMillis == 0 )
        {
            // In delayed mode later updates wait for the topic's UpdateRecordTask, which publishes
            // the latest state once per period.
            updateSubscribers(internalRecord);
        }
        else if( !internalRecord.isFirstUpdateProvided() )
        {
            updateSubscribers(internalRecord);
            internalRecord.setFirstUpdateProvided();
        }
    }

    /**
     * Called by providers to get the record they will fill; an existing record is returned
     * unchanged. A new record whose parent is cached is linked under the parent, published on the
     * parent's topic and attached to the update task. Finally a child shares the parent's record
     * alive watchers.
     */
    public synchronized @Nonnull IRDRecord getRecordForPublishing(String recordName, String parentRecordName)
    {
        IRDRecord record = null;
        synchronized( recordsName_ )
        {
            record = recordsName_.get( recordName );
            // Get existing instance or create new instance.
            if( record == null )
            {
                boolean outOfOrder = false;
                if( parentRecordName != null )
                {
                    // A parent not yet cached marks an out-of-order update: the record is built
                    // but removed from the cache again, so this update is dropped. Even then,
                    // getRecord below creates the missing parent and lists the child name in it.
                    outOfOrder = !recordsName_.containsKey( parentRecordName );
                    if( outOfOrder )
                        GlobalSystem.getLogFacility().debug().write(getName(), "Late update come for " + recordName + ", parentRecordName = " + parentRecordName);
                    if( !outOfOrder )
                    {
                        // Store relationship between parent and child records.
                        synchronized( childRecordsByParent )
                        {
                            Map childRecordNames = (Map)childRecordsByParent.get(parentRecordName);
                            if( childRecordNames == null )
                            {
                                childRecordNames = new HashMap();
                                childRecordsByParent.put(parentRecordName, childRecordNames);
                            }
                            childRecordNames.put(recordName, null);
                        }
                    }
                }

                record = createRecord( recordName );
                record.setParentRecordName( parentRecordName );

                if( outOfOrder )
                {
                    // NOTE: this strategy equals to ignoring out of order updates.
                    recordsName_.remove( recordName );
                } else {
                    synchronized(publishersByTopic)
                    {
                        TopicPublisher topicPublisher;
                        String topicName = toTopicName(parentRecordName);

                        if( !internalFacility )
                        {
                            topicPublisher = publishersByTopic.get(parentRecordName);
                            if( topicPublisher == null )
                            {
                                // Create publisher for this topic and put it into table.
                                topicPublisher = createPublisher(topicName);
                                publishersByTopic.put(parentRecordName, topicPublisher);
                            }

                            topicNameByRecord.put(recordName, topicName);
                        }

                        scheduleUpdateTask(record.getName(), topicName);
                    }
                }

                addChildNameToRecord( getRecord( parentRecordName ), recordName );
            } // if

            // Share record alive watchers of the parent with the child.
            IRDRecord parentRecord = recordsName_.get( parentRecordName );
            // Watcher sharing applies only when both records are internal records.
            if(!(record instanceof RDInternalRecord) || !(parentRecord instanceof RDInternalRecord) )
                return record;

            RDProvider.ProviderDataForRecord parentProviderData = ((RDInternalRecord)parentRecord).getProviderData();
            if( parentProviderData != null )
            {
                RDProvider.ProviderDataForRecord childProviderData = ((RDInternalRecord)record).getProviderData();
                // Locks are taken parent first, then child; both then refer to the same watcher
                // object.
                if( childProviderData != null )
                    synchronized( parentProviderData )
                    {
                        synchronized( childProviderData )
                        {
                            childProviderData.recordAliveWatchers_ =
                                parentProviderData.recordAliveWatchers_;
                        }
                    }
            }
        }

        return record;
    }

    /**
     * Adds the child record name to the child list field of the root record.
     */
    private void addChildNameToRecord(IRDRecord rootRecord, String childRecordName)
    {
        // Appends the child name to the root's string field 1179 through addItemToSetAsString,
        // which returns null when nothing changes; the value @clean@ is read as an empty set. A
        // change calls recordChanged so subscribers receive the new list.
        synchronized(rootRecord)
        {
            String identifiers = rootRecord.getStringFieldValue(1179);
            if( "@clean@".equals(identifiers) )
                identifiers="";
            String result = StringUtilityFunctions.addItemToSetAsString(childRecordName, identifiers);
            if( result != null)
            {
                rootRecord.setStringFieldValue(1179, result);
                recordChanged(rootRecord);
            }
        }
    }

    public IRDRecordContext getContext()
    {
        return multiRecordContext.getDefaultContext();
    }

    public IRDRecordContext getContext( String contextId )
    {
        return multiRecordContext.getContext( contextId );
    }

    public IRDRecordContext[] getAllRecordContexts()
    {
        return multiRecordContext.getAllContexts();
    }

    /**
     * A failure of a critical provider shuts down the whole process; providers that are not known
     * count as not critical.
     */
    public synchronized void onProviderFailure( RDProvider provider )
    {
        if( isProviderCritical( provider ) )
            reportFacilityFailure();
    }

    protected synchronized void reportFacilityFailure()
    {
        GlobalSystem.getLogFacility().error().write(getName(), "RecordFacility is shuting down due to one of the critical providers failure.");
        GlobalSystem.uninitialize();
    }

    public synchronized RDRecordsContainer getRecordsByRootRecordNameAndStartListening( String rootRecordName )
    {
        return null;
    }

    /**
     * Changes update delay and reschedules update tasks of all subscribed records.
     * @param delaySeconds new delay in seconds, 0 keeps the current delay.
     */
    public void changeDelayUpdate( int delaySeconds )
    {
        // Works only when delayed updating was configured at start; 0 seconds leaves everything as
        // is. Otherwise all per-topic tasks are cancelled and one is rebuilt per topic from
        // topicNameByRecord with the new period. Example: 5 seconds gives 5000 ms.
        if( updateDelayMillis == 0 )
        {
            GlobalSystem.getLogFacility().error().write(getName(), "Update delay cannot be set because delayed updating is not configured for this facility.");
            return;
        }

        if( delaySeconds != 0 )
        {
            updateDelayMillis = delaySeconds * 1000;
            cancelUpdateTasks();

            synchronized( recordsName_ )
            {
                synchronized( publishersByTopic )
                {
                    for( Map.Entry<String,String> entry : topicNameByRecord.entrySet() )
                    {
                        UpdateRecordTask updateRecordTask = updateTasksByTopic.get( entry.getValue() );
                        if( updateRecordTask == null )
                        {
                            updateRecordTask = new UpdateRecordTask( entry.getValue() );
                            updateTasksByTopic.put( entry.getValue(), updateRecordTask );
                            updateTimer.scheduleAtFixedRate(updateRecordTask,
                                updateDelayMillis - (long) (updateDelayMillis * random.nextDouble()), updateDelayMillis);
                        }
                        updateRecordTask.addName( entry.getKey() );
                    }
                }
            }
        }
    }

    /**
     * Does nothing without delayed updating; otherwise creates the topic's task on first use and
     * queues the name on it.
     */
    private void scheduleUpdateTask( String recordName, String topicName )
    {
        if( updateDelayMillis != 0 )
        {
            UpdateRecordTask updateRecordTask = updateTasksByTopic.get(topicName);
            if( updateRecordTask == null )
            {
                updateRecordTask = new UpdateRecordTask(topicName);
                updateTasksByTopic.put(topicName, updateRecordTask);
                updateTimer.scheduleAtFixedRate(updateRecordTask,
                    updateDelayMillis - (long) (updateDelayMillis * random.nextDouble()), updateDelayMillis);
            }
            updateRecordTask.addName(recordName);
        }
    }

    /**
     * Cancels every delayed update task and forgets them; new ones come only from later
     * subscriptions or changeDelayUpdate.
     */
    private void cancelUpdateTasks()
    {
        if( updateDelayMillis > 0 )
        {
            for( UpdateRecordTask updateRecordTask : updateTasksByTopic.values() )
            {
                updateRecordTask.cancel();
            }
            updateTasksByTopic.clear();
        }
    }

    public int getFieldCount()
    {
        // Fields are in calculation order, so dependencies come before the fields that use them.
        return fields.length;
    }

    public IRDField getFieldAt( int index )
    {
        return fields[ index ];
    }

    public int[] getFieldDependenciesAt( int index )
    {
        return fieldDependencies[ index ];
    }

    public int getCalculationStartIndex()
    {
        return calculationStartIndex;
    }

    /**
     * Creates a field object for each metadata entry with a class name through a constructor
     * taking RDFieldMetaData, orders them so dependencies come first, and turns each field's
     * dependency names into numeric identifiers. Timed fields get no dependencies and are grouped
     * into one UpdateTimedFieldTask per interval. On a dependency cycle the chain is logged and
     * fields stays unassigned.
     */
    protected void initializeFields()
    {
        IFieldMetaData[] allMetaDatas = configProvider.getFieldsMetaData().getAllFieldMetaDatas();
        Map metaDataByName = new HashMap(allMetaDatas.length);
        Map fieldsByName = new HashMap(allMetaDatas.length);

        for( IFieldMetaData nextMetaData : allMetaDatas )
        {
            RDFieldMetaData metaData = (RDFieldMetaData)nextMetaData;
            metaDataByName.put( metaData.getName(), metaData );

            String className = metaData.getClassName();
            if( className != null )
            {
                Object field = UtilityFunctions.instantiateObject( className, new Class[] { RDFieldMetaData.class },
                                                                  new Object[] { metaData } );
                if( field instanceof IRDField )
                    fieldsByName.put( metaData.getName(), field );
                else
                    GlobalSystem.getLogFacility().error().write(new Object[] { getName(), ": Class ", className, " isn't record facility field class" });
            }
        }

        try
        {
            Object[] calculationOrder = RDFieldsUtilityFunctions.getCalculationFieldOrder(
                fieldsByName.keySet().toArray( new Object[fieldsByName.size()] ), fieldsByName, allMetaDatas.length );

            fields = new IRDField[calculationOrder.length];
            for( int i = 0; i < calculationOrder.length; i++ )
                fields[ i ] = (IRDField)fieldsByName.get( calculationOrder[ i ] );

            fieldDependencies = new int[fields.length][];
            synchronized( timedFieldTasks )
            {
                for( int i = 0; i < fields.length; i++ )
                {
                    boolean timed = fields[ i ] instanceof IRDTimedField;
                    Object[] dependencies = fields[ i ] != null && !timed
                        ? fields[ i ].getDependencies() : IRDField.NO_FIELD_DEPENDENCIES;

                    // Identity checks against the shared constants: all dependencies are stored as
                    // null, none as an empty array.
                    if( dependencies == IRDField.ALL_FIELD_DEPENDENCIES )
                        fieldDependencies[ i ] = null;
                    else if( dependencies == IRDField.NO_FIELD_DEPENDENCIES )
                        fieldDependencies[ i ] = EmptyArrays.INT_ARRAY;
                    else
                    {
                        fieldDependencies[ i ] = new int[dependencies.length];
                        for( int j = 0; j < dependencies.length; j++ )
                        {
                            RDFieldMetaData metaData = (RDFieldMetaData)metaDataByName.get( dependencies[ j ] );
                            // A dependency name without metadata leaves 0 in its slot.
                            if( metaData != null )
                                fieldDependencies[ i ][ j ] = Integer.parseInt( metaData.getIdentifier().toString() );
                        }
                    }

                    if( timed )
                    {
                        IRDTimedField timedField = (IRDTimedField)fields[ i ];
                        long interval = timedField.getInterval();
                        // Intervals below 1000 ms are raised to 1000: a 250 ms field shares the
                        // 1000 ms task with other such fields.
                        if( interval < 1000 )
                        {
                            GlobalSystem.getLogFacility().warning().write(getName(), "Too small update interval (" + interval +
                                " ms) for '" + timedField.getName() + "' field. Will use interval of " + 1000L + " ms");
                            interval = 1000;
                        }

                        UpdateTimedFieldTask task = timedFieldTasks.get( interval );
                        if( task == null )
                        {
                            task = new UpdateTimedFieldTask( interval );
                            timedFieldTasks.put( interval, task );
                        }
                        task.addField( i );
                    }
                }
            }

            // First field that needs calculation.
            calculationStartIndex = -1;
            // Example: fields in order plain, plain, calculated give 2; when no field needs
            // calculating, -1 is clamped to 0.
            for( int i = 0; i < fields.length; i++ )
            {
                if( fields[ i ].getDependencies() != IRDField.NO_FIELD_DEPENDENCIES || fields[ i ] instanceof IRDTimedField )
                {
                    calculationStartIndex = i;
                    break;
                }
            }
            calculationStartIndex = Math.max( calculationStartIndex, 0 );
        }
        catch( RDFieldCyclicDependenciesException e )
        {
            GlobalSystem.getLogFacility().error().write(getName(), "Cyclic dependencies chain: " + Arrays.asList(e.getCyclicDependenciesChain()));
            GlobalSystem.getLogFacility().error().write(getName(), e);
        }
    }

    /**
     * A monitorInterval of -1 is passed on when the attribute is missing.
     */
    private RDRecordFacilityMonitor createMonitor( XMLData providersData )
    {
        RDRecordFacilityMonitor facilityMonitor = RDRecordFacilityMonitor.createMonitor(this);
        facilityMonitor.setParams(providersData.getAttributeIntegerValue("monitorInterval", -1),
                                  providersData.getAttributeBooleanValue("monitorDetailed", false));
        return facilityMonitor;
    }

    /**
     * Returns the cached record or builds one under recordsName_. With delayed updating and a
     * postprocessor the delayed-updating subclass is used. The context comes from contextAssigner,
     * with index -1 for the default. Calculated fields are set up and the postprocessor runs once
     * under the record lock before the record is put in the cache; initialization errors are
     * logged, not thrown.
     */
    @Nonnull
    private IRDRecord createRecord( String recordName )
    {
        synchronized( recordsName_ )
        {
            IRDRecord record = recordsName_.get(recordName);
            if(record == null)
            {
                try
                {
                    if( updateDelayMillis>0 && postprocessor != null )
                        record = new RDInternalRecordForDelayedUpdating(this);
                    else
                        record = new RDInternalRecord(this);

                    String contextId = contextAssigner.getContextId(recordName);
                    if( contextId == null )
                    {
                        record.initialize(-1, multiRecordContext.getDefaultContext());
                    }
                    else
                    {
                        final int index = multiRecordContext.getIndex(contextId);
                        record.initialize( index, multiRecordContext.getContext( index) );
                    }

                    synchronized(getLockObjForRecord(record))
                    {
                        ((RDInternalRecord)record).initializeCalculatedFields(this);
                    }
                }
                catch( Exception e )
                {
                    GlobalSystem.getLogFacility().error().write(getName(), e);
                }

                record.setName(recordName);

                // If postprocessor is set then run for the first time for the new record.
                if( postprocessor != null )
                {
                    synchronized(getLockObjForRecord(record))
                    {
                        IRDRecordFieldChecker fieldChecker = ((RDInternalRecord)record).getFieldChecker();
                        postprocessor.process( record, fieldChecker );
                        ((RDInternalRecord)record).resetFieldChecker();
                    }
                }

                recordsName_.put(recordName, record);
            }
            return record;
        }
    }

    /**
     * Returns the parent name or, for a root, the record's own name; null for a null record. A
     * child whose parent is IBM gives IBM.
     */
    protected String getRootName(IRDRecord rdRecord)
    {
        String rootName = null;
        if (rdRecord != null)
        {
            rootName = rdRecord.getParentRecordName();
            if (rootName == null)
            {
                rootName = rdRecord.getName();
            }
        }

        return rootName;
    }

    /**
     * Publishes one record; the caller holds the record lock. It recalculates fields, applies the
     * trigger lists, sends the event in-process and on the root's publisher, clears update flags
     * where allowed and logs the record.
     */
    protected void updateSubscribers(IRDRecord rdRecord)
    {
        checkRecordLock(rdRecord);
        if (sendUpdatesToProxies)
        {
            RDRecord eventRecord = null;
            RDInternalRecord recordWithFlags = (RDInternalRecord) rdRecord;
            // Checks need to be done only if there is at least one field updated since last time
            // In this case calculates all fields
            if( recordWithFlags.isFieldsUpdated() || recordWithFlags.getForceFullRecordUpdate() )
            {
                long startTime =
                    isCollectingPerformanceStats() ? this.performanceStats.fieldsCalculationTime().makeTimeStamp()
                        : 0;
                // Calculated fields are recomputed before the trigger check, so triggers also see
                // derived values.
                recordWithFlags.calculateFieldValues(this);
                if (isCollectingPerformanceStats()) {
                    this.performanceStats.fieldsCalculationTime().processDiff(startTime);
                }

                IntArrayList updatingFields = getUpdatingFields();
                IntArrayList nonUpdatingFields = getNonUpdatingFields();

                boolean checksTurnedOn = true;
                // Copy path: a new instance receives only the updated fields, and the changed tags
                // are collected when a trigger or non-trigger list exists.
                if( copyRecordBeforeSending )
                {
                    try {
                        startTime = isCollectingPerformanceStats()
                            ? this.performanceStats.copyRecordTime().makeTimeStamp() : 0;

                        // Copying recordWithFlags to eventRecord
                        eventRecord = recordImplClass.newInstance();
                        eventRecord.initialize(rdRecord.getContextIndex(), rdRecord.getContext());
                        if( recordWithFlags.getForceFullRecordUpdate() )
                            eventRecord.setForceFullRecordUpdate();

                        IntArrayList checksForCopying = null;
                        if( updatingFields.size() > 0 || nonUpdatingFields.size() > 0 )
                            checksForCopying = new IntArrayList(100);

                        recordWithFlags.copyUpdatedFields(eventRecord, checksForCopying);

                        if (isCollectingPerformanceStats()) {
                            this.performanceStats.copyRecordTime().processDiff(startTime);
                        }

                        startTime =
                            isCollectingPerformanceStats() ? this.performanceStats.checkUpdateFlagsTime().makeTimeStamp()
                                : 0;
                        // With a trigger list, the update goes out only if some changed tag is in
                        // it: triggers Bid with only Ask changed means no publish. A forced full
                        // update goes out regardless.
                        if( updatingFields.size() > 0 )
                        {
                            checksTurnedOn = UtilityFunctions.haveNotEmptyIntersection(getUpdatingFields().toArray(), checksForCopying.toArray());
                        }
                        else if( nonUpdatingFields.size() > 0 )
                        {
                            checksTurnedOn = !UtilityFunctions.isArrayContained(getNonUpdatingFields().toArray(), checksForCopying.toArray());
                        }

                        if (isCollectingPerformanceStats()) {
                            this.performanceStats.checkUpdateFlagsTime().processDiff(startTime);
                        }

                        if( checksTurnedOn || recordWithFlags.getForceFullRecordUpdate() )
                        {
                            eventRecord.setTimestamp(recordWithFlags.getTimestamp());
                            eventRecord.setName(rdRecord.getName());
                            eventRecord.setParentRecordName(rdRecord.getParentRecordName());
                            eventRecord.setNanoTime(recordWithFlags.getNanoTime());
                        }
                        else
                        {
                            eventRecord = null;
                        }

                    } catch (Exception e) {
                        // Any reflection or copy failure is rethrown as an Error.
                        throw new Error(e);
                    }
                } else {
                    // Without copying, the live record itself is published after the same trigger
                    // checks.
                    startTime = isCollectingPerformanceStats()
                        ? this.performanceStats.checkUpdateFlagsTime().makeTimeStamp() : 0;

                    if( updatingFields.size() > 0 )
                    {
                        checksTurnedOn = recordWithFlags.changedFieldPresent(updatingFields);
                    }
                    else if( nonUpdatingFields.size() > 0 )
                    {
                        checksTurnedOn = recordWithFlags.changedFieldAbsent(nonUpdatingFields);
                    }

                    if (isCollectingPerformanceStats()) {
                        this.performanceStats.checkUpdateFlagsTime().processDiff(startTime);
                    }

                    if( !checksTurnedOn && !recordWithFlags.getForceFullRecordUpdate() )
                        eventRecord = null;
                    else
                        eventRecord = recordWithFlags;
                }
            }

            if (eventRecord != null)
            {
                printDiagnostic("Updating subscribers with eventRecord: ", eventRecord);
                monitor.registerUpdate(eventRecord);

                if( inprocessEventDispatcher != null )
                    inprocessEventDispatcher.dispatchEvent( eventRecord );

                if( !internalFacility )
                {
                    final long startTime =
                        isCollectingPerformanceStats() ? this.performanceStats.publishRecordTime().makeTimeStamp()
                            : 0;
                    // The publisher is looked up by root name; a root without a publisher gets no
                    // JMS message, while in-process delivery has already happened.
                    RDEvent event = eventRecord.getEvent(sourceId);
                    String parentName = getRootName(eventRecord);
                    TopicPublisher topicPublisher;
                    synchronized(publishersByTopic)
                    {
                        topicPublisher = publishersByTopic.get( parentName );
                    }

                    if (topicPublisher != null)
                    {
                        if( debugEnabled )
                        {
                            // Debug counts go to the counter registered under the name held in
                            // string field 1156; names without a counter are not counted.
                            String providerName = rdRecord.getStringFieldValue( 1156 );
                            UpdateCounter counter = this.updateCountersByProvider.get(providerName);
                            if( counter != null )
                                counter.totalUpdatesCount_.incrementAndGet();
                        }

                        // The flag is set only for the duration of the publish and reset in
                        // finally even when publishing fails.
                        eventRecord.setWriteUpdatedFieldsOnly(true);

                        try {
                            if( RDRecord.CHECK_CHECKSUM )
                                RDRecordCheckSum.set( (RDRecord)event.getRecord(), recordWithFlags);

                            if( topicProviderIsES )
                            {
                                topicPublisher.publish( event );
                            }
                            else
                            {
                                topicPublisher.publish( topicSession.createObjectMessage( event ) );
                            }

                            if( RDRecord.CHECK_CHECKSUM )
                                RDRecordCheckSum.clear( (RDRecord)event.getRecord());
                        } catch (JMSException e) {
                            GlobalSystem.getLogFacility().error().write(getName(), e);
                        }
                        finally
                        {
                            eventRecord.setWriteUpdatedFieldsOnly(false);
                        }
                    }

                    if (isCollectingPerformanceStats()) {
                        this.performanceStats.publishRecordTime().processDiff(startTime);
                    }
                }

                // Flags are cleared only on the live record, and not when serialization happens on
                // the socket sender thread of a JMS facility.
                if( (internalFacility || !serializeOnSocketSenderThread()) && eventRecord instanceof RDInternalRecord && !copyRecordBeforeSending )
                {
                    ((RDInternalRecord)eventRecord).clearUpdateFlags();
                }

                // Logging uses the live record, not the sent copy.
                logRecordUpdate(recordWithFlags);
            }
        }
    }

    /**
     * Creates the publisher for the facility's admin event destination; a JMS error is logged and
     * null is returned.
     */
    protected TopicPublisher createAdminEventPublisher()
    {
        if( internalFacility )
            throw new IllegalStateException("createAdminEventPublisher should not be called for internal RDF");

        TopicPublisher topicPublisher = null;

        try
        {
            String name = destinationNameFactory.createDestinationName( new Object[] {facilityName, "event", "admin"});
            Topic topic = topicSession.createTopic( name );
            topicPublisher = topicSession.createPublisher( topic );
        }
        catch( JMSException e )
        {
            GlobalSystem.getLogFacility().error().write(getName(), e);
        }

        return topicPublisher;
    }

    /**
     * The destination combines the facility name and the given name, for example Feed and IBM_B; a
     * JMS error is logged and null is returned.
     */
    protected TopicPublisher createPublisher(String name)
    {
        if( internalFacility )
            throw new IllegalStateException("createPublisher should not be called for internal RDF");

        TopicPublisher topicPublisher = null;

        try
        {
            String destinationName = destinationNameFactory.createDestinationName( new Object[] {facilityName, name} );
            Topic topic = topicSession.createTopic( destinationName );
            topicPublisher = topicSession.createPublisher( topic );
            logAtLevel("createPublisher(" + name + "): created publisher " + topicPublisher, 1);
        }
        catch( JMSException e )
        {
            GlobalSystem.getLogFacility().error().write(getName(), e);
        }

        return topicPublisher;
    }

    /**
     * Topic and record names are paired by position, so both arrays must have the same length.
     */
    public synchronized void requestHandShakeResponse( String[] topicNames, String[] recordNames )
    {
        if( topicNames.length != recordNames.length )
            throw new IllegalArgumentException("topicNames count should be the same as recordNames count");

        for(int i = 0; i < topicNames.length; i++)
        {
            requestHandShakeResponse( topicNames[i], recordNames[i] );
        }
    }

    /**
     * Answers one handshake: refreshes the subscription time, finds the root's publisher,
     * subscribing the record first if none exists, and publishes an RDInitialEvent naming the
     * requester's topic. When there is still no publisher, for example because the name limit
     * filtered the record, only a warning is logged.
     */
    public synchronized void requestHandShakeResponse( String topicName_, String recordName )
    {
        if( internalFacility )
            throw new IllegalStateException("requestHandShakeResponse should not be called for internal RDF");

        synchronized( recordsName_ )
        {
            synchronized( publishersByTopic )
            {
                recordSubscriptionTime( recordName );
                String parentRecordName = getRootName(getRecord(recordName));

                TopicPublisher topicPublisher_ =
                    publishersByTopic.get(parentRecordName);

                try
                {
                    if( topicPublisher_ == null )
                    {
                        getRecordAndStartListening( recordName );
                        topicPublisher_ =
                            publishersByTopic.get(parentRecordName);
                    }

                    if( topicPublisher_ != null )
                    {
                        RDInitialEvent event = new RDInitialEvent(sourceId, topicName_, recordName );

                        if( topicProviderIsES )
                        {
                            topicPublisher_.publish( event );
                        }
                        else
                        {
                            topicPublisher_.publish( topicSession.createObjectMessage( event ) );
                        }

                        if (diagnosticsLevel == 2 || diagnosticsLevel == 1) {
                            GlobalSystem.getLogFacility().debug().write(getName(),  "Sent handshake response for recordName: " + recordName +
                                ", topicName: " + topicName_);
                        }
                    }
                    else
                    {
                        GlobalSystem.getLogFacility().warning().write("Record facility '" + getName() +
                             "' has already unsubscribed from '" + recordName + "' record.");
                    }
                }
                catch( RDRecordFacilityException e )
                {
                    GlobalSystem.getLogFacility().error().write(getName(), e);
                }
                catch( JMSException e )
                {
                    GlobalSystem.getLogFacility().error().write(getName(), e);
                }
            }
        }
    }

    /**
     * The checker is replaced only when the new dispatcher implements it; a plain dispatcher
     * leaves any earlier checker in place.
     */
    public void setInprocessEventDispatcher( IEventDispatcher dispatcher )
    {
        inprocessEventDispatcher = dispatcher;
        if( dispatcher instanceof ISubscribedNameChecker )
            subscribedNameChecker = (ISubscribedNameChecker)dispatcher;
    }

    /**
     * Facilities without JMS unsubscribe at once; others schedule a delayed unsubscribe under the
     * topic-form name that onSubscriberAdded cancels, so JMS subscribers arriving meanwhile keep
     * the record.
     */
    void onInprocessEventDispatcherUnsubscrbed( String topicName )
    {
        if( internalFacility )
        {
            synchronized( recordsName_ )
            {
                unsubscribe(topicName);
            }
        }
        else
        {
            schedulePendingUnsubscribe(toTopicName(RDRecordFacilityProxyBase.getL1RecordName(topicName)));
        }
    }

    public void setSendingUpdatesToProxies( boolean send )
    {
        sendUpdatesToProxies = send;
    }

    public boolean isSendingUpdatesToProxies()
    {
        return sendUpdatesToProxies;
    }

    /**
     * Set tracked records file name.
     * @param fileName file name, null value means '$facilityName_RecordLog_$(expr(currentTime()):DyyyyMMdd_HHmmss).out' in current directory
     */
    public void setRecordsLogFileName(String fileName)
    {
        // The null default names a time-stamped file in the working directory. Placeholders are
        // expanded by resolveRecordsLogFileName at each logging start, so every start can produce
        // a new file name.
        synchronized(stateLock)
        {
            if( fileName == null)
                fileName = "./" + facilityName + "_RecordLog_$(expr(currentTime()):DyyyyMMdd_HHmmss).out";

            // Store template, it will be expanded on logging start.
            this.recordsLogFileTemplate = fileName;
            this.recordsLogFileName = this.recordsLogFileTemplate;
        }
    }

    /**
     * @return log file name.
     */
    public String getRecordsLogFileName()
    {
        // Before the first logging start this is the unexpanded template.
        synchronized(stateLock)
        {
            return this.recordsLogFileName;
        }
    }

    /**
     * Expands placeholders with the system variable filler and stores the result as the current
     * file name.
     */
    private String resolveRecordsLogFileName()
    {
        synchronized (this.stateLock)
        {
            this.recordsLogFileName =
                TextFormatter
                    .getInstance()
                    .format(
                        this.recordsLogFileTemplate,
                        SecurityUtilities.getSystemVariablesValueFiller());
            return this.recordsLogFileName;
        }
    }

    /**
     * Returns the fields written at the start of each logged line.
     */
    private Set<String> getLogHeaderFields() {
        // Built once and cached: RecordId first, then either the extended defaults or the
        // configured header fields. Default gives RecordId, Interval; configured Timestamp gives
        // RecordId, Timestamp.
        if (this.logHeaderFields == null) {
            this.logHeaderFields = new LinkedHashSet<String>(extendedHeaderFields.length);
            this.logHeaderFields.addAll(Arrays.asList(defaultHeaderFields));
            if (getConfigProvider().getHeaderLogFields() == null) {
                this.logHeaderFields.addAll(Arrays.asList(extendedHeaderFields));
            } else {
                this.logHeaderFields.addAll(Arrays.asList(getConfigProvider().getHeaderLogFields()));
            }
        }
        return this.logHeaderFields;
    }
    
    /**
     * Opens tracking file and writes all current records to it.
     * Filter by updated record name set.
     */
    public void startRecordLogging()
    {
        // Opens a new log file with a header line, writes a full line for every cached record, and
        // only then lets live updates through by setting logStartPending. Calling it while logging
        // is active skips the file setup but writes every record again.
        if( replayMode )
            GlobalSystem.getLogFacility().warning().write( getName(), "Can not log records because facility is in replay mode" );
        else
        {
            synchronized( recordsName_ )
            {
                synchronized(stateLock)
                {
                    // Cleared first so live updates are not logged while the snapshot is being
                    // written.
                    logStartPending = false;

                    if(!recordLoggingActive)
                    {
                        recordLoggingActive = true;

                        // Close current writer
                        if( recordLogWriter != null )
                            recordLogWriter.close();

                        // Create writer.
                        String logFileName = resolveRecordsLogFileName();

                        GlobalSystem.getLogFacility().debug().write(getName(), 0, new Object[] {"Starting logging records to file '", logFileName, "', logged records: ", logRecordFilter, ", header fields: ", logHeaderFields, ", logged fields: ", Arrays.toString(logFields)});

                        try
                        {
                            // If the file cannot be opened, logging is stopped and the snapshot is
                            // skipped.
                            recordLogWriter = new PrintWriter(new BufferedWriter((new FileWriter( logFileName ))));
                        }
                        catch(IOException e)
                        {
                            GlobalSystem.getLogFacility().error().write(getName() + ": Could not record data to file '" + logFileName + "': ", e);
                            stopRecordLogging();
                            return;
                        }

                        // Example header: RecordId, Interval, Bid and Ask separated by tabs.
                        StringBuilder s = new StringBuilder();
                        for (String fieldName: getLogHeaderFields()) {
                            if (s.length() > 0)
                                s.append(fieldSeparator);
                            s.append(fieldName);
                        }

                        for( int i=0;i < logFields.length; i++ )
                        {
                            s.append(fieldSeparator).append( logFields[ i ] );
                        }

                        recordLogWriter.println( s );

                        // Each new file registers an uninitializer that closes the current writer
                        // at shutdown.
                        GlobalSystem.registerUninitializer( new IUninitializer()
                            {
                                public void uninitialize()
                                {
                                    if( recordLogWriter != null )
                                        recordLogWriter.close();
                                }
                            });

                        lastLogTime = System.currentTimeMillis();
                    }
                }

                logStartTime = System.currentTimeMillis();

                for (final IRDRecord rec :
                    this.recordsName_.values()) {
                    // A stop during the snapshot ends the loop early.
                    if (!this.recordLoggingActive) {
                        break;
                    }
                    synchronized(getLockObjForRecord(rec)) {
                        this.logRecord(rec, true);
                    }
                }

                this.logStartPending = this.recordLoggingActive;
            }
        }
    }

    /**
     * Stops tracking.
     */
    public void stopRecordLogging()
    {
        // Stopping also clears the suffix cache shared with replay.
        synchronized(stateLock)
        {
            if(recordLoggingActive)
            {
                recordLoggingActive = false;
                logStartPending = false;
                if( recordLogWriter != null )
                    recordLogWriter.close();
                suffixCacheByName.clear();
                GlobalSystem.getLogFacility().debug().write(getName(), 0, "Stopped record logging.");
            }
        }
    }

    public boolean isLoggingRecords()
    {
        return recordLoggingActive;
    }

    /**
     * Writes record body to the log.
     * It can be replayed later.
     * @param rdRecord
     */
    private void logRecordUpdate(final IRDRecord rdRecord)
    {
        // Live updates are logged only after the start snapshot has completed.
        logRecord(rdRecord, false);
    }

    /**
     * Writes one tab-separated line: header columns, then the logged fields. Missing or unlogged
     * values leave empty columns, so positions stay aligned. The second check under stateLock
     * skips lines raced by a stop.
     */
    private void logRecord(final IRDRecord rdRecord, boolean logAlways)
    {
        if (this.recordLoggingActive && (logAlways || this.logStartPending)) {
            synchronized (this.stateLock) {
                if (this.recordLoggingActive) {
                    // filterRecord returns true for records that must not be logged.
                    if(!filterRecord( rdRecord.getName() ))
                    {
                        long currentTime = System.currentTimeMillis();
                        SBuffer s = new SBuffer();
                        int written = 0;
                        for (String fieldName : getLogHeaderFields()) {
                            if ("Timestamp".equals(fieldName)) {
                                written = appendSeparator(s, written);
                                s.append(timestampFormat.format(new Date(currentTime)));
                            } else if ("Interval".equals(fieldName)) {
                                written = appendSeparator(s, written);
                                StringConvertUtilityFunctions.appendLong(s, currentTime - logStartTime, 0, 0, false, false);
                            } else if ("Delay".equals(fieldName)) {
                                written = appendSeparator(s, written);
                                StringConvertUtilityFunctions.appendLong(s, currentTime - lastLogTime, 0, 0, false, false);
                            } else if ("RecordId".equals(fieldName)) {
                                written = appendSeparator(s, written);
                                // RecordId is written without its suffix.
                                String r = RDUtilityFunctions.getL2NameWithoutSuffix(rdRecord.getName());
                                s.append(r);
                            } else if (parentRecordIdField.equals(fieldName)) {
                                written = appendSeparator(s, written);
                                String r = RDUtilityFunctions.getL1NameWithoutSuffix(rdRecord.getParentRecordName());
                                appendString(s, r);
                            } else if (rootRecordIdField.equals(fieldName)) {
                                written = appendSeparator(s, written);
                                String r = RDUtilityFunctions.getL1NameWithoutSuffix(rdRecord.getParentRecordName());
                                appendString(s, r);
                            } else {
                                written = appendSeparator(s, written);
                                appendField(rdRecord, fieldName, s);
                            }
                        }

                        for( int i=0; i != this.logFields.length; i++ )
                        {
                            written = appendSeparator(s, written);
                            String fieldName = this.logFields[i];
                            appendField(rdRecord, fieldName, s);
                        }

                        this.recordLogWriter.println( s );
                        lastLogTime = currentTime;
                    }
                }
            }
        }
    }

    /**
     * The first column adds nothing and each later one a tab; returns the new column count.
     */
    private int appendSeparator(SBuffer s, int written) {
        if (written > 0)
            s.append(fieldSeparator);

        return ++written;
    }

    /**
     * NaN and negative infinity are written as empty; bit-flag values use RecordLoader's bit flag
     * representation.
     */
    private void appendNumeric(SBuffer s, double val, boolean isBitFlag) {
        if (Double.isNaN(val) || Double.NEGATIVE_INFINITY == val) return;
        if (isBitFlag) {
            s.append( RecordLoader.getBitFlagRepresentation(val) );
        } else {
            s.append(StringConvertUtilityFunctions.doubleToString( val ));
        }
    }

    private void appendString(SBuffer s, String val) {
        if (val != null) {
            s.append(val);
        }
    }

    /**
     * The field is resolved by name in the record's context; an unknown field writes nothing,
     * leaving an empty column. Field tag 1225 is written as bit flags.
     */
    private void appendField(IRDRecord rdRecord, String fieldName, SBuffer s) {
        IRDRecordContext ctx = rdRecord.getContext();
        int tag = ctx.getFieldIndex(fieldName);
        if (tag >= 0) {
            if (ctx.isFieldNumericAt(tag)) {
                double v = rdRecord.getNumericFieldValueAt(tag);
                appendNumeric(s, v, 1225 == ctx.getFieldTagAt(tag));
            } else {
                String v = rdRecord.getStringFieldValueAt(tag);
                appendString(s, v);
            }
        }
    }

    /**
     * Starts replaying records tracked in log file.
     * @param timesToReplay how many times to replay log file
     */
    public void startReplay( int timesToReplay )
    {
        // Starts one RecordLoader on the current log file name if none is running, with this
        // facility as filter and processor and the current interval and acceleration; creation
        // errors are logged.
        synchronized( stateLock )
        {
            if( replayLoader == null )
            {
                this.timesToReplay = timesToReplay;

                try
                {
                    replayLoader =
                        new RecordLoader( getRecordsLogFileName(), this, timesToReplay, -1, playbackInterval, -1, true, false );
                    replayLoader.setAccelerationRatio( accelerationRatio );
                    replayLoader.setTimestampFormatString( timestampFormatString );
                    replayLoader.setMinSleepInterval( configProvider.getMinSleepInterval() );

                    GlobalSystem.getLogFacility().debug().write(getName(), 0, new Object[] {"Starting replaying records from file '", getRecordsLogFileName(), "' ", String.valueOf( timesToReplay ), " time(s), interval=", String.valueOf( playbackInterval ), ", acceleration=", String.valueOf( accelerationRatio ), "x, replayed records: ", replayRecordFilter});
                    replayLoader.start();
                }
                catch(Exception e)
                {
                    GlobalSystem.getLogFacility().error().write(getName(), e);
                }
            }
        }
    }

    /**
     * Stops record replaying process.
     */
    public void stopReplay()
    {
        // Delayed update tasks are cancelled before the loader is stopped.
        cancelUpdateTasks();

        synchronized( stateLock )
        {
            if( replayLoader != null )
            {
                replayLoader.stop();
                replayLoader = null;
                suffixCacheByName.clear();
                GlobalSystem.getLogFacility().debug().write(getName(), 0, "Stopped record replaying.");
            }
        }
    }

    public int getTimesToReplay()
    {
        synchronized( stateLock )
        {
            return timesToReplay;
        }
    }

    public long getPlaybackInterval()
    {
        synchronized( stateLock )
        {
            return playbackInterval;
        }
    }

    public double getAccelerationRatio()
    {
        synchronized( stateLock )
        {
            return accelerationRatio;
        }
    }

    public boolean isReplaying()
    {
        synchronized( stateLock )
        {
            return replayLoader != null;
        }
    }

    public void setAccelerationRatio( double accelerationRatio )
    {
        synchronized( stateLock )
        {
            this.accelerationRatio = accelerationRatio;
        }
    }

    /**
     * Set interval between replayed messages in milliseconds.
     */
    public void setPlaybackInterval( long playbackInterval )
    {
        // A value of -1 is the default interval.
        synchronized( stateLock )
        {
            this.playbackInterval = playbackInterval;
        }
    }

    /**
     * Filters records for replay routines.
     * @param replayedSymbols records to be filtered both from replaying.
     */
    public void setPlaybackRecordsFilter( Set<String> replayedSymbols )
    {
        // Patterns replace the previous filter; null leaves it empty, which lets every record
        // replay.
        synchronized( stateLock )
        {
            replayRecordFilter.clear();
            if( replayedSymbols != null )
                this.replayRecordFilter.addAll( replayedSymbols );
        }
    }

    /**
     * Sets incremental replay mode.
     * @param incrementalReplayMode true - blank replayed numeric values are set to NaN and blank
     *  string values are skipped, false - blank numeric values are set to negative infinity
     */
    public void setIncrementalReplayMode( boolean incrementalReplayMode )
    {
        // Both fields are volatile and written together, without stateLock.
        incrementalReplay = incrementalReplayMode;
        incrementalReplayValue =
            incrementalReplayMode ? Double.NaN : Double.NEGATIVE_INFINITY;
    }

    /**
     * Filters records for logging.
     * @param recordsToLog records to be logged.
     */
    public void setRecordLoggingNamesFilter( Set<String> recordsToLog )
    {
        // Patterns replace the previous filter; null leaves it empty, which logs every record.
        synchronized( stateLock )
        {
            logRecordFilter.clear();
            if( recordsToLog != null )
                logRecordFilter.addAll( recordsToLog );
        }
    }

    /**
     * Loader callback for each log line. END_OF_REPLAY cancels delayed update tasks. Otherwise the
     * suffix is stripped and the line is applied once for each suffix under which the L1 name is
     * currently cached, so a name cached under two suffixes gets the line twice.
     */
    public void process( String recordId, String action, String[] fieldNames, String[] fieldValues, int currentMessageCount )
    {
        // Postprocess END_OF_REPLAY message.
        if("END_OF_REPLAY".equals( action ))
        {
            cancelUpdateTasks();
            return;
        }

        recordId = RDUtilityFunctions.getL2NameWithoutSuffix(recordId);

        // Replays record on the same name with all existing suffixes.
        String[] suffices = getRecordSuffixes(RDRecordFacilityProxyBase.getL1RecordName(recordId));
        
        for (int i=0; i<suffices.length; i++) {
            applyReplayRecord(recordId, action, fieldNames, fieldValues,
                currentMessageCount, suffices[ i ]);
        }
    }

    /**
     * Any clone failure, checked or not, is rethrown unchanged through sneakyThrow.
     */
    private IRDRecord cloneRecord(final String recordName) {
        try {
            final IRDRecord prevRecord = this.getRecord(recordName);
            if (prevRecord == null) return null;
            return (IRDRecord) prevRecord.clone();
        } catch (final Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Internal records build their own event; other records are wrapped with the facility's
     * sourceId. A null record or publisher does nothing.
     */
    private void publishRecord(final IRDRecord record, final TopicPublisher publisher) {
        if (null == record || null == publisher) return;
        final RDEvent event =
            record instanceof RDInternalRecord ? ((RDInternalRecord)record).getEvent(sourceId)
                : new RDEvent(sourceId, record);

        printDiagnostic("Updating subscribers with eventRecord: ", record);

        try {
            if( topicProviderIsES )
                publisher.publish( event );
            else
                publisher.publish( topicSession.createObjectMessage( event ) );
        } catch (JMSException e) {
            GlobalSystem.getLogFacility().error().write(getName(), e);
        }
    }

    /**
     * Applies one replayed line to the record for one suffix: builds a scratch record from the
     * line, links it to its parent, copies it into the live record, and publishes it at once when
     * new or through recordChanged otherwise.
     */
    private void applyReplayRecord(String recordId, String action, String[] fieldNames,
        String[] fieldValues, int currentMessageCount, String suffix)
    {
        boolean newRecord = false;
        String currentRecordId = RDUtilityFunctions.addSuffixToL2Name(recordId, suffix);

        // Create record if not exist.
        RDInternalRecord record = (RDInternalRecord)recordsName_.get(currentRecordId);
        // A new record is created and gets initial data from the first provider whose assignment
        // accepts the name.
        if( record == null )
        {
            newRecord = true;

            record = (RDInternalRecord)createRecord(currentRecordId);

            for (int i = 0; i < providerStructures.length; i++)
            {
                if(isRecordForStructure(recordId, providerStructures[i])) {
                    providerStructures[i].getProvider().setInitialData( record );
                    break;
                }
            }
        }

        RDRecord tempRecord;
        try
        {
            // The scratch record holds only the replayed fields, so copying it changes just those
            // fields in the live record.
            tempRecord = recordImplClass.newInstance();
            tempRecord.initialize( record.getContextIndex(), record.getContext() );
        }
        catch( Exception e )
        {
            throw new Error( e );
        }

        String parentRecordId = null;
        tempRecord.setName(currentRecordId);
        IRDRecordContext context_ =  tempRecord.getContext();

        // Copy fields.
        for(int i = 0; i < fieldNames.length; i++)
        {
            // ParentRecordId gives the parent link with the suffix added and is never stored as a
            // field; null or empty values leave no parent.
            if(fieldNames[i].equals(parentRecordIdField))
            {
                if(!fieldValues[i].equals(nullLiteral) && !fieldValues[i].isEmpty())
                {
                    parentRecordId = RDUtilityFunctions.addSuffix(fieldValues[i], suffix);
                }
                continue;
            }

            if(fieldValues[i].equals(nullLiteral))
                continue;

            int fieldTag = context_.getFieldIndex(fieldNames[i]);
            if(fieldTag < 0)
                continue;

            // blank numeric values from log are replaced by incrementalReplayValue
            if (context_.isFieldNumericAt(fieldTag)) {
                double numValue = this.incrementalReplayValue;
                if (!fieldValues[i].isEmpty()) {
                    if ("Timestamp".equals(fieldNames[i])) {
                        try {
                            numValue = this.timestampFormat.parse(fieldValues[i]).getTime();
                        } catch (final ParseException e) {
                            numValue = RecordLoader.getDoubleFromRepresentation(fieldValues[i]);
                        }
                    } else {
                        numValue = RecordLoader.getDoubleFromRepresentation(fieldValues[i]);
                    }
                }
                tempRecord.setNumericFieldValueAt(fieldTag, numValue);
            } else {
                // do not set blank string values from log for incremental replay
                if (!fieldValues[i].isEmpty() || !this.incrementalReplay) {
                    tempRecord.setStringFieldValueAt(fieldTag, fieldValues[i]);
                }
            }
        }

        // An L2 name with no parent column gets its L1 name as parent.
        if( parentRecordId == null && RDRecordFacilityProxyBase.isL2Name(currentRecordId) )
            parentRecordId = RDRecordFacilityProxyBase.getL1RecordName(currentRecordId);

        boolean parentChildNamesUpdated = false;
        if( parentRecordId != null )
        {
            tempRecord.setParentRecordName( parentRecordId );

            // Add this record to parent's child list.
            IRDRecord parentRecord = getRecord( parentRecordId );
            synchronized(getLockObjForRecord(parentRecord))
            {
                // A changed child list on the parent leads to a published clone of the parent
                // below.
                if( MDUtilityFunctions.updateRecordChildList( parentRecord, currentRecordId, true ) )
                    parentChildNamesUpdated = true;
            }

            if( newRecord )
            {
                // Set parent name for internal record.
                synchronized(getLockObjForRecord(record))
                {
                    record.setParentRecordName(parentRecordId);
                }
            } // if
        } // if

        // Without an Instrument column, string field 1141 is set to the suffix-free L1 name of the
        // parent, or of the record itself when it has no parent.
        if (UtilityFunctions.indexOfInArray("Instrument", fieldNames) < 0) {
            tempRecord.setStringFieldValue(1141,
                RDUtilityFunctions.getL1NameWithoutSuffix(
                    tempRecord.getParentRecordName() == null
                    ? RDRecordFacilityProxyBase.getL1RecordName(tempRecord.getName())
                    : tempRecord.getParentRecordName()
                )
            );
        }

        // Subscribe to published record topic.
        String L1ParentRecName = tempRecord.getParentRecordName();
        if( L1ParentRecName == null )
            L1ParentRecName = RDRecordFacilityProxyBase.getL1RecordName(currentRecordId);
        // Create topic but do not subscribe.
        String topicName = toTopicName( L1ParentRecName );

        IRDRecord newRecordClone = null;
        synchronized(getLockObjForRecord(record))
        {
            // Copy all replayed fields from recieved record to current record.
            record.copyFieldsFromRecord( tempRecord, false, true );
        }

        // The scratch record carries the live record's timestamps when it is published.
        tempRecord.setTimestamp( record.getTimestamp() );
        tempRecord.setNanoTime( record.getNanoTime() );

        if (parentChildNamesUpdated) {
            newRecordClone = cloneRecord(parentRecordId);
        }

        if( inprocessEventDispatcher != null )
        {
            if (null != newRecordClone) {
                this.inprocessEventDispatcher.dispatchEvent(newRecordClone);
            }
            if (newRecord) {
                inprocessEventDispatcher.dispatchEvent( tempRecord );
            }
        }

        if( !internalFacility )
        {
            TopicPublisher topicPublisher = null;
            synchronized(publishersByTopic)
            {
                // Only a new record gets its parent set, fires NAME_ADDED, gets a publisher and a
                // topic link; existing records reuse the root's publisher.
                if( newRecord )
                {
                    record.setParentRecordName(L1ParentRecName);
                    fireRDEvent(new RDSubscriptionEvent(currentRecordId, RDSubscriptionEvent.NAME_ADDED));

                    topicPublisher = publishersByTopic.get(L1ParentRecName);
                    if( topicPublisher == null )
                    {
                        // Create publisher for this topic and put it into table.
                        topicPublisher = createPublisher(topicName);
                        publishersByTopic.put( L1ParentRecName, topicPublisher );
                    }

                    topicNameByRecord.put(currentRecordId, topicName);
                } else {
                    topicPublisher = publishersByTopic.get(L1ParentRecName);
                }
            }

            if (null != newRecordClone) {
                this.publishRecord(newRecordClone, topicPublisher);
            }
            if (newRecord) {
                this.publishRecord(tempRecord, topicPublisher);
            }
        }

        // Schedule update.
        scheduleUpdateTask(currentRecordId, topicName);

        // Existing records are published through recordChanged; new ones were already published in
        // full above.
        if( !newRecord )
        {
            synchronized(getLockObjForRecord(record))
            {
                // Calculate fields.
                recordChanged(record);
            }
        }
    }

    /**
     * Suffixes of cached non-L2 names sharing this L1 name. The result, empty included, is cached
     * until subscription, unsubscription, logging stop or replay stop clears the entry;
     * putIfAbsent keeps the first result when threads race.
     */
    private String[] getRecordSuffixes(String recordL1Name)
    {
        String[] suffixes = suffixCacheByName.get(recordL1Name);
        if( suffixes == null )
        {
            ArrayList result = new ArrayList(10);
            synchronized( recordsName_ )
            {
                for(Iterator it = recordsName_.keySet().iterator(); it.hasNext(); )
                {
                    String nextRecName = (String)it.next();
                    if( !RDRecordFacilityProxyBase.isL2Name(nextRecName) )
                        if( recordL1Name.equals(RDUtilityFunctions.getL1NameWithoutSuffix(nextRecName)) )
                            result.add(RDUtilityFunctions.getSuffix(nextRecName));
                }

                suffixes = (String[])result.toArray(new String[result.size()]);
                suffixCacheByName.putIfAbsent( recordL1Name, suffixes );
            }
        }

        return suffixes;
    }

    /**
     * True means skip the line: a null id, a name cached under no suffix, or a name the replay
     * filter rejects.
     */
    public boolean shouldSkip(String recordId)
    {
        if( recordId == null )
            return true;

        String[] existingSuffices = getRecordSuffixes(RDRecordFacilityProxyBase.getL1RecordName(recordId));
        if( existingSuffices.length == 0 )
            return true;

        synchronized( stateLock )
        {
            return matchesFilter( recordId, replayRecordFilter );
        }
    }

    /**
     * True means do not log: a null id, a name not cached, or any suffix other than the first in
     * the cached list, so a name cached under several suffixes is logged once.
     */
    private boolean filterRecord(String recId)
    {
        if( recId == null )
            return true;

        String[] existingSuffices = getRecordSuffixes(RDUtilityFunctions.getL1NameWithoutSuffix(recId));
        String recordSuffix = RDUtilityFunctions.getSuffix(recId);
        // prevent both non-existing and non-master suffixes from logging
        if( existingSuffices.length == 0 || !recordSuffix.equals( existingSuffices[0] ) )
            return true;

        synchronized( stateLock )
        {
            return matchesFilter( RDUtilityFunctions.getL2NameWithoutSuffix( recId ), logRecordFilter );
        }
    }

    /**
     * Returns true when the record should be excluded: its L1 name matches no pattern, and for an
     * L2 name the full name matches none either. With filter IBM, record IBM passes and MSFT is
     * excluded; an empty filter excludes nothing.
     */
    private boolean matchesFilter(String recordId, Set<String> filterRecords)
    {
        String L1RecId =  RDRecordFacilityProxyBase.getL1RecordName(recordId);
        if (matchesNoPattern(L1RecId, filterRecords)) {
            if (!L1RecId.equals(recordId)) {
                if (matchesNoPattern(recordId, filterRecords)) {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when no pattern fully matches, false for an empty set. Invalid patterns are
     * removed from the set itself.
     */
    private boolean matchesNoPattern(String recordId, Set<String> filterRecords) {
        // empty filter set lets all records pass
        if (filterRecords.isEmpty()) {
            return false;
        }
        boolean matchesFilter = true;
        for (Iterator<String> it = filterRecords.iterator(); it.hasNext();) {
            String pattern = it.next();
            try {
                if (recordId.matches(pattern)) {
                    matchesFilter = false;
                    break;
                }
            } catch (PatternSyntaxException e) {
                GlobalSystem.getLogFacility().error().write(getName(),
                        "Invalid record name pattern '" + pattern + "', it will be removed.");
                it.remove();
            }
        }
        return matchesFilter;
    }

    /**
     * Notifies providers about already subscribed record that provider's intrest in that record may be changed.
     */
    public void resubscribe( String recordId )
    {
        // Re-evaluates each provider for a cached record. A provider whose bit is set gets a
        // resubscription if it should still hold the name, otherwise an unsubscription and its bit
        // cleared; a provider without the bit is subscribed if it now qualifies. Names not cached
        // and replay mode are ignored.
        synchronized( recordsName_ )
        {
            IRDRecord record = recordsName_.get(recordId);
            if( record == null || isReplayMode() )
                return;

            BitSet bits = getProviderBits(recordId);
            for(int i = 0; i < providerStructures.length; i++ )
            {
                boolean shouldSubscribe = shouldSubscribeToProvider(recordId, providerStructures[i].getProvider());
                if( bits.get(i) )
                {
                    if( shouldSubscribe )
                    {
                        dumpStackOnSubscription(null, "ResubscriptionRequest", recordId);
                        providerStructures[i].getSubscriptionQueue().postEvent(new ResubscriptionRequest( record ));
                    }
                    else
                    {
                        dumpStackOnSubscription(null, "UnsubscriptionRequest", recordId);
                        providerStructures[i].getSubscriptionQueue().postEvent(new UnsubscriptionRequest( recordId ));
                        bits.clear(i);
                    }
                }
                else
                {
                    if( providerStructures[i].getProvider().subscribedInternally(recordId) || shouldSubscribe )
                    {
                        bits.set(i);
                        dumpStackOnSubscription(null, "SubscriptionRequest", record.getName());
                        providerStructures[i].getSubscriptionQueue().postEvent( new SubscriptionRequest( record ) );
                    }
                }
            }
        }
    }

    /**
     * Publishes a full state snapshot: copies the record into a fresh instance under the source
     * lock, attaches its child names, dispatches in-process and on the root's publisher, then
     * recurses into each child on facilities that publish over JMS. Returns false for empty names
     * or names blocked by the limit.
     */
    public synchronized boolean requestRecord(String recordName) {
        final long startTime =
            isCollectingPerformanceStats() ? this.performanceStats.publishStateRecord().makeTimeStamp()
                : 0;
        final long startTimeTillNow =
            isCollectingPerformanceStats() ? this.performanceStats.publishStateRecordCpuTime().makeTimeStamp()
                : 0;

        if (UtilityFunctions.isEmpty(recordName)) {
            return false;
        }

        // check Name
        String[] filteredNames =
            filterByNameLimit(new String[]{recordName});
        if (filteredNames != null && filteredNames.length == 1 && !UtilityFunctions.isEmpty(filteredNames[ 0 ])) {
            IRDRecord record = getRecord(recordName);
            synchronized (getLockObjForRecord(record)) {
                String[] arr = null;
                IRDRecord eventRecord;

                try {
                    eventRecord = (IRDRecord) recordImplClass.newInstance();
                    eventRecord.setName(recordName);
                    eventRecord.setParentRecordName(record.getParentRecordName());
                    eventRecord.initialize(record.getContextIndex(), record.getContext());

                    synchronized (getLockObjForRecord(eventRecord)) {
                        eventRecord.copyFieldsFromRecord(record, false, true);
                    }

                    synchronized (this.childRecordsByParent) {
                        Map<String,IRDRecord> map = this.childRecordsByParent.get(recordName);
                        if (null != map) {
                            arr = map.keySet().toArray(new String[map.size()]);
                        }
                    }
                } catch (Exception e) {
                    // Reflection or copy failures are rethrown as an Error.
                    throw new Error(e);
                }

                RDStateEvent stateEvent = new RDStateEvent(sourceId, eventRecord, arr);
                if (inprocessEventDispatcher != null) {
                    inprocessEventDispatcher.dispatchEvent(stateEvent);
                }
                if (!internalFacility) {
                    String rootName = getRootName(eventRecord);
                    synchronized (publishersByTopic) {
                        TopicPublisher topicPublisher_ = publishersByTopic.get(rootName);

                        if (topicPublisher_ != null) {
                            try {
                                if (topicProviderIsES) {
                                    topicPublisher_.publish(stateEvent);
                                } else {
                                    topicPublisher_.publish(topicSession.createObjectMessage(stateEvent));
                                }

                                printDiagnostic("Sent state event with record: ", eventRecord);
                            } catch (JMSException e) {
                                GlobalSystem.getLogFacility().error().write(getName(), e);
                            }
                        }
                    } // synchronized(publishersByTopic)

                    if (null != arr) {
                        for (final String name : arr) {
                            requestRecord(name);
                        }
                    }
                }
            } // synchronized ( getLockObjForRecord(record) )

            if (isCollectingPerformanceStats()) {
                this.performanceStats.publishStateRecord().processDiff(startTime);
                this.performanceStats.publishStateRecordCpuTime().processDiff(startTimeTillNow);
            }

            return true;
        }

        return false;
    }

    public boolean[] requestRecords(String[] recordNames)
    {
        // Timing starts only when stats are collected; each name is handled by requestRecord in
        // turn.
        final long startTime = this.performanceStats == null ? 0 : this.performanceStats.publishStateRecordArray().makeTimeStamp();
        boolean[] result = new boolean[recordNames.length];
        for(int i = 0; i < recordNames.length; i++)
        {
            result[ i ] = requestRecord( recordNames[ i ] );
        }

        if (isCollectingPerformanceStats()) {
            this.performanceStats.publishStateRecordArray().processDiff(startTime);
        }

        return result;
    }

    /**
     * The <facility>.Properties system property is applied after the configured list, so its
     * values win.
     */
    private void loadFacilityProperties()
    {
        applyPropertyString( configProvider.getPropertiesList() );
        applyPropertyString( System.getProperty(facilityName + ".Properties", "") );
    }

    /**
     * Splits on = and ; with empty tokens dropped, then pairs tokens: a=1;b=2 gives a=1 and b=2.
     * An odd trailing token is ignored, and because empties are dropped, a=;b=2 pairs a with b.
     */
    private void applyPropertyString(String propNamesValues)
    {
        if( UtilityFunctions.isEmpty(propNamesValues) )
            return;

        String[] propArray = UtilityFunctions.getTokens(propNamesValues, "=;", /* countEmptyTokens= */false, /* stripNLs */false);
        for(int i = 0; i < propArray.length / 2; i++)
        {
            String propVal = propArray[ i*2 + 1 ];

            setFacilityProperty( propArray[ i*2 ], propVal );
        }
    }

    /**
     * Reads <facility>.DiagLevel, DiagRecords and DiagFields from system properties; levels other
     * than 0, 1 and 2 become 0.
     */
    private void initDiagnostics()
    {
        // Check for diagnostics flag in system properties.
        int diagLevel = Integer.getInteger(facilityName + ".DiagLevel", 0).intValue();
        if( diagLevel != 1 && diagLevel != 2 && diagLevel != 0 )
            diagLevel = 0;

        String[] diagRecordNames = null;
        String recNames = System.getProperty( facilityName + ".DiagRecords" );
        if( !UtilityFunctions.isEmpty( recNames ) )
            diagRecordNames = UtilityFunctions.getTokens(recNames, ",", true, true );

        String[] diagFieldNames = null;
        recNames = System.getProperty( facilityName + ".DiagFields" );
        if( !UtilityFunctions.isEmpty( recNames ) )
            diagFieldNames = UtilityFunctions.getTokens(recNames, ",", true, true );

        setDiagnotiscsLevel( diagLevel, diagRecordNames, diagFieldNames );
    }

    public void setDiagnotiscsLevel( int level, String[] recordNames, String[] fieldNames )
    {
        diagnosticsLevel = level;
        diagnosticRecordNames = recordNames;
        diagnosticFieldNames = fieldNames;

        GlobalSystem.getLogFacility().debug().write(getName(), 0, "Setting diag level to " + diagnosticsLevel + ", records: " + Arrays.toString( diagnosticRecordNames ) + ", fields: " +Arrays.toString( diagnosticFieldNames ));
    }

    public int getDiagnosticsLevel()
    {
        return diagnosticsLevel;
    }

    public String getProcessHandle() throws RDException
    {
        return RDUtilityFunctions.getProcessHandleEx( GlobalSystem.getProcessHandle(), topicNameSuffix );
    }

    /**
     * Providers not created by this facility count as not critical.
     */
    protected boolean isProviderCritical( RDProvider provider )
    {
        boolean critical = false;
        if( providerStructureByProvider.containsKey( provider ) )
            critical = providerStructureByProvider.get( provider ).isCritical();

        return critical;
    }

    private void logAtLevel(String s, int level)
    {
        if( diagnosticsLevel >= level )
            GlobalSystem.getLogFacility().debug().write(getName(), s);
    }

    private void printDiagnostic(Object s1, IRDRecord record)
    {
        printDiagnosticWithArg(s1, "", record);
    }

    private void printDiagnosticWithArg(Object s1, Object s2, IRDRecord record)
    {
        printDiagnosticWithArgs(s1, s2, "", record);
    }

    private void printDiagnosticWithArgs(Object s1, Object s2, Object s3, IRDRecord record)
    {
        RDUtilityFunctions.printDiagnosticsMessage( getName(), s1, s2, s3, record, diagnosticsLevel, diagnosticRecordNames, diagnosticFieldNames );
    }

    public boolean isNameDiagnosed( String recordName )
    {
        return UtilityFunctions.indexOfInArray(recordName, diagnosticRecordNames) >= 0;
    }

    /**
     * A null list sends the command to every provider; it goes through each provider's queue, so
     * it runs in line with pending subscription requests. Unknown names are logged.
     */
    public void sendCommandToProviders( String[] providerNames, String command, Configurator properties )
    {
        if( providerNames == null )
        {
            providerNames = getProviderNames();
        }

        for( int i = 0; i < providerNames.length; i++ )
        {
            ProviderStructure structure = providerStructureByName.get( providerNames[ i ] );
            if( structure != null )
                structure.getSubscriptionQueue().postEvent( new ExecuteCommandRequest( command, properties ) );
            else {
                GlobalSystem.getLogFacility().error().write(new Object[] { getName(), ": Could not send command to unknown provider '", providerNames[ i ], "'" });
            }
        }
    }

    /**
     * Names come back in provider creation order.
     */
    public String[] getProviderNames() {
        return providerStructureByName.keySet().toArray( new String[providerStructureByName.size()] );
    }

    public String getProviderStatus( String providerName ) {
        ProviderStructure provStruct = this.providerStructureByName.get(providerName);
        return provStruct != null ? provStruct.getProvider().getProviderStatus() : null;
    }

    /**
     * Unknown provider names give -1, and the other provider queries give null or -1.
     */
    public int getSubscribedInstrumentsCount(String providerName) {
        ProviderStructure provStruct = this.providerStructureByName.get(providerName);
        return provStruct != null ? provStruct.getProvider().getSubscribedInstrumentsCount() : -1;
    }

    public String getProviderStatusEx( String providerName ) {
        ProviderStructure provStruct = this.providerStructureByName.get(providerName);
        return provStruct != null ? provStruct.getProvider().getProviderStatusEx() : null;
    }

    public long getProviderType( String providerName ) {
        ProviderStructure provStruct = this.providerStructureByName.get(providerName);
        return provStruct != null ? provStruct.getProvider().getProviderType() : -1;
    }

    public Object getProviderFlags( String providerName ) {
        ProviderStructure provStruct = this.providerStructureByName.get(providerName);
        return provStruct != null ? provStruct.getProvider().getProviderFlags() : null;
    }

    public @CheckForNull Object getFacilityProperty( String propertyName )
    {
        return facilityProperties.get( propertyName );
    }

    public void setFacilityProperty( String propertyName, @Nullable Object propertyValue )
    {
        facilityProperties.set( propertyName, propertyValue );
    }

    public String[] getFacilityPropertyNames()
    {
        return facilityProperties.getList();
    }

    /**
     * A null provider name reads a facility property instead.
     */
    public Object getProviderProperty( String propertyName, String providerName )
    {
        if( providerName == null )
            return getFacilityProperty( propertyName );

        ProviderStructure provStruct = providerStructureByName.get( providerName );
        Object result = null;
        if( provStruct != null )
            result = provStruct.getProvider().getProperty( propertyName );

        return result;
    }

    public RDProviderInfo getProviderInfo( String providerName )
    {
        ProviderStructure provStruct = providerStructureByName.get( providerName );
        RDProviderInfo result = null;
        if( provStruct != null )
        {
            RDProvider provider = provStruct.getProvider();
            result = new RDProviderInfo( provider.getName(), provider.getProviderAlias(), provider.getConnectionIntervals() );
        }

        return result;
    }

    /**
     * Each provider contributes its name, a newline, its subscription info and another newline.
     */
    public String getProvidersSubscriptionInfo()
    {
        StringBuffer buffer = new StringBuffer();
        for(Iterator it = providerStructureByName.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)it.next();
            ProviderStructure structure = (ProviderStructure)entry.getValue();
            buffer.append((String)entry.getKey()).append('\n').append( structure.getProvider().getSubscriptionInfo() ).append('\n');
        }

        return buffer.toString();
    }

    public String[] getChildRecordNames( String rootName )
    {
        String[] result;

        synchronized( childRecordsByParent)
        {
            Map map = (Map)childRecordsByParent.get( rootName );
            if( map != null )
                result = (String[])map.keySet().toArray( new String[ map.size() ] );
            else
                result = EmptyArrays.STRING_ARRAY;
        }

        return result;
    }

    protected int getMaxNamesCount()
    {
        return maxNamesCount;
    }

    /**
     * Enforces maxNameCount on distinct L1 names. A name already published or requested passes; a
     * new one is admitted and recorded while requestedNames is below the limit. Input names then
     * pass when their L1 name was admitted, keeping input order and duplicates. Example: limit 2
     * with A requested and input B, C, D gives B only.
     */
    private String[] filterByNameLimit( String[] subscrNames )
    {
        int maxNamesCount = getMaxNamesCount();
        if( maxNamesCount == Integer.MAX_VALUE )
            return subscrNames;

        StringBuilder str = new StringBuilder();
        ArrayList filteredNames = new ArrayList(subscrNames.length);
        String[] l1Names = UtilityFunctions.distinctArray(RDRecordFacilityProxyBase.getL1RecordNames(subscrNames));

        synchronized( publishersByTopic )
        {
            synchronized( requestedNames )
            {
                ArrayList subscrNamesList = new ArrayList( l1Names.length );
                for(String nextName : l1Names)
                {
                    if( nextName == null )
                        continue;

                    // Already published or requested names do not count against the limit.
                    if( !publishersByTopic.containsKey(nextName) && !requestedNames.contains(nextName) )
                    {
                        if( requestedNames.size() >= maxNamesCount )
                            continue;

                        requestedNames.add(nextName);
                    }

                    subscrNamesList.add(nextName);
                }

                ArrayList notFilteredNames = new ArrayList(l1Names.length);
                for(String nextName : subscrNames )
                {
                    if( subscrNamesList.contains( RDRecordFacilityProxyBase.getL1RecordName(nextName)) )
                        filteredNames.add(nextName);
                    else
                        notFilteredNames.add(nextName);
                }

                // Report.
                if( notFilteredNames.size() > 0 )
                {
                    str.append("Facility: ");
                    // The wording tells a first hit from a limit that is still exceeded; the flag
                    // resets once a removal brings the count below the limit.
                    if( subscriptionLimitHit )
                        str.append("Subscription limit of ").append(maxNamesCount).append(" names is still exceeded.");
                    else
                        str.append("Subscription limit of ").append(maxNamesCount).append(" names is hit.");
                    str.append(" Could not subscribe to: ").append( notFilteredNames ).append(". Subscribing to ").append( filteredNames );

                    subscriptionLimitHit = true;
                }
            }
        }

        if( str.length() > 0 )
            GlobalSystem.getLogFacility().error().write(getName(), str);

        return (String[])filteredNames.toArray( new String[ filteredNames.size() ] );
    }

    public IRDRecordFacility.FacilityMode getFacilityMode()
    {
        return this.facilityMode;
    }

    public long getUpdateDelay() {
        return this.updateDelayMillis;
    }

    private void recordSubscriptionTime( String recordName )
    {
        subscriptionTimes.put( recordName, System.currentTimeMillis() );
    }

    /**
     * Created lazily from the configured class; compareAndSet keeps a single instance when first
     * calls race. A null class or failed creation gives null, and a failed creation is retried on
     * the next call.
     */
    public  IRDRecordCleaner  getCustomRecordCleaner() {
        if (null == this.customRecordCleanerRef.get()) {
            Class aClass = this.configProvider.getCustomRecordCleanerClass();
            if (null != aClass) {
                this.customRecordCleanerRef.compareAndSet(null, createRecordCleaner(aClass));
            }
        }
        return this.customRecordCleanerRef.get();
    }

    private IRDRecordCleaner createRecordCleaner(Class<IRDRecordCleaner> aClass) {
        IRDRecordCleaner recordCleaner = null;
        try {
            recordCleaner = aClass.newInstance();
        } catch (final InstantiationException e) {
            GlobalSystem.getLogFacility().error()
                .write(getName() + ": Error creating record cleaner from " + aClass, e);
        } catch (final IllegalAccessException e) {
            GlobalSystem.getLogFacility().error()
                .write(getName() + ": Error creating record cleaner from " + aClass, e);
        }
        return recordCleaner;
    }

    /**
     * Resolved once; an unset list resolves to an empty list, which disables trigger filtering.
     */
    protected IntArrayList getUpdatingFields()
    {
        if( updatingFieldTags == null )
            updatingFieldTags = getFieldTagsByFieldNames(fieldsTriggeringUpdates);

        return updatingFieldTags;
    }

    protected IntArrayList getNonUpdatingFields()
    {
        if( nonUpdatingFieldTags == null )
            nonUpdatingFieldTags = getFieldTagsByFieldNames( fieldsNotTriggeringUpdates);

        return nonUpdatingFieldTags;
    }

    protected IntArrayList getFieldTagsByFieldNames( String tokensWithFullDelimeters )
    {
        String[] tokens = null;
        if( tokensWithFullDelimeters != null )
            tokens = UtilityFunctions.getTokensWithFullDelimeter( tokensWithFullDelimeters, "," );

        return getFieldTagsByFieldNames( tokens );
    }

    /**
     * Names missing from the context are warned about and skipped; Integer.MIN_VALUE marks such a
     * name. Duplicates are kept.
     */
    protected IntArrayList getFieldTagsByFieldNames( String[] fieldNames )
    {
        IntArrayList fieldTags;
        if( fieldNames != null )
        {
            fieldTags = new IntArrayList(fieldNames.length, /*allowDups*/ true );
            for(String fieldName : fieldNames )
            {
                int tag = multiRecordContext.getTagByFieldName(fieldName);
                if( tag == Integer.MIN_VALUE )
                    GlobalSystem.getLogFacility().warning().write(getName(), "Context does not contain field '" + fieldName + "'");
                else
                    fieldTags.add(tag);
            }
        }
        else
            fieldTags = new IntArrayList();

        return fieldTags;
    }

    /**
     * Handles handshake and replication messages. With ES the message is the event itself;
     * otherwise the event is read from an ObjectMessage, and a read failure leaves it null so
     * nothing is done.
     */
    public void onMessage(Message msg)
    {
        Object e = null;
        if (topicProviderIsES)
            e = msg;
        else {
            try {
                e = ((ObjectMessage) msg).getObject();
            } catch (JMSException excp) {
                GlobalSystem.getLogFacility().error().write(getName(), excp);
            }
        }
        if( e instanceof RDHandshakeEvent )
        {
            final long startTime =
                isCollectingPerformanceStats()
                    ? this.performanceStats.publishInitialRecord().makeTimeStamp() : 0;

            RDHandshakeEvent evt = (RDHandshakeEvent) e;
            requestHandShakeResponse(evt.getTopicNames(), evt.getRecordNames());

            // Handshake stats use the number of record names in the request.
            if( this.performanceStats != null )
            {
                this.performanceStats.publishInitialRecord().processDiff(startTime);
                this.performanceStats.handshakesCount().processMeasurement(evt.getRecordNames().length);
            }
        }
        else if( e instanceof RDReplicationEvent )
        {
            // Replicated NAME_ADDED subscribes providers without a publisher or a new event;
            // NAME_REMOVED unsubscribes under recordsName_ without firing an event.
            ESEventBase evt = ((RDReplicationEvent)e).getEvent();
            if( evt instanceof RDSubscriptionEvent )
            {
                RDSubscriptionEvent rdEvt = (RDSubscriptionEvent)evt;
                switch( rdEvt.getAction() )
                {
                    case RDSubscriptionEvent.NAME_ADDED :
                        try {
                            getRecordContainer(rdEvt.getRecordName(), /* startListen= */true, /* fireSubscriptionEvent= */ false);
                        } catch (RDRecordFacilityException err) {
                            GlobalSystem.getLogFacility().error().write(getName(), err);
                        }
                        break;
                    case RDSubscriptionEvent.NAME_REMOVED :
                        synchronized( recordsName_ )
                        {
                            unsubscribe(rdEvt.getRecordName(), false);
                        }
                        break;
                }
            }
        }
    }

    public void addPropertyListener( IRDPropertyListener listener )
    {
        facilityProperties.addListener( listener );
    }

    public void removePropertyListener( IRDPropertyListener listener )
    {
        facilityProperties.removeListener( listener );
    }

    /**
     * Standalone entry point: validates options, initializes the global system from the bootstrap
     * file under the default facility name, announces readiness and runs the command interpreter
     * loop. Errors are logged.
     */
    public static void main(String[] args)
    {
        try
        {
            // Create parser and set options.
            CmdArgParser argParser = new CmdArgParser(args);
            HashMap validOptions = new HashMap(5, 1.0f);
            validOptions.put("bootstrapDataFile", new int[] { 1, 1 });
            validOptions.put("name", new int[] { 1, 0 });
            validOptions.put("h", new int[] { 0, 0 });
            argParser.setValidOptionMetaData(validOptions);

            if (!argParser.isValid() || argParser.isOptionSet("h")) {
                System.out.println("Usage: vbj " + CmdArgParser.generateValidSyntax(validOptions));
                return;
            }

            String name = argParser.getOptionValue("name", null);
            GlobalSystem.initialize(new XMLData(argParser.getOptionValue("bootstrapDataFile")), defaultFacilityName, name);

            // Handshake with the admin server that server facility is ready.
            GlobalSystem.publishProcessIsReady();

            System.out.println( GlobalSystem.getCmdInterpreter().getHelp() );
            GlobalSystem.getCmdInterpreter().start(); // command loop
        }
        catch (Exception e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
    }

    /**
     * Timer task per topic in delayed mode: each run publishes the current state of every name
     * queued on it, so updates between runs collapse into one publish per record per period. Names
     * stay queued across runs until their record leaves the cache.
     */
    private class UpdateRecordTask extends com.zalrizo.util.TimerTask
    {
        /** Guarded by itself.*/
        private final HashSet<String > pendingRecordNames;

        private final String topicName;

        UpdateRecordTask( String topicName )
        {
            this.topicName = topicName;
            pendingRecordNames = new HashSet<String >();
        }

        public String getTopicName() {
            return this.topicName;
        }

        protected void onTimerEvent()
        {
            // Lock order is recordsName_, then the name set, then each record's lock.
            synchronized( recordsName_ )
            {
                synchronized( pendingRecordNames )
                {
                    for(Iterator<String> it = pendingRecordNames.iterator(); it.hasNext(); )
                    {
                        // A name removed since it was queued is dropped; it is added again on
                        // a new subscription.
                        IRDRecord record = recordsName_.get(it.next());
                        if( record == null )
                        {
                            it.remove();
                            continue;
                        }
                        synchronized(getLockObjForRecord(record))
                        {
                            updateSubscribers(record);
                        }
                    }
                }
            }
        }

        public void addName( String recordName )
        {
            synchronized( pendingRecordNames )
            {
                pendingRecordNames.add( recordName );
            }
        }
    }

    /**
     * Periodic task for timed fields sharing one interval: each run marks those field indexes for
     * recalculation on every cached record and calls recordChanged, which recalculates and
     * publishes.
     */
    private class UpdateTimedFieldTask extends com.zalrizo.util.TimerTask
    {

        private final IntArrayList fieldIndexes;

        private final long interval;

        UpdateTimedFieldTask( long interval )
        {
            this.interval = interval;
            fieldIndexes = new IntArrayList();
        }

        public long getInterval()
        {
            return interval;
        }

        public void addField( int fieldIndex )
        {
            synchronized( fieldIndexes )
            {
                fieldIndexes.add(fieldIndex);
            }
        }

        protected void onTimerEvent()
        {
            // recordsName_ is held for the whole pass, so record creation and subscription wait
            // until it ends.
            synchronized( recordsName_ )
            {
                synchronized( fieldIndexes )
                {
                    for(Iterator it = recordsName_.values().iterator(); it.hasNext(); )
                    {
                        IRDRecord record = (IRDRecord)it.next();
                        synchronized(getLockObjForRecord(record))
                        {
                            ((RDInternalRecord)record).setRecalculatedFields( fieldIndexes );
                            recordChanged( record );
                        }
                    }
                }
            }
        }
    }

    /**
     * Indicates record id to subscribe.
     */
   static class SubscriptionRequest {
       /**
        * Record handed to the provider's subscribe call by RequestDispatcher.
        */
       private final IRDRecord record;

       public SubscriptionRequest( IRDRecord record )
       {
           this.record = record;
       }

       public IRDRecord getRecord() {
           return this.record;
       }

       @Override
       public String toString() {
           final StringBuilder buf = new StringBuilder();
           buf.append("SubscriptionRequest(").append(this.record.getName()).append(")");
           // The identity hash tells apart requests for the same record in logs.
           buf.append('@').append(System.identityHashCode(this));
           return buf.toString();
       }
   }

   /**
    * Indicates record id to unsubscribe.
    */
   static class UnsubscriptionRequest {
       /**
        * Only the name is carried to the provider's unsubscribe call.
        */
       private final String recordName;

       public UnsubscriptionRequest( String recordId )
       {
           this.recordName = recordId;
       }

       public String getRecordName() {
           return this.recordName;
       }

       @Override
       public String toString() {
           final StringBuilder buf = new StringBuilder();
           buf.append("UnsubscriptionRequest(").append(this.getRecordName()).append(")");
           buf.append('@').append(System.identityHashCode(this));
           return buf.toString();
       }
   }

   /**
    * Indicates record id to resubscribe.
    */
   static class ResubscriptionRequest {
       /**
        * Record handed to the provider's resubscribe call.
        */
       private final IRDRecord record;

       public ResubscriptionRequest( IRDRecord record ) {
           this.record = record;
       }

       public IRDRecord getRecord() {
           return this.record;
       }

       @Override
       public String toString() {
           final StringBuilder buf = new StringBuilder();
           buf.append("ResubscriptionRequest(").append(this.record.getName()).append(")");
           buf.append('@').append(System.identityHashCode(this));
           return buf.toString();
       }
   }


   /**
    * Carries a command and its properties to a provider's executeCommand through the provider's
    * queue.
    */
   static class ExecuteCommandRequest {

        final private String command;

        final private Configurator commandProperties;

        public ExecuteCommandRequest( String command, Configurator properties )
        {
            this.command = command;
            this.commandProperties = properties;
        }

        public String getCommand() {
            return this.command;
        }

        public Configurator getCommandProperties() {
            return this.commandProperties;
        }

        @Override
        public String toString() {
            final StringBuilder buf = new StringBuilder();
            buf.append("ExecuteCommandRequest(").append(this.getCommand()).append(")");
            buf.append('@').append(System.identityHashCode(this));
            return buf.toString();
        }
    }

    /**
    * Dispatches record subscription between provider and record that listens to that provider.
    */
   static class RequestDispatcher implements IEventDispatcher
   {
       /** provider to use in dispatching subscription. */
       final private RDProvider provider;

       public RequestDispatcher( RDProvider provider )
       {
           this.provider = provider;
       }


       /**
        * Turns each posted request into the matching provider call; other event types are ignored.
        */
       public void dispatchEvent(Object event)
       {
           if(event instanceof SubscriptionRequest)
           {
               provider.subscribe( ((SubscriptionRequest)event).getRecord() );
           }
           else if(event instanceof ExecuteCommandRequest)
           {
               ExecuteCommandRequest commandRequest = (ExecuteCommandRequest)event;
               provider.executeCommand( commandRequest.getCommand(), commandRequest.getCommandProperties() );
           }
           else if(event instanceof UnsubscriptionRequest)
           {
               provider.unsubscribe( ((UnsubscriptionRequest)event).getRecordName() );
           }
           else if(event instanceof ResubscriptionRequest)
           {
               provider.resubscribe( ((ResubscriptionRequest)event).getRecord() );
           }
       }

       @Override
       public String toString() {
           return "Event Dispatcher for " + this.provider.getName();
       }
   }

   /**
    * Represents provider structure.
    */
   public static class ProviderStructure
   {
       /**
        * Ties a provider to its request queue and its criticality; a failure of a critical
        * provider shuts the process down.
        */
       private final RDProvider provider;

       private final EventQueue subscriptionQueue;

       private final boolean critical;

       public ProviderStructure(RDProvider provider, EventQueue subscriptionQueue, boolean isCritical)
       {
           this.provider = provider;
           this.subscriptionQueue = subscriptionQueue;
           this.critical = isCritical;
       }

       public RDProvider getProvider()
       {
           return provider;
       }

       public EventQueue getSubscriptionQueue()
       {
           return subscriptionQueue;
       }

       public boolean isCritical()
       {
           return critical;
       }
   }

   /**
    * Queue behind the notification queue: a record already queued is not queued again, so a burst
    * of updates yields one dispatch that publishes the latest state. When an ES broker proxy
    * matching esQueueToMonitor is found, pop waits while that proxy's queue is above the
    * threshold.
    */
   class RecordQueue implements IQueue<IRDRecord>
   {
       ArrayQueueList<IRDRecord> records_ = new ArrayQueueList<IRDRecord>();
       HashMap<String,IRDRecord> recordsByName_ = new HashMap<String,IRDRecord>();

       ESEventBrokerProxy evtBrokerProxy_;

       int maxQueueSize_;
       int timeout_;

       public RecordQueue( String esEvtBrkProxyToMonitor, int timeout, int maxQueueSize )
       {
           timeout_ = timeout;
           maxQueueSize_ = maxQueueSize;

           // The proxy search needs an ES session and a configured name pattern; without a match
           // there is no back-pressure.
           if( topicProviderIsES && esEvtBrkProxyToMonitor != null )
           {
               ESSession esSession = (ESSession)topicSession;
               ESEventBroker evtBroker = (ESEventBroker)esSession.getEventBroker();
               ESEventBrokerProxy[] evtBrkProxies =
                   evtBroker.getEventBrokerProxyManager().getAllAdjacentEventBrokerProxies();

               if( null == evtBrkProxies )
                   return;

               for( int i = 0; i < evtBrkProxies.length; i ++ )
               {
                   if( UtilityFunctions.isStringLike(evtBrkProxies[ i ].getName(), esEvtBrkProxyToMonitor) )
                   {
                       evtBrokerProxy_ = evtBrkProxies[ i ];

                       GlobalSystem.getLogFacility().debug().write(getName(), "Event broker proxy with name " + evtBrkProxies[ i ].getName() + " has been found");

                       break;
                   }
               }
           }
       }

       public IRDRecord back() {
           return records_.back();
       }


       public void clear() {
           records_.clear();
           recordsByName_.clear();
       }


       public IRDRecord front() {
           return records_.front();
       }


       public boolean isEmpty() {
           return 0 == this.size();
       }


       public Iterator<IRDRecord> iterator() {
           return records_.iterator();
       }


       public IRDRecord pop()
       {
           if( evtBrokerProxy_ != null )
           {
               // Waits timeout_ ms at a time and checks again: threshold 10 and timeout 200 ms
               // with a proxy queue of 50 hold the pop in 200 ms steps until the proxy queue drops
               // to 10 or less. An interrupt restores the flag and pops at once.
               while( evtBrokerProxy_.getQueueSize() > maxQueueSize_ )
               {
                   synchronized(this)
                   {
                       try
                       {
                           wait(timeout_);
                       }
                       catch(InterruptedException e)
                       {
                           Thread.currentThread().interrupt();
                           break;
                       }
                   }
               }
           }

           IRDRecord result = records_.pop();
           // Removing the name lets the next push queue the record again.
           recordsByName_.remove(result.getName());

           return result;
       }


       public void push(IRDRecord record)
       {
           // put replaces the map value, but the list keeps its earlier entry, so only the first
           // push queues the record.
           if( recordsByName_.put( record.getName(), record) == null )
               records_.push(record);
       }


       public void pushFront(IRDRecord record)
       {
           if( recordsByName_.put( record.getName(), record) == null )
               records_.pushFront(record);
       }


       public int size() {
           return records_.size();
       }


       public int weight() {
           return this.size();
       }


       public String toString() {
           return "RecordQueue[Observing ES EventBroker Proxy Name=" +
                   (evtBrokerProxy_ != null ? evtBrokerProxy_.getName():"no assigned") +
                   "maxQueueSize=" +
                   maxQueueSize_ +
                   "timeout=" +
                   timeout_;
       }
   }

   // Restricts updates sent to subscribers in single thread.
   class NotificationQueueDispatcher implements IEventDispatcher
   {
       /**
        * Accepts an iterator batch or a single record and publishes each under its own record
        * lock; other event types are logged.
        */
       public void dispatchEvent( Object event )
       {
           if(event instanceof Iterator)
           {
               Iterator iterator = (Iterator)event;
               while(iterator.hasNext())
               {
                   updateRecordSubscribers( (IRDRecord)iterator.next() );
               }
           }
           else if(event instanceof IRDRecord)
           {
               updateRecordSubscribers( (IRDRecord)event );
           }
           else
               GlobalSystem.getLogFacility().error().write(getName(), "NotificationQueueDispatcher: Unkonwn event type " + event);
       }

       private void updateRecordSubscribers( IRDRecord record )
       {
           synchronized(getLockObjForRecord(record))
           {
               updateSubscribers( record );
           }
       }
   }

   private class RDFUninitializer implements IUninitializer
   {
        /**
         * At shutdown, logging is stopped unless in replay mode.
         */
        public void uninitialize()
        {
            if (!replayMode)
                stopRecordLogging();
        }
   }

   boolean isCollectingPerformanceStats() {
       return this.performanceStats != null;
   }

   void resetPerformanceStats() {
       if (isCollectingPerformanceStats()) {
           this.performanceStats.reset();
       }
   }

   String getPerformanceStats() {
       return this.performanceStats == null ? null : performanceStats.report("", true);
   }

   /**
    * Logs update counts per provider and facility performance stats.
    */
   private void dumpProviderStats() {
       // Appends one line per counter, for example Feed::P1 (status): 10 instruments, then the
       // counter stats; the null key prints as UNSPECIFIED with status N/A and 0 instruments.
       // Facility stats follow when collected.
       StringBuilder buf = new StringBuilder("Provider stats for ").append(getName()).append(":\n");

       for (final Map.Entry<String,UpdateCounter> entry : this.updateCountersByProvider.entrySet()) {
           String providerName = entry.getKey();
           String providerStatus = "N/A";
           int instrumentsCount = 0;
           if (providerName == null) {
               providerName = "UNSPECIFIED";
           } else {
               instrumentsCount = getSubscribedInstrumentsCount(providerName);
               providerStatus = getProviderStatus(providerName);
           }

           buf
               .append(getName())
               .append("::")
               .append(providerName)
               .append(" (")
               .append(providerStatus)
               .append("): ")
               .append(instrumentsCount)
               .append(" instruments, ")
               .append(entry.getValue().getStats())
               .append("\n");
       }

       // dump facility performance stats.
       if (isCollectingPerformanceStats()) {
           buf.append("Facility Stats: ").append(performanceStats.report("", true));
       }

       GlobalSystem.getLogFacility().debug().write(getName(), buf);
   }

   /**
    * The generic cast is erased, so a checked exception passes through unchanged and undeclared;
    * the return type lets callers write throw.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
       throw (T) thrown;
   }

   /**
    * Update count per provider; only the total is atomic, the baseline fields are updated by
    * getStats.
    */
   static private final class UpdateCounter {
       public long lastStatTime_;

       public long lastUpdatesCount_;

       public AtomicLong totalUpdatesCount_;

       public UpdateCounter() {
           this.totalUpdatesCount_ = new AtomicLong();
           reset();
       }

       public void reset() {
           this.lastStatTime_ = System.currentTimeMillis();
           this.lastUpdatesCount_ = 0;
           this.totalUpdatesCount_.set(0);
       }


       /**
        * Reports the rate since the previous call and moves the baseline: 500 updates over 10000
        * ms give 50.00 updates/sec.
        */
       public String getStats() {

           final long totalUpdatesCount = this.totalUpdatesCount_.get();
           final long currentTime = System.currentTimeMillis();
           final long timePassed = (currentTime - this.lastStatTime_);

           final double updatesPerPeriod = totalUpdatesCount - this.lastUpdatesCount_;
           final double updatesPerSecond = updatesPerPeriod * 1000 / timePassed;

           this.lastStatTime_ = currentTime;
           this.lastUpdatesCount_ = totalUpdatesCount;

           final SBuffer buffer = new SBuffer();
           buffer.append(String.valueOf(totalUpdatesCount));
           buffer.append(" updates total, ");
           StringConvertUtilityFunctions.appendDouble(buffer, updatesPerSecond, 2, 0, 0, false, false, false);
           buffer.append(" updates/sec.");

           return buffer.toString();
       }
   }

   /**
    * Debug-only timing and count records; each field is assigned while building allStats, so
    * report and reset cover every record in declaration order.
    */
   static class RDFStas {
       private final ExecStatsRecordNanos postprocessingStats;
       private final ExecStatsRecordNanos fieldsCalculationStats;
       private final ExecStatsRecordNanos checkUpdateFlagsStats;
       private final ExecStatsRecordNanos copyRecordStats;
       private final ExecStatsRecordNanos publishRecordStats;
       private final ExecStatsRecordNanos directSubscriptionStats;

       private final ExecStatsThreadCpuTime directSubscriptionCpuStats;
       private final ExecStatsRecordNanos indirectSubscriptionStats;
       private final ExecStatsThreadCpuTime indirectSubscriptionCpuStats;
       private final ExecStatsRecordNanos indirectArraySubscriptionStats;
       private final ExecStatsThreadCpuTime indirectArraySubscriptionCpuStats;
       private final ExecStatsRecordCount handshakesCountStats;
       private final ExecStatsRecordNanos publishInitialRecordStats;
       private final ExecStatsRecordNanos publishStateRecordArrayStats;

       private final ExecStatsRecordNanos publishStateRecordStats;
       private final ExecStatsThreadCpuTime publishStateRecordCpuStats;
       private final ExecStatsRecord allStats[] = {
           this.postprocessingStats = ExecStatsRecord.createNanosRecord("Record postprocessing"),
           this.fieldsCalculationStats = ExecStatsRecord.createNanosRecord("Fields calculation"),
           this.checkUpdateFlagsStats = ExecStatsRecord.createNanosRecord("Update flags check"),
           this.copyRecordStats = ExecStatsRecord.createNanosRecord("Record copying"),
           this.publishRecordStats = ExecStatsRecord.createNanosRecord("Record publishing"),
           this.directSubscriptionStats = ExecStatsRecord.createNanosRecord("Direct subscription"),
           this.directSubscriptionCpuStats = new ExecStatsThreadCpuTime("Direct subscription CPU time"),
           this.indirectSubscriptionStats = ExecStatsRecord.createNanosRecord("Indirect subscription *1"),
           this.indirectSubscriptionCpuStats = new ExecStatsThreadCpuTime("Indirect subscription CPU time"),
           this.indirectArraySubscriptionStats = ExecStatsRecord.createNanosRecord("Indirect array subscription"),
           this.indirectArraySubscriptionCpuStats = new ExecStatsThreadCpuTime("Indirect array subscription CPU time"),
           this.handshakesCountStats = new ExecStatsRecordCount("Handshakes count"),
           this.publishInitialRecordStats = ExecStatsRecord.createNanosRecord("Publish initial record"),
           this.publishStateRecordArrayStats = ExecStatsRecord.createNanosRecord("Publish state record array"),
           this.publishStateRecordStats = ExecStatsRecord.createNanosRecord("Publish state record"),
           this.publishStateRecordCpuStats = new ExecStatsThreadCpuTime("Publish state record CPU time")
      };

       public RDFStas() {}

       public ExecStatsRecordNanos postprocessingTime() {
           return this.postprocessingStats;
       }

       public ExecStatsRecordNanos fieldsCalculationTime() {
           return this.fieldsCalculationStats;
       }

       public ExecStatsRecordNanos checkUpdateFlagsTime() {
           return this.checkUpdateFlagsStats;
       }

       public ExecStatsRecordNanos copyRecordTime() {
           return this.copyRecordStats;
       }

       public ExecStatsRecordNanos publishRecordTime() {
           return this.publishRecordStats;
       }

       public ExecStatsRecordNanos directSubscriptionTime() {
           return this.directSubscriptionStats;
       }

       public ExecStatsThreadCpuTime directSubscriptionCpuTime() {
           return this.directSubscriptionCpuStats;
       }

       public ExecStatsRecordNanos indirectSubscriptionTime() {
           return this.indirectSubscriptionStats;
       }

       public ExecStatsThreadCpuTime indirectSubscriptionCpuTime() {
           return this.indirectSubscriptionCpuStats;
       }

       public ExecStatsRecordNanos indirectArraySubscriptionTime() {
           return this.indirectArraySubscriptionStats;
       }

       public ExecStatsThreadCpuTime indirectArraySubscriptionCpuTime() {
           return this.indirectArraySubscriptionCpuStats;
       }

       public ExecStatsRecordCount handshakesCount() {
           return this.handshakesCountStats;
       }

       public ExecStatsRecordNanos publishInitialRecord() {
           return this.publishInitialRecordStats;
       }

       public ExecStatsRecordNanos publishStateRecordArray() {
           return this.publishStateRecordArrayStats;
       }

       public ExecStatsRecordNanos publishStateRecord() {
           return this.publishStateRecordStats;
       }

       public ExecStatsThreadCpuTime publishStateRecordCpuTime() {
           return this.publishStateRecordCpuStats;
       }

       /**
        * Records with a count of 0 are left out of the report.
        */
       public String report(String prefix, boolean showLastDiff) {
           final StringBuilder buffer = new StringBuilder();
           for (final ExecStatsRecord e : this.allStats) {
               if (0 != e.getCount()) {
                   buffer.append(e.reportState(prefix, showLastDiff));
               }
           }
           return buffer.toString();
       }

       public void reset() {
           for (final ExecStatsRecord e : this.allStats) {
               e.reset();
           }
       }
   }
}
