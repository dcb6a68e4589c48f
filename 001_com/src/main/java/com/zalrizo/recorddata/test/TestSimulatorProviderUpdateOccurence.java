/*
 * Measures how often the simulator updates records at a low configured rate, and times the
 * facility's recordChanged calls. main registers in-memory config and price resources and sets the
 * global variable named recordChanged() to true. It then wires a SimulatorProvider subclass to a
 * minimal record facility and subscribes records named IBM0 upward. The subclass counts
 * onRecordUpdate calls, checks the clock on every one, and logs the rate with two decimals once
 * more than a second has passed. The facility answers most of its interface with null, false, 0 or
 * no action, while recordChanged wraps a CallStats start/end pair that carries the same name as
 * that global variable.
 */
package com.zalrizo.recorddata.test;

import com.zalrizo.recorddata.IRDPropertyListener;
import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.recorddata.IRDRecordCleaner;
import com.zalrizo.recorddata.IRDRecordContext;
import com.zalrizo.recorddata.IRDRecordFacility;
import com.zalrizo.recorddata.IRDRecordFacilityForProvider;
import com.zalrizo.recorddata.RDException;
import com.zalrizo.recorddata.RDInternalRecord;
import com.zalrizo.recorddata.RDProvider;
import com.zalrizo.recorddata.RDProviderInfo;
import com.zalrizo.recorddata.RDRecordContainer;
import com.zalrizo.recorddata.RDRecordListContainer;
import com.zalrizo.recorddata.RDRecordsContainer;
import com.zalrizo.recorddata.SimulatorProvider;
import com.zalrizo.recorddata.event.RDFeedEvent;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.GlobalVariableRegistry;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.diagnostics.stats.CallStats;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class TestSimulatorProviderUpdateOccurence {
  /**
   * The same simulator properties as the speed test, plus updateRate=0.033, which is the last
   * entry and has no trailing newline. The ignore pattern matches none of the IBM names subscribed
   * here.
   */
  private static final String simConfig = "avgStockPrice=70.0\n" + "avgStockPriceDeviation=20.0\n" +
    "maxPercentageChange=3.0\n" + "directionSwitchProbability=30\n" + "heartbeat=5000\n" + "initialPricesResource=fromcode://sd_instrpx.txt\n" +
    "stockExchanges=ARCA,INET,NYSE,AMEX,EDGA,EDGX,PHLX,NASDAQ\n" + "optionExchanges=CBOE,PHOE,AMEX\n" + "futureExchanges=CME,NYMEX,NYBOT\n" +
    "maxSources=8\n" + "monitorInterval=300\n" + "subscriptionDelayInMilliseconds=0\n" + "ignoreSubscriptionsForNames=(SYMBOL1|SYMBO.*)\n" +
    "maxDailyPriceDeviation=1.05\n" + "updateRate=0.033";
  /**
   * Served as sd_instrpx.txt. IBM10 is the only listed name among those subscribed, and it is
   * present only when instrumentCount exceeds 10.
   */
  private static final String initialPrices = "BLS 38.79\n" + "CSCO 16.59\n" + "AZO 57.05\n" + "BAC 57.87\n" + "IBM10 54.41\n" + "ADBE 31.71\n";

  private static void registerSimulatorResources() throws ResourceLoaderException {
    ResourceLoader.FromCodeLoader simLoader = new ResourceLoader.FromCodeLoader();
    simLoader.setResource("sim.cfg", simConfig.getBytes());
    simLoader.setResource("sd_instrpx.txt", initialPrices.getBytes());
    ResourceLoader.getInstance().addLoader(simLoader);
  }

  public static void main(final String[] args) throws Exception {
    // Only args[0] is read, but it is used only when exactly two arguments are given; otherwise
    // 1500 records are subscribed.
    int instrumentCount = 1500;
    if (args.length == 2) {
      instrumentCount = Integer.parseInt(args[0]);
    }
    registerSimulatorResources();

    // Sets the global variable whose name matches the CallStats created in TestRecordFacility, and
    // does so before the facility is built.
    GlobalVariableRegistry.getInstance().setVariable("recordChanged()", "true");

    System.out.println("TestSimulator, instrumentCount=" + instrumentCount);
    TestRecordFacility recordFacility = new TestRecordFacility();

    TestedSimulatorProvider simProvider = new TestedSimulatorProvider();
    simProvider.setRecordFacility(recordFacility);
    simProvider.start();

    // Subscribes IBM0 to IBM(instrumentCount-1). main ends after this loop without setting a rate
    // from code.
    for (int v = 0; v < instrumentCount; ++v) {
      simProvider.subscribe(recordFacility.getRecord("IBM" + v));
    }
  }

  /**
   * The same meter as in the speed test, but it reads the clock on every update rather than on
   * every 256th.
   */
  static class TestedSimulatorProvider extends SimulatorProvider {
    private long lastRateTimestamp_;
    private int updateCount_;

    public TestedSimulatorProvider() {}

    @Deprecated
    protected String getProviderName() {
      return "TestedSimulatorProvider";
    }

    public void start() {
      setPropertiesResource("fromcode://sim.cfg");
    }

    @Override
    protected void onRecordUpdate(IRDRecord record, Object updateArgs) {
      // The base handling runs before the update is counted.
      super.onRecordUpdate(record, updateArgs);

      updateCount_++;

      long currentTimestamp = System.currentTimeMillis();
      // lastRateTimestamp_ starts at 0, so the first update always logs, and its rate reads near
      // zero. Later windows end on the first update more than 1000 ms after the previous log, so
      // with sparse updates a window can run well past a second.
      if (currentTimestamp - lastRateTimestamp_ > 1000) {
        // Floating-point division keeps fractional rates. For example, 50 updates over 1,500 ms
        // gives 50,000.0 / 1,500 = 33.33 upd/s.
        GlobalSystem.getLogFacility().info().write(String.format("Update rate: %,.2f upd/s", (1000.0 * updateCount_) / (currentTimestamp - lastRateTimestamp_)));
        lastRateTimestamp_ = currentTimestamp;
        // Resetting the count together with the timestamp makes each figure cover only the window
        // just ended.
        updateCount_ = 0;
      }
    }
  }

  /**
   * A minimal provider-side facility. Apart from lookups, request answers, the per-record lock and
   * timing of recordChanged, it returns null, false, 0 or an empty set, or does nothing.
   */
  static class TestRecordFacility implements IRDRecordFacilityForProvider {
    private final IRDRecordContext recordContext_ = new RDRecordContextForTests();
    private final SimpleDateFormat dateFormat_ = new SimpleDateFormat("HH:mm:ss.SSS");

    protected final Map<String, IRDRecord> recordsName_ = new HashMap<String, IRDRecord>();

    private final CallStats callStats_ = new CallStats("recordChanged()", 10);

    public TestRecordFacility() {}

    /**
     * Looks the name up under the map's lock. On a miss it builds an RDInternalRecord, initializes
     * it with 0 and the shared test context, and gives it the requested name.
     */
    public IRDRecord getRecord(final String recordName) throws RDException {
      synchronized (recordsName_) {
        IRDRecord record = recordsName_.get(recordName);
        if (record == null) {
          record = new RDInternalRecord(null);
          record.initialize(0, recordContext_);
          record.setName(recordName);
        }
        return record;
      }
    }

    public IRDRecord getRecordIfExist(String s) throws RDException {
      synchronized (recordsName_) {
        return recordsName_.get(s);
      }
    }

    public IRDRecord[] getRecords(String[] strings, long l) throws RDException {
      return null;
    }

    public IRDRecord[] getRecords(String[] strings) throws RDException {
      return null;
    }

    public RDRecordContainer getRecordAndStartListening(String recordName) throws RDException {
      return null;
    }

    public RDRecordListContainer getRecordsAndStartListening(String[] records) throws RDException {
      return null;
    }

    public Set<String> getAllRecordNames() throws RDException {
      return new HashSet<String>();
    }

    public void startListening(String recordName) throws RDException {}

    public void setRecord(IRDRecord rd) throws RDException {}

    public void requestHandShakeResponse(String s, String s1) throws RDException {}

    public boolean requestRecord(String recordName) throws RDException {
      return true;
    }

    /**
     * Accepts every requested name, returning one true per input in the same order. A null array
     * throws NullPointerException.
     */
    public boolean[] requestRecords(final String[] recordNames) throws RDException {
      boolean[] result = new boolean[recordNames.length];
      Arrays.fill(result, true);
      return result;
    }

    public RDRecordsContainer getRecordsByRootRecordNameAndStartListening(String rootRecordName) throws RDException {
      return null;
    }

    public void setSendingUpdatesToProxies(boolean sendingUpdates) throws RDException {}

    public boolean isSendingUpdatesToProxies() throws RDException {
      return false;
    }

    public void setDiagnotiscsLevel(int i, String[] names, String[] names1) throws RDException {}

    public String getProcessHandle() throws RDException {
      return null;
    }

    public void sendCommandToProviders(String[] strings, String s, Configurator configurator) throws RDException {}

    public String[] getProviderNames() throws RDException {
      return null;
    }

    public String getProviderStatus(String s) throws RDException {
      return null;
    }

    public String getProviderStatusEx(String s) throws RDException {
      return null;
    }

    public long getProviderType(String s) throws RDException {
      return 0;
    }

    public IRDRecordFacility.FacilityMode getFacilityMode() throws RDException {
      return null;
    }

    public Object getProviderFlags(String s) throws RDException {
      return null;
    }

    public Object getProviderProperty(String s, String s1) throws RDException {
      return null;
    }

    public RDProviderInfo getProviderInfo(String s) throws RDException {
      return null;
    }

    public void resubscribe(String s) throws RDException {}

    /**
     * Brackets the call with start and end on callStats_, with no record work between the two
     * calls.
     */
    public void recordChanged(IRDRecord rd) {
      callStats_.start();

      callStats_.end();
    }

    public IRDRecord getRecordForPublishing(String s, String s1) {
      return null;
    }

    public void onProviderFailure(RDProvider rdProvider) {}

    public void fireRDEvent(RDFeedEvent rdFeedEvent) {}

    public boolean isRecordForProvider(String s, String s1) {
      return false;
    }

    /**
     * Each record serves as its own lock, so callers that lock through this method synchronize per
     * record rather than on the facility.
     */
    public Object getLockObjForRecord(IRDRecord rd) {
      return rd;
    }

    public String getName() {
      return "TestFacility";
    }

    public Set<String> getRecordNamesForProvider(RDProvider rdProvider, boolean b) {
      return null;
    }

    public IRDRecordContext getContext() {
      return null;
    }

    public IRDRecordCleaner getCustomRecordCleaner() {
      return null;
    }

    public int getDiagnosticsLevel() {
      return 0;
    }

    @Override
    public void setFacilityProperty(String propertyName, @Nullable Object propertyValue) throws RDException {}

    @Override
    public Object getFacilityProperty(String propertyName) throws RDException {
      return null;
    }

    @Override
    public void addPropertyListener(IRDPropertyListener listener) {}

    @Override
    public void removePropertyListener(IRDPropertyListener listener) {}
  }

}
