/*
 * Routes engine operations for named connections to the adapter that owns each connection. That
 * adapter is an in-process adapter for engines hosted locally, or an outward adapter, possibly
 * behind a fault-tolerance cluster, for engines reached through another proxy. Construction reads
 * the proxy configuration, builds clusters, outward adapters, the engine-manager listener, local
 * engines and inward adapters, then registers with the engine manager. The proxy becomes usable
 * only when the engine manager calls EngineManagerListener.activate, which activates local
 * adapters, recovers connections, starts schedules and wakes threads blocked in waitForActivation.
 * Subscriptions are split between direct delivery and JMS topic subscribers, and reinitialize
 * rebuilds the adapter maps in place.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.cmd.ELTCmdBenchmarkDB;
import com.zalrizo.eltrader.engine.cmd.ELTCmdConnect;
import com.zalrizo.eltrader.engine.cmd.ELTCmdConnectionState;
import com.zalrizo.eltrader.engine.cmd.ELTCmdDisconnect;
import com.zalrizo.eltrader.engine.cmd.ELTCmdGroupHandler;
import com.zalrizo.eltrader.engine.cmd.ELTCmdListConnections;
import com.zalrizo.eltrader.engine.cmd.ELTCmdMute;
import com.zalrizo.eltrader.engine.cmd.ELTCmdPing;
import com.zalrizo.eltrader.engine.cmd.ELTCmdProxyProperties;
import com.zalrizo.eltrader.engine.cmd.ELTCmdPutOnHold;
import com.zalrizo.eltrader.engine.cmd.ELTCmdResend;
import com.zalrizo.eltrader.engine.cmd.ELTCmdReset;
import com.zalrizo.eltrader.engine.cmd.ELTCmdSelfRegistrar;
import com.zalrizo.eltrader.engine.cmd.ELTCmdSeqnum;
import com.zalrizo.eltrader.engine.cmd.ELTCmdStandby;
import com.zalrizo.eltrader.engine.cmd.ELTCmdStats;
import com.zalrizo.eltrader.engine.esevent.ELTConfigChangedEvent;
import com.zalrizo.eltrader.engine.esevent.ELTConnectionInfoEvent;
import com.zalrizo.eltrader.engine.jms.ELTAsyncCallbackListenerProxy;
import com.zalrizo.eltrader.engine.mq.ELTMqSystem;
import com.zalrizo.eltrader.engine.rmi.ELTRmiOutwardEngineAdapter;
import com.zalrizo.eltrader.engine.router.ELTEngineRouter;
import com.zalrizo.eltrader.engine.schedule.ELTConnectionScheduler;
import com.zalrizo.eltrader.engine.schedule.ELTConnectionSchedulerFactory;
import com.zalrizo.eltrader.engine.stats.ELTConnectionStats;
import com.zalrizo.eltrader.engine.stats.ELTConnectionStatsRegistry;
import com.zalrizo.eltrader.engine.util.ELTAbstractConnectionVisitor;
import com.zalrizo.eltrader.engine.util.ELTStopVisitingException;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTInvalidLogonException;
import com.zalrizo.eltrader.message.ELTInvalidMessageException;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.ELTMessageFactory;
import com.zalrizo.eltrader.message.filter.ELTMessageFilterFactory;
import com.zalrizo.eltrader.message.filter.IELTMessageFilter;
import com.zalrizo.eltrader.util.ELTUtilityFunctions;
import com.zalrizo.eltrader.util.boolexpr.ELTMessageBoolExpr;
import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.jms.JMSSystem;
import com.zalrizo.jms.eventsrvc.ESConnection;
import com.zalrizo.jms.eventsrvc.ESSession;
import com.zalrizo.jms.methodinvoke.JMSObjectReference;
import com.zalrizo.recovery.IRecoveryNotificationHandler;
import com.zalrizo.recovery.RecoverySystem;
import com.zalrizo.security.SecurityException;
import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventListener;
import com.zalrizo.util.IHiddenCmdHandler;
import com.zalrizo.util.IInitializer;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.IUninitializer;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.data.DataUtils;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.mutabletypes.MutableBoolean;
import com.zalrizo.util.sockets.SocketFactoryManager;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataPathElement;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

/**
 * Singleton proxy; most methods that read or rebuild the adapter maps synchronize on this
 * instance, while activation additionally holds the ELTSystem and ELTEngineProxy class locks, so
 * the maps are never rebuilt while an activation is running.
 */
public class ELTEngineProxy implements IELTEngine {

    /**
     * Read once from the boolean system property when the class loads;
     * TRANSACTION_CHAIN_RETRIEVING_TAGS is computed from it at the same time, so assigning this
     * field later does not change that array.
     */
    public static boolean EXCLUDE_ORDER_ID_FROM_TRANSACTION_CHAIN_RETRIEVING_TAGS = Boolean.getBoolean("ExcludeOrderIDFromTransactionChainRetrievingTags");

    /**
     * Enabled by a system property named after the fully qualified class name plus ".VERBOSE"; it
     * gates the diagnostic output in subscribe, including a stack trace of the caller.
     */
    private static boolean verbose = Boolean.getBoolean(ELTEngineProxy.class.getName() + ".VERBOSE");

    /**
     * Set this value to <code>true</code> to turn on few log messages that are helpful for debugging.
     */
    private static boolean debugLogging = false;
    /**
     * Constant false, so logPrefixed always forwards its message to GlobalSystem.logForcedly.
     */
    private static final boolean debugDisabled = false;

    /**
     * Name of the boolean system property that initializeMqGateway reads to decide whether an MQ
     * gateway start-up failure uninitializes the whole process.
     */
    private static final String terminateOnMqGateErrorProperty = "terminateOnMQGateInitializationError";

    /**
     * List of tags used in retrieveOrderTransactionMessages(). <BR>
     */
    public static final int[] TRANSACTION_CHAIN_RETRIEVING_TAGS = UtilityFunctions.uniteArrays(new int[] { 11, 41 }, ELTEngineProxy.EXCLUDE_ORDER_ID_FROM_TRANSACTION_CHAIN_RETRIEVING_TAGS
            ? EmptyArrays.INT_ARRAY
            : new int[] { 37 });

    /**
     * Type under which this proxy registers and unregisters itself with the engine manager, and
     * the prefix of the uninitializer's log lines.
     */
    public static final String COMPONENT_TYPE = "ELTEngineProxy";
    /**
     * Shared retriever returned by selectRetrievalEngine for every connection when
     * retrieveMsgsInLocalProcess is enabled.
     */
    private static final IELTEngine localRetriever = new ELTEngineRetrieveMessagesLocally();

    //Local-only property of engine proxy.
    public static final String LOCAL_PROPERTY_IGNORE_HOLIDAYS_SCHEDULE = "ignoreHolidaysSchedule";

    /**
     * Created in initializeFromConfig with a back reference to this proxy; serves the connection
     * name list and the default connection properties.
     */
    protected ELTConnectionPropertyManager connectionPropertyManager_;

    /**
     * Created in initializeAdapters; its direct reference is written into the process info, so
     * buildProcessInfo cannot run until it exists.
     */
    protected EngineManagerListener engineManagerListener_;
    /**
     * True only while activate runs; while it is set, getEngineAdapter skips its active check.
     */
    protected boolean ignoreLocalProxyIsActiveFlag_;

    /**
     * Taken from ELTSystem in initializeFromConfig; construction fails with IllegalStateException
     * if it is missing.
     */
    protected IELTEngineManager engineManager_;
    /**
     * True when the global topic connection is an event-service ESConnection.
     */
    protected boolean isJMSProviderES_;
    /**
     * Name of the fault-tolerance cluster that lists this proxy, set by initializeClusters; it
     * stays null when the proxy belongs to no cluster, and deactivate() then does nothing.
     */
    protected String clusterName_;
    /**
     * Set by activate and cleared by deactivate; while false, getEngineAdapter refuses access
     * unless the ignore flag is set.
     */
    protected boolean isActive_;
    protected String name_;
    /**
     * Optional OutwardAdapter element of the proxy config; when present it replaces the middleware
     * default as the base configuration of every outward adapter.
     */
    protected XMLData outwardAdapterConfig_;

    /**
     * Adapters for engines hosted in this process, keyed by engine name; created lazily by
     * initLocalEngines and kept across reinitialize, so dispatchers of connections in use survive
     * a reload.
     */
    protected Map<String, ELTInprocessEngineAdapter> inprocessAdaptersByEngineName_;
    /**
     * Maps ELTConnectionName to engine name; rebuilt from scratch by initEngineNameMap on
     * construction and on every reinitialize.
     */
    protected Map engineNamesByConnectionName_;
    /**
     * Maps a proxy name to either a plain outward adapter or the ELTEngineProxyCluster that lists
     * that proxy; cluster entries are added first by initializeClusters, including one for this
     * proxy itself.
     */
    protected Map<String, IELTEngineAdapter> outwardAdaptersByProxyName_;
    /**
     * Keyed by the connection name string; a value may be an in-process adapter, a plain outward
     * adapter or a cluster, and getEngineAdapter resolves a cluster to its active member on each
     * call.
     */
    protected Map<String, IELTEngineAdapter> adaptersByConnectionName_;

    /**
     * Cluster name to cluster; stays null when the engine manager lists no fault-tolerance
     * clusters.
     */
    protected Map clustersByClusterName_;
    /**
     * Kinds for which an inward adapter was created; createInwardAdapter adds a kind only after
     * construction succeeds, so a failed kind is attempted again on the next pass.
     */
    protected Set<String> inwardAdaptersByKind_;

    /**
     * One ELTEngineSubscriber per listener, shared by all JMS destinations of that listener; every
     * access synchronizes on the map itself.
     */
    protected final Map<IEventListener, ELTEngineSubscriber> subscribers_ = new HashMap<>();
    /**
     * Lazily built by getAllConnectionNames and set to null by reinitialize so the next
     * subscription sees the reloaded connection list.
     */
    protected Map connectionNames_; //a Map whose keys/values are the names of connections accessible via this proxy

    /**
     * Map to hold general purpose connection schedulers.
     */
    protected Map<ELTConnectionName, ELTConnectionScheduler> connectionToSchedulerMap_;

    /**
     * ELT Subscription Manager that is used to direct messages and ELTConnectionInfoEvent to local direct subscribers.
     */
    protected ELTSubscriptionManager localDirectSubscriptions_ = new ELTSubscriptionManager();

    /**
     * Every access synchronizes on the list; sockets that stopped running are removed lazily
     * during the next update.
     */
    protected final List<ELTDirectSubscriptionSocket> remoteDirectSubscriptions_ = new ArrayList<>();

    /**
     * Supplies the per-connection senders returned by getMessageSender, which are only for
     * in-process connections.
     */
    protected final ELTMessageSendersHolder messageSendersHolder_ = new ELTMessageSendersHolder();

    /**
     * Set from retrieveMsgsInLocalProcess; it cannot be combined with retrieveMessagesFromProxy,
     * which initializeFromConfig checks before building adapters.
     */
    private boolean retrieveMessagesLocally;
    /**
     * Name of a proxy whose outward adapter handles all message retrieval;
     * initializeOutwardAdapters creates that adapter when no entry for the name exists.
     */
    private String retrieveMessagesFromProxy = null;
    /**
     * Shared by every outward adapter created by createOutwardAdapter, which lets
     * registerAsyncCallbackListener reach all of them at once.
     */
    protected ELTAsyncCallbackListenerProxy asyncCallbackListenerProxy_;

    /**
     * Static and unsynchronized; activate and deactivate read it to call the pre and post
     * callbacks, so it has to be set before those run to receive them.
     */
    private static IELTEngineProxyActivationHandler activationHandler;
    /**
     * Set once by the first initialize call; getInstance returns null before that.
     */
    private static ELTEngineProxy instance;

    /**
     * Adds remote subscription
     *
     * @param subscriberAddress address of the remote subscriber.
     * @param port port on which the remote subscriber is listening.
     */
    public void addRemoteDirectSocket(String subscriberAddress, int port) {
        // Connecting happens while holding the list lock, so updates and uninitialization wait
        // until the connect attempt finishes or fails.
        synchronized (remoteDirectSubscriptions_) {
            try {
                ELTSystem.getLogFacility().debug().write("Trying to establish direct connect to: " + subscriberAddress + ":" + port);
                // The local end is bound to the global local host with port 0, letting the system
                // pick any free port.
                Socket socket = SocketFactoryManager.createClientSocket(InetAddress.getByName(subscriberAddress), port, GlobalSystem.getLocalHost(), 0);
                ELTSystem.getLogFacility().debug().write("Direct connection established: " + socket);
                ELTDirectSubscriptionSocket directSubscriptionSocket = new ELTDirectSubscriptionSocket();
                // The socket is started before it is added, so updateDirectSubscribers only ever
                // sees sockets that have been started.
                directSubscriptionSocket.start(socket);
                remoteDirectSubscriptions_.add(directSubscriptionSocket);
            } catch (IOException ioex) {
                // A failed connect is only logged; nothing is added and the caller is not told.
                ELTSystem.getLogFacility().error().write(ioex);
            }
        }
    }

    /**
     * Updates all direct subscribers with the message specified.
     *
     * @param message The message to publish to its subscribers
     */
    void updateDirectSubscribers(ELTMessage message) {
        // Passing null statistics skips both timing measurements in the overload below.
        updateDirectSubscribers(message, null);
    }

    /**
     * Updates all direct subscribers with the message specified.
     *
     * @param message The message to publish to its subscribers
     * @param connectionStats Connection statistics instance used to collect the data
     */
    void updateDirectSubscribers(ELTMessage message, ELTConnectionStats connectionStats) {
        //Update local direct listeners.
        long updateStartStamp = (connectionStats != null ? connectionStats.getUpdateInProcessDirectSubscribersTimeRecord().makeTimeStamp() : 0);
        // A start stamp is taken only when statistics are supplied; a stamp that is not positive,
        // which is what null statistics produce, skips the measurement.
        localDirectSubscriptions_.updateSubscribers(message);
        if (updateStartStamp > 0) {
            connectionStats.getUpdateInProcessDirectSubscribersTimeRecord().processMeasurement(connectionStats.getUpdateInProcessDirectSubscribersTimeRecord().makeTimeStamp() - updateStartStamp);
        }
        //Update remote listeners.
        updateStartStamp = (connectionStats != null ? connectionStats.getUpdateOutOfProcessDirectSubscribersTimeRecord().makeTimeStamp() : 0);
        // The lock is held while every remote socket is written, so adding or removing remote
        // subscribers waits for the whole fan-out.
        synchronized (remoteDirectSubscriptions_) {
            if (debugLogging) {
                logPrefixed("Updating " + remoteDirectSubscriptions_.size() + " direct subscribers...");
            }
            for (Iterator iterator = remoteDirectSubscriptions_.iterator(); iterator.hasNext();) {
                ELTDirectSubscriptionSocket subscriptionSocket = (ELTDirectSubscriptionSocket) iterator.next();
                // Running sockets receive the message; stopped ones are removed through the
                // iterator, which is the only way this loop can drop entries without a
                // ConcurrentModificationException.
                if (subscriptionSocket.isRunning()) {
                    subscriptionSocket.sendDirectMessage(message);
                } else {
                    iterator.remove();
                }
            }
        }
        if (updateStartStamp > 0) {
            connectionStats.getUpdateOutOfProcessDirectSubscribersTimeRecord().processMeasurement(connectionStats.getUpdateOutOfProcessDirectSubscribersTimeRecord().makeTimeStamp() - updateStartStamp);
        }
    }

    /**
     * Stops and removes all remote direct subscribers.
     */
    void uninitDirectSubscribers() {
        // Each socket is stopped with false and then removed, leaving the list empty for a later
        // restart.
        synchronized (remoteDirectSubscriptions_) {
            for (Iterator iterator = remoteDirectSubscriptions_.iterator(); iterator.hasNext();) {
                ELTDirectSubscriptionSocket subscriptionSocket = (ELTDirectSubscriptionSocket) iterator.next();
                subscriptionSocket.stop(false);
                iterator.remove();
            }
        }
    }

    /**
     * Updates all direct subscribers with the ELTConnectionInfoEvent specified.
     *
     * @param event The ELTConnectionInfoEvent to publish to its subscribers
     */
    void updateDirectSubscribers(ELTConnectionInfoEvent event) {
        //Update local direct listeners.
        localDirectSubscriptions_.updateSubscribers(event);
    }

    /**
     * Used both as the flag and as the monitor for waitForActivation; only activate sets it, and
     * nothing in this class sets it back to false, so deactivation does not make waiters block
     * again.
     */
    private static final MutableBoolean activated = new MutableBoolean(false);
    /**
     * Each thread gets its own Configurator, starting empty, so values stored by setLocalConfig on
     * one thread are invisible to other threads.
     */
    private static final ThreadLocal<Configurator<String, String>> localConfigs = new ThreadLocal<Configurator<String, String>>() {
        @Override
        protected Configurator<String, String> initialValue() {
            return new Configurator<>();
        }
    };

    public static final ELTEngineProxy getInstance() {
        return instance;
    }

    public static final void setEngineProxyActivationHandler(IELTEngineProxyActivationHandler engineProxyActivationHandler) {
        activationHandler = engineProxyActivationHandler;
    }

    /**
     * Blocks until activate sets the flag; the loop re-checks the flag so a spurious wakeup cannot
     * return early.
     */
    public static final void waitForActivation() throws InterruptedException {
        synchronized (activated) {
            while (!activated.getValue()) {
                activated.wait();
            }
        }
    }

    /**
     * Waits for activation with the specified timeout. Please note that method can return when activation is not done.
     *
     * @param timeout the maximum time to wait in milliseconds.
     * @return <tt>true</tt> if the engine proxy is activated, <tt>false</tt> if the specified waiting time elapses.
     * @throws InterruptedException if any thread has interrupted the current thread. The <i>interrupted status</i> of the current
     *         thread is cleared when this exception is thrown.
     */
    public static final boolean waitForActivation(final long timeout) throws InterruptedException {
        synchronized (activated) {
            // The deadline is fixed once; a timeout of 0 or less breaks out on the first pass and
            // returns the current flag without waiting.
            final long finishT = System.currentTimeMillis() + timeout;
            do {
                if (activated.getValue()) {
                    return activated.getValue();
                }
                // The wait is recomputed from the fixed deadline, so a wakeup does not extend the
                // total: with a 1000 ms timeout and a wakeup after 300 ms, the next wait is about
                // 700 ms.
                final long restOfTimeoutMS = finishT - System.currentTimeMillis();
                if (restOfTimeoutMS <= 0) {
                    break;
                }
                activated.wait(restOfTimeoutMS);
            } while (System.currentTimeMillis() - finishT <= 0);
            return activated.getValue();
        }
    }

    public static final IELTEngineProxyActivationHandler getEngineProxyActivationHandler() {
        return activationHandler;
    }

    /**
     * Creates the singleton only on the first call, but every call of this overload registers the
     * console command handlers again and re-registers the group in the interpreter.
     */
    public static final synchronized void initialize(final XMLData engineProxyConfig) {
        if (instance == null) {
            instance = new ELTEngineProxy(engineProxyConfig);
        }

        // Each handler is added to the default group first; the group is handed to the global
        // interpreter only after all of them are added.
        ELTCmdGroupHandler defaultCmdGroupHandler = ELTCmdGroupHandler.getDefaultInstance();
        new ELTCmdSeqnum().registerInGroupHandler(defaultCmdGroupHandler);
        new ELTCmdListConnections().registerInGroupHandler(defaultCmdGroupHandler);
        new ELTCmdConnectionState().registerInGroupHandler(defaultCmdGroupHandler);
        new ELTCmdConnect().registerInGroupHandler(defaultCmdGroupHandler);
        new ELTCmdDisconnect().registerInGroupHandler(defaultCmdGroupHandler);
        new ELTCmdPing().registerInGroupHandler(defaultCmdGroupHandler);
        new ELTCmdProxyProperties().registerInGroupHandler(defaultCmdGroupHandler);
        new ELTCmdReset().registerInGroupHandler(defaultCmdGroupHandler);
        new ELTCmdPutOnHold().registerInGroupHandler(defaultCmdGroupHandler);
        new ELTCmdMute().registerInGroupHandler(defaultCmdGroupHandler);
        new ELTCmdResend().registerInGroupHandler(defaultCmdGroupHandler);
        new ELTCmdStandby().registerInGroupHandler(defaultCmdGroupHandler);
        new ELTCmdStats().registerInGroupHandler(defaultCmdGroupHandler);
        (new ConnectionPropertiesCmdHandler()).registerInGroupHandler(defaultCmdGroupHandler);
        (new EnginePropertiesCmdHandler()).registerInGroupHandler(defaultCmdGroupHandler);
        (new ValidateMessageCmdHandler()).registerInGroupHandler(defaultCmdGroupHandler);
        (new SendWireDataCmdHandler()).registerInGroupHandler(defaultCmdGroupHandler);
        (new ELTCmdBenchmarkDB()).registerInGroupHandler(defaultCmdGroupHandler);

        defaultCmdGroupHandler.registerInInterpreter(GlobalSystem.getCmdInterpreter());
    }

    /**
     * Selects the proxy section by name and, unlike the other overload, registers no console
     * commands.
     */
    public static final synchronized void initialize(final String engineProxyName, final XMLData engineProxyConfig) {
        if (instance == null) {
            instance = new ELTEngineProxy(engineProxyName, engineProxyConfig);
        }
    }

    private ELTEngineProxy(final XMLData engineProxyConfig) {
        // Searches for an EngineProxy element and falls back to the whole document when none
        // exists; the proxy name comes from its "name" attribute.
        XMLData engineProxyElement = engineProxyConfig.getDocumentPart(new XMLDataPathElement("EngineProxy"), true);
        if (engineProxyElement == null) {
            engineProxyElement = engineProxyConfig;
        }
        name_ = engineProxyElement.getAttributeStringValue("name");

        initializeFromConfig(engineProxyElement);
    }

    private ELTEngineProxy(final String engineProxyName, final XMLData engineProxyConfig) {
        // Looks for the EngineProxy element whose name matches; name_ is the given name even when
        // the lookup falls back to the whole document.
        XMLData engineProxyElement = engineProxyConfig.getDocumentPart(new XMLDataPathElement("EngineProxy", "name", engineProxyName), false);
        if (engineProxyElement == null) {
            engineProxyElement = engineProxyConfig;
        }
        name_ = engineProxyName;

        initializeFromConfig(engineProxyElement);
    }

    /**
     * The order matters: the engine manager must exist before any config lookup, the adapters and
     * listener must exist before buildProcessInfo, and the proxy is published through ELTSystem
     * only after its adapters are built.
     */
    private void initializeFromConfig(final XMLData engineProxCdfata) { // NOPMD
        engineManager_ = ELTSystem.getEngineManager();
        if (engineManager_ == null) {
            throw new IllegalStateException("EngineManager is unavailable for proxy initialization");
        }
        isJMSProviderES_ = ELTSystem.getTopicConnection() instanceof ESConnection;

        asyncCallbackListenerProxy_ = new ELTAsyncCallbackListenerProxy();
        // Small set with load factor 1.0; it is filled as inward adapters are created.
        inwardAdaptersByKind_ = new HashSet<>(6, 1.0f);
        connectionPropertyManager_ = new ELTConnectionPropertyManager(this);

        outwardAdapterConfig_ = engineProxCdfata.getDocumentPart("OutwardAdapter", false);

        // Both retrieval options come from the global configuration properties, with defaults
        // false and null.
        retrieveMessagesLocally = ELTSystem.getConfigProperties().getPropertyBooleanValue("retrieveMsgsInLocalProcess", false);
        retrieveMessagesFromProxy = ELTSystem.getConfigProperties().getPropertyStringValue("retrieveMsgsFromProxy", null);

        // Rejects the conflicting combination before any adapter is built, so
        // selectRetrievalEngine never has to choose between the two.
        if (retrieveMessagesLocally && retrieveMessagesFromProxy != null) {
            throw new IllegalStateException("Options retrieveMsgsInLocalProcess and " + "retrieveMsgsFromProxy cannot be used together");
        }

        initializeAdapters();
        ELTSystem.setEngineProxy(this);
        // Registers with process info carrying the listener's reference, which is how the engine
        // manager reaches this proxy for activation.
        engineManager_.registerComponent(GlobalSystem.getUserTicket(), COMPONENT_TYPE, name_, buildProcessInfo());

        //Register notification handler which should be called in case of recovery.
        if (null != RecoverySystem.getNotificationHandlerRegistry()) {
            // After a recovery the component is registered again with freshly built process info,
            // which includes the listener's current reference.
            RecoverySystem.getNotificationHandlerRegistry().register("ELTEngine", new IRecoveryNotificationHandler() {
                public final void onRecovery() {
                    //that would be executed in case of recovery
                    XMLData procInfo = buildProcessInfo();
                    engineManager_.registerComponent(GlobalSystem.getUserTicket(), COMPONENT_TYPE, name_, procInfo);
                    ELTSystem.getLogFacility().warning().write("Re-registration of ELTEngineProxy " + name_ + " using " + procInfo);
                }
            });
        }

        // Registers the shared uninitializer; activate registers the same singleton again.
        GlobalSystem.registerUninitializer(UnInitializer.getInstance());
    }

    private XMLData buildProcessInfo() {
        // Minimal XML document that receives one attribute per process fact; processId is -1 when
        // no process operator exists.
        XMLData procInfo = XMLData.valueOf("<?xml version=\"1.0\"?>\n" //
                + "<EngineProxyProcessInfo/>");
        procInfo.setAttributeValue("processHandle", GlobalSystem.getProcessHandle());
        procInfo.setAttributeValue("processStartTime", GlobalSystem.getInitializationStartTime());
        procInfo.setAttributeValue("processId", GlobalSystem.getProcessOperator() != null ? GlobalSystem.getProcessOperator().getNumericId() : -1); //$NON-NLS-1$
        // True when the engine manager runs inside this process.
        procInfo.setAttributeValue("engineManagerInprocess", ELTSystem.getEngineManager() instanceof ELTEngineManager);
        procInfo.setAttributeValue("proxyName", name_);
        procInfo.setAttributeValue("serverAddress", GlobalSystem.getHostName());

        try {
            // Needs engineManagerListener_ to be set; an IOException while serializing its
            // reference becomes an IllegalStateException.
            procInfo.setAttributeValue("reference", engineManagerListener_.getRef().stringValue());
        } catch (IOException e) {
            ELTSystem.getLogFacility().error().write(e);
            throw new IllegalStateException("ELTEngineProxy is unable to create process info");
        }

        return procInfo;
    }

    /**
     * Synchronized on the instance, so adapter lookups and configuration changes wait until the
     * whole reload, including its pauses, is done.
     */
    protected synchronized void reinitialize() { // NOPMD
        ELTSystem.getLogFacility().debug().write("Reinitializing engine proxy '" + name_ + "'...");

        //Reset caches that contain metadata (e.g. cfgPreprocessorProps/Classes).
        ELTEngineUtil.clearPreprocessorCache();

        //Stop and reset connection schedules.
        if (connectionToSchedulerMap_ != null) {
            // Schedulers are stopped and cleared before the maps are rebuilt; initializeSchedulers
            // creates new ones for the reloaded connections later in this method.
            for (ELTConnectionScheduler scheduler : connectionToSchedulerMap_.values()) {
                scheduler.stopSchedule();
            }
            connectionToSchedulerMap_.clear();
        }

        // A remote engine manager is reloaded here, so the lookups that follow read the new
        // configuration; an in-process one is not reloaded by this method.
        if (!(ELTSystem.getEngineManager() instanceof ELTEngineManager)) {
            //engine manager is not in-process, reinitialize it as well
            ELTSystem.getEngineManager().reinitialize();
        }
        //Reload engine name maps.
        initEngineNameMap();

        //Rebuild the connection-to-adapter map from local, inward and outward adapters.
        adaptersByConnectionName_.clear();
        // The map is cleared first so connections removed from the configuration disappear; local
        // engines are refreshed before inward adapters because their names decide which inward
        // adapters are needed, and outward adapters then map the remote connections.
        initInwardAdapters(initLocalEngines());
        initializeOutwardAdapters();

        // If the proxy is already active, in-process adapters created by this reload are activated
        // at once; adapters that are already active are left alone.
        if (isActive_) {
            if (null != inprocessAdaptersByEngineName_) {
                for (ELTInprocessEngineAdapter adapter : inprocessAdaptersByEngineName_.values()) {
                    if (!adapter.isActive()) {
                        adapter.activate();
                    }
                }
            }
        }

        try {
            // Fixed three-second pause; an interrupt is swallowed here, which also clears the
            // thread's interrupted status.
            Thread.sleep(3000);
        } catch (InterruptedException ioe) {
            //We don't care.
        }

        // Clearing the cache makes getAllConnectionNames rebuild the connection list from the
        // reloaded configuration.
        connectionNames_ = null;
        // Configuration listeners hear about the change before the new schedules are created and
        // started.
        notifyAboutConfigurationChanged();
        initializeSchedulers();
        startSchedules();

        // The MQ gateway is torn down and started again against the current proxy configuration.
        ELTMqSystem.uninitialize();
        initializeMqGateway();

        System.gc();
        System.runFinalization();

        ELTSystem.getLogFacility().debug().write("Reinitializing engine proxy '" + name_ + "' done.");
    }

    /**
     * Guarded by synchronizing on the list itself; each listener appears at most once.
     */
    private ArrayList<IEventListener> configurationListeners = new ArrayList<>();

    protected void notifyAboutConfigurationChanged() {
        IEventListener[] listeners;
        synchronized (configurationListeners) {
            // The listeners are copied under the lock and called outside it, so a listener may add
            // or remove listeners during notification; each listener gets its own new event.
            listeners = configurationListeners.toArray(new IEventListener[configurationListeners.size()]);
        }
        for (IEventListener listener : listeners) {
            listener.onEvent(new ELTConfigChangedEvent());
        }
    }

    /**
     * Null and already-registered listeners are ignored; a newly added listener is sent one event
     * immediately, outside the lock.
     */
    public void addConfigurationListener(IEventListener configurationChangedListener) {
        if (configurationChangedListener != null) {
            boolean added = false;
            synchronized (configurationListeners) {
                if (!configurationListeners.contains(configurationChangedListener)) {
                    configurationListeners.add(configurationChangedListener);
                    added = true;
                }
            }
            if (added) {
                configurationChangedListener.onEvent(new ELTConfigChangedEvent());
            }
        }
    }

    public void removeConfigurationListener(IEventListener configurationChangedListener) {
        synchronized (configurationListeners) {
            configurationListeners.remove(configurationChangedListener);
        }
    }

    protected void reloadMetadata() {
        ELTSystem.reloadMetadata();
    }

    /**
     * The "releasePendingMessagesOnConnect" attribute wins when present; otherwise the default is
     * true only for connectionMode "server", and false for "client" (the default mode) and every
     * other mode.
     */
    protected boolean doReleasePendingMessagesOnConnect(ELTConnectionName connectionName) {
        XMLData props = getConnectionPropertyManager().getConnectionProperties(UserTicket.getSystemTicket(), connectionName);
        // Unknown connections have no properties and are rejected with IllegalArgumentException.
        if (props == null) {
            throw new IllegalArgumentException("Cannot obtain properties for connection " + connectionName + "'");
        }

        final String connectionMode = props.getAttributeStringValue("connectionMode", "client");
        return props.getAttributeBooleanValue("releasePendingMessagesOnConnect", !connectionMode.equals("client") ? connectionMode.equals("server")
                ? true
                : false : false);
    }

    /**
     * Every AssociatedConnection of every engine must appear in the connection list, or
     * construction fails; if two engines list the same connection, the engine processed last wins.
     */
    private final void initEngineNameMap() {
        //Build the engineNameMap
        ELTConnectionName[] connectionNames = engineManager_.getConnectionNameList(UserTicket.getSystemTicket());
        // Sized to the number of connections with load factor 1.0.
        engineNamesByConnectionName_ = new HashMap<>(connectionNames.length, 1.0f);

        String engineNameList[] = engineManager_.getEngineNameList(UserTicket.getSystemTicket());
        for (String engineName : engineNameList) {
            XMLData engineConfig = engineManager_.getEngineProperties(UserTicket.getSystemTicket(), engineName);
            for (ISizedIterator associationIter = engineConfig.getDocumentPartsByTagName("AssociatedConnection"); associationIter.hasNext();) {
                String connectionName = ((XMLData) associationIter.next()).getAttributeStringValue("name");
                if (null == engineManager_.getConnectionProperties(UserTicket.getSystemTicket(), new ELTConnectionName(connectionName))) {
                    String errorMsg = "EngineProxy '" + name_ + "' encountered a config error in " + "the " + "AssociatedConnectionList"
                            + " of " + "Engine" + " '"
                            + engineName + "' because it's " + "AssociatedConnection" + " '"
                            + connectionName
                            + "' is not listed in the " + "ConnectionList";

                    throw new IllegalStateException(errorMsg);
                }
                engineNamesByConnectionName_.put(new ELTConnectionName(connectionName), engineName);
            }
        }
    }

    /**
     * Returns the local engine names: an empty array when the proxy has no LocalEngineList, and
     * null when the list exists but has no Engine entries. New engines get an adapter; engines
     * already known get their changed connections reloaded.
     */
    private final String[] initLocalEngines() { // NOPMD
        try {
            String[] localEngineNameList;

            XMLData listOfEngines = getProxyConfig().getDocumentPart("LocalEngineList", false);
            if (null == listOfEngines) {
                //if there are no "LocalEngineList" tag
                //then local proxy should not be bound to any engine
                localEngineNameList = EmptyArrays.STRING_ARRAY;
                return localEngineNameList;
            }

            ISizedIterator engineIter = listOfEngines.getDocumentPartsByTagName("Engine");
            //return null if there are no local engines to process
            if (null == engineIter || 0 == engineIter.size()) {
                return null;
            }
            // Created once and reused by later reloads, which is how existing adapters are found
            // again.
            if (null == inprocessAdaptersByEngineName_) {
                inprocessAdaptersByEngineName_ = new HashMap<>(engineIter.size(), 1.0f);
            }

            localEngineNameList = new String[engineIter.size()];

            // The array is sized from the iterator, and the index advances together with it.
            for (int i = 0; engineIter.hasNext(); i++) {
                XMLData mamaEngineConfig;
                localEngineNameList[i] = ((XMLData) engineIter.next()).getAttributeStringValue("name");
                mamaEngineConfig = engineManager_.getEngineProperties(UserTicket.getSystemTicket(), localEngineNameList[i]);

                ELTInprocessEngineAdapter engineAdapter = inprocessAdaptersByEngineName_.get(localEngineNameList[i]);
                // A new engine must have an entry in the engine network's EngineList, otherwise
                // its adapter cannot be created and initialization fails.
                if (null == engineAdapter) {
                    if (null == mamaEngineConfig) {
                        String errorMsg = new StringBuilder().append("EngineProxy").append(" '").append(name_).append("' has a configuration error in it's ").append(
                                "LocalEngineList").append(" because local ").append("Engine").append(" '")
                                .append(localEngineNameList[i]).append("' does not have a corresponding entry in "
                                        + "the ").append("EngineList").append(" section of the engine " + "network configuration.").toString();
                        throw new IllegalStateException(errorMsg);
                    }
                    engineAdapter = createInprocessAdapter(mamaEngineConfig);
                    inprocessAdaptersByEngineName_.put(localEngineNameList[i], engineAdapter);
                    // The connections of a newly created adapter are mapped to it in
                    // adaptersByConnectionName_.
                    mapConnectionsToAdapter(mamaEngineConfig, engineAdapter);
                } else {
                    // If this is an existing engine, check if we need to reload connection properties
                    // and reload the message log facility

                    mapConnectionsToAdapter(mamaEngineConfig, engineAdapter);

                    // Runs before the connections are reloaded; the engine's shared message log is
                    // released only if none of its connections is in use.
                    releaseEngineMessageLogFacility(localEngineNameList[i], mamaEngineConfig, engineAdapter);

                    ArrayList<ELTConnectionName> updatedConnectionNames = new ArrayList<>();

                    // Iterate this engine's connections and recreate the dispatchers of the ones not in use
                    for (ISizedIterator connectIter = mamaEngineConfig.getDocumentPartsByTagName("AssociatedConnection"); connectIter.hasNext();) {
                        // Reset for each connection; it becomes true only when the old
                        // dispatcher's message log is an ELTMessageLogSubstitute.
                        boolean retainSequenceNumbers = false;
                        XMLData connectionConfig;
                        connectionConfig = (XMLData) connectIter.next();
                        String connName = connectionConfig.getAttributeStringValue("name");
                        ELTConnectionName connectName = new ELTConnectionName(connName);
                        updatedConnectionNames.add(connectName);
                        boolean connectActive;
                        // Connections unknown to the adapter are logged and skipped without any
                        // change.
                        try {
                            ELTConnectionState state = engineAdapter.getConnectionState(UserTicket.getSystemTicket(), connectName);
                            connectActive = isConnectionInUse(state);
                        } catch (ELTConnectionUnknownException ce) {
                            ELTSystem.getLogFacility().warning().write("Unable to change properties for unknown connection '" + connName + "'.");
                            continue;
                        }

                        //If the connection is still in use, refuse to modify it
                        if (connectActive) {
                            // A connection in use keeps its dispatcher and old properties; only
                            // idle connections are rebuilt.
                            ELTSystem.getLogFacility().warning().write(2, "Connection '" + connName + "' is in use and it's properties won't be changed.");
                            continue;
                        } else {
                            // Check to see if this connection has sequence number dependencies
                            IELTDispatcher cdisp;
                            // The old dispatcher is fetched before removal so its sequence numbers
                            // and state can be carried over; if it is unavailable, nothing is
                            // carried.
                            try {
                                cdisp = engineAdapter.getDispatcher(UserTicket.getSystemTicket(), connectName);
                            } catch (ELTConnectionUnavailableException e) {
                                ELTSystem.getLogFacility().error().write(e);
                                cdisp = null;
                            }
                            // Sequence numbers are copied to the new dispatcher only when the old
                            // one logged through an ELTMessageLogSubstitute.
                            if (cdisp instanceof ELTDispatcherBase) {
                                ELTDispatcherBase dispatcher = (ELTDispatcherBase) cdisp;
                                if (dispatcher.getMessageLogFacility() instanceof ELTMessageLogSubstitute) {
                                    retainSequenceNumbers = true;
                                }
                            }

                            // Remove the dispatcher
                            engineAdapter.getPeer().removeDispatcher(connectName);
                            // The connection's message log is released after the dispatcher is
                            // removed, so the lookup that follows does not reuse the old log
                            // facility.
                            ELTLogFacilityUtil.releaseMessageLogFacility(connectName);
                            try {
                                // The dispatcher is looked up again after removal, and the old
                                // one's numbers and state are copied onto whatever the adapter now
                                // returns.
                                IELTDispatcher dispatcher = engineAdapter.getDispatcher(UserTicket.getSystemTicket(), connectName);
                                if (null != cdisp) {
                                    if (retainSequenceNumbers) {
                                        dispatcher.setIncomingSeqNumber(cdisp.getIncomingSeqNumber());
                                        dispatcher.setOutgoingSeqNumber(cdisp.getOutgoingSeqNumber());
                                    }

                                    // carry the old state over, without the transitional states
                                    ELTConnectionState oldState = ELTConnectionState.class.cast(cdisp.getState().clone());
                                    // Only stable state bits are copied: the in-progress logon and
                                    // logout bits and the starting and stopping bits are cleared
                                    // first, so the new dispatcher does not start in a
                                    // transitional state.
                                    oldState.leaveState(ELTEngineDefs.CONNECTION_STATE_LOGON_IN_PROGRESS);
                                    oldState.leaveState(ELTEngineDefs.CONNECTION_STATE_LOGOUT_IN_PROGRESS);
                                    oldState.leaveState(ELTEngineDefs.CONNECTION_STATE_STARTING);
                                    oldState.leaveState(ELTEngineDefs.CONNECTION_STATE_STOPPING);

                                    dispatcher.getState().setIntValue(oldState.getIntValue());
                                    // A client dispatcher replacing one that was in maintenance
                                    // mode is asked to reconnect if necessary.
                                    if (cdisp.isMaintenanceMode() && dispatcher instanceof ELTClientDispatcher) {
                                        ELTClientDispatcher cDispat = (ELTClientDispatcher) dispatcher;
                                        cDispat.forceReconnectIfNecessary();
                                    }
                                }
                            } catch (ELTConnectionUnavailableException e) {
                                ELTSystem.getLogFacility().error().write(e);
                            }
                            continue;
                        }

                    } // end connection list

                    // Since not all connections in adapter may be included in new engine config, need to exclude
                    // those.
                    ELTConnectionName activeConnectionNames[] = engineAdapter.getConnectionNameList(GlobalSystem.getUserTicket());
                    // Dispatchers are removed only when the adapter holds more connections than
                    // the new config lists: with A, B and C held and A, B listed, C's dispatcher
                    // is removed and its log released.
                    if (activeConnectionNames.length > updatedConnectionNames.size()) {

                        ELTConnectionName[] excludeList = (ELTConnectionName[]) UtilityFunctions.excludeFromArray(activeConnectionNames, updatedConnectionNames.toArray());
                        // Remove these dispatchers from the engine adapter
                        for (int x = 0; x < excludeList.length; x++) {
                            engineAdapter.getPeer().removeDispatcher(excludeList[x]);
                            ELTLogFacilityUtil.releaseMessageLogFacility(excludeList[x]);
                        }
                    }
                }
            }

            // The global message id generator is initialized whenever at least one local engine
            // exists, on construction and on every reload.
            if (localEngineNameList != null && localEngineNameList.length > 0) {
                ELTEngineUtil.initializeGlobalMessageIdGenerator(ELTSystem.getEngineManager().getGlobalMessageIdGeneratorConfigData());
            }

            // Any Throwable, checked or not, is rethrown unchanged through sneakyThrow, so callers
            // can receive checked exceptions this method does not declare.
            return localEngineNameList;
        } catch (Throwable thrown) {
            // rethrow checked exceptions unchanged
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Each associated connection name is put into adaptersByConnectionName_, replacing any earlier
     * adapter for the same name.
     */
    private final void mapConnectionsToAdapter(XMLData mamaEngineConfig, IELTEngineAdapter engineAdapter) {
        for (ISizedIterator connectIter = mamaEngineConfig.getDocumentPartsByTagName("AssociatedConnection"); connectIter.hasNext();) {
            String connName = ((XMLData) connectIter.next()).getAttributeStringValue("name");
            adaptersByConnectionName_.put(connName, engineAdapter);
        }
    }

    /**
     * Besides a zero state value, the stopped, maintenance and server-unavailable states also
     * count as not in use; all other states keep the connection's dispatcher untouched.
     */
    protected static boolean isConnectionInUse(ELTConnectionState state) {
        // the connection is "in use" with the dispatcher if it is not uninitialized, or stopped, or on maintenance mode
        return state.getIntValue() != 0 && !state.isStateActive(ELTEngineDefs.CONNECTION_STATE_STOPPED)
                && !state.isStateActive(ELTEngineDefs.CONNECTION_STATE_SERVER_UNAVAILABLE) && !state.isStateActive(ELTEngineDefs.CONNECTION_STATE_MAINTENANCE);
    }

    /**
     * The scan stops at the first connection in use; unknown connections are logged and treated as
     * not in use.
     */
    protected static void releaseEngineMessageLogFacility(String localEngineName, XMLData mamaEngineConfig, ELTInprocessEngineAdapter engineAdapter) {
        boolean anyConnectionInUse = false;

        // Check to see if any of the associated connections is in use.
        // This prevents the message log facility from being reloaded
        // if a running dispatcher is holding on to it.
        ISizedIterator it = mamaEngineConfig.getDocumentPartsByTagName("AssociatedConnection");
        while (it.hasNext()) {

            String connName = ((XMLData) it.next()).getAttributeStringValue("name");

            try {
                ELTConnectionState state = engineAdapter.getConnectionState(UserTicket.getSystemTicket(), new ELTConnectionName(connName));

                if (isConnectionInUse(state)) {
                    anyConnectionInUse = true;
                    break;
                }
            } catch (ELTConnectionUnknownException ce) {
                ELTSystem.getLogFacility().warning().write("Unable to get state of unknown connection '" + connName + "'.");
                continue;
            }
        }

        // To release the mesaage log, no connection can be in use.
        if (!anyConnectionInUse) {
            ELTSystem.getLogFacility().info().write("Shared message log facility for the engine '" + localEngineName + "' will be reloaded.");

            ELTLogFacilityUtil.releaseEngineMessageLogFacility(localEngineName);
        }
    }

    /**
     * Creates at most one inward adapter per kind. The kinds come from the proxy's own
     * InwardAdapterList and from other proxies' RemoteEngineLists that reach this proxy: either
     * the entry names this proxy, or it names no proxy but names one of the local engines.
     */
    protected final void initInwardAdapters(final String localEngineNameList[]) {
        XMLData localProxyConfig = engineManager_.getEngineProxyProperties(UserTicket.getSystemTicket(), name_);
        XMLData inwardAdapterList = localProxyConfig.getDocumentPart("InwardAdapterList", false);
        if (inwardAdapterList != null) {
            ISizedIterator iaIter = inwardAdapterList.getDocumentPartsByTagName("InwardAdapter");
            while (null != iaIter && iaIter.hasNext()) {
                XMLData inwardAdapterConfig = (XMLData) iaIter.next();

                // A missing kind falls back to the global default object middleware.
                String adapterKind = inwardAdapterConfig.getAttributeStringValue("kind", GlobalSystem.getDefaultObjectMiddleware());
                if (inwardAdaptersByKind_.contains(adapterKind)) {
                    continue;
                }
                createInwardAdapter(adapterKind, inwardAdapterConfig);
            }
        }

        String[] remoteProxyNameList = engineManager_.getEngineProxyNameList(UserTicket.getSystemTicket());
        for (String rProxy : remoteProxyNameList) {
            XMLData rConfig = engineManager_.getEngineProxyProperties(UserTicket.getSystemTicket(), rProxy);
            // Entries are skipped when they come from the same document as the local config, or
            // when they carry this proxy's name.
            if (rConfig.getDocumentRoot() == localProxyConfig.getDocumentRoot() || name_.equals(rProxy)) {
                continue; // Skip myself
            }

            XMLData remoteEngineList = rConfig.getDocumentPart("RemoteEngineList", false);
            if (null != remoteEngineList) {
                ISizedIterator reIter = remoteEngineList.getDocumentPartsByTagName("Engine");
                while (reIter.hasNext()) {
                    XMLData engine = (XMLData) reIter.next();
                    String adapterKind = engine.getAttributeStringValue("kind", GlobalSystem.getDefaultObjectMiddleware());
                    if (inwardAdaptersByKind_.contains(adapterKind)) {
                        continue;
                    }

                    String proxyName = engine.getAttributeStringValue("proxyName", null);
                    // Without a proxyName, the engine name is matched against the local engines; a
                    // match creates the adapter for that kind once and stops the search.
                    if (null == proxyName && null != localEngineNameList && 0 < localEngineNameList.length) {
                        String engineName = engine.getAttributeStringValue("name");
                        for (int i = localEngineNameList.length - 1; i >= 0; i--) {
                            if (engineName.equals(localEngineNameList[i])) {
                                createInwardAdapterFromConfig(adapterKind);
                                break;
                            }
                        }
                    } else if (name_.equals(proxyName)) {
                        createInwardAdapterFromConfig(adapterKind);
                    }
                }
            }
        }
    }

    /**
     * Order matters: clusters seed outwardAdaptersByProxyName_ with their member names before
     * outward adapters are built, and the listener must exist before local engines and inward
     * adapters are set up.
     */
    private final synchronized void initializeAdapters() {
        initEngineNameMap();
        initializeClusters();

        //Enumerate all the outward adapters & cluster them if necessary
        initializeOutwardAdapters();

        try {
            // A JMS failure here aborts construction with IllegalStateException.
            engineManagerListener_ = new EngineManagerListener(ELTSystem.getTopicConnection());
        } catch (JMSException e) {
            ELTSystem.getLogFacility().error().write(e);
            throw new IllegalStateException("Unable to initialize the EngineManager listener.");
        }

        initInwardAdapters(initLocalEngines());
    }

    /**
     * Without in-process adapters the map is set to null and startSchedules does nothing;
     * otherwise each connection for which the factory returns a scheduler gets it attached to its
     * dispatcher.
     */
    private void initializeSchedulers() {
        if (inprocessAdaptersByEngineName_ == null || inprocessAdaptersByEngineName_.isEmpty()) {
            connectionToSchedulerMap_ = null;
            return;
        }

        //Create general purpose schedules.
        if (connectionToSchedulerMap_ == null) {
            connectionToSchedulerMap_ = new HashMap<>();
        }
        for (ELTInprocessEngineAdapter inprocAdapter : inprocessAdaptersByEngineName_.values()) {
            for (ELTConnectionName connectionName : inprocAdapter.getConnectionNameList(GlobalSystem.getUserTicket())) {
                final ELTConnectionScheduler connectionScheduler = ELTConnectionSchedulerFactory.createConnectionScheduler(connectionName);
                if (connectionScheduler != null) {
                    connectionToSchedulerMap_.put(connectionName, connectionScheduler);
                    IELTDispatcher dispatcher;
                    try {
                        dispatcher = inprocAdapter.getDispatcher(GlobalSystem.getUserTicket(), connectionName);
                        // A dispatcher that is unavailable is logged, and its scheduler stays in
                        // the map without being attached.
                        dispatcher.setScheduler(connectionScheduler);
                    } catch (ELTConnectionUnavailableException e) {
                        ELTSystem.getLogFacility().error().write(e);
                    }
                }
            }
        }

    }

    /**
     * A schedule starts only for a connection that has an in-process dispatcher whose state is
     * known and is neither standby nor maintenance; the rest are logged at debug level.
     */
    private void startSchedules() {
        if (connectionToSchedulerMap_ == null) {
            return;
        }
        for (Map.Entry<ELTConnectionName, ELTConnectionScheduler> connectionSchedulerPair : connectionToSchedulerMap_.entrySet()) {
            ELTConnectionName connectionName = connectionSchedulerPair.getKey();
            //Check connection state and start schedule only if connection is ready
            IELTDispatcher dispatcher = getDispatcher(connectionName);
            if (dispatcher == null) {
                continue;
            }
            ELTConnectionState state = dispatcher.getState();
            if (state != null && !state.isStandby() && !state.isMaintenance()) {
                connectionSchedulerPair.getValue().startSchedule();
            } else {
                ELTSystem.getLogFacility().debug().write(new Object[] { "Schedule for connection ", connectionName, " is not started. Connection state: ", state });
            }
        }
    }

    public final String getComponentType() {
        // Reports "Engine" as the type, while registration with the engine manager uses
        // COMPONENT_TYPE.
        return "Engine";
    }

    @Override
    public final String getComponentName() {
        return name_;
    }

    public final void setComponentProperties(final UserTicket ticket, final XMLData properties) {
        // Merges the given properties into the engine manager's property data for that ticket.
        engineManager_.getProperties(ticket).changeData(properties);
    }

    /**
     * Lists local engine names first, then remote ones, from the possibly replicated proxy config:
     * 2 local and 1 remote engine give an array of length 3 ordered [local1, local2, remote1].
     */
    final String[] getEngineNameList() {
        int totalLength = 0;
        ISizedIterator localEngineIter = null;
        ISizedIterator remoteEngineIter = null;

        final XMLData localProxyConfig = getProxyConfig();
        final XMLData localEnginelList = localProxyConfig.getDocumentPart("LocalEngineList", false);
        if (null != localEnginelList) {
            localEngineIter = localEnginelList.getDocumentPartsByTagName("Engine");
            totalLength += localEngineIter.size();
        }

        final XMLData remoteEngineList = localProxyConfig.getDocumentPart("RemoteEngineList", false);
        if (null != remoteEngineList) {
            remoteEngineIter = remoteEngineList.getDocumentPartsByTagName("Engine");
            totalLength += remoteEngineIter.size();
        }

        int i = 0;
        final String[] engineNameList = new String[totalLength];
        if (null != localEngineIter) {
            while (localEngineIter.hasNext()) {
                final XMLData engineConfig = (XMLData) localEngineIter.next();
                engineNameList[i++] = engineConfig.getAttributeStringValue("name");
            }
        }
        if (null != remoteEngineIter) {
            while (remoteEngineIter.hasNext()) {
                final XMLData engineConfig = (XMLData) remoteEngineIter.next();
                engineNameList[i++] = engineConfig.getAttributeStringValue("name");
            }
        }

        return engineNameList;
    }

    /*-------------------PROPERTY REQUEST METHODS------------------------*/
    public final ELTConnectionName[] getConnectionNameList(UserTicket ticket) {
        return connectionPropertyManager_.getConnectionNameList(ticket);
    }

    /**
     * Return the default properties for the specified <code>connectionMode</code>
     *
     * @param connectionMode the connection mode
     * @return connection properties as an XMLData instance
     */
    @Override
    public final XMLData getDefaultConnectionProperties(final UserTicket ticket, final String connectionMode) {
        return getConnectionPropertyManager().getDefaultConnectionProperties(ticket, connectionMode);
    }

    @Override
    public final XMLData getConnectionProperties(UserTicket ticket, ELTConnectionName connectionName) {
        try {
            // Unknown connections yield null instead of an exception; an inactive proxy still
            // throws IllegalStateException from getEngineAdapter.
            return getEngineAdapter(connectionName).getConnectionProperties(ticket, connectionName);
        } catch (ELTConnectionUnknownException e) {
            return null;
        }
    }

    @Override
    public final XMLData[] getMultipleConnectionProperties(UserTicket ticket, ELTConnectionName[] connectionNames) {
        // Always returns null.
        return null;
    }

    @Override
    public final void setConnectionProperties(UserTicket ticket, ELTConnectionName connectionName, XMLData properties) {
        try {
            // A property change for an unknown connection is dropped silently.
            getEngineAdapter(connectionName).setConnectionProperties(ticket, connectionName, properties);
        } catch (ELTConnectionUnknownException e) {
        }//just ignore the mistake
    }

    @Override
    public final void connect(UserTicket ticket, ELTConnectionName connectionName) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, ELTInvalidLogonException, SecurityException {
        getEngineAdapter(connectionName).connect(ticket, connectionName);
    }

    @Override
    public final void connect(UserTicket ticket, ELTConnectionName connectionName, Object logonMessage) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, ELTInvalidLogonException, SecurityException {
        ELTMessage logon = null;
        // A bare ELTFieldGroup is wrapped into a logon message of the connection's
        // protocolVersion, or the protocol default; any other object is passed on unchanged.
        if (logonMessage instanceof ELTFieldGroup) {
            // Properties are read with the global ticket, not the caller's.
            XMLData connProps = getConnectionProperties(GlobalSystem.getUserTicket(), connectionName);
            String protocolVersion = connProps.getAttributeStringValue("protocolVersion", ELTSystem.protocol().getDefaultVersion());
            logon = ELTMessageFactory.createMessageWithoutFieldGroup(ELT.MSGTYPE_LOGON, protocolVersion);
            logon.giveFields((ELTFieldGroup) logonMessage, false);
        }
        getEngineAdapter(connectionName).connect(ticket, connectionName, logon != null ? logon : logonMessage);
    }

    @Override
    public final void disconnect(UserTicket ticket, ELTConnectionName connectionName, String reason) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
        getEngineAdapter(connectionName).disconnect(ticket, connectionName, reason);
    }

    @Override
    public final void forceDisconnect(UserTicket ticket, ELTConnectionName connectionName) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
        getEngineAdapter(connectionName).forceDisconnect(ticket, connectionName);
    }

    @Override
    public final void resetConnection(UserTicket ticket, ELTConnectionName connectionName) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, ELTNotConnectedException, SecurityException {
        getEngineAdapter(connectionName).resetConnection(ticket, connectionName);
    }

    @Override
    public final boolean pingConnection(UserTicket ticket, ELTConnectionName connectionName, final int timeOut) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
        return getEngineAdapter(connectionName).pingConnection(ticket, connectionName, timeOut);
    }

    @Override
    public ELTConnectionState getConnectionState(UserTicket ticket, ELTConnectionName connectionName) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
        ELTConnectionState state = null;
        try {
            // An IllegalStateException, such as the one from an inactive proxy, is logged and
            // turned into a null result.
            state = getEngineAdapter(connectionName).getConnectionState(ticket, connectionName);
        } catch (IllegalStateException e) {
            ELTSystem.getLogFacility().error().write("getConnectionState() failed for connection " + connectionName + ": " + e.getMessage());
        }
        return state;
    }

    @Override
    public final boolean isConnected(UserTicket ticket, ELTConnectionName connectionName) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
        // A null connection name is rejected with ELTConnectionUnknownException carrying an empty
        // message.
        if (null != connectionName) {
            return getEngineAdapter(connectionName).isConnected(ticket, connectionName);
        }
        throw new ELTConnectionUnknownException("");
    }

    @Override
    public final int sendAdminMessage(UserTicket ticket, ELTConnectionName connectionName, Object adminMessage) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, ELTNotConnectedException,
            ELTInvalidMessageException, PersistentStorageException {
        return getEngineAdapter(connectionName).sendAdminMessage(ticket, connectionName, adminMessage);
    }

    @Override
    public final int resendMessages(UserTicket ticket, ELTConnectionName connectionName, Date startTime, Date endTime, ELTMessageBoolExpr queryExpr) throws ELTConnectionUnknownException, ELTConnectionUnavailableException,
            ELTNotConnectedException, SecurityException, PersistentStorageException {
        return getEngineAdapter(connectionName).resendMessages(ticket, connectionName, startTime, endTime, queryExpr);
    }

    @Override
    public final ELTMessage[] retrieveMessages(UserTicket ticket, ELTConnectionName connectionName, Date startTime, Date endTime, ELTMessageBoolExpr queryExpr, boolean forApplication)
            throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException {
        // Every retrieval overload goes through selectRetrievalEngine, so the local retriever, the
        // configured retrieval proxy or the owning adapter answers, depending on configuration.
        return selectRetrievalEngine(connectionName).retrieveMessages(ticket, connectionName, startTime, endTime, queryExpr, forApplication);
    }

    @Override
    public final ELTMessage[] retrieveMessages(UserTicket ticket, ELTConnectionName connectionName, int direction, Date startTime, Date endTime, ELTMessageBoolExpr queryExpr, boolean forApplication)
            throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException {
        return selectRetrievalEngine(connectionName).retrieveMessages(ticket, connectionName, direction, startTime, endTime, queryExpr, forApplication);
    }

    @Override
    public final ELTMessage[] retrieveMessages(UserTicket ticket, ELTConnectionName connectionName, int direction, int startId, int endId, ELTMessageBoolExpr queryExpr, boolean forApplication)
            throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException {
        return selectRetrievalEngine(connectionName).retrieveMessages(ticket, connectionName, direction, startId, endId, queryExpr, forApplication);
    }

    @Override
    public final ELTMessage[] retrieveMessages(UserTicket ticket, ELTConnectionName connectionName, int direction, int startId, int endId, String dbQuery, ELTMessageBoolExpr queryExpr, boolean forApplication)
            throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException {
        return selectRetrievalEngine(connectionName).retrieveMessages(ticket, connectionName, direction, startId, endId, dbQuery, queryExpr, forApplication);
    }

    @Override
    public final ELTMessage[] retrieveMessages(UserTicket ticket, ELTConnectionName connectionName, int direction, int[] startIds, ELTMessageBoolExpr queryExpr, boolean forApplication)
            throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException {
        return selectRetrievalEngine(connectionName).retrieveMessages(ticket, connectionName, direction, startIds, queryExpr, forApplication);
    }

    @Override
    public final ELTMessage[] retrieveMessages(UserTicket ticket, ELTConnectionName connectionName, int direction, ELTMessageBoolExpr queryExpr, ELTMessageBoolExpr cacheExpr, boolean forApplication)
            throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException {
        return selectRetrievalEngine(connectionName).retrieveMessages(ticket, connectionName, direction, queryExpr, cacheExpr, forApplication);
    }

    @Override
    public final ELTMessage[] retrieveMessageChain(final UserTicket ticket, final ELTConnectionName connectionName, final int[] chainTags, final String[] exactIdentifiers, final String dbQuery,
            final boolean forApplication) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException {
        return selectRetrievalEngine(connectionName).retrieveMessageChain(ticket, connectionName, chainTags, exactIdentifiers, dbQuery, forApplication);
    }

    @Override
    public final ELTMessage[] retrieveMessagesForResend(UserTicket ticket, ELTConnectionName connectionName, int minMessageId, int maxMessageId, ELTMessageBoolExpr queryExpr)
            throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException {
        return selectRetrievalEngine(connectionName).retrieveMessagesForResend(ticket, connectionName, minMessageId, maxMessageId, queryExpr);
    }

    @Override
    public final Object[][] retrieveMessageLogData(UserTicket ticket, ELTConnectionName connectionName, int direction, String columnList, String queryExpr, String sortExpr)
            throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException {
        return selectRetrievalEngine(connectionName).retrieveMessageLogData(ticket, connectionName, direction, columnList, queryExpr, sortExpr);
    }

    public final ELTMessage[] retrieveOrderTransactionMessages(UserTicket ticket, ELTConnectionName connectionName, int direction, ELTMessageBoolExpr exprRoot, boolean forApplication)
            throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException {
        return retrieveOrderTransactionMessages(ticket, connectionName, direction, exprRoot, null, forApplication);
    }

    public final ELTMessage[] retrieveOrderTransactionMessages(UserTicket ticket, ELTConnectionName connectionName, int direction, ELTMessageBoolExpr exprRoot, ELTMessageBoolExpr exprConstraint,
            boolean forApplication) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException {
        // Works in two steps: it finds the matching order messages, then retrieves the whole chain
        // linked to their identifiers.
        if (exprRoot == null) {
            throw new IllegalArgumentException("Order query should be specified.");
        }

        ELTMessage[] transactionMessages = null;
        // With an SQL form "X = 1", the query becomes "(X = 1) AND <field of tag 35> = '<new-order
        // type>'"; an empty SQL form yields only the type clause, and on ExprException the
        // original expression is used.
        String exprRootSql = exprRoot.toSQLString(true);
        try {
            // restrict the query to new order messages (tag 35 is the message type)
            exprRoot = new ELTMessageBoolExpr((exprRootSql.length() > 0 ? "(" + exprRootSql + ") AND " : "") + ELTUtilityFunctions.getFieldByTag(35) + " = '" + ELT.MSGTYPE_NEW_ORDER_SINGLE + "'");
        } catch (ExprException ex) {
            ELTSystem.getLogFacility().error().write(ex);
        }

        // The first step always passes forApplication false; the caller's flag applies only to the
        // chain retrieval.
        ELTMessage[] orderMessages = retrieveMessages(ticket, connectionName, direction, exprRoot, exprConstraint, false);
        if (orderMessages != null && orderMessages.length > 0) {
            // populate a list of orderIds
            HashSet orderIds = new HashSet();
            // Values of field 11 go into a set, so orders with the same value produce one
            // identifier.
            for (ELTMessage orderMessage : orderMessages) {
                orderIds.add(orderMessage.getFieldValue(11).stringValue());
            }

            // The chain query uses the tag list and the collected identifiers as exact matches,
            // with no extra database query.
            transactionMessages = retrieveMessageChain(ticket, connectionName, TRANSACTION_CHAIN_RETRIEVING_TAGS, (String[]) orderIds.toArray(new String[orderIds.size()]), null, forApplication);
        }

        // Null when no order matched, not an empty array.
        return transactionMessages;
    }

    public IELTMessageLogIterator getMessages(UserTicket ticket, ELTConnectionName connectionName, int includeMsgsWithBits, String constraints) throws PersistentStorageException, ELTConnectionUnknownException,
            SecurityException, ELTConnectionUnavailableException {
        // Integer.MAX_VALUE is passed as the message count.
        return getMessages(ticket, connectionName, includeMsgsWithBits, constraints, Integer.MAX_VALUE);
    }

    public IELTMessageLogIterator getMessages(UserTicket ticket, ELTConnectionName connectionName, int includeMsgsWithBits, String constraints, int maxMessageCount) throws PersistentStorageException,
            ELTConnectionUnknownException, SecurityException, ELTConnectionUnavailableException {
        return getMessages(ticket, connectionName, includeMsgsWithBits, constraints, null, maxMessageCount);
    }

    public IELTMessageLogIterator getMessages(UserTicket ticket, ELTConnectionName connectionName, int includeMsgsWithBits, String constraints, String sortExpr, int maxMessageCount) throws PersistentStorageException,
            ELTConnectionUnknownException, SecurityException, ELTConnectionUnavailableException {
        final int[] messageTypes;
        // Selector 0 selects messages to the counterparty, 1 messages from it, and 2 both; any
        // other value throws IllegalArgumentException carrying that value.
        switch (includeMsgsWithBits) {
        case 0:
            messageTypes = new int[] { ELTEngineDefs.INITIAL_APP_MESSAGE_TO_COUNTER_PARTY_ID };
            break;
        case 1:
            messageTypes = new int[] { ELTEngineDefs.INITIAL_APP_MESSAGE_FROM_COUNTER_PARTY_ID };
            break;
        case 2:
            messageTypes = new int[] { ELTEngineDefs.INITIAL_APP_MESSAGE_TO_COUNTER_PARTY_ID, ELTEngineDefs.INITIAL_APP_MESSAGE_FROM_COUNTER_PARTY_ID };
            break;
        default:
            throw new IllegalArgumentException(String.valueOf(includeMsgsWithBits));
        }

        return getMessages(new IELTEngine.RetrievingSettings(ticket, connectionName, messageTypes, constraints, sortExpr, maxMessageCount));
    }

    public IELTMessageLogIterator getFillMessages(UserTicket ticket, ELTConnectionName connectionName, String constraints, String sortExpr, long startTime, long endTime, int arraySize, boolean initialize, int maxMessageCount)
            throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException {
        return getMessages(new IELTEngine.FillsRetrievingSettings(ticket, connectionName, constraints, sortExpr, startTime, endTime, arraySize, initialize, maxMessageCount));
    }

    @Override
    public IELTMessageLogIterator getMessages(IELTEngine.RetrievingSettings settings) throws PersistentStorageException, ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
        // All getMessages forms end here and are routed by the settings' connection name.
        return selectRetrievalEngine(settings.getConnectionName()).getMessages(settings);
    }

    @Override
    public final int updateMessageLogData(UserTicket ticket, ELTConnectionName connectionName, int direction, String setClause, String whereClause)
            throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException {
        final IELTEngineAdapter engineAdapter = getEngineAdapter(connectionName);
        // A null where clause is passed on as an empty string; the same is done for deletes.
        whereClause = whereClause == null ? "" : whereClause;
        return engineAdapter.updateMessageLogData(ticket, connectionName, direction, setClause, whereClause);
    }

    @Override
    public final int insertMessageLogData(UserTicket ticket, ELTConnectionName connectionName, Object[] values)
            throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException {
        final IELTEngineAdapter engineAdapter = getEngineAdapter(connectionName);
        return engineAdapter.insertMessageLogData(ticket, connectionName, values);
    }

    @Override
    public final int deleteMessageLogData(UserTicket ticket, ELTConnectionName connectionName, int direction, String whereClause)
            throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException {
        final IELTEngineAdapter engineAdapter = getEngineAdapter(connectionName);
        whereClause = whereClause == null ? "" : whereClause;
        return engineAdapter.deleteMessageLogData(ticket, connectionName, direction, whereClause);
    }

    @Override
    public final int[] getMessageIds(UserTicket ticket, ELTConnectionName connectionName, int msgSeqNum, boolean isOutgoing)
            throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException {
        final IELTEngineAdapter engineAdapter = getEngineAdapter(connectionName);
        return engineAdapter.getMessageIds(ticket, connectionName, msgSeqNum, isOutgoing);
    }

    @Override
    public final int getLastRoutedMessageId(UserTicket ticket, ELTConnectionName connectionName, int messageIdBase)
            throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException {
        final IELTEngineAdapter engineAdapter = getEngineAdapter(connectionName);
        return engineAdapter.getLastRoutedMessageId(ticket, connectionName, messageIdBase);
    }

    @Override
    public final int getLastSentAppMessageId(UserTicket ticket, ELTConnectionName connectionName, String origConnName)
            throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException {
        final IELTEngineAdapter engineAdapter = getEngineAdapter(connectionName);
        return engineAdapter.getLastSentAppMessageId(ticket, connectionName, origConnName);
    }

    @Override
    public final void setMessagePreprocessor(UserTicket userTicket, ELTConnectionName connectionName, String preprocessor) {
        try {
            getEngineAdapter(connectionName).setMessagePreprocessor(userTicket, connectionName, preprocessor);
        } catch (ELTConnectionUnknownException e) {
        }
    }

    /*-------------------END OF PROPERTY REQUEST BLOCK------------------------*/

    /*-----------------ADMINISTATION REQUEST BLOCK--------------------------*/

    public final void setSeqNum(UserTicket ticket, ELTConnectionName connectionName, int incomingSeqNum, int outgoingSeqNum) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
        // Both numbers must be at least 1. While connected, the outgoing number may not fall below
        // the stored value: stored 120 rejects 100 but accepts 130, and the incoming number may
        // change either way.
        if (incomingSeqNum < 1 || outgoingSeqNum < 1) {
            throw new IllegalArgumentException("Sequence number could not be less then 1");
        }

        if (isConnected(ticket, connectionName)) {
            XMLData props = getConnectionProperties(ticket, connectionName);
            if (props == null) {
                throw new IllegalArgumentException("Cannot obtain properties for connection " + connectionName.getName() + "'");
            }

            // A missing attribute reads as -1, which lets any valid outgoing number through.
            int storedOutSeqNum = props.getAttributeIntegerValue("outgoingSeqNumber", -1);
            if (storedOutSeqNum > outgoingSeqNum) {
                throw new IllegalStateException("Connection '" + connectionName.getName() + "' is connected." + " Outgoing seqNum cannot be decreased (" + outgoingSeqNum + " vs. " + storedOutSeqNum + ")");
            }
        }

        XMLData seqNumData = new XMLData();
        seqNumData.setAttributeValue("incomingSeqNumber", incomingSeqNum);
        seqNumData.setAttributeValue("outgoingSeqNumber", outgoingSeqNum);

        // Only the two sequence attributes are written; an unknown connection is ignored by
        // setConnectionProperties.
        setConnectionProperties(ticket, connectionName, seqNumData);
    }

    public final int[] getSeqNum(UserTicket ticket, ELTConnectionName connectionName) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
        // getConnectionProperties returns null for an unknown connection, which becomes an
        // IllegalArgumentException; missing attributes read as SEQNUM_UNDEFINED, and the result is
        // ordered {incoming, outgoing}.
        final XMLData properties = getConnectionProperties(ticket, connectionName);
        if (properties == null) {
            throw new IllegalArgumentException("Unknown connection name: " + connectionName);
        }
        final int incomingSeqNum = properties.getAttributeIntegerValue("incomingSeqNumber", ELTEngineDefs.SEQNUM_UNDEFINED);
        final int outgoingSeqNum = properties.getAttributeIntegerValue("outgoingSeqNumber", ELTEngineDefs.SEQNUM_UNDEFINED);

        return new int[] { incomingSeqNum, outgoingSeqNum };
    }

    @Override
    public final int sendMessage(UserTicket ticket, ELTConnectionName connectionName, Object message) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, ELTNotConnectedException,
            ELTInvalidMessageException, PersistentStorageException {
        // When statistics exist for the connection, the message is converted to an ELTMessage in
        // the connection's protocol version and stamped on entry, so total in-process sending time
        // can be measured; otherwise the object is passed unchanged.
        final ELTConnectionStats stats = ELTConnectionStatsRegistry.getInstance().getConnectionStats(connectionName);
        if (null != stats) {
            final ELTMessage procMsg = ELTEngineUtil.convertToMessage(message, ELTEngineUtil.getProtocolVersion(connectionName));
            procMsg.setSendMessageEntryTimestamp(stats.getInProcessSendingTotalTimeRecord().makeTimeStamp());
            message = procMsg;
        }
        return getEngineAdapter(connectionName).sendMessage(ticket, connectionName, message);
    }

    @Override
    public final int[] sendMultipleMessages(UserTicket ticket, ELTConnectionName connectionName, Object[] messages) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, ELTSendMessagesException {
        final IELTEngineAdapter engineAdapter = getEngineAdapter(connectionName);
        if (engineAdapter == null) {
            ELTSystem.getLogFacility().error().write(0, "sendMultipleMessages() failed for connection " + connectionName); //$NON-NLS-1$
            throw new ELTConnectionUnknownException(connectionName.getName());
        } else {
            return engineAdapter.sendMultipleMessages(ticket, connectionName, messages);
        }
    }

    @Override
    public final int[] sendMultipleMessages(UserTicket ticket, List<ELTEngineRequest> requests) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, ELTSendMessagesException {
        // Every request is attempted; a failed request leaves 0 in its result slot and its
        // exception at the same index, and the exception then carries both arrays.
        int requestCount = requests.size();
        final int[] results = new int[requestCount];
        Arrays.fill(results, 0);
        Throwable[] exceptions = null;

        ELTConnectionName connectionName = null;
        IELTEngineAdapter engineAdapter = null;
        for (int i = 0; i < requestCount; i++) {
            final ELTEngineRequest request = requests.get(i);
            // The adapter lookup is repeated only when the connection changes between consecutive
            // requests: A, A, B, A cost three lookups.
            if (connectionName == null || !request.getConnectionName().equals(connectionName)) {
                connectionName = request.getConnectionName();
                // This lookup is outside the try block, so an unknown connection aborts the batch
                // instead of being recorded per request.
                engineAdapter = getEngineAdapter(connectionName);
            }

            try {
                results[i] = engineAdapter.sendMessage(ticket, connectionName, request.getMessage());
            } catch (Exception e) {
                if (exceptions == null) {
                    exceptions = new Throwable[requestCount];
                }
                exceptions[i] = e;
            }
        }

        if (exceptions != null) {
            throw new ELTSendMessagesException(results, exceptions);
        } else {
            return results;
        }
    }

    @Override
    public final int postInternalMessage(UserTicket ticket, ELTConnectionName connectionName, Object message) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, ELTInvalidMessageException,
            PersistentStorageException {
        return getEngineAdapter(connectionName).postInternalMessage(ticket, connectionName, message);
    }

    @Override
    public final int[] postMultipleInternalMessages(UserTicket ticket, ELTConnectionName connectionName, Object[] messages) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, ELTSendMessagesException {
        final IELTEngineAdapter engineAdapter = getEngineAdapter(connectionName);
        if (engineAdapter == null) {
            ELTSystem.getLogFacility().error().write(0, "postMultipleInternalMessages() failed for connection " + connectionName); //$NON-NLS-1$
            throw new ELTConnectionUnknownException(connectionName.getName());
        } else {
            return engineAdapter.postMultipleInternalMessages(ticket, connectionName, messages);
        }
    }

    @Override
    public final int[] postMultipleInternalMessages(UserTicket ticket, List<ELTEngineRequest> requests) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, ELTSendMessagesException {
        // Same batching rules as sendMultipleMessages, but each request is posted as an internal
        // message.
        int requestCount = requests.size();
        final int[] results = new int[requestCount];
        Arrays.fill(results, 0);
        Throwable[] exceptions = null;

        ELTConnectionName connectionName = null;
        IELTEngineAdapter engineAdapter = null;
        for (int i = 0; i < requestCount; i++) {
            final ELTEngineRequest request = requests.get(i);
            if (connectionName == null || !request.getConnectionName().equals(connectionName)) {
                connectionName = request.getConnectionName();
                engineAdapter = getEngineAdapter(connectionName);
            }

            try {
                results[i] = engineAdapter.postInternalMessage(ticket, connectionName, request.getMessage());
            } catch (Exception e) {
                if (exceptions == null) {
                    exceptions = new Throwable[requestCount];
                }
                exceptions[i] = e;
            }
        }

        if (exceptions != null) {
            throw new ELTSendMessagesException(results, exceptions);
        } else {
            return results;
        }
    }

    /**
     * Methods from Engine Administration
     */

    @Override
    public final void subscribe(UserTicket ticket, IEventListener eventListener, XMLData configProperties) throws ELTInvalidConfigPropertiesException {

        // The verbose log includes the listener's properties and the caller's stack trace.
        if (verbose) {
            logPrefixed("Subscribing: listener: " + eventListener + "; listenerProperties: " + configProperties.stringValue(XMLData.FORMAT_KEEP) + "; " + "location: " + Arrays.toString(new Exception().getStackTrace()) + ".");
        }

        IELTMessageFilter messageFilter = null;

        // The filter is optional; a filter element that the factory cannot turn into a filter is
        // rejected with an invalid-properties exception.
        XMLData messageFilterConfig = configProperties.getDocumentPart("MessageFilter");
        if (messageFilterConfig != null) {
            messageFilter = ELTMessageFilterFactory.createFilter(messageFilterConfig);
            if (messageFilter == null) {
                ELTSystem.getLogFacility().error().write("Cannot create filtered subscription using: '" + configProperties.stringValue(XMLData.FORMAT_KEEP) + "'.");
                throw ELTInvalidConfigPropertiesException.createWrongMessageFilterSpec(configProperties);
            }
        }

        // Connection names are resolved once and then split: connections that do not use the
        // sending queue are subscribed directly, the others through JMS topics.
        final String[] subscriptionConnectionNames = resolveConnectionNames(configProperties);

        // 1. select only connections that are not sending queued (ignoring all other)
        String[] eltConnectionNames = selectNonQueuedConnections(subscriptionConnectionNames, configProperties);

        // 1.1 Treat listener as JMS listener or direct listener.
        boolean subscribeToAppMsgs = configProperties.getAttributeBooleanValue("subscribeForAdminMsgs", false);
        boolean subscribeToAdminMsgs = configProperties.getAttributeBooleanValue("subscribeForAppMsgs", false);
        boolean subscribeToConnInfo = configProperties.getAttributeBooleanValue("subscribeForConnInfo", false);
        for (String subscriptionConnectionName : eltConnectionNames) {
            final ELTConnectionName connectionName = new ELTConnectionName(subscriptionConnectionName);
            try {
                // Only a warning: the direct subscription proceeds even when the connection also
                // publishes sent or pending messages.
                if (subscribeToAdminMsgs) {
                    IELTConnectionConfig connectionConfig = engineManager_.getConnectionConfig(UserTicket.getSystemTicket(), connectionName);
                    if (connectionConfig != null && (connectionConfig.getPublishSentAppMessages() || connectionConfig.getPublishPendingAppMessages())) {
                        ELTSystem.getLogFacility().warning().write("Direct subscription for connection " + subscriptionConnectionName + " that is also publishing Sent/Pending messages " + "is detected." + "There is potential for receiving Messages out of order. " + "The system will NOT publish Sent/Pending messages " + "to direct subscribers...");
                    }
                }
                final IELTEngineAdapter engineAdapter = getEngineAdapter(connectionName);
                // A remote owner is subscribed through the outward adapter's direct connection; a
                // filter is rejected there, so only unfiltered remote direct subscriptions reach
                // that call.
                if (engineAdapter instanceof ELTOutwardEngineAdapterBase) {
                    // Subscribing remotely.
                    if (verbose) {
                        logPrefixed("Direct Subscribe remotely");
                    }
                    if (messageFilter != null) {
                        throw ELTInvalidConfigPropertiesException.createFilteredAndDirectSubscriptionConflict(configProperties);
                    }
                    ((ELTOutwardEngineAdapterBase) engineAdapter).getDirectConnection().subscribe(eventListener, subscriptionConnectionName, messageFilter, subscribeToAppMsgs, subscribeToAdminMsgs);
                } else {
                    // Subscribing locally.
                    if (verbose) {
                        logPrefixed("Direct Subscribe locally");
                    }
                    // Local connections are served by localDirectSubscriptions_, which also takes
                    // the connection-info flag.
                    localDirectSubscriptions_.subscribe(eventListener, subscriptionConnectionName, messageFilter, subscribeToAppMsgs, subscribeToAdminMsgs, subscribeToConnInfo);
                }
            } catch (ELTConnectionUnknownException e) {
                // do nothing
            }
        }

        // 2. select connections that use the sending queue
        eltConnectionNames = selectQueuedConnections(subscriptionConnectionNames,  configProperties);

        // 3. translate connection names into a JMS topic/filtered topic #filter
        if (messageFilter != null) {
            // With a filter, each queued connection is replaced by the topic of its filtered
            // subscription after filtered publishing is started; the topic is added even when
            // starting fails.
            final List<String> itemsList = new ArrayList<>(subscriptionConnectionNames.length);
            for (String subscriptionConnectionName : eltConnectionNames) {
                final ELTConnectionName connectionName = new ELTConnectionName(subscriptionConnectionName);
                if (verbose) {
                    logPrefixed("in subscribe(): eltConnectionNames[i]='" + connectionName + "'; filter: '" + messageFilter + "'.");
                }
                try {
                    getEngineAdapter(connectionName).startFilteredPublishing(ticket, connectionName, messageFilter);
                } catch (ELTConnectionUnknownException ignoreined) {
                    // unknown connections are already logged by getEngineAdapter()
                } catch (Exception ex) {
                    // Failures other than an unknown connection are logged only in verbose mode.
                    if (verbose) {
                        ELTSystem.getLogFacility().error().write(ex);
                    }
                }
                itemsList.add(engineManager_.getFilteredSubscription(connectionName, messageFilter).getTopic());
            }
            eltConnectionNames = itemsList.toArray(new String[itemsList.size()]);
        }

        try {
            // The listener subscribes to the built destinations; a JMS failure becomes
            // IllegalStateException naming the properties.
            addSubscription(eventListener, buildEventDestinations(eltConnectionNames, configProperties));
        } catch (JMSException e) {
            ELTSystem.getLogFacility().error().write(e);
            throw new IllegalStateException("Subscribe failure, parameters used = " + configProperties.stringValue());
        }

        // A guaranteed listener registers every resolved connection, whether it was subscribed
        // directly or through JMS.
        if (eventListener instanceof ELTGuaranteedEngineMessageListener) {
            for (String subscriptionConnectionName : subscriptionConnectionNames) {
                final ELTConnectionName connectionName = new ELTConnectionName(subscriptionConnectionName);
                ((ELTGuaranteedEngineMessageListener) eventListener).registerSubscription(connectionName, configProperties);
            }
        }
    }

    @Override
    public final void unsubscribe(UserTicket ticket, IEventListener eventListener, XMLData configProperties) throws ELTInvalidConfigPropertiesException {

        // Mirrors subscribe: the same filter check, name resolution and queued/non-queued split,
        // undoing each kind of subscription.
        IELTMessageFilter messageFilter = null;

        XMLData messageFilterConfig = configProperties.getDocumentPart("MessageFilter");
        if (messageFilterConfig != null) {
            messageFilter = ELTMessageFilterFactory.createFilter(messageFilterConfig);
            if (messageFilter == null) {
                ELTSystem.getLogFacility().error().write("Cannot stop filtered subscription using: '" + configProperties.stringValue(XMLData.FORMAT_ONE_LINE) + "'.");
                throw ELTInvalidConfigPropertiesException.createWrongMessageFilterSpec(configProperties);
            }
        }

        final String[] subscriptionConnectionNames = resolveConnectionNames(configProperties);

        //1. select only connections that are not sending queued (ignoring all other)
        String[] eltConnectionNames = selectNonQueuedConnections(subscriptionConnectionNames, configProperties);

        //Treat listener as JMS listener or direct listener.
        boolean subscribeToAppMsgs = configProperties.getAttributeBooleanValue("subscribeForAdminMsgs", false);
        boolean subscribeToAdminMsgs = configProperties.getAttributeBooleanValue("subscribeForAppMsgs", false);
        boolean subscribeToConnInfo = configProperties.getAttributeBooleanValue("subscribeForConnInfo", false);

        //Unsubscribe all direct (remote or local) listeners.
        for (String subscriptionConnectionName : eltConnectionNames) {
            try {
                final IELTEngineAdapter engineAdapter = getEngineAdapter(new ELTConnectionName(subscriptionConnectionName));
                if (engineAdapter instanceof ELTOutwardEngineAdapterBase) {
                    //Unsubscribing remotely.
                    ((ELTOutwardEngineAdapterBase) engineAdapter).getDirectConnection().unsubscribe(eventListener, subscriptionConnectionName, messageFilter, subscribeToAppMsgs, subscribeToAdminMsgs);
                } else {
                    //Unsubscribing locally.
                    localDirectSubscriptions_.unsubscribe(eventListener, subscriptionConnectionName, messageFilter, subscribeToAppMsgs, subscribeToAdminMsgs, subscribeToConnInfo);
                }
            } catch (ELTConnectionUnknownException e) {

            }
        }

        // Queued connections are removed from the JMS subscriber, using filtered topics when a
        // filter is given.
        eltConnectionNames = selectQueuedConnections(subscriptionConnectionNames, configProperties);

        //2. translate connection names into a JMS topic/filtered topic #filter
        if (messageFilter != null) {
            final List<String> itemsList = new ArrayList<>(subscriptionConnectionNames.length);
            for (String subscriptionConnectionName : eltConnectionNames) {
                itemsList.add(engineManager_.getFilteredSubscription(new ELTConnectionName(subscriptionConnectionName), messageFilter).getTopic());
            }
            eltConnectionNames = itemsList.toArray(new String[itemsList.size()]);
        }

        //3. stop subscription for all JMS listeners
        try {
            // removeSubscription closes the listener's subscriber once it has no subscriptions
            // left.
            removeSubscription(eventListener, buildEventDestinations(eltConnectionNames, configProperties));
        } catch (JMSException e) {
            ELTSystem.getLogFacility().error().write(e);
            throw new IllegalStateException("Unsubscribe failure, parameters used = " + configProperties.stringValue());
        }

        if (eventListener instanceof ELTGuaranteedEngineMessageListener) {
            for (String subscriptionConnectionName : subscriptionConnectionNames) {
                ELTConnectionName connectionName = new ELTConnectionName(subscriptionConnectionName);
                ((ELTGuaranteedEngineMessageListener) eventListener).unregisterSubscription(connectionName);
            }
        }
    }

    public final synchronized void registerAsyncCallbackListener(IEventListener asyncCallbackListener) {
        // Stored in the shared proxy object, so every outward adapter created with it uses this
        // listener.
        asyncCallbackListenerProxy_.setAsyncCallbackListener(asyncCallbackListener);
    }

    public final void postInternalMessageAsynchronously(UserTicket ticket, ELTConnectionName connectionName, Object message) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException,
            ELTInvalidMessageException, PersistentStorageException {

        // Only outward adapters have true asynchronous variants; for in-process connections this
        // and the three methods below fall back to the synchronous call.
        final IELTEngineAdapter engineAdapter = getEngineAdapter(connectionName);
        if (engineAdapter instanceof ELTOutwardEngineAdapterBase) {
            ((ELTOutwardEngineAdapterBase) engineAdapter).postInternalMessageAsynchronously(ticket, connectionName, message);
        } else {
            engineAdapter.postInternalMessage(ticket, connectionName, message);
        }
    }

    public final void postMultipleInternalMessagesAsynchronously(UserTicket ticket, ELTConnectionName connectionName, Object[] messages) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException,
            ELTInvalidMessageException, PersistentStorageException, ELTSendMessagesException {

        final IELTEngineAdapter engineAdapter = getEngineAdapter(connectionName);
        if (engineAdapter instanceof ELTOutwardEngineAdapterBase) {
            ((ELTOutwardEngineAdapterBase) engineAdapter).postMultipleInternalMessagesAsynchronously(ticket, connectionName, messages);
        } else {
            engineAdapter.postMultipleInternalMessages(ticket, connectionName, messages);
        }
    }

    public final void sendMessageAsynchronously(UserTicket ticket, ELTConnectionName connectionName, Object message) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, ELTNotConnectedException,
            ELTInvalidMessageException, PersistentStorageException {

        final IELTEngineAdapter engineAdapter = getEngineAdapter(connectionName);
        if (engineAdapter instanceof ELTOutwardEngineAdapterBase) {
            ((ELTOutwardEngineAdapterBase) engineAdapter).sendMessageAsynchronously(ticket, connectionName, message);
        } else {
            engineAdapter.sendMessage(ticket, connectionName, message);
        }
    }

    public final void sendMultipleMessagesAsynchronously(UserTicket ticket, ELTConnectionName connectionName, Object[] messages) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException,
            ELTNotConnectedException, ELTInvalidMessageException, PersistentStorageException, ELTSendMessagesException {

        final IELTEngineAdapter engineAdapter = getEngineAdapter(connectionName);
        if (engineAdapter instanceof ELTOutwardEngineAdapterBase) {
            ((ELTOutwardEngineAdapterBase) engineAdapter).sendMultipleMessagesAsynchronously(ticket, connectionName, messages);
        } else {
            engineAdapter.sendMultipleMessages(ticket, connectionName, messages);
        }
    }

    public IELTMessageSender getMessageSender(ELTConnectionName connectionName) {
        // connection type 0 is the in-process type
        if (ELTEngineUtil.getConnectionType(connectionName) != 0) {
            throw new IllegalArgumentException("Connection '" + connectionName + "' must be of in-process type.");
        }
        return messageSendersHolder_.getMessageSender(connectionName);
    }

    public final IELTEngineManager getEngineManager() {
        return engineManager_;
    }

    public final IELTConnectionPropertyManager getConnectionPropertyManager() {
        return connectionPropertyManager_;
    }

    /**
     * Closes clusters but not plain outward adapters, force-deactivates local adapters, then
     * unregisters; the listener is closed last because buildProcessInfo still reads its reference.
     */
    public final void close() {
        if (null != outwardAdaptersByProxyName_ && !outwardAdaptersByProxyName_.isEmpty()) {
            for (Object engineAdapter : outwardAdaptersByProxyName_.values()) {
                if (engineAdapter instanceof ELTEngineProxyCluster) {
                    ((ELTEngineProxyCluster) engineAdapter).close();
                }
            }
        }

        if (null != inprocessAdaptersByEngineName_) {
            for (ELTInprocessEngineAdapter eAdapter : inprocessAdaptersByEngineName_.values()) {
                eAdapter.forceDeactivate();
            }
        }
        engineManager_.unregisterComponent(GlobalSystem.getUserTicket(), COMPONENT_TYPE, getComponentName(), buildProcessInfo());

        engineManagerListener_.close();
    }

    public int getSendingQueueThreshold(UserTicket ticket, ELTConnectionName connectionName) {
        // Delegates to the global engine manager, not to the connection's adapter.
        return ELTSystem.getEngineManager().getSendingQueueThreshold(ticket, connectionName);
    }

    //to get amount of the messages currently queued for sending.
    @Override
    public int getSendingQueueCurrentSize(UserTicket ticket, ELTConnectionName connectionName) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
        return getEngineAdapter(connectionName).getSendingQueueCurrentSize(ticket, connectionName);
    }

    /**
     * Endpoint that the engine manager invokes through the topic method-invocation router, either
     * directly through the advertised reference or through the shared controller topic.
     */
    public class EngineManagerListener {

        private JMSObjectReference topicReference;
        private JMSObjectReference directReference;
        private TopicSession session;

        public EngineManagerListener(TopicConnection topicConnection) throws JMSException {
            // Non-transacted session with acknowledge mode 1, which in JMS is AUTO_ACKNOWLEDGE.
            session = topicConnection.createTopicSession(false, 1);
            if (session instanceof ESSession) {
                ((ESSession) session).initialize("EngineProxyListener session");
            }

            // The controller topic name comes from the "engineProxyController" builder with no
            // arguments.
            String engineProxyControllerName = JMSSystem.getDestinationNameBuilderManager().getDestinationNameBuilder("engineProxyController").buildDestinationName((Object[]) null);
            Topic engineProxyControllerTopic = session.createTopic(engineProxyControllerName);

            // Two registrations are made: the direct reference is what buildProcessInfo
            // advertises, while the topic reference listens on the shared controller topic.
            directReference = ELTSystem.getTopicMethodInvocationRouter().register(this, session);
            topicReference = ELTSystem.getTopicMethodInvocationRouter().register(this, session, engineProxyControllerTopic);
        }

        public final JMSObjectReference getRef() {
            return directReference;
        }

        public final void activate(String activationData) {
            // Locks are taken in the order ELTSystem class, ELTEngineProxy class, then the
            // instance; code holding more than one of them has to keep this order to avoid
            // deadlock.
            synchronized (ELTSystem.class) {
                synchronized (ELTEngineProxy.class) {
                    synchronized (ELTEngineProxy.this) {
                        // A second activation is ignored with a warning.
                        if (isActive_) {
                            ELTSystem.getLogFacility().warning().write(0,
                                    new Object[] { "EngineProxy", " '", name_, "' is ignoring the activation request from the EngineManager because it is already active." });
                            return;
                        }
                        // Both flags are set before the work starts; if router initialization
                        // throws, they stay set and the activated waiters are not woken.
                        ignoreLocalProxyIsActiveFlag_ = true;
                        isActive_ = true;

                        XMLData routerConfig = getProxyConfig().getDocumentPart("Router", false);
                        if (routerConfig != null) {
                            try {
                                ELTEngineRouter.initialize(routerConfig);
                            } catch (final Exception ex) {
                                ELTSystem.getLogFacility().error().write(ex);
                                throw new IllegalStateException("Unable to initialize router using config data: " + routerConfig.stringValue(false));
                            }
                        }

                        final IELTEngineProxyActivationHandler activationHandler = ELTEngineProxy.getEngineProxyActivationHandler();
                        if (null != activationHandler) {
                            // The handler's pre-activation callback runs after the router is
                            // initialized but before clusters and adapters are touched.
                            activationHandler.onPreEngineProxyActivation();
                        }

                        // The activation data names the active proxy of each cluster; clusters
                        // this proxy does not know, and the proxy's own cluster, are skipped.
                        final XMLData ftClusters = XMLData.valueOf(activationData);
                        final XMLData faultToleranceClusterList = ftClusters.getDocumentPart("FaultToleranceClusterList", false);
                        if (null != faultToleranceClusterList) {
                            final ISizedIterator ftClusterIter = faultToleranceClusterList.getDocumentPartsByTagName("FaultToleranceCluster");
                            while (ftClusterIter.hasNext()) {
                                final XMLData ftCluster = (XMLData) ftClusterIter.next();
                                final String clusterName = ftCluster.getAttributeStringValue("clusterName");
                                final String activeProxyName = ftCluster.getAttributeStringValue("proxyName");
                                final ELTEngineProxyCluster cluster = (ELTEngineProxyCluster) clustersByClusterName_.get(clusterName);
                                if (null == cluster) {
                                    continue;
                                }

                                //do not mess with local cluster
                                if (cluster.getClusterName().equals(clusterName_)) {
                                    continue;
                                }

                                cluster.setActiveProxy(activeProxyName);
                            }
                        }

                        // Activate any in-process engine adapters
                        if (null != inprocessAdaptersByEngineName_) {
                            for (ELTInprocessEngineAdapter inProcessAdapter : inprocessAdaptersByEngineName_.values()) {
                                // Local adapters are activated before any connection is recovered.
                                inProcessAdapter.activate();
                            }
                        }

                        // Recover the listed connections whose mode is neither SERVER nor UNKNOWN
                        final XMLData connList = ftClusters.getDocumentPart("ConnectionList", false);
                        // Recovery is skipped in startup standby mode; each connection that is
                        // neither SERVER nor UNKNOWN is reconnected after a two-second pause in
                        // recoverConnection, so five such connections keep all three locks for at
                        // least ten seconds.
                        if (null != connList && !GlobalSystem.getStartupStandbyMode()) {
                            for (ISizedIterator connectionIter = connList.getDocumentPartsByTagName("Connection"); connectionIter.hasNext();) {
                                final XMLData connProps = (XMLData) connectionIter.next();
                                final String connectionName = connProps.getAttributeStringValue("name");
                                final ELTConnectionMode mode = ELTEngineUtil.getConnectionMode(connectionName);
                                if (mode == ELTConnectionMode.SERVER || mode == ELTConnectionMode.UNKNOWN) {
                                    continue;
                                }
                                try {
                                    // Each failure is logged and the loop goes on; an unknown
                                    // connection is logged only at info level.
                                    recoverConnection(GlobalSystem.getUserTicket(), new ELTConnectionName(connectionName));
                                } catch (SecurityException e) {
                                    ELTSystem.getLogFacility().error().write(e);
                                } catch (ELTInvalidLogonException e) {
                                    ELTSystem.getLogFacility().error().write(e);
                                } catch (ELTConnectionUnavailableException e) {
                                    ELTSystem.getLogFacility().error().write(e);
                                } catch (ELTConnectionUnknownException e) {
                                    ELTSystem.getLogFacility().info().write(2, e.getMessage());
                                }
                            }
                        }

                        // publish the connection state of all in-process connections
                        for (Map.Entry<String, IELTEngineAdapter> connectionIdAdapterPair : adaptersByConnectionName_.entrySet()) {
                            // The current state of each in-process connection is published;
                            // try-with-resources closes the publisher after each publish.
                            if (connectionIdAdapterPair.getValue() instanceof ELTInprocessEngineAdapter) {
                                final ELTInprocessEngineAdapter inProcessAdapter = (ELTInprocessEngineAdapter) connectionIdAdapterPair.getValue();
                                try {
                                    ELTDispatcherBase dispatcher = (ELTDispatcherBase) inProcessAdapter.getDispatcher(GlobalSystem.getUserTicket(), new ELTConnectionName(connectionIdAdapterPair.getKey()));
                                    try (final ELTDispatcherBase.ConnectionStatePublisher intermediateConnectionStatePublisher = dispatcher.getLocalConnectionStatePublisher()) {
                                        intermediateConnectionStatePublisher.publish();
                                    }
                                } catch (ELTConnectionUnavailableException e) {
                                    ELTSystem.getLogFacility().error().write(e);
                                }
                            }
                        }
                        ELTSystem.getLogFacility().warning().write(0, new Object[] { "EngineProxy", " '", name_, "' is now active " });

                        // The bypass flag is cleared once recovery and state publishing are done.
                        ignoreLocalProxyIsActiveFlag_ = false;

                        // Schedulers are created here but started later on a separate thread by
                        // LocalInitializer, together with the MQ gateway.
                        initializeSchedulers();

                        new LocalInitializer().initialize();

                        if (null != activationHandler) {
                            activationHandler.onPostEngineProxyActivation();
                        }

                        // Initialize Connection statistics registry.
                        ELTConnectionStatsRegistry.getInstance().initialize();

                        // Registers the same uninitializer singleton again.
                        GlobalSystem.registerUninitializer(UnInitializer.getInstance());
                        // The flag is set and all waiters woken as the last step, so
                        // waitForActivation returns only after the whole activation has completed.
                        synchronized (ELTEngineProxy.activated) {
                            ELTEngineProxy.activated.setValue(true);
                            ELTEngineProxy.activated.notifyAll();
                        }
                    }
                }
            }
        }

        public final void deactivate() {
            // Takes only the instance lock; once isActive_ is false, getEngineAdapter rejects
            // calls, but the activated flag stays true.
            synchronized (ELTEngineProxy.this) {
                final IELTEngineProxyActivationHandler activationHandler = ELTEngineProxy.getEngineProxyActivationHandler();
                if (null != activationHandler) {
                    activationHandler.onPreEngineProxyDeactivation();
                }

                // Deactivate any in-proess engine adapters
                if (null != inprocessAdaptersByEngineName_) {
                    for (ELTInprocessEngineAdapter inProcessAdapter : inprocessAdaptersByEngineName_.values()) {
                        inProcessAdapter.deactivate();
                    }
                }

                isActive_ = false;
                ELTSystem.getLogFacility().warning().write(0, new Object[] { "EngineProxy", " '", name_, "' is now inactive " });

                if (null != activationHandler) {
                    activationHandler.onPostEngineProxyDeactivation();
                }
            }
        }

        public final void onProxyFailover(String eventXML) {
            onProxyFailover(eventXML, null);
        }

        public final void onProxyFailover(String eventXML, String newPrimary) {
            synchronized (ELTEngineProxy.this) {
                // Failover events are ignored while inactive, and events for the proxy's own
                // cluster are ignored too.
                if (false == isActive_) {
                    return;
                }
                final XMLData ftClusters = XMLData.valueOf(eventXML);
                final String clusterName = ftClusters.getAttributeStringValue("clusterName");
                final String activeProxyName = ftClusters.getAttributeStringValue("proxyName");
                final ELTEngineProxyCluster cluster = (ELTEngineProxyCluster) clustersByClusterName_.get(clusterName);

                //failover of the local cluster is ignored here
                if (cluster.getClusterName().equals(clusterName_)) {
                    return;
                }
                // A proxy name the cluster does not list is logged at info level and leaves the
                // active member unchanged.
                if (!cluster.setActiveProxy(activeProxyName)) {
                    ELTSystem.getLogFacility().info().write(2, //
                            new Object[] { "EngineProxy", " '", name_, "' does not recognize ", "EngineProxy", " '", activeProxyName, "' as a member of ", "FaultToleranceCluster", " '", clusterName, "'." });
                }
            }
        }

        public Boolean isConnected(final String connectionName) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
            // Checks the connection with the system ticket.
            return ELTEngineProxy.this.isConnected(UserTicket.getSystemTicket(), new ELTConnectionName(connectionName));
        }

        public final void reinitialize() {
            ELTEngineProxy.this.reinitialize();
        }

        public final void reloadMetadata() {
            ELTEngineProxy.this.reloadMetadata();
        }

        final void close() {
            try {
                // Both router registrations are removed before the session is closed; a JMS
                // failure is only logged.
                ELTSystem.getTopicMethodInvocationRouter().unregister(topicReference);
                ELTSystem.getTopicMethodInvocationRouter().unregister(directReference);
                session.close();
            } catch (JMSException ex) {
                ELTSystem.getLogFacility().error().write(ex);
            }
        }

    }

    private void initializeMqGateway() {
        // Read on each call, so the system property can differ between start-up and a reload.
        boolean terminateOnError = Boolean.getBoolean(terminateOnMqGateErrorProperty);
        try {
            ELTMqSystem.initialize(getProxyConfig(), terminateOnError);
        } catch (ELTEngineException e) {
            ELTSystem.getLogFacility().warning().write(0, e);
            if (terminateOnError) {
                ELTSystem.getLogFacility().error().write("An error occurred during MQ gate initialization. Process will be terminated.");
                // With termination enabled, a gateway failure uninitializes the whole process
                // instead of only logging a warning.
                GlobalSystem.uninitialize();
            }
        }
    }

    protected void recoverConnection(UserTicket ticket, final ELTConnectionName connectionName) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, ELTInvalidLogonException, SecurityException {

        ELTSystem.getLogFacility().warning().write(0, //
                new Object[] { "EngineProxy", " '", name_, "' attempting to restore ", "Connection", " '", connectionName, "'." });
        // The adapter is resolved before the pause, so an unknown connection fails without
        // waiting.
        final IELTEngineAdapter engineAdapter = getEngineAdapter(connectionName);
        try {
            // Fixed two-second pause before connecting; an interrupt is swallowed.
            Thread.sleep(2000);
        } catch (InterruptedException ioe) {
            //We don't care.
        }
        engineAdapter.connect(ticket, connectionName);
    }

    /**
     * Retrieves an instance of IELTEngineAdapter that is suitable for processing the messages of the specified connection.
     *
     * @param connectionName Connection which messages our adapter should handle.
     */
    @Nonnull
    public synchronized IELTEngineAdapter getEngineAdapter(ELTConnectionName connectionName) throws IllegalStateException, ELTConnectionUnknownException {
        /*
         * Unless the active flag is ignored during activation, an inactive proxy
         * refuses access to its engine adapters.
         */
        if (!ignoreLocalProxyIsActiveFlag_ && false == isActive_) {
            throw new IllegalStateException("Proxy " + name_ + " is not active.");
        }

        // Cluster entries are resolved to their currently active member on every call, so callers
        // always get a member adapter, never the cluster itself.
        IELTEngineAdapter adapter = adaptersByConnectionName_.get(connectionName != null ? connectionName.getName() : null);
        if (null == adapter) {
            ELTSystem.getLogFacility().error().write(0,
                    new Object[] { "Connection", " '", connectionName, "' is not configured to be accessible from this local ", "EngineProxy", " '", name_, "'" });
        } else if (adapter instanceof ELTEngineProxyCluster) {
            ELTEngineProxyCluster cluster = (ELTEngineProxyCluster) adapter;
            adapter = cluster.getActiveProxyAdapter();
            if (null == adapter) {
                ELTSystem.getLogFacility().error().write(0,
                        new Object[] { "Connection ", connectionName.getName(), " is not reachable because there are no active members in cluster '", cluster.getClusterName(), "'." });
            }
        }

        if (adapter == null) {
            // The name of the calling method is read from the stack trace for the log line, for
            // example "connect() failed for connection X".
            String methodName = new Exception().getStackTrace()[1].getMethodName();

            ELTSystem.getLogFacility().error().write(0, methodName + "() failed for connection " + connectionName);
            throw new ELTConnectionUnknownException(connectionName.getName());
        }

        return adapter;
    }

    private IELTEngine selectRetrievalEngine(ELTConnectionName connectionName) throws IllegalStateException, ELTConnectionUnknownException {
        // Local retrieval comes first, then the configured retrieval proxy; only when neither is
        // set is the owning adapter used. The first two paths skip the active check in
        // getEngineAdapter.
        if (retrieveMessagesLocally) {
            return localRetriever;
        } else if (retrieveMessagesFromProxy != null) {
            return outwardAdaptersByProxyName_.get(retrieveMessagesFromProxy);

        } else {
            return getEngineAdapter(connectionName);
        }
    }

    /**
     * With no clusters, nothing is built and the cluster map stays null. Each cluster name must be
     * unique, each cluster needs at least one EngineProxy, and a proxy may belong to only one
     * cluster; members of rank 0 become the default active proxy.
     */
    private void initializeClusters() {
        final String clusterNameList[] = engineManager_.getFaultToleranceClusterNameList(UserTicket.getSystemTicket());
        if (null == clusterNameList || 1 > clusterNameList.length) {
            return; //clustering functionality is not enabled or configuration is empty
        }

        clustersByClusterName_ = new HashMap<>(clusterNameList.length, 1.0f);
        for (int i = 0, n = clusterNameList.length; i < n; i++) {
            final XMLData ftCluster = engineManager_.getFaultToleranceClusterProperties(UserTicket.getSystemTicket(), clusterNameList[i]);
            final ELTEngineProxyCluster cluster = new ELTEngineProxyCluster(this, ftCluster);
            if (null != clustersByClusterName_.put(cluster.getClusterName(), cluster)) {
                String errorMsg = "It is not permitted to have more than one FaultToleranceCluster with the name '" + cluster.getClusterName() + "'.";
                throw new IllegalStateException(errorMsg);
            }
            final ISizedIterator proxyIter = ftCluster.getDocumentPartsByTagName("EngineProxy");
            if (0 == proxyIter.size()) {
                String errorMsg = "FaultToleranceCluster" + " '" + cluster.getClusterName() + "'" + " MUST have at least one " + "EngineProxy" + " entry." + ftCluster.toString();
                throw new IllegalStateException(errorMsg);
            }

            while (proxyIter.hasNext()) {
                final XMLData proxyRec = (XMLData) proxyIter.next();
                final String proxyName = proxyRec.getAttributeStringValue("name");
                final int rank = proxyRec.getAttributeIntValue("rank");
                // Records which cluster lists this proxy, which later lets activation and failover
                // skip that cluster.
                if (name_.equals(proxyName)) {
                    clusterName_ = cluster.getClusterName();
                }
                if (0 == rank) {
                    cluster.setDefaultActiveProxy(proxyName);
                }
                if (null == outwardAdaptersByProxyName_) {
                    // Sized at ten entries per cluster with load factor 1.0.
                    outwardAdaptersByProxyName_ = new HashMap<>(clusterNameList.length * 10, 1.0f);
                }
                // Every member, this proxy included, maps to its cluster; a non-null return means
                // the proxy was already listed in another cluster.
                final ELTEngineProxyCluster otherCluster = (ELTEngineProxyCluster) outwardAdaptersByProxyName_.put(proxyName, cluster);
                if (null != otherCluster) {
                    final String errorMsg = "EngineProxy " + "'" + proxyName + "'" + " is not permitted to belong to " + "FaultToleranceCluster" + "s " + "'" + cluster.getClusterName() + "' AND '"
                            + otherCluster.getClusterName() + "'.";
                    throw new IllegalStateException(errorMsg);
                }
            }
        }
    }

    /**
     * Maps every connection of every engine in RemoteEngineList to the adapter or cluster that
     * reaches it, creating outward adapters as needed and dropping those no longer used.
     */
    private void initializeOutwardAdapters() {
        if (null == adaptersByConnectionName_) {
            adaptersByConnectionName_ = new HashMap<>(engineNamesByConnectionName_.size(), 1.0f);
        }

        final XMLData localProxyConfig = getProxyConfig();
        final XMLData remoteEnginelList = localProxyConfig.getDocumentPart("RemoteEngineList", false);
        // Without a RemoteEngineList, every non-cluster outward adapter is removed and
        // uninitialized and the method returns; cluster entries stay.
        if (null == remoteEnginelList && null != outwardAdaptersByProxyName_) {
            final List<String> updatedItemsList = new ArrayList<>();
            for (String proxyName : outwardAdaptersByProxyName_.keySet()) {
                if (!(outwardAdaptersByProxyName_.get(proxyName) instanceof ELTEngineProxyCluster)) {
                    updatedItemsList.add(proxyName);
                }
            }

            for (String proxyName : updatedItemsList) {
                ELTOutwardEngineAdapterBase outAdapter = (ELTOutwardEngineAdapterBase) outwardAdaptersByProxyName_.remove(proxyName);
                outAdapter.uninitialize();
            }
            return;
        }

        if (null != remoteEnginelList) {
            final ISizedIterator engineIter = remoteEnginelList.getDocumentPartsByTagName("Engine");
            if (null == outwardAdaptersByProxyName_) {
                outwardAdaptersByProxyName_ = new HashMap<>(engineIter.size(), 1.0f);
            }

            // Names known before this pass are compared afterwards with the names used during it:
            // previously {P1, P2} with only P1 used leaves P2 to be removed, unless P2 maps to a
            // cluster.
            final String[] updatedAdaptorsNamesList = outwardAdaptersByProxyName_.keySet().toArray(new String[outwardAdaptersByProxyName_.size()]);
            final List<String> trustedAdaptorsNamesList = new ArrayList<>();

            while (engineIter.hasNext()) {
                ELTEngineProxyCluster ftCluster = null;
                IELTEngineAdapter outAdapter = null;

                final XMLData remoteEngineConfig = (XMLData) engineIter.next();
                final String remoteEngineName = remoteEngineConfig.getAttributeStringValue("name");
                final XMLData remoteEngineFullConfig = engineManager_.getEngineProperties(UserTicket.getSystemTicket(), remoteEngineName);
                // A remote engine unknown to the engine manager is a configuration error.
                if (null == remoteEngineFullConfig) {
                    String errorMsg = "EngineProxy" + " '" + name_ + "'" + " has a configuration error in it's " + "RemoteEngineList" + " because it includes an UNKNOWN " + "Engine"
                            + " '" + remoteEngineName + "'";
                    throw new IllegalStateException(errorMsg);
                }

                final String proxyName = remoteEngineConfig.getAttributeStringValue("proxyName", null);
                // An explicit proxyName fixes the route to that one proxy.
                if (null != proxyName) {
                    XMLData mamaProxyConfig = engineManager_.getEngineProxyProperties(UserTicket.getSystemTicket(), proxyName);
                    if (null == mamaProxyConfig) {
                        String errorMsg = "EngineProxy " + "'" + name_ + "' cannot access remote " + "Engine" + " '" + remoteEngineName + "' because it is misconfigured " + "to go through an UNKNOWN "
                                + "proxyName" + " = " + "'" + proxyName + "'";
                        throw new IllegalStateException(errorMsg);
                    }

                    String replicationRepositoryName;
                    // Follows the proxyToReplicate chain until a proxy without it: A replicating
                    // B, which replicates C, yields C's config, and every hop must exist.
                    do {
                        final String rootProxyName = mamaProxyConfig.getAttributeStringValue("proxyToReplicate", null);
                        replicationRepositoryName = rootProxyName;
                        if (null != rootProxyName) {
                            mamaProxyConfig = engineManager_.getEngineProxyProperties(UserTicket.getSystemTicket(), rootProxyName);

                            if (null == mamaProxyConfig) {
                                String errorMsg = "EngineProxy " + "'" + name_ + "' cannot access remote " + "Engine" + " '" + remoteEngineName + "'" + " because the " + "EngineProxy"
                                        + " '" + proxyName + "' it is accessed through " + "is configured to replicate the non-existent "
                                        + "EngineProxy" + " " + "'" + rootProxyName + "'" + ".";
                                throw new IllegalStateException(errorMsg);
                            }
                        }
                    } while (null != replicationRepositoryName);

                    // An existing cluster is searched for a member with this name and an existing
                    // plain adapter is reused; otherwise a new adapter is created and, for a
                    // cluster, added to it.
                    final IELTEngineAdapter existingAdapter = outwardAdaptersByProxyName_.get(proxyName);
                    if (existingAdapter instanceof ELTEngineProxyCluster) {
                        ftCluster = (ELTEngineProxyCluster) existingAdapter;
                        outAdapter = ftCluster.getAdapterWithName(proxyName);
                    } else if (null != existingAdapter) {
                        outAdapter = existingAdapter;
                    }

                    if (null == outAdapter) {
                        outAdapter = createOutwardAdapter(proxyName, mamaProxyConfig, remoteEngineConfig);
                        if (null == existingAdapter) {
                            outwardAdaptersByProxyName_.put(proxyName, outAdapter);
                            if (!trustedAdaptorsNamesList.contains(proxyName)) {
                                trustedAdaptorsNamesList.add(proxyName);
                            }
                        } else {
                            ftCluster.addAdapter(outAdapter);
                            if (!trustedAdaptorsNamesList.contains(proxyName)) {
                                trustedAdaptorsNamesList.add(proxyName);
                            }
                        }
                    }
                } else {
                    // Without a proxyName, every other proxy is scanned for one that hosts the
                    // engine in its LocalEngineList, after resolving replication.
                    boolean atLeastReachable = false;
                    final String[] allProxies = engineManager_.getEngineProxyNameList(UserTicket.getSystemTicket());
                    for (String pName : allProxies) {
                        XMLData mamaProxyConfig = engineManager_.getEngineProxyProperties(UserTicket.getSystemTicket(), pName);
                        if (mamaProxyConfig.getDocumentRoot() == localProxyConfig.getDocumentRoot() || name_.equals(pName)) {
                            continue; // Skip myself
                        }

                        // if current proxy replicated another proxy, get the configuration of the other proxy;
                        String replicationRepositoryName;
                        do {
                            final String rootProxyName = mamaProxyConfig.getAttributeStringValue("proxyToReplicate", null);
                            replicationRepositoryName = rootProxyName;
                            if (null != rootProxyName) {
                                mamaProxyConfig = engineManager_.getEngineProxyProperties(UserTicket.getSystemTicket(), rootProxyName);

                                if (null == mamaProxyConfig) {
                                    String errorMsg = "EngineProxy " + "'" + name_ + "' cannot access remote " + "Engine" + " '" + remoteEngineName + "'" + " because the " + "EngineProxy"
                                            + " '" + pName + "' it is accessed through " + "is configured to replicate the non-existent "
                                            + "EngineProxy" + " " + "'" + rootProxyName + "'" + ".";
                                    throw new IllegalStateException(errorMsg);
                                }
                            }
                        } while (null != replicationRepositoryName);

                        //skip proxies that do not host the remote engine locally
                        if (null == findEngineConfig(mamaProxyConfig, "LocalEngineList", remoteEngineName)) {
                            continue;
                        }

                        final IELTEngineAdapter existingAdapter = outwardAdaptersByProxyName_.get(pName);
                        if (existingAdapter instanceof ELTEngineProxyCluster) {
                            // All clustered routes to one engine must go through the same cluster.
                            if (null != ftCluster && ftCluster != existingAdapter) {
                                ELTEngineProxyCluster otherCluster = (ELTEngineProxyCluster) existingAdapter;
                                String errorMsg = "EngineProxy" + " '" + name_ + "'" + " is not permitted to access " + "Engine" + " '" + remoteEngineName + "'" + " through "
                                        + "FaultToleranceCluster" + " '" + ftCluster.getClusterName() + "' AND '" + otherCluster.getClusterName() + "'.";
                                throw new IllegalStateException(errorMsg);
                            }
                            ftCluster = (ELTEngineProxyCluster) existingAdapter;
                            outAdapter = ftCluster.getAdapterWithName(pName);
                            if (!trustedAdaptorsNamesList.contains(pName)) {
                                trustedAdaptorsNamesList.add(pName);
                            }
                        } else if (null != existingAdapter) { //non-clustered proxy: only one such proxy may be used
                            // A non-clustered proxy cannot be combined with a cluster or with a
                            // second non-clustered proxy for the same engine.
                            if (null != ftCluster) {
                                String errorMsg = "EngineProxy" + " '" + name_ + "'" + " is not permitted to access " + "Engine" + " '" + remoteEngineName + "'" + " through "
                                        + "NON-CLUSTERED " + "EngineProxy" + " '" + existingAdapter.getComponentName() + "' AND " + "FaultToleranceCluster" + " '" + ftCluster.getClusterName()
                                        + "'.";
                                throw new IllegalStateException(errorMsg);
                            } else if (null != outAdapter) {
                                String errorMsg = "EngineProxy" + " '" + name_ + "'" + " is not permitted to access " + "Engine" + " '" + remoteEngineName + "'" + " through "
                                        + "NON-CLUSTERED " + "EngineProxy" + "s " + "'" + outAdapter.getComponentName() + "' AND " + "'" + existingAdapter.getComponentName() + "'" + ".";
                                throw new IllegalStateException(errorMsg);
                            }
                            outAdapter = existingAdapter;
                            if (!trustedAdaptorsNamesList.contains(pName)) {
                                trustedAdaptorsNamesList.add(pName);
                            }
                        } else {
                            outAdapter = null;
                        }

                        // A proxy that hosts the engine but has no entry yet gets a new outward
                        // adapter.
                        if (null == outAdapter) {
                            outAdapter = createOutwardAdapter(pName, mamaProxyConfig, remoteEngineConfig);
                            if (null == existingAdapter) {
                                outwardAdaptersByProxyName_.put(pName, outAdapter);
                                if (!trustedAdaptorsNamesList.contains(pName)) {
                                    trustedAdaptorsNamesList.add(pName);
                                }
                            } else {
                                ftCluster.addAdapter(outAdapter);
                                if (!trustedAdaptorsNamesList.contains(pName)) {
                                    trustedAdaptorsNamesList.add(pName);
                                }
                            }
                        }

                        // mark that the remote engine is reachable - even if the adapter existed before
                        if (!atLeastReachable) {
                            // Stays true once any hosting proxy has yielded an adapter, whether
                            // created now or reused.
                            atLeastReachable = null != outAdapter;
                        }
                    }

                    // An unreachable engine is logged and its connections are left unmapped, so
                    // calls for them fail as unknown.
                    if (false == atLeastReachable) {
                        ELTSystem.getLogFacility().error().write(0, new Object[] { "EngineProxy", " '", name_, "' cannot access remote ", "Engine", " '", remoteEngineName, "' because NO ",
                                "EngineProxy", " has '", remoteEngineName, "' listed in it's ", "LocalEngineList" });
                        continue;
                    }
                }
                // map the remote engine's connections to the cluster or adapter used to reach it
                final ISizedIterator connectIter = //
                        remoteEngineFullConfig.getDocumentPartsByTagName("AssociatedConnection");

                // A cluster takes precedence over a plain adapter in the mapping, so lookups
                // resolve the active member at call time.
                while (connectIter.hasNext()) {
                    final XMLData connectionConfig = (XMLData) connectIter.next();
                    final String connName = connectionConfig.getAttributeStringValue("name");
                    if (null != ftCluster) {
                        adaptersByConnectionName_.put(connName, ftCluster);
                        ELTSystem.getLogFacility().debug().write(2, //
                                new Object[] { "EngineProxy", " '", name_, "' will access ", "Connection", " '", connName, "' thru ", "FaultToleranceCluster", " '", ftCluster.getClusterName(), "'" });

                    } else if (null != outAdapter) {
                        adaptersByConnectionName_.put(connName, outAdapter);
                        ELTSystem.getLogFacility().debug().write(2, //
                                new Object[] { "EngineProxy", " '", name_, "' will access ", "Connection", " '", connName, "' thru remote ", "EngineProxy", " '", outAdapter.getComponentName(), "'" });
                    }
                }
            }

            // remove the outward adapters that are no longer used (clusters are kept)
            final String[] questionableAdapters = UtilityFunctions.excludeFromArray(updatedAdaptorsNamesList, trustedAdaptorsNamesList.toArray(new String[trustedAdaptorsNamesList.size()]));
            // Unused entries that map to clusters are kept.
            for (String proxyName : questionableAdapters) {
                if (!(outwardAdaptersByProxyName_.get(proxyName) instanceof ELTEngineProxyCluster)) {
                    outwardAdaptersByProxyName_.remove(proxyName);
                }
            }
        }

        // create an outward adapter to the proxy used for message retrieval, if configured
        if (retrieveMessagesFromProxy != null && (null == outwardAdaptersByProxyName_ || !outwardAdaptersByProxyName_.containsKey(retrieveMessagesFromProxy))) {
            if (null == outwardAdaptersByProxyName_) {
                outwardAdaptersByProxyName_ = new HashMap<>();
            }
            // The retrieval proxy's adapter is built with an empty engine config, so its kind
            // falls back to the default middleware.
            String proxyName = retrieveMessagesFromProxy;
            XMLData localProxyConfigCopy = engineManager_.getEngineProxyProperties(UserTicket.getSystemTicket(), proxyName);
            outwardAdaptersByProxyName_.put(retrieveMessagesFromProxy, createOutwardAdapter(proxyName, localProxyConfigCopy, XMLData.EMPTY_DOCUMENT));
        }
    }

    @Nonnull
    private IELTEngineAdapter createOutwardAdapter(final String proxyName, final XMLData mamaProxyConfig, @Nonnull final XMLData engineConfig) {
        IELTEngineAdapter adapter = null;

        String adapterKind = engineConfig.getAttributeStringValue("kind", GlobalSystem.getDefaultObjectMiddleware());
        XMLData oAdapterConfig = (outwardAdapterConfig_ != null ? outwardAdapterConfig_ : GlobalSystem.getObjectMiddleware(adapterKind));
        if (null != oAdapterConfig) {
            oAdapterConfig = oAdapterConfig.clone();
        } else {
            oAdapterConfig = XMLData.valueOf("<?xml version=\"1.0\"?>\n" //
                    + "<" + "OutwardAdapter" + "/>");
            oAdapterConfig.setAttributeValue("kind", adapterKind);
        }

        // overlay the remote proxy's inward adapter settings of the same kind
        final XMLData inwardAdapterList = mamaProxyConfig.getDocumentPart("InwardAdapterList", false);
        if (null != inwardAdapterList) {
            XMLData middlewareConfig = inwardAdapterList.getDocumentPart(new XMLDataPathElement("InwardAdapter", "kind", adapterKind), false);

            if (null != middlewareConfig) {
                oAdapterConfig.copyData(middlewareConfig);
            }
        }
        oAdapterConfig.copyAttributes(engineConfig);
        oAdapterConfig.setAttributeValue("name", proxyName);

        // Only RMI is supported; the class is loaded by reflection with a (String, XMLData)
        // constructor, and any other kind throws BadConfigInfoException.
        if (adapterKind.equals("RMI")) {
            String adapterClassName = ELTRmiOutwardEngineAdapter.class.getName();
            try {
                Class<?> adapterClass = Class.forName(adapterClassName);
                Constructor<?> adapterConstructor = adapterClass.getConstructor(String.class, XMLData.class);
                adapter = (IELTEngineAdapter) adapterConstructor.newInstance(proxyName, oAdapterConfig);
                ((ELTOutwardEngineAdapterBase) adapter).setAsyncCallbackListenerProxy(asyncCallbackListenerProxy_, name_);
                // When connections to event brokers are made on demand, the adjacent event broker
                // of the target proxy is connected here.
                if (ELTSystem.defineEventBrokerConnectionsOnDemand()) {
                    ((ESConnection) ELTSystem.getTopicConnection()).getEventBroker().connectToAdjacentEventBroker(proxyName);
                }
                ELTSystem.getLogFacility().debug().write(2, new Object[] { "EngineProxy", " '", name_, "' created an outward adapter to access ", "EngineProxy", " '", proxyName, "'" });
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException | JMSException ex) {
                ELTSystem.getLogFacility().error().write(ex);
                String remoteEngineName = engineConfig.getAttributeStringValue("name");
                String errorMsg = "EngineProxy " + "'" + name_ + "' cannot access remote " + "Engine" + " '" + remoteEngineName + "'" + " because it is unable to create an outward adapter to "
                        + "proxyName" + " '" + proxyName + "'";
                throw new IllegalStateException(errorMsg);
            }
        } else {
            String errorMsg = "EngineProxy '" + name_ + "' does not support " + adapterKind + " type adapters";
            throw new BadConfigInfoException(errorMsg);
        }
        return adapter;
    }

    private final ELTInprocessEngineAdapter createInprocessAdapter(final XMLData engineConfig) {
        return new ELTInprocessEngineAdapter(this, engineConfig);
    }

    /**
     * Starts from the global middleware config for the kind, or a minimal element, and overlays
     * this proxy's own InwardAdapter entry of the same kind.
     */
    private final Object createInwardAdapterFromConfig(String adapterKind) {
        XMLData adapterConfig = GlobalSystem.getObjectMiddleware(adapterKind);
        if (null != adapterConfig) {
            adapterConfig = adapterConfig.clone();
        } else {
            adapterConfig = XMLData.valueOf("<?xml version=\"1.0\"?>\n" //
                    + "<" + "InwardAdapter" + "/>");
            adapterConfig.setAttributeValue("kind", adapterKind);
        }

        XMLData localProxyCfg = engineManager_.getEngineProxyProperties(UserTicket.getSystemTicket(), name_);

        //check if we need to override some params of inward adapters
        XMLData inwardAdapterslist = localProxyCfg.getDocumentPart("InwardAdapterList", false);
        if (null != inwardAdapterslist) {
            XMLData mamaAdapterConfig = inwardAdapterslist.getDocumentPart(new XMLDataPathElement("InwardAdapter", "kind", adapterKind), false);
            if (null != mamaAdapterConfig) {
                adapterConfig.copyData(mamaAdapterConfig);
            }
        }

        return createInwardAdapter(adapterKind, adapterConfig);
    }

    private final Object createInwardAdapter(final String adapterKind, final XMLData adapterConfig) {
        // Defaults the adapter name to this proxy's name.
        if (!adapterConfig.isAttributeSet("name")) {
            adapterConfig.setAttributeValue("name", name_);
        }

        Object adapter = null;

        // Only RMI is supported; a construction failure is logged and null is returned, and the
        // kind is not recorded, so a later pass tries again.
        if (adapterKind.equals("RMI")) {
            String adapterClassName = "com.zalrizo.eltrader.engine.rmi.ELTRmiInwardEngineAdapter";
            try {
                Class<?> adapterClass = Class.forName(adapterClassName);
                Constructor<?> adapterConstructor = adapterClass.getConstructor(ELTEngineProxy.class, XMLData.class);
                adapter = adapterConstructor.newInstance(this, adapterConfig);
                inwardAdaptersByKind_.add(adapterKind);
                ELTSystem.getLogFacility().debug().write(2, new Object[] { "EngineProxy", " '", name_, "' has created an inward adapter of ", "kind", "='", adapterKind, "'." });
            } catch (Exception ex) {
                ELTSystem.getLogFacility().error().write(ex);
            }
        } else {
            String errorMsg = "EngineProxy '" + name_ + "' does not support '" + adapterKind + "' type inward middleware adapters";
            throw new BadConfigInfoException(errorMsg);
        }

        return adapter;
    }

    /**
     * Entries are scanned from last to first. A lone "*" returns every accessible name; a pattern
     * splits at its first "*" into prefix and suffix; an exact name is kept if accessible,
     * otherwise it is logged and dropped; empty entries are dropped.
     */
    private final String[] resolveConnectionNames(final XMLData configProperties) throws ELTInvalidConfigPropertiesException {

        // resolve connection name list, wildcard symbols and empty list
        String[] subscriptionConnectionNames = configProperties.getAttributeArrayValue("connectionNames", true);
        // A missing or empty list is rejected as specifying no connections.
        if (null == subscriptionConnectionNames || 0 == subscriptionConnectionNames.length) {
            throw ELTInvalidConfigPropertiesException.createNoConnectionsSpecifiedException();
        }

        // map that maps connection name to connection name uniquely
        final Map eltConelectionNames = getAllConnectionNames();
        // Names go into a map keyed by themselves, so repeats collapse and the result follows the
        // map's order rather than the input's.
        final Map filteredConnectionNames = new HashMap(getAllConnectionNames().size(), 1.0f);
        boolean updatedItems = false;

        for (int i = subscriptionConnectionNames.length - 1; 0 <= i; i--) {
            if (null != subscriptionConnectionNames[i] && 0 != subscriptionConnectionNames[i].length()) {
                if (subscriptionConnectionNames[i].equals("*")) {
                    //wildcard: all connections accessible via this proxy
                    subscriptionConnectionNames = (String[]) eltConelectionNames.values().toArray(new String[eltConelectionNames.size()]);
                    // The wildcard result replaces everything; names gathered earlier from
                    // positions after the "*" are discarded.
                    updatedItems = false;
                    break;
                }

                final int index = subscriptionConnectionNames[i].indexOf("*");
                if (-1 != index) {
                    String prefix;
                    String suffix;
                    if (0 != index) {
                        prefix = subscriptionConnectionNames[i].substring(0, index);
                    } else {
                        prefix = null;
                    }
                    if (index < subscriptionConnectionNames[i].length() - 1) {
                        suffix = subscriptionConnectionNames[i].substring(index + 1);
                    } else {
                        suffix = null;
                    }

                    for (Object value : eltConelectionNames.values()) {
                        final String mamaConnectionName = (String) value;
                        // With accessible names {FIX_A, FIX_B, OMS}, the entry "FIX*" gets prefix
                        // "FIX" and no suffix and matches FIX_A and FIX_B; "*_B" matches only
                        // FIX_B.
                        if ((null != prefix && !mamaConnectionName.startsWith(prefix)) || //
                                (null != suffix && !mamaConnectionName.endsWith(suffix))) {
                            continue;
                        }
                        filteredConnectionNames.put(mamaConnectionName, mamaConnectionName);
                    }
                    updatedItems = true;
                } else {
                    if (eltConelectionNames.containsKey(subscriptionConnectionNames[i])) {
                        filteredConnectionNames.put(subscriptionConnectionNames[i], subscriptionConnectionNames[i]);
                    } else {
                        //the connection is not accessible via this proxy: skip it and log the case
                        ELTSystem.getLogFacility().warning().write( //
                                new Object[] { "Engine proxy ", name_, ": Unable to subscribe to connection '", subscriptionConnectionNames[i], "' because it is not configured to be accessible by the " + "local engine proxy." });
                        updatedItems = true;
                    }
                }
            } else {
                //clean up the list
                updatedItems = true;
            }
        }

        // fill the list of connection names with what's remained
        if (updatedItems) {
            // When every entry was an accessible exact name, the flag stays false and the input
            // array is returned as given, repeats included.
            subscriptionConnectionNames = (String[]) filteredConnectionNames.values().toArray(new String[filteredConnectionNames.size()]);
        }

        return subscriptionConnectionNames;
    }

    /**
     * A null or empty list is returned unchanged before the event flags are checked, so it never
     * raises the no-events exception.
     */
    private final String[] buildEventDestinations(final String[] eltConnectionNames, final XMLData configProperties) throws ELTInvalidConfigPropertiesException {
        if (null == eltConnectionNames || 0 == eltConnectionNames.length) {
            return eltConnectionNames;
        }

        String[] eventDestinations;
        final boolean subscribeToAppMsgs = configProperties.getAttributeBooleanValue("subscribeForAppMsgs", false);
        final boolean subscribeToAdminMsgs = configProperties.getAttributeBooleanValue("subscribeForAdminMsgs", false);
        final boolean subscribeToConnInfo = configProperties.getAttributeBooleanValue("subscribeForConnInfo", false);

        int destCount = 0;
        if (subscribeToAppMsgs) {
            destCount++;
        }
        if (subscribeToAdminMsgs) {
            destCount++;
        }
        if (subscribeToConnInfo) {
            destCount++;
        }
        if (destCount == 0) {
            throw ELTInvalidConfigPropertiesException.createNoEventsSpecifiedException();
        }
        // One destination per connection per selected event type: two connections with app
        // messages and connection info give four entries, [app(c2), info(c2), app(c1), info(c1)].
        eventDestinations = new String[eltConnectionNames.length * destCount];
        int destIdx = 0;

        //build the array of event destination names...
        final Object[] arr = new Object[1];
        for (int i = eltConnectionNames.length - 1; i >= 0; i--) {
            arr[0] = eltConnectionNames[i];

            if (subscribeToAdminMsgs) {
                eventDestinations[destIdx++] = JMSSystem.getDestinationNameBuilderManager().getDestinationNameBuilder("newAdminMsg").buildDestinationName(arr);
            }
            if (subscribeToAppMsgs) {
                eventDestinations[destIdx++] = JMSSystem.getDestinationNameBuilderManager().getDestinationNameBuilder("newAppMsg").buildDestinationName(arr);
            }
            if (subscribeToConnInfo) {
                eventDestinations[destIdx++] = JMSSystem.getDestinationNameBuilderManager().getDestinationNameBuilder("connInfo").buildDestinationName(arr);
            }
        }
        return eventDestinations;
    }

    private String[] selectNonQueuedConnections(final String[] mamaConnectionNames, final XMLData configProperties) throws ELTInvalidConfigPropertiesException {
        return selectConnections(mamaConnectionNames, configProperties, false);
    }

    private String[] selectQueuedConnections(final String[] mamaConnectionNames, final XMLData configProperties) throws ELTInvalidConfigPropertiesException {
        return selectConnections(mamaConnectionNames, configProperties, true);

    }

    /**
     * Without "subscribeDirectly", a connection is kept when its sending-queue use equals the
     * requested selection. With it, true sends every connection to the direct (non-queued) call
     * and none to the queued call, and false does the reverse.
     */
    private final String[] selectConnections(final String[] mamaConnectionNames, final XMLData configProperties, final boolean selectIfUsesSendingQueue) throws ELTInvalidConfigPropertiesException {
        String[] eltConnectionNames = mamaConnectionNames;

        // 1. select only connections that shall be processed by this method
        String dontUseFilters = configProperties.getAttributeStringValue("subscribeDirectly", null);
        if (dontUseFilters == null) {
            // keep connections whose use of the sending queue matches the requested selection

            final List<String> itemsList = new ArrayList<>(eltConnectionNames.length);
            for (String subscriptionConnectionName : eltConnectionNames) {
                if (!(ELTEngineUtil.getUseSendingQueue(new ELTConnectionName(subscriptionConnectionName)) ^ selectIfUsesSendingQueue)) {
                    itemsList.add(subscriptionConnectionName);
                }
            }
            eltConnectionNames = itemsList.toArray(new String[itemsList.size()]);
        }
        //...else, "subscribeDirectly" explicitly decides whether all connections
        //are subscribed directly or through JMS topics.
        else if (!(configProperties.getAttributeBooleanValue("subscribeDirectly") ^ selectIfUsesSendingQueue)) {
            eltConnectionNames = EmptyArrays.STRING_ARRAY;
        }
        return eltConnectionNames;
    }

    private void addSubscription(final IEventListener eventListener, final String[] eventDestinations) throws JMSException {
        synchronized (subscribers_) {
            // A subscriber is created the first time a listener subscribes and reused afterwards.
            ELTEngineSubscriber subscriber = subscribers_.get(eventListener);
            if (subscriber == null) {
                subscriber = new ELTEngineSubscriber(eventListener);
                subscribers_.put(eventListener, subscriber);
            }
            subscriber.subscribe(eventDestinations);
        }
    }

    private void removeSubscription(final IEventListener eventListener, final String[] eventDestinations) throws JMSException {
        synchronized (subscribers_) {
            ELTEngineSubscriber subscriber = subscribers_.get(eventListener);
            if (null != subscriber) {
                subscriber.unsubscribe(eventDestinations);
                //No more subscribers left, remove the entry.
                if (subscriber.getSubscriberCount() == 0) {
                    subscriber = subscribers_.remove(eventListener);
                    if (null != subscriber) {
                        subscriber.close();
                    }
                }
            }
        }
    }

    /**
     * Returns null when the named list or the engine entry is absent.
     */
    private static final XMLData findEngineConfig(XMLData mamaConfig, final String engineListName, final String remoteEngineName) {
        XMLData remoteEngineList = mamaConfig.getDocumentPart(engineListName, false);
        XMLData remoteEngineConfig = null;
        if (null != remoteEngineList) {
            remoteEngineConfig = //
                    remoteEngineList.getDocumentPart(new XMLDataPathElement("Engine", "name", remoteEngineName), false);
        }

        return remoteEngineConfig;
    }

    synchronized IELTMessageLogFacility getDefaultLogFacility() {
        return ELTLogFacilityUtil.getDefaultLogFacility();
    }

    public String getEngineName(final ELTConnectionName connectionName) {
        // Null for connections no engine lists.
        return (String) engineNamesByConnectionName_.get(connectionName);
    }

    public synchronized String getRemoteProxyName(final ELTConnectionName connectionName) {
        // A cluster yields the name of its active member, or null when it has none; in-process and
        // unknown connections yield null.
        IELTEngineAdapter adapter = adaptersByConnectionName_.get(connectionName.getName());
        if (adapter instanceof ELTEngineProxyCluster) {
            IELTEngineAdapter activeProxyAdapter = ((ELTEngineProxyCluster) adapter).getActiveProxyAdapter();
            return activeProxyAdapter == null ? null : activeProxyAdapter.getComponentName();
        }

        if (null == adapter || adapter instanceof ELTInprocessEngineAdapter) {
            return null;
        }
        return adapter.getComponentName();
    }

    public boolean isConnectionAcceptingMessages(ELTConnectionName connectionName) {
        boolean isAcceptingMessages;
        try {
            // A connection accepts messages when it is connected, or when pending messages are
            // released on connect; unavailable connections and any other failure, including
            // unknown names, count as not accepting.
            isAcceptingMessages = isConnected(UserTicket.getSystemTicket(), connectionName) || doReleasePendingMessagesOnConnect(connectionName);
        } catch (ELTConnectionUnavailableException e) {
            isAcceptingMessages = false;
        } catch (Exception e) {
            e.printStackTrace();
            ELTSystem.getLogFacility().warning().write("Illegal connection name: " + connectionName);
            isAcceptingMessages = false;
        }
        return isAcceptingMessages;
    }

    public ELTConnectionName[] getConnectionsAcceptingMessages(ELTConnectionName[] connectionNames) {
        // Keeps the input order of the accepted connections.
        List<ELTConnectionName> list = new ArrayList<>();
        for (int i = 0; i < connectionNames.length; i++) {
            if (isConnectionAcceptingMessages(connectionNames[i])) {
                list.add(connectionNames[i]);
            }
        }
        return list.toArray(new ELTConnectionName[0]);
    }

    @Override
    public void putOnHold(UserTicket ticket, ELTConnectionName connection, String holdReason) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
        getEngineAdapter(connection).putOnHold(ticket, connection, holdReason);
    }

    @Override
    public boolean setStandbyMode(UserTicket ticket, ELTConnectionName connectionName, boolean standbyMode) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
        return getEngineAdapter(connectionName).setStandbyMode(ticket, connectionName, standbyMode);
    }

    @Override
    public boolean getStandbyMode(UserTicket ticket, ELTConnectionName connectionName) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
        return getEngineAdapter(connectionName).getStandbyMode(ticket, connectionName);
    }

    @Override
    public boolean setMaintenanceMode(UserTicket ticket, ELTConnectionName connectionName, boolean maintenance, String maintenanceReason) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
        // The adapter is resolved first, so an unknown connection fails before the engine manager
        // records the mode change.
        final IELTEngineAdapter engineAdapter = getEngineAdapter(connectionName);
        engineManager_.setMaintenanceMode(connectionName, maintenance, maintenanceReason);
        return engineAdapter.setMaintenanceMode(ticket, connectionName, maintenance, maintenanceReason);
    }

    @Override
    public boolean isMaintenanceMode(UserTicket ticket, ELTConnectionName connectionName) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
        return getEngineAdapter(connectionName).isMaintenanceMode(ticket, connectionName);
    }

    @Override
    public String getMaintenanceReason(UserTicket ticket, ELTConnectionName connectionName) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
        return getEngineAdapter(connectionName).getMaintenanceReason(ticket, connectionName);
    }

    @Override
    public String getHoldReason(UserTicket ticket, ELTConnectionName connectionName) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
        return getEngineAdapter(connectionName).getHoldReason(ticket, connectionName);
    }

    @Override
    public void removeFromHold(UserTicket ticket, ELTConnectionName connectionName) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
        getEngineAdapter(connectionName).removeFromHold(ticket, connectionName);
    }

    @Override
    public boolean isOnHold(UserTicket ticket, ELTConnectionName connectionName) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
        return getEngineAdapter(connectionName).isOnHold(ticket, connectionName);
    }

    final void deactivate() {
        // Only a proxy that belongs to a cluster deactivates itself, and it then marks the process
        // unhealthy.
        if (null != clusterName_) {
            engineManagerListener_.deactivate();
            GlobalSystem.setProcessIsHealthy(false);
        }
    }

    protected Map getAllConnectionNames() {
        // Double-checked lazy build under the instance lock; when no connections exist, null is
        // returned and nothing is cached, so the next call tries again.
        if (null == connectionNames_) {
            synchronized (this) {
                //double check the access...
                if (null == connectionNames_) {
                    final ELTConnectionName[] allEngineConnectionNames = getConnectionNameList(GlobalSystem.getUserTicket());
                    if (null == allEngineConnectionNames || 0 == allEngineConnectionNames.length) {
                        return connectionNames_;
                    }

                    // Each name maps to itself, which lets resolveConnectionNames test membership
                    // and iterate over the values.
                    connectionNames_ = new HashMap(allEngineConnectionNames.length, 1.0f);
                    for (int i = allEngineConnectionNames.length - 1; 0 <= i; i--) {
                        connectionNames_.put(allEngineConnectionNames[i].getName(), allEngineConnectionNames[i].getName());
                    }
                }
            }
        }

        return connectionNames_;
    }

    protected final XMLData getProxyConfig() {
        // A missing proxy config is fatal.
        XMLData localProxyConfig = engineManager_.getEngineProxyProperties(UserTicket.getSystemTicket(), name_);
        if (null == localProxyConfig) {
            String errorMsg = "No configuration found for Engine Proxy " + name_;
            throw new IllegalStateException(errorMsg);
        }

        // Follows a single proxyToReplicate hop and returns the replicated proxy's config, failing
        // if that config is missing.
        final String repositoryProxyName = localProxyConfig.getAttributeStringValue("proxyToReplicate", null);
        if (null != repositoryProxyName) {
            localProxyConfig = engineManager_.getEngineProxyProperties(UserTicket.getSystemTicket(), repositoryProxyName);
            if (null == localProxyConfig) {
                String errorMsg = "Replication configuration" + "  " + "'" + repositoryProxyName + "'" + " is missed for " + "EngineProxy" + " '" + name_ + "'" + ".";
                throw new IllegalStateException(errorMsg);
            }
        }
        return localProxyConfig;
    }

    public IELTDispatcher getDispatcher(ELTConnectionName connectionName) {
        final IELTEngineAdapter adapter;

        synchronized (this) {
            // Only the map lookup holds the lock; the dispatcher is fetched outside it.
            adapter = adaptersByConnectionName_.get(connectionName.getName());
        }

        IELTDispatcher fighter = null;
        // Only in-process connections have a dispatcher here; remote, clustered and unknown
        // connections return null, as does an unavailable dispatcher after logging.
        if (adapter instanceof ELTInprocessEngineAdapter) {
            ELTInprocessEngineAdapter eAdapter = (ELTInprocessEngineAdapter) adapter;
            try {
                fighter = eAdapter.getDispatcher(UserTicket.getSystemTicket(), connectionName);
            } catch (ELTConnectionUnavailableException e) {
                ELTSystem.getLogFacility().error().write(e);
            }
        }

        return fighter;
    }

    @Override
    public void mute(UserTicket ticket, ELTConnectionName connectionName, String reason) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
        getEngineAdapter(connectionName).mute(ticket, connectionName, reason);
    }

    @Override
    public String getMuteReason(UserTicket ticket, ELTConnectionName connectionName) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
        return getEngineAdapter(connectionName).getMuteReason(ticket, connectionName);
    }

    @Override
    public void unmute(UserTicket ticket, ELTConnectionName connectionName) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
        getEngineAdapter(connectionName).unmute(ticket, connectionName);
    }

    @Override
    public boolean isMuted(UserTicket ticket, ELTConnectionName connectionName) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
        return getEngineAdapter(connectionName).isMuted(ticket, connectionName);
    }

    public String setLocalConfig(String key, String value) {
        // Affects only the calling thread's configurator.
        return localConfigs.get().setPropertyValue(key, value);
    }

    public String getLocalConfig(String key) {
        return localConfigs.get().get(key);
    }

    public String removeLocalConfig(String key) {
        return localConfigs.get().remove(key);
    }

    public void setLocalConfig(Configurator<String, String> configurator) {
        // Null clears the current thread's configurator; a non-null value becomes that thread's
        // configurator for later calls on the same thread.
        if (configurator == null) {
            localConfigs.get().clear();
        } else {
            localConfigs.set(configurator);
        }
    }

    public Configurator<String, String> getLocalConfig() {
        return localConfigs.get();
    }

    public void clearLocalConfig() {
        localConfigs.get().clear();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Singleton uninitializer that may be registered more than once but tears the proxy down only
     * on its first run.
     */
    protected static class UnInitializer implements IUninitializer {
        private static final UnInitializer instance = new UnInitializer();

        private final MutableBoolean initialized;

        private UnInitializer() {
            initialized = new MutableBoolean(true);
        }

        public final static IUninitializer getInstance() {
            return instance;
        }

        @Override
        public final synchronized void uninitialize() {

            // Does nothing when no proxy was ever created.
            final ELTEngineProxy proxy = ELTEngineProxy.instance;
            synchronized (initialized) {
                // The flag is flipped under its own lock, so only the first caller goes on to the
                // teardown.
                if (false == initialized.getValue() || proxy == null) {
                    return; //already uninitialized
                }
                initialized.setValue(false);
            }

            try {
                ELTSystem.getLogFacility().warning().write( //
                        new Object[] { COMPONENT_TYPE + " ", proxy.getComponentName(), " uninitializing." });

                // A failure while closing is logged and the remaining steps still run.
                proxy.close();
            } catch (Exception e) {
                EventService.getLogFacility().warning().write(e);
            }

            // The MQ gateway is stopped only if it was initialized, and a failure there is only
            // logged.
            if (ELTMqSystem.isInitialized()) {
                try {
                    ELTMqSystem.uninitialize();
                } catch (Exception e) {
                    ELTSystem.getLogFacility().warning().write(e);
                }
            }

            // Stop and unregister remote direct subscribers.
            proxy.uninitDirectSubscribers();

            ELTSystem.getLogFacility().info().write(2, //
                    new Object[] { COMPONENT_TYPE + " ", proxy.getComponentName(), " completed uninitialize." });
        }
    }

    /**
     * Performs initialization routines that can only be done when ELT Engine proxy completes initialization.
     */
    protected class LocalInitializer implements IInitializer {

        public void initialize() {
            // Runs on a daemon thread so activation does not wait for schedules or the MQ gateway,
            // and the thread cannot keep the process alive.
            ELTThreadGroup.createThreadAsDaemon(new Runnable() {
                @Override
                public void run() {
                    startSchedules();
                    initializeMqGateway();
                }
            }, getComponentName() + " local initializer thread").start();
        }

    }

    /**
     * Hidden command that writes raw data straight to the socket of a connected in-process
     * connection; it takes exactly two parameters.
     */
    public static class SendWireDataCmdHandler extends ELTCmdSelfRegistrar implements IHiddenCmdHandler {
        private static final String filePrefix = "file:";
        public static final String COMMAND = "sendWireData";
        private static final String usage = "Usage: " + SendWireDataCmdHandler.COMMAND + " <connectionName> [<" + SendWireDataCmdHandler.filePrefix + "path_to_file_with_garbage> | <garbage>]";
        public static final String DESCRIPTION = "Sends data to the socket.\n" + SendWireDataCmdHandler.usage;

        @Override
        public String getCommand() {
            return SendWireDataCmdHandler.COMMAND;
        }

        @Override
        public String getDescription() {
            return SendWireDataCmdHandler.DESCRIPTION;
        }

        @Override
        public int commandEntered(Writer writer, String command, String[] parms) {
            try {
                ELTConnectionName connectionName = null;
                String dataToSend = null;

                if (parms.length == 2) {
                    connectionName = new ELTConnectionName(parms[0]);

                    if (!ELTEngineProxy.getInstance().isConnected(UserTicket.getSystemTicket(), connectionName)) {
                        UtilityFunctions.writeln(writer, "Connection should be connected.");
                        // Returns 1 when the connection is not connected, but 0 when it is not
                        // local.
                        return 1;
                    }
                    dataToSend = parms[1];

                    if (dataToSend.startsWith(SendWireDataCmdHandler.filePrefix)) {
                        String fileName = dataToSend.substring(SendWireDataCmdHandler.filePrefix.length(), dataToSend.length());
                        // With the "file:" prefix, only the first line of the file is sent.
                        dataToSend = new BufferedReader(new InputStreamReader(new FileInputStream(fileName))).readLine();
                    }

                    // connection type 0 is the in-process type
                    if (ELTEngineUtil.getConnectionType(connectionName) != 0) {
                        UtilityFunctions.writeln(writer, "Connection should be local.");
                        return 0;
                    }

                    // Assumes that an in-process connection's dispatcher is an ELTDispatcher; any
                    // exception is logged and returns 1.
                    final ELTDispatcher dispatcher = (ELTDispatcher) ELTEngineProxy.getInstance().getDispatcher(connectionName);

                    // The text is encoded with the platform's default charset and flushed
                    // immediately.
                    dispatcher.getSocket().getOutputStream().write(dataToSend.getBytes());
                    dispatcher.getSocket().getOutputStream().flush();
                } else {
                    UtilityFunctions.writeln(writer, "Wrong parameters. " + SendWireDataCmdHandler.usage);
                    return 1;
                }
            } catch (Exception e) {
                ELTSystem.getLogFacility().error().write(e);
                return 1;
            }
            return 0;
        }

    }

    /**
     * Hidden command that shows or changes validation modes for connections matching a name or
     * mask; it takes one to three parameters.
     */
    public static class ValidateMessageCmdHandler extends ELTCmdSelfRegistrar implements IHiddenCmdHandler {
        public static final String ON = ELTValidationMode.ON.getName();
        public static final String REQUIRED_ONLY = ELTValidationMode.REQUIRED_ONLY.getName();
        public static final String OFF = ELTValidationMode.OFF.getName();

        public static final String IN = "in";
        public static final String OUT = "out";
        public static final String COMMAND = "validateMessages";
        private static final String usage = "Usage: " + ValidateMessageCmdHandler.COMMAND + " <connectionName|connectionMask> [" + ValidateMessageCmdHandler.ON + "|"
                + ValidateMessageCmdHandler.REQUIRED_ONLY + "|" + ValidateMessageCmdHandler.OFF + "] [" + ValidateMessageCmdHandler.IN + "|"
                + ValidateMessageCmdHandler.OUT + "]";
        public static final String DESCRIPTION = "Displays or changes message validation on connection.\n" + ValidateMessageCmdHandler.usage;

        @Override
        public String getCommand() {
            return ValidateMessageCmdHandler.COMMAND;
        }

        @Override
        public String getDescription() {
            return ValidateMessageCmdHandler.DESCRIPTION;
        }

        @Override
        public int commandEntered(final Writer finalWriter, String command, String[] parms) {
            try {
                if (parms.length >= 1 && parms.length <= 3) {
                    final ELTValidationMode newMode;
                    boolean changeMode = false;

                    if (parms.length >= 2) {
                        try {
                            // An unknown mode name prints the usage and returns 1.
                            newMode = ELTValidationMode.decode(parms[1]);
                            changeMode = true;
                        } catch (IllegalArgumentException ex) {
                            UtilityFunctions.writeln(finalWriter, "Wrong parameters." + ValidateMessageCmdHandler.usage);
                            return 1;
                        }
                    } else {
                        newMode = null;
                    }

                    final boolean changeIn;
                    final boolean changeOut;
                    if (parms.length >= 3) {
                        String type = parms[2];
                        if (!ValidateMessageCmdHandler.IN.equalsIgnoreCase(type) && !ValidateMessageCmdHandler.OUT.equalsIgnoreCase(type)) {
                            UtilityFunctions.writeln(finalWriter, "Wrong parameters." + ValidateMessageCmdHandler.usage);
                            return 1;
                        }
                        // The direction is case-insensitive; without one, both incoming and
                        // outgoing validation are changed.
                        changeIn = ValidateMessageCmdHandler.IN.equalsIgnoreCase(type);
                        changeOut = ValidateMessageCmdHandler.OUT.equalsIgnoreCase(type);
                    } else {
                        changeIn = changeOut = true;
                    }

                    // Copies into final locals so the anonymous visitor can capture them.
                    final boolean finalChangeValidation = changeMode;
                    final ELTValidationMode finalNewValidation = newMode;

                    ELTAbstractConnectionVisitor visitor = new ELTAbstractConnectionVisitor() {

                        @Override
                        public void visitConnection(ELTConnectionName connectionName) throws ELTStopVisitingException {
                            // connection type 1 is the external type
                            if (ELTEngineUtil.getConnectionType(connectionName) == 1) {
                                UtilityFunctions.writeln(finalWriter, "Cannot change validation mode for '" + connectionName.getName() + "' since it's external connection.");
                                return;
                            }

                            final ELTDispatcherBase dispatcher = (ELTDispatcherBase) ELTEngineProxy.getInstance().getDispatcher(connectionName);
                            if (finalChangeValidation) {
                                if (changeIn) {
                                    dispatcher.setValidateIncommingMessages(finalNewValidation);
                                }
                                if (changeOut) {
                                    dispatcher.setValidateOutgoingMessages(finalNewValidation);
                                }
                            }

                            // The current modes are printed for every visited connection, whether
                            // or not they were changed.
                            UtilityFunctions.writeln(finalWriter, connectionName.getName() + ": " + "incomming[" + dispatcher.getValidateIncommingMessages() + "]; " + "outgoing["
                                    + dispatcher.getValidateOutgoingMessages() + "].");
                        }
                    };

                    visitor.walkThroughConnectionsByMask(parms[0]);
                } else {
                    UtilityFunctions.writeln(finalWriter, ValidateMessageCmdHandler.usage);
                    return 1;
                }
            } catch (Exception e) {
                ELTSystem.getLogFacility().error().write(e);
                return 1;
            }

            return 0;
        }

    }

    /**
     * Hidden command that prints, for each matching connection, its properties, the default
     * properties for its mode and its message-log database configuration.
     */
    public static class ConnectionPropertiesCmdHandler extends ELTCmdSelfRegistrar implements IHiddenCmdHandler {
        public static final String COMMAND = "connectionProperties";
        private static final String usage = "Usage: " + ConnectionPropertiesCmdHandler.COMMAND + " <connectionName|connectionMask>";
        public static final String DESCRIPTION = "Displays connection properties.\n" + ConnectionPropertiesCmdHandler.usage;

        @Override
        public String getCommand() {
            return ConnectionPropertiesCmdHandler.COMMAND;
        }

        @Override
        public String getDescription() {
            return ConnectionPropertiesCmdHandler.DESCRIPTION;
        }

        @Override
        public int commandEntered(final Writer finalWriter, String command, String[] parms) {
            try {
                if (parms.length == 1) {
                    ELTAbstractConnectionVisitor visitor = new ELTAbstractConnectionVisitor() {
                        @Override
                        public void visitConnection(ELTConnectionName connectionName) throws ELTStopVisitingException {
                            XMLData connProps = ELTSystem.getEngineManager().getConnectionProperties(UserTicket.getSystemTicket(), connectionName);
                            if (null != connProps) {
                                UtilityFunctions.writeln(finalWriter, connProps.stringValue(true, false));
                                String connectionMode = connProps.getAttributeStringValue("connectionMode", null);
                                // Without a connectionMode, the error is logged and the defaults
                                // and database details are skipped for that connection.
                                if (connectionMode == null) {
                                    ELTSystem.getLogFacility().error().write(0, "Attribute: 'connectionMode' is missing.");
                                    return;
                                }
                                XMLData defConnProps = ELTSystem.getEngineManager().getDefaultConnectionProperties(UserTicket.getSystemTicket(), connectionMode);
                                if (defConnProps != null) {
                                    UtilityFunctions.writeln(finalWriter, "Default connection properties: ");
                                    UtilityFunctions.writeln(finalWriter, defConnProps.stringValue(true, false));
                                } else {
                                    UtilityFunctions.writeln(finalWriter, //
                                            "There is no default connection properties for '" + connectionMode + "' connection mode.");
                                }

                                XMLData mlfNode = connProps.getDocumentPart("MessageLogFacility");
                                if (null != mlfNode) {
                                    String dbAlias = mlfNode.getAttributeStringValue("databaseAlias", null);
                                    if (null != dbAlias) {
                                        // The alias is adjusted before it is looked up among the
                                        // global Database entries.
                                        String alias = DataUtils.adjustAlias(dbAlias);
                                        XMLDataPathElement alKey = new XMLDataPathElement("Database", "alias", alias);
                                        XMLData dbElement = GlobalSystem.getConfigData().getDocumentPart(alKey);
                                        if (null != dbElement) {
                                            UtilityFunctions.writeln(finalWriter, "GlobalNameSpace: " + GlobalSystem.getGlobalNameSpace());
                                            UtilityFunctions.writeln(finalWriter, "DB configuration: " + dbElement.stringValue(true, false));
                                            XMLData configData = ELTSystem.getMessageLogTableConfig();
                                            if (null != configData) {
                                                UtilityFunctions.writeln(finalWriter, "MessageLogTable config: " + configData.stringValue(true, false));
                                            }
                                        } else {
                                            UtilityFunctions.writeln(finalWriter, "Cannot find configuration for DB alias '" + alias + "'.");
                                        }
                                    } else {
                                        UtilityFunctions.writeln(finalWriter, "MessageLogFacility doesn't specify 'databaseAlias' attribute.");
                                    }
                                }
                            } else {
                                UtilityFunctions.writeln(finalWriter, "Unknown connection: '" + connectionName.getName() + "'.");
                            }
                        }
                    };

                    visitor.walkThroughConnectionsByMask(parms[0]);
                } else {
                    UtilityFunctions.writeln(finalWriter, ConnectionPropertiesCmdHandler.usage);
                    return 1;
                }
            } catch (Exception e) {
                ELTSystem.getLogFacility().error().write(e);
                return 1;
            }

            return 0;
        }

    }

    /**
     * Hidden command that prints one engine's properties; an unknown engine prints nothing and
     * still returns 0.
     */
    public static class EnginePropertiesCmdHandler extends ELTCmdSelfRegistrar implements IHiddenCmdHandler {
        public static final String COMMAND = "engineProperties";
        private static final String usage = "Usage: " + EnginePropertiesCmdHandler.COMMAND + " <engineName>";
        public static final String DESCRIPTION = "Displays engine properties.\n" + EnginePropertiesCmdHandler.usage;

        @Override
        public String getCommand() {
            return EnginePropertiesCmdHandler.COMMAND;
        }

        @Override
        public String getDescription() {
            return EnginePropertiesCmdHandler.DESCRIPTION;
        }

        @Override
        public int commandEntered(final Writer finalWriter, String command, String[] parms) {
            try {
                if (parms.length == 1) {
                    XMLData engConfig = ELTSystem.getEngineManager().getEngineProperties(UserTicket.getSystemTicket(), parms[0]);
                    if (null != engConfig) {
                        UtilityFunctions.writeln(finalWriter, engConfig.stringValue(XMLData.FORMAT_SMART, false, 4));
                    }
                } else {
                    UtilityFunctions.writeln(finalWriter, EnginePropertiesCmdHandler.usage);
                    return 1;
                }
            } catch (Exception e) {
                ELTSystem.getLogFacility().error().write(e);
                return 1;
            }

            return 0;
        }

    }

    /**
     * Prefix that logPrefixed puts before every forced log line.
     */
    private static String logPrefix = ELTEngineProxy.class.getSimpleName() + ": ";

    private static final void logPrefixed(final String message) {
        if (!debugDisabled) {
            GlobalSystem.logForcedly(logPrefix + message);
        }
    }
}
