package com.zalrizo.marketdata;

import com.zalrizo.recorddata.IRDNameConverter;
import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.recorddata.IRDRecordFacilityForProvider;
import com.zalrizo.recorddata.RDAbstractNameConverterFactory;
import com.zalrizo.recorddata.RDInternalRecord;
import com.zalrizo.recorddata.RDProvider;
import com.zalrizo.recorddata.RDProviderCommandError;
import com.zalrizo.recorddata.RDRecordFacility;
import com.zalrizo.recorddata.RDRecordFacilityProxyBase;
import com.zalrizo.recorddata.nameconverters.RDPassthroughNameConverter;
import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.EventQueue;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventDispatcher;
import com.zalrizo.util.IIntIterator;
import com.zalrizo.util.IUninitializer;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.IntToIntHashMap;
import com.zalrizo.util.map.IntToObjectDualHashMap;
import com.zalrizo.util.map.ObjectToIntHashMap;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

/**
 * Base class for market data providers. Provides basic infrastructure for
 * market data providers such as support for ExchangeConfig sections of
 * provider configuration xml file. Subscription management
 * is also implemented here as well as processing of some commands such as
 * "enableSymbolToLog" => it allows to output record contents to log
 * for any particular symbol.
 *
 * See RDProvider for more details.
 *
 * Methods
 *    1. createAppExchange(XMLData)
 *    2. createProviderExchange(XMLData)
 * create the application exchange id and the provider exchange id
 * from an exchange configuration node.
 */
public abstract class MDProvider
    extends RDProvider
    implements IMDExchangeTranslator, IEventDispatcher<Object> {

  private static final String EVENT_QUEUE_SUFFIX = ".event.queue";
  private static final String LIST_SEPARATOR = ",";
  private static final String[] EMPTY_STRING_ARRAY = new String[0];

  /**
   * Node name to load exchange configuration from
   */
  protected static final String CFG_EXCHANGE_CONFIG = "ExchangeConfig";
  
  /**
   * Node name to load request configuration from
   */
  protected static final String CFG_REQUEST_CONFIG = "RequestConfig";
    
  /**
   * Node name defining single exchange mapping
   */
  protected static final String CFG_EXCHANGE = "Exchange";
  
  /**
   * Attribute of CFG_EXCHANGE nodes to define provider exchange id
   */
  protected static final String CFG_PROVIDER_ID = "providerId";
  
  /**
   * Attribute of CFG_EXCHANGE nodes to define aplication exchange id
   */
  protected static final String CFG_APP_ID = "appId";

  /**
   * Attribute of config which sets late-print filtering
   */
  protected static final String CFG_IGNORE_LATE_PRINTS = "ignoreLatePrints";
  
  /**
   * Attribute of config to tell that provider is in debug mode now
   * (the same as by executing the command setDebugMode=true)
   */
   protected static final String CFG_PROVIDER_IN_DEBUG_MODE =
       "isProviderInDebugMode";

  /**
   * Node with book request information
   */
  protected static final String CFG_SUBSCRIPTION = "Subscription";
  
  /**
   * Primary exchanges list in Book request config<br>
   *  e.g. TWSE,NASD 
   */
  protected static final String CFG_PRIMARY_EXCHANGE_LIST = "primaryExchangeList";
  
  /**
   * Source list in book request config<br>
   */
  protected static final String CFG_SOURCE_LIST = "sourceList";
  
  protected static final String CFG_ALTERNATE_SOURCE = "alternateSource";


  /**
   * Command to enable debug output for particular symbol.
   * It logs the representation of record having given symbol.
   */
  protected static final String CMD_ENABLE_SYMBOL_TO_LOG   = "enableSymbolToLog";

  /**
   * Command to disable debug output for particular symbol.
   * This command is inverse of CMD_ENABLE_SYMBOL_TO_LOG
   */
  protected static final String CMD_DISABLE_SYMBOL_TO_LOG  = "disableSymbolToLog";

  /**
   * Enables or disables debug mode for whole provider
   */
  protected static final String CMD_SET_DEBUG_MODE         = "setDebugMode";

  /**
   * Command property key to pass symbol as argument.
   */
  protected static final String CMD_PARAM_SYMBOL = "symbol";
    
  /**
   * Field ID's ignored in late prints.
   * Sorted in the static initializer for binary search.
   */
  protected static final int[] FIELDS_IGNORED_IN_LATE_PRINT = {
      1009,
      1010,
      1016,
      1015,
  };

  static {
    // FIELDS_IGNORED_IN_LATE_PRINT is declared out of order, so it must be sorted here before
    // ignoreFieldInLatePrint runs a binary search over it; without the sort, lookups of 1015 or
    // 1016 could be missed.
    Arrays.sort(FIELDS_IGNORED_IN_LATE_PRINT);
  }

  /**
   * Stores instruments by RDRecord symbols
   */
  protected final Map<String, IMDInstrument> instrumentMap_ = new HashMap<String, IMDInstrument>();
  
  protected final NameConverterFactory nameConverterFactory_ = new NameConverterFactory();
  /**
   * Converter from RD symbols to MD provider's ones
   */
  protected IRDNameConverter nameConverter_;
  
  /**
   * Provider settings from XML file
   */
  protected XMLData xmlProperties_;
  
  protected int configIndex_;  

  /**
   * Clears previous day information of records on the new day.
   */
  protected MDPreviousDayInfoClearer previousDayInfoClearer_ = new MDPreviousDayInfoClearer();

  protected boolean ignoreLatePrints_;

  private volatile boolean debugMode;

  private final IntToIntHashMap providerToMdFieldTags    = new IntToIntHashMap();
  private final IntToIntHashMap mdToProviderFieldTags    = new IntToIntHashMap();

  /**
   * Additional fields mapping from MD field IDs to provider field names,
   * used when provider field names are not numeric.
   */
  private final IntToObjectDualHashMap<String> additionalFieldsMdToProvider = new IntToObjectDualHashMap<String>();

  private final IntToIntHashMap linkedProviderToMdFieldTags = new IntToIntHashMap();
  private final IntToIntHashMap linkedMdToProviderFieldTags = new IntToIntHashMap();
  private final IntToObjectDualHashMap<String> mdToProviderDualMap = new IntToObjectDualHashMap<String>();
  
  protected IMDExchangeTranslator exchangeTranslator_;
  
  private final Map<String, String[]> sourceListsByPrimaryExchange = new HashMap<String, String[]>();
  
  private EventQueue<Object> eventQueue;
  private MDQuoteNormalizer quoteNormalizer;
 
  private final SubscriptionsNotifier<IRDRecord> quoteMontageSubscriptionNotifier;
  
  public MDProvider() {
    super();
    // The event queue is created before the subclass constructor runs, so isEventQueueNeeded and
    // getName are called on a subclass whose own fields are not yet set; overrides must not depend
    // on them.
    initializeEventQueue();
    quoteMontageSubscriptionNotifier = createQuoteMontageSubscriptionNotifier();

    // Uninitialization cancels alive watchers first and then hands over to the subclass through
    // uninitializeImpl.
    GlobalSystem.registerUninitializer(new IUninitializer() {
      public void uninitialize() {
        cancelAliveWatchers();
        uninitializeImpl();
      }
    });
  }

  protected void initializeEventQueue() {
    if (isEventQueueNeeded()) {
      // The queue name uses getName at construction time; initialzeOptionalComponents renames it
      // once the provider name is known for sure.
      eventQueue = new EventQueue<Object>(this, getName() + EVENT_QUEUE_SUFFIX);
      eventQueue.startDispatching();
    }
  }

  public String toString() {
    return getName();
  }

  public final boolean isDebugMode() {
    return debugMode;
  }

  public boolean isDebugMode(IRDRecord record) {
    return isDebugMode() ||
        (record instanceof RDInternalRecord &&
         ((RDInternalRecord) record).isDebugMode());
  }

  /**
   * Initializes provider from XML file. If some error occurs
   * exception will be thrown. 
   * @throws BadConfigFileException
   */
  protected void setXMLPropertiesResource(final String xmlResource)
    throws BadConfigFileException {
    // Any failure, including a bad URL or a failing monitor creation, is wrapped in
    // BadConfigFileException so callers see one exception type.
    try {
      GlobalSystem.getLogFacility().debug().write(
          1, new Object[] {
          getName(), ": initializing from \"", xmlResource, "\""});
      // With no resource an empty XMLData is used, so every setting below falls back to its
      // default and the provider still starts.
      if (xmlResource == null) {
        GlobalSystem.getLogFacility().warning().write(
            "The 'propertiesResource' was not set.");
        xmlProperties_ = new XMLData();
      } else {
        xmlProperties_ = XMLData.valueOfUrlWithException(xmlResource);
      }

      nameConverter_ = nameConverterFactory_.createNameConverter(xmlProperties_);
      
      previousDayInfoClearer_ = new MDPreviousDayInfoClearer(xmlProperties_);
      GlobalSystem.getLogFacility().debug().write(
          "ClearPreviousDayInfo is " + previousDayInfoClearer_);

      ignoreLatePrints_ = xmlProperties_.getAttributeBooleanValue(CFG_IGNORE_LATE_PRINTS, false);

      debugMode = xmlProperties_.getAttributeBooleanValue(CFG_PROVIDER_IN_DEBUG_MODE, false);

      // The old monitor is switched off before being replaced, so two monitors never run for the
      // same provider after a reload.
      if (monitor_ != null) {
        monitor_.setParams(-1, false);
      }
      monitor_ = createProviderMonitor(this, xmlProperties_);

    } catch (Throwable e) {
      throw new BadConfigFileException(e);
    }
  }

  /**
   * See RDProvider.fillCommandsList() for more details.
   */
  protected void fillCommandsList() {
    super.fillCommandsList();
    addSupportedCommand(CMD_ENABLE_SYMBOL_TO_LOG);
    addSupportedCommand(CMD_DISABLE_SYMBOL_TO_LOG);
    addSupportedCommand(CMD_SET_DEBUG_MODE);
  }

  protected void onRecordUpdate(IRDRecord record, Object update) {
  }

  protected void reconnectImpl() throws Exception {
  }

  /**
   * Finds instrument by symbol enable/disable debug mode
   * depending on enable argument.
   * @param symbol
   * @param enable
   */
  private void setSymbolDebugMode(String symbol, boolean enable) {
    // Lookup and the flag change happen under the instrumentMap_ lock, and the record itself is
    // locked while its debug flag is set and its contents logged.
    synchronized(instrumentMap_) {
      IMDInstrument instrument = instrumentMap_.get(symbol);
      if (instrument != null ) {
        IRDRecord record = instrument.getRecord();
        // Only RDInternalRecord carries a per-record debug flag; other record types are reported
        // as missing.
        if (record != null && (record instanceof RDInternalRecord)) {
          synchronized (record) {
            ((RDInternalRecord)record).setDebugMode(enable);
            GlobalSystem.getLogFacility().debug().write(getName() + ":Record " + record.getName() + " debug mode is " + (((RDInternalRecord)record).isDebugMode() ? "on" : "off"));
            if (enable) {
              GlobalSystem.getLogFacility().debug().write(record.toString());
            }
          }
        } else {
          GlobalSystem.getLogFacility().warning().write("Record" + symbol + " is null");
        }
      } else {
        GlobalSystem.getLogFacility().warning().write("Instrument " + symbol + " is null");
      }
    }
  }
      
  protected void executeCommandImpl(String commandName, Configurator properties)
      throws Exception {
    super.executeCommandImpl(commandName, properties);
    if (CMD_ENABLE_SYMBOL_TO_LOG.equals(commandName) ||
        CMD_DISABLE_SYMBOL_TO_LOG.equals(commandName)) {
      boolean enable = CMD_ENABLE_SYMBOL_TO_LOG.equals(commandName);
      // With a "symbol" property one symbol is switched; otherwise every key given without a value
      // is taken as a symbol, so several symbols can be switched in one command.
      if (properties.isPropertySet(CMD_PARAM_SYMBOL)) {
        String symbol = properties.getPropertyStringValue(CMD_PARAM_SYMBOL, "");
        setSymbolDebugMode(symbol, enable);
      } else {
        Iterator iterator = properties.getEmptyKeys().iterator();
        while (iterator.hasNext()) {
          String symbol = iterator.next().toString();
          setSymbolDebugMode(symbol, enable);
        }
      }
    } else if (CMD_SET_DEBUG_MODE.equals(commandName)) {
      // Debug mode turns on only when a valueless key "true", "yes" or "on" is present; any other
      // arguments, or none, turn it off.
      boolean debugOn = properties.containsKey("true") ||
                        properties.containsKey("yes")  ||
                        properties.containsKey("on");
      GlobalSystem.getLogFacility().debug().write(getName(),
          "Setting debug output mode to " + debugOn);
      debugMode = debugOn;
    }
  }

  /**
   * Must be overriden to return primary exchangeId for record
   * subscribed for quote montage.
   * @param recordName - name of record provided to subscribe()
   */
  protected String getQMPrimaryExchangeId(String recordName) throws Exception {
    return null;
  }

  /**
   * Must be overriden to return map of [Provider Exchange Id]->[Provider Exchange Instrument Id]
   * @param recordName - name of record provided by subscribe()
   * @param primaryExchangeId - value returned from getQMPrimaryExchangeId()
   */
  protected Map getQMProviderInstruments(String recordName, String primaryExchangeId)
    throws Exception {
    return null;
  }

  /**
   * Overriden to return whether event queue must be started
   */
  protected boolean isEventQueueNeeded() {
    return false;
  }

  /**
   * Returns whether the provider can accept quote montage subscriptions right now.
   */
  public boolean isAcceptingQuoteMontageSubscriptions() {
    // A null item asks whether subscriptions are possible in general, not for a particular record.
    return getQuoteMontageSubscriptionNotifier().canSubscribe(null) ==
          SubscriptionsNotifier.ItemSubscriptionStatus.CanSubscribe;
  }

  /**
   * Create quote montage subscriptions notifier.
   */
  protected SubscriptionsNotifier<IRDRecord> createQuoteMontageSubscriptionNotifier() {
    return new DefaultQuoteMontageSubscriptionsNotifier(this);
  }

  public SubscriptionsNotifier<IRDRecord> getQuoteMontageSubscriptionNotifier() {
    return quoteMontageSubscriptionNotifier;
  }

  /**
   * Actually subscribes for quote montage using either the default implementation or the one given by the inheritor.
   */
  protected final void subscribeForQuoteMontage(IRDRecord record) {
    // CanSubscribe subscribes now, SubscribeLater leaves the retry to the notifier, and any other
    // status only logs the reason.
    SubscriptionsNotifier.ItemSubscriptionStatus status = getQuoteMontageSubscriptionNotifier().canSubscribe(record);
    if (status == SubscriptionsNotifier.ItemSubscriptionStatus.CanSubscribe) {
      try {
        // Failures are logged and not rethrown, so one bad montage symbol does not stop the
        // notifier from going on with other records.
        subscribeForQuoteMontageImpl(record);
      } catch (Exception ex) {
        GlobalSystem.getLogFacility().debug().write(getName(),
            "Could not subscribe to '" + record.getName() + "'");
        logError(8, ex);
      }
    } else {
      GlobalSystem.getLogFacility().warning().write(getName(),
          "Could not subscribe to quote montage for " + record.getName() +
          ": " + getQuoteMontageSubscriptionNotifier().getReason() +
          (status == SubscriptionsNotifier.ItemSubscriptionStatus.SubscribeLater ? ". Will retry automatically later." : "."));
    }
  }

  /**
   * The main methode for subscribing for Quote Montage
   * 1. get primary exchange ID
   * 2. get map of exchange/providersymbol values
   * 3. for each exchange
   * 3.1. create children record if necessary
   * 3.2. create instrument if necessary
   * 3.3. subscribe for instrument
   * @param record
   */
  protected void subscribeForQuoteMontageImpl(IRDRecord record) throws Exception {
    String name = record.getName();
    // The whole montage set-up runs under the instrumentMap_ lock so the parent and its child
    // instruments are checked and created without interleaving with other subscriptions.
    synchronized (instrumentMap_) {
      String qmPrimaryExchangeId = getQMPrimaryExchangeId(name);
      // An empty primary exchange id is treated the same as null and fails the subscription.
      if (qmPrimaryExchangeId == null || qmPrimaryExchangeId.length()<=0) {
        throw new Exception("Primary Exchange is not defined for " + name);
      }
      Map qmProviderInstruments = getQMProviderInstruments(name, qmPrimaryExchangeId);
      if (qmProviderInstruments == null) {
        throw new Exception("Failed to obtain provider instruments for " + name);
      }
      // When the provider returns no instruments, the primary exchange alone is subscribed under
      // the converted record name, so a montage still gets its primary row; this changes the
      // returned map itself.
      if (qmProviderInstruments.size() == 0) {
        GlobalSystem.getLogFacility().error().write(
            "Cannot get Provider Instrument Ids for Quote Montage data for name: " + name);
        qmProviderInstruments.put(qmPrimaryExchangeId, nameConverter_.convert(name));
      }
      for (Iterator iter = qmProviderInstruments.entrySet().iterator(); iter.hasNext(); ) {
        Map.Entry entry = (Map.Entry)iter.next();
        String exchangeId = (String)entry.getKey();
        // The primary exchange also gets the parent record subscribed, besides the child L2 record
        // that every exchange gets below.
        if (qmPrimaryExchangeId.equals(exchangeId)) {
          //special process primary
          IRDRecord primaryRecord = record;
          synchronized (getLockObjForRecord(primaryRecord)) {
            setInitialDataImpl(primaryRecord);
            // Field 1025 receives the exchange id after the initial data, so the reset done by
            // setInitialDataImpl cannot wipe it.
            primaryRecord.setStringFieldValue(1025, exchangeId);
          }
          // An instrument already present for the name is reused; a second subscription would
          // replace it in the map.
          IMDInstrument instrument = instrumentMap_.get(name);
          if (instrument == null) {
            subscribeAndInitialize(primaryRecord);
          }
        }
        //create children
        String childRecName = createL2RecordName(name, exchangeId);
        // Child records are named from the parent symbol and the exchange id and are obtained with
        // the parent name as their owner.
        IRDRecord childRec = getRecordFacility().getRecordForPublishing(childRecName, name);
        synchronized (getLockObjForRecord(childRec)) {
          setInitialDataImpl(childRec);
          childRec.setStringFieldValue(1025, exchangeId);
        }
        IMDInstrument instrument = instrumentMap_.get(childRecName);
        if (instrument == null) {
          subscribeAndInitialize(childRec);
        }
      }
    }
  }

  @Override
  public void initialzeOptionalComponents(XMLData xmlData) {
    super.initialzeOptionalComponents(xmlData);

    quoteNormalizer = createQuoteNormalizer(xmlData);
    if (eventQueue != null) {
      eventQueue.setName(getName() + EVENT_QUEUE_SUFFIX);
    }
  }

  public static MDQuoteNormalizer createQuoteNormalizer(XMLData xmlData) {
    MDQuoteNormalizer res = null;
    XMLData cfg = xmlData.getDocumentPart("QuoteNormalizer", false);
    if (cfg != null) {
      try {
        // The implementation class is taken from the config with a fallback class name, and it
        // must have a public constructor taking XMLData.
        res = (MDQuoteNormalizer)Class.forName(
            cfg.getAttributeStringValue("implementationClass",
              "com.zalrizo.eltrader.tms.marketdata.TMSMDQuoteNormalizer")).
          getConstructor(new Class[] {XMLData.class}).newInstance(new Object[] {cfg});
      } catch (InvocationTargetException e) {
        GlobalSystem.getLogFacility().error().write("Cannot create QuoteNormalizer", e.getTargetException());
      } catch (Exception e) {
        GlobalSystem.getLogFacility().error().write("Cannot create QuoteNormalizer", e);
      }
    }
    // Returns null when no QuoteNormalizer section exists or the class cannot be built;
    // beforeRecordUpdate then skips normalization.
    return res;
  }

  /**
   * Creates symbol name converter from external to internal (provider, RD) namespace.
   * @param nameConverterImpl class name of the name converter (null for the default converter)
   * @param nameConverterParam parameter given to the name converter's String constructor
   */
  protected IRDNameConverter createNameConverter(
      String nameConverterImpl, String nameConverterParam) {
    return nameConverterFactory_.createNameConverterImpl(nameConverterImpl, nameConverterParam);
  }

  public void subscribe(IRDRecord record) {
    // Initial data is set on every call, even when an instrument already exists for the name.
    setInitialData(record);
    synchronized (instrumentMap_) {
      IMDInstrument instrument =
          instrumentMap_.get(record.getName());

      // A second subscribe for a name that already has an instrument does nothing, so each record
      // name maps to one instrument.
      if (instrument == null) {
        SubscriptionsNotifier.ItemSubscriptionStatus status = getSubscriptionNotifier().canSubscribe(record);
        if (status == SubscriptionsNotifier.ItemSubscriptionStatus.CanSubscribe) {
          try {
            subscribeAndInitialize(record);
          } catch (Throwable ex) {
            GlobalSystem.getLogFacility().debug().write(getName(),
                "Could not subscribe to '" + record.getName() + "'");
            // Errors are logged and reported as a data feed error and are not rethrown, so callers
            // of subscribe never see the failure.
            logError(6, ex);
            fireDataFeedError(
              "Subscribe failed",
              new RDProviderCommandError(getName(), null, ex.getMessage()));
          }
        } else {
          GlobalSystem.getLogFacility().warning().write(getName(),
              "Could not subscribe to " + record.getName() +
              ": " + getSubscriptionNotifier().getReason() +
              (status == SubscriptionsNotifier.ItemSubscriptionStatus.SubscribeLater ? ". Will retry automatically later." : "."));
        }
      }
    }
  }

  /**
   * Creates instrument for record, puts it into instrumentMap_
   * and subscribes it. The instrument is removed from the map again
   * if the subscription fails.
   * @param record
   * @throws Exception
   */
  protected final void subscribeAndInitialize(IRDRecord record) throws Exception {
    IMDInstrument instrument = createInstrument(record);
    // A null instrument is logged and leaves the map unchanged; no exception is thrown.
    if (instrument == null) {
      GlobalSystem.getLogFacility().error().write(getName(), "Failed to create instrument for " + (record == null ? "null" : record.getName()));
      return;
    }

    logRecordSubscription(record, instrument);

    // The instrument goes into the map before subscribeImpl so updates arriving during
    // subscription find it; it is removed again if subscribeImpl throws.
    instrumentMap_.put(record.getName(), instrument);

    try {
      subscribeImpl(instrument);
    } catch (Exception ex) {
      instrumentMap_.remove(record.getName());
      throw ex;
    }
    // The parent child list is updated only after a successful subscription, so a failed
    // subscription never leaves a child entry behind.
    updateL2RecordChildList(instrument, true);
  }

  protected void logRecordSubscription(IRDRecord record, IMDInstrument instrument) {
    GlobalSystem.getLogFacility().debug().write(1,
        new Object[] {
        getName(), " subscribing for ", record.getName(),
        " as ", instrument.getProviderSymbol()});
    IRDRecordFacilityForProvider facility = getRecordFacility();
    if (facility instanceof RDRecordFacility) {
      ((RDRecordFacility)facility).dumpStackOnSubscription(
          null, "provider subscribe", record.getName());
    }
  }


  /**
   * It removes instrument for record from instrumentMap_,
   * and call unsubscribeImpl() implementation for removed instrument
   * @param recordSymbol
   */
  protected void unsubscribe(String recordSymbol) {
    // Both notifiers drop the name first so neither retries a subscription that is being removed.
    getSubscriptionNotifier().unsubscribeName(recordSymbol);
    getQuoteMontageSubscriptionNotifier().unsubscribeName(recordSymbol);
    synchronized (instrumentMap_) {
      IMDInstrument instrument =
          instrumentMap_.remove(recordSymbol);
      if (instrument != null) {
        // The L2 child entry is removed from the parent before the instrument stops listening.
        updateL2RecordChildList(instrument, false);
        logRecordUnsubscription(recordSymbol, instrument);
        invokeUnsubscribeImpl(instrument);
      }
    }
    // Provider records are cleared outside the instrumentMap_ lock, and this happens even when no
    // instrument was found.
    clearProviderRecordOnUnsubscription(recordSymbol);
  }

  /**
   * May be overridden.
   */
  protected void clearProviderRecordOnUnsubscription(String name) {
    clearProviderRecords(new String[] {name});
  }

  protected void logRecordUnsubscription(String recordSymbol, IMDInstrument instrument) {
    GlobalSystem.getLogFacility().debug().write(1,
        new Object[] {
        getName(), " unsubscribing for ", recordSymbol,
        ", provider name was ", instrument.getProviderSymbol()});
    IRDRecordFacilityForProvider facility = getRecordFacility();
    if (facility instanceof RDRecordFacility) {
      ((RDRecordFacility)facility).dumpStackOnSubscription(
          null, "provider unsubscribe", recordSymbol);
    }
  }

  protected void invokeUnsubscribeImpl(IMDInstrument instrument) {
    try {
      unsubscribeImpl(instrument);
    } catch (Throwable ex) {
      logError(7, ex);
      fireDataFeedError(
        "Unsubscribe failed",
        new RDProviderCommandError(getName(), null, ex.getMessage()));
    }
  }

  protected void resubscribe(IRDRecord record) {
    logRecordResubscription(record);
    // Unsubscribe and subscribe run under one lock so no other thread can subscribe the same name
    // in between.
    synchronized (instrumentMap_) {
      unsubscribe(record.getName());
      subscribe(record);
    }
  }

  protected void logRecordResubscription(IRDRecord record) {
    GlobalSystem.getLogFacility().debug().write("Trying to resubscribe for " + record.getName() + " on " + getName());
    IRDRecordFacilityForProvider facility = getRecordFacility();
    if (facility instanceof RDRecordFacility) {
      ((RDRecordFacility) facility).dumpStackOnSubscription(
          null, "provider resubscribe", record.getName());
    }
  }

  protected void resubscribeAll() {
    resubscribeAll(false);
  }

  protected void resubscribeAll(boolean unsubscribeAllBeforeResubscribe) {
    synchronized (instrumentMap_) {
      // The instruments are copied into an array first because unsubscribe and resubscribe change
      // instrumentMap_ while it is being walked.
      IMDInstrument[] instruments = instrumentMap_.values().toArray(
        new IMDInstrument[instrumentMap_.size()]);

      // After unsubscribeAll the map is empty, but the copied array still holds the records to
      // subscribe again.
      if (unsubscribeAllBeforeResubscribe) {
        unsubscribeAll();
      }
      for(int i = 0; i < instruments.length; i++) {
        resubscribe(instruments[i].getRecord());
      }
    }
  }

  protected void unsubscribeAll() {
    synchronized (instrumentMap_) {
      IMDInstrument[] instruments = instrumentMap_.values().toArray(
        new IMDInstrument[instrumentMap_.size()]);
      for(IMDInstrument instrument : instruments) {
        unsubscribe(instrument.getRecord().getName());
      }
    }
  }

  /**
   * Calls unsubscribeImpl() for all instruments
   * without removing them from instrumentMap_.
   */
  protected void unsubscribeAllWithoutCleaningMap() {
    synchronized (instrumentMap_) {
      // Instruments stay in the map, so they can be resubscribed later without being created
      // again.
      IMDInstrument[] instruments = instrumentMap_.values().toArray(
        new IMDInstrument[instrumentMap_.size()]);

      for(int i = 0; i < instruments.length; i++) {
        invokeUnsubscribeImpl(instruments[i]);
      }
    }
  }

  /**
   * Returns sorted names of subscribed instruments, synchronized on instrumentMap_
   */
  protected String getSubscriptionInfo() {
    synchronized (instrumentMap_) {
      // The TreeSet sorts the names so the output keeps the same order on every call.
      return new TreeSet(instrumentMap_.keySet()).toString();
    }
  }

  /**
   * Returns list of subscribed instruments as string
   * @return String
   */
  public final String getSubscribedInstrumentNames() {
    synchronized (instrumentMap_) {
      return UtilityFunctions.listToString(instrumentMap_.keySet(), LIST_SEPARATOR);
    }
  }

  /**
   * Returns number of subscribed instruments
   */
  public int getSubscribedInstrumentsCount() {
    synchronized (instrumentMap_) {
      return instrumentMap_.size();
    }
  }

  /**
   * Sets initial data for record.
   * 1. Sets initial data from arguments.
   * 2. Sets the record name into field 1141 and, if it is in context
   *    and not yet set, into field 1022.
   * @param record
   */
  protected void setInitialDataImpl(IRDRecord record) {
    super.setInitialDataImpl(record);

    // Field 1141 always gets the record name; 1022 gets it only when it is in context and has no
    // value yet, so a value already present is kept.
    setFieldValue(record, 1141, record.getName());
    if(record.isFieldInContext(1022) &&
        ! record.isFieldValueSet(1022)) {
      setFieldValue(record, 1022, record.getName());
    }
  }

  protected void beforeRecordUpdate(final IRDRecord record) {
    // Previous day data is cleared before normalization so that the normalizer works on values for
    // the current day.
    previousDayInfoClearer_.clearPreviousDayInfo(System.currentTimeMillis(), record);
    if (quoteNormalizer != null) {
      quoteNormalizer.normalize(record);
    }
    super.beforeRecordUpdate(record);
  }

  protected static void setFieldValueIfInContext(
      IRDRecord record, int id, double value) {
    // The value is set without checking the context, despite the method name.
    record.setDoubleFieldValue(id, value);
  }

  /**
   * Updates the subscription counter fields of the record.
   * @param record
   * @param fieldType kind of counter update
   * @param value
   */
  protected final void onUpdateRecordSubscriptionCounter(
      IRDRecord record, int fieldType, int value) {
    UpdateRecordSubscriptionCounter(record, fieldType, value);
  }

  public static void UpdateRecordSubscriptionCounter(
      IRDRecord record, int fieldType, int value) {
    switch (fieldType) {
      case MDDefs.SUBSCRIPTION_CNTR_CMD_SET_ISSUED_AND_RECEIVED:
        // Type 1 sets both counters 1306 and 1307; 2 sets only 1306; 3 sets only 1307; other
        // unknown types change nothing.
        setFieldValueIfInContext(record, 1306, value);
        setFieldValueIfInContext(record, 1307, value);
        break;

      case MDDefs.SUBSCRIPTION_CNTR_CMD_SET_ISSUED:
        setFieldValueIfInContext(record, 1306, value);
        break;

      case MDDefs.SUBSCRIPTION_CNTR_CMD_SET_RECEIVED:
        setFieldValueIfInContext(record, 1307, value);
        break;

      case MDDefs.SUBSCRIPTION_CNTR_CMD_INCREMENT_ISSUED:
      case MDDefs.SUBSCRIPTION_CNTR_CMD_INCREMENT_RECEIVED:
      {
        // 4 and 5 add the value to the current counter
        int fieldId = fieldType == MDDefs.SUBSCRIPTION_CNTR_CMD_INCREMENT_ISSUED ?
            1306 : 1307;
        if (record.isFieldInContext(fieldId)) {
          double currentValue = record.getDoubleFieldValue(fieldId);
          // An unset counter reads as infinite or NaN and is counted as 0, so adding 3 to it gives
          // 3 and not NaN.
          if (Double.isInfinite(currentValue) || Double.isNaN(currentValue)) {
            currentValue= 0.0;
          }
          record.setDoubleFieldValue(fieldId, value + currentValue);
        }
      }
      break;
      default:
    }
  }

  /**
   * If the instrument is a montage instrument
   * and its L2 record exists the method updates
   * the child list of its parent record.
   *
   * @see MDUtilityFunctions#updateRecordChildList(IRDRecord, String, boolean)
   */
  private void updateL2RecordChildList(IMDInstrument instrument, boolean add) {
    if (instrument instanceof IMDMontageInstrument) {
      IRDRecord l2Record = ((IMDMontageInstrument)instrument).getL2Record();
      if (l2Record != null) {
        IRDRecord parentRecord = instrument.getRecord();
        // The parent record is changed under its own lock, and listeners are told only when the
        // child list really changed.
        synchronized (getLockObjForRecord(parentRecord)) {
          if (MDUtilityFunctions.updateRecordChildList(parentRecord,
              l2Record.getName(), add)) {
            // fires only if it is really changed
            getRecordFacility().recordChanged(parentRecord);
          }
        }
      }
    }
  }

  protected void loadAdditionalFields(String fileResourceName) {
    loadAdditionalFields(fileResourceName, true);
  }

  /**
   * Loads additional mapping from provider field to MD field ID.
   * If fileResourceName is not null, it tries to read data from this file. Data
   * must be represented as lines with 2 whitespace separated tokens:
   * [Provider field][MD ID]. The first line is skipped as a header,
   * lines starting with '#' are ignored.
   * Bad lines generate entries in log but don't prevent from loading.
   *
   * @param  fileResourceName  name of the file, which contains additional fields data.
   *                           can be null
   * @param  doClean  whether existing fields mapping should be cleared.
   */
  protected void loadAdditionalFields(String fileResourceName, boolean doClean) {
    // Only the maps of the current field kind are cleared; clearFieldMappings depends on
    // isProviderFieldNumeric, which throws unless overridden.
    if (doClean) {
      GlobalSystem.getLogFacility().debug().write(
          getName(), "Clearing existing fields mapping");
      clearFieldMappings();
    }
    if (fileResourceName != null) {
      GlobalSystem.getLogFacility().debug().write(1,
          new Object[] {"Loading additional fields from resource ", fileResourceName});
      try {
        BufferedReader reader =
            new BufferedReader(new InputStreamReader(new ByteArrayInputStream(
                ResourceLoader.load(fileResourceName))));
        String buffer;
        int line = 1;//skip header
        // The first line is a header and is always skipped, even when it holds data.
        reader.readLine();//skip header
        while ((buffer = reader.readLine()) != null) {
          // Empty lines and lines starting with '#' are skipped and not counted in the reported
          // line number.
          if (! buffer.isEmpty() && buffer.charAt(0) != '#') {
            line++;
            String tokens[] = UtilityFunctions.getTokens(buffer, " \t", true);
            // A line with fewer than two tokens or non-numeric ids is logged as bad and skipped,
            // and loading goes on with the next line.
            try {
              int mdFieldId = Integer.valueOf(tokens[1]).intValue();
              if (isProviderFieldNumeric()) {
                int providerFieldId = Integer.valueOf(tokens[0]).intValue();

                // Both directions are written, so a later line with the same provider or MD id
                // replaces the earlier mapping in that direction only.
                mdToProviderFieldTags.put(mdFieldId, providerFieldId);
                providerToMdFieldTags.put(providerFieldId, mdFieldId);

                GlobalSystem.getLogFacility().debug().write(getName(), "Mapping field "
                    + mdFieldId + "->" + providerFieldId);
              } else {
                additionalFieldsMdToProvider.put(mdFieldId, tokens[0]);

                GlobalSystem.getLogFacility().debug().write(getName(), "Mapping field "
                    + mdFieldId + "->" + tokens[0]);
              }
            } catch (Throwable t) {
              GlobalSystem.getLogFacility().error().write(1,
                  new Object[] {"Bad line "+line+": ", buffer});
            }
          }
        }

      } catch (ResourceLoaderException ex) {
        GlobalSystem.getLogFacility().error().write(1,
            new Object[] {"Error loading resource ", fileResourceName, " Exception is ", ex});
      } catch (IOException ex) {
        GlobalSystem.getLogFacility().error().write(1,
            new Object[] {"Error loading resource ", fileResourceName, " Exception is ", ex});
      }
    }
  }

  private void clearFieldMappings() {
    if (isProviderFieldNumeric()) {
      mdToProviderFieldTags.clear();
      providerToMdFieldTags.clear();
    } else {
      additionalFieldsMdToProvider.clear();
    }
  }

  public void fireMDEvent(Object event) {
    // Events are dropped when the provider runs without an event queue.
    if (eventQueue != null) {
      eventQueue.postEvent(event);
    }
  }

  public void dispatchEvent(Object event) {
  }

  public int getMDFieldTag(int fixFieldTag) {
    int id = providerToMdFieldTags.get(fixFieldTag);
    // Integer.MIN_VALUE is the "not mapped" value of the int maps, so the loaded mapping is tried
    // first and the linked mapping second; if neither has the tag the caller gets
    // Integer.MIN_VALUE back.
    if (id == Integer.MIN_VALUE) {
      id = linkedProviderToMdFieldTags.get(fixFieldTag);
      if (id == Integer.MIN_VALUE) {
        id = Integer.MIN_VALUE;
      }
    }
    return id;
  }

  /**
   * May be overriden
   * @param fieldName
   */
  public int getMDFieldTag(String fieldName) {
    int id = additionalFieldsMdToProvider.getKey(fieldName);
    // Integer.MIN_VALUE means the name is unknown in the loaded mapping; the names linked through
    // linkFields(String, int) are searched next, and Integer.MIN_VALUE is returned when both miss.
    if (id == Integer.MIN_VALUE) {
      id = mdToProviderDualMap.getKey(fieldName);
      if (id == Integer.MIN_VALUE) {
        id = Integer.MIN_VALUE;
      }
    }
    return id;
  }
  
  
  public ObjectToIntHashMap<String> getProviderFieldsToMDFieldsMapping() {
    ObjectToIntHashMap<String> result = new ObjectToIntHashMap<String>();

    IIntIterator iter = additionalFieldsMdToProvider.getKeyIterator();
    while (iter.hasNext()) {
      int mdFieldNumber = iter.next();
      // An MD field number already present, with either sign, is not added again, so the loaded
      // mapping wins over the linked one for the same field id.
      if (!(result.containsValue(mdFieldNumber) ||
          result.containsValue(-mdFieldNumber))) {
        result.put(additionalFieldsMdToProvider.getValue(mdFieldNumber),
            mdFieldNumber);
      }
    }

    // Linked names are added only for MD ids not already taken from the additional fields mapping.
    iter = mdToProviderDualMap.getKeyIterator();
    while (iter.hasNext()) {
      int mdFieldNumber = iter.next();
      if (!(result.containsValue(mdFieldNumber) ||
          result.containsValue(-mdFieldNumber))) {
        result.put(mdToProviderDualMap.getValue(mdFieldNumber),
            mdFieldNumber);
      }
    }
    return result;
  }

  protected int getProviderFieldTag(int mdFieldTag) {
    int id = mdToProviderFieldTags.get(mdFieldTag);
    // Mappings loaded from the additional fields file win over fields linked in code;
    // Integer.MIN_VALUE comes back when neither map knows the MD tag.
    if (id == Integer.MIN_VALUE) {
      id = linkedMdToProviderFieldTags.get(mdFieldTag);
      if (id == Integer.MIN_VALUE) {
        id = Integer.MIN_VALUE;
      }
    }
    return id;
  }

  /**
   * May be overriden
   * @param mdIntFieldName
   */
  protected String getProviderFieldName(int mdIntFieldName) {
    // Names loaded from the additional fields file take precedence over names linked in code; null
    // is returned when neither map has the MD id.
    String fielName = additionalFieldsMdToProvider.getValue(mdIntFieldName);
    if (fielName == null) {
      fielName = mdToProviderDualMap.getValue(mdIntFieldName);
    }
    return fielName;
  }

  protected IntToObjectDualHashMap<String> getAdditionalFieldsMDToProviderDualMap() {
    return additionalFieldsMdToProvider;
  }


  protected IntToObjectDualHashMap<String> getMdToProviderDualMap() {
    return mdToProviderDualMap;
  }

  /**
   * May be overriden
   */
  public String getAppExchangeIdByProvider(String providerExchangeId) {
    return (String) getAppExchange(providerExchangeId);
  }

  protected Object getAppExchange(Object exchangeProviderId) {
    // Without a loaded exchange configuration ids pass through unchanged.
    return exchangeTranslator_ != null ?
        exchangeTranslator_.getAppExchangeIdByProvider((String) exchangeProviderId) :
        exchangeProviderId;
  }

  /**
   * Returns list of sources for the primary exchange from RequestConfig
   * section of the request configuration.
   *
   * @param primaryExchangeAppId primary exchange id
   */
  public String[] getSourceList(String primaryExchangeAppId) {
    // Returns null for a primary exchange missing from the request configuration, and an empty
    // array when it was listed without sources.
    return sourceListsByPrimaryExchange.get(primaryExchangeAppId);
  }

  /**
   * May be overriden
   */
  public String getProviderExchangeIdByApp(String appExchangeId) {
    return (String) getProviderExchange(appExchangeId);
  }

  protected Object getProviderExchange(Object exchangeId) {
    return exchangeTranslator_ != null ?
        exchangeTranslator_.getProviderExchangeIdByApp((String) exchangeId) :
        exchangeId;
  }

  protected void loadExchangeConfig(String exchangeConfigPropertiesResource) {
    MDExchangeTranslator translator = new MDExchangeTranslator() {
      protected String createAppExchange(XMLData exchangeCfg) {
        return (String)MDProvider.this.createAppExchange(exchangeCfg);
      }

      protected String createProviderExchange(XMLData exchangeCfg) {
        return (String)MDProvider.this.createProviderExchange(exchangeCfg);
      }

      protected void checkExchangeListConsistency(Collection appExchanges) {
        MDProvider.this.checkExchangeListConsistency(appExchanges);
      }
    };
    // The translator is assigned only after initialize returns, so a failing load leaves the
    // earlier translator in place.
    translator.initialize(exchangeConfigPropertiesResource);

    exchangeTranslator_ = translator;
  }

  /**
   * Fills sourceListsByPrimaryExchange mapping
   * from primary exchange id to list of source exchanges
   * using the given resource. The mapping is cleared first.
   * It is used in getSourceList().
   *
   * @param requestConfigPropertiesResource resource to read from
   */
  protected void loadRequestConfig(String requestConfigPropertiesResource) {
    // The mapping is cleared even when the resource is null or fails to load, leaving
    // getSourceList with no entries.
    sourceListsByPrimaryExchange.clear();
    if (requestConfigPropertiesResource != null) {
      GlobalSystem.getLogFacility().debug().write(1,
          new Object[] {"Loading request configuration from resource ", requestConfigPropertiesResource});
      try {
        XMLData xmlData = XMLData.valueOfUrlWithException(requestConfigPropertiesResource).
                getDocumentPart(CFG_REQUEST_CONFIG);
        if (xmlData == null) {
          GlobalSystem.getLogFacility().error().write(
                new Object[] {"Not found required section ", CFG_REQUEST_CONFIG,
                    " in request configuration resource ", requestConfigPropertiesResource});
        } else {
          XMLData[] xmlArray = xmlData.getChildrenByTagName(CFG_SUBSCRIPTION);
          if (xmlArray != null) {
            String[] primaryExchanges;
            String[] sources;
            for (int i = 0; i < xmlArray.length; i++) {
              primaryExchanges = xmlArray[i].getAttributeArrayValue(
                  CFG_PRIMARY_EXCHANGE_LIST, LIST_SEPARATOR, true, null);
              sources = xmlArray[i].getAttributeArrayValue(
                  CFG_SOURCE_LIST, LIST_SEPARATOR, true, null);
              // Every listed primary exchange shares the same sources array; a later Subscription
              // node with the same exchange replaces it.
              if (primaryExchanges != null) {
                for (String primaryExchange : primaryExchanges) {
                  if (sources != null) {
                    sourceListsByPrimaryExchange.put(primaryExchange, sources);
                  } else {
                    sourceListsByPrimaryExchange.put(primaryExchange, EMPTY_STRING_ARRAY);
                  }
                }
              }
            }
          }
        }

      } catch (ResourceLoaderException ex) {
        GlobalSystem.getLogFacility().error().write(1,
            new Object[] {"Error loading resource ", requestConfigPropertiesResource, " Exception is ", ex});
      } catch (XMLBadDataException ex) {
        GlobalSystem.getLogFacility().error().write(1,
            new Object[] {"Error loading resource ", requestConfigPropertiesResource, " Exception is ", ex});
      }
    }
  }

  protected void linkFields(int providerFieldId, int mdFieldId) {
    // Numeric links are kept in their own maps, which the lookups only use when the loaded mapping
    // has no entry.
    linkedProviderToMdFieldTags.put(providerFieldId, mdFieldId);
    linkedMdToProviderFieldTags.put(mdFieldId, providerFieldId);
  }

  protected void linkFields(String providerFieldId, int mdFieldId) {
    mdToProviderDualMap.put(mdFieldId, providerFieldId);
  }

  /**
   * Creates L2 record name by the given symbol and exchange id.
   */
  protected final String createL2RecordName(String recSymbol, String exchangeId) {
    return RDRecordFacilityProxyBase.createL2RecordName(recSymbol, exchangeId);
  }

  protected boolean ignoreLatePrints() {
    return ignoreLatePrints_;
  }

  protected boolean ignoreFieldInLatePrint(int fieldId) {
    // Relies on the array having been sorted in the static initializer; a non-negative index means
    // the field id is listed, for example 1016 is found and 1011 is not.
    return Arrays.binarySearch(FIELDS_IGNORED_IN_LATE_PRINT, fieldId) >= 0;
  }

  protected final void subscribeQuiet(IMDInstrument instrument) {
    try {
      subscribeImpl(instrument);
    } catch (Exception ex) {
      GlobalSystem.getLogFacility().debug().write(getName(),
          "Could not subscribe to '" + instrument + "'");
      logError(6, ex);
    }
  }

  protected final void unsubscribeQuiet(IMDInstrument instrument) {
    try {
      unsubscribeImpl(instrument);
    } catch (Exception ex) {
      logError(7, ex);
    }
  }

  @Override
  protected void onDataFeedDisconnected(String description, Serializable details) {
    super.onDataFeedDisconnected(description, details);
    clearProviderRecordsOnDisconnect();
  }

  /**
   * May be overriden
   */
  protected void clearProviderRecordsOnDisconnect() {
    clearProviderRecords();
  }

  /**
   * May be overriden
   */
  protected void checkExchangeListConsistency(Collection appExchanges) {
  }

  /**
   * May be overriden
   */
  protected boolean isProviderFieldNumeric() {
    // Providers that load additional fields or look up field tags must override this, because the
    // base version throws.
    throw new UnsupportedOperationException("Method " +
        getClass().getName() + "#isProviderFieldNumeric() is not implemented.");
  }

  protected void subscribeImpl(IMDInstrument instrument) throws Exception {
    instrument.startListening();
  }

  protected void unsubscribeImpl(IMDInstrument instrument) throws Exception {
    instrument.stopListening();
  }

  protected IRDNameConverter createDefaultNameConverter() {
    return new MDDefaultNameConverter();
  }

  protected Object createAppExchange(XMLData exchangeCfg) {
    return exchangeCfg.getAttributeStringValue(CFG_APP_ID);
  }

  protected Object createProviderExchange(XMLData exchangeCfg) {
    return exchangeCfg.getAttributeStringValue(CFG_PROVIDER_ID);
  }

  protected Map<String, IMDInstrument> getInstrumentMap() {
    return instrumentMap_;
  }

  protected IRDNameConverter getNameConverter() {
    // The default converter is created lazily, falling back to a passthrough converter when the
    // subclass returns null.
    if (nameConverter_ == null) {
      GlobalSystem.getLogFacility().debug().write(new Object[] {
          getName(), ": creating default name converter..."});
      nameConverter_ = createDefaultNameConverter();
      if (nameConverter_ == null) {
        GlobalSystem.getLogFacility().warning().write(new Object[] {
            getName(), ": failed to create default name converter. " +
            "Assigning default passthrough name converter."});
        nameConverter_ = new RDPassthroughNameConverter();
      } else {
        GlobalSystem.getLogFacility().debug().write(new Object[] {
            getName(), ": created default name converter ", nameConverter_,
            " of class ", nameConverter_.getClass(), "."});
      }
    }
    return nameConverter_;
  }

  // should be implemented by successors
  protected abstract IMDInstrument createInstrument(IRDRecord record);
  protected abstract void uninitializeImpl();

  protected static class DefaultQuoteMontageSubscriptionsNotifier extends SubscriptionsNotifier<IRDRecord> {
    private final MDProvider provider;

    public DefaultQuoteMontageSubscriptionsNotifier(MDProvider provider) {
      this.provider = provider;
    }

    @Override
    public void subscribeImpl(IRDRecord record) {
      provider.subscribeForQuoteMontage(record);
    }

    @Override
    public boolean isProviderConnected() {
      return isRDProviderConnected(provider);
    }

    @Override
    public void unsubscribeName(String itemName) {
      // Only the first record found with this name is taken out of the notifier list.
      RDRecordFinder finder = new RDRecordFinder(itemName);
      processList(finder);
      if (finder.foundItem_ != null) {
        onUnsubscribe(finder.foundItem_);
      }
    }
  }

  protected static class DummyQuoteMontageSubscriptionsNotifier extends DefaultQuoteMontageSubscriptionsNotifier {
    public DummyQuoteMontageSubscriptionsNotifier(MDProvider provider) {
      super(provider);
    }

    /**
     * Does nothing on connect, so no queued montage subscriptions are sent when the provider
     * connects.
     */
    @Override
    public void onProviderConnected() {
    }
  }

  /**
   * Name converter factory delegating converter creation to the provider.
   */
  class NameConverterFactory extends RDAbstractNameConverterFactory {
    @Override
    protected IRDNameConverter createDefaultNameConverter() {
      // The factory hands converter creation back to the provider, so subclass overrides of
      // createDefaultNameConverter and createNameConverter take effect.
      return MDProvider.this.createDefaultNameConverter();
    }
    @Override
    protected IRDNameConverter createNameConverter(
      String nameConverterImpl, String nameConverterParam) {
      return MDProvider.this.createNameConverter(nameConverterImpl, nameConverterParam);
    }
    @Override
    protected IRDNameConverter createNameConverterImpl(
        String nameConverterImpl, String nameConverterParam) {
      return super.createNameConverterImpl(nameConverterImpl, nameConverterParam);
    }

    @Override
    protected Object getLogSource() {
      return MDProvider.this.getName();
    }
  }
}
