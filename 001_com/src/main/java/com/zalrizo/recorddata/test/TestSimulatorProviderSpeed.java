/*
 * Runs a throughput benchmark of the simulator provider. main first registers in-memory config and
 * price resources, then wires a SimulatorProvider subclass to a minimal record facility,
 * subscribes records named IBM0 upward, and finally sets the update rate. The subclass counts each
 * update that reaches onRecordUpdate and logs the average updates per second about once a second.
 * The facility answers most of its interface with null, false, 0, an empty set or no action. Only
 * record lookup, request answers and the lock object carry behavior. Resources must be registered
 * before start(), and subscriptions are made before the rate is set.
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
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class TestSimulatorProviderSpeed {
  /**
   * Simulator properties, served as the in-memory resource sim.cfg. Its initialPricesResource
   * points at the sd_instrpx.txt resource registered beside it. The ignore pattern
   * (SYMBOL1|SYMBO.*) matches none of the IBM-prefixed names that main subscribes.
   */
  private static final String simConfig = "avgStockPrice=70.0\n" + "avgStockPriceDeviation=20.0\n" +
    "maxPercentageChange=3.0\n" + "directionSwitchProbability=30\n" + "heartbeat=5000\n" + "initialPricesResource=fromcode://sd_instrpx.txt\n" +
    "stockExchanges=ARCA,INET,NYSE,AMEX,EDGA,EDGX,PHLX,NASDAQ\n" + "optionExchanges=CBOE,PHOE,AMEX\n" + "futureExchanges=CME,NYMEX,NYBOT\n" +
    "maxSources=8\n" + "monitorInterval=300\n" + "subscriptionDelayInMilliseconds=0\n" + "ignoreSubscriptionsForNames=(SYMBOL1|SYMBO.*)\n" +
    "maxDailyPriceDeviation=1.05\n";
  /**
   * Served as sd_instrpx.txt, one name and price per line. Of these names only IBM10 is among
   * those main subscribes, and only when instrumentCount exceeds 10.
   */
  private static final String initialPrices = "BLS 38.79\n" + "CSCO 16.59\n" + "AZO 57.05\n" + "BAC 57.87\n" + "IBM10 54.41\n" + "ADBE 31.71\n";

  private static void registerSimulatorResources() throws ResourceLoaderException {
    ResourceLoader.FromCodeLoader simLoader = new ResourceLoader.FromCodeLoader();
    simLoader.setResource("sim.cfg", simConfig.getBytes());
    simLoader.setResource("sd_instrpx.txt", initialPrices.getBytes());
    ResourceLoader.getInstance().addLoader(simLoader);
  }

  public static void main(final String[] args) throws Exception {
    // The defaults apply unless exactly two arguments are given. In that case both must parse as
    // ints, or parseInt throws NumberFormatException before anything has started.
    int instrumentCount = 1000;
    int updateRate = 100000;
    if (args.length == 2) {
      instrumentCount = Integer.parseInt(args[0]);
      updateRate = Integer.parseInt(args[1]);
    }
    registerSimulatorResources();

    System.out.println("TestSimulator, instrumentCount=" + instrumentCount + ", updateRate=" + updateRate);
    TestRecordFacility recordFacility = new TestRecordFacility();

    TestedSimulatorProvider simProvider = new TestedSimulatorProvider();
    simProvider.setRecordFacility(recordFacility);
    simProvider.start();

    // Subscribes IBM0 through IBM(instrumentCount-1); the default of 1000 gives IBM0 to IBM999.
    for (int v = 0; v < instrumentCount; ++v) {
      simProvider.subscribe(recordFacility.getRecord("IBM" + v));
    }

    // This comes after the subscription loop, so the chosen rate is set only once every record has
    // been subscribed.
    simProvider.setUpdateRate(updateRate);
  }

  /**
   * Adds a throughput meter to SimulatorProvider: it counts updates passed to onRecordUpdate and
   * logs the average rate roughly once a second.
   */
  static class TestedSimulatorProvider extends SimulatorProvider {
    private long lastRateTimestamp_;
    private int updateCount_;

    public TestedSimulatorProvider() {}

    @Deprecated
    protected String getProviderName() {
      return "TestedSimulatorProvider";
    }

    /**
     * Only points the provider at the in-memory sim.cfg resource, so it relies on
     * registerSimulatorResources having run first.
     */
    public void start() {
      setPropertiesResource("fromcode://sim.cfg");
    }

    @Override
    protected void onRecordUpdate(IRDRecord record, Object updateArgs) {
      // The base handling runs first, so the measured rate includes its cost.
      super.onRecordUpdate(record, updateArgs);

      updateCount_++;
      // check the clock only every 256 updates
      if ((updateCount_ & 255) == 0) {
        long currentTimestamp = System.currentTimeMillis();
        // lastRateTimestamp_ starts at 0, so the first check always passes and its logged rate is
        // taken over the whole epoch, reading close to zero. After that, each window lasts just
        // over a second.
        if (currentTimestamp - lastRateTimestamp_ > 1000) {
          // 1000L widens the product to long so a large count cannot overflow int. For example,
          // 102,400 updates over 1,024 ms gives 102,400,000 / 1,024 = 100,000 upd/s.
          GlobalSystem.getLogFacility().info().write(String.format("Update rate: %,d upd/s", (updateCount_ * 1000L) / (currentTimestamp - lastRateTimestamp_)));
          lastRateTimestamp_ = currentTimestamp;
          // The count is reset together with the timestamp, so each logged figure covers only the
          // window just ended.
          updateCount_ = 0;
        }
      }
    }
  }

  /**
   * A minimal provider-side facility in which lookups, request answers and the per-record lock are
   * the only parts with real behavior.
   */
  static class TestRecordFacility implements IRDRecordFacilityForProvider {
    private final IRDRecordContext recordContext_ = new RDRecordContextForTests();

    protected final Map<String, IRDRecord> recordsName_ = new HashMap<String, IRDRecord>();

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
     * Reports every requested name as accepted, one true per input in the same order. A null array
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

    public void recordChanged(IRDRecord rd) {}

    public IRDRecord getRecordForPublishing(String s, String s1) {
      return null;
    }

    public void onProviderFailure(RDProvider rdProvider) {}

    public void fireRDEvent(RDFeedEvent rdFeedEvent) {}

    public boolean isRecordForProvider(String s, String s1) {
      return false;
    }

    /**
     * Each record is its own lock object, so callers that lock through this method synchronize per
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

    public void addPropertyListener(IRDPropertyListener listener) {}

    public void removePropertyListener(IRDPropertyListener listener) {}

    @Override
    public Object getFacilityProperty(String propertyName) throws RDException {
      return null;
    }

    @Override
    public void setFacilityProperty(String propertyName, @Nullable Object propertyValue) throws RDException {}
  }
}
