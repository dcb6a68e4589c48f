/*
 * Simulates a market-data provider: each subscribed record gets generated initial quotes, and a
 * background thread then keeps publishing random price, size, trade and optional level 2 changes
 * for it. Subscribe and unsubscribe requests pass through a delay-queue thread and become Create
 * or Remove instructions in a name-keyed pending map. The update thread drains that map at the top
 * of each loop and initializes new records before it starts moving them. Each pass fills an
 * UpdateData buffer of numbered slots, and onRecordUpdate copies the flagged slots into record
 * fields, rounding prices to the tick size. Pause state, timing, wave settings and the instrument
 * filter are shared with the command methods through lock_, whose notifyAll wakes the update
 * thread early.
 */
package com.zalrizo.recorddata;

import com.zalrizo.marketdata.MDProvider;
import com.zalrizo.marketdata.MDQuoteNormalizer;
import com.zalrizo.marketdata.MDUtilityFunctions;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.NoSuchPropertyException;
import com.zalrizo.util.PrimeNumbers;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;

import lombok.SneakyThrows;

/**
 * The update thread started in the constructor loops with no exit condition, so it runs for as
 * long as the process does and keeps the provider's state in use.
 */
public class SimulatorProvider extends RDProvider {

    /**
     * Rounded up to the nearest greater prime before it is used as the initial capacity of
     * nameToInstrumentMap_ and initialPrices_.
     */
    private static final int INITIAL_CAPACITY = 1000;
    /**
     * Configuration keys read by setPropertiesResource. When a key is absent, most fields keep
     * their current default, because that default is passed in as the fallback.
     */
    public static final String CFG_AVG_STOCK_PRICE_DEVIATION = "avgStockPriceDeviation";
    public static final String CFG_AVG_STOCK_PRICE = "avgStockPrice";
    public static final String CFG_MAX_PERCENTAGE_CHANGE = "maxPercentageChange";
    /**
     * Stored in directionSwitchProbability_ and compared against random.nextInt(100) on each
     * update to decide whether the price direction flips.
     */
    public static final String CFG_DIRECTION_SWITCH_PERCENTAGE = "directionSwitchProbability";
    /**
     * The heartbeat only sets the sleep between passes when neither an update rate nor a wave
     * gives a positive target rate.
     */
    public static final String CFG_HEARTBEAT = "heartbeat";
    public static final String CFG_RANDOM_DELAY = "randomDelay";
    public static final String CFG_UPDATE_RATE = "updateRate";

    /**
     * Names a resource of "name price" lines read by loadInitialPrices. A missing or empty value
     * skips loading entirely.
     */
    public static final String CFG_INITIAL_PRICES_RESOURCE = "initialPricesResource";
    /**
     * Percentage from 0 to 100 that is compared with random.nextInt(100) to decide whether an
     * update also simulates a trade.
     */
    public static final String CFG_LAST_PX_TICK_PROBABILITY = "lastPxTickProbability";
    public static final String CFG_PROVIDE_SIZES_IN_LOTS = "provideSizesInLots";
    public static final String CFG_SIMULATE_QUOTE_AGGREGATION = "simulateQuoteAggregation";

    /**
     * Array properties that replace the default exchange lists. The same arrays also give the
     * preferred order in getNormalizedExchanges.
     */
    public static final String CFG_STOCK_EXCHANGES = "stockExchanges";
    public static final String CFG_OPTION_EXCHANGES = "optionExchanges";
    /**
     * Values below 1 fall back to DEFAULT_MAXIMUM_SOURCES, so the random source picks always get a
     * positive bound.
     */
    public static final String CFG_MAXIMUM_SOURCES = "maxSources";

    /**
     * Sets the number of level 2 levels kept for FUT and MLEG records. Other types always get 10
     * levels.
     */
    public static final String CFG_FUTURES_BOOK_DEPTH = "futuresBookDepth";
    /**
     * When false, every level 2 quote uses only the exchange read from field 1025 instead of the
     * instrument's exchange list.
     */
    public static final String CFG_ALLOW_L2_SOURCES_MIX = "allowL2SourcesMix";

    /** Maximal daily price change in either direction, e.g for 1.05 price can grow up by 5% of the base price or
     * decline by 5% of the base price.
     */
    public static final String CFG_MAX_DAILY_PRICE_DEVIATION = "maxDailyPriceDeviation";

    /**
     * deduceTickSize returns this value for every name unless a subclass overrides it.
     */
    public static final String CFG_DEFAULT_TICK_SIZE = "defaultTickSize";

    /**
     * Selects spinning on the clock instead of a timed wait on lock_. The spin runs outside the
     * lock, so setters are never blocked by it.
     */
    public static final String CFG_USE_BUSY_WAIT = "useBusyWait";

    /**
     * Command names registered in fillCommandsList and dispatched in executeCommandImpl. Anything
     * else is passed to the base class.
     */
    public static final String CMD_SET_HEARTBEAT_INTERVAL = "setHeartbeatInterval";
    public static final String CMD_SET_UPDATE_RATE = "setUpdateRate";
    public static final String CMD_SET_RANDOM_DELAY = "setRandomDelay";
    public static final String CMD_SET_FILTER_INSTRUMENTS = "setFilterInstruments";
    public static final String CMD_SEND_WAVE = "sendWave";

    /**
     * Keys that sendWave reads from the command configurator. Both are required.
     */
    public static final String CMD_PARAM_UPDATES = "updates";
    public static final String CMD_PARAM_DURATION = "duration";

    /**
     * Usage texts appended to the exception message when a command's parameter is missing or
     * cannot be parsed.
     */
    public static final String CMD_USAGE_SET_HEARTBEAT_INTERVAL = CMD_SET_HEARTBEAT_INTERVAL + " <milliseconds>";
    public static final String CMD_USAGE_SET_UPDATE_RATE = CMD_SET_UPDATE_RATE + " <updates per second per instrument, can be fractional>";
    public static final String CMD_USAGE_SET_RANDOM_DELAY = CMD_SET_RANDOM_DELAY + " <milliseconds>";

    public static final String CMD_USAGE_SEND_WAVE = CMD_SEND_WAVE + " " + CMD_PARAM_UPDATES + "=<total updates count>,"
        + CMD_PARAM_DURATION + "=<wave duration in seconds>";
    /**
     * Usage text shown when setFilterInstruments receives no parameter besides commandId.
     */
    public static final String CMD_USAGE_SET_FILTER_UPDATES = CMD_SET_FILTER_INSTRUMENTS + " <allowed comma separated instrument list or '' for none or '*' for all>";

    /**
     * Instruments to update. Instrument list is sorted to provide quick lookup. If instrument list is not null then
     * only instruments that belong to this list will be updated.
     */
    private String[] filteredInstruments_;

    /**
     * Security type codes. The update loop and setInitialValues compare them by reference, which
     * works because SimulatedInstrument stores these same constant objects.
     */
    protected static final String SEC_TYPE_STOCK = "CS";
    protected static final String SEC_TYPE_OPTION = "OPT";
    protected static final String SEC_TYPE_FUTURE = "FUT";
    protected static final String SEC_TYPE_MLEG = "MLEG";
    protected static final String SEC_TYPE_FOREX = "FOR";

    /**
     * Default for maxSources_, which also caps the capacity of the list built in
     * getNormalizedExchanges.
     */
    protected static final int DEFAULT_MAXIMUM_SOURCES = 8;
    protected static final int DEFAULT_FUTURES_BOOK_DEPTH = 5;

    protected static final boolean DEFAULT_ALLOW_L2_SOURCES_MIX = true;
    /**
     * Must stay above 1.0, because calculateNewPrice multiplies the base price by it for the
     * ceiling and divides by it for the floor. setPropertiesResource replaces values at or below
     * 1.0 with this default.
     */
    protected static final double DEFAULT_MAX_DAILY_PRICE_DEVIATION = 1.05;
    protected static final double DEFAULT_DEFAULT_TICK_SIZE = 0.01;

    /**
     * Order matters: getNormalizedExchanges uses this list as the preferred order after the
     * primary exchange.
     */
    private static final String[] DEFAULT_STOCK_EXCHANGES = new String[] {
        "ARCA",
        "INET",
        "NYSE",
        "AMEX",
        "EDGA",
        "EDGX",
        "PHLX",
        "NASDAQ",
    };

    private static final String[] DEFAULT_OPTION_EXCHANGES = new String[] {
        "CBOE",
        "PHOE",
        "AMEX",
    };


    /**
     * Filled from configuration. Each array serves both as the list of available exchanges and as
     * the preferred order when sources are normalized.
     */
    private String[] stockExchanges_;
    private String[] optionExchanges_;

    /** List of currently subscribed instruments. */
    protected final ConcurrentHashMap<String, SimulatedInstrument> nameToInstrumentMap_;

    /**
     * Keyed by instrument name, so a newer instruction for a name replaces an older one before the
     * update thread drains the map. All access synchronizes on the map.
     */
    private final HashMap<String, Instruction> pendingInstructions_ = new HashMap<String, Instruction>();

    protected int futuresBookDepth_;
    protected boolean allowL2SourcesMix_;

    /**
     * Maximal daily price change in either direction, e.g for 1.05 price can grow up by 5% of the base price or
     * decline by 5% of the base price.
     */
    protected double maxDailyPriceDeviation_;

    /**
     * Tick size used for all instruments by default.
     */
    protected double defaultTickSize_;

    /**
     * Initial prices loaded from the configured resource (instrumentName : price).
     */
    protected final HashMap<String, Double> initialPrices_;



    /**
     * Defaults for generated close prices, which deduceClosePx computes as |gaussian × deviation +
     * average|, rounded to cents.
     */
    private double avgStockPrice_ = 70;
    private double avgStockPriceDeviation_ = 20;
    /**
     * A percent scale: 3 means moves of up to about 3 in the unused percentage figure. Stock
     * prices themselves move in whole ticks.
     */
    private double maxPercentageChange_ = 3;

    /**
     * Probability is represented by a number from 0 to 100, where 100 means 100%.
     */
    private double directionSwitchProbability_ = 30;

    /**
     * Milliseconds between passes in heartbeat mode, before the random delay is added.
     */
    private long heartbeat_ = 2000;
    /**
     * Guarded by lock_. While it is true, the update thread blocks in lock_.wait() and publishes
     * nothing.
     */
    private boolean paused_ = false;

    /**
     * Written by setLevel2Flag without locking. The update thread reads it to build level 2 data,
     * and onRecordUpdate and setInitialValues read it to apply that data.
     */
    private boolean level2Enabled_ = false;

    /**
     * Risk free rate that is used to determine options and futures value.
     */
    private final double RISK_FREE_RATE = 0.03;

    private Configurator configurator_;

    /**
     * Monitor for paused_, the timing fields, the wave fields and the instrument filter. Calling
     * notifyAll on it cuts the update thread's wait short so that new settings take effect at
     * once.
     */
    private final Object lock_ = new Object();

    /**
     * Percentage from 0 to 100. The default of 100 simulates a trade on every update.
     */
    private int lastPxTickProbability_ = 100;

    /**
     * Always at least 1 once configuration has been read. It caps both the normalized exchange
     * list and the number of sources drawn for level 2 quotes.
     */
    protected int maxSources_;

    private SubscriptionFilter subscriptionFilter_;

    /** Initial prices of level 1 records by name. */
    private final HashMap<String, Double> l1Prices_;

    /**
     * When true, each level 2 quote gets a random aggregation count from 1 to 3. Otherwise the
     * count is always 2.
     */
    protected boolean simulateQuoteAggregation_;

    /**
     * Whether the update thread spins instead of waiting on the lock between updates.
     * Default is false.
     */
    protected boolean useBusyWait_;


    // SUBSCRIPTION DELAYS BEGIN ---------------------------------------------
    private SubscriptionQueue subscriptionQueue_;
    // SUBSCRIPTION DELAYS END -----------------------------------------------

    /**
     * Average number of updates per second per instrument. When positive it is used
     * instead of the heartbeat to calculate the sleep time between updates.
     */
    private double updateRate_;

    /**
     * If random delay is greater than zero, then to the delay we add random number of milliseconds
     * in range [0..randomDelay) ~ [0..randomDelay-1].
     */
    private int randomDelay_ = 1000;

    /**
     * Parameters of the current wave.
     */
    private int waveUpdates_;
    private long waveStartTime_;
    /**
     * waveStartTime_ of 0 means no wave is running. waveDuration_ is in seconds and is multiplied
     * by 1000 when compared with the clock.
     */
    private int waveDuration_;

    /**
     * Fractional part of the calculated number of updates, carried over to the next iteration.
     */
    private double fractionalUpdateCarry_;

    private static boolean debug_ = false;

    /**
     * Stays null unless initialzeOptionalComponents creates one from provider data.
     * beforeRecordUpdate skips normalizing while it is null.
     */
    private MDQuoteNormalizer quoteNormalizer_;


    @Override
    protected void setPropertiesResource(String propName) {
        try {
            // When loading fails, an empty configurator is used, so the default values take
            // effect. reconnect() below runs in either case.
            configurator_ = new Configurator();
            // A null resource name leaves the empty configurator in place, so every setting below
            // takes its default.
            if (propName != null) {
                configurator_.loadFromString(UtilityFunctions.bytesToString(
                        ResourceLoader.load(propName)));
            }

        } catch (Exception ex) {
            // Load or parse errors are logged, and the code continues with a fresh empty
            // configurator instead of failing.
            GlobalSystem.getLogFacility().error().write(ex);
            configurator_ = new Configurator();
        }

        if (configurator_ != null) {
            // Each read passes the field's current value as the fallback, so only keys that are
            // present change anything.
            avgStockPrice_ = configurator_.getPropertyDoubleValue(
                    CFG_AVG_STOCK_PRICE, avgStockPrice_);
            avgStockPriceDeviation_ = configurator_.getPropertyDoubleValue(
                    CFG_AVG_STOCK_PRICE_DEVIATION, avgStockPriceDeviation_);
            maxPercentageChange_ = configurator_.getPropertyDoubleValue(
                    CFG_MAX_PERCENTAGE_CHANGE, maxPercentageChange_);
            directionSwitchProbability_ = configurator_.getPropertyDoubleValue(
                    CFG_DIRECTION_SWITCH_PERCENTAGE, directionSwitchProbability_);
            heartbeat_ = configurator_.getPropertyLongValue(
                    CFG_HEARTBEAT, heartbeat_);
            randomDelay_ = configurator_.getPropertyIntValue(CFG_RANDOM_DELAY, randomDelay_);

            updateRate_ = configurator_.getPropertyDoubleValue(CFG_UPDATE_RATE,
                    updateRate_);

            lastPxTickProbability_ = configurator_.getPropertyIntValue(
                    CFG_LAST_PX_TICK_PROBABILITY, lastPxTickProbability_);

            // Defaults to false when the key is absent.
            simulateQuoteAggregation_ = configurator_.getPropertyBooleanValue(CFG_SIMULATE_QUOTE_AGGREGATION,
                    false);

            String initialPricesRsrc = configurator_.getPropertyStringValue(
                    CFG_INITIAL_PRICES_RESOURCE, null);
            // Prices are loaded before any instrument is initialized, so deduceClosePx and
            // lookupPrice can use them.
            if (initialPricesRsrc != null && initialPricesRsrc.length() != 0) {
                loadInitialPrices(initialPricesRsrc);
            }

            stockExchanges_ = configurator_.getPropertyArrayValue(CFG_STOCK_EXCHANGES, DEFAULT_STOCK_EXCHANGES);
            optionExchanges_ = configurator_.getPropertyArrayValue(CFG_OPTION_EXCHANGES, DEFAULT_OPTION_EXCHANGES);

            maxSources_ = configurator_.getPropertyIntValue(CFG_MAXIMUM_SOURCES, DEFAULT_MAXIMUM_SOURCES);
            // A count below 1 would make random.nextInt fail in the level 2 source picks, so it
            // falls back to 8.
            if (maxSources_ < 1) {
                maxSources_ = DEFAULT_MAXIMUM_SOURCES;
            }

            futuresBookDepth_ = configurator_.getPropertyIntValue(CFG_FUTURES_BOOK_DEPTH, DEFAULT_FUTURES_BOOK_DEPTH);
            // A book depth below 1 falls back to 5 levels for futures and MLEG records.
            if (futuresBookDepth_ < 1) {
                futuresBookDepth_ = DEFAULT_FUTURES_BOOK_DEPTH;
            }

            allowL2SourcesMix_ = configurator_.getPropertyBooleanValue(CFG_ALLOW_L2_SOURCES_MIX, DEFAULT_ALLOW_L2_SOURCES_MIX);

            maxDailyPriceDeviation_ = configurator_.getPropertyDoubleValue(CFG_MAX_DAILY_PRICE_DEVIATION, DEFAULT_MAX_DAILY_PRICE_DEVIATION);
            // A value at or below 1.0 would put the ceiling at or below the base price and the
            // floor at or above it, so it is replaced by 1.05.
            if (maxDailyPriceDeviation_ <= 1.0) {
                maxDailyPriceDeviation_ = DEFAULT_MAX_DAILY_PRICE_DEVIATION;
            }
            defaultTickSize_ = configurator_.getPropertyDoubleValue(CFG_DEFAULT_TICK_SIZE, DEFAULT_DEFAULT_TICK_SIZE);
            // Builds the monitor after the settings above are known; it reads the configurator.
            initializeProviderMonitor();

            // Delay in milliseconds added to every queued subscribe request. With 0, requests run
            // on the queue thread at its next pass.
            int subscriptionDelay = configurator_.getPropertyIntValue("subscriptionDelayInMilliseconds", 0);
            // SUBSCRIPTION DELAYS BEGIN ---------------------------------------
            subscriptionQueue_ = new SubscriptionQueue(new ISubscriptionHandler() {
                @Override
                public void subscribe(IRDRecord record) {
                    subscribeNow(record);
                }

                @Override
                public void unsubscribe(String recordName) {
                    unsubscribeNow(recordName);
                }

                @Override
                public String getName() {
                    return SimulatorProvider.this.getName();
                }
            });
            subscriptionQueue_.setSubscriptionDelay(subscriptionDelay);
            // SUBSCRIPTION DELAYS END -----------------------------------------
            
            String filter = configurator_.getPropertyStringValue("ignoreSubscriptionsForNames", null);
            subscriptionFilter_ = new SubscriptionFilter(filter);
            
            useBusyWait_ = configurator_.getPropertyBooleanValue(CFG_USE_BUSY_WAIT, false); 
                    
            // Logs the chosen wait mode so that the CPU cost of spinning is visible.
            GlobalSystem.getLogFacility().info().write(getName(), "Use busy wait: " + useBusyWait_);
        }

        // Runs whether or not loading succeeded, so the provider starts with defaults even after a
        // load error.
        reconnect();
    }

    /**
     * Copies only the two monitor settings that are present into XML attributes, then assigns the
     * created monitor to monitor_.
     */
    protected void initializeProviderMonitor() {
        XMLData monitorData = new XMLData();
        if (configurator_.isPropertySet("monitorInterval")) {
            monitorData.setAttributeValue("monitorInterval",
                    configurator_.getPropertyStringValue("monitorInterval"));
        }
        if (configurator_.isPropertySet("monitorDetailed")) {
            monitorData.setAttributeValue("monitorDetailed",
                    configurator_.getPropertyStringValue("monitorDetailed"));
        }
        monitor_ = createProviderMonitor(this, monitorData);
    }

    /**
     * Field initializers have already run when this body starts, so the thread started here works
     * with the default timing until configuration overrides it.
     */
    public SimulatorProvider() {
        nameToInstrumentMap_ = new ConcurrentHashMap<String, SimulatorProvider.SimulatedInstrument>(
                PrimeNumbers.getNearestGreaterPrime(INITIAL_CAPACITY));

        initialPrices_ = new HashMap<String, Double>(PrimeNumbers.getNearestGreaterPrime(INITIAL_CAPACITY));
        l1Prices_ = new HashMap<String, Double>(500);

        Thread thread = new Thread("SimulatorProvider") {
            @Override
            public void run() {

                long seed = System.currentTimeMillis();
                System.out.println("Seed = " + seed);
                ThreadLocalRandom random = ThreadLocalRandom.current();
                // Every instrument the update thread moves. Only that thread touches the set, and
                // applyInstructions edits it in place.
                HashSet<SimulatedInstrument> threadRecords = new HashSet<SimulatedInstrument>();
                // Reusable buffer that gives random access by index into the set. It is grown when
                // the set outgrows it.
                SimulatedInstrument[] arrayToIterate = new SimulatedInstrument[1000];
                int minUpdate;
                // One buffer reused for every update, with one slot per supported field tag.
                UpdateData updateData = new UpdateData(getSupportedFieldTags().length, random);
                // Start of the interval used to turn a rate into a count of updates.
                long lastUpdateTime = System.currentTimeMillis();
                double instrumentsPerSecond = 0.0;
                long currTime = 0;
                long sleepTime = 0;

                while (true) {
                    /*
                     * If pending instructions list has changes, then we have to apply new instructions
                     * without sleeping, otherwise we need to sleep.
                     */
                    boolean pendingIsEmpty;
                    // Checked before sleeping so that queued instructions are applied without
                    // waiting out the interval.
                    synchronized (pendingInstructions_) {
                        pendingIsEmpty = pendingInstructions_.isEmpty();
                    }
                    try {

                        synchronized (lock_) {
                            // The untimed wait returns when resume() calls notifyAll. The code
                            // after it then applies instructions and skips publishing if the flag
                            // is still set.
                            if (paused_) {
                                lock_.wait();
                                if (debug_)
                                    System.out.println(">>>>>>>>>>> I woke up ");
                            } else {
                                currTime = System.currentTimeMillis();
                                // Target updates per second across all instruments. For example,
                                // rate 2 with 10 instruments gives 20.
                                instrumentsPerSecond = updateRate_ * threadRecords.size();

                                // Ends a wave once its duration has passed. When no wave runs, the
                                // start is 0, so this only resets it again.
                                if (currTime >= waveStartTime_ + waveDuration_ * 1000) {
                                    waveStartTime_ = 0;
                                }

                                if (waveStartTime_ > 0) {
                                    // The wave's updates are spread evenly over its duration: 600
                                    // updates over 60 seconds add 10 per second.
                                    instrumentsPerSecond += waveUpdates_ / waveDuration_;
                                }

                                sleepTime = 0;

                                if (instrumentsPerSecond > 0) {

                                    // Sleep is 1000 divided by the target rate, kept between 15
                                    // and 1000 ms. Targets of 20, 0.5 and 100 per second give 50,
                                    // 1000 (down from 2000) and 15 (up from 10).
                                    sleepTime = instrumentsPerSecond > 1000 ? 1
                                            : (long) (1000 / instrumentsPerSecond);

                                    if (sleepTime > 1000) {
                                        sleepTime = 1000;
                                    }
                                    if (sleepTime < 15) {
                                        sleepTime = 15;
                                    }
                                } else {
                                    // With no target rate, each pass sleeps one heartbeat plus a
                                    // random 0 to randomDelay_ − 1 ms, which is 2000 to 2999 ms
                                    // with the defaults.
                                    sleepTime = heartbeat_
                                            + (randomDelay_ > 0 ? random.nextInt(randomDelay_) : 0);
                                }

                                // No wait happens when instructions are pending or busy wait is
                                // on. In busy-wait mode the loop below spins outside the lock
                                // instead.
                                if (!useBusyWait_ && pendingIsEmpty && sleepTime > 0) {
                                    lock_.wait(sleepTime);
                                }
                            }
                        }

                        if (useBusyWait_ && pendingIsEmpty) {
                            // Spins until sleepTime ms have passed since currTime.
                            while (System.currentTimeMillis() - currTime < sleepTime) {
                            }
                        }

                    } catch (InterruptedException e) {
                        // ignored
                    }
                    // May add instruments to threadRecords or remove them. It returns a different
                    // set only when instructions were applied.
                    HashSet<SimulatedInstrument> newRecords = applyInstructions(threadRecords, random);
                    // A different set holds just the instruments created or updated in this pass,
                    // and each of them gets exactly one update below.
                    if (newRecords != threadRecords) {
                        minUpdate = newRecords.size();
                    } else {
                        minUpdate = 0;

                        // No instructions were applied, so calculate the number of updates for this iteration.
                        if (!newRecords.isEmpty()) {
                            if (instrumentsPerSecond == 0) {
                                // Heartbeat mode updates from 1 instrument up to all of them, for
                                // example 1 to 5 with five instruments.
                                minUpdate = random.nextInt(newRecords.size()) + 1;
                            } else if (instrumentsPerSecond > 0) {

                                long deltaT = currTime - lastUpdateTime;
                                if (deltaT > 0) {
                                    // Caps the catch-up for slow rates. A rate of 0.2 after a
                                    // 10-second gap then counts as one second instead of ten.
                                    if (deltaT > 1000 && updateRate_ < 1.0) {
                                        // for slow update rates do not catch up more than one second
                                        deltaT = 1000;
                                    }

                                    // Whole updates are taken and the fraction is carried over. At
                                    // 20 per second, 75 ms gives 1.5, so 1 update with 0.5
                                    // carried; the next 75 ms gives 2.0, so 2 updates.
                                    fractionalUpdateCarry_ += instrumentsPerSecond * deltaT / 1000;
                                    minUpdate = (int) fractionalUpdateCarry_;
                                    fractionalUpdateCarry_ = fractionalUpdateCarry_ - minUpdate;
                                }
                            }
                        }
                    }

                    // An empty set, such as the one returned after only Remove instructions,
                    // yields no updates.
                    if (newRecords.size() == 0) {
                        minUpdate = 0;
                    }

                    // newly initialized instruments are all updated once
                    if (newRecords != threadRecords) {
                        minUpdate = newRecords.size();
                    }

                    // lastUpdateTime advances whenever a rate is in use, because the fractional
                    // carry already keeps the elapsed time not yet worth an update. Otherwise it
                    // advances only when updates are done.
                    if (minUpdate > 0 || instrumentsPerSecond > 0) {
                        lastUpdateTime = currTime;
                    }

                    // Checked again after handling instructions, so a pause that arrived during
                    // the sleep skips this pass.
                    synchronized (lock_) {
                        if (paused_)
                        {
                            continue;
                        }
                    }

                    // The buffer grows by the set's size. A capacity of 1000 with 1200 records
                    // becomes 2200.
                    if (arrayToIterate.length < newRecords.size()) {
                        arrayToIterate = new SimulatedInstrument[arrayToIterate.length + newRecords.size()];
                    }
                    // Copies in set iteration order. Entries beyond the set's size may be null or
                    // stale, but every index chosen below is less than the size.
                    newRecords.toArray(arrayToIterate);

                    for (int i = 0; i < minUpdate; i++) {
                        // new instruments are updated in order, otherwise a random instrument is chosen
                        int iterIndex = (newRecords != threadRecords) ? i : random.nextInt(newRecords.size());

                        // A half-normal value divided by 5, so nearly always below 1, which then
                        // scales maxPercentageChange_. For example, |g| = 1.5 with the default 3
                        // gives 0.9.
                        double diffPercentage = java.lang.Math.abs(random.nextGaussian()) / 5.;

                        // if it is more than 1.0 then price will jump by about maxPercentageChange_
                        if (diffPercentage > 1.0) {
                            // Only when |g| exceeds 5. With max 3, 3/2 is 1 and nextInt(1) is 0,
                            // so the value is exactly 3. With max 10 it is 6 to 10.
                            if ((int) (maxPercentageChange_) / 2 > 0) {
                                diffPercentage = maxPercentageChange_ - random.nextInt((int) (maxPercentageChange_) / 2);
                            } else {
                                diffPercentage = maxPercentageChange_;
                            }
                        } else {
                            diffPercentage *= maxPercentageChange_;
                        }

                        double absolutePriceDiff = diffPercentage;

                        SimulatedInstrument instrument;
                        try {
                            instrument = arrayToIterate[iterIndex];
                        } catch (IndexOutOfBoundsException e) {
                            continue;
                        } catch (NoSuchElementException nse) {
                            // may happen when unsubscribe is too frequent, just ignore
                            continue;
                        }

                        if (instrument != null) {
                            IRDRecord tmpRecord = instrument.record_;
                            if (newRecords == threadRecords) {
                                // The filter applies only in ordinary passes. Instruments
                                // initialized in this pass get their one update even when they are
                                // filtered out.
                                if (filteredInstruments_ != null) {
                                    if (Arrays.binarySearch(filteredInstruments_, tmpRecord.getName()) < 0) {
                                        // instrument is filtered out
                                        continue;
                                    }
                                }
                            }

                            // calculating direction of price move
                            boolean moveUp = (getIntFieldValue(tmpRecord, 1016) == 1 ? true
                                    : false);
                            // Field 1016 holds slot 15 from the previous update, which is 1 after
                            // an upward move. The direction is kept when nextInt(100) exceeds the
                            // switch probability; with 30, the values 0 to 30 (31 of 100) flip it.
                            if (moveUp) {
                                absolutePriceDiff =
                                        random.nextInt(100) > directionSwitchProbability_ ? 1.0 : -1.;
                            } else {
                                absolutePriceDiff =
                                        random.nextInt(100) > directionSwitchProbability_ ? -1.0 : 1.0;
                            }

                            // Clears only the flags. Old values stay in the arrays but are not
                            // applied, because every apply method checks the flag.
                            updateData.reset();
                            double absolutePriceChange = absolutePriceDiff * diffPercentage / 100.0;
                            // Independent random signs that move the bid size (diff) and the ask
                            // size (sign) separately.
                            double diff = random.nextBoolean() ? 1. : -1.;
                            double sign = random.nextBoolean() ? 1. : -1.;

                            double newPrice;

                            String securityType = instrument.getSecurityType();
                            String[] sourcesList = instrument.getExchanges();
                            double tickSize = deduceTickSize(tmpRecord.getName());
                            // Base price for the bounds in calculateNewPrice. Level 2 records take
                            // their level 1 record's shared price from l1Prices_ instead.
                            double P = instrument.getInitialPrice();
                            if (RDRecordFacilityProxyBase.isL2Name(tmpRecord.getName())) {
                                P = l1Prices_.get(RDRecordFacilityProxyBase.getL1RecordName(tmpRecord.getName()));
                            }

                            if (SEC_TYPE_OPTION == securityType) {
                                // Field 1108 is the underlying name that setInitialValues stored.
                                String underlyingName = getStringFieldValue(tmpRecord, 1108);
                                char putOrCall = deducePutOrCall(tmpRecord.getName());
                                long expirationDate = deduceOptionExpirationDate(tmpRecord.getName());
                                double strikePrice = deduceStrikePrice(tmpRecord.getName());
                                double yearsTillExpiration = calculateYearsToExp(expirationDate);
                                // The volatility stored at initialization drives the Greeks and
                                // the theoretical price, while a randomly shaken copy drives the
                                // quoted price.
                                double vol = getDoubleFieldValue(tmpRecord, 1111);

                                // A relative shift of |g|/8 with an even chance of either sign.
                                // For example, |g| = 0.8 gives ±10%.
                                double volDiff = java.lang.Math.abs(random.nextGaussian()) / 8. * (random.nextInt(100) > 49 ? 1. : -1);
                                double modifiedVol = vol * (1 + volDiff);
                                // Uses the underlying's live last price or its configured initial
                                // price. Otherwise it falls back to this record's stored
                                // underlying price, nudged by the same shift.
                                double upUnderlying = lookupPrice(underlyingName);
                                if (upUnderlying <= 0.) {
                                    upUnderlying = getDoubleFieldValue(tmpRecord, 1109);
                                    upUnderlying *= (1 + volDiff);
                                }
                                // Keeps the underlying at least one tick, so the option model
                                // never gets a zero or negative spot price.
                                if (upUnderlying < tickSize) {
                                    // underlying is too low so option is calculated with near zero values
                                    upUnderlying = tickSize;
                                }

                                double[] outArray = MDUtilityFunctions.getOptionValues(putOrCall,
                                        upUnderlying, strikePrice, yearsTillExpiration,
                                        RISK_FREE_RATE, vol);

                                double delta = outArray[MDUtilityFunctions.BLSCH_DELTA];
                                double gamma = outArray[MDUtilityFunctions.BLSCH_GAMMA];
                                double vega = outArray[MDUtilityFunctions.BLSCH_VEGA];
                                double theta = outArray[MDUtilityFunctions.BLSCH_THETA];
                                double rho = outArray[MDUtilityFunctions.BLSCH_RHO];
                                double laborCost = 0;

                                double closePrice = upUnderlying;
                                double theoreticPrice = outArray[MDUtilityFunctions.BLSCH_PRICE];

                                double[] outPutArray = MDUtilityFunctions.getOptionValues(putOrCall,
                                        upUnderlying, strikePrice, yearsTillExpiration,
                                        RISK_FREE_RATE, modifiedVol);

                                // The quoted price comes from the shaken volatility and is kept at
                                // least one tick.
                                newPrice = Math.max(tickSize, outPutArray[MDUtilityFunctions.BLSCH_PRICE]);

                                // For options the direction written to slot 15 follows the actual
                                // move against the last price in field 1009.
                                if (newPrice <= getDoubleFieldValue(tmpRecord, 1009)) {
                                    absolutePriceDiff = -1.0;
                                } else {
                                    absolutePriceDiff = 1.0;
                                }

                                // Ask is 10% above and bid 10% below the model price, with floors
                                // of two ticks and one tick. A model price of 2.00 gives 2.20 and
                                // 1.80.
                                updateData.setNumber(0, Math.max(2 * tickSize, newPrice * 1.1)); // Ask

                                updateData.setNumber(3, Math.max(tickSize, newPrice * 0.9)); // Bid
                                if (sourcesList.length > 0) {
                                    // Each source is drawn independently, so ask and bid may name
                                    // different exchanges.
                                    updateData.setString(114, sourcesList[random.nextInt(sourcesList.length)]); // Ask source
                                    updateData.setString(115, sourcesList[random.nextInt(sourcesList.length)]); // Bid source
                                }

                                // fields of interest for option
                                updateData.setNumber(102, closePrice);
                                updateData.setNumber(103, theoreticPrice);
                                updateData.setNumber(104, vol);
                                updateData.setNumber(105, modifiedVol);

                                updateData.setNumber(106, delta);
                                updateData.setNumber(107, gamma);
                                updateData.setNumber(108, vega);
                                updateData.setNumber(109, theta);
                                updateData.setNumber(110, rho);
                                updateData.setNumber(111, laborCost);

                            } else if (SEC_TYPE_FUTURE == securityType
                                    || SEC_TYPE_MLEG == securityType) {
                                String underlyingName = getStringFieldValue(tmpRecord, 1108);
                                long expirationDate = deduceFutureExpirationDate(tmpRecord.getName());
                                double yearsTillExpiration = calculateYearsToExp(expirationDate);
                                // The underlying's last price, or this record's own last price
                                // when the underlying is not known.
                                double newUpDown = lookupPrice(underlyingName);
                                if (newUpDown <= 0.) {
                                    newUpDown = getDoubleFieldValue(tmpRecord, 1009);
                                }
                                // A floor of two ticks keeps the bid computed below it at least
                                // one tick.
                                if (newUpDown < 2 * tickSize) {
                                    // underlying is too low so future is calculated with near zero values
                                    newUpDown = 2 * tickSize;
                                }

                                double P0 = newUpDown;
                                // Cost-of-carry value. An underlying of 100 with half a year left
                                // gives 100·e^0.015 ≈ 101.51.
                                double theoreticPrice = P0 * Math.exp(RISK_FREE_RATE * yearsTillExpiration);

                                double gaussDiff = random.nextGaussian();
                                // Moves one tick from the underlying price, upward when |g| > 0.25
                                // (about 80% of draws), within the daily bounds around P.
                                newPrice = calculateNewPrice(P, P0, Math.abs(gaussDiff)
                                        > 0.25, tickSize);

                                double rnd;
                                // Redraws until the value lies in [0.2, 1.0]. Starting at 0.0
                                // forces at least one draw.
                                for (rnd = 0.0; rnd < 0.2 || rnd > 1.0;) {
                                    rnd = 0.45D * Math.exp(0.1D * random.nextGaussian());
                                }

                                if (newPrice <= getDoubleFieldValue(tmpRecord, 1009)) {
                                    absolutePriceDiff = -1.0;
                                } else {
                                    absolutePriceDiff = 1.0;
                                }

                                // the spread between ask and bid is one to three ticks
                                int askShift = random.nextInt(2);
                                // askShift is 0 or 1, and bidShift is 1 or 2 when askShift is 0
                                // and 0 or 1 otherwise. Ask and bid therefore always differ by at
                                // least one tick.
                                int bidShift = (askShift == 0 ? 1 : 0) + random.nextInt(2);

                                // Floors of two ticks for ask and one tick for bid keep both
                                // prices positive.
                                updateData.setNumber(0, Math.max(tickSize * 2, newPrice
                                        + tickSize * askShift)); // Ask

                                updateData.setNumber(3, Math.max(tickSize, newPrice
                                        - tickSize * bidShift)); // Bid

                                if (sourcesList.length > 0) {
                                    updateData.setString(114, sourcesList[random.nextInt(sourcesList.length)]); // Ask source
                                    updateData.setString(115, sourcesList[random.nextInt(sourcesList.length)]); // Bid source
                                }

                                // fields of interest for future
                                updateData.setNumber(102, P0);
                                // Slot 103 carries the cost-of-carry value and slot 105 the random
                                // factor drawn above.
                                updateData.setNumber(103, theoreticPrice);
                                updateData.setNumber(105, rnd);
                            } else {
                                // stock: how direction of price move looks like
                                boolean upDown = absolutePriceDiff > 0.0;

                                // A step of 0, 1 or 2 ticks. With a step of 0, calculateNewPrice
                                // returns the price unchanged.
                                int shift = random.nextInt(3);

                                // Steps from the current ask in field 1001 and stays within the
                                // daily bounds around P.
                                newPrice = calculateNewPrice(P, getDoubleFieldValue(tmpRecord, 1001), upDown,
                                        tickSize * shift);

                                // Prices this close to zero are pinned: ask at 3 ticks, bid at 1
                                // tick, and the trade at 2 ticks.
                                if (newPrice <= 3 * tickSize) {
                                    updateData.setNumber(0, 3 * tickSize); // Ask

                                    updateData.setNumber(3, tickSize); // Bid

                                    newPrice = 2 * tickSize;
                                } else {
                                    updateData.setNumber(0, newPrice); // Ask
                                    int small = random.nextInt(3) + 1;
                                    // Since newPrice exceeds 3 ticks, small never drops below 2
                                    // here. With tick 0.01 and price 0.035, 3 gives a 0.005 bid,
                                    // so it falls to 2 for a bid of 0.015.
                                    while (newPrice - small * tickSize < tickSize) {
                                        small--;
                                    }
                                    updateData.setNumber(3, newPrice - small * tickSize); // Bid

                                    // The trade price stays between bid and ask: the ask minus 0
                                    // to small − 1 ticks.
                                    newPrice -= random.nextInt(small) * tickSize;
                                }

                                if (sourcesList.length > 0) {
                                    updateData.setString(114, sourcesList[random.nextInt(sourcesList.length)]); // Ask source
                                    updateData.setString(115, sourcesList[random.nextInt(sourcesList.length)]); // Bid source
                                }
                            }

                            double askSize = getDoubleFieldValue(tmpRecord, 1002);
                            double bidSize = getDoubleFieldValue(tmpRecord, 1005);

                            // Sizes move by −200 to +200 in steps of 100. A result under 100 is
                            // instead the old size plus 100, 200 or 300.
                            long newAskSize = (long) (askSize + (sign * random.nextInt(3)) * 100.0);
                            if (newAskSize < 100) {
                                newAskSize = (long) (askSize + (random.nextInt(3) + 1) * 100);
                            }

                            updateData.setNumber(1, newAskSize); // ask size
                            // Quote times are the pass's currTime in milliseconds.
                            updateData.setNumber(2, currTime); // ask time

                            long newBidSize = (long) (bidSize + (diff * random.nextInt(3)) * 100.0);
                            if (newBidSize < 100) {
                                newBidSize = (long) (bidSize + (random.nextInt(3) + 1) * 100);
                            }

                            updateData.setNumber(4, newBidSize); // bid size
                            updateData.setNumber(5, currTime); // bid time

                            // Reads the values just set, so the mid is taken from this update's
                            // ask and bid. For example, 10.02 and 9.98 give 10.00.
                            double mid = (updateData.numericValues_[0] + updateData.numericValues_[3]) / 2.0;
                            updateData.setNumber(11, mid);

                            // with the configured probability a new trade (last price) is simulated
                            int probability = random.nextInt(100);
                            // With the default of 100, every update carries a trade. With 25, only
                            // the draws 0 to 24 do.
                            if (probability < lastPxTickProbability_) {
                                double recordHigh = getDoubleFieldValue(tmpRecord, 1008);
                                double recordLow = getDoubleFieldValue(tmpRecord, 1011);
                                // High and low change only when the trade goes beyond the record's
                                // current range.
                                if (newPrice > recordHigh) {
                                    updateData.setNumber(7, newPrice);//high
                                } else if (newPrice < recordLow) {
                                    updateData.setNumber(10, newPrice);//low
                                }

                                // The trade size is the smaller of the new ask and bid sizes.
                                double minSize = Math.min(updateData.numericValues_[1], updateData.numericValues_[4]);
                                // calculate average price
                                double priceVolume = getDoubleFieldValue(tmpRecord, 1017);
                                int totalDailyVolume = getIntFieldValue(tmpRecord, 1000);

                                // Rebuilds the turnover from volume × average, adds the trade, and
                                // divides by the new volume. For example, 1000 at 10.00 plus 200
                                // at 10.60 gives 12120 / 1200 = 10.10.
                                priceVolume = totalDailyVolume * priceVolume;

                                totalDailyVolume += (int) minSize;
                                priceVolume += minSize * newPrice;

                                updateData.setNumber(8, newPrice); // last  price

                                updateData.setNumber(9, minSize); // last  size

                                // The update does not carry the close, so the close the record holds is used.
                                double close = getDoubleFieldValue(tmpRecord, 1007);
                                // The change is measured against the close already in field 1007,
                                // because this update does not set the close.
                                double percentChange = (updateData.numericValues_[8] - close) / close * 100.0;

                                updateData.setNumber(13, percentChange);
                                // The change time is stamped 10 seconds before the pass's time.
                                updateData.setNumber(14, currTime - 10000);
                                // Written to field 1016, which the next update reads as the
                                // direction to continue.
                                updateData.setNumber(15, absolutePriceDiff > 0.0 ? 1 : 2); // last turnover
                                updateData.setNumber(16, priceVolume / (double) (totalDailyVolume));
                                updateData.setNumber(17, totalDailyVolume);
                            }

                            random.nextInt(10);
                            IRDRecord parent = null;
                            // A parent is looked up only when the record names one. It is fetched
                            // from the cache only if the facility lists that name.
                            if (tmpRecord.getParentRecordName() != null) {
                                try {
                                    if (GlobalSystem.getRecordFacilityProxy().getAllRecordNames().contains(tmpRecord.getParentRecordName())) {
                                        parent = GlobalSystem.getRecordFacilityProxy().getCachedRecord(tmpRecord.getParentRecordName());
                                    }
                                } catch (RDException e) {
                                    GlobalSystem.getLogFacility().error().write(e);
                                }
                            }

                            // LEVEL2
                            if (level2Enabled_) {
                                double bid = 0.0;
                                double ask = 0.0;

                                String primaryExchange = getStringFieldValue(tmpRecord, 1025);
                                String[] exchanges;
                                // Without mixing, every level uses the exchange read from field
                                // 1025 alone.
                                if (allowL2SourcesMix_) {
                                    exchanges = instrument.getExchanges();
                                } else {
                                    exchanges = new String[] { primaryExchange };
                                }

                                if (parent != null) {
                                    // When this record's exchange is first or second in the list,
                                    // or the list is empty, its top of book equals the parent's
                                    // ask and bid. Other exchanges quote 0 to 2 ticks worse.
                                    if (exchanges.length == 0 || primaryExchange.equals(exchanges[0])
                                            || (exchanges.length > 1 && primaryExchange.equals(exchanges[1]))) {
                                        bid = parent.getDoubleFieldValue(1004);
                                        ask = parent.getDoubleFieldValue(1001);
                                    } else {
                                        bid = parent.getDoubleFieldValue(1004) - tickSize * random.nextInt(3);
                                        // The bid shifted away from the parent is kept at least
                                        // one tick.
                                        if (bid < tickSize) {
                                            bid = tickSize;
                                        }

                                        ask = parent.getDoubleFieldValue(1001) + tickSize * random.nextInt(3);
                                    }
                                } else {
                                    // If we simulate level 2 only, then get prices from level 1
                                    bid = updateData.numericValues_[3];
                                    // Without a parent record, the book is built around this
                                    // update's own ask (slot 0) and bid (slot 3).
                                    ask = updateData.numericValues_[0];
                                }

                                // Positive whenever exchanges is non-empty, since maxSources_ is
                                // at least 1. nextInt below therefore always gets a valid bound.
                                int configuredSourcesCount = Math.min(maxSources_, exchanges.length);
                                // Fills all ten levels into slot groups: ask 50 (size), 30
                                // (price), 70 (time), 126 (aggregation) and 90 (source); bid 40,
                                // 20, 60, 116 and 80. setLevel2Fields copies only as many levels
                                // as the book depth allows.
                                for (int q = 0; q < 10; q++) {
                                    // The sign is +1 when g < 0.5, which holds for about 69% of
                                    // draws.
                                    double diffBid = random.nextGaussian() < 0.5 ? 1.0 : -1.0;

                                    // Ask Size
                                    updateData.setNumber(50 + q, updateData.numericValues_[1]
                                            + (int) (random.nextGaussian() * updateData.numericValues_[1] * diffBid));
                                    // Ask prices rise by one tick every three levels (q/3 is
                                    // integer division, so levels 0 to 2 sit at the ask and 3 to 5
                                    // one tick above). Sizes under 100 are reset to 100 to 300.
                                    if (updateData.numericValues_[50 + q] < 100) {
                                        updateData.setNumber(50 + q, (random.nextInt(3) + 1) * 100);
                                    }

                                    // Ask Price
                                    updateData.setNumber(30 + q, ask + tickSize * (q / 3));
                                    // Ask Quote Time
                                    updateData.setNumber(70 + q, System.currentTimeMillis()
                                            - (long) (Math.abs(random.nextGaussian()) * 60000 * 5));

                                    // Level2 Ask Aggregation
                                    updateData.setNumber(126 + q, 1 + (simulateQuoteAggregation_ ? random.nextInt(3) : 1));

                                    // Ask Source ID
                                    if (exchanges.length > 0) {
                                        // Sources are drawn from the first configuredSourcesCount
                                        // exchanges only.
                                        updateData.setString(90 + q, exchanges[random.nextInt(configuredSourcesCount)]);
                                    }

                                    double diffficty = random.nextGaussian() < 0.5 ? 1.0 : -1.0;

                                    // Bid Size
                                    updateData.setNumber(40 + q, updateData.numericValues_[4]
                                            + (int) (random.nextGaussian() * updateData.numericValues_[1] * diffficty));
                                    // Bid prices fall by one tick every four levels and never go
                                    // below one tick. Bid sizes under 100 are reset to 100 to 500.
                                    if (updateData.numericValues_[40 + q] < 100) {
                                        updateData.setNumber(40 + q, (random.nextInt(5) + 1) * 100);
                                    }

                                    // Bid Price
                                    updateData.setNumber(20 + q, Math.max(tickSize, bid - tickSize * (q / 4)));
                                    // Bid Quote Time
                                    updateData.setNumber(60 + q, System.currentTimeMillis()
                                            - (long) (Math.abs(random.nextGaussian()) * 60000 * 5));

                                    // Level2 Bid Aggregation
                                    updateData.setNumber(116 + q, 1 + (simulateQuoteAggregation_ ? random.nextInt(3) : 1));

                                    // Bid Source ID
                                    if (exchanges.length > 0) {
                                        updateData.setString(80 + q, exchanges[random.nextInt(configuredSourcesCount)]);
                                    }
                                }
                            }

                            if (debug_ == true) {
                                GlobalSystem.getLogFacility().info().write(recordToString(tmpRecord) + "\n");
                                GlobalSystem.getLogFacility().info().write("Change of " + diffPercentage * absolutePriceDiff);
                            }

                            synchronized (lock_) {
                                // Checked before each publish, so once pause() sets the flag, no
                                // further update of this pass is delivered.
                                if (paused_)
                                {
                                    break;
                                }
                            }

                            // Publishes the filled buffer for this record. onRecordUpdate casts
                            // its update content back to UpdateData.
                            invokeOnRecordUpdate(tmpRecord, updateData);

                        }
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Applies queued instructions on the update thread. It returns the caller's set unchanged when
     * nothing was queued, and otherwise a new set holding only the instruments created or updated
     * now.
     */
    @SneakyThrows
    private HashSet<SimulatedInstrument> applyInstructions(HashSet<SimulatedInstrument> updaterThreadRecords, ThreadLocalRandom random) {
        HashMap<String, Instruction> localCopy;

        synchronized (pendingInstructions_) {
            // Copies and clears the map under its lock, so callers that queue instructions never
            // wait while records are being initialized.
            localCopy = new HashMap<String, Instruction>(pendingInstructions_);
            pendingInstructions_.clear();
        }

        // the same set is returned when no instructions were applied
        HashSet<SimulatedInstrument> result = updaterThreadRecords;

        if (!localCopy.isEmpty()) {
            result = new HashSet<SimulatedInstrument>();

            // Holding the map lock keeps subscribeNow and reinitAll from interleaving with these
            // registrations and removals.
            synchronized (nameToInstrumentMap_) {
                for (Instruction instr : localCopy.values()) {
                    if (instr.getOperation() == Instruction.Operation.Create
                            || instr.getOperation() == Instruction.Operation.Update) {
                        SimulatedInstrument i = instr.getSimulatedInstrument();
                        // subscribeNow usually registered this name already, so the registered
                        // instrument is reused instead of the instruction's copy.
                        SimulatedInstrument oldValue = nameToInstrumentMap_.putIfAbsent(instr.getInstrumentName(), i);
                        if (oldValue == null) {
                            i.initialized_ = false;
                        } else {
                            i = oldValue;
                        }

                        IRDRecord sim = i.record_;

                        // forceUpdate clears initialized_, so every Create or Update that comes
                        // through here runs initialization again.
                        if (!i.initialized_) {
                            i.initialized_ = true;
                            // Initial values are filled into a clone of the record, which is then
                            // published as the initial state, so that consumers never see
                            // an uninitialized record.
                            synchronized (getLockObjForRecord(sim)) {
                                IRDRecord realValues = (IRDRecord) sim.clone();
                                i.record_ = realValues;
                                // setInitialValues writes through si.record_, which is why record_
                                // points at the clone during this call and is restored afterwards.
                                setInitialValues(i, random);
                                i.record_ = sim;

                                invokeOnRecordInitialize(sim, realValues);
                            }
                        }

                        // Also added to the thread's full set. Equality by name means an entry
                        // already there is kept.
                        updaterThreadRecords.add(i);
                        result.add(i);
                    } else if (instr.getOperation() == Instruction.Operation.Remove) {
                        String recordName = instr.getInstrumentName();
                        // The name is released in the subscription notifier before the instrument
                        // and its provider records are dropped.
                        getSubscriptionNotifier().unsubscribeName(recordName);
                        SimulatedInstrument i = nameToInstrumentMap_.remove(recordName);
                        if (i != null) {
                            updaterThreadRecords.remove(i);
                            clearProviderRecords(new String[] { recordName });
                        }

                        // also remove level 2 records of this instrument
                        for (String n : nameToInstrumentMap_.keySet()) {
                            // ConcurrentHashMap allows removal while iterating its key set. Every
                            // record whose level 1 name equals the removed name is removed as
                            // well.
                            String parentLevel1Record = RDRecordFacilityProxyBase.getL1RecordName(n);
                            if (recordName.equals(parentLevel1Record)) {
                                i = nameToInstrumentMap_.remove(n);
                                if (i != null) {
                                    updaterThreadRecords.remove(i);
                                    clearProviderRecords(new String[] { n });
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Calls the base class first, then creates the quote normalizer from the same provider data.
     */
    @Override
    public void initialzeOptionalComponents(XMLData providerData) {
        super.initialzeOptionalComponents(providerData);
        quoteNormalizer_ = MDProvider.createQuoteNormalizer(providerData);
    }

    /**
     * Normalizes the record before an update when a normalizer was configured. Otherwise it does
     * nothing.
     */
    @Override
    public void beforeRecordUpdate(IRDRecord record) {
        if (quoteNormalizer_ != null) {
            quoteNormalizer_.normalize(record);
        }
    }


    /**
     * Adds the simulator's five commands to those registered by the base class.
     */
    @Override
    protected void fillCommandsList() {
        super.fillCommandsList();
        addSupportedCommand(CMD_SET_HEARTBEAT_INTERVAL);
        addSupportedCommand(CMD_SET_UPDATE_RATE);
        addSupportedCommand(CMD_SEND_WAVE);
        addSupportedCommand(CMD_SET_RANDOM_DELAY);
        addSupportedCommand(CMD_SET_FILTER_INSTRUMENTS);
    }

    /**
     * Unknown command names fall through to the base class, which keeps its commands working.
     */
    @Override
    protected void executeCommandImpl(String commandName, Configurator commandCfg)
        throws Exception {

        if (CMD_SET_HEARTBEAT_INTERVAL.equals(commandName)) {
            setHeartbeatInterval(commandCfg);
        } else if (CMD_SET_UPDATE_RATE.equals(commandName)) {
            setUpdateRate(commandCfg);
        } else if (CMD_SEND_WAVE.equals(commandName)) {
            sendWave(commandCfg);
        } else if (CMD_SET_RANDOM_DELAY.equals(commandName)) {
            setRandomDelay(commandCfg);
        } else if (CMD_SET_FILTER_INSTRUMENTS.equals(commandName)) {
            setFilterInstruments(commandCfg);
        } else {
            super.executeCommandImpl(commandName, commandCfg);
        }
    }

    /**
     * Method returns the first parameter other than the command id as an integer value.
     * If there is no such parameter or its value is not a number method
     * throws Exception with appropriate message and usage.
     * @param commandCfg Command configurator.
     * @param usage String value with usage message.
     * @return int value.
     * @throws Exception If method cannot get numeric parameter it throws it.
     */
    protected static int getSingleNumericParameter(Configurator commandCfg, String usage) throws Exception {

        String numberSt = null;
        boolean onlyOne = false;

        String errorMessage = "Numeric parameter is expected";

        // The number is read from the key name itself. The first key other than commandId is
        // parsed, and the loop stops there.
        for (Iterator itr = commandCfg.keys(); itr.hasNext();) {
            String key = (String) itr.next();
            if ("commandId".equals(key)) {
                continue;
            }
            if (onlyOne == false) {
                onlyOne = true;
                numberSt = key;

                try {
                    errorMessage = null;
                    Integer.parseInt(numberSt);
                } catch (NumberFormatException ex) {
                    errorMessage = "Incorrect numeric format: " + ex.getLocalizedMessage();
                }
            } else {
                errorMessage = "Only one parameter is expected";
            }

            break;
        }

        // If no key besides commandId exists, the default message remains and the command fails
        // with its usage text.
        if (errorMessage != null) {
            throw new Exception(errorMessage + ". Usage:\n" + usage);
        }

        return Integer.parseInt(numberSt);
    }


    /**
     * Works like getSingleNumericParameter but parses a double, so fractional rates such as 0.5
     * are accepted.
     */
    protected static double getSingleDoubleParameter(Configurator commandCfg, String usage) throws Exception {

        String numberSt = null;
        boolean onlyOne = false;

        String errorMessage = "Double parameter is expected";

        for (Iterator itr = commandCfg.keys(); itr.hasNext();) {
            String key = (String) itr.next();
            if ("commandId".equals(key)) {
                continue;
            }
            if (onlyOne == false) {
                onlyOne = true;
                numberSt = key;

                try {
                    errorMessage = null;
                    Double.parseDouble(numberSt);
                } catch (NumberFormatException ex) {
                    errorMessage = "Incorrect double format: " + ex.getLocalizedMessage();
                }
            } else {
                errorMessage = "Only one parameter is expected";
            }

            break;
        }

        if (errorMessage != null) {
            throw new Exception(errorMessage + ". Usage:\n" + usage);
        }

        return Double.parseDouble(numberSt);
    }

    /**
     * Returns the first key other than commandId. It fails only when commandId is the only key or
     * there are no keys.
     */
    protected static String getSingleStringParameter(Configurator commandCfg, String usage) throws Exception {
        boolean parameterFound = false;
        String parameter = null;
        for (Iterator itr = commandCfg.keys(); itr.hasNext();) {
            parameter = (String) itr.next();
            if ("commandId".equals(parameter)) {
                continue;
            } else {
                parameterFound = true;
            }

            break;
        }

        if (!parameterFound) {
            throw new Exception("String parameter is expected" + ". Usage:\n" + usage);
        }

        return parameter;
    }

    protected void setHeartbeatInterval(Configurator commandCfg) throws Exception {
        int value =
                getSingleNumericParameter(commandCfg, CMD_USAGE_SET_HEARTBEAT_INTERVAL);

        // Zero is allowed. With no rate set, the pass then sleeps only the random delay.
        if (value < 0) {
            throw new Exception("Heartbeat interval should be >= 0");
        }

        setHeartBeat(value);
    }

    protected void setUpdateRate(Configurator commandCfg) throws Exception {
        double value = getSingleDoubleParameter(commandCfg, CMD_USAGE_SET_UPDATE_RATE);

        // A rate of 0 switches back to heartbeat timing.
        if (value < 0) {
            throw new Exception("Update rate should be double value >= 0");
        }

        setUpdateRate(value);
    }

    protected void setFilterInstruments(Configurator commandCfg) throws Exception {
        // The single key holds the comma-separated instrument list.
        String value = getSingleStringParameter(commandCfg, CMD_USAGE_SET_FILTER_UPDATES);

        if (value == null) {
            throw new Exception("Comma separated list of instruments as a single parameter is expected");
        }

        setFilterInstruments(value);
    }

    protected void sendWave(Configurator commandCfg) throws Exception {
        try {
            // Both updates and duration must be present. A missing key is rethrown with the usage
            // text.
            setWaveParams(commandCfg.getPropertyIntValue(CMD_PARAM_UPDATES),
                    commandCfg.getPropertyIntValue(CMD_PARAM_DURATION));

        } catch (NoSuchPropertyException ex) {
            throw new Exception(ex.getLocalizedMessage() + ". Usage:\n" + CMD_USAGE_SEND_WAVE, ex);
        }
    }

    protected void setRandomDelay(Configurator commandCfg) throws Exception {
        int value =
                getSingleNumericParameter(commandCfg, CMD_USAGE_SET_RANDOM_DELAY);

        // Zero disables the random delay, because the loop only draws from it when it is positive.
        if (value < 0) {
            throw new Exception("Random delay should be >= 0");
        }

        setRandomDelay(value);
    }


    /**
     * Sets the flag under lock_. The update thread notices it at its next check and blocks in an
     * untimed wait.
     */
    public void pause() {
        synchronized (lock_) {
            paused_ = true;
        }
        
        updateStatus("disconnected", null);
    }

    /**
     * Clears the flag and wakes the update thread, which then applies queued instructions and
     * carries on publishing.
     */
    public void resume() {
        synchronized (lock_) {
            paused_ = false;
            lock_.notifyAll();
        }
        
        updateStatus("connected", null);
    }

    /**
     * notifyAll cuts the current timed wait short, so the new interval applies from the next pass.
     */
    public void setHeartBeat(int heartbeat) {
        GlobalSystem.getLogFacility().info().write(getName(), "Heartbeat is set to " + heartbeat + " ms");

        synchronized (lock_) {
            heartbeat_ = heartbeat;
            lock_.notifyAll();
        }
    }

    public void setUpdateRate(double value) {
        GlobalSystem.getLogFacility().info().write(getName(), "Update rate is set to " + value + " upd/sec per instrument");

        synchronized (lock_) {
            updateRate_ = value;
            lock_.notifyAll();
        }
    }

    public void setRandomDelay(int value) {
        GlobalSystem.getLogFacility().info().write(getName(), "Random Delay is set to " + value + " ms");

        synchronized (lock_) {
            randomDelay_ = value;
            lock_.notifyAll();
        }
    }

    /**
     * Blank entries are dropped and duplicates collapse, so " A, B ,,A" becomes [A, B]. An empty
     * string leaves an empty array, which filters out every instrument.
     */
    public void setFilterInstruments(final @Nonnull String commaSeparatedInstruments) {
        // getting new filters list
        HashSet<String> filter = new HashSet<String>();
        String[] result = commaSeparatedInstruments.split(",");
        for (String n : result) {
            n = n.trim();
            if (n.length() > 0) {
                filter.add(n.trim());
            }
        }

        String[] newFilteredInstruments = filter.toArray(new String[filter.size()]);
        // Sorted because the update loop uses Arrays.binarySearch on the array.
        Arrays.sort(newFilteredInstruments);

        // A "*" anywhere in the list means all instruments, which is stored as a null filter.
        if (Arrays.binarySearch(newFilteredInstruments, "*") >= 0) {
            newFilteredInstruments = null;

            GlobalSystem.getLogFacility().info().write(getName(), "Instruments to update: <all>");
        } else {
            GlobalSystem.getLogFacility().info().write(getName(), "Instruments to update: [" +
                    UtilityFunctions.arrayToString(newFilteredInstruments, ",") + "]");
        }


        // synchronizing it with updates.
        synchronized (lock_) {
            // Swapped under lock_ and followed by a wakeup, so the next pass uses the new filter.
            filteredInstruments_ = newFilteredInstruments;
            lock_.notifyAll();
        }
    }

    /**
     * Negative counts become 100 updates and negative durations become 1 second. Zero updates
     * leaves the start at 0, which cancels any running wave.
     */
    public void setWaveParams(int updates, int duration) {
        synchronized (lock_) {
            waveUpdates_ = updates < 0 ? 100 : updates;
            waveDuration_ = duration < 0 ? 1 : duration;
            waveStartTime_ = waveUpdates_ > 0 ? System.currentTimeMillis() : 0;

            lock_.notifyAll();
        }
    }

    public void setLevel2Flag(boolean buildLevel2) {
        // Not synchronized. Instruments initialized before the flag changes keep whatever level 2
        // fields they already have.
        level2Enabled_ = buildLevel2;
    }

    /**
     * Reads "name price" lines into initialPrices_. Load failures are logged and leave the map as
     * it was.
     */
    private void loadInitialPrices(String resource) {
        try {
            byte[] bytes = ResourceLoader.load(resource);
            BufferedReader reader = new BufferedReader(
                    new StringReader(UtilityFunctions.bytesToString(bytes)));

            String instrumentName;
            String instrumentPrice;
            Double price;

            String line;
            int spaceIndex;
            boolean readNext = true;

            while (readNext) {
                try {
                    line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    line = line.trim();
                    // Splits at the last space, so names may contain spaces: "SOME NAME 12.5" maps
                    // "SOME NAME" to 12.5.
                    spaceIndex = line.lastIndexOf(' ');

                    // Lines without an inner space, including blank lines, are skipped.
                    if (spaceIndex > 0) {
                        try {
                            instrumentName = line.substring(0, spaceIndex);

                            instrumentPrice = line.substring(spaceIndex+1);
                            price = Double.valueOf(instrumentPrice);

                            // A later line for the same name overwrites the earlier one.
                            initialPrices_.put(instrumentName, price);

                        } catch (Exception ex) {
                        }
                    }

                } catch (IOException ex) {
                    // A read error stops the loop. The prices read so far are kept.
                    readNext = false;
                    GlobalSystem.getLogFacility().error().write(ex);
                }
            }

        } catch (ResourceLoaderException ex) {
            GlobalSystem.getLogFacility().error().write(ex);
        }
    }

    @Override
    public final void subscribe(IRDRecord record) {

        // Matching records are dropped here and never reach the delay queue.
        if (subscriptionFilter_.filterOut(record.getName())) {
            GlobalSystem.getLogFacility().debug()
                .write("Subcsription for " + record.getName()
                        + " is ignored according to \"" + "ignoreSubscriptionsForNames" + "\"");
            return;

        } else {
            // The subscription actually happens later, on the queue thread, through subscribeNow.
            subscriptionQueue_.addSubscribeRequest(record);
        }
    }

    /**
     * Runs on the subscription queue's thread. It registers the instrument and queues a Create
     * instruction for the update thread.
     */
    void subscribeNow(IRDRecord record) {
        String recordName = record.getName();

        RDProvider.SubscriptionsNotifier.ItemSubscriptionStatus canSubscribe =
                getSubscriptionNotifier().canSubscribe(record);

        if (canSubscribe == RDProvider.SubscriptionsNotifier.ItemSubscriptionStatus.CanSubscribe) {
            if (debug_)
                System.out.println(this.toString());

            synchronized (nameToInstrumentMap_) {
                // putIfAbsent keeps an instrument already registered under the name, and the
                // Create instruction then re-initializes it.
                nameToInstrumentMap_.putIfAbsent(recordName, new SimulatedInstrument(recordName, record));
                forceUpdate(Instruction.Operation.Create, recordName);
            }

        } else {
            // Refused subscriptions are only logged. The message says whether a retry will happen.
            GlobalSystem.getLogFacility().warning()
                .write(getName(),
                        "Could not subscribe to " + record.getName() + ": "
                        + getSubscriptionNotifier().getReason() +
                        (canSubscribe == RDProvider.SubscriptionsNotifier.ItemSubscriptionStatus.SubscribeLater
                            ? ". Will retry automatically later." 
                            : "."));
        }
    }

    protected void subscribeWithoutDelay(IRDRecord record) {

    }


    @Override
    protected final void unsubscribe(String recordName) {
        // drops scheduled subscriptions and unsubscribes immediately
        subscriptionQueue_.addUnsubscribeRequest(recordName, true);
    }

    /**
     * The Remove instruction replaces any pending Create for the same name, because the map is
     * keyed by name.
     */
    void unsubscribeNow(String recordName) {
        getSubscriptionNotifier().unsubscribeName(recordName);
        synchronized (pendingInstructions_) {
            pendingInstructions_.put(recordName,
                    new Instruction(recordName, Instruction.Operation.Remove, null, null));
        }

        synchronized (lock_) {
            // Wakes the update thread so the removal is applied without waiting out the interval.
            lock_.notifyAll();
        }
    }

    /**
     * Schedules re-initialization of all subscribed instruments.
     */
    protected void reinitAll() {
        // Queues a Create for every registered name. forceUpdate marks each instrument
        // uninitialized, so all of them get fresh initial values.
        synchronized (nameToInstrumentMap_) {
            for (SimulatedInstrument i : nameToInstrumentMap_.values()) {
                forceUpdate(Instruction.Operation.Create, i.name_);
            }
        }
    }

    /**
     * Copies each flagged slot into its record field. Price slots are first rounded up to the tick
     * size, and slots without a flag leave their fields untouched.
     */
    @Override
    protected void onRecordUpdate(IRDRecord rec, Object updateContentToApply) {
        UpdateData data = (UpdateData) updateContentToApply;
        ThreadLocalRandom random = data.getRandom();

        String instrumentName = rec.getName();
        double tickSize = deduceTickSize(instrumentName);

        // Rounding up to the tick: 10.003 with tick 0.01 becomes 10.01.
        if (data.isFieldSet(0)) {
            data.setNumber(0, adjustPriceForTickSize(instrumentName, data.getNumber(0), tickSize));
        }
        data.applyNumber(rec, 1001, 0); // ask price

        data.applyNumber(rec, 1002, 1); // ask size
        data.applyNumber(rec, 1003, 2); // ask time

        if (data.isFieldSet(3)) {
            data.setNumber(3, adjustPriceForTickSize(instrumentName, data.getNumber(3), tickSize));
        }
        data.applyNumber(rec, 1004, 3); // bid price

        data.applyNumber(rec, 1005, 4); // bid size
        data.applyNumber(rec, 1006, 5); // bid time

        if (data.isFieldSet(6)) {
            data.setNumber(6, adjustPriceForTickSize(instrumentName, data.getNumber(6), tickSize));
        }
        data.applyNumber(rec, 1007, 6); // close

        if (data.isFieldSet(7)) {
            data.setNumber(7, adjustPriceForTickSize(instrumentName, data.getNumber(7), tickSize));
        }
        data.applyNumber(rec, 1008, 7); // day high
        
        if (data.isFieldSet(8)) {
            data.setNumber(8, adjustPriceForTickSize(instrumentName, data.getNumber(8), tickSize));
        }
        data.applyNumber(rec, 1009, 8); // last price
        
        data.applyNumber(rec, 1010, 9); // last size
        
        if (data.isFieldSet(10)) {
            data.setNumber(10, adjustPriceForTickSize(instrumentName, data.getNumber(10), tickSize));
        }
        data.applyNumber(rec, 1011, 10); // Day Low

        if (data.isFieldSet(11)) {
            data.setNumber(11, adjustPriceForTickSize(instrumentName, data.getNumber(11), tickSize));
        }
        data.applyNumber(rec, 1012, 11); // MID

        if (data.isFieldSet(12)) {
            data.setNumber(12, adjustPriceForTickSize(instrumentName, data.getNumber(12), tickSize));
        }
        data.applyNumber(rec, 1013, 12); // open
        data.applyNumber(rec, 1014, 13); // LAST_PX_CHANGE
        data.applyNumber(rec, 1015, 14); // LAST_PX_CHANGE_DATE
        data.applyNumber(rec, 1016, 15); // LAST_TURNOVER
        
        if (data.isFieldSet(16)) {
            data.setNumber(16, adjustPriceForTickSize(instrumentName, data.getNumber(16), tickSize));
        }
        data.applyNumber(rec, 1017, 16); // average price

        data.applyNumber(rec, 1000, 17); // TOTAL_DAILY_VOLUME
        // A set slot 17 marks a simulated trade, so the trade counter in field 1329 goes up by one
        // when the record has that field.
        if (data.isFieldSet(17)) {
            // count of trades
            int currentVolumeIndex = rec.getContext().getFieldIndex(1329);
            if (currentVolumeIndex >= 0) {
                rec.setNumericFieldValueAt(currentVolumeIndex, 1 + rec.getNumericFieldValueAt(currentVolumeIndex));
            }
        }

        data.applyString(rec, 1024, 18); // security id

        data.applyString(rec, 1141, 112); // instrument

        data.applyNumber(rec, 1142, 113); // AVERAGE_30_DAY_VOLUME

        // For BID and ASK get random source. not real source on the tape
        data.applyString(rec, 1134, 114); // ASK SOURCE
        data.applyString(rec, 1133, 115); // BID SOURCE
        // The last source copies either the ask or the bid source slot at random. If the chosen
        // slot is not set, the field stays unchanged.
        data.applyString(rec, 1146, random.nextInt(2) == 0 ? 114 : 115); // LAST SOURCE

        // Level 2 fields are applied only while the level 2 flag is on, and in the same update as
        // the level 1 fields.
        if (level2Enabled_) {
            setLevel2Fields(getRecordFacility(), rec, data);
        }

        data.applyString(rec, 1107, 100); // security type
        data.applyString(rec, 1108, 101); // underlying

        // Truncated toward zero at two decimals: 12.3456 becomes 12.34.
        data.applyNumberWithPrecision(rec, 1109, 102, 100); // underlying last price
        data.applyNumberWithPrecision(rec, 1110, 103, 100); // theoretical last price

        data.applyNumber(rec, 1111, 104);
        data.applyNumber(rec, 1112, 105);
        data.applyNumber(rec, 1113, 106); // delta
        data.applyNumber(rec, 1114, 107); // gamma

        data.applyNumber(rec, 1115, 108); // vega
        data.applyNumber(rec, 1116, 109); // theta

        data.applyNumber(rec, 1117, 110); // rho
        data.applyNumber(rec, 1118, 111);
    }

    /**
     * Copies up to the book depth for the record's type from the level 2 slot groups into fields
     * 1027 to 1106 and 1285 to 1304. Levels beyond the depth are cleared.
     */
    protected void setLevel2Fields(IRDRecordFacilityForProvider inputRecordFacility, IRDRecord rec, UpdateData data) {
        String instrumentName = rec.getName();
        double tickSize = deduceTickSize(instrumentName);

        int maxQuotes = getMaxQuotesCount(deduceSecurityType(rec.getName()));

        for (int q = 0; q < maxQuotes; q++)

        {
            // Sizes are truncated to whole numbers by a precision of 1.
            data.applyNumberWithPrecision(rec, 1057 + q, 50 + q, 1);

            int askPriceIdx = 30 + q;
            if (data.isFieldSet(askPriceIdx)) {
                data.setNumber(askPriceIdx, adjustPriceForTickSize(instrumentName, data.getNumber(askPriceIdx), tickSize));
            }
            data.applyNumber(rec, 1037 + q, askPriceIdx);
            data.applyNumber(rec, 1077 + q, 70 + q);
            data.applyString(rec, 1097 + q, 90 + q);

            data.applyNumberWithPrecision(rec, 1295 + q, 126 + q, 1);

            data.applyNumberWithPrecision(rec, 1047 + q, 40 + q, 1);

            int bidPriceIdx = 20 + q;
            if (data.isFieldSet(bidPriceIdx)) {
                data.setNumber(bidPriceIdx, adjustPriceForTickSize(instrumentName, data.getNumber(bidPriceIdx), tickSize));
            }
            data.applyNumber(rec, 1027 + q, bidPriceIdx);
            data.applyNumber(rec, 1067 + q, 60 + q);
            data.applyString(rec, 1087 + q, 80 + q);

            data.applyNumberWithPrecision(rec, 1285 + q, 116 + q, 1);
        }

        // Clearing the deeper levels keeps a futures book at its configured depth even if the
        // record held more levels before.
        for (int q = maxQuotes; q < 10; q++) {
            // clear unused levels
            RDUtilityFunctions.clearQuotes(rec, q, true, true);
        }
    }


    /**
     * Only FUT and MLEG use the configured depth. Every other type gets all 10 levels.
     */
    protected int getMaxQuotesCount(String securityType) {
        if (!SEC_TYPE_FUTURE.equals(securityType) && !SEC_TYPE_MLEG.equals(securityType)) {
            return 10;
        }

        return futuresBookDepth_;
    }

    /**
     * Seeds the level 2 book at initialization. Prices spread outward from the given ask and bid,
     * sizes grow with depth, and sources are drawn at random.
     */
    protected void setLevel2InitialFields(IRDRecordFacilityForProvider inputRecordFacility, SimulatedInstrument i,
            double ask, double bid, ThreadLocalRandom random) {

        int maxQuotes = getMaxQuotesCount(i.getSecurityType());
        IRDRecord rec = i.record_;
        String[] sourcesList = i.getExchanges();

        for (int q = 0; q < maxQuotes; q++) {
            int sourceListSz = 0;
            int randomIndex = 0;
            if (sourcesList != null) {
                // Sources are drawn only from the first maxSources_ exchanges in the list.
                sourceListSz = Math.min(maxSources_, sourcesList.length);
            }

            if (sourceListSz > 0) {
                randomIndex = random.nextInt(sourceListSz);
            }

            // ASK
            String recordName = rec.getName();
            double tickSize = deduceTickSize(recordName);

            // Ask sizes are (5 + level) lots and bid sizes (8 + level) lots. For stocks with
            // 100-share lots, level 0 gets 500 and 800.
            setFieldValue(rec, 1057 + q, (5.0 + q) * getLotSize(rec));
            // Steps of 0.4 tick, rounded up. With ask 10.00 and tick 0.01 the levels are 10.00,
            // 10.01, 10.01, 10.02.
            setFieldValue(rec, 1037 + q, adjustPriceForTickSize(
                    recordName, ask + q * 0.4 * tickSize, tickSize));
            setFieldValue(rec, 1077 + q,
                    System.currentTimeMillis() - (long) (Math.abs(random.nextGaussian()) * 60000 * 5));

            if (sourcesList != null) {
                setFieldValue(rec, 1097 + q, sourcesList[randomIndex]);
            }

            // BID
            randomIndex = 0;
            if (sourceListSz > 0) {
                randomIndex = random.nextInt(sourceListSz);
            }

            setFieldValue(rec, 1047 + q, (8.0 + q) * getLotSize(rec));
            // Bid steps of 0.4 tick down, rounded up. Bid 9.98 gives 9.98, 9.98, 9.98, 9.97 for
            // levels 0 to 3.
            setFieldValue(rec, 1027 + q, adjustPriceForTickSize(
                    recordName, bid - q * 0.4 * tickSize, tickSize));
            setFieldValue(rec, 1067 + q,
                    System.currentTimeMillis() - (long) (Math.abs(random.nextGaussian()) * 60000 * 5));
            if (sourcesList != null) {
                setFieldValue(rec, 1087 + q, sourcesList[randomIndex]);
            }
        }

        for (int q = maxQuotes; q < 10; q++) {
            // clear unused levels
            RDUtilityFunctions.clearQuotes(rec, q, true, true);
        }
    }

    /**
     * Rounds the price up to a multiple of the tick size.
     *
     * @param name instrument name
     * @param price price to adjust
     * @param tickSize tick size
     * @return price, adjusted to specified tickSize.
     */
    protected double adjustPriceForTickSize (String name, double price, double tickSize) {
        // 10.003 / 0.01 = 1000.3, whose ceiling 1001 gives 10.01.
        return java.lang.Math.ceil(price / tickSize) * tickSize;
    }

    
    protected static boolean isPriceValid(double price) {
        // Adds a strict positivity check to the library test, so zero and negative prices count as
        // invalid.
        return RDUtilityFunctions.isPriceValid(price) && price > 0;
    }

    /**
     * Fills every simulated field of a new record. The close price comes from the initial-price
     * resource or a random draw, and the type-specific branch derives option, future or plain
     * prices from it.
     */
    protected void setInitialValues(SimulatedInstrument si, ThreadLocalRandom random) {
        IRDRecord rec = si.record_;

        synchronized (getLockObjForRecord(rec)) {

            IRDRecordFacilityForProvider inputRecordFacility =
                    getRecordFacility();

            long timeInMillis = System.currentTimeMillis();
            double tickSize = deduceTickSize(rec.getName());
            // At least one tick, then rounded to cents.
            double P = UtilityFunctions.roundToPrecision(
                    java.lang.Math.max(tickSize, deduceClosePx(rec.getName(), random)), 2);
            double underlyingPrice = P;

            double vol = 0;
            double rnd;
            // A random factor redrawn until it lies in [0.2, 1.0]. Options use it as the
            // volatility of their starting price, and every type stores it in field 1112.
            for (rnd = 0.0; rnd < 0.2 || rnd > 1.0 || java.lang.Double.isNaN(rnd);) {
                rnd = 0.45D * Math.exp(0.1D * random.nextGaussian());
            }

            String securityType = si.getSecurityType();
            int lotSize = deduceLotSize(rec.getName());
            // Lot size is 100 for stocks and 1 otherwise. Later sizes are multiples of it.
            setFieldValue(rec, 1202, lotSize); // lot size

            String underlyingName;
            double delta;
            double gamma;
            double vega;
            double theta;
            double rho;
            double laborCost;
            double theoreticPrice;
            double ask;
            double bid;
            double midPrice;
            double openPrice;

            if (SEC_TYPE_OPTION == securityType) {
                underlyingName = deduceUnderlying(rec.getName());
                char putOrCall = deducePutOrCall(rec.getName());
                long expirationDate = deduceOptionExpirationDate(rec.getName());
                double strikePrice = deduceStrikePrice(rec.getName());
                double yearsTillExpiration = calculateYearsToExp(expirationDate);
                // Uses the underlying's live or configured price, and otherwise draws one with
                // deduceClosePx.
                underlyingPrice = lookupPrice(underlyingName);

                if (!isPriceValid(underlyingPrice)) {
                    underlyingPrice = deduceClosePx(underlyingName, random);
                }

                // Reuses the volatility of the underlying or of an option on it. When none is
                // known (−1), draws one from [0.2, 1.0].
                vol = getVolatility(underlyingName);
                if (vol < 0. || java.lang.Double.isNaN(vol)) {
                    for (; vol < 0.2 || vol > 1.0 || java.lang.Double.isNaN(vol);) {
                        vol = 0.5D * Math.exp(0.1D * random.nextGaussian());
                    }
                }

                double[] outPutArray = MDUtilityFunctions.getOptionValues(putOrCall,
                        underlyingPrice, strikePrice, yearsTillExpiration,
                        RISK_FREE_RATE, vol);

                delta = outPutArray[MDUtilityFunctions.BLSCH_DELTA];
                gamma = outPutArray[MDUtilityFunctions.BLSCH_GAMMA];
                vega = outPutArray[MDUtilityFunctions.BLSCH_VEGA];
                theta = outPutArray[MDUtilityFunctions.BLSCH_THETA];
                rho = outPutArray[MDUtilityFunctions.BLSCH_RHO];
                laborCost = 0.;
                theoreticPrice = outPutArray[MDUtilityFunctions.BLSCH_PRICE];

                // The starting price uses rnd as its volatility, so it differs from
                // theoreticPrice, which was computed with vol.
                P = MDUtilityFunctions.getOptionValues(putOrCall,
                        underlyingPrice, strikePrice, yearsTillExpiration,
                        RISK_FREE_RATE, rnd)[MDUtilityFunctions.BLSCH_PRICE];

                ask = P + tickSize;
                bid = P - tickSize;
                midPrice = P;
                openPrice = P;
            } else if (SEC_TYPE_FUTURE == securityType) {
                underlyingName = deduceUnderlying(rec.getName());

                double yearsTillExpiration = calculateYearsToExp(deduceFutureExpirationDate(rec.getName()));

                // The base version returns false, so a future always starts at the carry price of
                // its underlying.
                if (!hasClosePx(rec.getName())) {
                    underlyingPrice = lookupPrice(underlyingName);
                    if (!isPriceValid(underlyingPrice)) {
                        underlyingPrice = deduceClosePx(underlyingName, random);
                    }
                    // For example, underlying 100 with a quarter-year left gives 100·e^0.0075 ≈
                    // 100.75.
                    P = underlyingPrice * Math.exp(RISK_FREE_RATE * yearsTillExpiration);
                }

                theoreticPrice = P;
                delta = 1.0;
                gamma = 0;
                vega = 0;
                theta = 0;
                rho = 0;
                // Random value from 0.2 up to 1.7.
                laborCost = random.nextDouble() * 1.5 + 0.2;
                ask = P + tickSize;
                bid = P - tickSize;
                midPrice = P;
                openPrice = P;

            } else {
                // multi-leg instruments use the underlying, all others the instrument itself
                underlyingName = SEC_TYPE_MLEG == securityType ? deduceUnderlying(rec.getName()) : rec.getName();
                // A valid price already known for that name replaces the generated one.
                double price = lookupPrice(underlyingName);
                if (isPriceValid(price)) {
                    P = price;
                }

                ask = P + tickSize;
                bid = P - tickSize;
                midPrice = P;
                openPrice = midPrice;

                vol = getVolatility(underlyingName);
                if (vol < 0. || java.lang.Double.isNaN(vol)) {
                    for (; vol < 0.2 || vol > 1.0 || java.lang.Double.isNaN(vol);) {
                        vol = 0.5D * Math.exp(0.1D * random.nextGaussian());
                    }
                }

                underlyingPrice = P;
                theoreticPrice = P;
                delta = 1.0;
                gamma = 0;
                vega = 0;
                theta = 0;
                rho = 0;
                laborCost = random.nextDouble() * 1.5 + 0.2;
            }

            // Ask and bid start one tick on either side of P, each rounded up to the tick.
            setFieldValue(rec, 1001, adjustPriceForTickSize(rec.getName(), ask, tickSize)); // ask price
            setFieldValue(rec, 1002, 15. * lotSize); // ask size
            setFieldValue(rec, 1003, timeInMillis); // ask time

            setFieldValue(rec, 1004, adjustPriceForTickSize(rec.getName(), bid, tickSize)); // bid price
            setFieldValue(rec, 1005, 18. * lotSize); // bid size
            setFieldValue(rec, 1006, timeInMillis); // bid time

            setFieldValue(rec, 1013, adjustPriceForTickSize(rec.getName(), openPrice, tickSize)); // Open
            setFieldValue(rec, 1007, adjustPriceForTickSize(rec.getName(), openPrice, tickSize)); // Close
            setFieldValue(rec, 1009, adjustPriceForTickSize(rec.getName(), P, tickSize)); // Last
            setFieldValue(rec, 1010, 16. * lotSize); // last size
            setFieldValue(rec, 1008, adjustPriceForTickSize(rec.getName(), P, tickSize)); // High
            setFieldValue(rec, 1011, adjustPriceForTickSize(rec.getName(), P, tickSize)); // Low
            setFieldValue(rec, 1012, adjustPriceForTickSize(rec.getName(), midPrice, tickSize)); // MID

            // Zero at start, because openPrice equals P in every branch.
            setFieldValue(rec, 1014, (P - openPrice) / openPrice * 100.0);
            setFieldValue(rec, 1015, timeInMillis);
            // Always 1 here, since ask is one tick above openPrice. The first update therefore
            // continues upward unless the switch roll fires.
            setFieldValue(rec, 1016, ask - openPrice > 0.0 ? 1 : 2);
            setFieldValue(rec, 1017, adjustPriceForTickSize(rec.getName(), P, tickSize));
            // 300 to 1200 lots, for example 600 × 100 = 60000 shares for a stock.
            setFieldValue(rec, 1000, (300 + random.nextInt(10) * 100) * lotSize); // total daily volume

            // estimated 30 day average volume
            double result = 2.16E07 * (java.lang.Math.max(100, 15 * lotSize - 1000) + 15 * lotSize + 1000) / 2.0
                    * lastPxTickProbability_ / 100.0 / (heartbeat_ + randomDelay_ / 2);
            // Spreads the estimate by a random −30% to +29% before the fixed 20000-lot base is
            // added.
            int avgParam = 30;

            setFieldValue(rec, 1142,
                    20000 * lotSize + result * (1.0 + ((double) random.nextInt(avgParam * 2) - avgParam) / 100.0));

            // The security id is the record name with ".SIM" appended.
            setFieldValue(rec, 1024, rec.getName() + ".SIM");
            setFieldValue(rec, 1141, rec.getName());

            setFieldValue(rec, 1107, securityType);
            setFieldValue(rec, 1108, underlyingName);
            setFieldValue(rec, 1109, adjustPriceForTickSize(rec.getName(), underlyingPrice, tickSize));

            setFieldValue(rec, 1110, adjustPriceForTickSize(rec.getName(), theoreticPrice, tickSize));
            setFieldValue(rec, 1111, vol);
            setFieldValue(rec, 1112, rnd);

            setFieldValue(rec, 1113, delta);
            setFieldValue(rec, 1114, gamma);
            setFieldValue(rec, 1115, vega);
            setFieldValue(rec, 1116, theta);
            setFieldValue(rec, 1117, rho);
            setFieldValue(rec, 1118, laborCost);

            setFieldValue(rec, 1134, "N/A");
            setFieldValue(rec, 1133, "N/A");
            setFieldValue(rec, 1146, "N/A");

            // Resets the trade counter in field 1329 when the record has it. onRecordUpdate
            // increments it on each trade.
            int currentVolumeIndex = rec.getContext().getFieldIndex(1329);
            if (currentVolumeIndex >= 0) {
                rec.setNumericFieldValueAt(currentVolumeIndex, 0.0);
            }

            // Seeds the book around the unrounded ask and bid computed above.
            if (level2Enabled_) {
                setLevel2InitialFields(inputRecordFacility, si, ask, bid, random);
            }

            setFieldValue(rec, 1156, getName()); // provider name

            // Reads the open back from the record, after tick rounding, as the shared base price.
            double initialPrice = rec.getDoubleFieldValue(1013);
            // all records in a group should have the same price

            String l1Record = RDRecordFacilityProxyBase.getL1RecordName(rec.getName());
            
            // Every record of the instrument group shares this price as its base. The level 1
            // instrument also receives it as its initial price.
            l1Prices_.put(l1Record, initialPrice);
            SimulatedInstrument i = nameToInstrumentMap_.get(l1Record);
            if (i != null) {
                i.setInitialPrice(initialPrice);
            }

            if (debug_ == true) {
                GlobalSystem.getLogFacility().info().write("Initializing record: " + recordToString(rec));
            }
        }
    }


    /**
     * The base version always returns false. Overrides can report a known close, which stops a
     * future from being priced off its underlying.
     */
    protected boolean hasClosePx(String instrumentName) {
        return false;
    }

    /**
     * One-line summary of a record's main fields, used in debug logging.
     */
    protected String recordToString(IRDRecord rec) {
        StringBuffer buf = new StringBuffer(64);
        buf.append('[').append(rec.getName());
        buf.append(" - ");
        buf.append(" SecurityID: ").append(getStringFieldValue(rec, 1024));
        buf.append(" Instrument: ").append(getStringFieldValue(rec, 1141));
        buf.append(" SecurityType: ").append(getStringFieldValue(rec, 1107));

        buf.append(" Last: ").append(getDoubleFieldValue(rec, 1009));
        buf.append(" Bid: ").append(getDoubleFieldValue(rec, 1004));
        buf.append(" Mid: ").append(getDoubleFieldValue(rec, 1012));
        buf.append(" Ask: ").append(getDoubleFieldValue(rec, 1001));

        buf.append(" Open: ").append(getDoubleFieldValue(rec, 1013));
        buf.append(" High: ").append(getDoubleFieldValue(rec, 1008));
        buf.append(" Low: ").append(getDoubleFieldValue(rec, 1011));
        buf.append(" Close: ").append(getDoubleFieldValue(rec, 1007));

        buf.append(" Change: ").append(getDoubleFieldValue(rec, 1014)).append('%');
        buf.append(" UNDERLYING: ").append(getStringFieldValue(rec, 1108));
        buf.append(" UNDERLYING_LAST_PRICE: ").append(getDoubleFieldValue(rec, 1109));
        buf.append(" THEORETICAL_LAST_PRICE: ").append(getDoubleFieldValue(rec, 1110));
        buf.append(" DELTA: ").append(getDoubleFieldValue(rec, 1113));
        buf.append(" GAMMA: ").append(getDoubleFieldValue(rec, 1114));
        buf.append(" VEGA: ").append(getDoubleFieldValue(rec, 1115));
        buf.append(" THETA: ").append(getDoubleFieldValue(rec, 1116));
        buf.append(" RHO: ").append(getDoubleFieldValue(rec, 1117));
        buf.append(" Total Daily Volume: ").append(getIntFieldValue(rec, 1000));
        buf.append(" AVG 30 Day Volume: ").append(getIntFieldValue(rec, 1142));
        buf.append(']');
        return buf.toString();
    }


    @Override
    protected String getSubscriptionInfo() {
        // Sorted copy of the names, so the output does not depend on the map's iteration order.
        return new TreeSet<String>(nameToInstrumentMap_.keySet()).toString();
    }

    /**
     * The method should return number of instruments the provider is currently subscribed to.
     *
     * @return Number of instruments the provider is currently subscribed to.
     */
    @Override
    public int getSubscribedInstrumentsCount() {
        // Counts every registered record name, level 2 records included.
        return nameToInstrumentMap_.size();
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer(64);
        buf.append("Simulator Provider: \n");
        buf.append("Avg. Stock price: ").append(avgStockPrice_).append("\n");
        buf.append("Avg. Stock Price Deviation: ").append(avgStockPriceDeviation_).append("\n");
        buf.append("Max. Move Percentage: ").append(maxPercentageChange_).append("%\n");
        buf.append("Direction switch probability: ").append(directionSwitchProbability_).append("%\n");
        buf.append("Update heartbeat: ").append(heartbeat_).append(" msec.\n");
        return buf.toString();
    }

    /**
     * 136 tags, which sets the size of every UpdateData buffer. Slot 135 (126 + 9) is the highest
     * slot the update loop writes, so the list must keep at least that many entries.
     */
    protected int[] getSupportedFieldTags() {
        return new int[] {1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010, 1011, 1012, 1013, 1014, 1015, 1016,
                1017, 1000, 1024, 1022, 1027, 1028, 1029, 1030, 1031, 1032, 1033, 1034, 1035, 1036, 1037, 1038, 1039,
                1040, 1041, 1042, 1043, 1044, 1045, 1046, 1047, 1048, 1049, 1050, 1051, 1052, 1053, 1054, 1055, 1056,
                1057, 1058, 1059, 1060, 1061, 1062, 1063, 1064, 1065, 1066, 1067, 1068, 1069, 1070, 1071, 1072, 1073,
                1074, 1075, 1076, 1077, 1078, 1079, 1080, 1081, 1082, 1083, 1084, 1085, 1086, 1087, 1088, 1089, 1090,
                1091, 1092, 1093, 1094, 1095, 1096, 1097, 1098, 1099, 1100, 1101, 1102, 1103, 1104, 1105, 1106, 1107,
                1108, 1109, 1110, 1111, 1112, 1113, 1114, 1115, 1116, 1117, 1118, 1141, 1142, 1134, 1133, 1285, 1286,
                1287, 1288, 1289, 1290, 1291, 1292, 1293, 1294, 1295, 1296, 1297, 1298, 1299, 1300, 1301, 1302, 1303,
                1304};
    }

    /**
     * The last price of a registered instrument, otherwise the configured initial price, otherwise
     * −1. Callers treat values at or below zero as unknown.
     */
    private double lookupPrice(String key) {
        double result = -1.;

        SimulatedInstrument i = nameToInstrumentMap_.get(key);

        if (i != null) {
            result = getDoubleFieldValue(i.record_, 1009);
        }

        if (result == -1.) {
            Double initialPrice = initialPrices_.get(key);
            if (initialPrice != null) {
                result = initialPrice.doubleValue();
            }
        }

        return result;
    }

    /**
     * The instrument's own volatility, else that of the first registered record whose underlying
     * field equals the name, else −1.
     */
    private double getVolatility(String underlying) {
        SimulatedInstrument i = nameToInstrumentMap_.get(underlying);
        if (i != null) {
            return getDoubleFieldValue(i.record_, 1111);
        } else {
            for (SimulatedInstrument instrument : nameToInstrumentMap_.values()) {
                String currentUnderlyingName = getStringFieldValue(instrument.record_, 1108);

                if (underlying.equals(currentUnderlyingName)) {
                    return getDoubleFieldValue(instrument.record_, 1111);
                }
            }
        }

        return -1.;
    }

    /**
     * Stocks trade in lots of 100. Every other type uses 1.
     */
    protected int deduceLotSize(String instrumentName) {
        int result = 1;

        if (SEC_TYPE_STOCK.equals(deduceSecurityType(instrumentName))) {
            result = 100;
        }

        return result;
    }

    /**
     * The base version returns only CS, OPT or FUT. SimulatedInstrument reaches its MLEG and FOR
     * branches only through an override.
     */
    protected String deduceSecurityType(String instrumentName) {
        String secType = SEC_TYPE_STOCK;

        // If the name has only one underline and the part after it is a date we can parse,
        // it is a future; if it has more than one underline and an option expiration date
        // can be parsed, it is an option. In all other cases it is a stock.

        int countUnderlines = 0;

        String name = instrumentName;
        // Counts underscores by cutting the name after each one. "A_B_C" counts two, and a
        // trailing underscore is counted before the scan stops.
        while (true) {
            int index = name.indexOf('_');
            if (index == -1) {
                break;
            }

            countUnderlines++;

            if (index == name.length() - 1) {
                break;
            }

            name = name.substring(index + 1);
        }

        // Two or more underscores mean an option only if the expiration substring can be cut out;
        // an index error falls back to stock.
        if (countUnderlines > 1) {
            try {
                calculateYearsToExp(deduceOptionExpirationDate(instrumentName));
                secType = SEC_TYPE_OPTION;
            } catch (Exception e) {
                secType = SEC_TYPE_STOCK;
            }
        } else if (countUnderlines == 1) {
            try {
                calculateYearsToExp(deduceFutureExpirationDate(instrumentName));
                secType = SEC_TYPE_FUTURE;
            } catch (Exception e) {
                secType = SEC_TYPE_STOCK;
            }
        }

        return secType;
    }

    /**
     * The text before the first underscore, or the whole name when there is none.
     */
    protected String deduceUnderlying(String instrumentName) {
        String result = instrumentName;

        int firstIndex = result.indexOf('_');

        if (firstIndex >= 0) {
            result = result.substring(0, firstIndex);
        }

        return result;
    }

    protected char deducePutOrCall(String instrumentName) {
        // The character right after the first underscore. Without an underscore, indexOf gives −1,
        // so this is the name's first character.
        return instrumentName.charAt(instrumentName.indexOf('_') + 1);
    }

    protected long deduceOptionExpirationDate(String instrumentName) {
        int firstIndex = instrumentName.indexOf('_');

        // Eight characters starting three past the first underscore. A name too short for that
        // throws StringIndexOutOfBoundsException, which deduceSecurityType catches.
        String dateStr = instrumentName.substring(firstIndex + 3, firstIndex + 11);

        return parseExpirationDate(dateStr);
    }

    protected long deduceFutureExpirationDate(String instrumentName) {
        int firstIndex = instrumentName.indexOf('_');

        // Everything after the first underscore is treated as the expiration text.
        String dateStr = instrumentName.substring(firstIndex + 1);

        return parseExpirationDate(dateStr);
    }

    protected double deduceStrikePrice(String instrumentName) {
        double result = java.lang.Double.NaN;

        try {
            // With a "[" suffix, the strike lies between the last underscore before it and the
            // bracket: "…_42.5[1]" gives 42.5. Otherwise it is the text after the last underscore.
            int sliceIndex = instrumentName.indexOf('[');
            if (sliceIndex > 0) {
                int firstIndex = instrumentName.lastIndexOf('_', sliceIndex);
                String strikePriceStr = instrumentName.substring(firstIndex + 1, sliceIndex);

                return java.lang.Double.valueOf(strikePriceStr);
            }

            int firstIndex = instrumentName.lastIndexOf('_');
            String strikePriceStr = instrumentName.substring(firstIndex + 1);

            result = java.lang.Double.valueOf(strikePriceStr);
        } catch (NumberFormatException e) {
        }
        // NaN when the text is not a number.
        return result;
    }

    /**
     * The configured initial price when there is one. Otherwise |g × deviation + average| rounded
     * to cents: g = 0.5 with 70 and 20 gives 80.00.
     */
    protected double deduceClosePx(String instrumentName, ThreadLocalRandom random) {
        Double initialPrice = initialPrices_.get(instrumentName);
        if (initialPrice != null) {
            return initialPrice.doubleValue();
        }

        double d = random.nextGaussian();
        return UtilityFunctions.roundToPrecision(java.lang.Math.abs(d * avgStockPriceDeviation_ + avgStockPrice_), 2);
    }

    /**
     * The same tick for every name. Overrides can vary it per instrument.
     */
    protected double deduceTickSize(String name) {
        return defaultTickSize_;
    }

    /**
     * Reads the month from characters 4–5 and the day from 6–7. The year is chosen relative to
     * today, so the first four characters are not used.
     */
    private static long parseExpirationDate(String dateStr) {
        try {
            Date currentDate = new Date();

            int monthName = java.lang.Integer.valueOf(dateStr.substring(4, 6)).intValue() - 1;
            int day = java.lang.Integer.valueOf(dateStr.substring(6, 8));
            int year;
            // A month later in the year than the current one gives this year. The current month or
            // an earlier one rolls over to next year.
            if (monthName > currentDate.getMonth()) {
                year = currentDate.getYear();
            } else {
                year = currentDate.getYear() + 1;
            }

            // getYear() and this Date constructor both count years from 1900, so the year passes
            // through unchanged.
            return new Date(year, monthName, day).getTime();
        } catch (NumberFormatException nfe) {
            GlobalSystem.getLogFacility().error().write("Cannot parse " + dateStr + " string", nfe.getMessage());
        } catch (StringIndexOutOfBoundsException siobe) {
            GlobalSystem.getLogFacility().error().write("Cannot parse " + dateStr + " string", siobe.getMessage());
        }

        // Parse errors are logged and give 0.
        return 0;
    }

    /**
     * Milliseconds until expiry divided by the milliseconds in a 365-day year. 182.5 days ahead
     * gives 0.5, and past dates give negative values.
     */
    protected static double calculateYearsToExp(long expDate) {
        // days, hours, minutes, seconds, millis
        return (expDate - System.currentTimeMillis()) / 365. / 24. / 60. / 60. / 1000.;
    }

    /**
     * Returns null when the record's context has no such field, instead of asking the record for
     * it.
     */
    protected String getStringFieldValue(IRDRecord record, int fieldTag) {
        int index = record.getContext().getFieldIndex(fieldTag);

        String result = null;

        if (index >= 0) {
            result = record.getStringFieldValue(fieldTag);
        }

        return result;
    }

    /**
     * Returns NaN when the field is absent from the record's context.
     */
    protected double getDoubleFieldValue(IRDRecord record, int fieldTag) {
        int index = record.getContext().getFieldIndex(fieldTag);

        double result = Double.NaN;

        if (index >= 0) {
            result = record.getDoubleFieldValue(fieldTag);
        }

        return result;
    }

    /**
     * Returns 0 when the field is absent from the record's context.
     */
    protected int getIntFieldValue(IRDRecord record, int fieldTag) {
        int index = record.getContext().getFieldIndex(fieldTag);

        int result = 0;

        if (index >= 0) {
            result = record.getIntFieldValue(fieldTag);
        }

        return result;
    }

    @Override
    protected void reconnectImpl() throws Exception {
        // Re-initialization is queued before resuming, so the first pass after resume applies it.
        reinitAll();
        resume();
    }

    @Override
    protected boolean disconnectImpl() throws Exception {
        // Pausing first stops publishing before the provider's records are cleared.
        pause();
        clearProviderRecords();
        return true;
    }

    @Override
    protected String getInitialStatus() {
        return "N/A";
    }

    protected int getLotSize(IRDRecord record) {
        // Prefers the lot size stored at initialization and falls back to the one deduced from the
        // name.
        return record.isFieldValueSet(1202) ? record.getIntFieldValue(1202) : deduceLotSize(record.getName());
    }

    private final String[] resolveStockExchanges(IRDRecord record) {
        String l1RecordName = RDRecordFacilityProxyBase.getL1RecordName(record.getName());
        return getNormalizedExchanges(resolvePrimaryExchange(record), getStockExchanges(l1RecordName), stockExchanges_);
    }

    protected final String[] getOptionExchanges(IRDRecord record) {
        String l1RecordName = RDRecordFacilityProxyBase.getL1RecordName(record.getName());
        return getNormalizedExchanges(resolvePrimaryExchange(record), getOptionExchanges(l1RecordName), optionExchanges_);
    }

    /**
     * Returns the primary exchange of the instrument, or the exchange part of the level 2 record name if unknown.
     */
    private String resolvePrimaryExchange(IRDRecord record) {
        // The level 1 name is used so that all records of one instrument resolve to the same
        // primary exchange.
        String primaryExchange = getPrimaryExchangeImpl(RDRecordFacilityProxyBase.getL1RecordName(record.getName()));
        if (primaryExchange == null) {
            primaryExchange = RDRecordFacilityProxyBase.getL2RecordName(record.getName());
        }
        return primaryExchange;
    }

    protected final String[] getFutureExchanges(IRDRecord record) {
        // Futures and MLEG records quote on a single exchange.
        return new String[] { resolvePrimaryExchange(record) };
    }

    protected String getPrimaryExchangeImpl(String instrumentName) {
        // The base version knows no primary exchange, so resolvePrimaryExchange falls back to the
        // level 2 name part.
        return null;
    }

    protected String[] getStockExchanges(String instrumentName) {
        return stockExchanges_;
    }

    protected String[] getOptionExchanges(String instrumentName) {
        return optionExchanges_;
    }

    /**
     * Builds the list of exchanges: the primary exchange first, then the available exchanges in the order
     * of the preferred list, then the remaining available exchanges, limited to maxSources_ entries.
     */
    protected String[] getNormalizedExchanges(String primaryExchange, String[] availableExchanges,
            String[] preferredOrder) {
        // With primary NYSE, the default lists and maxSources_ 3, the result is [NYSE, ARCA,
        // INET]. The primary is added even when it is not among the available exchanges.
        ArrayList<String> list = new ArrayList<String>(maxSources_);
        if (primaryExchange != null && !primaryExchange.trim().isEmpty()) {
            list.add(primaryExchange);
        }
        for (int i = 0; i < preferredOrder.length && list.size() < maxSources_; i++) {
            if (preferredOrder[i] != null && preferredOrder[i].length() > 0 && !preferredOrder[i].equals(primaryExchange)
                    && UtilityFunctions.indexOfInArray(preferredOrder[i], availableExchanges) >= 0) {
                list.add(preferredOrder[i]);
            }
        }
        // Available exchanges missing from the preferred order come last, in their own order,
        // without duplicates.
        for (int i = 0; i < availableExchanges.length && list.size() < maxSources_; i++) {
            if (availableExchanges[i] != null && availableExchanges[i].length() > 0
                    && !list.contains(availableExchanges[i])) {
                list.add(availableExchanges[i]);
            }
        }
        return list.toArray(EmptyArrays.STRING_ARRAY);
    }

    @Override
    public String getSubscribedInstrumentNames() {
        return UtilityFunctions.listToString(nameToInstrumentMap_.keySet(), ",");
    }

    /**
     * Buffer of numbered slots with a flag per slot. Only flagged slots are copied into records,
     * so one buffer can be reused across updates.
     */
    protected static final class UpdateData {

        public String[] stringValues_;
        public double[] numericValues_;
        public boolean[] updateFlags_;
        private final ThreadLocalRandom random_;

        public UpdateData(int fieldCount, ThreadLocalRandom random) {
            this.stringValues_ = new String[fieldCount];
            this.numericValues_ = new double[fieldCount];
            this.updateFlags_ = new boolean[fieldCount];
            this.random_ = random;
        }

        public ThreadLocalRandom getRandom() {
            return random_;
        }

        public void reset() {
            // Only the flags are cleared. Values stay in place but are ignored until they are set
            // again.
            Arrays.fill(updateFlags_, false);
        }

        public void setNumber(int index, double value) {
            this.numericValues_[index] = value;
            this.updateFlags_[index] = true;
        }

        double getNumber(int index) {
            return this.numericValues_[index];
        }

        public void setString(int index, String value) {
            this.stringValues_[index] = value;
            this.updateFlags_[index] = true;
        }

        final boolean isFieldSet(int index) {
            return this.updateFlags_[index];
        }

        public void applyString(IRDRecord record, int fieldId, int valueIndex) {
            if (isFieldSet(valueIndex)) {
                RDProvider.setFieldValue(record, fieldId, stringValues_[valueIndex]);
            }
        }

        public void applyNumber(IRDRecord record, int fieldId, int valueIndex) {
            if (isFieldSet(valueIndex)) {
                RDProvider.setFieldValue(record, fieldId, numericValues_[valueIndex]);
            }
        }

        public void applyNumberWithPrecision(IRDRecord record, int fieldId, int valueIndex, double precision) {
            if (isFieldSet(valueIndex)) {
                // Truncates toward zero at the given precision, 100 for cents and 1 for whole
                // numbers.
                RDProvider.setFieldValue(record, fieldId, ((long) (numericValues_[valueIndex] * precision)) / precision);
            }
        }

    }

    /**
     * Binds a record to its deduced type and exchange list, which are fixed at construction.
     * initialized_ tells applyInstructions whether initial values must be written.
     */
    class SimulatedInstrument {

        public IRDRecord record_;
        public final String name_;
        private final String securityType_;
        private final String[] exchanges_;
        private double initialPrice_;

        public boolean initialized_;

        SimulatedInstrument(String name, IRDRecord record) {
            this.name_ = name;
            this.record_ = record;

            String securityType = deduceSecurityType(name);

            String evaluatedSecurityType;

            // Types other than the known codes are treated as stocks and use the stock exchange
            // lists.
            if (SEC_TYPE_STOCK.equals(securityType)) {
                evaluatedSecurityType = SEC_TYPE_STOCK;
                exchanges_ = resolveStockExchanges(record);

            } else if (SEC_TYPE_OPTION.equals(securityType)) {
                evaluatedSecurityType = SEC_TYPE_OPTION;
                exchanges_ = getOptionExchanges(record);
                long expirationDate = deduceOptionExpirationDate(name);
                // A past expiration is only logged, and the instrument is still created.
                if (expirationDate < UtilityFunctions.getStartOfToday()) {
                    GlobalSystem.getLogFacility().error().write(toString(),
                            "Expiration date for '" + name + "' is in the past: " + new Date(expirationDate));
                }
            } else if (SEC_TYPE_FUTURE.equals(securityType)) {
                evaluatedSecurityType = SEC_TYPE_FUTURE;
                exchanges_ = getFutureExchanges(record);
                long expirationDate = deduceFutureExpirationDate(name);
                if (expirationDate < UtilityFunctions.getStartOfToday()) {
                    GlobalSystem.getLogFacility().error().write(toString(),
                            "Expiration date for '" + name + "' is in the past: " + new Date(expirationDate));
                }
            } else if (SEC_TYPE_MLEG.equals(securityType)) {
                // MLEG records use the future exchange and the future expiration parsing.
                evaluatedSecurityType = SEC_TYPE_MLEG;
                exchanges_ = getFutureExchanges(record);
                // mleg is treated as a future by the simulator
                long expirationDate = deduceFutureExpirationDate(name);
                if (expirationDate < UtilityFunctions.getStartOfToday()) {
                    GlobalSystem.getLogFacility().error().write(toString(),
                            "Expiration date for '" + name + "' is in the past: " + new Date(expirationDate));
                }
            } else if (SEC_TYPE_FOREX.equals(securityType)) {
                evaluatedSecurityType = SEC_TYPE_FOREX;
                exchanges_ = EmptyArrays.STRING_ARRAY;

            } else {
                evaluatedSecurityType = SEC_TYPE_STOCK;
                exchanges_ = resolveStockExchanges(record);
            }

            securityType_ = evaluatedSecurityType;
        }

        public String[] getExchanges() {
            return exchanges_;
        }

        public String getSecurityType() {
            return securityType_;
        }

        public void setInitialPrice(double price) {
            this.initialPrice_ = price;
        }

        public double getInitialPrice() {
            return initialPrice_;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;

            if (obj instanceof SimulatedInstrument) {
                // Equality by name lets sets and maps treat two instances for the same record as
                // one.
                return name_.equals(((SimulatedInstrument)obj).name_);
            }

            return false;
        }

        @Override
        public int hashCode() {
            return name_.hashCode();
        }

        @Override
        public String toString() {
            return "SimulatedInstrument[" + name_ + " / "
                    + (record_ == null ? "null" : record_.getName())
                    + ", " + getSecurityType() + ", init=" + initialized_
                    + "]@" + SimulatorProvider.this.getName() + "@"
                    + System.identityHashCode(this);
        }

    }

    // SUBSCRIPTION DELAYS BEGIN ---------------------------------------------
    interface ISubscriptionHandler {

        void subscribe(IRDRecord record);

        void unsubscribe(String recordName);

        String getName();
    }

    /**
     * Holds delayed subscribe and unsubscribe requests in arrival order. A worker thread runs each
     * request once it is due.
     */
    static class SubscriptionQueue {

        private int subscriptionDelay_;
        private final ISubscriptionHandler handler_;
        private final LinkedList<SubscriptionRequest> pendingRequests_ = new LinkedList<SubscriptionRequest>();

        SubscriptionQueue (ISubscriptionHandler handler) {
            handler_ = handler;

            new Thread(new Runnable() {

                @Override
                public void run() {

                    ArrayList<SubscriptionRequest> active = new ArrayList<SubscriptionRequest>();

                    while (true) {
                        long sleep = 0;
                        synchronized (SubscriptionQueue.this) {
                            // Timed waits re-check the list every second even if no notify
                            // arrives.
                            while (pendingRequests_.size() == 0) {
                                try {
                                    SubscriptionQueue.this.wait(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            long time = System.currentTimeMillis();
                            // Takes due requests from the head only. Every request gets the same
                            // delay, so arrival order is also due order while the delay stays
                            // unchanged.
                            while (pendingRequests_.size() > 0) {
                                SubscriptionRequest firstOnHead = pendingRequests_.peekFirst();
                                sleep = firstOnHead.getSleepTime(time);
                                if (sleep > 0) {
                                    // the first request is not due yet
                                    break;
                                } else {
                                    active.add(firstOnHead);
                                    pendingRequests_.removeFirst();
                                }
                            }
                        }

                        // Requests run outside the queue lock, so callers adding requests are not
                        // blocked by the handler.
                        for (SubscriptionRequest r : active) {
                            r.processRequest();
                        }
                        active.clear();

                        if (sleep > 0) {
                            try {
                                Thread.sleep(sleep);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, handler_.getName() + " subcription queue").start();
        }

        /**
         * When dropping, pending requests for the name are discarded and the handler runs at once,
         * inside this lock. Otherwise a delayed unsubscribe is queued.
         */
        public synchronized void addUnsubscribeRequest(final String recordName, boolean dropScheduledSubscription) {
            if (dropScheduledSubscription) {
                Iterator<SubscriptionRequest> iter = pendingRequests_.iterator();
                while (iter.hasNext()) {
                    SubscriptionRequest next = iter.next();
                    if (recordName.equals(next.getRecordName())) {
                        iter.remove();
                    }
                }

                handler_.unsubscribe(recordName);
            } else {
                SubscriptionRequest r = new SubscriptionRequest(recordName, System.currentTimeMillis() + subscriptionDelay_) {
                    @Override
                    void processRequest() {
                        handler_.unsubscribe(recordName);
                    }
                };
                pendingRequests_.add(r);
                notifyAll();
            }
        }

        public synchronized void addSubscribeRequest(final IRDRecord record) {
            // Each request becomes due subscriptionDelay_ ms after it is queued.
            SubscriptionRequest r = new SubscriptionRequest(record.getName(), System.currentTimeMillis() + subscriptionDelay_) {
                @Override
                void processRequest() {
                    handler_.subscribe(record);
                }
            };
            pendingRequests_.add(r);

            notifyAll();
        }

        synchronized void setSubscriptionDelay(int subscriptionDelay) {
            // Applies only to requests queued after the change.
            subscriptionDelay_ = subscriptionDelay;
        }
    }

    static abstract class SubscriptionRequest {

        String recordName_;
        long timeToTriggerAt_;

        SubscriptionRequest(String name, long timeToStartIn) {
            recordName_ = name;
            timeToTriggerAt_ = timeToStartIn;
        }

        final long getSleepTime(long timeNow) {
            // Zero or negative means the request is due.
            return timeToTriggerAt_ - timeNow;
        }

        public String getRecordName() {
            return recordName_;
        }

        abstract void processRequest();
    }
    // SUBSCRIPTION DELAYS END -------------------------------------------


    static class Instruction {

        /**
         * Create and Update are handled the same way by applyInstructions, and Remove drops the
         * instrument and its level 2 records.
         */
        public enum Operation {

            Create, Update, Remove
        }
        private final String instrumentName_;
        private final Operation operation_;
        private final IRDRecord record_;
        private final SimulatedInstrument simulatedInstrument_;

        public Instruction(String instrumentName, Operation operation, IRDRecord record,
                SimulatedInstrument simulatedInstr) {
            this.instrumentName_ = instrumentName;
            this.operation_ = operation;
            this.record_ = record;
            this.simulatedInstrument_ = simulatedInstr;
        }

        public String getInstrumentName() {
            return this.instrumentName_;
        }

        public Operation getOperation() {
            return this.operation_;
        }

        public IRDRecord getRecord() {
            return this.record_;
        }

        public SimulatedInstrument getSimulatedInstrument() {
            return this.simulatedInstrument_;
        }

        @Override
        public String toString() {
            return "[" + operation_ + " " + getInstrumentName() + " as " + getSimulatedInstrument()+ "]@" + System.identityHashCode(this);
        }
    }

    /**
     * Puts an instruction for each given subscribed instrument into the pending instructions map.
     */
    protected void forceUpdate(Instruction.Operation operation, String... names) {
        // Only names already registered get an instruction. Unknown names are ignored without an
        // error.
        synchronized (pendingInstructions_) {

            for (String name : names) {
                SimulatedInstrument i = nameToInstrumentMap_.get(name);
                if (i != null) {
                    // Cleared so applyInstructions writes initial values again, even for an
                    // instrument that was already running.
                    i.initialized_ = false;
                    pendingInstructions_.put(name, new Instruction(name, operation, i.record_, i));
                }
            }
        }

        // Wakes the update thread so the instructions are applied without waiting out the
        // interval.
        synchronized (lock_) {
            lock_.notifyAll();
        }
    }

    /**
     * Moves the price by the given step, keeping it within the allowed daily deviation from the base price.
     *
     * @param oldValue base price
     * @param value current price
     * @param upDown true to move the price up, false to move it down
     * @param tickSize price step
     * @return new price
     */
    protected double calculateNewPrice(
            double oldValue,
            double value,
            boolean upDown,
            double tickSize) {

        double newValue;

        // Bounds are base × deviation and base ÷ deviation. Base 50 with 1.05 gives 52.50 and
        // about 47.62, so stepping up 0.02 from 52.49 stops at 52.50.
        if (upDown) {
            if (value + tickSize >= oldValue * maxDailyPriceDeviation_) {
                if (value >= oldValue * maxDailyPriceDeviation_) {
                    // already at the maximum: step back
                    newValue = value - tickSize;
                } else {
                    // stop at the maximum
                    newValue = oldValue * maxDailyPriceDeviation_;
                }
            } else {
                newValue = value + tickSize;
            }
        } else {
            // Below one step the price always moves up, so it never goes negative.
            if (value < tickSize) {
                // close to zero
                newValue = value + tickSize;
            } else if (value - tickSize <= oldValue / maxDailyPriceDeviation_) {
                // Stepping down 0.02 from 47.63 with base 50 would go below the floor of about
                // 47.62, so the result is the floor itself.
                if (value <= oldValue / maxDailyPriceDeviation_) {
                    // already at the minimum: step back
                    newValue = value + tickSize;
                } else {
                    // stop at the minimum
                    newValue = oldValue / maxDailyPriceDeviation_;
                }
            } else {
                newValue = value - tickSize;
            }
        }

        return newValue;
    }

    /**
     * Ignores subscriptions by a regular expression on the record name. A null pattern ignores
     * nothing.
     */
    static class SubscriptionFilter {
        private final String pattern_;

        SubscriptionFilter(String pattern) {
            pattern_ = pattern;
        }

        public boolean filterOut(String recordName) {
            // String.matches requires the whole name to match, so "TEST.*" ignores "TEST1" but not
            // "MYTEST".
            return (pattern_ != null) && recordName != null && recordName.matches(pattern_);
        }
    }
}
