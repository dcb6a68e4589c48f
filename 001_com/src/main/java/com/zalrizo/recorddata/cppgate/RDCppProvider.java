/*
 * Connects the record-data framework to a provider that lives in a native library, reaching it
 * through JNI and a native provider handle. The constructor loads the library, picks a name
 * converter and creates the native provider. Subscribe, unsubscribe, resubscribe and command
 * requests are queued into baskets, and a single background thread drains them into array calls on
 * the native side. Each subscribed name maps to an RDCppRecordContainer whose native handle goes
 * with every call. Incoming field updates are staged in one shared UpdateBuffers instance and read
 * back by onRecordUpdate.
 */
package com.zalrizo.recorddata.cppgate;

import com.zalrizo.marketdata.MDProvider;
import com.zalrizo.recorddata.IRDNameConverter;
import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.recorddata.IRDRecordFacilityForProvider;
import com.zalrizo.recorddata.RDException;
import com.zalrizo.recorddata.RDProvider;
import com.zalrizo.recorddata.RDProviderCommandError;
import com.zalrizo.recorddata.RDRecordContainer;
import com.zalrizo.recorddata.RDRecordFacilityProxyBase;
import com.zalrizo.recorddata.nameconverters.RDPassthroughNameConverter;
import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IUninitializer;
import com.zalrizo.util.SystemUtilities;
import com.zalrizo.util.UtilityFunctions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * This class is used when provider implementation is in native shared library.
 */
public class RDCppProvider extends RDProvider {
  /**
   * Handle of the native provider; zero means creation failed or uninitialize has already
   * destroyed it, and every native call is passed this value.
   */
  protected long cppProvider_;
  /**
   * Keyed by the record's own name, not the converted name, and every read or write is done under
   * this map's monitor.
   */
  private final Map<String, RDCppRecordContainer> recordContainers;  //Contains all subscribed RDCppRecordContainers
  /**
   * Null until hasCustomStatus first asks the native side; after that the cached answer is reused.
   */
  private Boolean customStatus = null;
  /**
   * Converts record names into the names given to each native record container.
   */
  protected IRDNameConverter nameConverter_;
  /**
   * Starts true, so by default onRecordUpdate walks the update but writes no field into the
   * record.
   */
  private boolean checkContext = true;

  /**
   * Holds the arrays from the latest takeUpdatesFromCpp call until onRecordUpdate reads them.
   */
  private static class UpdateBuffers {
    protected int[] indexes_;
    protected char[] charValues_;
    protected int[] intValues_;
    protected long[] longValues_;
    protected double[] doubleValues_;
    protected String[] stringValues_;
  }

  /**
   * Loads a named native library through SystemUtilities and remembers whether that succeeded.
   */
  private static class NativeLibraryLoader {
    private boolean loaded = false;

    /**
     * Returns a new loader on each call, so the loaded flag is per instance and does not carry
     * over from earlier calls.
     */
    public synchronized static NativeLibraryLoader getInstance() {
      return new NativeLibraryLoader();
    }

    /**
     * Calls preloadLibrary only while this instance has not yet loaded successfully, and returns
     * the remembered result.
     */
    public synchronized boolean load(String libraryName) {
      if (!loaded) {
        loaded = SystemUtilities.preloadLibrary(libraryName, false);
      }
      return loaded;
    }
  }

  /**
   * One instance per provider, overwritten by each takeUpdatesFromCpp call.
   */
  private UpdateBuffers updateBuffers = new UpdateBuffers();

  /**
   * Registered with GlobalSystem so the provider's native side is destroyed when the system shuts
   * down.
   */
  private static class Uninitializer implements IUninitializer {
    private RDCppProvider provider;

    public Uninitializer(RDCppProvider provider) {
      this.provider = provider;
    }

    public final void uninitialize() {
      provider.uninitialize();
      // Drops the reference once uninitialize has run.
      provider = null;
    }
  }

  public RDCppProvider(final String nativeLibrary, final String providerConfig, final String providerLibrary,
                       final String nameConverterClassName) {
    System.out.println("before loading native library...");

    String nativeLibraryName = nativeLibrary;
    // An empty name selects the default library name, with a different one on Windows;
    // nativeLibrary must not be null, or length() throws.
    if (nativeLibraryName.length() == 0) {
      nativeLibraryName = "recorddata";
      if ((System.getProperty("os.name")).toLowerCase().startsWith("windows")) {
        nativeLibraryName = "recorddata_vs70";
      }
    }

    // The result is only logged; construction carries on when loading fails.
    final boolean libraryLoaded = NativeLibraryLoader.getInstance().load(nativeLibraryName);
    System.out
        .println(getName() + ": Native library '" + nativeLibraryName + "' " + (libraryLoaded ? "was loaded successfully" : "loading error"));

    //Registers uninitialization of this provider
    GlobalSystem.registerUninitializer(new Uninitializer(this));

    if (nameConverterClassName != null) {
      nameConverter_ = (IRDNameConverter)UtilityFunctions.instantiateObject(nameConverterClassName);
    }

    // Covers both a null class name and an instantiation that yields null, so nameConverter_ is
    // set before any container is created.
    if (nameConverter_ == null) {
      nameConverter_ = new RDPassthroughNameConverter();
    }
    
    // The library argument comes first here, even though the constructor receives the config
    // before the library.
    cppProvider_ = createCppProvider(providerLibrary, providerConfig);
    recordContainers = new HashMap<String, RDCppRecordContainer>();

    // A zero handle is logged but not thrown; setPropertiesResource later reports it as a
    // BadConfigFileException.
    if (cppProvider_ == 0) {
      GlobalSystem.getLogFacility().error().write("Provider from '" + providerLibrary + "' library was not created");
    }
  }

  public void setRecordFacility(IRDRecordFacilityForProvider recordFacility) {
    super.setRecordFacility(recordFacility);
    // Runs after the base class stores the facility, then passes the facility and this provider to
    // the native side.
    setRecordFacilityNative(cppProvider_, recordFacility, this);
  }

  public void setPropertiesResource(final String propertiesResourceName) throws BadConfigFileException {
    if (cppProvider_ == 0) {
      throw new BadConfigFileException("can't create c++ provider");
    }

    // A false result from the native side is reported with the resource name as the message.
    if (!setPropertiesResourceNative(cppProvider_, propertiesResourceName)) {
      throw new BadConfigFileException(propertiesResourceName);
    }
  }

  // when enabled, onRecordUpdate does not apply field values to the record
  protected void setCheckContext(final boolean checkContext_) {
    checkContext = checkContext_;
  }

  /**
   * Reached from both the registered Uninitializer and finalize; setting the handle back to zero
   * makes a second call skip destroyCppProvider.
   */
  public void uninitialize() {
    System.out.println("+ RDCppProvider::uninitialize()");
    scheduleAliveWatchers();
    if (cppProvider_ != 0) {
      destroyCppProvider(cppProvider_);
      cppProvider_ = 0;
    }
    System.out.println("- RDCppProvider::uninitialize()");
  }

  /**
   * Static helpers that write one typed field into a record by field index.
   */
  static public void setCharFieldValue(final int fieldIndex, final char value, final IRDRecord record) {
    record.setCharFieldValue(fieldIndex, value);
  }

  static public void setIntFieldValue(final int fieldIndex, final int value, final IRDRecord record) {
    record.setIntFieldValue(fieldIndex, value);
  }

  static public void setLongFieldValue(final int fieldIndex, final long value, final IRDRecord record) {
    record.setLongFieldValue(fieldIndex, value);
  }

  static public void setDoubleFieldValue(final int fieldIndex, final double value, final IRDRecord record) {
    record.setDoubleFieldValue(fieldIndex, value);
  }

  static public void setStringFieldValue(final int fieldIndex, final String value, final IRDRecord record) {
    record.setStringFieldValue(fieldIndex, value);
  }

  /**
   * Applies the first count pairs, with indexes[k] naming the field that gets values[k]; both
   * arrays need at least count elements.
   */
  static public void setCharFieldsArray(final int count, final int[] indexes, final char[] values, final IRDRecord record) {
    for (int k = 0; k < count; ++k) {
      setCharFieldValue(indexes[k], values[k], record);
    }
  }

  /**
   * Uses the length of indexes as the count, so values must be at least as long as indexes.
   */
  static public void setCharFieldsArray(final int[] indexes, final char[] values, final IRDRecord record) {
    setCharFieldsArray(indexes.length, indexes, values, record);
  }

  static public void setIntFieldsArray(final int count, final int[] indexes, final int[] values, final IRDRecord record) {
    for (int k = 0; k < count; ++k) {
      setIntFieldValue(indexes[k], values[k], record);
    }
  }

  static public void setIntFieldsArray(final int[] indexes, final int[] values, final IRDRecord record) {
    setIntFieldsArray(indexes.length, indexes, values, record);
  }

  static public void setLongFieldsArray(final int count, final int[] indexes, final long[] values, final IRDRecord record) {
    for (int k = 0; k < count; ++k) {
      setLongFieldValue(indexes[k], values[k], record);
    }
  }

  static public void setLongFieldsArray(final int[] indexes, final long[] values, final IRDRecord record) {
    setLongFieldsArray(indexes.length, indexes, values, record);
  }

  static public void setDoubleFieldsArray(final int count, final int[] indexes, final double[] values, final IRDRecord record) {
    for (int k = 0; k < count; ++k) {
      setDoubleFieldValue(indexes[k], values[k], record);
    }
  }

  static public void setDoubleFieldsArray(final int[] indexes, final double[] values, final IRDRecord record) {
    setDoubleFieldsArray(indexes.length, indexes, values, record);
  }

  static public void setStringFieldsArray(final int count, final int[] indexes, final String[] values, final IRDRecord record) {
    for (int k = 0; k < count; ++k) {
      setStringFieldValue(indexes[k], values[k], record);
    }
  }

  static public void setStringFieldsArray(final int[] indexes, final String[] values, final IRDRecord record) {
    setStringFieldsArray(indexes.length, indexes, values, record);
  }

  /**
   * Stores the arrays in the shared buffers and then calls invokeOnRecordUpdate with the record
   * and those buffers.
   */
  protected void takeUpdatesFromCpp(
      final IRDRecord record,
      final int[] indexes_,
      final char[] charValues_,
      final int[] intValues_,
      final long[] longValues_,
      final double[] doubleValues_,
      final String[] stringValues_
  ) {
    updateBuffers.indexes_ = indexes_;
    updateBuffers.charValues_ = charValues_;
    updateBuffers.intValues_ = intValues_;
    updateBuffers.longValues_ = longValues_;
    updateBuffers.doubleValues_ = doubleValues_;
    updateBuffers.stringValues_ = stringValues_;

    invokeOnRecordUpdate(record, updateBuffers);
  }

  /**
   * Reads updateBuffers directly and ignores updateData, so it sees whatever takeUpdatesFromCpp
   * stored last.
   */
  protected void onRecordUpdate(final IRDRecord record, final Object updateData) {
    final int[] indexes_ = updateBuffers.indexes_;
    // indexes_[1] to indexes_[5] give, for char, int, long, double and string in that order, the
    // offset of a section inside indexes_ itself. Each section holds a count and then that many
    // field indexes.
    final int charIndex = indexes_[1];
    final int intIndex = indexes_[2];
    final int longIndex = indexes_[3];
    final int doubleIndex = indexes_[4];
    final int stringIndex = indexes_[5];

    // Example: with indexes_ = {0,6,8,9,10,11,1,12,0,0,0,0}, the char section at offset 6 has
    // count 1 and field 12, so charValues_[0] goes to field 12, and every other section has count
    // 0. Each value array is indexed from zero within its own type.
    for (int k = 0; k < indexes_[charIndex]; ++k) {
      // The loop runs whatever the flag is, but nothing is written while checkContext is true.
      if (!checkContext) {
        record.setCharFieldValue(indexes_[charIndex + 1 + k], updateBuffers.charValues_[k]);
      }
    }
    for (int k = 0; k < indexes_[intIndex]; ++k) {
      if (!checkContext) {
        record.setIntFieldValue(indexes_[intIndex + 1 + k], updateBuffers.intValues_[k]);
      }
    }
    for (int k = 0; k < indexes_[longIndex]; ++k) {
      if (!checkContext) {
        record.setLongFieldValue(indexes_[longIndex + 1 + k], updateBuffers.longValues_[k]);
      }
    }
    for (int k = 0; k < indexes_[doubleIndex]; ++k) {
      if (!checkContext) {
        record.setDoubleFieldValue(indexes_[doubleIndex + 1 + k], updateBuffers.doubleValues_[k]);
      }
    }
    for (int k = 0; k < indexes_[stringIndex]; ++k) {
      if (!checkContext) {
        record.setStringFieldValue(indexes_[stringIndex + 1 + k], updateBuffers.stringValues_[k]);
      }
    }
  }

  /**
   * Holding the record's lock across the native update and finalizeRecordUpdate makes the two
   * steps one unit for other code that locks the same object.
   */
  protected void startRecordUpdate(final IRDRecord record, final long recordContainer, final long cppRecordUpdate) {
    synchronized (getLockObjForRecord(record)) {
      performRecordUpdateNative(recordContainer, cppRecordUpdate);
      finalizeRecordUpdate(record);
    }
  }

  public void reportFailure() {
    getRecordFacility().onProviderFailure(this);
  }

  /**
   * Relies on uninitialize setting the handle to zero, so a provider that was already
   * uninitialized is not destroyed twice.
   */
  protected void finalize() {
    System.out.println("+ RDCppProvider::finalize()");
    uninitialize();
    System.out.println("- RDCppProvider::finalize()");
  }

  /**
   * Moves subscription work and commands off the caller's thread: callers add to the subscription
   * list and wake the worker, which performs the native calls.
   */
  private class SubscribeAdapter {
    /**
     * Used only for wait and notify; the subscription list has its own monitor that guards its
     * contents.
     */
    private final Object lockObject = new Object();
    private final SubscriptionList subscriptionList = new SubscriptionList();
    private SubscriberThread subscriberThread;

    public SubscribeAdapter() {
      subscriberThread = new SubscriberThread();
      subscriberThread.start();
    }

    public Object getLockObject() {
      return lockObject;
    }

    /**
     * Each request takes lockObject before changing the list and notifies while still holding it.
     * That way the worker cannot check for an empty list and then miss the wake-up.
     */
    public void subscribe(IRDRecord record) {
      synchronized (getLockObject()) {
        synchronized (subscriptionList) {
          subscriptionList.subscribe(record);
        }
        getLockObject().notifyAll();
      }
    }

    public void unsubscribe(String name) {
      synchronized (getLockObject()) {
        synchronized (subscriptionList) {
          subscriptionList.unsubscribe(name);
        }
        getLockObject().notifyAll();
      }
    }

    public void resubscribe(final IRDRecord record) {
      synchronized (getLockObject()) {
        synchronized (subscriptionList) {
          subscriptionList.resubscribe(record);
        }
        getLockObject().notifyAll();
      }
    }

    public void postCommand(final String command, final Configurator properties) {
      synchronized (getLockObject()) {
        synchronized (subscriptionList) {
          subscriptionList.addCommand(command, properties);
        }
        getLockObject().notifyAll();
      }
    }

    /**
     * Runs without end: it waits while there are no baskets, takes all pending baskets at once and
     * processes them in order.
     */
    private class SubscriberThread extends Thread {
      public void run() {
        for (;;) {
          synchronized (getLockObject()) {
            boolean isEmpty = true;
            synchronized (subscriptionList) {
              // Checked under lockObject, so a producer cannot add a basket between this check and
              // the wait below.
              isEmpty &= !subscriptionList.hasBaskets();
            }
            if (isEmpty) {
              try {
                // An interrupt is swallowed and the loop checks again. A wake-up with nothing
                // queued just yields an empty list from popAll.
                getLockObject().wait();
              }
              catch (InterruptedException e) {
              }
            }
          }

          List<SubscribeBasket> baskets = null;
          // Swaps out the whole basket list under its own lock, then processes the baskets with no
          // lock held, so native calls do not block new requests.
          synchronized (subscriptionList) {
            baskets = subscriptionList.popAll();
          }
          for (SubscribeBasket basket : baskets) {
            processBasket(basket);
          }
        }
      }

      /**
       * Within one basket the order is subscribes, then unsubscribes, then resubscribes, then
       * queued commands.
       */
      private void processBasket(SubscribeBasket basket) {
        ArrayList<IRDRecord> toResubscribe = new ArrayList<IRDRecord>(basket.recordsToResubscribe_);

        ArrayList<IRDRecord> toSubscribe = new ArrayList<IRDRecord>();
        ArrayList<String> toUnsubscribe = new ArrayList<String>();

        // A null value marks a name whose last request in this basket was an unsubscribe.
        for (Map.Entry<String, IRDRecord> stringIRDRecordEntry : basket.symbolsToState_.entrySet()) {
          if (stringIRDRecordEntry.getValue() != null) {
            toSubscribe.add(stringIRDRecordEntry.getValue());
          } else {
            toUnsubscribe.add(stringIRDRecordEntry.getKey());
          }
        }

        if (toSubscribe.size() > 0) {
          RDCppProvider.this.subscribe(toSubscribe.toArray(new IRDRecord[toSubscribe.size()]));
        }
        if (toUnsubscribe.size() > 0) {
          RDCppProvider.this.unsubscribe(toUnsubscribe.toArray(new String[toUnsubscribe.size()]));
        }
        if (toResubscribe.size() > 0) {
          resubscribeRecords(toResubscribe.toArray(new IRDRecord[toResubscribe.size()]));
        }
        for(CommandInfoHolder command : basket.commands_) {
          executeQueuedCommand(command.command_, command.commandProperties_);
        }
      }
    }
  }

  /**
   * Pairs a queued command name with its properties until the worker runs it.
   */
  private final static class CommandInfoHolder {
    public String command_;
    public Configurator commandProperties_;

    public CommandInfoHolder(String command_, Configurator commandProperties) {
      this.command_ = command_;
      this.commandProperties_ = commandProperties;
    }
  }

  /**
   * Gathers requests between commands. symbolsToState_ keeps only the last subscribe or
   * unsubscribe per name: subscribe A then unsubscribe A leaves A mapped to null, so only the
   * unsubscribe is sent. recordsToResubscribe_ drops duplicates by the records' equals and
   * hashCode.
   */
  private final static class SubscribeBasket {
    public HashSet<IRDRecord> recordsToResubscribe_ = new HashSet<IRDRecord>();
    public HashMap<String, IRDRecord> symbolsToState_ = new HashMap<String, IRDRecord>();
    public ArrayList<CommandInfoHolder> commands_ = new ArrayList<CommandInfoHolder>();

    public void subscribe(IRDRecord record) {
      symbolsToState_.put(record.getName(), record);
    }

    public void unsubscribe(String name) {
      symbolsToState_.put(name, null);
    }

    public void resubscribe(IRDRecord record) {
      recordsToResubscribe_.add(record);
    }

    public void addCommand(String command, Configurator commandProperties) {
      commands_.add(new CommandInfoHolder(command, commandProperties));
    }

    public boolean hasCommand() {
      return commands_.size() > 0;
    }
  }

  /**
   * Keeps baskets in FIFO order, with commands acting as barriers between groups of subscription
   * requests.
   */
  private final static class SubscriptionList {
    private LinkedList<SubscribeBasket> baskets = new LinkedList<SubscribeBasket>();

    /**
     * Reuses the last basket unless it already holds a command, so requests made after a command
     * run after it. Example: subscribe A, command C, subscribe B gives baskets {A, C} and {B},
     * executed as A, then C, then B.
     */
    private SubscribeBasket getOpenBasket() {
      SubscribeBasket basket = null;
      if (!baskets.isEmpty() && !baskets.getLast().hasCommand()) {
        basket = baskets.getLast();
      } else {
        basket = new SubscribeBasket();
        baskets.add(basket);
      }
      return basket;
    }

    /**
     * Commands join the last basket even if it already holds commands, so several commands in a
     * row share one basket and keep their order.
     */
    private SubscribeBasket getLastBasket() {
      SubscribeBasket basket = null;
      if (baskets.isEmpty()) {
        basket = new SubscribeBasket();
        baskets.add(basket);
      } else {
        basket = baskets.getLast();
      }
      return basket;
    }

    public void subscribe(IRDRecord record) {
      getOpenBasket().subscribe(record);
    }

    public void unsubscribe(String name) {
      getOpenBasket().unsubscribe(name);
    }

    public void resubscribe(IRDRecord record) {
      getOpenBasket().resubscribe(record);
    }

    public void addCommand(String command, Configurator properties) {
      getLastBasket().addCommand(command, properties);
    }

    public boolean hasBaskets() {
      return !baskets.isEmpty();
    }

    public SubscribeBasket pop() {
      return baskets.pop();
    }

    /**
     * Hands over the current list and starts a new one, which the caller must do under the list's
     * monitor.
     */
    public List<SubscribeBasket> popAll() {
      List<SubscribeBasket> result = baskets;
      baskets = new LinkedList<SubscribeBasket>();
      return result;
    }
  }

  /**
   * Field initializers run before the constructor body, so this worker thread starts before
   * cppProvider_ and recordContainers are set. It stays idle until the first request.
   */
  private SubscribeAdapter subscribeAdapter = new SubscribeAdapter();

  /**
   * Only a CanSubscribe status puts the record in the queue; any other status is logged as a
   * warning with the notifier's reason.
   */
  public void subscribe(IRDRecord record) {
    RDProvider.SubscriptionsNotifier.ItemSubscriptionStatus itemStatus = getSubscriptionNotifier().canSubscribe(record);

    if (itemStatus == RDProvider.SubscriptionsNotifier.ItemSubscriptionStatus.CanSubscribe) {
      subscribeAdapter.subscribe(record);
    } else {
      GlobalSystem.getLogFacility().warning().write(
          getName(),
          "Could not subscribe to " +
              record.getName() +
              ": " +
              getSubscriptionNotifier().getReason() +
              (itemStatus == RDProvider.SubscriptionsNotifier.ItemSubscriptionStatus.SubscribeLater ? ". Will retry automatically later." : ".")
      );
    }
  }

  /**
   * Called from the worker thread with a basket's subscriptions; containers are created as needed
   * and then sent in one native call.
   */
  protected void subscribe(IRDRecord[] records) {
    if (records.length > 0) {
      processRecordsArray(records,
                          new INativeArrayProcessor() {
                            public void callArrayNativeMethod(long providerHandle, String[] names, long[] handles) {
                              subscribeArrayNative(RDCppProvider.this.cppProvider_, names, handles);
                            }
                          },
                          "subscribe to");
    }
  }

  /**
   * Informs the subscription notifier at once, while the native unsubscribe goes through the
   * queue.
   */
  protected void unsubscribe(String name) {
    getSubscriptionNotifier().unsubscribeName(name);
    subscribeAdapter.unsubscribe(name);
  }

  /**
   * Sends only names that have a container. handles is filled packed, at the next free slot, and
   * then trimmed. Example: for names A, B, C where B has no container, handles becomes {hA, hC, 0}
   * and is copied to length two.
   */
  protected void unsubscribe(String[] names) {
    if (names.length > 0) {
      ArrayList<String> toUnsubscribe = new ArrayList<String>(names.length);
      long[] handles = new long[names.length];

      for (int i = 0; i < names.length; i++) {
        RDCppRecordContainer container = getRDCppRecordContainer(names[i]);
        if (container == null) {
          GlobalSystem.getLogFacility().debug().write(0, "RDCppRecordContainer for " + names[i] + " not found");
        } else {
          handles[toUnsubscribe.size()] = container.getCppRecordContainer();
          toUnsubscribe.add(names[i]);
        }
      }

      try {
        unsubscribeArrayNative(cppProvider_, toUnsubscribe.toArray(new String[toUnsubscribe.size()]), Arrays.copyOf(handles, toUnsubscribe.size()));

        //remove all c++ containers for unsubscribed symbols
        synchronized (recordContainers) {
          // Also removes containers whose level-one name from getL1RecordName is being
          // unsubscribed, so entries derived from that ticker go with it.
          for (Iterator<String> iterator = recordContainers.keySet().iterator(); iterator.hasNext(); ) {
            String record = iterator.next();
            String tickerName = RDRecordFacilityProxyBase.getL1RecordName(record);

            if (toUnsubscribe.contains(tickerName)) {
              iterator.remove();
            }
          }

          for(String name : toUnsubscribe) {
            recordContainers.remove(name);
          }
        }
      }
      catch (Exception e) {
        // If the native call throws, the map entries stay in place and only an error is logged.
        logException(e, "Could not unsubscribe from " + UtilityFunctions.arrayToString(toUnsubscribe.toArray(new String[toUnsubscribe.size()]), ", "));
      }
    }
  }

  /**
   * Queued like subscribe, so it is ordered with the other requests.
   */
  protected void resubscribe(IRDRecord record) {
    subscribeAdapter.resubscribe(record);
  }

  private void resubscribeRecords(IRDRecord[] records) {
    if (records.length > 0) {
      processRecordsArray(records,
                          new INativeArrayProcessor() {
                            public void callArrayNativeMethod(long providerHandle, String[] names, long[] handles) {
                              resubscribeArrayNative(RDCppProvider.this.cppProvider_, names, handles);
                            }
                          },
                          "resubscribe to");
    }
  }

  /**
   * The command is queued for the worker thread before the base class's handling runs on the
   * caller's thread.
   */
  protected void executeCommandImpl(final String command, final Configurator commandProperties) throws Exception {
    postCommandToQueue(command, commandProperties);
    super.executeCommandImpl(command, commandProperties);
  }

  final protected void postCommandToQueue(final String commandName, final Configurator commandProperties) {
    subscribeAdapter.postCommand(commandName, commandProperties);
  }

  /**
   * Runs on the worker thread and sends the properties to the native side as an XML string.
   */
  protected void executeCommandInQueue(final String commandName, final Configurator commandProperties) throws Exception {
    performCommandNative(cppProvider_, commandName, commandProperties.toXMLData().toString());
  }

  /**
   * A failure is logged and reported as a data-feed error carrying the command's commandId
   * property, or null if it has none; the worker thread keeps running.
   */
  private void executeQueuedCommand(final String commandName, final Configurator commandProperties) {
    try {
      executeCommandInQueue(commandName, commandProperties);
    }
    catch (Exception e) {
      logError(5, e);
      fireDataFeedError("'" + commandName + "' command execution failed",
                        new RDProviderCommandError(getName(),
                                                   commandProperties.getPropertyStringValue("commandId", null),
                                                   e.getMessage()));
    }
  }

  /**
   * A log that is null or non-empty goes through getRecordForPublishing, while an empty log gets
   * the record and starts listening. The result is the native container handle, or zero when no
   * record was obtained.
   */
  protected long getRecordForPublishing(String recordName, String log) {
    IRDRecord record = null;

    if (log == null || !log.isEmpty()) {
      record = getRecordFacility().getRecordForPublishing(recordName, log);
    } else {
      try {
        RDRecordContainer recordContainer = getRecordFacility().getRecordAndStartListening(recordName);
        if (recordContainer != null) {
          record = recordContainer.getRecord();
        }
      } catch (RDException e) {
        GlobalSystem.getLogFacility().error().write(getName(), "Could not start listening for '" + recordName + "': " + e);
      }
    }
    RDCppRecordContainer recordContainer = getOrCreateRDCppRecordContainer(record);
    setInitialData(record);
    return (recordContainer == null) ? 0 : recordContainer.getCppRecordContainer();
  }

  /**
   * Logs at debug level and returns false for null, so callers can return null without throwing.
   */
  private boolean checkNotNull(final Object object, final String whatCauses, final String null_object) {
    if (object == null) {
      GlobalSystem.getLogFacility().debug().write(0, "Attempt to " + whatCauses + " with null " + null_object);
      return false;
    }
    return true;
  }

  /**
   * Looks up by the record's own name, not the converted one.
   */
  protected RDCppRecordContainer getRDCppRecordContainer(String name) {
    if (!checkNotNull(name, "get C++ record container", "name")) {
      return null;
    } else {
      RDCppRecordContainer recordContainer = null;
      synchronized (recordContainers) {
        recordContainer = recordContainers.get(name);
      }
      return recordContainer;
    }
  }

  private RDCppRecordContainer getRDCppRecordContainer2(IRDRecord record) {
    if (!checkNotNull(record, "get C++ record container", "record")) {
      return null;
    } else {
      return getRDCppRecordContainer(record.getName());
    }
  }

  /**
   * Return RDCppRecordContainer object for the record, creating it if needed
   */
  private RDCppRecordContainer getOrCreateRDCppRecordContainer(final IRDRecord record) {
    // The lookup and the insert happen under one hold of the map's monitor, so two threads cannot
    // create two containers for the same name. The nested lock in getRDCppRecordContainer is the
    // same monitor, taken again.
    RDCppRecordContainer recordContainer = null;
    if (record != null) {
      synchronized (recordContainers) {
        recordContainer = getRDCppRecordContainer2(record);
        if (recordContainer == null) {
          // The native container gets the converted name, while the map is keyed by the original
          // name.
          recordContainer = new RDCppRecordContainer(cppProvider_, record, nameConverter_.convert(record.getName()));
          recordContainers.put(record.getName(), recordContainer);
        }
      }
    }
    return recordContainer;
  }

  private void logException(final Exception e, final String message) {
    GlobalSystem.getLogFacility().error().write(getName(), 0, message);
    GlobalSystem.getLogFacility().error().write(getName(), 2, e);
  }

  private void scheduleAliveWatchers() {
  }

  /**
   * Takes a snapshot of the containers under the lock, then resubscribes on the caller's thread
   * rather than through the queue. Names ending in ']' are left out.
   */
  protected void resubscribeAll() {
    resubscribeAliveWatchersSymbols();

    RDCppRecordContainer[] recordsContainers = null;
    synchronized (recordContainers) {
      recordsContainers = recordContainers.values().toArray(new RDCppRecordContainer[recordContainers.size()]);
    }

    ArrayList<IRDRecord> toResubscribe = new ArrayList<IRDRecord>();
    if (recordsContainers != null) {
      for (RDCppRecordContainer recordsContainer : recordsContainers) {
        if (!recordsContainer.getRecord().getName().endsWith("]")) {
          toResubscribe.add(recordsContainer.getRecord());
        }
      }
    }
    resubscribeRecords(toResubscribe.toArray(new IRDRecord[toResubscribe.size()]));
  }

  protected void reconnectImpl() throws Exception {
    reconnectNative(cppProvider_);
  }

  protected boolean disconnectImpl() throws Exception {
    return disconnectNative(cppProvider_);
  }

  /**
   * The native answer is fetched once and cached in customStatus.
   */
  protected boolean hasCustomStatus() {
    if (customStatus == null) {
      customStatus = hasCustomStatusNative(cppProvider_);
    }
    return customStatus;
  }

  /**
   * The native status is used only when the native provider reports a custom status. A non-null
   * result is interned.
   */
  public String getProviderStatus() {
    String status = hasCustomStatus() ?
                    getProviderStatusNative(cppProvider_) :
                    super.getProviderStatus();

    return status != null ? status.intern() : null;
  }

  protected void onDataFeedDisconnected(String reason, Serializable params) {
    super.onDataFeedDisconnected(reason, params);
    // The base class handles the disconnect first, then the provider's records are cleared.
    clearProviderRecords();
  }

  /**
   * Copies the keys into a TreeSet so the names come out sorted.
   */
  protected String getSubscriptionInfo() {
    synchronized (recordContainers) {
      return new TreeSet<String>(recordContainers.keySet()).toString();
    }
  }

  public int getSubscribedInstrumentsCount() {
    synchronized (recordContainers) {
      return recordContainers.size();
    }
  }

  /**
   * Skips null, which getRecordForPublishing can pass when no record was found.
   */
  protected void setInitialData(IRDRecord record) {
    if (record != null) {
      super.setInitialData(record);
    }
  }

  /**
   * Lets processRecordsArray share the setup and error handling while each caller picks the native
   * array method.
   */
  private static interface INativeArrayProcessor {
    void callArrayNativeMethod(long cppProvider_, String[] names, long[] handles);
  }

  /**
   * Every entry must be non-null, since its name is read directly. Containers are created before
   * the native call and stay in the map if the call throws. Initial data is set only after the
   * call succeeds.
   */
  protected void processRecordsArray(IRDRecord[] records, INativeArrayProcessor processor, final String operationName) {
    if (records.length > 0) {
      String[] names = new String[records.length];
      long[] handles = new long[records.length];

      for (int i = 0; i < records.length; i++) {
        RDCppRecordContainer container = getOrCreateRDCppRecordContainer(records[i]);
        names[i] = records[i].getName();
        handles[i] = container.getCppRecordContainer();
      }

      try {
        processor.callArrayNativeMethod(cppProvider_, names, handles);
        for (IRDRecord record : records) {
          setInitialData(record);
        }
      }
      catch (Exception e) {
        logException(e, "Could not " + operationName + " " + UtilityFunctions.arrayToString(names, ", "));
      }
    }
  }

  /**
   * Returns false, so the base class does not resubscribe after a reconnect; resubscribeAll is the
   * path that re-sends subscriptions from the container map.
   */
  protected boolean shouldResubscribeAfterReconnect() {
    return false;
  }

  /**
   * Passes the counter update straight on to MDProvider.
   */
  protected void onUpdateRecordSubscriptionCounter(IRDRecord record, int fieldType, int value) {
    MDProvider.UpdateRecordSubscriptionCounter(record, fieldType, value);
  }

  //C++ API

  private native long createCppProvider(String libraryName, String configFileName);

  /**
   * Each of these takes the handle from createCppProvider, and the record methods also take the
   * native handles held by RDCppRecordContainer.
   */
  private native void destroyCppProvider(long providerHandle);

  private native void setRecordFacilityNative(long providerHandle, IRDRecordFacilityForProvider recordFacility, RDCppProvider facadeProvider);

  private native boolean setPropertiesResourceNative(long providerHandle, String resourceName);

  private native void subscribeNative(final long providerHandle, String recordName, long recordContainerHandle);

  private native void unsubscribeNative(final long providerHandle, String recordName, long recordContainerHandle);

  private native void resubscribeNative(final long providerHandle, String recordName, long recordContainerHandle);

  private native void subscribeArrayNative(final long providerHandle, String[] recordName, long[] recordContainerHandle);

  private native void unsubscribeArrayNative(final long providerHandle, String[] recordName, long[] recordContainerHandle);

  private native void resubscribeArrayNative(final long providerHandle, String[] recordName, long[] recordContainerHandle);

  private native void reconnectNative(final long providerHandle);

  private native boolean disconnectNative(final long providerHandle);

  private native boolean hasCustomStatusNative(final long providerHandle);

  private native String getProviderStatusNative(final long providerHandle);

  /**
   * Takes a record container handle rather than the provider handle, and is called only inside
   * startRecordUpdate's record lock.
   */
  private native void performRecordUpdateNative(final long recordContainerHandle, long cppRecordUpdate);

  private native void performCommandNative(final long providerHandle, String commandName, String commandProperties);
}
