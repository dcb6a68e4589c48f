package com.zalrizo.recorddata;

import com.zalrizo.marketdata.IMDInstrument;
import com.zalrizo.recorddata.diagnostics.RDProviderMonitor;
import com.zalrizo.recorddata.event.RDFeedDisconnectedEvent;
import com.zalrizo.recorddata.event.RDFeedErrorEvent;
import com.zalrizo.recorddata.event.RDFeedEvent;
import com.zalrizo.recorddata.event.RDFeedInfoEvent;
import com.zalrizo.recorddata.event.RDFeedReconnectedEvent;
import com.zalrizo.security.SecurityService;
import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.CmdGroupHandler;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.DecimalFormat;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.log.ILogger;
import com.zalrizo.util.login.LoginInfoList;
import com.zalrizo.util.login.LoginInfoPermission;
import com.zalrizo.util.xml.XMLData;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.annotation.Nullable;

/**
 * This is the base class for all data providers.
 * <p>
 * RDProvider refers to the facility in
 * {@link RDProvider#getRecordFacility()} for storing data.
 * It is possible to directly subscribe to an instrument
 * by calling {@link #subscribe(com.zalrizo.recorddata.IRDRecord)}
 *  on the RDProvider object.
 * <p>
 * There are two ways for updating the value of the fields in the
 * record:
 * <ol>
 *      <li>Setting the values directly on the record object. In this
 *          case, the record should be explicitly passed to the
 *          {@link IRDRecordFacilityForProvider#recordChanged(com.zalrizo.recorddata.IRDRecord)}
 *          method.</li>
 *      <li>Calling the
 *          {@link #invokeOnRecordUpdate(com.zalrizo.recorddata.IRDRecord, java.lang.Object)}
 *          method of the RDProvider object. In this case, the
 *          {@link #onRecordUpdate(com.zalrizo.recorddata.IRDRecord, java.lang.Object)}
 *          method is called, which should update the corresponding
 *          record accordingly.
 *          </li>
 * </ol>
 * <p>
 * When calling the
 * {@link #invokeOnRecordUpdate(com.zalrizo.recorddata.IRDRecord, java.lang.Object)}
 * method, the {@link RDProvider#getLockObjForRecord(com.zalrizo.recorddata.IRDRecord)}
 * is used to obtain monitor for locking the implementation of
 * {@link #onRecordUpdate(com.zalrizo.recorddata.IRDRecord, java.lang.Object)}.
 * By default, the {@link RDProvider#getLockObjForRecord(com.zalrizo.recorddata.IRDRecord)}
 * simply delegates the return of lock object to
 * {@link IRDRecordFacilityForProvider#getLockObjForRecord(com.zalrizo.recorddata.IRDRecord)}.
 */
abstract public class RDProvider {
    
    public static interface IProviderNoncachableFlag {}
    public static boolean DEBUG_SHOW_STACKTRACES = Boolean.getBoolean("RDProvider.showStackTraces");
    public static Object showStackTraces(final Object msg) {
    	// With the system property set, the message is wrapped in a Throwable, so a logger that
    	// prints it also prints the stack of the caller; its toString keeps the text of the
    	// message.
    	return !DEBUG_SHOW_STACKTRACES ? msg : new Throwable() {
	    		private static final long serialVersionUID = -1;
	    		public String toString() { return String.valueOf(msg); }
			};
    }

    public static final String CMD_DISCONNECT = "disconnect";

    public static final String CMD_RECONNECT = "reconnect";

    public static final String CMD_AW_LIST = "listAliveWatchers";

    public static final String CMD_AW_ENABLE = "enableAliveWatchers";

    public static final String CMD_AW_DISABLE = "disableAliveWatchers";

    public static final String CMD_FORCE_UPDATE = "forceUpdate";

    public static final String CMD_DUMP_RECORDS = "dumpRecords";

    public static final String CMD_RELOAD_NAME_CONVERTER = "reloadNameConverter";
    
    public static final String CMD_CHECK_NAME_CONVERTER = "checkNameConverter";

    public static final String CMD_REMOTE_COMMAND_PREFIX = "remote_";

    public static final String CMD_SEND_COMMAND_TO_PROVIDERS = "ex";

    public static final String CMD_REMOTE_RECONNECT = CMD_REMOTE_COMMAND_PREFIX
            + CMD_RECONNECT;

    public static final String CMD_REMOTE_DISCONNECT = CMD_REMOTE_COMMAND_PREFIX
            + CMD_DISCONNECT;

    public static final String CMD_REMOTE_FORCE_UPDATE = CMD_REMOTE_COMMAND_PREFIX
            + CMD_FORCE_UPDATE;

    public static final String CMD_REMOTE_DUMP_RECORDS = CMD_REMOTE_COMMAND_PREFIX
            + CMD_DUMP_RECORDS;

    public static final String CMD_REMOTE_SEND_COMMAND_TO_PROVIDERS = CMD_REMOTE_COMMAND_PREFIX
            + CMD_SEND_COMMAND_TO_PROVIDERS;

    public static final String CMD_PARAM_AW_NAMES_MASK = "names";

    /**
     * IRDProvider.executeCommand parameter name
     */
    public static final String CMD_PARAM_RESOURCE_PATH = "resourcePath";

    /**
     * IRDProvider.executeCommand parameter value that means that properties
     * resource should be reloaded
     */
    public static final String CMD_PARAM_RESOURCE_PATH_USE_CURRENT = ".";
 
    public static final String CMD_PARAM_SYMBOL = "symbol";
    
    public static final String STATUS_CONNECTED = "connected";

    public static final String STATUS_CONNECTING = "connecting";

    public static final String STATUS_DISCONNECTED = "disconnected";
    
    public static final String STATUS_DISCONNECTING = "disconnecting";
    
    public static final String STATUS_NA = "N/A";
    
    public static final String RESET_PROPERTY = "ResetProperty";

    /**
     * Providers are able to work with book depths only up to
     * this depth.
     */
    public static final int MAX_L2_BOOK_DEPTH = 10;
    
    protected static final int CONNECT_ERROR_TYPE = 1;
    
    protected static final int DISCONNECT_ERROR_TYPE = 2;
    
    protected static final int RECONNECT_ERROR_TYPE = 3;
    
    protected static final int RECONNECT_AND_RESUBSCRIBE_ERROR_TYPE = 4;
    
    protected static final int EXECUTE_COMMAND_ERROR_TYPE = 5;
    
    protected static final int SUBSCRIBE_ERROR_TYPE = 6;
    
    protected static final int UNSUBSCRIBE_ERROR_TYPE = 7;
    
    protected static final int QM_SUBSCRIBE_ERROR_TYPE = 8;
    
    /**
     * Error codes of subclasses should start above this value to avoid clashing with the ones
     * defined here.
     */
    protected static final int RDPROVIDER_LAST_ERROR_TYPE = QM_SUBSCRIBE_ERROR_TYPE + 2;
    
    protected static final String LOGIN_PERMISSION_ID = "LoginToMarketDataProvider";

    /**
     * Current (interned) status of the provider
     */
    private volatile String providerStatus;

    /**
     * Extended provider status in form of a list of Key=Value pairs.
     */
    private volatile String providerStatusEx;

    /**
     * This configuration property is used by derived providers
     * <p> Sample values: "standard", "quotemontage".
     */
    private String providerName;

    /**
     * This configuration property is used by derived providers to present shorter names.
     * <p>Sample values: "std", "QM".
     */
    private String providerAlias;

    private IRDRecordFacilityForProvider recordFacility;

    private int providerIndex;

    private volatile RDProviderAliveWatcher[] aliveWatchers;

    /**
     * Alive watchers not targeted to any certain record
     */
    private RDProviderAliveWatcher[] updateAliveWatchers;

    private static final String aliveWatcherTag = "AliveWatcher";

    /**
     * Commands available for somebody who would call provider.executeCommand
     * method
     */
    private final ArrayList<String> commandList = new ArrayList<String>(4);

    /**
     * Some commands are supported/executed but they are not documented, i.e.
     * they are part of implementation but not of API.
     */
    private final ArrayList<String> visibleCommandList = new ArrayList<String>(4);

    /**
     * Ensures that records will be given for tracking only if this provider object
     * is ready for that (ready = constructed and initialized if needed)
     */
    private final SubscriptionsNotifier<IRDRecord> subscriptionNotifier;
    
    /**
     * Alive watcher notifications are suppressed while this counter is non-zero.
     */
    protected volatile int suppressNotificationsCount_ = 0;
    
    private long timeDiagnosticsStart;

    /**
     * ProviderRegistry that is populated in RDProvider constructor.
     * It is used by remote interface commands to access providers.
     */
    private static List<RDProvider> providerRegistry =
        new CopyOnWriteArrayList<RDProvider>();
    
    /**
     * A simple key that is used to identify provider in RDP
     * remote commands interface.
     */
    private int providerId;
    
    static class StatsLogger  {
        // file to log stats into
        Writer writer_;
        // flag to report if header should be dumped
        boolean printHeader_;
        public synchronized void start(String fileName, boolean appendTimestamp) throws IOException {
            if (writer_ != null)
                throw new IllegalStateException("Stats logger is started already");
            // In append mode no header is written, so a file that already exists does not get a
            // second header.
            printHeader_ = !appendTimestamp;
            writer_ = new BufferedWriter(new FileWriter(fileName, appendTimestamp));
        }
        /**
         * Stats are read before taking the logger lock, so the tracker lock and the logger lock
         * are never held at the same time here.
         */
        public void logStats(StatsTracker stats_) {
            // get stats in non-synchronized mode of stats
            String statsToLog = stats_.getStatsAsString();
            synchronized (this) {
                // Not started: the stats are silently dropped.
                if (writer_ == null)
                    return;
                try {
                    if (printHeader_) {
                        printHeader_ = false;
                        writer_.write(stats_.getHeader() + "\n");
                    }
                    if (statsToLog != null) {
                        writer_.write(statsToLog + "\n");
                        writer_.flush();
                    }
                } catch (IOException ex) {
                    GlobalSystem.getLogFacility().error().write(ex);
                }
            }
        }
        synchronized void stop() {
            if (writer_ == null)
                throw new IllegalStateException("Stats logger is stopped already");
            try {
                writer_.close();
            } catch (IOException ex) {
                GlobalSystem.getLogFacility().error().write(ex);
            }
            writer_ = null;
        }
    }
    private static StatsLogger statsLogger = new StatsLogger();

    /**
     * Helper class for statistics processing
     */
    protected class StatsTracker
    {
        private static final int STATE_PREPARING = 0;
        private static final int STATE_LOCKING = 1;
        private static final int STATE_UPDATING = 2;
        private static final int STATE_PUSHING = 3;
        private static final int STATE_APPLIED = 4;

        private SimpleDateFormat timeFormat;
        private DecimalFormat numberFormat;
        // time in nanos when next processing phase has started
        private long phaseStartNanos;
        // time in nanos when update cycle has started
        private long cycleStartNanos = -1;
        // current phase of update cycle
        private int currentState = -1;

        // summary values
        private long totalUpdateCount;
        private long preparingNanos;
        private long idleNanos;
        private long lockWaitNanos;
        private long updatingNanos;
        private long pushNanos;

        // summary values for current interval
        private long processingNanos;

        // peak values for current diagnostics session
        private double peakRate;
        private long peakProcessingNanos;

        // start time of current measuring interval
        private long intervalStartNanos = -1;
        // count of updates in measuring interval
        private long currentUpdateCount;
        // period to measure message rate in nanos
        private long ratePeriodNanos = 30000000000L;
        // threads that have called changeStarted
        private List<Thread> updateThreads = new ArrayList<Thread>();

        protected StatsTracker()
        {
            timeFormat = new SimpleDateFormat("HH:mm:ss");
            timeFormat.setTimeZone(GlobalSystem.getLocalTimeZone());
            numberFormat = new DecimalFormat("###,###.###");
        }

        /**
         * Update is being read from provider and is going to be prepared for
         * updating record
         */
        protected void beforePreparingUpdate()
        {
            if (isTimeDiagnosticsEnabled())
            {
                synchronized (this)
                {
                    long now = System.nanoTime();
                    // catch situation of uncompleted cycle
                    cycleStartNanos = now;
                    if (currentState == STATE_APPLIED) {
                        // idle phase is finished
                        idleNanos += now - phaseStartNanos;
                        logAndResetStatsIfNeeded(now);
                    }
                    phaseStartNanos = now;
                    currentState = STATE_PREPARING;
                }
            }
        }

        /**
         * Parsed update is ready for updating record, locking record has
         * started
         */
        protected void beforeLockingRecord()
        {
            if (isTimeDiagnosticsEnabled())
            {
                synchronized (this)
                {
                    long now = System.nanoTime();
                    // Providers that do not call beforePreparingUpdate begin their cycle here,
                    // coming straight from the applied state.
                    if (currentState == STATE_APPLIED)
                    {
                        // idle phase is finished
                        cycleStartNanos = now;
                        idleNanos += now - phaseStartNanos;
                        logAndResetStatsIfNeeded(now);
                    }
                    else if (currentState == STATE_PREPARING)
                        // preparing phase is finished
                        preparingNanos += now - phaseStartNanos;

                    // catch new phase
                    phaseStartNanos = now;
                    currentState = STATE_LOCKING;

                    // totalUpdateCount survives reset; currentUpdateCount is per interval only.
                    totalUpdateCount++;
                    Thread currentThread = Thread.currentThread();
                    if (!updateThreads.contains(currentThread))
                        updateThreads.add(currentThread);

                    currentUpdateCount++;
                }
            }
        }

        /**
         * Record lock is acquired, it is being updated
         */
        protected void beforeUpdatingRecord()
        {
            if (isTimeDiagnosticsEnabled())
            {
                synchronized (this)
                {
                    long now = System.nanoTime();
                    if (currentState == STATE_LOCKING)
                        // wait-for-lock phase is finished
                        lockWaitNanos += now - phaseStartNanos;

                    // catch new phase
                    phaseStartNanos = now;
                    currentState = STATE_UPDATING;
                }
            }
        }

        /**
         * {@link RDProvider#onRecordUpdate(IRDRecord, Object)} is finished,
         * record lock still is locked
         */
        protected void afterUpdatingRecord()
        {
            if (isTimeDiagnosticsEnabled())
            {
                synchronized (this)
                {
                    long now = System.nanoTime();

                    if (currentState == STATE_UPDATING)
                        // updating phase is finished
                        updatingNanos += now - phaseStartNanos;

                    // catch new phase
                    phaseStartNanos = now;
                    currentState = STATE_PUSHING;
                }
            }
        }

        /**
         * Record is finished update: listeners has been notified
         */
        protected void afterApplyingUpdate()
        {
            if (isTimeDiagnosticsEnabled())
            {
                synchronized (this)
                {
                    long now = System.nanoTime();
                    if (currentState == STATE_PUSHING)
                        // update is finished
                        pushNanos += now - phaseStartNanos;
                    // catch new phase
                    phaseStartNanos = now;
                    currentState = STATE_APPLIED;

                    // Cycle time is added only once a cycle start has been seen after the last
                    // reset, which sets cycleStartNanos to -1.
                    if (cycleStartNanos > 0)
                        processingNanos += now - cycleStartNanos;
                }
            }
        }

        /**
         * Logs statistics with the stats logger, updates peak values and
         * resets statistics when the measuring period has elapsed
         */
        protected void logAndResetStatsIfNeeded(long nanosNow)
        {
            // A new interval starts on the first call (intervalStartNanos below zero) or when more
            // than ratePeriodNanos has passed; a period of zero or less turns off rate measuring
            // and peak tracking.
            if (ratePeriodNanos > 0 && (intervalStartNanos < 0 || (nanosNow
                    - intervalStartNanos) > ratePeriodNanos))
            {
                statsLogger.logStats(this);

                // currentUpdateCount is non-zero here only if an update was counted in this
                // interval; if it is zero, the long division throws ArithmeticException.
                long processingTime = processingNanos / currentUpdateCount;

                // update peak values
                if (peakProcessingNanos < processingTime)
                    peakProcessingNanos = processingTime;
                // On the first call intervalStartNanos is -1, so the divisor is nanosNow + 1 and
                // the rate comes out near zero. With an actual interval, 300 updates in 30 s give
                // 10 events/sec.
                double msgRate = currentUpdateCount * 1E09
                        / (nanosNow - intervalStartNanos);
                if (peakRate < msgRate)
                    peakRate = msgRate;

                // reset sets intervalStartNanos to -1 and currentState to -1, so
                // intervalStartNanos is restored on the next line and the idle phase after this
                // update is not counted.
                reset();

                intervalStartNanos = nanosNow;
            }
        }
        
        /**
         * Shows all accumulated statistics
         */
        public String toString()
        {
            if (isTimeDiagnosticsEnabled())
            {
                synchronized (this)
                {
                    // Returns null, not a message, when nothing has been measured in this
                    // interval.
                    if (currentUpdateCount == 0 || processingNanos <= 0)
                        return null;

                    long processingTime = processingNanos / currentUpdateCount;
                    long idleTime = idleNanos / currentUpdateCount;
                    StringBuilder stats = new StringBuilder(
                        "Statistics is measured since ")
                        .append(timeFormat.format(new Date(timeDiagnosticsStart)))
                            .append(" with period ")
                            .append(ratePeriodNanos / 1E09)
                            .append(" seconds. ")
                            .append("Current interval start  ")
                            .append(timeFormat.format(new Date(System.currentTimeMillis()
                            - ((System.nanoTime() - intervalStartNanos) / 1000000))))
                                .append(
                                    "\n\tTotalUpdateCount = ")
                    .append(totalUpdateCount);
                    if (currentUpdateCount != 0)
                    {
                        stats
                            .append("\n\tCurrentUpdateCount = ")
                            .append(currentUpdateCount)
                            .append("\n\tTimeBetweenUpdates = ")
                            .append(numberFormat.format(idleTime))
                            .append(" nanos")
                            .append("\n\tPreparingUpdateTime = ")
                            .append(numberFormat.format(preparingNanos
                                    / currentUpdateCount))
                            .append(" nanos")
                            .append("\n\tWaitingForTheLock = ")
                            .append(numberFormat.format(lockWaitNanos
                                    / currentUpdateCount))
                            .append(" nanos")
                            .append("\n\tUpdatingTime = ")
                            .append(numberFormat.format(updatingNanos
                                    / currentUpdateCount))
                            .append(" nanos")
                            .append("\n\tPushUpdatesTime = ")
                            .append(numberFormat.format(pushNanos
                                    / currentUpdateCount))
                            .append(" nanos")
                            .append("\n\tProcessingTime = ")
                            .append(numberFormat.format(processingTime))
                            .append(" nanos")
                            .append("\n\tActualSpeed = ")
                            .append(UtilityFunctions.roundToPrecision(
                                    getRateOfUpdates(), 4))
                            .append(" events/sec").append("\n\tAvgSpeed = ")
                            .append(UtilityFunctions.roundToPrecision(
                                    1E09
                                    / (processingTime + idleTime), 4))
                                .append(" events/sec").append(
                                    "\n\tIdealSpeed = ")
                                .append(
                                    UtilityFunctions.roundToPrecision(
                                            1E09 / processingTime, 4))
                            .append(" events/sec").append("\n\tPeakSpeed = ")
                            .append(UtilityFunctions.roundToPrecision(peakRate,
                                    4)).append(" events/sec").append(
                                        "\n\tPeakProcessingTime = ")
                            .append(numberFormat.format(peakProcessingNanos))
                            .append(" nanos");
                    }
                    return stats.toString();
                }
            }

            return "Time diagnostics is disabled";
        }

        public String getHeader() {
        	return	"FaclityName\t"+
        			"IndexInFaclity\t"+
        			"TotalUpdateCount\t"+
        			"CurrentUpdateCount\t"+
        			"TimeBetweeUpdates\t"+
        			"PreparingUpdateTime\t"+
        			"WaitingForTheLock\t"+
        			"UpdateTime\t"+
        			"PushUpdatesTime\t"+
        			"ProcessingTime\t"+
        			"ActualSpeed\t"+
        			"AvgSpeed\t"+
        			"IdealSpeed\t"+
        			"PeakSpeed\t"+
        			"PeakProcessingTime";
        }
        
        /**
         * Shows all accumulated statistics as tabulated data without header
         */
        public synchronized String getStatsAsString()
        {
            if (isTimeDiagnosticsEnabled())
            {
                if (currentUpdateCount != 0 && processingNanos > 0)
                {
                    long processingTime = processingNanos / currentUpdateCount;
                    long idleTime = idleNanos / currentUpdateCount;
                    return  	getRecordFacility().getName()+'\t'+
                    			providerIndex+'\t'+
			                    totalUpdateCount + '\t' +
			                    currentUpdateCount + '\t' +
			                    (idleTime) + '\t' +
			                    (preparingNanos / currentUpdateCount) + '\t' +
			                    (lockWaitNanos / currentUpdateCount) + '\t' +
			                    (updatingNanos / currentUpdateCount) + '\t' +
			                    (pushNanos / currentUpdateCount) + '\t' +
			                    (processingTime) + '\t' +
			                    getRateOfUpdates() + '\t' +
			                    1E09
			                             / (processingTime + idleTime) + '\t' +
			                    1E09 / processingTime + '\t' +
			                    peakRate + '\t' +
			                    peakProcessingNanos;
                }
                return null;
            }
            return "Time diagnostics is disabled";
        }
        
        protected synchronized double getRateOfUpdates()
        {
            double msgRate = Double.NaN;
            // NaN until an interval has started, for example right after a reset.
            if (this.intervalStartNanos > 0)
                msgRate = currentUpdateCount * 1E09
                    / (System.nanoTime() - intervalStartNanos);
            return msgRate;
        }

        /**
         * Resets statistics
         */
        protected synchronized void reset()
        {
            currentState = -1;
            cycleStartNanos = -1;

            preparingNanos = 0;
            idleNanos = 0;
            lockWaitNanos = 0;
            updatingNanos = 0;
            pushNanos = 0;

            processingNanos = 0;
            intervalStartNanos = -1;
            currentUpdateCount = 0;
        }
        
        protected String[] getThreadNames()
        {
            synchronized (this)
            {
                String[] mainThreads = new String[updateThreads.size()];
                for (int i = 0; i < mainThreads.length; i++)
                {
                    mainThreads[i] = updateThreads.get(i).getName();
                }
                return mainThreads;
            }
        }

        protected synchronized long getRateMeasuingPeriod()
        {
            return ratePeriodNanos;
        }
        
        protected synchronized void setRateMeasuingPeriod(long rateMeasuingPeriod)
        {
            this.ratePeriodNanos = rateMeasuingPeriod;
        }
    }

    abstract static protected class ItemFinder<C> implements IItemProcessor<C>
    {
        public String itemName_;

        public C foundItem_;

        public ItemFinder(String itemName)
        {
            itemName_ = itemName;
            foundItem_ = null;
        }

        abstract public String getName(C item);

        @Override
        public boolean processItem(C item)
        {
            // processItem returning false stops the scan at the first match; getName must not
            // return null, or equals throws.
            if (getName(item).equals(itemName_))
            {
                foundItem_ = item;
                return false;
            }
            return true;
        }
    }

    abstract static protected class ItemArrayFinder<C> implements IItemProcessor<C>
    {
        public String[] itemNames_;

        public ArrayList<C> foundItems_;

        public ItemArrayFinder(String[] itemNames)
        {
            itemNames_ = itemNames;
            foundItems_ = new ArrayList<C>();
        }

        abstract public String getName(C item);

        @Override
        public boolean processItem(C item)
        {
            // Collects every match and never stops early.
            if (UtilityFunctions.indexOfInArray(getName(item), itemNames_) >= 0)
                foundItems_.add(item);
            return true;
        }
    }

    static public class RDRecordFinder extends ItemFinder<IRDRecord>
    {
        public RDRecordFinder(String itemName)
        {
            super(itemName);
        }

        @Override
        public String getName(IRDRecord item)
        {
            return item.getName();
        }
    }

    /** 
     * Manager for alive watchers if watchers are targeted to certain records 
     * */
    static public class ProviderDataForRecord implements Cloneable
    {
    	/**
    	 * Shared for different provider implementations
    	 */
        public RDProviderAliveWatcher[] recordAliveWatchers_;
        
        /**
    	 * Needed by MarketDataProvider implementation 
         */
        public IMDInstrument instrument_;

        public void clear()
        {
            recordAliveWatchers_ = null;
            instrument_ = null;
        }
    }

    protected RDProvider()
    {
        // getInitialStatus is overridable and is called from the constructor, so an override must
        // not depend on subclass fields; the result is interned so status comparisons by reference
        // work.
        String initialStatus = getInitialStatus();
        providerStatus = initialStatus != null ? initialStatus.intern() : null;
        providerStatusEx = "";
        fillCommandsList();
        // Registration and reading the size share one lock so each provider gets a distinct
        // 1-based id matching its registry position; for example the third provider created gets
        // id 3 and index 2.
        synchronized (RDProvider.class)
        {
        	providerRegistry.add(this);
        	providerId = providerRegistry.size();
        }
        // The notifier is created last, after the status is set, because subclasses may override
        // createSubscriptionNotifier.
        subscriptionNotifier = createSubscriptionNotifier();
    }

    protected String getInitialStatus()
    {
        return STATUS_NA;
    }

    public void setRecordFacility(IRDRecordFacilityForProvider recordFacility)
    {
        this.recordFacility = recordFacility;
    }

    void setProviderIndexInFacility(int providerIndex)
    {
        this.providerIndex = providerIndex;
    }

    int getProviderIndexInFacility()
    {
        return providerIndex;
    }

    void setProviderName(String providerName)
    {
        this.providerName = providerName;
    }

    void setProviderAlias(String providerAlias)
    {
        this.providerAlias = providerAlias;
    }

    final public IRDRecordFacilityForProvider getRecordFacility() {
        return recordFacility;
    }

    /**
     * @return collection of defined connection intervals to provide Alive Watcher functionality
     */
    protected AliveWatcherTimeInterval[] getConnectionIntervals()
    {
        List<AliveWatcherTimeInterval> intervals = new ArrayList<AliveWatcherTimeInterval>();
        if (aliveWatchers != null)
        {
            for (RDProviderAliveWatcher watcher : aliveWatchers)
            {
                // A watcher whose times failed to parse has no interval and adds none.
                if (watcher.getTimeInterval() != null)
                    intervals.add(watcher.getTimeInterval());
            }
        }
        return intervals.toArray(new AliveWatcherTimeInterval[intervals.size()]);
    }

    String getProviderAlias()
    {
        return providerAlias;
    }

    /**
     * Gets internal flag for every record to be set as <code>trackedByProvider</code> flag.
     * This flag defines whether record is cachable or not.
     * 
     * @return <code>null</code> by default
     */
    public Object getProviderFlags()
    {
        return null;
    }

    /**
     * Load mutable providers parameters from properties file.
     * 
     * If resource not changed should do nothing
     * 
     * @param resourcesPath
     *            path to resource with properties to set into the provider.
     * 
     * @throws BadConfigFileException
     */
    protected void setPropertiesResource(String resourcesPath)
            throws BadConfigFileException
    {
        // nothing to do
    }

    /**
     * This method should be implemented to provide real subscription.
     * If need to prevent subscriptions into internal (invisible) instruments
     * it is needed to be checked by method {@link #subscribedInternally(String)}
     * 
     * @param record
     *            the record for the specified instrument.
     * 
     */
    abstract public void subscribe(IRDRecord record);

    /**
     * Unsubscribes the instrument from the provider if the provider was
     * subscribed prior to calling this method.
     * 
     * @param instrumentName
     *            the name of the instrument to unsubscribe
     */
    abstract protected void unsubscribe(String instrumentName);

    /**
     * Forces a resubscription to a given instrument. The default implementation
     * does nothing.
     * 
     * @param record
     *            the record for the instrument
     */
    protected void resubscribe(IRDRecord record)
    {
    }

    /**
     * Gets AliveWatcher which was subscribed for the record. null if no watchers
     * subscribed.
     * @param recordName
     * @return
     */
    protected RDProviderAliveWatcher getSubscribedAW(String recordName) {
        RDProviderAliveWatcher watcher = null;
        if (aliveWatchers != null) {
            for (RDProviderAliveWatcher aw : aliveWatchers) {
                String[] names = aw.getRecordNames();
                if (names == null) continue;
                if (UtilityFunctions.indexOfInArray(recordName, names) >= 0) {
                    watcher = aw;
                    break;
                }
            }
        }
        return watcher;
    }
    /**
     * 
     * @param recordName
     * @return true if the record is subscribed by some alive watcher
     */
    public boolean subscribedInternally(String recordName) {
        return getSubscribedAW(recordName) != null;
    }
    
    protected final void disconnect(String message)
    {
        try
        {
            disconnectAndNotify(message);
        }
        catch (Exception ex)
        {
            logError(DISCONNECT_ERROR_TYPE, ex);
            fireDataFeedError("Disconnect failed", new RDProviderCommandError(
                    getName(), null, ex.getMessage()));
        }
    }

    /**
     * This method should do the actual work of disconnecting. Returns true if
     * disconnect was successful.
     * 
     * @throws Exception
     *             if an error happens while disconnecting.
     * 
     * @return true iff the disconnect was successfully completed.
     */
    protected boolean disconnectImpl() throws Exception
    {
        GlobalSystem.getLogFacility().warning().write(
                "Disconnect isn't implemented for " + this.getClass()
                        + " provider yet");
        return false;
    }

    public String getProviderStatus()
    {
        return providerStatus;
    }
    
    protected void setProviderStatusEx(String providerStatusEx)
    {
    	this.providerStatusEx = providerStatusEx;
    }

    public String getProviderStatusEx()
    {
        return providerStatusEx;
    }

    /**
     * Gets the instruments names that are currently subscribed to this provider
     * instance. If the provider doesn't support the method it should return an
     * empty string.
     * 
     * @return string describing subscribed instruments
     */
    public String getSubscribedInstrumentNames()
    {
        return "";
    }

    /**
     * Gets the count of instruments in the provider's subscribed instruments
     * container. If an error happens while getting the count or the provider
     * doesn't keep a count of the instruments container, then it should return
     * -1.
     * 
     * @return the count of instruments in the provider's subscribed instruments
     *         container
     */
    public int getSubscribedInstrumentsCount()
    {
        return -1;
    }

    /**
     * Performs sync get of property from property cache managed internally by
     * specific provider implementation.
     * 
     * This default implementation is a dummy, and specific provider
     * implementations should implement the method, if they have any properties
     * in Property Cache
     * 
     * @param name
     *            - name of the property. Any value that makes sense
     *            for specific provider
     * @return dummy 'null' if nothing found for specified property name
     */
    @Nullable
    public Object getProperty(String name)
    {
        return null;
    }

    protected String getSubscriptionInfo()
    {
        return "N/A";
    }

    @Deprecated
    protected String getProviderName()
    {
        return providerName;
    }

    public String getName()
    {
        return getProviderName();
    }

    /**
     * Gets the type of provider for com.zalrizo.recorddata.RDProvider
     * 
     * @return long value of provider type
     */
    @Deprecated
    public long getProviderType()
    {
        return -1;
    }

    /**
     * Allows to track SubscriptionCounter change into library IRDRecord
     * and to handle that
     * 
     * @param record for which SubscriptionCounter has been changed.
     * @param newSubscriptionCounter new Value for SubscriptionCounter.
     * @param oldSubscriptionCounter old Value for SubscriptionCounter.
     */
    protected void onUpdateRecordSubscriptionCounter(final IRDRecord record,
            int newSubscriptionCounter, int oldSubscriptionCounter)
    {
    /* none */
    }

    /**
     * Called when direct update of a record is required by a provider.
     * <p>
     * If the update information is not suitable to be directly used for the
     * value of the record (e.g. the data requires some post-processing to be
     * added into record fields), then it is OK to provide the pre-processed
     * <b>updateObject</b> as described by the documentation of
     * {@link #invokeOnRecordUpdate(IRDRecord, Object)}
     * 
     * @param record
     *            the record it may interested in to update
     * @param updateObject
     *            the information required to update the record
     */
    abstract protected void onRecordUpdate(IRDRecord record, Object updateObject);

    /**
     * Reconnects the provider with {@link #reconnectImpl()}. Errors are logged
     * and fired as data feed errors.
     */
    final protected void reconnect()
    {
        try
        {
            reconnectImpl();
        }
        catch (Exception ex)
        {
            logError(RECONNECT_ERROR_TYPE, ex);
            fireDataFeedError("Reconnect failed", new RDProviderCommandError(
                    getName(), null, ex.getMessage()));
        }
    }

    /**
     * Actual implementation of reconnect procedure.<br>
     * 
     * Performs 'log out' at the beginning and 'log in' after at the end, but log
     * out failure should not break log in.
     */
    protected abstract void reconnectImpl() throws Exception;

    /**
     * 
     * Calls onRecordUpdate() within lock on the specified record. Then updates
     * record listeners after actual updating.
     * 
     * @param record
     *            the record for updating.
     * @param updateObject
     *            data for updating.
     */
    public final void invokeOnRecordUpdate(IRDRecord record, Object updateObject)
    {
        // With diagnostics on, all updates of this provider are serialized through diagnosticsLock
        // so that the single StatsTracker sees one update cycle at a time; the record lock is
        // taken inside it.
        if (isTimeDiagnosticsEnabled())
        {
            synchronized (diagnosticsLock)
            {
                statsTracker.beforeLockingRecord();
                synchronized (getLockObjForRecord(record))
                {
                    try
                    {
                        statsTracker.beforeUpdatingRecord();
                        onRecordUpdate(record, updateObject);
                        statsTracker.afterUpdatingRecord();
                        finalizeRecordUpdate(record);
                    }
                    finally
                    {
                        statsTracker.afterApplyingUpdate();
                    }
                }
            }
        }
        else
        {
            synchronized (getLockObjForRecord(record))
            {
                onRecordUpdate(record, updateObject);
                finalizeRecordUpdate(record);
            }
        }
    }

    /**
     * Calls onUpdateRecordSubscriptionCounter() within lock on the specified
     * record and finalizes the record update.
     *
     * @param record Whose SubscriptionCounter changed
     * @param newSubscriptionCounter New SubscriptionCounter value.
     * @param oldSubscriptionCounter Old SubscriptionCounter value.
     */
    protected final void invokeOnUpdateRecordSubscriptionCounter(
        final IRDRecord record, int newSubscriptionCounter,
        int oldSubscriptionCounter)
    {
        // Same locking and timing sequence as invokeOnRecordUpdate.
        if (isTimeDiagnosticsEnabled())
        {
            synchronized (diagnosticsLock)
            {
                statsTracker.beforeLockingRecord();
                synchronized (getLockObjForRecord(record))
                {
                    try
                    {
                        statsTracker.beforeUpdatingRecord();
                        onUpdateRecordSubscriptionCounter(record,
                                newSubscriptionCounter, oldSubscriptionCounter);
                        statsTracker.afterUpdatingRecord();
                        finalizeRecordUpdate(record);
                    }
                    finally
                    {
                        statsTracker.afterApplyingUpdate();
                    }
                }
            }
        }
        else
        {
            synchronized (getLockObjForRecord(record))
            {
                onUpdateRecordSubscriptionCounter(record,
                        newSubscriptionCounter, oldSubscriptionCounter);
                finalizeRecordUpdate(record);
            }
        }
    }

    /**
     * Called by provider implementation when update of the given record is
     * finished: notifies alive watchers, the record facility and the monitor.
     * 
     * @param record
     *            which was updated
     */
    public void finalizeRecordUpdate(IRDRecord record)
    {
        // Only checked when RDRecord.CHECK_LOCKS is set; a missing record lock is logged with a
        // stack trace but the update still goes ahead.
        if (RDRecord.CHECK_LOCKS && !Thread.holdsLock(getLockObjForRecord(record)))
        {
            GlobalSystem.getLogFacility().error().write(
                    new Exception(getName() + "::" + record.getName()
                            + " is modified without record lock."));
        }
        beforeRecordUpdate(record);
        if (record instanceof RDInternalRecord)
        {
            ProviderDataForRecord pdfr = ((RDInternalRecord) record)
                    .getProviderData();
            // Per-record watchers are locked on the record's own provider data, so different
            // records do not block each other.
            if (pdfr != null) {
                // synchronized by pdfr to have fine-grained blocking
                synchronized(pdfr) {
                    if (pdfr.recordAliveWatchers_ != null)
                    {
                        RDProviderAliveWatcher[] aliveWatchers = pdfr.recordAliveWatchers_;
                        for (RDProviderAliveWatcher watcher : aliveWatchers)
                        {
                            watcher.onRecordUpdate(record);
                        }
                    }
                }
            }
        }
        if (updateAliveWatchers != null)
            for (int i = updateAliveWatchers.length - 1; i >= 0; i--)
                updateAliveWatchers[i].onRecordUpdate(record);

        recordFacility.recordChanged(record);

        if (monitor_ != null)
        {
            monitor_.registerUpdate(record);
        }
    }

    /**
     * Hook called after update of record was finished and before the facility
     * is notified about the change. Default implementation does nothing.
     * 
     * @param record
     */
    protected void beforeRecordUpdate(IRDRecord record)
    {
        // default impl does nothing
    }
    
    /**
     * Update record's fields with values from other record of the same
     * context.
     * <p>
     * Numeric fields are copied unless the source value is NaN, string
     * fields are copied unless the source value is null.
     * 
     * @param record the record to initialize
     * @param sourceRecord source record (of the same context) to copy fields values from.
     */
    protected final void invokeOnRecordInitialize(IRDRecord record, IRDRecord sourceRecord)
    {
        synchronized (getLockObjForRecord(record))
        {
            IRDRecordContext context = record.getContext();
            int[] fieldTags = context.getFieldTags();
            // Numeric NaN and string null in the source mean "unset" and leave the target value
            // unchanged.
            for (int ii = fieldTags.length - 1; ii >= 0; --ii)
            {
                if (context.isFieldNumeric(fieldTags[ii]))
                {
                    double value = sourceRecord.getDoubleFieldValue(fieldTags[ii]);                    
                    if (!Double.isNaN(value)) {
                        record.setDoubleFieldValue(fieldTags[ii], value);
                    }
                }
                else
                {
                    String value = sourceRecord.getStringFieldValue(fieldTags[ii]);
                    if (null != value)
                    {
                        record.setStringFieldValue(fieldTags[ii], value);
                    }
                }
            }
            
            // This path does not notify alive watchers or the monitor the way finalizeRecordUpdate
            // does; only the hook and the facility are called.
            beforeRecordUpdate(record);
            recordFacility.recordChanged(record);
        }
    }

    /**
     * Gets login info from permissions for specified MDProvider.
     * */
    protected LoginInfoList getLoginInfoList(String providerName)
    {
        LoginInfoList loginInfoList = null;
        BasePermission permission = SecurityService.getGrantedPermission(
                GlobalSystem.getUserTicket(), GlobalSystem.getProcessType(),
                RDProvider.LOGIN_PERMISSION_ID);
        if (permission != null && permission instanceof LoginInfoPermission)
            loginInfoList = ((LoginInfoPermission) permission)
                    .getLoginInfoConfiguration().getLoginInfoList(providerName);
        return loginInfoList;
    }

    /**
     * Warns facility that provider is disconnected from the data source (though
     * it doesn't mean that all instruments are unsubscribed).
     * <p>
     * Nothing is done if status already is {@link #STATUS_DISCONNECTED}.
     * </p>
     * <p>
     * <b>Order of calls:</b><br/>
     * <i>
     * status changed <br/>
     * {@link #onDataFeedDisconnected(String, Serializable)} <br/>
     * fired move to {@link #STATUS_DISCONNECTED} </i>
     * </p>
     */
    final protected void fireDataFeedDisconnected()
    {
        fireDataFeedDisconnected(null, null);
    }

    /**
     * Warns facility that provider is disconnected from the data source (though
     * it doesn't mean that all instruments are unsubscribed).
     * <p>
     * Nothing is done if status already is {@link #STATUS_DISCONNECTED}.
     * </p>
     * <p>
     * <b>Order of calls:</b><br/>
     * <i>
     * status changed <br/>
     * {@link #onDataFeedDisconnected(String, Serializable)} <br/>
     * fired move to {@link #STATUS_DISCONNECTED} </i>
     * </p>
     * @param description brief description of reason (optional)
     */
    final protected synchronized void fireDataFeedDisconnected(String description, Serializable details)
    {
        // Status here took auto interning, so the only intern() is enough
        if (STATUS_DISCONNECTED != providerStatus)
        {
            providerStatus = STATUS_DISCONNECTED;

            GlobalSystem.getLogFacility().debug().write(getName(), 2,
                    "Provider status becomes 'disconnected'." + (description == null ? "" : (" " + description))
                     + (details == null ? "" : (" " + details)));

            // provider should carefully prepare the subscription container for
            // further reusage
            onDataFeedDisconnected(description, details);

            // While notifications are suppressed, the status still changes and
            // onDataFeedDisconnected still runs; only the event is withheld.
            if (allowAliveWatcherNotifications()) { // do not fire events in case of restrictions
                RDFeedDisconnectedEvent event = new RDFeedDisconnectedEvent(
                		providerName,
                        description, details);
                recordFacility.fireRDEvent(event);
            }
        }
    }
    
    protected boolean allowAliveWatcherNotifications()
    {
        return (suppressNotificationsCount_ == 0);
    }

    /**
     * Override this to remove all instruments from subscription container.
     * By default forbids subscriptions in the subscription notifier.
     *
     * @param description brief description of reason
     */
    protected void onDataFeedDisconnected(String description, Serializable details)
    {
        getSubscriptionNotifier().onProviderDisconnected(); // use default notifier
    }

    /**
     * Warns facility that provider is reconnected to the data source.
     * <p>
     * Ensures that the reconnection will be only if it hadn't been announced
     * yet, i.e. if status wasn't {@link #STATUS_CONNECTED} already.
     * </p>
     * <p>
     * <b>Order of calls:</b><br/>
     * <i>
     * status changed <br/>
     * alive watchers scheduled <br/>
     * {@link #onDataFeedConnected()} <br/>
     * fired move to {@link #STATUS_CONNECTED} </i>
     * </p>
     */
    final protected synchronized void fireDataFeedReconnected()
    {
        // Status here took auto interning, so the only intern() is enough
        if (STATUS_CONNECTED != providerStatus)
        {
            providerStatus = STATUS_CONNECTED;

            GlobalSystem.getLogFacility().debug().write(
            		"Provider '" + getName()+"' in facility '"+getRecordFacility().getName() + "' has been connected");

            // 1. AWs are scheduled first
            scheduleAliveWatchers();

            // 2. Then the provider is notified
            onDataFeedConnected();

            RDFeedReconnectedEvent event = new RDFeedReconnectedEvent(
            		providerName);
            recordFacility.fireRDEvent(event);
        }
    }

    /**
     * By default allows subscriptions in the subscription notifier, so that
     * pending subscriptions are executed.
     */
    protected void onDataFeedConnected()
    {
        getSubscriptionNotifier().onProviderConnected(); // use default notifier
    }

    /**
     * Warn that feed status (and subsequent events firing) changed. Silent NOP
     * if it is already in this status.
     * <p>
     * <b>NB:</b> has common code with
     * {@link #fireDataFeedError(String, Serializable)}, consider it to
     * unify and compare.
     * </p>
     * 
     * @param status
     * @param errorMsg
     * @return <code>true</code> if status updated
     */
    final protected synchronized boolean updateStatus(String status,
            String errorMsg)
    {
        // Both arguments are interned so the reference comparisons below and in the fire methods
        // hold.
        status = status != null ? status.intern() : null;
        errorMsg = errorMsg != null ? errorMsg.intern() : null;

        // errorMsg names a status that, if it is already current, makes the call a no-op; with a
        // null errorMsg the change is always applied. For example, updateStatus(DISCONNECTING,
        // DISCONNECTED) returns false when the provider is already disconnected.
        if (errorMsg == null || errorMsg != getProviderStatus())
        {
            GlobalSystem.getLogFacility().debug().write(
                    getName(),
                    2,
                    "Changing status from '" + getProviderStatus() + "' to '"
                            + status + "'.");
            // Status here took auto interning, so the only intern() is enough
            if (STATUS_CONNECTED == status)
                fireDataFeedReconnected();
            else if (STATUS_DISCONNECTED == status)
                fireDataFeedDisconnected();
            else
            {
                providerStatus = status;
                
                RDFeedEvent event = new RDFeedEvent(providerName, status);
                recordFacility.fireRDEvent(event);
            }
            return true;
        }
        return false;
    }

    /**
     * Pass information about error by firing error event on facility.
     * 
     * @param errorMsg information about error
     * @param details optional details about error
     */
    protected void fireDataFeedError(String errorMsg, Serializable details)
    {
        RDFeedErrorEvent event = new RDFeedErrorEvent(providerName, getProviderStatus(), errorMsg, details);
        recordFacility.fireRDEvent(event);
    }
    
    /**
     * Pass information by firing info event on facility.
     * 
     * @param message information
     * @param details optional details
     */
    protected void fireDataFeedInfo(String message, Serializable details)
    {
        RDFeedInfoEvent event = new RDFeedInfoEvent(providerName, getProviderStatus(), message, details);
        recordFacility.fireRDEvent(event);
    }

    private void scheduleAliveWatchers()
    {
        if (aliveWatchers != null)
            for (RDProviderAliveWatcher watcher : aliveWatchers)
                watcher.scheduleWatcherTask();
    }

    protected void cancelAliveWatchers()
    {
        if (aliveWatchers != null)
            for (RDProviderAliveWatcher w : aliveWatchers)
                w.cancel();
    }

    /**
     * Deactivates and activates (according THEIR own settings) AliveWatchers among registered ones.
     * */
    protected void rescheduleAliveWatchers()
    {
        cancelAliveWatchers();
        scheduleAliveWatchers();
    }
    
    /**
     * Configures time diagnostics and creates alive watchers.
     * */
    public void initialzeOptionalComponents(XMLData providerConfig)
    {
        setTimeDiagnosticsEnabled(providerConfig.getAttributeBooleanValue(
                "timeDiagnostics", false));
        statsTracker = createStatsTracker();
        createAliveWatcher(providerConfig);
    }

    /**
     * Called when record facility is completely ready to give data and processing events
     * on it.
     */
    protected void onFacilityIsReady()
    {
    }
    private StatsTracker statsTracker;
    private final Object diagnosticsLock = new Object();

    protected StatsTracker createStatsTracker()
    {
        return new StatsTracker();
    }
    
    protected StatsTracker getStatsTracker()
    {
        return statsTracker;
    }
    
    protected void beforePreparingUpdate()
    {
        statsTracker.beforePreparingUpdate();
    }

    protected void createAliveWatcher(XMLData providerConfig)
    {
        // Alive watchers are not created in replay mode; facilities of other types always get
        // them.
        boolean aliveWatcherEnabled = (!(recordFacility instanceof RDRecordFacility) || 
                                      !((RDRecordFacility)recordFacility).isReplayMode());
        
        if (aliveWatcherEnabled)
        {
            ISizedIterator nodes = providerConfig.getDocumentPartsByTagName(aliveWatcherTag, false);
            int nodeCount = nodes.size();
            List<RDProviderAliveWatcher> watchers = new ArrayList<RDProviderAliveWatcher>(
                    nodeCount);
            List<RDProviderAliveWatcher> updateWatchers = new ArrayList<RDProviderAliveWatcher>();
            for (int i = 0; i < nodeCount; i++)
            {
                try
                {
                    XMLData node = (XMLData) nodes.next();
                    String[] recordNames = readRecordNames(node);
                    RDProviderAliveWatcher watcher = new RDProviderAliveWatcher(node, recordNames, this);
                    watchers.add(watcher);
                    // Watchers with no records, or that check all records, are notified on every
                    // record update through updateAliveWatchers.
                    if (!watcher.hasRecords() || watcher.checksAllRecords())
                        updateWatchers.add(watcher);
                } catch (Exception ex)
                {
                    GlobalSystem.getLogFacility().error().write(getName() + ": Cannot create AliveWatcher: ", ex);
                }
            }
            if (updateWatchers.size() > 0)
                updateAliveWatchers = updateWatchers.toArray(new RDProviderAliveWatcher[updateWatchers.size()]);
            if (watchers.size() > 0) {
                aliveWatchers = watchers.toArray(new RDProviderAliveWatcher[watchers.size()]);
                scheduleAliveWatchers();
            }
        }
    }

    public void addSupportedCommand(String commandName)
    {
        addCommand(commandName, true);
    }

    protected void addHiddenCommand(String commandName)
    {
        addCommand(commandName, false);
    }
    
    /**
     * Adds command that can be executed with
     * {@link RDProvider#executeCommand(String, com.zalrizo.util.Configurator) }
     * 
     * @param commandName  name of command that can be executed.
     * @param visible  defines initial visibility of Command. 
     */
    protected void addCommand(String commandName, boolean visible)
    {
        synchronized (commandList)
        {
            commandList.add(commandName);
            // The lists are kept sorted on every add; duplicates are not rejected.
            Collections.sort(commandList);
        }
        if (visible)
        {
            synchronized (visibleCommandList)
            {
                visibleCommandList.add(commandName);
                Collections.sort(visibleCommandList);
            }
        }
    }

    /**
     * Sets the double value of a field for the argument record. If the
     * recordFacility has autofiring enabled, then the RDInternalRecord object
     * should implement this method in the following
     * <p>
     * // Start change if ( from outside the notifications thread )
     * record.changeStarted(); // Change the field value int tagIndex =
     * record._private_dispatchers_unsafe_getContext()
     * .getFieldDescriptor(tagIndex); record.setDoubleFieldValue(tagIndex,
     * value); // End change if ( from outside the notifications thread )
     * record.changeFinished();
     * </p>
     * 
     * @param record
     *            the record object
     * @param tag
     *            the field tag
     * @param value
     *            the new value
     */
    protected static void setFieldValue(IRDRecord record, int tag,
            double value)
    {
        record.setDoubleFieldValue(tag, value);
    }

    /**
     * Sets the float value of a field for the argument record. If the
     * recordFacility has autofiring enabled, then the RDInternalRecord object
     * should implement this method in the following
     * <p>
     * // Start change if ( from outside the notifications thread )
     * record.changeStarted(); // Change the field value int tagIndex =
     * record._private_dispatchers_unsafe_getContext()
     * .getFieldDescriptor(tagIndex); record.setFloatFieldValue(tagIndex,
     * value); // End change if ( from outside the notifications thread )
     * record.changeFinished();
     * </p>
     * 
     * @param record
     *            the record object
     * @param tag
     *            the field tag
     * @param value
     *            the new value
     */
    protected static void setFieldValue(IRDRecord record, int tag,
            float value)
    {
        record.setFloatFieldValue(tag, value);
    }

    /**
     * Sets the long value of a field for the argument record. If the
     * recordFacility has autofiring enabled, then the RDInternalRecord object
     * should implement this method in the following
     * <p>
     * // Start change if ( from outside the notifications thread )
     * record.changeStarted(); // Change the field value int tagIndex =
     * record._private_dispatchers_unsafe_getContext()
     * .getFieldDescriptor(tagIndex); record.setLongFieldValue(tagIndex,
     * value); // End change if ( from outside the notifications thread )
     * record.changeFinished();
     * </p>
     * 
     * @param record
     *            the record object
     * @param tag
     *            the field tag
     * @param value
     *            the new value
     */
    protected static void setFieldValue(IRDRecord record, int tag,
            long value)
    {
        setFieldValue(record, tag, value, false);
    }

    /**
     * Sets the long value of a field for the argument record. If the
     * recordFacility has autofiring enabled, then the RDInternalRecord object
     * should implement this method in the following
     * <p>
     * // Start change if ( from outside the notifications thread )
     * record.changeStarted(); // Change the field value int tagIndex =
     * record._private_dispatchers_unsafe_getContext()
     * .getFieldDescriptor(tagIndex); record.setLongFieldValue(tagIndex,
     * value); // End change if ( from outside the notifications thread )
     * record.changeFinished();
     * </p>
     * 
     * @param record
     *            the record object
     * @param tag
     *            the field tag
     * @param value
     *            the new value
     * 
     * @param isBitField
     *            if is true, then field will be set as bit field otherwise
     *            field will be set as long;
     */
    protected static void setFieldValue(IRDRecord record, int tag,
            long value, boolean isBitField)
    {
        if (isBitField) record.setLongBitFieldValue(tag, value);
        else record.setLongFieldValue(tag, value);
    }

    /**
     * Sets the int value of a field for the argument record. If the
     * recordFacility has autofiring enabled, then the RDInternalRecord object
     * should implement this method in the following
     * <p>
     * // Start change if ( from outside the notifications thread )
     * record.changeStarted();
     * // Change the field value
     * int tagIndex = record._private_dispatchers_unsafe_getContext().getFieldDescriptor(tagIndex);
     * record.setIntFieldValue(tagIndex, value);
     * // End change if ( from outside the notifications thread )
     * record.changeFinished();
     * </p>
     *
     * @param record the record object
     * @param tag the field tag
     * @param value the new value
     */
    protected static void setFieldValue(IRDRecord record, int tag, int value)
    {
        record.setIntFieldValue(tag, value);
    }

    /**
     * Sets the string value of a field for the argument record. If the
     * recordFacility has autofiring enabled, then the RDInternalRecord object
     * should implement this method in the following
     * <p>
     * // Start change if ( from outside the notifications thread )
     * record.changeStarted();
     * // Change the field value
     * int tagIndex = record._private_dispatchers_unsafe_getContext().getFieldDescriptor(tagIndex);
     * record.setStringFieldValue(tagIndex, value);
     * // End change if ( from outside the notifications thread )
     * record.changeFinished();
     * </p>
     *
     * @param record the record object
     * @param tag the field tag
     * @param value the new value
     */
    protected static void setFieldValue(IRDRecord record, int tag, String value)
    {
        record.setStringFieldValue(tag, value);
    }

    /**
     * <p>
     * Clients should override this to check and configure support of custom
     * commands.
     * </p>
     * <p>
     * If you haven't overridden this method then next commands are supported
     * automatically: 
     * <code>disconnect</code>, <code>reconnect</code>, <code>enableMonitor</code>,
     * <code>disableMonitor</code> and the alive watcher commands.
     * Others should be added directly basing on current provider state,
     * provider internal objects state or XML-config parameters.
     * </p>
     */
    protected void fillCommandsList()
    {
        addSupportedCommand(CMD_DISCONNECT);
        addSupportedCommand(CMD_RECONNECT);
        addSupportedCommand("enableMonitor");
        addSupportedCommand("disableMonitor");
        
        addSupportedCommand(CMD_AW_LIST);
        addSupportedCommand(CMD_AW_ENABLE);
        addSupportedCommand(CMD_AW_DISABLE);
    }

    protected String[] getCommandsList()
    {
        synchronized (commandList)
        {
            return commandList.toArray(new String[commandList.size()]);
        }
    }

    /**
     * Executes command list (previously filled).
     * Implementation general for all RDProviders.
     * 
     * @param command
     *            command supported by this provider.
     * @param commandParams
     *            execution arguments defined within Configurator instance.
     */
    final public void executeCommand(String command, Configurator commandParams)
    {
        try
        {
            // Unsupported commands go to the catch below, so the caller gets an error event rather
            // than an exception.
            if (!isSupportedCommand(command))
                throw new Exception("Command '" + command + "' is not supported by " + getName() + ". Supported commands: " +
                    UtilityFunctions.arrayToString(getCommandsList(), ", "));

            if (getRecordFacility().getDiagnosticsLevel() >= 1)
                GlobalSystem.getLogFacility().debug().write(getName(),
                        "Executing command '" + command + "' with parameters " + commandParams);

            executeCommandImpl(command, commandParams);
        }
        catch (Exception ex)
        {
            logError(EXECUTE_COMMAND_ERROR_TYPE, ex);
            fireDataFeedError("'" + command + "' command execution failed", new RDProviderCommandError(
                    getName(), commandParams.getPropertyStringValue("commandId", null), ex.getMessage()));
        }
    }

    protected boolean isSupportedCommand(String command)
    {
        return UtilityFunctions.indexOfInArray(command, getCommandsList()) >= 0;
    }

    /**
     * @return list of IFieldInfo tags that are supported by current provider.
     */
    public int[] getKnownFieldTags()
    {
        IRDRecordContext context = getRecordFacility().getContext();
        int[] fields = new int[context.getFieldCount()];
        for (int i = 0; i < fields.length; i++)
        {
            fields[i] = context.getFieldTagAt(i);
        }
        return fields;
    }

    /**
     * Implements main commands supported by all providers. It is recommended to
     * call this method with super keyword within implementation of
     * {@link #executeCommand(String, com.zalrizo.util.Configurator) } method
     * 
     * @param command
     *            command supported by this provider.
     * @param commandParams
     *            execution arguments defined within Configurator instance.
     * 
     * @throws Exception
     */
    protected void executeCommandImpl(String command, Configurator commandParams) throws Exception
    {
        if (CMD_DISCONNECT.equals(command))
        {
            performDisconnectCommand();
        }
        else if (CMD_RECONNECT.equals(command))
        {
            // full reconnect with resubscription
            reconnectAndResubscribe();
            // Reconnect did not reach the connected status, so fireDataFeedReconnected never
            // scheduled the watchers; they are rescheduled here so they keep retrying.
            if (STATUS_CONNECTED != getProviderStatus())
            {
                rescheduleAliveWatchers();
            }
        }
        else if (CMD_AW_LIST.equals(command))
        {
            StringBuilder sb = new StringBuilder(1024);
            sb.append("AliveWatchers for '").append(getName()).append("': [");
            if (aliveWatchers == null)
                sb.append("none");
            else
            for (RDProviderAliveWatcher aliveWatcher : aliveWatchers)
                sb.append("\n").append(aliveWatcher);
            sb.append("], Total: ").append(aliveWatchers == null?"none":aliveWatchers.length);
            GlobalSystem.getLogFacility().debug().write(sb);
        }
        else if (CMD_AW_DISABLE.equals(command) || CMD_AW_ENABLE.equals(command))
        {
            boolean isCmdEnable = CMD_AW_ENABLE.equals(command);
            
            StringBuilder sb = new StringBuilder(1024);
            String name = commandParams.getPropertyStringValue(CMD_PARAM_AW_NAMES_MASK, null);
            if (name != null)
            {
                try
                {
                    Pattern pattern = Pattern.compile(name);
                    String what = isCmdEnable? "enabled":"disabled";
                    sb.append("Following AliveWatchers for '").append(getName()).append("' were " + what + ": [");
                    int total = 0;
                    if (aliveWatchers != null)
                    {
                        for (RDProviderAliveWatcher aliveWatcher : aliveWatchers) 
                        {
                            if (pattern.matcher(aliveWatcher.getAliveWatcherName()).matches())
                            {
                                if (aliveWatcher.getTimeInterval() != null)
                                    aliveWatcher.getTimeInterval().setEnabled(isCmdEnable);
                                total++;
                                sb.append("\n").append(aliveWatcher);
                            }
                        }
                    }
                    sb.append("] Total: ").append(total);
                }
                catch (PatternSyntaxException pe)
                {
                    sb.append("Invalid names mask: ").append(pe);
                }
            }
            else
            {
                sb.append("Usage: ").append(isCmdEnable? CMD_AW_ENABLE:CMD_AW_DISABLE).append(" ").append(CMD_PARAM_AW_NAMES_MASK).append("=<names regexp pattern>"); 
            }
            GlobalSystem.getLogFacility().debug().write(sb);
        }

        // The monitor sees every command, including those already handled above.
        if (monitor_ != null)
        {
            monitor_.executeCommandImpl(command, commandParams);
        }
    }

    protected void performDisconnectCommand() throws Exception
    {
        // Watchers are cancelled both before and after disconnecting so that none can start a
        // reconnect while the disconnect runs, or stay scheduled once it is done.
        cancelAliveWatchers();

        disconnectAndNotify("Performing \"disconnect\" command");
        
        cancelAliveWatchers();
    }

    protected final void disconnectAndNotify(String description) throws Exception
    {
        // willDisconnect is false when the status already was disconnected, so no second
        // disconnected event is fired; disconnectImpl still runs either way.
        boolean willDisconnect = updateStatus(STATUS_DISCONNECTING, STATUS_DISCONNECTED);
        disconnectImpl();
        
        if (willDisconnect)
        {
            fireDataFeedDisconnected(description, null);
        }
    }

    /**
     * Tries to reconnect and resubscribe provider to all interested records (recorded by RecordFacility).
     */
    protected final void reconnectAndResubscribeOnProvider()
    {
        try
        {
            reconnectAndResubscribe();
        }
        catch (Exception ex)
        {
            logError(RECONNECT_AND_RESUBSCRIBE_ERROR_TYPE, ex);
            fireDataFeedError("Reconnect and resubscribe failed", new RDProviderCommandError(
                    getName(), null, ex.getMessage()));
        }
    }

    /**
     * Resubscribes aliveWatchers records
     * 
     */
    protected final void resubscribeAliveWatchersSymbols()
    {
        if(aliveWatchers!=null)
        {
            for (RDProviderAliveWatcher aw : aliveWatchers)
                aw.subscribeSymbols();
        }
    }
    
    protected boolean shouldResubscribeAfterReconnect()
    {
        return true;
    }
    
    private final void reconnectAndResubscribe() throws Exception
    {
        reconnectImpl();
        
        // Resubscription happens only if reconnectImpl left the provider connected; otherwise
        // subscriptions are left to the subscription notifier or the alive watchers.
        if(STATUS_CONNECTED == getProviderStatus())
        {
            resubscribeAliveWatchersSymbols();

            // resubscribe top-level records of this provider
            if (shouldResubscribeAfterReconnect())
            {
                Set<String> names = recordFacility.getRecordNamesForProvider(this, true);
                for (String s : names)
                {
                    IRDRecord record = recordFacility.getRecord(s);

                    // Only top-level records are subscribed again; child records are skipped in
                    // this loop.
                    if (record.getParentRecordName() == null)
                        subscribe(record);
                }
            }
        }
    }

    /**
     * 
     * By default delegates to the record facility to get the lock object.
     */
    public Object getLockObjForRecord(IRDRecord record)
    {
        return getRecordFacility().getLockObjForRecord(record);
    }

    protected String getLogMessage(int errorType, String detailedMessage)
    {
        String op = null;
        switch (errorType)
        {
            case CONNECT_ERROR_TYPE:
                op = "connect";
                break;
            case DISCONNECT_ERROR_TYPE:
                op = "disconnect";
                break;
            case RECONNECT_ERROR_TYPE:
                op = "reconnect";
                break;
            case RECONNECT_AND_RESUBSCRIBE_ERROR_TYPE:
                op = "reconnect and resubscribe";
                break;
            case EXECUTE_COMMAND_ERROR_TYPE:
                op = "execute command";
                break;
            case SUBSCRIBE_ERROR_TYPE:
                op = "subscribe to instrument";
                break;
            case UNSUBSCRIBE_ERROR_TYPE:
                op = "unsubscribe from instrument";
                break;
            case QM_SUBSCRIBE_ERROR_TYPE:
                op = "subscribe for Quote Montage data";
                break;
        }
        // Unknown error types give null, which makes logError fall back to the generic error log.
        return (op == null) ? null :getOperationFailedMessage(op, detailedMessage);
    }

    /**
     * Gets the formatted message which may be used at error logger
     * 
     * @param operationName - 
     *              name of operation that caused the error
     * @param errorMessage - 
     *              error message
     * @return
     *          formatted message
     */
    protected String getOperationFailedMessage(String operationName, String errorMessage)
    {
        return "Failed to " + operationName + " in " + getName() + ", error: " + errorMessage;
    }
    
    /**
     * Gets the logger which may be used for writing error messages
     * 
     * @param errorType - type of action caused an error
     * @return
     *          ILogger reference or null if log is undefined for this type of error
     */
    protected ILogger getLogger(int errorType)
    {
        ILogger logger = null;
        switch (errorType)
        {
            case CONNECT_ERROR_TYPE:
            case DISCONNECT_ERROR_TYPE:
            case RECONNECT_ERROR_TYPE:
            case RECONNECT_AND_RESUBSCRIBE_ERROR_TYPE:
            case EXECUTE_COMMAND_ERROR_TYPE:
            case SUBSCRIBE_ERROR_TYPE:
            case UNSUBSCRIBE_ERROR_TYPE:
            case QM_SUBSCRIBE_ERROR_TYPE:
                logger = GlobalSystem.getLogFacility().error();
                break;
        }
        return logger;
    }

    /**
     * Outputs to log error message for specific type of error.
     * 
     * @see #getLogMessage(int, String)
     * @see #getLogger(int)
     * 
     * @param errorType -
     *            an error to inform about
     * @param throwable -
     *            error whose stack trace is logged
     */
    protected void logError(int errorType, Throwable throwable)
    {
        String message; 
        
        if (throwable != null)
        {
            StringWriter strWr = new StringWriter();
            throwable.printStackTrace(new PrintWriter(strWr));
            message = strWr.toString();
        }
        else
        {
            message = "Unknown exception";
        }
        logError(errorType, message);
    }

    protected void logError(int errorType, String message)
    {
        String msg = getLogMessage(errorType, message);
        ILogger logger = getLogger(errorType);
        if (msg == null || logger == null)
        { // unknown error type - use the error log
            GlobalSystem.getLogFacility().error().write(
                getName(),
                "Unknown error type " + errorType + " in " + getName()
                    + " with message " + message);
        }
        else
        { // show the real message
            logger.write(getName(), msg);
        }
    }

    /**
     * @return if timeDiagnostics is enabled.
     */
    public boolean isTimeDiagnosticsEnabled()
    {
        // Time diagnostics are on while the start stamp is positive; disabling sets it to -1.
        return timeDiagnosticsStart > 0;
    }

    /**
     * <p>
     * If timeDiagnostics is enabled, last configuration starts time is reset.
     * </p>
     * @param timeDiagnostics
     *            enable time diagnostics or not.
     */
    public void setTimeDiagnosticsEnabled(boolean timeDiagnostics)
    {
        if (timeDiagnostics)
            timeDiagnosticsStart = System.currentTimeMillis();
        else
            timeDiagnosticsStart = -1;
    }

    public boolean isAcceptingSubscriptions() {
        // A null query never queues anything, so this only reports whether the provider would
        // accept a subscription right now.
        return getSubscriptionNotifier().canSubscribe(null) == SubscriptionsNotifier.ItemSubscriptionStatus.CanSubscribe;
    }

    protected SubscriptionsNotifier<IRDRecord> createSubscriptionNotifier()
    {
        return new DefaultSubscriptionsNotifier(this);
    }

    public SubscriptionsNotifier<IRDRecord> getSubscriptionNotifier()
    {
        return subscriptionNotifier;
    }

    /**
     * List of instruments that would be connected/always updated.
     */
    private static String[] readRecordNames(XMLData node)
    {
    	final String recordNameListAttr = "recordNameList";
        return node.getAttributeArrayValue(recordNameListAttr, (String[])null);
    }

    /**
     * Helper to clear records which belongs to that provider.
     * Clears content of owned records (which 'artificialDataSourceFlag' is set to this provider name).
     * Warning: use with caution - does not free internal resources for the instruments
     * @param recordNames list of names; if not specified, all registered records are checked.
     */
    public void clearProviderRecords(String[] recordNames)
    {
        clearProviderRecords(allowAliveWatcherNotifications(), recordNames);
    }
    
    public void clearProviderRecords()
    {
        clearProviderRecords(allowAliveWatcherNotifications(), (String[])null);
    }
    
    protected void clearProviderRecords(boolean logMessages)
    {
        clearProviderRecords(logMessages, (String[])null);
    }
    
    protected void clearProviderRecords(boolean logMessages, String[] recordNames) 
    {
        IRDRecordFacilityForProvider rdf = getRecordFacility();
    	try
        {
            IRDRecordCleaner icc = rdf.getCustomRecordCleaner();
    	    
            // Either the given names, or all records of this provider
            Set<String> recordsToClean = (recordNames == null)?
                    rdf.getRecordNamesForProvider(this, false) : // false - w/o children
                    new HashSet<String>(Arrays.asList(recordNames));
            
            if (logMessages)
                GlobalSystem.getLogFacility().debug().write(getName(), "Trying to clear records: " + recordsToClean);

            Collection<String> cleared = new ArrayList<String>(recordsToClean.size());
            Collection<String> unchanged = new ArrayList<String>(recordsToClean.size());
            
            for (String name : recordsToClean)
            {
                IRDRecord rec = rdf.getRecordIfExist(name);
                // Names with no existing record are skipped and are counted neither as cleared nor
                // as ignored.
                if (rec == null)
                    continue;
                
                synchronized (getLockObjForRecord(rec))
                {
                    // 1156 - artificial data source field
                    if (rec.isFieldInContext(1156) &&
                        rec.isFieldValueSet(1156) &&
                            getName().equals(rec.getStringFieldValue(1156)))
                    {
                        clearRecord(rec, icc);
                        finalizeRecordUpdate(rec);
                        cleared.add(name);
                    } else {
                        unchanged.add(name);
                    }
                }
            }
            
            if (logMessages)
            {
                GlobalSystem.getLogFacility().debug().write(getName(), "Cleared: " + cleared);
                GlobalSystem.getLogFacility().debug().write(getName(), "Ignored: " + unchanged);
            }
        } catch (RDException e)
        {
            GlobalSystem.getLogFacility().error().write(getName() + ": Failed to clear provider records", e);
        }
    }
    
    /**
     * Artificial data cleaning of a single record.
     * Can be overridden for data to survive.
     * @param rec
     * @param icc
     */
    protected void clearRecord(IRDRecord rec, @Nullable IRDRecordCleaner icc)
    {
        if (icc == null)
            rec.clearFields(Double.NEGATIVE_INFINITY, "@clean@");
        else
            icc.clean(rec, getRecordFacility());
    }
    
    /**
     * Clears and initializes the record, then finalizes the update
     * @param rec
     */
    protected void setInitialData(IRDRecord rec) {
        synchronized (getLockObjForRecord(rec)) {
            clearRecord(rec, getRecordFacility().getCustomRecordCleaner());
            // Data must be set before finalizeRecordUpdate so that listeners see the initialized
            // record rather than the cleared one.
            setInitialDataImpl(rec); // Set data before update finalization!
            finalizeRecordUpdate(rec);
        }
    }

    /**
     * Places initial data into the record: the provider name goes into the
     * artificial data source field
     * @param rec -
     */
    protected void setInitialDataImpl(IRDRecord rec)
    {
        setFieldValue(rec, 1156, getName());
    }

    /**
     * Forcely clears provider property cache from info concerning current
     * provider by firing a {@link #RESET_PROPERTY} info event.
     */
    protected void clearProviderPropertyCache(String propertyName)
    {
        fireDataFeedInfo(RESET_PROPERTY, propertyName);
    }

    /**
     * Class for managing notifications about connections of external services from which provider can load data.
     */
    abstract public static class SubscriptionsNotifier<T>
    {
        public static final String REASON_PROVIDER_DISCONNECTED = "Provider is disconnected";

        public enum ItemSubscriptionStatus { CanSubscribe, IgnoreSubscription, SubscribeLater };

        private Object[] emptyArray = new Object[0];

        /**
         * Subscriptions are collected here until provider connection is established.
         */
        private HashSet<T> pendingItems = new HashSet<T>();

        /**
         * The flag to distinguish system state: if provider is in connected state or all data is cleared
         */
        private volatile boolean subscriptionsAllowed;

        /**
         * Reason of why subscription is rejected. Tracked for debug purpose during subscription pending period.
         * By default it is set to {@link #REASON_PROVIDER_DISCONNECTED}
         */
        private volatile String disconnectReason;

        /**
         * New notifier with status 'Disconnected'
         */
        public SubscriptionsNotifier()
        {
            this(REASON_PROVIDER_DISCONNECTED);
        }

        /**
         * New notifier with status 'Disconnected' with specified reason;
         * subscriptions are allowed if the reason is null
         */
        public SubscriptionsNotifier(String disconnectReason)
        {
            this.disconnectReason = disconnectReason;
            // A null reason means the notifier starts with subscriptions allowed; any reason means
            // it starts with them forbidden.
            subscriptionsAllowed = (disconnectReason == null);
        }

        // Notification from provider when they are ready to accept subscriptions

        public void onProviderConnected()
        {
            allowSubscriptions();
        }

        public void onProviderDisconnected()
        {
            forbidSubscriptions(REASON_PROVIDER_DISCONNECTED);
        }

        // Handles subscriptions/resubscriptions

        public final void allowSubscriptions()
        {
            // The flag is set before the pending items are drained, so new subscriptions go
            // straight through and are not added to a set that has already been drained.
            subscriptionsAllowed = true;

            Object[] items;
            synchronized (pendingItems)
            {
                // Pending items are copied and cleared under the lock, then subscribed outside it,
                // so a subscribe that reaches canSubscribe again cannot deadlock on pendingItems.
                items = pendingItems.toArray(emptyArray);
                pendingItems.clear();
            }

            // Outside of the syncBlock surely
            for (Object item : items)
                subscribeImpl((T)item);
        }

        public final void forbidSubscriptions(String reason)
        {
            disconnectReason = reason;
            subscriptionsAllowed = false;
        }

        /**
         * Forwards call to real subscribe method of provider
         */
        public abstract void subscribeImpl(T item);

        /**
         * Handles check that Provider itself is ready to accept data
         */
        public abstract boolean isProviderConnected();

        /**
         * Removes a pending item by its name
         */
        public abstract void unsubscribeName(String item);

        protected boolean isRDProviderConnected(RDProvider provider)
        {
            return STATUS_CONNECTED == provider.getProviderStatus();
        }

        // Helper methods for descendants

        protected void processList(IItemProcessor<T> processor)
        {
            synchronized (pendingItems)
            {
                for (Iterator<T> it = pendingItems.iterator(); it.hasNext(); )
                {
                    T item = it.next();
                    if (!processor.processItem(item))
                        break;
                }
            }
        }

        public void onUnsubscribe(T item)
        {
            synchronized (pendingItems)
            {
                pendingItems.remove(item);
            }
        }

        public ItemSubscriptionStatus canSubscribe(T item)
        {
            ItemSubscriptionStatus result;
            if (subscriptionsAllowed)
                result = ItemSubscriptionStatus.CanSubscribe;
            else
            {
                // Avoid adding unsubscribe
                if (item != null)
                {
                    synchronized (pendingItems)
                    {
                        pendingItems.add(item);
                    }
                    result = ItemSubscriptionStatus.SubscribeLater;
                } else {
                    result = ItemSubscriptionStatus.IgnoreSubscription;
                }
            }

            return result;
        }

        public String getReason()
        {
            return disconnectReason;
        }
    }

    public static interface IItemProcessor<C>
    {
        boolean processItem(C item);
    }

    /**
     * Default notifier is implemented only for IRDRecords because actual work
     * needed is common for all providers
     */
    protected static class DefaultSubscriptionsNotifier extends SubscriptionsNotifier<IRDRecord>
    {
        protected RDProvider provider_;

        public DefaultSubscriptionsNotifier(RDProvider provider)
        {
            provider_ = provider;
        }

        @Override
        public void subscribeImpl(IRDRecord item)
        {
            provider_.subscribe(item);
        }

        @Override
        public boolean isProviderConnected()
        {
            return isRDProviderConnected(provider_);
        }

        @Override
        public void unsubscribeName(String item)
        {
            RDRecordFinder finder = new RDRecordFinder(item);
            // Only the first pending record with that name is removed.
            processList(finder);
            if (finder.foundItem_ != null)
                onUnsubscribe(finder.foundItem_);
        }
    }

    /**
     * Notifier which does not subscribe pending items when provider gets connected
     */
    protected static class DummySubscriptionsNotifier extends DefaultSubscriptionsNotifier
    {
        public DummySubscriptionsNotifier(RDProvider provider)
        {
            super(provider);
        }

        @Override
        public void onProviderConnected()
        {
            // Skip initial collection of data
        }
    }
    
    /**
     * Remote commands handler repository.
     */
    public static class RDProviderCmdHandler extends CmdGroupHandler
    {
        // ProviderRegistry commands
        static class ListProviders implements ICmdHandler
        {
            final static String COMMAND = "listProviders";
            final static String DESCRIPTION = "Prints list all RD providers";
            final static String  [] ALIASES = { "lp" };

            @Override
            public int commandEntered(Writer out, String commandName, String[] params) throws IllegalArgumentException {
                for (Iterator<RDProvider> iter = providerRegistry.iterator(); iter.hasNext(); ) {
                    RDProvider provider = iter.next();
                    UtilityFunctions.writeln(out, providerToString(provider));
                }
                return 0;
            }

        }
        
        static abstract class ProviderCommand implements ICmdHandler
        {
            public int commandEntered(Writer out, String commandName, String[] params) 
                    throws IllegalArgumentException
            {
                if (params.length == 0 || !params[0].equals("-providerID"))
                {
                    // A leading argument that names a facility limits the command to that
                    // facility's providers and is removed from the parameters passed on.
                    if (params.length > 0 && GlobalSystem.getRecordFacilityProxySet().contains(params[0])) {
                        // In case the first parameter equals to facility name
                        String[] params2 = new String[params.length - 1];
                        System.arraycopy(params, 1, params2, 0, params2.length);
                        
                        for (Iterator<RDProvider> iter = providerRegistry.iterator(); iter.hasNext(); ) {
                            RDProvider provider = iter.next();
                            if (provider.getRecordFacility().getName().equals(params[0])) {
                                // A false return from a handler stops the loop over the remaining
                                // providers.
                                if (!handleCommandOnProvider(out, provider, params2)) {
                                    break;
                                }
                            }
                            
                        }
                    } else {
                        for (Iterator<RDProvider> iter = providerRegistry.iterator(); iter.hasNext(); ) {
                            RDProvider provider = iter.next();
                            if (!handleCommandOnProvider(out, provider, params)) {
                                break;
                            }
                        }
                    }
                }
                else
                {
                    if (params.length > 1)
                    {
                        int providerId = Integer.parseInt(params[1]);
                        // Ids are 1-based positions in the registry, so the valid range is 1 to
                        // the registry size; a non-numeric id throws NumberFormatException from
                        // parseInt.
                        if (providerId < 1 || providerId > providerRegistry.size())
                        {
                            UtilityFunctions.writeln(out, "Provider with ID " + providerId + " is not found");
                        }
                        else
                        {
                            String[] params2 = new String[params.length - 2];
                            System.arraycopy(params, 2, params2, 0, params2.length);
                            RDProvider provider = providerRegistry.get(providerId-1);
                            handleCommandOnProvider(out, provider, params2);
                        }
                    }
                    else
                    {
                        UtilityFunctions.writeln(out, "Provider ID should be specified after -providerID");
                    }
                }
                return 0;
            }
            
            /**
             * Must return true if command processing should continue
             */
            protected abstract boolean handleCommandOnProvider(Writer out, RDProvider provider, String[] params);
        }

        static class Diagnostics extends ProviderCommand
        {
            static final String COMMAND = "diagnostics";
            static final String USAGE = "Usage: rdf provider diagnostics [<facilityName> | -providerID <ID>] [(on|off) [<rate measuring period in seconds>]]";
            static final String DESCRIPTION = "Toggles provider time diagnostics\n" +
                    USAGE;
            static final String [] ALIASES = { "d" };
            protected boolean handleCommandOnProvider(Writer out, RDProvider provider, String[] params) {
                boolean ok = true;
                if (params.length == 0)
                {
                    UtilityFunctions.writeln(out,
                        providerToString(provider) + " time diagnostics is " + (provider.isTimeDiagnosticsEnabled() ? "ON" : "OFF") +
                        ", rate mesuring period is " + (provider.getStatsTracker().getRateMeasuingPeriod() / 1E09));
                }
                else if (params.length == 1 || params.length == 2) {
                    
                    if (params[0].equalsIgnoreCase("on")) {
                        provider.setTimeDiagnosticsEnabled(true);
                    } else if (params[0].equalsIgnoreCase("off")) {
                        provider.setTimeDiagnosticsEnabled(false);
                    } else {
                        ok = false;
                    }
                    if (ok && params.length > 1)
                    {
                        // The period is given in whole seconds and stored in nanoseconds; for
                        // example "5" gives 5,000,000,000.
                        provider.getStatsTracker().setRateMeasuingPeriod((long)(Integer.parseInt(params[1]) * 1E09));
                    }
                    
                } else {
                    ok = false;
                }
                
                if (!ok)
                    UtilityFunctions.writeln(out, USAGE);
                
                return ok;
            }
        }
        
        static class PrintStats extends ProviderCommand
        {
            static final String COMMAND = "printTimeStats";
            static final String DESCRIPTION = "Prints collected time statistics\n" +
                    "Usage: rdf provider printTimeStats [<facilityName> | -providerID <ID>] [?]";
            static final String [] ALIASES = { "ps" };
            
            static final String HELP =
            		"TotalUpdateCount - count of updates since start collecting statistics\n" +
            		"CurrentUpdateCount - count of updates during last measuring interval. All average numbers below are calcuated for this interval\n" +
            		"TimeBetweenUpdates - average time between updates received by provider\n" +
            		"PreparingUpdateTime - average time spent for initial parsing/processing data that came to provider (might be absent in some providers)\n" +
            		"WaitingForTheLock - average time spent for waiting for acquiring lock for record\n" +
            		"UpdatingTime - average time spent for copying values from provider impl specific structures to record\n" +
            		"PushUpdatesTime - average time spent for finalizing processing update (e.g. quote normalization) and pushing it to RDF\n" +
        		    "ProcessingTime - average time spent for entire update processing\n" +
            		"ActualSpeed - count of processed update per second\n" +
            		"AvgSpeed - avg speed of update processing (1/(<ProcessingTime in seconds> + <TimeBetweenUpdates in seconds>)\n" +
            		"IdealSpeed - max speed (message count) that could be reached if there is no intervals between updates (1/<ProcessingTime in secons>)\n" +
            		"PeakSpeed - peak ActualSpeed value from diagnostics start time\n" +
            		"PeakProcessingTime - peak ProcessingTime value from diagnostics start time"; 
            
            protected boolean handleCommandOnProvider(Writer out, RDProvider provider, String[] params) {
                if (params.length > 0 && params[0].equals("?")) {
                    UtilityFunctions.writeln(out, HELP);
                    // Help text is printed once; returning false keeps it from repeating for every
                    // provider.
                    return false;
                }
                
                UtilityFunctions.writeln(out, providerToString(provider) +
                        "   " + provider.getStatsTracker().toString());
                return true;
            }
        }
        
        static class ResetStats extends ProviderCommand
        {
            static final String COMMAND = "reset";
            static final String DESCRIPTION = "Resets provider statistics";
            static final String [] ALIASES = { "r" };
            protected boolean handleCommandOnProvider(Writer out, RDProvider provider, String[] params) {
                provider.getStatsTracker().reset();
                return true;
            }
        }
        
        static class ListThreads extends ProviderCommand
        {
            static final String COMMAND = "listThreads";
            static final String DESCRIPTION = "Prints list of dispatching threads\n" +
                    "Usage: rdf provider listThreads [<facilityName> | -providerID <ID>]";
            static final String [] ALIASES = { "lt" };
            protected boolean handleCommandOnProvider(Writer out, RDProvider provider, String[] params) {
                String[] threads = provider.getStatsTracker().getThreadNames();
                UtilityFunctions.writeln(out,
                        providerToString(provider) + " - " + Arrays.toString(threads));
                return true;
            }
        }
        
        static class ListNames extends ProviderCommand
        {
            static final String COMMAND = "listRecordNames";
            static final String DESCRIPTION = "List record names registered on given provider\n" +
            "Usage: rdf provider listRecordNames [<facilityName> | -providerID <ID>]";
            static final String [] ALIASES = { "ln" };
            protected boolean handleCommandOnProvider(Writer out, RDProvider provider, String[] params) {
                UtilityFunctions.writeln(out,
                        providerToString (provider) + " - " +
                                provider.getSubscribedInstrumentsCount() + " total. " + provider.getSubscriptionInfo());
                return true;
            }
        }
                
        static class LogStats extends ProviderCommand
        {
            static final String COMMAND = "logStats";
            static final String USAGE = "Usage: rdf provider logStats [<facilityName> | -providerID <ID>] <start|stop> <output file name> [-append]";
            static final String DESCRIPTION = "Control statistics loggin. Turn it on if needed\n" +
            USAGE;
            static final String [] ALIASES = { "log" };
            boolean processingNewCommand_;
            boolean enableDiagnostics_;
            public int commandEntered(Writer out, String commandName, String[] params)
                    throws IllegalArgumentException
            {
                // Holding the lock of this handler across the whole dispatch keeps
                // processingNewCommand_ and enableDiagnostics_ consistent between concurrent
                // logStats commands.
                synchronized (this)
                {
                    processingNewCommand_ = true;
                    
                    return super.commandEntered(out, commandName, params);
                }
            }
            
            protected boolean handleCommandOnProvider(Writer out, RDProvider provider, String[] params) {
                // Arguments are parsed and the file is opened only for the first provider reached;
                // later providers only get the diagnostics flag from that first parse.
                if (processingNewCommand_)
                {
                    processingNewCommand_ = false;
                    boolean usageOk = true;
                    
                    if (params.length == 2 || params.length == 3)
                    {
                        if  (params[0].equalsIgnoreCase("start")) {
                            enableDiagnostics_ = true;
                        } else {
                            usageOk = false;
                        }
                        boolean append = false;
                        if (params.length == 3) {
                            if (params[2].equals("-append")) {
                                append = true;
                            } else {
                                usageOk = false;
                            }
                        }
                            
                        // Negative period only produces a warning; logging still starts.
                        if (enableDiagnostics_ && provider.getStatsTracker().getRateMeasuingPeriod() < 0) {
                            UtilityFunctions.writeln(out, providerToString(provider) + ": cannot start logging - measuring period is negative");
                        }
                        if (usageOk) try {
                            statsLogger.start(params[1], append);
                        } catch (IOException ex) {
                            UtilityFunctions.writeln(out, UtilityFunctions.exceptionToString(ex));
                            return false;
                        }
                    } else if (params.length == 1 && params[0].equalsIgnoreCase("stop")) {
                        enableDiagnostics_ = false;
                        statsLogger.stop();
                    } else {
                        usageOk = false;
                    }
                
                    if (!usageOk) {
                        UtilityFunctions.writeln(out, USAGE);
                        return false;
                    }
                }

                provider.setTimeDiagnosticsEnabled(enableDiagnostics_);
                return true;
            }
        }

        static class ListCommands extends ProviderCommand
        {
            static final String COMMAND = "listSupportedCommands";
            static final String DESCRIPTION = "List all commands supported by provider\n" +
            	"Usage: rdf provider listSupportedCommands [<facilityName> | -providerID <ID>]";
            static final String [] ALIASES = { "lc" };                

            protected boolean handleCommandOnProvider(Writer out, RDProvider provider, String[] params)
            {
                synchronized (provider.visibleCommandList)
                {
                    UtilityFunctions.writeln(out, providerToString(provider) + " - " + provider.visibleCommandList);
                }
                return true;
            }
        }

        protected static String providerToString(RDProvider provider)
        {
            return provider.providerId + " - " + provider.getRecordFacility().getName() + "::" + provider.getName();
        }

        protected void registerCommands()
        {
            registerCmdHandler("listProviders", new ListProviders(),
                ListProviders.DESCRIPTION, ListProviders.ALIASES);

            registerCmdHandler("diagnostics", new Diagnostics(),
                Diagnostics.DESCRIPTION , Diagnostics.ALIASES);

            registerCmdHandler("printTimeStats", new PrintStats(),
                PrintStats.DESCRIPTION, PrintStats.ALIASES);
            
            registerCmdHandler("reset", new ResetStats(),
                ResetStats.DESCRIPTION, ResetStats.ALIASES);
            
            registerCmdHandler("listThreads", new ListThreads(),
                ListThreads.DESCRIPTION, ListThreads.ALIASES);
            
            registerCmdHandler("listRecordNames", new ListNames(),
                    ListNames.DESCRIPTION, ListNames.ALIASES);
            
            registerCmdHandler("logStats", new LogStats(),
                    LogStats.DESCRIPTION, LogStats.ALIASES);

            registerCmdHandler("listSupportedCommands", new ListCommands(),
                    ListCommands.DESCRIPTION, ListCommands.ALIASES);
        }

        public RDProviderCmdHandler()
        {
            // do all in registerCommands()
            registerCommands();
        }
    }
    
    static protected RDProviderMonitor createProviderMonitor(final RDProvider provider, final XMLData providerConfig)
    {
        IRDRecordFacilityForProvider recordFacility = provider.getRecordFacility();
        // MarketData facilities default to a 20 second monitor interval; other facilities default
        // to -1.
        int interval = providerConfig.getAttributeIntegerValue("monitorInterval", recordFacility != null && 
            "MarketData".equals(recordFacility.getName()) ? DEFAULT_MARKETDATA_PROVIDER_MONITOR_INTERVAL_IN_SECONDS : DEFAULT_VALUE_PROVIDER_MONITOR_INTERVAL_IN_SECONDS);
        boolean detailed = providerConfig.getAttributeBooleanValue("monitorDetailed", DEFAULT_VALUE_PROVIDER_MONITOR_IS_DETAILED);
        RDProviderMonitor monitor = RDProviderMonitor.createMonitor(provider);
        monitor.setParams(interval, detailed);
        return monitor;
    }
    
    protected RDProviderMonitor monitor_;
    protected static final int DEFAULT_VALUE_PROVIDER_MONITOR_INTERVAL_IN_SECONDS = -1;
    protected static final int DEFAULT_MARKETDATA_PROVIDER_MONITOR_INTERVAL_IN_SECONDS = 20;
    protected static final boolean DEFAULT_VALUE_PROVIDER_MONITOR_IS_DETAILED = false;
    
    protected static final String CFG_SUBSCRIPTION_DELAY_IN_MILLISECONDS = "subscriptionDelayInMilliseconds";
	protected static final String CFG_IGNORE_SUBSCRIPTION_FOR_NAMES = "ignoreSubscriptionsForNames";
    
    @Override
    public String toString()
    {
        return "Provider [" + getName() + " as " + getClass().getSimpleName() + "]";
    }

    /**
     * Called from AliveWatcher timer task to check if Provider should try to reconnect.
     * Providers should override as needed
     * <p>
     * NB: Default implementation is very simple and only checks that the
     * provider is not connected.
     */
    public boolean shouldTryToReconnect() {
    	// Any status other than connected, including connecting, triggers a reconnect attempt.
    	return STATUS_CONNECTED!=getProviderStatus();
	}
}
