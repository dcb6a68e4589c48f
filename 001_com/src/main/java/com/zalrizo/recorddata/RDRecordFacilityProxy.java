package com.zalrizo.recorddata;

import com.zalrizo.appadmin.esevent.AppAdminJMSUtil;
import com.zalrizo.appadmin.esevent.ComponentIsReadyEvent;
import com.zalrizo.appadmin.esevent.ComponentIsUnavailableEvent;
import com.zalrizo.appadmin.esevent.ComponentOperatorEvent;
import com.zalrizo.appadmin.esevent.ComponentUnregisteredEvent;
import com.zalrizo.jms.eventsrvc.ESSession;
import com.zalrizo.jms.eventsrvc.message.ESMessage;
import com.zalrizo.recorddata.backup.IRDBackupSupport;
import com.zalrizo.recorddata.event.RDFeedDisconnectedEvent;
import com.zalrizo.recorddata.event.RDFeedEvent;
import com.zalrizo.recorddata.event.RDFeedReconnectedEvent;
import com.zalrizo.recorddata.event.RDHandshakeEvent;
import com.zalrizo.recorddata.event.RDServerSwitchEvent;
import com.zalrizo.recorddata.util.RDRecordCheckSum;
import com.zalrizo.rmi.RMIServiceProxyFactory;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IQueue;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.SystemUtilities;
import com.zalrizo.util.TimerTask;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.diagnostics.IDiagnosable;
import com.zalrizo.util.execstats.ExecStatsRecord;
import com.zalrizo.util.execstats.ExecStatsRecordCount;
import com.zalrizo.util.execstats.ExecStatsRecordNanos;
import com.zalrizo.util.execstats.ExecStatsThreadCpuTime;
import com.zalrizo.util.map.OrderedMap;
import com.zalrizo.util.multibin.DefaultSingleBinManager;
import com.zalrizo.util.multibin.IBin;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSubscriber;

/**
 * Record facility proxy that connects to an adjacent record facility and uses JMS as transport.
 */
public class RDRecordFacilityProxy extends RDRecordFacilityProxyBase
        implements IRDPropertyListener, MessageListener
{
    
    /**
     * Read once, when the class loads, from the useNewSubscription system property. True selects
     * the direct protocol, where subscribeRecord and subscribeRecords request state immediately.
     * False selects the handshake protocol run by handshakeController_, which is created and
     * started only in that case. Setting the property after class loading has no effect on any
     * proxy.
     */
    private static final boolean newSubscriptionEnabled = Boolean.getBoolean("useNewSubscription");

    /**
     * States a RecordState moves through. Handshake path: NEW when listening starts,
     * HANDSHAKE_REQUESTED once requestHandshakes publishes, HANDSHAKE_COMPLETED when the initial
     * event on the expected topic arrives, then STATE_REQUESTED and STATE_RECEIVED when the state
     * event is accepted. The direct path starts at STATE_REQUESTED. Only STATE_RECEIVED lets plain
     * RDEvents through onMessage.
     */
    private static final int STATE_NEW = 0;
    private static final int STATE_HANDSHAKE_REQUESTED = 1;
    private static final int STATE_STATE_REQUESTED = 2;
    private static final int STATE_STATE_RECEIVED = 3;
    private static final int STATE_HANDSHAKE_COMPLETED = 5;

    private static final String NEWLINE = "\n";

    // Log debug settings
    private static final String DEBUG_PROPERTY = "debugRDRecordProxy";

    /**
     * Publisher on the adjacent facility's handshake event topic. It is rebuilt by
     * recreateHandshakeEventPublisher on each successful connect and left null if creation fails,
     * in which case requestHandshakes changes states but publishes nothing.
     */
    private TopicPublisher handshakeEventPublisher;

    /**
     * Plain identifier written by setId and read by getId.
     */
    int subscriberId_;

    /**
     * Per-record subscription state keyed by record name, and also the outermost monitor of the
     * nested lock sections. An entry is added when a subscription starts and removed by
     * unsubscribe or collectChainRecords. onMessage drops state and data events for names without
     * an entry unless the record's parent has one.
     */
    private final Map<String, RecordState> recordStates;

    /**
     * Configured adjacent facilities, tried in order with wrap-around. The constructor rejects an
     * empty array, so index 0 is valid from the start.
     */
    private RDAdjacentRecordFacilityConfigProvider[] adjacentProviders;

    /**
     * Index of the current {@link #adjacentProviders} element.
     */
    private int adjacentIndex;

    /**
     * Process handle of the connected adjacent facility with any topic suffix split off.
     * Unavailable and unregistered admin events whose handle lacks 'RDF.' are matched against it
     * to detect loss of the current facility.
     */
    private String currentProcessHandle;

    // empty if not EX
    private volatile String topicSuffix = "";

    /**
     * Facility name used to build the handshake, admin and record topic destinations and passed to
     * backup subscription. It is set from configuration by setAdjacentIndex and again on each
     * successful connect.
     */
    private String currentAdjacentFacilityName;

    /**
     * Remote backup support service, or null when it cannot be reached or does not know this
     * proxy's group. When present, it picks the initial server in the constructor and receives
     * record subscriptions through tryToSubscribeBackup.
     */
    private IRDBackupSupport backupSupport;

    /**
     * Volatile so the handshake thread, JMS listeners and callers see changes without locking. It
     * is set true only by tryConnectAdjacent and cleared by handleConnectionException,
     * reconnectToFacility, switchServer and the admin listener. It is read without locks in places
     * such as onMessage and dispatchEvent.
     */
    private volatile boolean connected;

    /**
     * Innermost of the nested locks. It guards calls on facility_ and the connection fields that
     * tryConnectAdjacent changes.
     */
    private final Object facilityLock;

    /**
     * Cache of provider types filled by getProviderType. Unlike the flags and property caches,
     * onDataFeedReconnected does not reset it.
     */
    private final Map<String, Long> providerTypes;
    /**
     * Cache of getProviderFlags results, null results included. Values marked
     * IProviderNoncachableFlag are not stored. onDataFeedReconnected clears one provider's entry,
     * or the whole cache when given a null provider.
     */
    private final Map<String, Object> providerFlagsCache = new HashMap<>();
    // provider name -> (property name -> property value) cache
    private final HashMap<String, HashMap<String, Object>> providerPropertiesCache = new HashMap<>();

    /**
     * Comma-separated field names from configuration. When any of them resolve in the record
     * context, an unforced update is delivered only if it changes at least one of these fields.
     * They are resolved lazily into updatingFieldTags.
     */
    private final String updatingFieldNames;
    /**
     * Sorted tags of updatingFieldNames, or null when not yet resolved. onDataFeedReconnected sets
     * it back to null, so the next dispatch resolves it against the context of that record.
     */
    private IntArrayList updatingFieldTags;

    /**
     * Comma-separated field names whose changes do not trigger delivery. dispatchEvent consults
     * them only when no updating field tags resolved.
     */
    private final String nonUpdatingFieldNames;
    /**
     * Lazily resolved, sorted tags of nonUpdatingFieldNames, reset with updatingFieldTags on
     * reconnect.
     */
    private IntArrayList nonUpdatingFieldTags;

    /**
     * Provider names and infos loaded from the adjacent facility by loadProviderInfos on each
     * connection attempt. getProviderInfo falls back to a remote call for names missing from
     * providerInfos.
     */
    private String[] providerNames;
    /**
     * Replaced as a whole by loadProviderInfos. Reads in getProviderInfo happen under
     * facilityLock, like the replacement.
     */
    private Map<String, RDProviderInfo> providerInfos;

    /**
     * Null unless statistics collection is enabled for this proxy. Each timing and count update
     * below is guarded by a null check, so the stats cost nothing when off.
     */
    private final RDFPStats performanceStats;

    // used when newSubscriptionEnabled == false
    FacilityHandshakeController handshakeController_;

    /**
     * Per-proxy switch read from the system property named after the proxy plus
     * '.DiagnoseHandshake'. It enables extra debug lines through the subscription, handshake and
     * event paths.
     */
    private boolean diagnoseHandshake;
    /**
     * Minimum number of milliseconds between repeated handshake requests for one pending record.
     * It comes from the proxy name plus '.HandshakeRerequestDelay' and defaults to 2000.
     */
    private long handshakeRerequestDelay;

    /**
     * Helper that provides the user name before subscriptions. May be null.
     */
    private final RDUserNameToRDFSubscriptionHelper userNameHelper;

    /**
     * Creates a new Record Facility Adapter using the specified configuration
     * information and context.
     * 
     * @param configProvider configuration provider.
     * @param context the record context.
     */
    public RDRecordFacilityProxy(RDConfigProvider configProvider,
            RDMultiRecordContext context)
    {
        super(configProvider, null, context);
        // Registers this proxy as a property listener, so onPropertyChanged can forward
        // userNameForRDFSubscriptions updates to userNameHelper. onPropertyChanged checks the
        // helper for null before using it.
        properties_.addListener(this);
        
        userNameHelper = RDUserNameToRDFSubscriptionHelper.initializeUserNameToRDFSubscriptionHelper(this);

        // Both settings are keyed by the configured name. A proxy named Quotes reads
        // Quotes.DiagnoseHandshake and Quotes.HandshakeRerequestDelay, the latter falling back to
        // 2000 ms.
        diagnoseHandshake = Boolean.getBoolean(configProvider.getName() + ".DiagnoseHandshake");
        this.handshakeRerequestDelay = Long.getLong(configProvider.getName() + ".HandshakeRerequestDelay", 2000);
        GlobalSystem.getLogFacility()
                .debug()
                .write("DiagnoseHandshake", 
                        "Handshake diagnostics is set to " + diagnoseHandshake
                                + ", rerequest delay is " + handshakeRerequestDelay + " for '"
                                + configProvider.getName() + "' RDF proxy");

        // Switch on monitoring of internal profiling statistics
        boolean collectStats = Boolean.parseBoolean(System.getProperties().getProperty(DEBUG_PROPERTY, "false"));
        // Stats are on only when debugRDRecordProxy is true. If debugRDRecordProxy_names lists any
        // names, this proxy's name must also appear in that list. For example, names 'A,B' with a
        // proxy named C switch collection back off, while an empty names value leaves it on for
        // every proxy.
        if (collectStats)
        {
            String[] glistNames = UtilityFunctions.getTokens(
                    String.valueOf(System.getProperties().getProperty(DEBUG_PROPERTY + "_names", "")), ",", true);
            if (glistNames != null && glistNames.length > 0)
            {
                collectStats = UtilityFunctions.indexOfInArray(getName(), glistNames) >= 0;
            }
        }

        // The reporting interval defaults to 60000 ms. A positive interval starts a daemon timer
        // that logs the report at that fixed rate, first after one interval. Zero or less collects
        // statistics that are only read through getPerformanceStats.
        if (collectStats)
        {
            // Interval can be zero. In this case the statistics will be collected, but won't be dumped.
            long interval = Long.parseLong(System.getProperties().getProperty(DEBUG_PROPERTY + "_interval", "60000"));
            this.performanceStats = new RDFPStats();
            if (interval > 0)
            {
                // Daemon timer, so it does not keep the JVM running. A new timer thread is created
                // for each proxy that collects and reports stats.
                Timer statsTimer = new Timer("RDRecordFacilityProxy Statistics Timer", true);
                statsTimer.scheduleAtFixedRate(new TimerTask(false)
                {

                    @Override
                    protected void onTimerEvent()
                    {
                        reportPerformanceStats();
                    }
                }, interval, interval);
            }

        }
        else
        {
            this.performanceStats = null;
        }

        boolean coalesceRecords = configProvider.isCoalesceRecords();
        // Coalescing applies only to ES sessions. If the session already has a multi-bin manager
        // and coalescing is configured, that manager is replaced by a new single-bin manager whose
        // bin coalesces record events. If the session has no manager, nothing is installed and the
        // log reports coalescing OFF whatever the configuration says.
        if (isSessionES_)
        {
            ESSession esSession = (ESSession) session_;
            String queueName = esSession.getName();
            StringBuilder sb = new StringBuilder();

            // Captured before any change, so the log below reflects whether the session originally
            // had a manager.
            boolean queueIsAbsent = !esSession.hasMultiBinManager();
            
            if (coalesceRecords && !queueIsAbsent)
            {
                DefaultSingleBinManager<ESMessage> queueMgr = new DefaultSingleBinManager<ESMessage>();
                Integer coalesceThreshold = configProvider.getCoalesceStartThreshold();
                long coalesceDelay = configProvider.getCoalesceUpdateDelay();
                IBin<ESMessage> queueFactory;
                // A null threshold builds the plain coalescing bin, logged as threshold 0. A value
                // builds the threshold bin with that threshold. In both cases a positive
                // coalesceDelay makes the bin create delayed queues tied to queueMgr, while zero
                // or less keeps the bin's own default queue.
                if (coalesceThreshold == null)
                {
                    queueFactory = new RDCoalescingRecordEventBin<ESMessage>()
                    {

                        @Override
                        protected IQueue<ESMessage> createQueue(boolean isCloning)
                        {
                            // Evaluated each time the bin creates a queue, using the delay
                            // captured from configuration above.
                            if (coalesceDelay > 0)
                            {
                                return new RDCoalescingDelayedRecordEventQueue<ESMessage>(queueMgr,
                                        coalesceDelay, isCloning);
                            }
                            else
                            {
                                return super.createQueue(isCloning);
                            }
                        }
                    };
                    sb.append("coalescing is ON, threshold=0");
                }
                else
                {
                    queueFactory = new RDCoalescingRecordEventThresholdBin<ESMessage>(coalesceThreshold, false)
                    {

                        @Override
                        protected RDCoalescingRecordEventQueue<ESMessage> createQueue(boolean isCloningEvents,
                            boolean ignoreRDStateEvents, boolean ignoreRDEvents, boolean ignoreRDInitialEvents)
                        {
                            // The ignore flags and the cloning flag are forwarded unchanged to
                            // whichever queue is built. Only the queue class depends on the delay.
                            if (coalesceDelay > 0)
                            {
                                return new RDCoalescingDelayedRecordEventQueue<ESMessage>(queueMgr,
                                        coalesceDelay, isCloningEvents, ignoreRDStateEvents,
                                        ignoreRDEvents, ignoreRDInitialEvents);
                            }
                            else
                            {
                                return super.createQueue(isCloningEvents, ignoreRDStateEvents,
                                        ignoreRDEvents, ignoreRDInitialEvents);
                            }
                        }
                    };
                    sb.append("coalescing is ON, threshold=").append(coalesceThreshold);
                }

                sb.append(", coalescing delay is ").append(coalesceDelay);
                // The manager is initialized with its bin before it is handed to the session.
                queueMgr.initialize(queueFactory);

                // The swap happens under the session's event broker monitor, so it is serialized
                // with any code that synchronizes on the same broker.
                synchronized (esSession.getEventBroker())
                {
                    esSession.setMultiBinManager(queueMgr);
                }
            }
            else
            {
                sb.append("coalescing is OFF");
            }

            if (queueIsAbsent)
            {
                GlobalSystem.getLogFacility().info()
                        .write("RDRecordFacilityProxy(" + getName() + ")" + " No ES session queue created, "
                                + "coalescing is OFF");
            }
            else
            {
                GlobalSystem.getLogFacility()
                        .info()
                        .write("RDRecordFacilityProxy(" + getName() + ")" + " ES session queue: " + sb + ", queue name"
                                + ": " + queueName);
            }
        }

        // These must exist before the connect below, because connectAdjacent and switchServer run
        // inside synchronized blocks on recordStates and facilityLock.
        facilityLock = new Object();
        providerTypes = new HashMap<String, Long>();
        recordStates = new HashMap<String, RecordState>();

        // The handshake controller exists only for the handshake protocol. It must be created
        // before connectAdjacent, which calls cancelAll on it. Its thread is started right away
        // and sleeps until handshakes are queued.
        if (!newSubscriptionEnabled)
        {
            handshakeController_ = new FacilityHandshakeController();
        }

        if (!newSubscriptionEnabled)
        {
            handshakeController_.start();
        }

        // Check adjacent providers
        RDAdjacentRecordFacilityConfigProvider[] providers = configProvider.getAdjacentRecordFacilityConfigProviders();
        adjacentProviders = providers;
        // An empty adjacent list is fatal. The index arithmetic in tryConnectAdjacent,
        // setAdjacentIndex and switchServer relies on at least one entry.
        if (providers.length < 1)
        {
            throw new IllegalStateException("no adjacent facilities are configured for " + configProvider.getName());
        }
        // Selects the first adjacent facility and clears the topic suffix before any connection
        // attempt, so the facility name and handle are set even if every connect fails.
        setAdjacentIndex(0);

        updatingFieldNames = configProvider.getFacilityUpdatingFields();
        nonUpdatingFieldNames = configProvider.getFacilityNonUpdatingFields();
        if (updatingFieldNames != null || nonUpdatingFieldNames != null)
        {
            GlobalSystem
                    .getLogFacility()
                    .info()
                    .write("RDRecordFacilityProxy(" + getName() + ")",
                            "fieldsToTriggerUpdatesToSubscribers or fieldsNotToTriggerUpdatesToSubscribers "
                                    + "are present that potentially can cause RD update suppression, coalescing is ON");
        }

        // Detect backupSupport
        RMIServiceProxyFactory<IRDBackupSupport> backupSupportFactory = new RMIServiceProxyFactory<IRDBackupSupport>(
                IRDBackupSupport.class, "rdBackupRmi");
        // Backup support is optional. It is kept only when the service is reachable and has this
        // proxy's group registered. Otherwise backupSupport stays null, the proxy connects
        // directly, and tryToSubscribeBackup does nothing.
        try
        {
            backupSupport = backupSupportFactory.connect(false);
            if (backupSupport != null && !backupSupport.isFacilityGroupRegistered(getName()))
            {
                GlobalSystem.getLogFacility().warning()
                        .write(getName(), "Proxy '" + getName() + "' is not registered in Backup support service.");
                backupSupport = null;
            }
        }
        catch (CannotConnectException e)
        {
            GlobalSystem
                    .getLogFacility()
                    .debug()
                    .write(getName(), "Backup support is not available: " + e.getLocalizedMessage());
            backupSupport = null;
        }

        // Only a warning is logged here. The flag itself takes effect in dispatchEvent, where it
        // is passed to both copyFieldsFromRecord calls.
        if (configProvider_.getPreserveClearFlags())
            GlobalSystem.getLogFacility().warning().write(getName(), "preserveClearFlags attribute is set, "
                        + "please make sure that only chaining providers are listening to this proxy!");

        // With backup support, the server it reports as current picks the adjacent index.
        // checkConnected false lets an empty or unknown server name still connect, using the
        // current index. Without backup support, the first reachable adjacent facility is used.
        if (backupSupport != null)
        {
            switchServer(backupSupport.getCurrentServerName(getName()), false);
        }
        else
        {
            // The connect runs inside the same nested lock order as subscription work, so
            // connection fields and subscriber maps are not changed while a subscription is in
            // progress.
            synchronized (recordStates)
            {
                synchronized (recordClonesName_)
                {
                    synchronized (recordsName_)
                    {
                        synchronized (facilityLock)
                        {
                            connectAdjacent(false);
                        }
                    }
                }
            }
        }

        try
        {
            // The listener subscribes itself to the application admin topic in its constructor.
            // After that it is reachable only through the JMS listener registration, so no field
            // keeps it.
            new AppAdminListener();
        }
        catch (JMSException e)
        {
            GlobalSystem.getLogFacility().error().write(getName(), e);
        }

        // Listens for ResetProperty info events to invalidate cached provider properties.
        addListener(new FacilityEventListener());

        // Fires reconnected feed events for providers whose status is 'connected'. If the connect
        // above failed, this does nothing.
        updateConnectedProviders();

        // preload any cached records
        String cacheFile = configProvider.getCacheResourceFile();
        // Optional precache resource with one record name per line. Lines are trimmed, and blank
        // lines or lines starting with '#' are skipped. For example, the lines ' A ', '#x' and ''
        // subscribe only 'A'. Any failure, including a missing resource, is logged as a warning
        // and construction continues.
        if (cacheFile != null)
        {
            try
            {
                List<String> precacheRecords = new ArrayList<String>();
                BufferedReader reader = new BufferedReader(new StringReader(UtilityFunctions.bytesToString(
                        ResourceLoader.load(cacheFile))));
                String line;
                while ((line = reader.readLine()) != null)
                {
                    line = line.trim();
                    if (line.length() > 0 && line.charAt(0) != '#')
                    {
                        precacheRecords.add(line);
                    }
                }

                reader.close();

                if (precacheRecords.size() > 0)
                {
                    // All precached names are subscribed in one call with a null listener.
                    subscribe(null, precacheRecords.toArray(new String[precacheRecords.size()]));
                }
            }
            catch (Throwable t)
            {
                GlobalSystem.getLogFacility().warning()
                    .write(getName(), "No precaching information file is available: " + t.getMessage());
            }
        }

    }

    /**
     * Connects from the current index and closes and forgets existing topic subscribers during a
     * successful attempt.
     */
    private void connectAdjacent(boolean isReconnect)
    {
        tryConnectAdjacent(isReconnect, true);
    }

    public String getCurrentAdjacentRecordFacilityName()
    {
        return currentAdjacentFacilityName;
    }

    /**
     * Tries each adjacent facility at most once, starting at adjacentIndex (the next one on
     * reconnect) and wrapping around, and stops at the first that connects. On success it
     * refreshes handle, suffix, provider infos, admin subscription and handshake publisher, then
     * sets connected and adjacentIndex. Callers hold the nested locks and clear connected first,
     * because success is judged only by the connected flag afterwards.
     */
    private void tryConnectAdjacent(boolean isReconnect, boolean recreatePublisher)
    {
        RDAdjacentRecordFacilityConfigProvider config;
        int initialIndex = adjacentIndex;

        // If it is reconnection we should start from the next adjacent element.
        if (isReconnect)
        {
            // Example with three providers and adjacentIndex 2: a reconnect starts at index 0,
            // while a normal connect starts at index 2.
            initialIndex++;
            if (initialIndex == adjacentProviders.length)
            {
                initialIndex = 0;
            }
        }

        // A reconnect with only one configured facility makes no attempt. That facility stays
        // disconnected until an admin ready event, a server switch or reconnectToFacility triggers
        // a normal connect.
        if (!isReconnect || adjacentProviders.length > 1)
        {
            // The loop has no condition. It leaves through break, either after a successful
            // connect or after wrapping back to the starting facility.
            for (int i = initialIndex;;)
            {
                config = adjacentProviders[i];
                try
                {
                    // Create the outward adapter for the adjacent facility.
                    facility_ = RDRecordFacilityAdapterManager.getInstance().createOutwardAdapter(
                            config.getOutwardAdapterConfigProvider());
                    // Building needed information.
                    String fullAdjacentId = facility_.getProcessHandle();
                    // The adapter's handle may carry a topic suffix. It is split into the plain
                    // process handle and the suffix that getSuffixedRecordName appends to record
                    // topic names.
                    currentProcessHandle = RDUtilityFunctions.getProcessHandleFromEx(fullAdjacentId);
                    topicSuffix = RDUtilityFunctions.getTopicSuffixFromEx(fullAdjacentId);
                    currentAdjacentFacilityName = config.getRecordFacilityName();
                    
                    // loadProviderInfos throws RDProxyException on failure, which jumps to the
                    // catch below and on to the next facility. The handle, suffix and name set
                    // above then keep the failed facility's values.
                    loadProviderInfos();
                    // Subscribe to admin events of the adjacent facility.
                    subscribeToAdminEvents();
                    
                    if (!newSubscriptionEnabled)
                    {
                        // Pending handshakes from the previous connection are dropped before topic
                        // subscribers are reset, so the controller does not publish stale requests
                        // to the new facility.
                        handshakeController_.cancelAll();
                    }
                    
                    // With recreatePublisher false, used by switchServer, existing subscribers
                    // survive a successful connect. resubscribeAllRecords later replaces them
                    // where the topic changed.
                    clearTopicsCache(recreatePublisher);

                    recreateHandshakeEventPublisher();

                    // Set before fireDataFeedReconnected, so listeners reacting to the event see
                    // the proxy as connected.
                    connected = true;

                    // remember the adapter from which we did a successful connect
                    adjacentIndex = i;

                    GlobalSystem
                            .getLogFacility()
                            .info()
                            .write(new Object[] { getName(), ": RDRecordFacilityProxy connected to: ",
                                    config.getOutwardAdapterConfigProvider().getAdapterName() + " in process: "
                                            + currentProcessHandle });
                    // A null provider name reports the reconnection for the whole facility rather
                    // than for one provider.
                    fireDataFeedReconnected(null);
                    break;
                }
                catch (Exception e)
                {
                    // Do not report on connection exception which are
                    // expected
                    final String postfix =
                            (diagnosticsLevel_ < 1 && !(e instanceof RuntimeException)) ? NEWLINE
                                    : NEWLINE + e + NEWLINE;

                    // Report about an unexpected exception.
                    GlobalSystem
                            .getLogFacility()
                            .error()
                            .write(new Object[] {
                                    getName(),
                                    ":\n************************************************************************\n",

                                    "Cannot connect to adjacent record facility using connection config: ", config,
                                    postfix,
                                    "************************************************************************" });
                    // Advances with wrap-around and stops on reaching the old adjacentIndex. With
                    // three providers and adjacentIndex 0, a normal connect tries 0, 1 and 2. A
                    // reconnect tries 1 and 2 and does not retry 0, which was just lost.
                    i++;

                    // go from start
                    if (i == adjacentProviders.length)
                    {
                        i = 0;
                    }

                    // we have tried all the adapters
                    if (i == adjacentIndex)
                    {
                        break;
                    }
                }
            }
        }

        // Reached after every candidate failed, or at once when a reconnect had only one
        // candidate.
        if (!connected)
        {
            // no connection available
            GlobalSystem.getLogFacility().error()
                    .write(getName(), "Cannot connect to adjacent record data facilities. Proxy stays disconnected.");
            // if the topics were not cleaned up during the reconnect attempt, force it now
            if (!recreatePublisher)
            {
                // The switchServer path kept the subscribers while trying. With no connection at
                // all, they are closed and dropped now.
                clearTopicsCache(true);
            }
        }
    }

    /**
     * Closes the current handshake event publisher and creates a new one for the adjacent facility.
     */
    protected void recreateHandshakeEventPublisher()
    {
        // Close failures are only logged. The reference is nulled either way, so a failed create
        // below leaves the field null instead of pointing at a closed publisher.
        if (handshakeEventPublisher != null)
        {
            try
            {
                handshakeEventPublisher.close();
            }
            catch (JMSException e)
            {
                GlobalSystem.getLogFacility().error().write(getName(), e);
            }
        }

        handshakeEventPublisher = null;
        try
        {
            // The destination name is built by the destination name factory from the facility name
            // with 'event' and 'handshake'.
            String destName = destNameFactory_.createDestinationName(new Object[] { currentAdjacentFacilityName,
                    "event", "handshake" });
            Topic topic = session_.createTopic(destName);
            handshakeEventPublisher = session_.createPublisher(topic);
        }
        catch (JMSException e)
        {
            GlobalSystem.getLogFacility().error().write(getName(), e);
        }
    }

    /**
     * Subscribes to the admin events of the adjacent facility.
     */
    private void subscribeToAdminEvents()
    {
        try
        {
            // The previous admin subscriber is closed first, so only the current facility's admin
            // topic reaches onMessage. Close errors are ignored.
            if (adminEventSubscriber_ != null)
            {
                adminEventSubscriber_.close();
            }
        }
        catch (JMSException e)
        {
            // Do nothing
        }
        try
        {
            String destName = destNameFactory_.createDestinationName(new Object[] { currentAdjacentFacilityName,
                    "event", "admin" });
            Topic topic = session_.createTopic(destName);
            adminEventSubscriber_ = session_.createSubscriber(topic);
            // Admin events therefore arrive in this proxy's onMessage, alongside record topic
            // messages.
            adminEventSubscriber_.setMessageListener(this);
        }
        catch (JMSException e)
        {
            GlobalSystem.getLogFacility().error().write(getName(), e);
        }
    }
    
    /**
     * Loads the provider names and provider infos from the facility.
     * 
     * @throws RDProxyException in case of the adapter exception.
     */
    private void loadProviderInfos() throws RDProxyException
    {
        // Names and infos are replaced under facilityLock. A failure is passed to
        // handleConnectionException, logged and rethrown wrapped, which makes tryConnectAdjacent
        // move on to the next facility.
        synchronized (facilityLock)
        {
            try
            {
                providerNames = facility_.getProviderNames();
                providerInfos = new HashMap<String, RDProviderInfo>();
                for (String providerName : providerNames)
                {
                    providerInfos.put(providerName, facility_.getProviderInfo(providerName));
                }
            }
            catch (RDException e)
            {
                handleConnectionException(e);
                GlobalSystem.getLogFacility().error().write(getName(), 2, e);
                throw new RDProxyException(e);
            }
        }
    }
    
    /**
     * Handles the connection exceptions thrown by RD Adapter Service
     * <ul>
     * <li>For adapter exceptions of type <b>ServerInteractionError</b>, <b>NotConnectedError</b> the proxy
     * is marked disconnected and a data feed disconnected event is fired
     * <li>For all others, a data feed error event is fired with the exception message
     * </ul>
     * Nothing is done if the proxy is not connected.
     * 
     * @param exception the exception thrown by Adapter Service
     */
    protected void handleConnectionException(RDException exception)
    {
        // During tryConnectAdjacent connected is still false, so failures there fire no events
        // from here. Only the first failure after a successful connect produces a disconnected or
        // error event. Disconnect codes clear connected, while other errors leave it set.
        if (connected && exception != null)
        {
            if (exception instanceof RDAdapterException)
            {
                if ("ServerInteractionError".equals(exception.getErrorCode())
                        || "NotConnectedError".equals(exception.getErrorCode()))
                {
                    // Update the flag connected_.
                    connected = false;
                    fireDataFeedDisconnected(null, "Server communication error", exception.getMessage());
                }
                else
                {
                    fireDataFeedError(null, "Remote call error.", exception.getMessage());
                }
            }
            else
            {
                fireDataFeedError(null, "Record facility error", exception.getMessage());
            }
        }
    }

    /**
     * Fetches records directly, without subscribing. Names failing isRecordNameAccessible are
     * logged and not requested. When disconnected or when the remote call fails, records from
     * createRecord are returned instead. Records from the facility are initialized with this
     * proxy's context before being returned.
     */
    @Override
    protected final IRDRecord[] getRemoteRecordsImpl(String[] recordNames, long timeout)
    {
        IRDRecord[] results;
        OrderedMap<String, IRDRecord> orderedMapResults = new OrderedMap<String, IRDRecord>(recordNames.length);
        List<String> namesToRequest = new ArrayList<String>();
        for (String recordName : recordNames)
        {
            if (isRecordNameAccessible(recordName))
            {
                namesToRequest.add(recordName);
            }
            else
            {
                GlobalSystem.getLogFacility().warning()
                        .write(getName(), "Record name \"" + recordName + "\" is not valid. Cannot subscribe for this "
                                + "instrument.");
            }
            // Every input name is first put with a null value, so the result keeps the input order
            // and keeps a null slot for each rejected name. For example, inputs [A, bad, B] give
            // [recordA, null, recordB].
            orderedMapResults.add(recordName, null);
        }
        results = new IRDRecord[namesToRequest.size()];
        synchronized (recordStates)
        {
            synchronized (recordClonesName_)
            {
                synchronized (recordsName_)
                {
                    synchronized (facilityLock)
                    {
                        if (connected)
                        {
                            try
                            {
                                // A timeout below 1 uses the adapter's call without a timeout.
                                if (timeout < 1)
                                {
                                    results = facility_.getRecords(namesToRequest.toArray(new String[namesToRequest
                                            .size()]));
                                }
                                else
                                {
                                    results = facility_.getRecords(namesToRequest.toArray(new String[namesToRequest
                                            .size()]), timeout);
                                }
                                for (IRDRecord result : results)
                                {
                                    initializeRecord(result);
                                }
                            }
                            catch (RDException e)
                            {
                                handleConnectionException(e);

                                GlobalSystem.getLogFacility().error()
                                        .write(getName(), e);
                                // After a remote failure each requested slot is filled by
                                // createRecord. A slot whose creation throws is left null and only
                                // logged.
                                for (int i = 0; i < namesToRequest.size(); i++)
                                {
                                    try
                                    {
                                        results[i] = createRecord(namesToRequest.get(i));
                                    }
                                    catch (RDProxyException e1)
                                    {
                                        GlobalSystem.getLogFacility().error()
                                                .write(getName(), e1);
                                    }
                                }
                            }
                        }
                        else
                        {
                            for (int i = 0; i < namesToRequest.size(); i++)
                            {
                                try
                                {
                                    results[i] = createRecord(namesToRequest.get(i));
                                }
                                catch (RDProxyException e)
                                {
                                    GlobalSystem.getLogFacility().error()
                                            .write(getName(), e);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Fills the placeholders by record name, replacing the null values put earlier.
        for (IRDRecord result : results)
        {
            orderedMapResults.put(result.getName(), result);
        }
        return orderedMapResults.valueArray(new IRDRecord[orderedMapResults.size()]);
    }

    /*
     * (non-Javadoc)
     * @see com.zalrizo.recorddata.RDRecordFacilityProxyBase#prepareNamesForUpdates(com.zalrizo.recorddata
     * .IRDRecordFacilityListener, java.lang.String[])
     */
    @Override
    public void prepareNamesForUpdates(IRDRecordFacilityListener listener, String... recordNames)
    {
        // After the base handling, makes sure each name has a record in recordsName_ and, if the
        // name is acceptable, a clone cache entry pointing at it. No facility call is made here.
        // Names that already have a cache entry are left alone, and rejected names are passed to
        // removeFromPending.
        super.prepareNamesForUpdates(listener, recordNames);
        synchronized (recordStates)
        {
            synchronized (recordClonesName_)
            {
                synchronized (recordsName_)
                {
                    for (String recordName : recordNames)
                    {
                        IRDRecord record = recordsName_.get(recordName);
                        if (record == null)
                        {
                            // The record is created before the name checks, so even a rejected
                            // name ends up with a record in recordsName_ but no cache entry.
                            record = createRecordAndPutToMap(recordName);
                            printDiagnosticsMessage("Created cache entry with record: ", record);
                        }
                        CloneCacheEntry cacheEntry = recordClonesName_.get(recordName);

                        // cache exists, nothing to do
                        if (cacheEntry != null)
                        {
                            continue;
                        }

                        if (isRecordNameAccessible(recordName))
                        {
                            if (isRecordNameCorrect(recordName))
                            {
                                cacheEntry = new CloneCacheEntry();
                                cacheEntry.record = record;
                                recordClonesName_.put(recordName, cacheEntry);
                            }
                            else
                            {
                                GlobalSystem
                                        .getLogFacility()
                                        .warning()
                                        .write(getName(), "Record name \"" + recordName + "\" is not correct. "
                                                + "Cannot subscribe for this instrument.");
                                removeFromPending(recordName);
                            }
                        }
                        else
                        {
                            GlobalSystem
                                    .getLogFacility()
                                    .warning()
                                    .write(getName(), "Record name \"" + recordName + "\" is not valid. "
                                            + "Cannot subscribe for this instrument.");
                            removeFromPending(recordName);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends state record request for the L1 instrument record.
     * 
     * @param recordName name of L1 instrument record.
     * @param topicName name of the topic.
     * @param recordState current record state.
     * @return returns true if operation is performed successfully otherwise false.
     */
    private boolean requestRecordState(String recordName, String topicName, RecordState recordState)
    {
        // State and topic are set before the connection check, so a failed request still leaves
        // STATE_REQUESTED. The callers then unsubscribe, which removes that state. The method
        // returns the adapter's answer, or false when disconnected or when the call throws.
        recordState.setState(STATE_STATE_REQUESTED);
        recordState.setTopicName(topicName);

        if (this.connected)
        {
            try
            {
                if (this.isNameDiagnostedMedMax(recordName))
                {
                    GlobalSystem
                            .getLogFacility()
                            .debug()
                            .write(getName(),
                                    "Direct subscription: "
                                            + "Requested state record from server. Record name: " + recordName);
                }
                if (diagnoseHandshake)
                {
                    GlobalSystem
                            .getLogFacility()
                            .debug()
                            .write(getName() + ": DiagnoseHandshake",
                                    "Direct subscription: "
                                            + "Requested state record from server. Record name: " + recordName);
                }
                // Request initial state for the given record name.
                return facility_.requestRecord(recordName);
            }
            catch (RDException e)
            {
                GlobalSystem.getLogFacility().error().write(getName(), 2, e);
                handleConnectionException(e);
                
            }
        }
        return false;
    }

    // only record stubs are sent over, each stub has to be initialized
    private boolean[] requestRecordStates(String[] names, String[] topicNames)
    {
        boolean[] results;
        if (this.connected)
        {
            try
            {
                // The list is logged once, at the first diagnosed name, which is why the loop
                // breaks.
                for (String instrumentName : names)
                {
                    if (this.isNameDiagnostedMedMax(instrumentName))
                    {
                        GlobalSystem
                                .getLogFacility()
                                .debug()
                                .write(getName(),
                                        "Direct subscription: "
                                                + "Requested state records from server. Record names: "
                                                + Arrays.toString(names));
                        break;
                    }
                }
                if (diagnoseHandshake)
                {
                    GlobalSystem
                            .getLogFacility()
                            .debug()
                            .write(getName() + ": DiagnoseHandshake",
                                    "Direct subscription: "
                                            + "Requested state records from server. Record names: "
                                            + Arrays.toString(names));
                }
                // Request initial state for the given record name.
                results = facility_.requestRecords(names);
                return results;
            }
            catch (RDException e)
            {
                GlobalSystem.getLogFacility().error().write(getName(), 2, e);
                handleConnectionException(e);
            }
        }
        results = new boolean[names.length];
        return results;
    }

    /**
     * Direct-protocol subscription for one name. It reuses or creates the record, makes sure a
     * topic subscriber exists for its root, then requests state. On success the record is stored
     * and offered to backup. On failure the subscription is undone and null returned. A null
     * recordState creates a new STATE_REQUESTED state that is stored only on success, while a
     * given state is updated in place.
     */
    private IRDRecord subscribeRecord(String recordName, RecordState recordState) throws RDException
    {
        IRDRecord record = recordsName_.get(recordName);
        if (record == null)
        {
            record = createRecord(recordName);
        }
        
        // The topic is the L1 record name plus the facility's topic suffix, if there is one.
        String topicName = getSuffixedRecordName(recordName);

        boolean stateCreated = recordState == null;
        if (stateCreated)
        {
            recordState = new RecordState(STATE_STATE_REQUESTED, topicName);
        }
        
        // The subscriber is in place before the state request, so a listener exists when the state
        // event arrives.
        ensureTopicSubscriber(recordName, topicName);

        boolean stateRequested = requestRecordState(recordName, topicName, recordState);
        if (stateRequested)
        {
            if (stateCreated)
            {
                recordStates.put(recordName, recordState);
            }
            recordsName_.putValue(recordName, record);
            tryToSubscribeBackup(recordName);
        }
        else
        {
            record = null;
            // unsubscribe removes the state, subscriber, records, cache entry and chain records
            // for this name.
            unsubscribe(recordName);
        }

        return record;
    }

    /**
     * Batch version of subscribeRecord in two passes: first records and topic subscribers for each
     * name, then one batched state request. A name whose record creation throws gets a null record
     * and topic but is still part of the request. Names whose request returns false are
     * unsubscribed and get null in the result array, which is index-aligned with names.
     */
    private IRDRecord[] subscribeRecords(String[] names) throws RDException
    {
        IRDRecord[] records = new IRDRecord[names.length];
        String[] topicNames = new String[names.length];

        // Step 1: Create records
        for (int i = 0; i < names.length; i++)
        {
            records[i] = recordsName_.get(names[i]);
            try
            {
                if (records[i] == null)
                {
                    records[i] = createRecord(names[i]);
                }
                topicNames[i] = getSuffixedRecordName(names[i]);
                
                ensureTopicSubscriber(names[i], topicNames[i]);
            }
            catch (RDProxyException exc)
            {
                GlobalSystem.getLogFacility().error().write(getName(), exc);
                records[i] = null;
                topicNames[i] = null;
            }
        }

        // Step 2: Request states of subscribed records
        boolean[] stateRequested = requestRecordStates(names, topicNames);

        for (int i = 0; i < names.length; i++)
        {
            if (stateRequested[i])
            {
                recordsName_.putValue(names[i], records[i]);
                // Each accepted name gets a fresh STATE_REQUESTED state, replacing any earlier
                // state object.
                recordStates.put(names[i], new RecordState(STATE_STATE_REQUESTED, topicNames[i]));

                // back-up subscription is performed after the record state has been successfully requested.
                tryToSubscribeBackup(names[i]);
            }
            else
            {
                records[i] = null;
                unsubscribe(names[i]);
            }
        }

        return records;
    }

    private String getSuffixedRecordName(String recordName)
    {
        // For example, with suffix '.x' a name whose L1 name is 'ABC' gives the topic 'ABC.x'.
        // With an empty suffix the L1 name is used unchanged.
        String topicName = RDRecordFacilityProxyBase.getL1RecordName(recordName);
        if (topicSuffix.isEmpty() == false)
        {
            topicName += topicSuffix;
        }
        return topicName;
    }

    /*
     * (non-Javadoc)
     * @see com.zalrizo.recorddata.RDRecordFacilityProxyBase#createCacheEntryAndSubscribe(java.lang.String)
     */
    @Override
    protected CloneCacheEntry createCacheEntryAndSubscribe(String recordName)
    {
        // Null or empty names are logged with the current stack and rejected with null.
        if (UtilityFunctions.isEmpty(recordName))
        {
            GlobalSystem.getLogFacility().error().write(getName(),
                    "Record name can not be null or empty. " + SystemUtilities.getCurrentThreadStack());
            return null;
        }

        // An existing entry is returned as it is. For a new acceptable name, the entry is put
        // before subscribing so concurrent callers find it, and removed again if no record came
        // back. A name that is accessible but not correct gets an empty record and no entry. An
        // inaccessible name gets neither.
        CloneCacheEntry cacheEntry = null;
        synchronized (recordStates)
        {
            synchronized (recordClonesName_)
            {
                cacheEntry = recordClonesName_.get(recordName);
                // create a new entry only if there is no cached one
                if (cacheEntry == null)
                {
                    if (isRecordNameAccessible(recordName))
                    {
                        if (isRecordNameCorrect(recordName))
                        {
                            cacheEntry = new CloneCacheEntry();
                            recordClonesName_.put(recordName, cacheEntry);
                            synchronized (recordsName_)
                            {
                                synchronized (facilityLock)
                                {
                                    IRDRecord record = null;
                                    // When disconnected, or when the remote call throws, an empty
                                    // record is stored but record stays null. The entry is then
                                    // removed below and null is returned.
                                    if (this.connected)
                                    {
                                        try
                                        {
                                            if (newSubscriptionEnabled)
                                            {
                                                // Timestamps are taken only when collection is on.
                                                // The matching processDiff calls are guarded the
                                                // same way, so the 0 placeholders are never
                                                // measured.
                                                long startTime = performanceStats == null ? 0 : performanceStats
                                                        .directSubscriptionTime().makeTimeStamp();
                                                long startCpuTime = performanceStats == null ? 0 : performanceStats
                                                        .directSubscriptionCpuTime().makeTimeStamp();

                                                if (diagnoseHandshake)
                                                {
                                                    GlobalSystem
                                                            .getLogFacility()
                                                            .debug()
                                                            .write(getName() + ": Direct subscription: DiagnoseHandshake",
                                                                    "createCacheEntresAndSubscribe " + recordName);
                                                }
                                                
                                                // Direct path: the state is requested right away,
                                                // and onMessage accepts the state event because the
                                                // state is STATE_REQUESTED.
                                                record = subscribeRecord(recordName, null);
                                                if (record == null)
                                                {
                                                    printDiagnosticsMessage("Direct subscription: "
                                                            + "Could not create cache entry for '" + recordName + "'",
                                                            1);
                                                    // undo subscription
                                                    recordClonesName_.remove(recordName);
                                                }
                                                else
                                                {
                                                    printDiagnosticsMessage("Direct subscription: "
                                                            + "Created new cache entry with record: ", record);
                                                }

                                                if (performanceStats != null)
                                                {
                                                    performanceStats.directSubscriptionTime().processDiff(startTime);
                                                    performanceStats.subscribedRecordsCount().processMeasurement(1);
                                                    performanceStats.directSubscriptionCpuTime().processDiff(startCpuTime);
                                                }
                                            }
                                            else
                                            {

                                                // Handshake path: the facility returns the record
                                                // and the topic it will publish on. The record is
                                                // cached, a NEW state is stored, and handshake
                                                // queues the name for the controller thread. A null
                                                // container leaves record null, so the entry is
                                                // removed below.
                                                long startTime = performanceStats != null ? performanceStats
                                                        .indirectSubscriptionTime().makeTimeStamp() : 0;

                                                long startCpuTime = performanceStats != null ? performanceStats
                                                        .indirectSubscriptionCpuTime().makeTimeStamp() : 0;

                                                // The user name is handed to the helper before the
                                                // listening call below.
                                                provideUserNameBeforeSubscriptions(recordName);
                                                RDRecordContainer recordAndTopicName = facility_
                                                        .getRecordAndStartListening(recordName);

                                                if (recordAndTopicName != null)
                                                {
                                                    String topicName = recordAndTopicName.getTopicName();
                                                    record = recordAndTopicName.getRecord();
                                                    initializeRecord(record);
                                                    recordsName_.putValue(recordName, record);
                                                    RecordState recordState = new RecordState(STATE_NEW, topicName);

                                                    if (diagnoseHandshake)
                                                    {
                                                        GlobalSystem
                                                                .getLogFacility()
                                                                .debug()
                                                                .write(getName() + ": DiagnoseHandshake",
                                                                        "createCacheEntryAndSubscribe " + recordName);
                                                    }
                                                    recordStates.put(recordName, recordState);

                                                    // handshake also asks backup support to subscribe,
                                                    // then wakes the controller thread if the name was
                                                    // not pending yet.
                                                    handshakeController_.handshake(recordName, topicName);
                                                }

                                                if (performanceStats != null)
                                                {
                                                    performanceStats.indirectSubscriptionTime().processDiff(startTime);
                                                    performanceStats.indirectSubscriptionCpuTime().processDiff(startCpuTime);
                                                }
                                            }
                                        }
                                        catch (RDException e)
                                        {
                                            handleConnectionException(e);

                                            GlobalSystem.getLogFacility().error()
                                                    .write(getName(), e);

                                            // Failed to get initial state for a record.
                                            // Let's create an empty record.
                                            createRecordAndPutToMap(recordName);
                                        }
                                    }
                                    else
                                    {
                                        // Connection is down now.
                                        // Creates an empty record.
                                        createRecordAndPutToMap(recordName);
                                    }

                                    // In the direct path a failed subscription already removed the
                                    // entry. Removing it again changes nothing, and cacheEntry
                                    // becomes null either way.
                                    if (record == null)
                                    {
                                        printDiagnosticsMessage("Could not create cache entry for '" + recordName + "'",
                                                1);
                                        // undo subscription
                                        recordClonesName_.remove(recordName);
                                        cacheEntry = null;
                                    }
                                    else
                                    {
                                        printDiagnosticsMessage("Created cache entry for record: ", record);
                                    }
                                }
                            }
                        }
                        else
                        {
                            createRecordAndPutToMap(recordName);
                            GlobalSystem
                                    .getLogFacility()
                                    .warning()
                                    .write(getName(), "Record name \"" + recordName + "\" is not correct. "
                                            + "Cannot subscribe for this instrument.");
                        }
                    }
                    else
                    {
                        GlobalSystem
                                .getLogFacility()
                                .warning()
                                .write(getName(), "Record name \"" + recordName + "\" is not valid. "
                                        + "Cannot subscribe for this instrument.");
                        removeFromPending(recordName);
                    }
                }
            }
        }
        // Only a returned entry is passed to touch. performSubscriptionCleanup later compares
        // touch times against the preservation timeout.
        if (cacheEntry != null)
            touch(recordName);
        return cacheEntry;
    }

    /**
     * Batch counterpart of createCacheEntryAndSubscribe. The result array is index-aligned with
     * recordNames and holds existing entries, new entries, or null for rejected names. New entries
     * are placed first, and only names returned by getAvailableRecords are then subscribed in one
     * call. Unlike the single-name version, every name is touched, including rejected ones.
     */
    @Override
    protected CloneCacheEntry[] createCacheEntriesAndSubscribe(String[] recordNames)
    {
        List<String> namesToRequest = new ArrayList<String>();
        CloneCacheEntry[] cacheEntriesArray = new CloneCacheEntry[recordNames.length];
        synchronized (recordStates)
        {
            synchronized (recordClonesName_)
            {
                for (int i = 0; i < recordNames.length; i++)
                {
                    String recordName = recordNames[i];
                    CloneCacheEntry cacheEntry;
                    cacheEntry = recordClonesName_.get(recordName);
                    // check if there is a cached entry
                    if (cacheEntry == null)
                    {
                        if (isRecordNameAccessible(recordName))
                        {
                            if (isRecordNameCorrect(recordName))
                            {
                                cacheEntry = new CloneCacheEntry();
                                recordClonesName_.put(recordName, cacheEntry);
                                namesToRequest.add(recordName);
                            }
                            else
                            {
                                GlobalSystem
                                        .getLogFacility()
                                        .warning()
                                        .write(getName(), "Record name \"" + recordName + "\" is not correct. "
                                                + "Cannot subscribe for this instrument.");
                                removeFromPending(recordName);
                            }
                        }
                        else
                        {
                            GlobalSystem
                                    .getLogFacility()
                                    .warning()
                                    .write(getName(), "Record name \"" + recordName + "\" is not valid. "
                                            + "Cannot subscribe for this instrument.");
                            removeFromPending(recordName);
                        }
                    }
                    touch(recordName);
                    cacheEntriesArray[i] = cacheEntry;
                }
                // Only names new to the cache are filtered through getAvailableRecords. Already
                // cached names cause no remote call.
                String[] availableRecords = getAvailableRecords(namesToRequest.toArray(new String[namesToRequest
                        .size()]));
                if (availableRecords.length > 0)
                {
                    synchronized (recordsName_)
                    {
                        synchronized (facilityLock)
                        {
                            if (this.connected)
                            {
                                // Records the subscription for stack diagnostics before the remote
                                // work starts.
                                dumpStackOnSubscription(null, "proxy createCacheEntriesAndSubscribe", availableRecords);
                                try
                                {
                                    if (newSubscriptionEnabled)
                                    {
                                        long startTime = performanceStats != null ? performanceStats
                                                .directSubscriptionTime().makeTimeStamp() : 0;

                                        long startCpuTime = performanceStats == null ? 0 : performanceStats
                                                .directSubscriptionCpuTime().makeTimeStamp();

                                        if (diagnoseHandshake)
                                        {
                                            GlobalSystem
                                                    .getLogFacility()
                                                    .debug()
                                                    .write(getName() + ": Direct subscription: DiagnoseHandshake",
                                                            "createCacheEntriesAndSubscribe "
                                                                    + Arrays.toString(availableRecords));
                                        }
                                        // The returned array is index-aligned with
                                        // availableRecords, and null marks a name whose
                                        // subscription failed.
                                        IRDRecord[] records = subscribeRecords(availableRecords);

                                        if (diagnoseHandshake)
                                        {
                                            // Diagnostic split into succeeded and failed names.
                                            // The half-length capacities are only initial sizes.
                                            HashSet<String> successful = new HashSet<String>(availableRecords.length / 2);
                                            HashSet<String> failed = new HashSet<String>(availableRecords.length / 2);

                                            for (int i = 0; i < availableRecords.length; i++)
                                            {
                                                if (records[i] == null)
                                                {
                                                    failed.add(availableRecords[i]);
                                                }
                                                else
                                                {
                                                    successful.add(availableRecords[i]);
                                                }
                                            }
                                            
                                            if (successful.size() > 0)
                                            {
                                                GlobalSystem
                                                        .getLogFacility()
                                                        .debug()
                                                        .write(getName()
                                                                + ": Direct subscription: DiagnoseHandshake",
                                                                "createCacheEntriesAndSubscribe successful for "
                                                                        + successful);
                                            }
                                            if (failed.size() > 0)
                                            {
                                                GlobalSystem
                                                        .getLogFacility()
                                                        .debug()
                                                        .write(getName()
                                                                + ": Direct subscription: DiagnoseHandshake",
                                                                "createCacheEntriesAndSubscribe failed for " + failed);
                                            }
                                        }

                                        if (performanceStats != null)
                                        {
                                            performanceStats.directSubscriptionTime().processDiff(startTime);
                                            performanceStats.subscribedRecordsCount().processMeasurement(
                                                    availableRecords.length);
                                            performanceStats.directSubscriptionCpuTime().processDiff(startCpuTime);
                                        }
                                    }
                                    else
                                    {
                                        long startTime = performanceStats != null ? performanceStats
                                                .indirectArraySubscriptionTime().makeTimeStamp() : 0;

                                        long startCpuTime = performanceStats != null ? performanceStats
                                                .indirectArraySubscriptionCpuTime().makeTimeStamp() : 0;

                                        // The user name is handed to the helper for all available
                                        // names before the batched listening call.
                                        provideUserNameBeforeSubscriptions(availableRecords);
                                        // Request initial state for the given record name.
                                        RDRecordListContainer recordAndTopicName = facility_
                                                .getRecordsAndStartListening(availableRecords);

                                        // Starts with every newly requested name and strikes out
                                        // each one that came back. Names left over are failed
                                        // subscriptions whose cache entries are removed below.
                                        // Records and topic names in the container are
                                        // index-aligned, and null records are skipped.
                                        HashSet<String> failedSubscription = new HashSet<String>(namesToRequest.size());
                                        failedSubscription.addAll(namesToRequest);
                                        // handle initial states
                                        IRDRecord[] records = recordAndTopicName.getRecords();
                                        String[] topicNames = recordAndTopicName.getTopicNames();
                                        for (int i = 0; i < records.length; i++)
                                        {
                                            if (records[i] != null)
                                            {
                                                String recName = records[i].getName();
                                                // Initialize the record context.
                                                initializeRecord(records[i]);
                                                // add the record into the cache
                                                recordsName_.putValue(recName, records[i]);

                                                // mark the handshake started to ignore any previous initial events
                                                if (diagnoseHandshake)
                                                {
                                                    GlobalSystem
                                                            .getLogFacility()
                                                            .debug()
                                                            .write(getName() + ": DiagnoseHandshake",
                                                                    "createCacheEntresAndSubscribe " + recName);
                                                }
                                                // NEW means the handshake has not been published
                                                // yet. The controller thread moves the state to
                                                // HANDSHAKE_REQUESTED when it publishes.
                                                RecordState recordState = new RecordState(STATE_NEW, topicNames[i]);
                                                recordStates.put(recName, recordState);

                                                handshakeController_.handshake(recName, topicNames[i]);

                                                printDiagnosticsMessage("Created new cache entry with record: ",
                                                        records[i]);
                                                failedSubscription.remove(recName);
                                            }
                                        }
                                        // cleanup failed subscriptions
                                        for (String name : failedSubscription)
                                        {
                                            printDiagnosticsMessage("Could not create cache entry for '" + name + "'",
                                                    1);
                                            // undo subscription
                                            recordClonesName_.remove(name);
                                        }

                                        if (performanceStats != null)
                                        {
                                            performanceStats.indirectArraySubscriptionTime().processDiff(startTime);
                                            performanceStats.indirectArraySubscriptionCpuTime().processDiff(
                                                    startCpuTime);
                                            performanceStats.indirectArraySubscriptionCount().processMeasurement(
                                                    availableRecords.length);
                                        }

                                    }
                                }
                                catch (RDException e)
                                {
                                    // After a failure, every newly requested name gets an empty
                                    // record, not only the available ones. Their cache entries
                                    // stay in place.
                                    handleConnectionException(e);

                                    GlobalSystem.getLogFacility().error().write(getName(), e);
                                    // Failed to get initial state for a record.
                                    // Let's create an empty record.
                                    for (String name : namesToRequest)
                                    {
                                        IRDRecord record = createRecordAndPutToMap(name);
                                        printDiagnosticsMessage("Created empty cache entry with record: ", record);
                                    }
                                }
                            }
                            else
                            {
                                // Connection is down now.
                                // Creates an empty record.
                                for (String name : namesToRequest)
                                {
                                    IRDRecord record = createRecordAndPutToMap(name);
                                    printDiagnosticsMessage("Created empty cache entry with record "
                                            + "while disconnected: ", record);
                                }
                            }
                        }
                    }
                }
            }
        }
        return cacheEntriesArray;
    }

    private void provideUserNameBeforeSubscriptions(String... recordNames) throws RDException
    {
        // Without a helper nothing is sent. Otherwise the helper may throw RDException, which ends
        // the caller's subscription attempt in its catch block.
        if (userNameHelper == null)
        {
            return;
        }

        userNameHelper.provideUserNameBeforeSubscriptions(recordNames);
    }

    @Override
    public void onPropertyChanged(String propertyName, Object oldValue, Object newValue)
    {
        // Only the userNameForRDFSubscriptions property is forwarded, and only when a helper
        // exists.
        if (userNameHelper != null
                && "userNameForRDFSubscriptions".equals(propertyName))
        {
            userNameHelper.updateMap(newValue);
        }
    }

    /**
     * Handles events.
     * 
     * @param m
     *            the message
     */
    @Override
    public void onMessage(Message m)
    {
        // For ES sessions the message itself is the event object. Otherwise the event is unwrapped
        // from an ObjectMessage. An unwrapping failure leaves payload null, which matches none of
        // the cases below.
        Object payload = null;
        
        if (isSessionES_)
        {
            payload = m;
        }
        else
        {
            try
            {
                payload = ((ObjectMessage) m).getObject();
            }
            catch (JMSException e)
            {
                GlobalSystem.getLogFacility().error().write(getName(), e);
            }
        }
        
        // Server switch events are handled even while disconnected, since they can re-establish
        // the connection. Events for other facility groups are ignored.
        if (payload instanceof RDServerSwitchEvent)
        {
            if (getName().equals(((RDServerSwitchEvent) payload).getFacilityGroupName()))
            {
                switchServer(((RDServerSwitchEvent) payload).getServerName(), true);
            }
            return;
        }
        
        // Check the disconnection flag.
        if (!connected)
        {
            // Everything except server switches is dropped while disconnected, with one warning
            // per message.
            GlobalSystem
                    .getLogFacility()
                    .warning()
                    .write(getName(),
                            "Facility " + currentAdjacentFacilityName + " is disconnected. Event "
                                    + m.toString()
                                    + "  has been ignored");
            return;
        }

        IRDRecord record = null;
        boolean forceUpdate = false;

        // Initial events matter only in the handshake protocol, where they confirm that the
        // facility publishes on the expected topic. In the direct protocol they are only logged as
        // unexpected.
        if (payload instanceof RDInitialEvent)
        {
            if (newSubscriptionEnabled)
            {
                GlobalSystem.getLogFacility().warning()
                        .write(getName(), "Unexpected initial event " + payload);
            }
            else
            {
                long startTime = performanceStats != null ? performanceStats.initialRecordProcessingTime()
                        .makeTimeStamp() : 0;
                long startCpuTime = performanceStats != null ? performanceStats.initialRecordProcessingCpuTime()
                        .makeTimeStamp() : 0;

                // Handle the initial record to complete the initialization process.
                synchronized (recordStates)
                {
                    String recordTopicName = ((RDInitialEvent) payload).getTopicName();
                    String eventRecordName = ((RDInitialEvent) payload).getRecordName();

                    if (isNameDiagnostedMedMax(eventRecordName))
                    {
                        GlobalSystem
                                .getLogFacility()
                                .debug()
                                .write(getName(), "Received handshake event from server. recordName: " + eventRecordName
                                        + ", eventTopicName: " + recordTopicName);
                    }

                    RecordState recordState = recordStates.get(eventRecordName);
                    if (diagnoseHandshake)
                    {
                        GlobalSystem
                                .getLogFacility()
                                .debug()
                                .write(getName() + ": DiagnoseHandshake", "RDInitialEvent received for " +
                                        eventRecordName + " on topic " + recordTopicName + ". State = " + recordState);
                    }

                    if (recordState != null)
                    {
                        synchronized (recordClonesName_)
                        {
                            synchronized (recordsName_)
                            {
                                synchronized (recordState)
                                {
                                    // The handshake completes only from HANDSHAKE_REQUESTED and
                                    // only when the event's topic equals the recorded one. Initial
                                    // events from an older topic, or arriving before the request
                                    // was published, are ignored.
                                    if (recordState.getState() == STATE_HANDSHAKE_REQUESTED
                                            && recordTopicName.equals(recordState.getTopicName()))
                                    {
                                        recordState.setState(STATE_HANDSHAKE_COMPLETED);
    
                                        // Removes the pending handshake and requests the state
                                        // record while the proxy locks are still held.
                                        handshakeController_.onHandshakeCompleted(eventRecordName, recordTopicName);
                                    }
                                }
                            }
                        }
                    }
                }

                if (performanceStats != null)
                {
                    performanceStats.initialRecordProcessingTime().processDiff(startTime);
                    performanceStats.initialRecordProcessingCpuTime().processDiff(startCpuTime);
                }
            }
        }
        else if (payload instanceof RDStateEvent)
        {
            long startTime = performanceStats != null ? performanceStats.stateRecordProcessingTime().makeTimeStamp()
                    : 0;
            long startCpuTime = performanceStats != null ? performanceStats.stateRecordProcessingCpuTime()
                    .makeTimeStamp() : 0;

            // State events always force delivery, bypassing the field filters in dispatchEvent.
            forceUpdate = true;
            synchronized (recordStates)
            {
                RDStateEvent event = (RDStateEvent) payload;
                IRDRecord eventRecord = event.getRecord();
                String recordName = eventRecord.getName();
                RecordState recordState = recordStates.get(recordName);
                if (diagnoseHandshake)
                {
                    GlobalSystem
                            .getLogFacility()
                            .debug()
                            .write(getName() + ": DiagnoseHandshake", "RDStateEvent received for " +
                                    recordName + ". State = " + recordState);
                }
                if (recordState != null)
                {
                    synchronized (recordClonesName_)
                    {
                        synchronized (recordsName_)
                        {
                            synchronized (recordState)
                            {
                                // Accepted only from STATE_REQUESTED. Because the state then
                                // becomes STATE_RECEIVED, a repeated state event for the same
                                // request is not dispatched. Chain record names in the event are
                                // linked to this record so its listeners are subscribed to them.
                                if (recordState.getState() == STATE_STATE_REQUESTED)
                                {
                                    // STATE process
                                    recordState.setState(STATE_STATE_RECEIVED);

                                    // Initialize the record context.
                                    initializeRecord(eventRecord);
                                    record = eventRecord;
                                    String[] chainRecordNames = event.getChainRecordNames();
                                    if (chainRecordNames != null)
                                    {
                                        for (String chainName : chainRecordNames)
                                        {
                                            subscribeListenersForChainRecord(chainName, recordName);
                                        }
                                    }

                                    printDiagnosticsMessage("Received state event from server for ", recordState,
                                            eventRecord);
                                }
                            }
                        }
                    }
                }
                else
                {
                    // it is possible that state event for child record comes as a first stateful event,
                    // so there is no handshake
                    RecordState rootRecordState;
                    // A child record can deliver state before any subscription of its own. If its
                    // parent is tracked, the child is adopted: it gets a cache entry, is cached,
                    // is linked as a chain record of the parent, and gets STATE_RECEIVED on the
                    // parent's topic. If a cache entry already exists, nothing happens and nothing
                    // is dispatched.
                    if ((rootRecordState = recordStates.get(eventRecord.getParentRecordName())) != null)
                    {
                        synchronized (recordClonesName_)
                        {
                            CloneCacheEntry cacheEntry = recordClonesName_.get(recordName);
                            if (cacheEntry == null)
                            {
                                cacheEntry = new CloneCacheEntry();
                                recordClonesName_.put(recordName, cacheEntry);

                                synchronized (recordsName_)
                                {
                                    // Initialize the record context.
                                    try
                                    {
                                        initializeRecord(eventRecord);
                                        // add the record into the cache
                                        recordsName_.putValue(recordName, eventRecord);
                                        // Linking to the parent lets the parent's listeners be
                                        // subscribed to the child through the control queue.
                                        subscribeListenersForChainRecord(recordName, eventRecord.getParentRecordName());
                                        recordState = new RecordState(STATE_STATE_RECEIVED,
                                                rootRecordState.getTopicName());
                                        recordStates.put(recordName, recordState);
                                        record = eventRecord;
                                    }
                                    catch (RDProxyException e)
                                    {
                                        GlobalSystem.getLogFacility().error().write(getName(), e);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (performanceStats != null)
            {
                performanceStats.stateRecordProcessingTime().processDiff(startTime);
                performanceStats.stateRecordProcessingCpuTime().processDiff(startCpuTime);
            }
        }
        else if (payload instanceof RDEvent)
        {
            // Plain data events are dispatched only once the record has reached STATE_RECEIVED.
            // Events arriving earlier are dropped.
            synchronized (recordStates)
            {
                IRDRecord eventRecord = ((RDEvent) payload).getRecord();
                String recordName = eventRecord.getName();
                RecordState recordState = recordStates.get(recordName);
                if (recordState != null)
                {
                    synchronized (recordState)
                    {
                        if (recordState.getState() == STATE_STATE_RECEIVED)
                        {
                            // DATA process
                            // Initialize the record context.
                            initializeRecord(eventRecord);
                            record = eventRecord;
                            printDiagnosticsMessage("Received record from server: ", eventRecord);
                        }
                    }
                }
                else
                {
                    // it could be that stateless record comes much after all the initial events are received, so
                    // we reinitialize the root entry
                    String rootRecordName = eventRecord.getParentRecordName();
                    // A data event for an untracked child of a tracked parent adopts the child.
                    // The direct protocol subscribes it at once; recordState is null here, so
                    // subscribeRecord builds a fresh state. The handshake protocol stores a NEW
                    // state on the parent's topic and queues a handshake. The adopting event
                    // itself is not dispatched.
                    if (rootRecordName != null)
                    {
                        RecordState rootRecordState = recordStates.get(rootRecordName);
                        if (rootRecordState != null)
                        {
                            synchronized (recordClonesName_)
                            {
                                CloneCacheEntry cacheEntry = recordClonesName_.get(recordName);
                                if (cacheEntry == null)
                                {
                                    cacheEntry = new CloneCacheEntry();
                                    recordClonesName_.put(recordName, cacheEntry);
                                    synchronized (recordsName_)
                                    {
                                        printDiagnosticsMessage("Received stateless record from server: ", eventRecord);

                                        if (newSubscriptionEnabled)
                                        {
                                            long startTime = performanceStats != null ? performanceStats
                                                    .directChildSubscriptionTime().makeTimeStamp() : 0;

                                            long startCpuTime = performanceStats == null ? 0 : performanceStats
                                                    .directChildSubscriptionCpuTime().makeTimeStamp();

                                            try
                                            {
                                                initializeRecord(eventRecord);
                                                // add the record into the cache
                                                recordsName_.putValue(recordName, eventRecord);
                                                subscribeListenersForChainRecord(recordName, rootRecordName);
                                                subscribeRecord(recordName, recordState);
                                            }
                                            catch (RDException e)
                                            {
                                                GlobalSystem.getLogFacility().error()
                                                        .write(getName() + ": could not subscribe to stateless record "
                                                                + eventRecord.getName(), e);
                                            }

                                            if (performanceStats != null)
                                            {
                                                performanceStats.directChildSubscriptionTime().processDiff(startTime);
                                                performanceStats.directChildSubscriptionCpuTime().processDiff(
                                                        startCpuTime);
                                            }
                                        }
                                        else
                                        {
                                            long startTime = performanceStats != null ? performanceStats
                                                    .indirectChildSubscriptionTime().makeTimeStamp() : 0;

                                            // Initialize the record context.
                                            initializeRecord(eventRecord);
                                            try
                                            {
                                                // add the record into the cache
                                                recordsName_.putValue(recordName, eventRecord);
                                                subscribeListenersForChainRecord(recordName, rootRecordName);
                                                // A new state object is created for the child. The
                                                // parent's own state is left unchanged.
                                                rootRecordState = new RecordState(STATE_NEW, rootRecordState
                                                        .getTopicName());
                                                recordStates.put(recordName, rootRecordState);

                                                handshakeController_.handshake(recordName, rootRecordState
                                                        .getTopicName());
                                            }
                                            catch (RDProxyException e)
                                            {
                                                GlobalSystem.getLogFacility().error().write(getName(), e);
                                            }

                                            if (performanceStats != null)
                                            {
                                                performanceStats.indirectChildSubscriptionTime().processDiff(startTime);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        else if (payload instanceof RDFeedEvent)
        {
            // Feed events carry no record, so they are handed to processFeedEvent and nothing is
            // dispatched.
            processFeedEvent((RDFeedEvent) payload);
        }

        // Simulate dispatching at queue side.
        if (record != null)
        {
            // Dispatched on this thread through the same path a queue would use. DispatchEvent
            // carries the force flag set for state events.
            dispatchEvent(new DispatchEvent(record, forceUpdate));
        }
    }
    
    /**
     * Merges an incoming record into the cached record of the same name and notifies listeners if
     * the change passes the field filters and checkExchangePermission. It accepts a DispatchEvent
     * or a bare IRDRecord, which is never forced. Records without a cached record or without a
     * clone cache entry are dropped.
     */
    @Override
    public void dispatchEvent(Object eventObject)
    {
        // Check the disconnection flag.
        if (!connected)
        {
            return;
        }

        IRDRecord record, eventRecord;
        boolean forceUpdate = false;
        if (eventObject instanceof DispatchEvent)
        {
            eventRecord = ((DispatchEvent) eventObject).record_;
            forceUpdate = ((DispatchEvent) eventObject).forceUpdate_;
        }
        else
        {
            eventRecord = (IRDRecord) eventObject;
        }

        // The incoming record is initialized before the lookup, so its context is available to the
        // cached record below.
        initializeRecord(eventRecord);
        String recordName = eventRecord.getName();
        synchronized (recordsName_)
        {
            record = recordsName_.get(recordName);
        }
        // Names that are not cached here, because they were never subscribed or were already
        // unsubscribed, are dropped.
        if (record == null)
        {
            return;
        }

        boolean shouldUpdate = true;
        synchronized (record)
        {
            // A cached record created while disconnected can lack a context. It takes the incoming
            // record's context index and context.
            if (!record.isContextSet())
            {
                // we use same context, but cache is different,
                // so use this context to init it.
                record.initialize(eventRecord.getContextIndex(), eventRecord.getContext());
            }

            // The filter tags are resolved from the first context seen and then reused until a
            // reconnect resets them.
            IntArrayList updatingFieldTags = getUpdatingFields(record.getContext());
            IntArrayList nonUpdatingFieldTags = getNonUpdatingFields(record.getContext());
            // Returns the tags of the fields that changed. The second argument is true only when
            // at least one filter list resolved.
            IntArrayList newFlags = record.copyFieldsFromRecord(eventRecord,
                    updatingFieldTags.size() > 0 || nonUpdatingFieldTags.size() > 0, configProvider_.getPreserveClearFlags());

            // With propagateWholeRecord_, the merged cache content is copied back into the event
            // record, so listeners receive the full record. When checksum checking is enabled, the
            // result is verified.
            if (this.propagateWholeRecord_)
            {
                eventRecord.copyFieldsFromRecord(record, false, configProvider_.getPreserveClearFlags());

                // Make sure that all the fields have been propagated and no data loss was occurred
                if (RDRecord.CHECK_CHECKSUM)
                {
                    RDRecordCheckSum.check((RDRecord) eventRecord);
                }
            }

            // For unforced updates, a record flagged for a full update always passes. Otherwise,
            // if updating tags exist, at least one changed tag must be among them: with updating
            // fields BID and ASK, a change to VOLUME alone is suppressed, while a change to BID
            // and VOLUME passes. Failing that, if non-updating tags exist, the update is
            // suppressed when that list contains the changed tags.
            if (!forceUpdate)
            {
                if ((eventRecord instanceof RDRecord) && ((RDRecord) eventRecord).getForceFullRecordUpdate())
                {
                    shouldUpdate = true;
                } 
                else if (updatingFieldTags.size() > 0)
                {
                    shouldUpdate = updatingFieldTags.haveNotEmptyIntersection(newFlags, false);
                }
                else if (nonUpdatingFieldTags.size() > 0)
                {
                    shouldUpdate = !nonUpdatingFieldTags.contains(newFlags, false);
                }
            }
        }
        // get the cache entry for the specified record name
        CloneCacheEntry cacheEntry;
        synchronized (recordClonesName_)
        {
            cacheEntry = recordClonesName_.get(recordName);
        }
        // no cache for the specified record name
        if (cacheEntry == null)
        {
            return;
        }

        // The permission check and notification run under listenerUpdateLock_, so notifications
        // for one cache entry do not interleave. The deprecated flag is set under the entry's own
        // monitor.
        synchronized (cacheEntry.listenerUpdateLock_)
        {
            synchronized (cacheEntry)
            {
                cacheEntry.deprecated = true;
            }
            // Check at listener callback level if needed.
            if (shouldUpdate)
            {
                // checkExchangePermission can still veto an update that passed the field filters.
                shouldUpdate = checkExchangePermission(record, eventRecord);
            }

            if (shouldUpdate)
            {
                fireRecordChanged(recordName, record, eventRecord);
            }
        }
    }

    public int getId()
    {
        return subscriberId_;
    }

    public void setId(int id)
    {
        this.subscriberId_ = id;
    }

    /**
     * Public forced reconnect. It fires a disconnected event first, then reconnects starting at
     * the current index rather than the next one. It then refreshes provider statuses and
     * resubscribes every cached record, closing the old subscribers.
     */
    public void reconnectToFacility()
    {
        fireDataFeedDisconnected(null, null, null);

        synchronized (recordStates)
        {
            synchronized (recordClonesName_)
            {
                synchronized (recordsName_)
                {
                    synchronized (facilityLock)
                    {
                        this.connected = false;
                        // Try to connect to the current or another configured adjacent facility.
                        connectAdjacent(false);
                    }
                }
            }
        }

        // Runs after the locks are released, so listener callbacks fired from here do not hold
        // them.
        updateConnectedProviders();

        resubscribeAll();

    }

    /**
     * Selects a facility by index without connecting. Handle and name come from configuration, and
     * the topic suffix stays empty until a connect learns the real one.
     */
    private void setAdjacentIndex(int newIndex)
    {
        adjacentIndex = newIndex;
        currentProcessHandle = adjacentProviders[adjacentIndex].getProcessName();
        this.topicSuffix = "";
        currentAdjacentFacilityName = adjacentProviders[adjacentIndex].getRecordFacilityName();
    }

    /**
     * Moves to the adjacent facility whose server name matches. An unknown name keeps the current
     * index, which still reconnects when disconnected. When the index changes, cached records are
     * cleared first. Resubscription happens only for event-driven switches (checkConnected true)
     * after a reconnect that succeeded.
     */
    private void switchServer(String serverName, boolean checkConnected)
    {
        // An empty name from an event is ignored. During construction it falls through and
        // connects using the current index.
        if (serverName.isEmpty() && checkConnected)
        {
            return;
        }

        int newIndex = -1;

        for (int i = 0; i < adjacentProviders.length; i++)
        {
            if (adjacentProviders[i].getServerName().equals(serverName))
            {
                newIndex = i;
                break;
            }
        }

        if (newIndex < 0)
        {
            GlobalSystem
                    .getLogFacility()
                    .debug()
                    .write("Server name '" + serverName + "' is not registered on proxy " + getName());
            newIndex = adjacentIndex;
        }

        // Example: adjacent servers [s1, s2], current index 0, event naming s2. The index changes,
        // caches are cleared, index 1 is selected and connected. If that connect fails, a
        // disconnected event follows.
        boolean indexChanged = newIndex != adjacentIndex;

        if (indexChanged)
        {
            clearCachedRecords(null);
        }

        boolean wasConnected = this.connected;
        boolean reset = false;

        synchronized (recordStates)
        {
            synchronized (recordClonesName_)
            {
                synchronized (recordsName_)
                {
                    synchronized (facilityLock)
                    {
                        if (indexChanged || !this.connected)
                        {
                            setAdjacentIndex(newIndex);
                            this.connected = false;
                            // recreatePublisher false keeps existing subscribers during the
                            // attempt. tryConnectAdjacent closes them itself if every attempt
                            // fails.
                            tryConnectAdjacent(false, false);
                            reset = true;
                        }
                    }
                }
            }
        }

        // only fire disconnect if we were not able to connect in the above steps
        if (indexChanged && !this.connected)
        {
            fireDataFeedDisconnected(null, null, null);
        }

        if (checkConnected && reset && this.connected)
        {
            // wasConnected true also reports providers that are no longer connected.
            updateConnectedProviders(wasConnected);
            resubscribeAllRecords(false);
        }

    }

    @Override
    protected void clearCachedRecords(String facilityName)
    {
        // After the base clearing, removes chain record mappings for every root. A null facility
        // name removes them all. A given name keeps chain records whose field 1156 is present and
        // differs from it.
        super.clearCachedRecords(facilityName);

        synchronized (recordStates)
        {
            synchronized (recordClonesName_)
            {
                synchronized (recordsName_)
                {
                    synchronized (rootToChainMap_)
                    {
                        String[] rootNames;
                        // Keys are copied first because collectChainRecords removes roots from the
                        // map while the loop runs.
                        rootNames = rootToChainMap_.keySet().toArray(new String[rootToChainMap_.size()]);
                        for (String recordName : rootNames)
                        {
                            collectChainRecords(recordName, null, facilityName);
                        }
                    }
                }
            }
        }
    }

    @Override
    public String[] getProviderNames()
    {
        // The raw names from the last loadProviderInfos are passed through wrapProviderNames
        // before being returned.
        return wrapProviderNames(getProviderNamesImpl());
    }

    public String[] getProviderNamesImpl()
    {
        // Returns the array from the last loadProviderInfos, or null if no load has succeeded.
        return providerNames;
    }

    @Override
    public String getProviderStatus(String providerName) throws RDProxyException
    {
        // Remote provider calls like this one run under the full lock chain, so they are
        // serialized with subscription and reconnect work. A disconnected proxy fails fast with a
        // not-connected exception. Remote errors go through handleConnectionException before being
        // rethrown wrapped.
        synchronized (recordStates)
        {
            synchronized (recordClonesName_)
            {
                synchronized (recordsName_)
                {
                    synchronized (facilityLock)
                    {
                        if (connected)
                        {
                            try
                            {
                                return facility_.getProviderStatus(providerName);
                            }
                            catch (RDException e)
                            {
                                handleConnectionException(e);
                                throw new RDProxyException(e);
                            }
                        }
                        else
                        {
                            throw RDProxyException.createNotConnectedException();
                        }
                    }
                }
            }
        }
    }

    @Override
    public String getProviderStatusEx(String providerName) throws RDProxyException
    {
        // Same pattern as getProviderStatus, for the extended status call.
        synchronized (recordStates)
        {
            synchronized (recordClonesName_)
            {
                synchronized (recordsName_)
                {
                    synchronized (facilityLock)
                    {
                        if (connected)
                        {
                            try
                            {
                                return facility_.getProviderStatusEx(providerName);
                            }
                            catch (RDException e)
                            {
                                handleConnectionException(e);
                                throw new RDProxyException(e);
                            }
                        }
                        else
                        {
                            throw RDProxyException.createNotConnectedException();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void resubscribeProviders(String providerIds) throws RDProxyException
    {
        // Forwards the ids string unchanged to the facility, with the same connection checks as
        // the status calls.
        synchronized (recordStates)
        {
            synchronized (recordClonesName_)
            {
                synchronized (recordsName_)
                {
                    synchronized (facilityLock)
                    {
                        if (connected)
                        {
                            try
                            {
                                facility_.resubscribe(providerIds);
                            }
                            catch (RDException e)
                            {
                                handleConnectionException(e);
                                throw new RDProxyException(e);
                            }
                        }
                        else
                        {
                            throw RDProxyException.createNotConnectedException();
                        }
                    }
                }
            }
        }
    }

    @Override
    public RDProviderInfo getProviderInfo(String providerName)
    {
        // Serves the info loaded at connect time. A name missing from providerInfos is fetched
        // remotely but not added to it. A remote failure is logged and null returned, and this
        // path does not check connected first.
        synchronized (recordStates)
        {
            synchronized (recordClonesName_)
            {
                synchronized (recordsName_)
                {
                    synchronized (facilityLock)
                    {
                        RDProviderInfo info = null;
                        info = providerInfos.get(providerName);
                        try
                        {
                            if (info == null)
                            {
                                info = facility_.getProviderInfo(providerName);
                            }
                        }
                        catch (RDException e)
                        {
                            handleConnectionException(e);
                            GlobalSystem.getLogFacility().error().write(getName(), e);
                        }
                        return info;
                    }
                }
            }
        }
    }

    /**
     * This method will attempt to cache the response of getProviderFlags, if at all possible.
     * 
     * {@inheritDoc}
     */
    @Override
    public Object getProviderFlags(String providerName) throws RDProxyException
    {
        // The cache check happens without the facility locks, so a cached answer, a cached null
        // included, is returned even while disconnected.
        synchronized (providerFlagsCache)
        {
            if (providerFlagsCache.containsKey(providerName))
            {
                return providerFlagsCache.get(providerName);
            }
        }

        synchronized (recordStates)
        {
            synchronized (recordClonesName_)
            {
                synchronized (recordsName_)
                {
                    synchronized (facilityLock)
                    {
                        if (!connected)
                        {
                            throw RDProxyException.createNotConnectedException();
                        }

                        try
                        {
                            // A null result is cached too. Only values carrying the non-cachable
                            // marker are fetched again on every call.
                            Object flags = facility_.getProviderFlags(providerName);
                            // find out if the flags object has special semantics defined by the
                            // IProviderNoncachableFlag marker that prevents its caching
                            if (flags == null || !(flags instanceof RDProvider.IProviderNoncachableFlag))
                            {
                                synchronized (providerFlagsCache)
                                {
                                    providerFlagsCache.put(providerName, flags);
                                }
                            }
                            return flags;
                        }
                        catch (RDException e)
                        {
                            handleConnectionException(e);
                            throw new RDProxyException(e);
                        }
                    }
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.zalrizo.recorddata.RDRecordFacilityProxyBase#getProviderProperty(java.lang.String,
     * java.lang.String[])
     */
    @Override
    public Object[] getProviderProperty(String propertyName, @Nullable String... providerNames)
            throws RDProxyException
    {
        // Null means all providers, as returned by getProviderNames. Result entries align with the
        // provider names by index.
        if (providerNames == null)
        {
            providerNames = getProviderNames();
        }

        Object[] properties = new Object[providerNames.length];
        for (int i = 0; i < providerNames.length; i++)
        {
            properties[i] = getAndCacheProviderProperty(propertyName, providerNames[i]);
        }
        return properties;
    }

    /**
     * Gets the provider property possibly fetching and caching it over the wire.
     * 
     * @param propertyName The property name
     * @param providerName The provider name
     * @return The value
     * @throws RDProxyException in case of the adapter exception
     */
    protected Object getAndCacheProviderProperty(String propertyName, String providerName)
            throws RDProxyException
    {
        // Two-level cache. The per-provider map is found or created under providerPropertiesCache,
        // then read under its own monitor, so lookups for different providers hold the outer lock
        // only briefly.
        HashMap<String, Object> propertyCache;
        synchronized (providerPropertiesCache)
        {
            propertyCache = providerPropertiesCache.get(providerName);
            if (propertyCache == null)
            {
                propertyCache = new HashMap<String, Object>();
                providerPropertiesCache.put(providerName, propertyCache);
            }
        }
        synchronized (propertyCache)
        {
            if (propertyCache.containsKey(propertyName))
            {
                return propertyCache.get(propertyName);
            }
        }

        synchronized (recordStates)
        {
            synchronized (recordClonesName_)
            {
                synchronized (recordsName_)
                {
                    synchronized (facilityLock)
                    {
                        if (!connected)
                        {
                            throw RDProxyException.createNotConnectedException();
                        }

                        try
                        {
                            // Same caching rule as getProviderFlags: null is cached, values with
                            // the non-cachable marker are not. The value goes into the
                            // per-provider map obtained at the start.
                            Object property = facility_.getProviderProperty(propertyName, providerName);
                            // find out if the provider property has special semantics defined by the
                            // IProviderNoncachableFlag marker that prevents its caching
                            if (property == null || !(property instanceof RDProvider.IProviderNoncachableFlag))
                            {
                                synchronized (propertyCache)
                                {
                                    propertyCache.put(propertyName, property);
                                }
                            }
                            return property;
                        }
                        catch (RDException e)
                        {
                            handleConnectionException(e);
                            throw new RDProxyException(e);
                        }
                    }
                }
            }
        }
    }

    @Override
    public long getProviderType(String providerName) throws RDProxyException
    {
        // Types are cached for the life of the proxy. A reconnect does not reset this cache.
        synchronized (providerTypes)
        {
            Long providerType = providerTypes.get(providerName);
            if (providerType != null)
            {
                return providerType.longValue();
            }
        }

        synchronized (recordStates)
        {
            synchronized (recordClonesName_)
            {
                synchronized (recordsName_)
                {
                    synchronized (facilityLock)
                    {
                        if (!connected)
                        {
                            throw RDProxyException.createNotConnectedException();
                        }

                        try
                        {
                            long pt = facility_.getProviderType(providerName);
                            providerTypes.put(providerName, pt);
                            return pt;
                        }
                        catch (RDException e)
                        {
                            handleConnectionException(e);
                            throw new RDProxyException(e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Implements sending commands to every provider in the recordFacilityGroup.
     * 
     * @param commandName Command name
     */
    @Override
    public void sendCommandToProvidersImpl(String[] providerNames, String commandName,
            Configurator commandSettings)
    {
        // Failures are not thrown. They are logged and reported to listeners as a data feed error
        // carrying an RDProviderCommandError with the provider list (null when no list was given),
        // the commandId setting and the message.
        synchronized (recordStates)
        {
            synchronized (recordClonesName_)
            {
                synchronized (recordsName_)
                {
                    synchronized (facilityLock)
                    {
                        if (connected)
                        {
                            try
                            {
                                facility_.sendCommandToProviders(providerNames, commandName, commandSettings);
                            }
                            catch (RDException e1)
                            {
                                handleConnectionException(e1);
                                GlobalSystem.getLogFacility().error().write(getName(), 2, e1);
                                fireDataFeedError(null, "Failed to send '" + commandName + "' command to providers",
                                        new RDProviderCommandError(providerNames == null ? null
                                                : UtilityFunctions.arrayToString(providerNames, ", "), commandSettings
                                                .getPropertyStringValue("commandId"),
                                                e1.getMessage()));
                            }
                        }
                        else
                        {
                            RDProxyException fe = RDProxyException.createNotConnectedException();
                            GlobalSystem.getLogFacility().error().write(getName(), 2, fe);
                            fireDataFeedError(null, "Connection not established", new RDProviderCommandError(
                                    providerNames == null ? null : UtilityFunctions.arrayToString(providerNames, ", "),
                                    commandSettings
                                            .getPropertyStringValue("commandId"),
                                    fe.getMessage()));
                        }
                    }
                }
            }
        }

    }

    /**
     * Called after subscriptions have been restored. Does nothing by default.
     * 
     * @param recordNames full list of record names, including any re-subscribed names.
     */
    protected void onSubscriptionsRestored(List<String> recordNames)
    {
    }

    /**
     * Updates the listeners with the statuses of the connected providers.
     */
    private void updateConnectedProviders()
    {
        // Reports only connected providers and does not announce disconnected ones.
        updateConnectedProviders(false);
    }

    /**
     * Updates the listeners with the most recent statuses of the connected providers.
     * 
     * @param reportDisconnected Indicates if there is a need to fire disconnected status for the
     *            disconnected providers
     */
    private void updateConnectedProviders(boolean reportDisconnected)
    {
        // For each provider, a status of exactly 'connected' fires a reconnected feed event. Any
        // other status fires a disconnected event only when reportDisconnected is true. A status
        // query that fails is logged and the loop continues with the next provider.
        if (isConnected())
        {
            GlobalSystem.getLogFacility().debug().write(getName(),
                    "Updating listeners with connected provider statuses...");
            String[] allProviderNames = getProviderNames();
            for (String name : allProviderNames)
            {
                try
                {
                    if ("connected".equals(getProviderStatus(name)))
                    {
                        processFeedEvent(new RDFeedReconnectedEvent(name));
                    }
                    else if (reportDisconnected)
                    {
                        processFeedEvent(new RDFeedDisconnectedEvent(name, null, null));
                    }
                }
                catch (RDProxyException e)
                {
                    GlobalSystem.getLogFacility().error().write(getName(), e);
                }
            }
        }
    }

    /**
     * Resets and resubscribes all instrument subscriptions.
     */
    private void resubscribeAll()
    {
        // disconnect true closes and forgets every topic subscriber before resubscribing.
        resubscribeAllRecords(true);
    }

    /**
     * Resubscribes each entry of recordClonesName_ except chain records, which come back through
     * their roots. Existing states are reset and reused, and names without a state get one. The
     * loop stops once the connection drops. Names handled without an exception are passed to
     * onSubscriptionsRestored after the locks are released.
     */
    private void resubscribeAllRecords(boolean disconnect)
    {
        List<String> subscribedRecordNames = new ArrayList<String>();

        synchronized (recordStates)
        {
            synchronized (recordClonesName_)
            {
                synchronized (recordsName_)
                {
                    if (!newSubscriptionEnabled)
                    {
                        // Old pending handshakes are dropped because the records get new
                        // handshakes below.
                        handshakeController_.cancelAll();
                    }

                    // reset the cached topic subscribers
                    clearTopicsCache(disconnect);
                    for (String recordName : recordClonesName_.keySet())
                    {
                        if (!this.connected)
                        {
                            break;
                        }
                        // if chain record, don't resubscribe
                        if (chainRecordNames_.containsKey(recordName))
                        {
                            continue;
                        }
                        RecordState recordState = recordStates.get(recordName);
                        if (recordState != null)
                        {
                            synchronized (recordState)
                            {
                                synchronized (facilityLock)
                                {
                                    if (this.connected)
                                    {
                                        try
                                        {
                                            if (newSubscriptionEnabled)
                                            {
                                                if (diagnoseHandshake)
                                                {
                                                    GlobalSystem
                                                            .getLogFacility()
                                                            .debug()
                                                            .write(getName()
                                                                    + ": Direct resubscription: DiagnoseHandshake",
                                                                    "resubscribe " + recordName);
                                                }
                                                IRDRecord record = subscribeRecord(recordName, recordState);
                                                if (record == null)
                                                {
                                                    printDiagnosticsMessage("Direct resubscription: "
                                                            + "could not resubscribe to cache entry for '" + recordName
                                                            + "'", 1);
                                                    // undo subscription
                                                    unsubscribe(recordName);
                                                }
                                                else
                                                {
                                                    printDiagnosticsMessage("Direct resubscription: "
                                                            + "resubscribed to cache entry with record: ", record);
                                                }
                                            }
                                            else
                                            {
                                                RDRecordContainer recordAndTopicName = facility_
                                                        .getRecordAndStartListening(recordName);
                                                if (recordAndTopicName != null)
                                                {
                                                    // Need to ensure we are listening on the right queue
                                                    recordState.setState(STATE_NEW);
                                                    // The topic can change after a reconnect. Resetting
                                                    // to NEW and storing the new topic means only an
                                                    // initial event on the new topic completes the
                                                    // handshake.
                                                    recordState.setTopicName(recordAndTopicName.getTopicName());
                                                    // mark the handshake started to ignore any previous initials
                                                    // events
                                                    handshakeController_.handshake(recordName, recordState
                                                            .getTopicName());
                                                }
                                            }
                                            subscribedRecordNames.add(recordName);
                                        }
                                        catch (RDException e)
                                        {
                                            handleConnectionException(e);

                                            GlobalSystem.getLogFacility().error()
                                                    .write(getName(), e);
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            synchronized (facilityLock)
                            {
                                if (this.connected)
                                {
                                    try
                                    {
                                        if (newSubscriptionEnabled)
                                        {
                                            if (diagnoseHandshake)
                                            {
                                                GlobalSystem
                                                        .getLogFacility()
                                                        .debug()
                                                        .write(getName()
                                                                + ": Direct resubscription: DiagnoseHandshake",
                                                                "resubscribe " + recordName);
                                            }
                                            IRDRecord record = subscribeRecord(recordName, null);
                                            if (record == null)
                                            {
                                                printDiagnosticsMessage("Direct resubscription: "
                                                        + "could not resubscribe to cache entry for '" + recordName
                                                        + "'", 1);
                                                // undo subscription
                                                unsubscribe(recordName);
                                            }
                                            else
                                            {
                                                printDiagnosticsMessage("Direct resubscription: "
                                                        + "resubscribed to cache entry with record: ", record);
                                            }
                                        }
                                        else
                                        {
                                            // force the same behaviour as when the proxy was just initialized
                                            RDRecordContainer recordAndTopicName = facility_
                                                    .getRecordAndStartListening(recordName);
                                            String topicName = recordAndTopicName.getTopicName();
                                            IRDRecord initialRecord = recordAndTopicName.getRecord();
                                            // Initialize the default instrument record context.
                                            initializeRecord(initialRecord);
                                            // add the record into the cache
                                            recordsName_.putValue(recordName, initialRecord);
                                            // Same initial handling as the handshake path of
                                            // createCacheEntryAndSubscribe: the record is cached,
                                            // a NEW state is stored and a handshake is queued.
                                            recordState = new RecordState(STATE_NEW, topicName);
                                            recordStates.put(recordName, recordState);
                                            handshakeController_.handshake(recordName, topicName);
                                        }
                                        subscribedRecordNames.add(recordName);
                                    }
                                    catch (RDException e)
                                    {
                                        handleConnectionException(e);
                                        // After a failure the name gets an empty record and is not
                                        // reported as restored.
                                        createRecordAndPutToMap(recordName);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Receives only names whose resubscription did not throw.
        onSubscriptionsRestored(subscribedRecordNames);
    }

    /**
     * Performs re-initialization of topic specific information (such as subscribers).
     * 
     * @param volatileConnection must be set to true if the connection is likely to be re-created.
     */
    public void clearTopicsCache(boolean volatileConnection)
    {
        // With volatileConnection false, nothing is closed or removed. With true, every subscriber
        // is closed, close errors are ignored, and the map is emptied, so ensureTopicSubscriber
        // and the handshake controller create fresh subscribers afterwards.
        synchronized (rootNameToSubscriber_)
        {
            for (TopicSubscriber subscriber : rootNameToSubscriber_.values())
            {
                try
                {
                    if (volatileConnection)
                    {
                        subscriber.close();
                    }
                }
                catch (JMSException ignore)
                {
                }
            }

            if (volatileConnection)
            {
                rootNameToSubscriber_.clear();
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.zalrizo.recorddata.RDRecordFacilityProxyBase#performSubscriptionCleanup()
     */
    @Override
    protected void performSubscriptionCleanup()
    {
        // Unsubscribes records that have no listeners and were last touched before now minus the
        // preservation timeout. For example, a timeout of 60000 at time 1,000,000 gives a
        // threshold of 940,000, so a listener-free record last touched at 930,000 is dropped.
        // Nothing is done before a facility has been created.
        if (this.facility_ != null)
        {
            long threshold = System.currentTimeMillis() - configProvider_.getSubscriptionPreservationTimeout();
            synchronized (recordStates)
            {
                synchronized (recordClonesName_)
                {
                    synchronized (recordsName_)
                    {
                        synchronized (rootToChainMap_)
                        {
                            List<String> recordNameList = new ArrayList<String>();
                            synchronized (nameToListenersMap_)
                            {
                                for (String recordName : recordsName_.keySet())
                                {
                                    ListenerList chainRecords = nameToListenersMap_.get(recordName);
                                    // records which still have listeners are kept
                                    if (chainRecords != null && chainRecords.length() != 0)
                                    {
                                        continue;
                                    }
                                    // we test last touched time last
                                    if (isTouchedTimeBefore(recordName, threshold))
                                    {
                                        recordNameList.add(recordName);
                                    }
                                }
                            }
                            // Names are collected first and unsubscribed afterwards, because
                            // unsubscribe removes entries from recordsName_, which the loop above
                            // iterates.
                            if (recordNameList.size() > 0)
                            {
                                synchronized (rootNameToSubscriber_)
                                {
                                    for (String recordName : recordNameList)
                                    {
                                        unsubscribe(recordName);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public boolean unsubscribe(String recordName)
    {
        // Empty or null names are rejected with false.
        if (UtilityFunctions.isEmpty(recordName))
        {
            return false;
        }
        boolean unsubscribed = false;
        // Marks any state deprecated, which requestHandshakes checks. It then closes the
        // subscriber stored under this name and removes the name and its chain records from every
        // map. The result is true only when a subscriber was closed. A name without a subscriber
        // is still cleaned up.
        synchronized (recordStates)
        {
            synchronized (recordClonesName_)
            {
                synchronized (recordsName_)
                {
                    synchronized (rootToChainMap_)
                    {
                        synchronized (rootNameToSubscriber_)
                        {
                            RecordState recordState = recordStates.get(recordName);
                            if (recordState != null)
                            {
                                recordState.setDepricated(true);
                            }
                            TopicSubscriber subscriber = rootNameToSubscriber_.remove(recordName);
                            if (subscriber != null)
                            {
                                unsubscribed = true;
                                printDiagnosticsMessage("unsubscribe(" + recordName + "): closing subscriber "
                                        + subscriber, 1);
                                try
                                {
                                    subscriber.close();
                                }
                                catch (JMSException e1)
                                {
                                    //gracefully ignore
                                }
                            }
                            List<String> cleanRecordNames = new ArrayList<String>();
                            recordsName_.remove(recordName);
                            recordClonesName_.remove(recordName);
                            recordStates.remove(recordName);
                            // we will alter the map, so lock again
                            synchronized (rootToChainMap_)
                            {
                                // rootToChainMap_ is already held, and the nested monitor is
                                // simply re-entered. Chain records of this root are removed from
                                // the maps and collected for the debug line.
                                collectChainRecords(recordName, cleanRecordNames, null);
                            }
                            removeFromPending(recordName);
                            
                            if (!newSubscriptionEnabled)
                            {
                                // Removes any pending handshake for the name so the controller
                                // thread does not request it again.
                                handshakeController_.cancelHandshakeRequest(recordName);
                            }
                            cleanRecordNames.add(recordName);
                            // At diagnostics level above 0, logs 'Stop listening' when a
                            // subscriber was closed and 'Cleaning up' otherwise.
                            if (diagnosticsLevel_ > 0)
                            {
                                if (cleanRecordNames.size() > 0)
                                {
                                    GlobalSystem
                                            .getLogFacility()
                                            .debug()
                                            .write(unsubscribed ? new Object[] { "Stop listening for ", cleanRecordNames,
                                                    " on ", getName() } : new Object[] { "Cleaning up ",
                                                    cleanRecordNames, " on ", getName() });
                                }
                            }
                        }
                    }
                }
            }
        }
        return unsubscribed;
    }

    /**
     * Clears the chain records mapping for the given root record. If a facility name is given, only
     * the chain records of that provider are removed.
     * 
     * @param recordName The root name to remove mapping for
     */
    private List<String> collectChainRecords(String recordName, List<String> cleanRecordsAccumulator,
            String facilityName)
    {
        // Removes a root's chain records from all maps. With a facility name, chain records whose
        // field 1156 is present and differs are kept, and the root's mapping is then kept as well.
        // For example, with facility F and chains a (F), b (G) and c (no field), a and c go and b
        // stays. The accumulator may be null.
        Map<?, ?> chainRecords = rootToChainMap_.get(recordName);
        if (chainRecords != null)
        {
            Iterator<?> it = chainRecords.keySet().iterator();
            int removeCaches = 0;
            while (it.hasNext())
            {
                String name = (String) it.next();
                if (facilityName != null)
                {
                    IRDRecord record = recordsName_.get(name);
                    if (record != null && record.isFieldInContext(1156)
                            && !facilityName.equals(record.getStringFieldValue(1156)))
                    {
                        removeCaches++;
                        continue;
                    }
                }
                it.remove();

                // active subscriber removed in unsubscribe() method

                recordsName_.remove(name);
                recordClonesName_.remove(name);
                recordStates.remove(name);
                chainRecordNames_.remove(name);
                nameToListenersMap_.remove(name);

                if (cleanRecordsAccumulator != null)
                    cleanRecordsAccumulator.add(name);
            }
            if (removeCaches == 0)
                rootToChainMap_.remove(recordName);
        }
        return cleanRecordsAccumulator;
    }

    /**
     * Only a newly added chain link triggers anything. Each listener of the root then gets a
     * SubscribeEvent for the chain name, posted to controlEventQueue_ rather than performed here.
     */
    protected void subscribeListenersForChainRecord(String chainName, String rootName)
    {
        synchronized (rootToChainMap_)
        {
            synchronized (nameToListenersMap_)
            {
                synchronized (listenerToNamesMap_)
                {
                    if (addChainRecordNameToMapping(chainName, rootName))
                    {
                        ListenerList rootNameListeners = nameToListenersMap_.get(rootName);
                        if (rootNameListeners != null)
                        {
                            Iterator<?> listenerIterator = rootNameListeners.iterator();
                            while (listenerIterator.hasNext())
                            {
                                IRDRecordFacilityListener listener = (IRDRecordFacilityListener) listenerIterator.next();
                                // subscribe passed listener to the chain record
                                controlEventQueue_.postEvent(new SubscribeEvent(listener, chainName));
                            }
                        }
                    }
                }
            }
        }
    }

    protected boolean addChainRecordNameToMapping(String chainName, String rootName)
    {
        // Records chainName under rootName and in chainRecordNames_, whose null values make the
        // maps work as sets. Returns false when the link already exists, so listeners are not
        // subscribed twice. The root is passed to removeFromPending even for a duplicate link.
        synchronized (rootToChainMap_)
        {
            synchronized (nameToListenersMap_)
            {
                synchronized (listenerToNamesMap_)
                {
                    Map chainRecordMap = rootToChainMap_.get(rootName);
                    if (chainRecordMap == null)
                    {
                        chainRecordMap = new HashMap();
                        rootToChainMap_.put(rootName, chainRecordMap);
                    }

                    // remove deferred cleanup
                    removeFromPending(rootName);

                    if (chainRecordMap.containsKey(chainName))
                    {
                        return false;
                    }

                    chainRecordMap.put(chainName, null);
                    chainRecordNames_.put(chainName, null);
                    return true;
                }
            }
        }
    }

    /**
     * Get an IntArrayList with a list of updating field int[] flag tags given a record context. The
     * result will be cached in updatingFields. NOTE: This will cause failures if the record
     * context changes.
     * 
     * @param context The context
     * @return The updating fields
     */
    protected IntArrayList getUpdatingFields(IRDRecordContext context)
    {
        // Resolved once from the context passed first. Later contexts are ignored until
        // onDataFeedReconnected resets the cached list.
        if (updatingFieldTags == null)
        {
            updatingFieldTags = getFieldTagsByFieldNames(updatingFieldNames, context);
        }
        return updatingFieldTags;
    }

    /**
     * Get an IntArrayList with a list of not updating field int[] flag tags given a record context.
     * The result will be cached in nonUpdatingFields. NOTE: This will cause failures if the record
     * context changes.
     * 
     * @param context The context
     * @return The not updating fields
     */
    protected IntArrayList getNonUpdatingFields(IRDRecordContext context)
    {
        // Same lazy resolution as getUpdatingFields, for the non-updating list.
        if (nonUpdatingFieldTags == null)
        {
            nonUpdatingFieldTags = getFieldTagsByFieldNames(nonUpdatingFieldNames, context);
        }
        return nonUpdatingFieldTags;
    }

    /**
     * Counts the known names first to size the list, then adds their tags and sorts them. Names
     * the context does not know, which return Integer.MIN_VALUE, are logged and skipped. A null
     * name list gives the shared empty list. For example, 'BID,XYZ,ASK' with XYZ unknown yields
     * the tags of BID and ASK in ascending order.
     */
    protected IntArrayList getFieldTagsByFieldNames(String fieldsToUse, IRDRecordContext context)
    {
        IntArrayList fieldTags = null;
        if (fieldsToUse != null)
        {
            // Parse the names of the fields.
            String[] names = UtilityFunctions.getTokensWithFullDelimeter(fieldsToUse, ",");
            int count = 0;
            for (String name : names)
            {
                if (context.getFieldTag(name) != Integer.MIN_VALUE)
                {
                    count++;
                }
            }
            fieldTags = new IntArrayList(count, true);
            for (String name : names)
            {
                // Leave only those which are used within the used
                // context.
                if (context.getFieldTag(name) == Integer.MIN_VALUE)
                {
                    GlobalSystem.getLogFacility().warning()
                            .write(getName(), "Context does not contain field '" + name + "'");
                }
                else
                {
                    fieldTags.add(context.getFieldTag(name));
                }
            }
            fieldTags.sort();
        }
        else
        {
            fieldTags = IntArrayList.EMPTY_LIST;
        }
        return fieldTags;
    }

    @Override
    protected void onDataFeedReconnected(String providerName)
    {
        // Besides the base handling, a reconnect drops the resolved field tags and the flags and
        // property caches. A null provider name clears the caches entirely, while a name clears
        // only that provider's entries. providerTypes is left as it is.
        super.onDataFeedReconnected(providerName);
        // reset the cached updating and non-updating field tags
        updatingFieldTags = null;
        nonUpdatingFieldTags = null;

        // reset the cached provider flags and properties
        if (providerFlagsCache != null)
        {
            synchronized (providerFlagsCache)
            {
                if (providerName == null)
                {
                    providerFlagsCache.clear();
                }
                else
                {
                    providerFlagsCache.remove(providerName);
                }
            }
        }

        if (providerPropertiesCache != null)
        {
            synchronized (providerPropertiesCache)
            {
                if (providerName == null)
                {
                    providerPropertiesCache.clear();
                }
                else
                {
                    providerPropertiesCache.remove(providerName);
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.zalrizo.recorddata.RDRecordFacilityProxyBase#getDiagnosticMessageImpl(boolean, java.lang.String,
     * java.lang.String)
     */
    @Override
    protected StringBuilder getDiagnosticMessageImpl(boolean forLog, String leadingIndent, String eolToken)
    {
        // Appends the connection status, adjacent facility name and process handle to the base
        // diagnostic text.
        StringBuilder diagnosticMessage = super.getDiagnosticMessageImpl(forLog, leadingIndent, eolToken);
        diagnosticMessage.append(eolToken).append("Is connected: ").append(isConnected());
        diagnosticMessage.append(eolToken).append("Adjacent facility: ").append(currentAdjacentFacilityName);
        diagnosticMessage.append(eolToken).append("Adjacent process: ").append(currentProcessHandle);
        return diagnosticMessage;
    }

    /**
     * Gets the adjacent providers.
     * 
     * @return the adjacent providers.
     */
    public RDAdjacentRecordFacilityConfigProvider[] getAdjacentRecordFacilityConfigProviders()
    {
        return adjacentProviders;
    }

    /**
     * Represents a state for a record.
     */
    static class RecordState
    {
        /**
         * Current state of the record.
         */
        private int state;

        /**
         * Topic name.
         */
        private String topicName;

        /**
         * Set by unsubscribe, and requestHandshakes skips states that carry it. Volatile because
         * it is read without the state's monitor.
         */
        private volatile boolean deprecated;

        /**
         * Creates a new RecordState.
         * 
         * @param state current state.
         * @param topicName topic name.
         */
        public RecordState(int state, String topicName)
        {
            this.state = state;
            this.topicName = topicName;
        }

        /**
         * Gets the state.
         * 
         * @return the state.
         */
        public int getState()
        {
            return state;
        }

        /**
         * Sets the state.
         * 
         * @param state the state.
         */
        public void setState(int state)
        {
            this.state = state;
        }

        /**
         * Gets the topicName.
         * 
         * @return the topicName.
         */
        public String getTopicName()
        {
            return topicName;
        }

        /**
         * Sets the topicName.
         * 
         * @param topicName the topicName.
         */
        public void setTopicName(String topicName)
        {
            this.topicName = topicName;
        }

        /**
         * Creates string representation for the class.
         * 
         * @return the string representation for the class.
         */
        @Override
        public String toString()
        {
            return "RecordState - [topicName_: " + topicName + ", state_: " + state + "]";
        }

        public boolean isDepricated()
        {
            return deprecated;
        }

        public void setDepricated(boolean deprecated)
        {
            this.deprecated = deprecated;
        }

    }

    /**
     * Listens the application administration events.
     */
    protected class AppAdminListener implements MessageListener
    {
        /**
         * Subscription on the global application admin topic, created once per proxy.
         */
        private final TopicSubscriber subscriber;

        /**
         * Creates a new AppAdminListener.
         * 
         * @throws JMSException in case of the JMS problem.
         */
        protected AppAdminListener() throws JMSException
        {
            // This subscriber uses the global default topic session, not the proxy's own session_.
            String destName = AppAdminJMSUtil.getAppAdminDestination();
            Topic topic = GlobalSystem.getDefaultTopicSession().createTopic(destName);
            subscriber = GlobalSystem.getDefaultTopicSession().createSubscriber(topic);
            subscriber.setMessageListener(this);
        }

        /**
         * Handles the application administration events.
         * 
         * @param message the message.
         */
        @Override
        public void onMessage(Message message)
        {
            try
            {
                Object payload;
                if (RDRecordFacilityProxy.this.isSessionES_)
                {
                    payload = message;
                }
                else
                {
                    payload = ((ObjectMessage) message).getObject();
                }
                // For a ready event, the facility name is the text between 'RDF.' and the first
                // '::' in the handle. For example, 'host/RDF.Quotes::7' gives 'Quotes'. Handles
                // without 'RDF.' are ignored.
                if (payload instanceof ComponentIsReadyEvent)
                {
                    String processHandle = ((ComponentIsReadyEvent) payload).getHandle();
                    int startIndex = processHandle.indexOf("RDF.");
                    if (startIndex >= 0)
                    {
                        int endIndex = processHandle.indexOf("::");
                        String facilityName = processHandle.substring(startIndex + 4,
                                endIndex);
                        boolean facilityMatch = false;
                        synchronized (recordStates)
                        {
                            synchronized (recordClonesName_)
                            {
                                synchronized (recordsName_)
                                {
                                    synchronized (RDRecordFacilityProxy.this.facilityLock)
                                    {
                                        if (connected)
                                        {
                                            // A remote call checks whether the current connection
                                            // still answers. A failure can clear connected through
                                            // handleConnectionException, which allows the
                                            // reconnect below.
                                            try
                                            {
                                                // checks that the connection is still alive
                                                facility_.getProcessHandle();
                                            }
                                            catch (RDException e)
                                            {
                                                handleConnectionException(e);
                                            }
                                        }

                                        // Only a disconnected proxy reacts. It reconnects when the
                                        // ready facility's name equals name_ or the facility name
                                        // of any configured adjacent provider.
                                        if (!connected)
                                        {
                                            // Check if this message is about the currently used record facility.
                                            facilityMatch = name_.equals(facilityName);
                                            if (!facilityMatch
                                                    && null != RDRecordFacilityProxy.this.adjacentProviders)
                                            {
                                                for (RDAdjacentRecordFacilityConfigProvider facilityConfig : RDRecordFacilityProxy.this.adjacentProviders)
                                                {
                                                    if (facilityConfig.getRecordFacilityName().equals(
                                                            facilityName))
                                                    {
                                                        facilityMatch = true;
                                                        break;
                                                    }
                                                }
                                            }

                                            if (facilityMatch)
                                            {
                                                // The connect starts at adjacentIndex, which need
                                                // not be the facility that became ready.
                                                connectAdjacent(false);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Runs outside the locks. resubscribeAll closes the old subscribers and
                        // subscribes records again only while connected.
                        if (facilityMatch)
                        {
                            updateConnectedProviders();
                            // Resubscribe if we are in the connected state.
                            resubscribeAll();
                        }
                    }
                }
                else if (payload instanceof ComponentIsUnavailableEvent
                        || payload instanceof ComponentUnregisteredEvent)
                {
                    // For unavailable or unregistered events, handles containing 'RDF.' are
                    // matched by facility name against the current adjacent facility. Other
                    // handles are matched in full against the current process handle. A match
                    // fires disconnected when connected, then reconnects starting at the next
                    // adjacent facility.
                    String processHandle = ((ComponentOperatorEvent) payload).getHandle();
                    int startIndex = processHandle.indexOf("RDF.");
                    if (startIndex >= 0)
                    {
                        int endIndex = processHandle.indexOf("::");
                        String facilityName = processHandle.substring(startIndex + 4,
                                endIndex);
                        if (currentAdjacentFacilityName.equals(facilityName))
                        {
                            if (connected)
                            {
                                fireDataFeedDisconnected(null, null, null);
                            }

                            synchronized (recordStates)
                            {
                                synchronized (recordClonesName_)
                                {
                                    synchronized (recordsName_)
                                    {
                                        synchronized (RDRecordFacilityProxy.this.facilityLock)
                                        {
                                            // connected is cleared under the locks before
                                            // connectAdjacent(true), which tries only the other
                                            // facilities. With a single configured facility the
                                            // proxy stays disconnected.
                                            connected = false;

                                            // If the current record facility is known to be disconnected then let's
                                            // try to connect to another one available in the backup configuration.
                                            connectAdjacent(true);
                                        }
                                    }
                                }
                            }

                            updateConnectedProviders();

                            resubscribeAll();
                        }
                    }
                    else
                    {
                        if (currentProcessHandle.equals(processHandle))
                        {
                            if (connected)
                            {
                                fireDataFeedDisconnected(null, null, null);
                            }

                            synchronized (recordStates)
                            {
                                synchronized (recordClonesName_)
                                {
                                    synchronized (recordsName_)
                                    {
                                        synchronized (RDRecordFacilityProxy.this.facilityLock)
                                        {
                                            // Same handling as the facility-name match above,
                                            // reached through a full process handle match.
                                            connected = false;

                                            // If the current record facility is known to be disconnected then let's
                                            // try to connect to another one available in the backup configuration.
                                            connectAdjacent(true);
                                        }
                                    }
                                }
                            }

                            updateConnectedProviders();

                            resubscribeAll();
                        }
                    }
                }
            }
            catch (JMSException e)
            {
                // JMS failures while unwrapping the message are logged. Runtime exceptions
                // propagate to the JMS provider.
                GlobalSystem.getLogFacility().error().write(getName(), e);
            }
        }
    }

    @Override
    public boolean isConnected()
    {
        return connected;
    }

    boolean isCollectingPerformanceStats()
    {
        // True exactly when statistics collection was enabled in the constructor.
        return performanceStats != null;
    }

    void resetPerformanceStats()
    {
        if (performanceStats != null)
        {
            performanceStats.reset();
        }
    }

    String getPerformanceStats()
    {
        // Returns null when stats are off, otherwise the report with zero-count records omitted.
        return performanceStats == null ? null : performanceStats.report("", true);
    }

    private void reportPerformanceStats()
    {
        // Runs on the statistics timer thread created in the constructor.
        StringBuilder sb = new StringBuilder("Proxy stats for ").append(getName()).append(":\n");
        if (performanceStats != null)
        {
            sb.append("Performance stats: ").append(performanceStats.report("", true));
        }
        GlobalSystem.getLogFacility().debug().write(getName(), sb);
    }

    /**
     * Background worker for the handshake protocol. handshake queues a record in pendingHandshakes
     * and wakes the thread, which scans the map at least every 100 ms. For due entries it makes
     * sure a subscriber on the record's topic exists and publishes one batched RDHandshakeEvent.
     * An entry leaves the map when the initial event completes the handshake, on unsubscribe or on
     * cancelAll; until then it is re-sent every handshakeRerequestDelay ms.
     */
    class FacilityHandshakeController implements IDiagnosable, Runnable
    {
        /**
         * Longest sleep between scans when no wakeup arrives.
         */
        private final int waitTimeoutMillis = 100;
        /**
         * Record name to request info. It is concurrent because handshake, cancel and completion
         * calls come from other threads than the scanning thread.
         */
        private final ConcurrentHashMap<String, HandshakeRequestInfo> pendingHandshakes =
                new ConcurrentHashMap<String, HandshakeRequestInfo>();
        private final Object wakeupLock = new Object();
        private final Thread handshakeThread;

        public FacilityHandshakeController()
        {
            // The thread is created here but started separately by start(), and it runs until
            // interrupted.
            handshakeThread = new Thread(this, RDRecordFacilityProxy.this.getName() + ".handshake controller");

            GlobalSystem.getDiagnosticsCenter().registerDiagnosable(this);
        }

        public void start()
        {
            handshakeThread.start();
        }

        public void handshake(String recordName, String topicName)
        {
            // Backup subscription is requested on every handshake, including the new handshakes
            // after a reconnect.
            tryToSubscribeBackup(recordName);
            // Replaces any earlier request for the name with a last request time of 0, so it is
            // due on the next scan. The thread is woken only when the name was not already
            // pending.
            if (pendingHandshakes.put(recordName, new HandshakeRequestInfo(topicName)) == null)
            {

                synchronized (wakeupLock)
                {
                    wakeupLock.notify();
                }
            }
        }

        public void cancelHandshakeRequest(String recordName)
        {
            pendingHandshakes.remove(recordName);
        }

        public void cancelAll()
        {
            pendingHandshakes.clear();
        }

        public void onHandshakeCompleted(String recordName, String topicName)
        {
            // Called from onMessage with the proxy locks held. It removes the entry so it is not
            // sent again, lets the proxy's onHandshakeCompleted run, then requests the state
            // record.
            pendingHandshakes.remove(recordName);
            RDRecordFacilityProxy.this.onHandshakeCompleted(recordName);
            requestStateRecord(recordName);
        }

        @Override
        public void run()
        {
            try
            {
                for (;;)
                {
                    // An entry is due when its last request is at least handshakeRerequestDelay
                    // old. With a delay of 2000 at time 10,000, entries last sent at 8,000 or
                    // earlier, new ones at 0 included, are sent and stamped 10,000, while one sent
                    // at 8,500 waits. The scan stops early if connected drops.
                    if (pendingHandshakes.size() > 0)
                    {
                        long startTime = performanceStats != null ? performanceStats.handshakeProcessingTime()
                                .makeTimeStamp() : 0;

                        long startCpuTime = performanceStats != null ? performanceStats.handshakeProcessingCpuTime()
                                .makeTimeStamp() : 0;

                        List<String> recordNames = new ArrayList<String>(pendingHandshakes.size());
                        List<String> topicNames = new ArrayList<String>(pendingHandshakes.size());

                        long now = System.currentTimeMillis();
                        long lastAcceptableRequestTime = now - handshakeRerequestDelay;

                        for (Iterator<Map.Entry<String, HandshakeRequestInfo>> it = pendingHandshakes.entrySet()
                                .iterator(); it.hasNext() && connected;)
                        {
                            Map.Entry<String, HandshakeRequestInfo> entry = it.next();
                            HandshakeRequestInfo info;
                            try
                            {
                                // catch entry failure in case if another thread clears
                                // pending handshakes
                                info = entry.getValue();
                            }
                            catch (IllegalStateException e)
                            {
                                // getValue can throw IllegalStateException when the entry was
                                // removed concurrently, and such entries are skipped.
                                continue;
                            }
                            String recordName = entry.getKey();
                            if (info != null && lastAcceptableRequestTime >= info.lastRequestTime_)
                            {
                                info.setTime(now);
                            }
                            else
                            {
                                continue;
                            }

                            String recordTopicName = info.topicName_;

                            boolean isConnectedToTopic = false;
                            // Subscribers are shared per root record. A subscriber whose topic
                            // differs from the expected full topic for the current facility is
                            // closed and a new one is created below.
                            String rootName = getRootName(recordName);
                            synchronized (rootNameToSubscriber_)
                            {
                                TopicSubscriber subscriber = rootNameToSubscriber_.get(rootName);
                                if (subscriber != null)
                                {
                                    try
                                    {
                                        String currentTopicName = subscriber.getTopic().getTopicName();
                                        String fullTopicName = getFullTopicName(currentAdjacentFacilityName,
                                                recordTopicName);
                                        if (currentTopicName.equals(fullTopicName))
                                        {
                                            isConnectedToTopic = true;
                                        }
                                        else
                                        {
                                            printDiagnosticsMessage("HandshakeController: closing subscriber "
                                                    + subscriber + " for record " + recordName + ", root " + "record "
                                                    + rootName + " (topic name is " + currentTopicName + ", " + "expected "
                                                    + fullTopicName + ")", 1);
                                            subscriber.close();
                                        }
                                    }
                                    catch (JMSException e)
                                    {
                                        GlobalSystem.getLogFacility().error()
                                                .write(getName(), e);
                                    }
                                }
                            }
                            if (diagnoseHandshake)
                            {
                                GlobalSystem
                                        .getLogFacility()
                                        .debug()
                                        .write(getName() + ": DiagnoseHandshake",
                                                "Creating topic subscriber for "
                                                        + recordName + ", root name is " + rootName
                                                        + ", topic name is " + recordTopicName + ". " + "isConnectedToTopic = " + isConnectedToTopic);
                            }

                            if (!isConnectedToTopic)
                            {
                                synchronized (rootNameToSubscriber_)
                                {
                                    // The new subscriber is created under rootNameToSubscriber_,
                                    // with this proxy passed in as the message listener.
                                    createTopicSubscriber(currentAdjacentFacilityName, recordTopicName, rootName,
                                            RDRecordFacilityProxy.this);
                                }
                            }
                            recordNames.add(recordName);
                            topicNames.add(recordTopicName);
                        }

                        // One batched request per scan covers all due names. An RDException is
                        // passed to handleConnectionException under the full lock chain.
                        if (recordNames.size() > 0)
                        {
                            try
                            {
                                requestHandshakes(recordNames, topicNames);

                                if (performanceStats != null)
                                {
                                    performanceStats.handshakesCount().processMeasurement(recordNames.size());
                                }
                            }
                            catch (RDException e)
                            {
                                GlobalSystem.getLogFacility()
                                        .error()
                                        .write(getName() 
                                            + ": Error duirng requesting handshake for '" + recordNames + "'", e);
                                synchronized (recordStates)
                                {
                                    synchronized (recordClonesName_)
                                    {
                                        synchronized (recordsName_)
                                        {
                                            synchronized (facilityLock)
                                            {
                                                handleConnectionException(e);

                                            }
                                        }
                                    }
                                }
                            }
                        }

                        if (performanceStats != null)
                        {
                            performanceStats.handshakeProcessingTime().processDiff(startTime);
                        }

                        if (performanceStats != null)
                        {
                            performanceStats.handshakeProcessingCpuTime().processDiff(startCpuTime);
                        }
                    }

                    // Waits up to 100 ms or until handshake notifies. A notify sent while a scan
                    // is running is not seen, but the next timeout picks the entry up.
                    synchronized (wakeupLock)
                    {
                        wakeupLock.wait(waitTimeoutMillis);
                    }
                }
            }
            catch (InterruptedException e)
            {
                // Interruption ends the thread, and queued handshakes are not sent after that.
                GlobalSystem.getLogFacility().error()
                        .write(getName(), "Thread " + handshakeThread.getName() + " has been interrupted");
            }
        }

        @Override
        public String getName()
        {
            return RDRecordFacilityProxy.this.getName() + ".HandshakeController";

        }

        @Override
        public String getDiagnosticMessage(boolean extended)
        {
            // Only the non-extended message has content. An extended request returns null.
            return extended ? null : (pendingHandshakes.size() + " records are waiting for handshake ("
                    + pendingHandshakes + ")");
        }

        // record stub
        private void requestHandshakes(List<String> recordNames, List<String> topicNames) throws RDException
        {
            // Keeps only names with a state that is not deprecated, and moves them to
            // HANDSHAKE_REQUESTED before publishing. onMessage needs the recordStates lock held
            // here, so an initial event that arrives right after publishing finds the new state.
            // Publishing also needs connected and a publisher. Otherwise the states still change,
            // nothing is sent, and the entries stay pending for the next scan.
            List<String> availableRecordNames = new ArrayList<String>(recordNames.size());
            List<String> availableTopicNames = new ArrayList<String>(topicNames.size());

            synchronized (recordStates)
            {
                synchronized (recordClonesName_)
                {
                    synchronized (recordsName_)
                    {
                        RecordState recordState;
                        // sanity checks
                        for (int i = 0; i < recordNames.size(); i++)
                        {
                            recordState = getRecordState(recordNames.get(i));
                            if (recordState != null && !recordState.isDepricated())
                            {
                                synchronized (recordState)
                                {
                                    recordState.setState(STATE_HANDSHAKE_REQUESTED);
                                }
                                availableRecordNames.add(recordNames.get(i));
                                availableTopicNames.add(topicNames.get(i));
                            }
                            else
                            {
                                GlobalSystem.getLogFacility()
                                        .error()
                                        .write(getName(),
                                                "Cannot handshake for unknown name '" + recordNames.get(i) + 
                                                "': state is " + (recordState == null ? "absent" : "deprecated"));                                
                            }
                        }

                        synchronized (facilityLock)
                        {
                            if (availableRecordNames.size() > 0 && connected && handshakeEventPublisher != null)
                            {
                                if (diagnosticsLevel_ >= 1 && areNamesDiagnosted(availableRecordNames))
                                {
                                    GlobalSystem
                                            .getLogFacility()
                                            .debug()
                                            .write(
                                                    getName(),
                                                    "Requested handshake response from server. recordNames: "
                                                            + availableRecordNames + ", topicNames: "
                                                            + availableTopicNames);
                                }
                                if (diagnoseHandshake)
                                {
                                    GlobalSystem
                                            .getLogFacility()
                                            .debug()
                                            .write(
                                                    getName() + ": DiagnoseHandshake",
                                                    "Requested handshake response from server. recordNames: "
                                                            + availableRecordNames + ", topicNames: "
                                                            + availableTopicNames);
                                }
                                RDHandshakeEvent event = new RDHandshakeEvent(availableRecordNames.toArray(
                                        new String[availableRecordNames.size()]), availableTopicNames
                                        .toArray(new String[availableRecordNames.size()]));

                                try
                                {
                                    // ES sessions publish the event object directly. Other
                                    // sessions wrap it in an ObjectMessage.
                                    if (isSessionES_)
                                    {
                                        handshakeEventPublisher.publish(event);
                                    }
                                    else
                                    {
                                        handshakeEventPublisher.publish(session_.createObjectMessage(event));
                                    }
                                }
                                catch (JMSException e)
                                {
                                    GlobalSystem.getLogFacility()
                                            .error()
                                            .write(getName(), e);
                                }
                            }
                        }
                    }
                }
            }
        }

        private RecordState getRecordState(String recordName)
        {
            // Brief lookup under recordStates. The caller may already hold that monitor, which is
            // simply re-entered.
            synchronized (recordStates)
            {
                return recordStates.get(recordName);
            }
        }

        private void requestStateRecord(String recordName)
        {
            // Moves the state to STATE_REQUESTED and asks the facility for the record. onMessage
            // accepts the following state event only in that state. When disconnected, the state
            // changes but nothing is requested.
            RecordState recordState = getRecordState(recordName);
            if (recordState != null)
            {
                synchronized (recordState)
                {
                    recordState.setState(STATE_STATE_REQUESTED);

                    // request initial state for the given record name
                    synchronized (facilityLock)
                    {
                        if (connected)
                        {
                            try
                            {
                                if (isNameDiagnostedMedMax(recordName))
                                {
                                    GlobalSystem
                                            .getLogFacility()
                                            .debug()
                                            .write(getName(),
                                                    "Requested state record from server. "
                                                            + "recordName: " + recordName);
                                }
                                if (diagnoseHandshake)
                                {
                                    GlobalSystem
                                            .getLogFacility()
                                            .debug()
                                            .write(getName() + ":DiagnoseHandshake",
                                                    "Requested state record from server. "
                                                            + "recordName: " + recordName);
                                }
                                facility_.requestRecord(recordName);
                            }
                            catch (RDException e)
                            {
                                GlobalSystem.getLogFacility().error()
                                        .write(getName(), 2, e);
                                handleConnectionException(e);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Listens to facility info events to reset cached provider properties.
     */
    class FacilityEventListener extends RDAbstractRecordFacilityAdminListener
    {

        @Override
        public void onDataFeedInfo(String connectorId, String infoCode, Object infoDescription)
        {
            // ResetProperty info events: a null connector clears every provider's cached
            // properties. Otherwise the description names the property to drop for that provider,
            // and a null description drops all of that provider's properties.
            if ("ResetProperty".equals(infoCode))
            {
                synchronized (providerPropertiesCache)
                {
                    if (connectorId == null)
                    {
                        providerPropertiesCache.clear();
                    }
                    else
                    {
                        String propertyNameToReset = (String) infoDescription;
                        if (propertyNameToReset == null)
                        {
                            providerPropertiesCache.remove(connectorId);
                        }
                        else
                        {
                            HashMap<String, Object> propertyCache = providerPropertiesCache
                                    .get(connectorId);
                            if (propertyCache != null)
                            {
                                propertyCache.remove(propertyNameToReset);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Encapsulates detailed performance statistics for the proxy.
     */
    static class RDFPStats
    {

        /**
         * Nanos and thread CPU records are measured with makeTimeStamp and processDiff pairs
         * around a section, and count records take processMeasurement values.
         */
        private final ExecStatsRecordNanos directSubscriptionTime;
        private final ExecStatsThreadCpuTime directSubscriptionCpuTime;
        private final ExecStatsRecordCount subscribedRecordsCount;
        private final ExecStatsRecordNanos directChildSubscriptionTime;
        private final ExecStatsThreadCpuTime directChildSubscriptionCpuTime;
        private final ExecStatsRecordNanos indirectSubscriptionTime;
        private final ExecStatsThreadCpuTime indirectSubscriptionCpuTime;
        private final ExecStatsRecordNanos indirectArraySubscriptionTime;
        private final ExecStatsThreadCpuTime indirectArraySubscriptionCpuTime;
        private final ExecStatsRecordCount indirectArraySubscriptionCount;
        private final ExecStatsRecordNanos indirectChildSubscriptionTime;
        private final ExecStatsRecordNanos handshakeProcessingTime;
        private final ExecStatsThreadCpuTime handshakeProcessingCpuTime;
        private final ExecStatsRecordCount handshakesCount;
        private final ExecStatsRecordNanos stateRecordProcessingTime;
        private final ExecStatsThreadCpuTime stateRecordProcessingCpuTime;
        private final ExecStatsRecordNanos initialRecordProcessingTime;
        private final ExecStatsThreadCpuTime initialRecordProcessingCpuTime;
        private final ExecStatsRecord<?>[] allRecords;

        public RDFPStats()
        {
            // Each field is assigned inside the array initializer, so allRecords holds all 18
            // statistics in report order, and report and reset cover every one of them.
            this.allRecords = new ExecStatsRecord<?>[] {
                    this.directSubscriptionTime = ExecStatsRecord.createNanosRecord("Direct subscription"),
                    this.directSubscriptionCpuTime = new ExecStatsThreadCpuTime("Direct subscription CPU time"),
                    this.subscribedRecordsCount = new ExecStatsRecordCount("Subscribed records count"),
                    this.directChildSubscriptionTime = ExecStatsRecord.createNanosRecord("Direct child record subscription"),
                    this.directChildSubscriptionCpuTime = new ExecStatsThreadCpuTime("Direct child record subscription CPU time"),
                    this.indirectSubscriptionTime = ExecStatsRecord.createNanosRecord("Indirect subscription"),
                    this.indirectSubscriptionCpuTime = new ExecStatsThreadCpuTime("Indirect subscription CPU time"),
                    this.indirectArraySubscriptionTime = ExecStatsRecord.createNanosRecord("Indirect array subscription"),
                    this.indirectArraySubscriptionCpuTime = new ExecStatsThreadCpuTime("Indirect array subscription CPU time"),
                    this.indirectArraySubscriptionCount = new ExecStatsRecordCount("Indirect array subscription count"),
                    this.indirectChildSubscriptionTime = ExecStatsRecord.createNanosRecord("Indirect child records subscription"),
                    this.handshakeProcessingTime = ExecStatsRecord.createNanosRecord("Publish handshake requests"),
                    this.handshakeProcessingCpuTime = new ExecStatsThreadCpuTime("Publish handshake requests CPU time"),
                    this.handshakesCount = new ExecStatsRecordCount("Handshake requests count"),
                    this.initialRecordProcessingTime = ExecStatsRecord.createNanosRecord("Request state record"),
                    this.initialRecordProcessingCpuTime = new ExecStatsThreadCpuTime("Request state record CPU time"),
                    this.stateRecordProcessingTime = ExecStatsRecord.createNanosRecord("State record processing"),
                    this.stateRecordProcessingCpuTime = new ExecStatsThreadCpuTime("State record processing CPU time") };
        }
        
        /**
         * Gets the subscription timing statistics.
         * 
         * @return the subscription timing statistics.
         */
        public ExecStatsRecordNanos directSubscriptionTime()
        {
            return this.directSubscriptionTime;
        }

        /**
         * Gets the subscription thread CPU timing statistics.
         * 
         * @return the subscription thread CPU timing statistics.
         */
        public ExecStatsThreadCpuTime directSubscriptionCpuTime()
        {
            return this.directSubscriptionCpuTime;
        }

        /**
         * Gets the statistics counting subscribed records.
         * 
         * @return the statistics counting subscribed records.
         */
        public ExecStatsRecordCount subscribedRecordsCount()
        {
            return this.subscribedRecordsCount;
        }

        /**
         * Gets the child records subscription timing statistics.
         * 
         * @return the child records subscription timing statistics.
         */
        public ExecStatsRecordNanos directChildSubscriptionTime()
        {
            return this.directChildSubscriptionTime;
        }

        /**
         * Gets the child records subscription CPU timing statistics.
         * 
         * @return the child records subscription CPU timing statistics.
         */
        public ExecStatsThreadCpuTime directChildSubscriptionCpuTime()
        {
            return this.directChildSubscriptionCpuTime;
        }

        public ExecStatsRecordNanos indirectSubscriptionTime()
        {
            return indirectSubscriptionTime;
        }

        /**
         * @return the indirectSubscriptionCpuTime
         */
        public ExecStatsThreadCpuTime indirectSubscriptionCpuTime()
        {
            return indirectSubscriptionCpuTime;
        }

        public ExecStatsRecordNanos indirectArraySubscriptionTime()
        {
            return indirectArraySubscriptionTime;
        }

        /**
         * @return the indirectArraySubscriptionCpuTime
         */
        public ExecStatsThreadCpuTime indirectArraySubscriptionCpuTime()
        {
            return indirectArraySubscriptionCpuTime;
        }

        /**
         * @return the indirectArraySubscriptionCount
         */
        public ExecStatsRecordCount indirectArraySubscriptionCount()
        {
            return indirectArraySubscriptionCount;
        }

        public ExecStatsRecordNanos indirectChildSubscriptionTime()
        {
            return indirectChildSubscriptionTime;
        }

        public ExecStatsRecordNanos handshakeProcessingTime()
        {
            return handshakeProcessingTime;
        }

        /**
         * @return the handshakeProcessingCpuTime
         */
        public ExecStatsThreadCpuTime handshakeProcessingCpuTime()
        {
            return handshakeProcessingCpuTime;
        }

        public ExecStatsRecordCount handshakesCount()
        {
            return handshakesCount;
        }

        public ExecStatsRecordNanos initialRecordProcessingTime()
        {
            return initialRecordProcessingTime;
        }

        /**
         * @return the initialRecordProcessingCpuTime
         */
        public ExecStatsThreadCpuTime initialRecordProcessingCpuTime()
        {
            return initialRecordProcessingCpuTime;
        }

        public ExecStatsRecordNanos stateRecordProcessingTime()
        {
            return stateRecordProcessingTime;
        }

        /**
         * @return the stateRecordProcessingCpuTime
         */
        public ExecStatsThreadCpuTime stateRecordProcessingCpuTime()
        {
            return stateRecordProcessingCpuTime;
        }

        /**
         * Skips records with a zero count, so a proxy with no activity reports an empty string.
         * includeMS is passed to each record's report.
         */
        public String report(String prefix, boolean includeMS)
        {
            StringBuilder sb = new StringBuilder();
            for (ExecStatsRecord<?> record : allRecords)
            {
                 // only output non-empty records
                if (record.getCount() != 0)
                    sb.append(record.reportState(prefix, includeMS));
            }
            return sb.toString();
        }
        
        public void reset()
        {
            // Resets each of the 18 records. It is reached through resetPerformanceStats.
            for (ExecStatsRecord<?> record : allRecords)
            {
                 record.reset();
            }
        }
    }

    /**
     * Holds information about a record that handshake request has been sent to RDF for.
     */
    private final static class HandshakeRequestInfo
    {

        /** Subscription request time */
        public long lastRequestTime_;

        /** Topic name for which record has been requested */
        public String topicName_;

        /**
         * Creates a new HandshakeRequestInfo.
         * 
         * @param topicName Name of topic through which record state has been requested
         */
        public HandshakeRequestInfo(String topicName)
        {
            topicName_ = topicName;
            // A time of 0 makes a new request due on the first scan, because the current time
            // minus the rerequest delay is well above 0.
            lastRequestTime_ = 0;
        }

        /**
         * Updates time when request has been sent
         * 
         * @param currentTime Current time to serve as request time
         * @return this (to allow chained method calls)
         */
        public HandshakeRequestInfo setTime(long currentTime)
        {
            // Stamped by the controller thread when the request is included in a batch.
            lastRequestTime_ = currentTime;
            return this;
        }
    }

    private static class DispatchEvent
    {
        /**
         * The record to merge, and whether the field filters are bypassed. onMessage sets
         * forceUpdate_ only for state events.
         */
        public IRDRecord record_;
        public boolean forceUpdate_;

        public DispatchEvent(IRDRecord record, boolean forceUpdate)
        {
            record_ = record;
            forceUpdate_ = forceUpdate;
        }
    }

    /**
     * Direct-protocol counterpart of the controller's subscriber check. It keeps the root's
     * subscriber when its topic equals the full topic for the current facility. Otherwise it
     * closes that subscriber and creates a new one with this proxy as listener. subscribeRecord
     * calls it before requesting state.
     */
    private void ensureTopicSubscriber(String recordName, String recordTopicName)
    {
        boolean isConnectedToTopic = false;
        String rootName = getRootName(recordName);
        synchronized (rootNameToSubscriber_)
        {
            TopicSubscriber subscriber = rootNameToSubscriber_.get(rootName);
            if (subscriber != null)
            {
                try
                {
                    String currentTopicName = subscriber.getTopic().getTopicName();
                    String fullTopicName = getFullTopicName(currentAdjacentFacilityName, recordTopicName);
                    if (currentTopicName.equals(fullTopicName))
                    {
                        isConnectedToTopic = true;
                    }
                    else
                    {
                        printDiagnosticsMessage("HandshakeController: closing subscriber "
                                + subscriber + " for record " + recordName + ", root " + "record "
                                + rootName + " (topic name is " + currentTopicName + ", " + "expected "
                                + fullTopicName + ")", 1);
                        subscriber.close();
                    }
                }
                catch (JMSException e)
                {
                    GlobalSystem.getLogFacility().error()
                            .write(getName(), e);
                }
            }
        }
        if (diagnoseHandshake)
        {
            GlobalSystem
                    .getLogFacility()
                    .debug()
                    .write(getName() + ": DiagnoseHandshake",
                            "Creating topic subscriber for "
                                    + recordName + ", root name is " + rootName
                                    + ", topic name is " + recordTopicName + ". " + "isConnectedToTopic = " + isConnectedToTopic);
        }

        if (!isConnectedToTopic)
        {
            synchronized (rootNameToSubscriber_)
            {
                createTopicSubscriber(currentAdjacentFacilityName, recordTopicName, rootName,
                        RDRecordFacilityProxy.this);
            }
        }
    }

    /**
     * Asks the backup support service to subscribe to the record, unless there is no backup
     * support or the name is an L2 record name.
     * 
     * @param recordName instrument name.
     */
    private void tryToSubscribeBackup(String recordName)
    {
        // The current adjacent facility name goes with the request, so each backup subscription is
        // tied to the facility in use when it is made.
        if (backupSupport != null &&
                !RDRecordFacilityProxyBase.isL2Name(recordName))
        {
            backupSupport.tryToSubscribe(currentAdjacentFacilityName, recordName);
        }
    }

}
