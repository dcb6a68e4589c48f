/*
 * Polls a configured directory for files whose names match a pattern and hands each new or changed
 * file to a pluggable loader, which receives this provider and can push field updates back through
 * handleDataUpdate. Setup comes from a properties resource read in setPropertiesResource; once the
 * facility is ready, a shared timer runs the poll task, and connect and disconnect start or cancel
 * it. Each poll lists the matching files oldest first and loads those whose modification time
 * changed and that have been stable for a minimum age. Incoming (field id, text) pairs are
 * converted to string or numeric field values on the subscribed record. When accumulation is
 * enabled, updates for names nobody subscribes to are kept in detached records, which are copied
 * into a record once it is subscribed.
 */
package com.zalrizo.recorddata;

import com.zalrizo.recorddata.rmi.RDRmiRecordFacilityOutwardAdapter;
import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.Pair;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.IntHashSet;
import com.zalrizo.util.map.ObjectCounterMap;
import com.zalrizo.util.value.Value;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

public class LoadedRDFDataProvider extends RDProvider implements ILoadedRDFDataProvider {
    public static final String CFG_TIME_INTERVAL_SECONDS = "timeIntervalInSeconds";

    public static final long DEFAULT_TIME_INTERVAL_SECONDS_SECONDS = 60;

    public static final String CFG_MIN_FILE_AGE_SECONDS = "minFileAge";

    public static final long DEFAULT_MIN_FILE_AGE_SECONDS = 1;

    public static final String CFG_LOCATION = "location";

    public static final String CFG_NAME_PATTERN = "namePattern";

    public static final String CFG_RDF_DATA_LOADER_CLASS = "rdfDataLoaderClass";

    public static final String CFG_ACCUMULATE_DATA_FOR_NON_SUBSCRIBED_IDS =
            "accumulateDataForNonSubscribedIDs";

    /**
     * Enabled by setting the system property named after this class plus ".DEBUG" to true; gates
     * the debug log lines of polling and loading.
     */
    private final boolean debug = Boolean.getBoolean(LoadedRDFDataProvider.class.getName() + ".DEBUG");

    /**
     * Orders file paths by File.lastModified, ascending; missing files report 0 and so sort first.
     */
    private static final Comparator<String> lastModificationComparator = new LastModificationComparator();

    /**
     * One daemon timer shared by every instance, so polls of all providers run one after another
     * on a single thread and never keep the JVM alive.
     */
    private static Timer timer = new Timer("LoadedRDFDataProvider Timer", true);

    /**
     * Number of active subscriptions per record name. Code that also locks subscribedRecords
     * always takes this lock first.
     */
    private final ObjectCounterMap<String> subscriberCounts =
            new ObjectCounterMap<String>();

    /**
     * Record registered by the first subscriber of each name; it is the target of live updates.
     */
    private final Map<String, IRDRecord> subscribedRecords =
            new HashMap<String, IRDRecord>();

    /**
     * Last-modified time seen per canonical file path, used by isUpdated to detect changes;
     * touched only from the timer thread.
     */
    private final Map<String, Long> lastModifiedTimes =
            new HashMap<String, Long>();

    /**
     * Detached records holding the accumulated state of names with no subscriber; used only when
     * accumulateNonSubscribed is on.
     */
    private final Map<String, IRDRecord> pendingRecords =
            new HashMap<String, IRDRecord>();

    /**
     * Field ids already reported as unknown, so each one is warned about only once for the life of
     * the instance.
     */
    private final IntHashSet unknownFieldIds = new IntHashSet();

    private long timeIntervalMillis;

    private long minFileAgeMillis;

    private String location;

    private String namePattern;

    /**
     * Current scheduled task, or null when polling is stopped; only read and written inside the
     * synchronized startPolling and stopPolling.
     */
    private TimerTask pollTask;

    private IRDFDataLoader dataLoader;

    /**
     * Set only as the last step of setPropertiesResource, so any configuration error leaves it
     * false and the provider reports itself disconnected.
     */
    private boolean configured = false;

    private boolean accumulateNonSubscribed = false;

    /**
     * True until the first file of the first non-empty listing has been handled, letting that file
     * load even if isUpdated says it is unchanged.
     */
    private boolean firstRun = true;

    @Override
    public void subscribe(IRDRecord record) {
        String name = record.getName();
        try {
            synchronized(subscriberCounts){
                // The record is stored only for the first subscriber of a name; later subscribers
                // of the same name just raise the count.
                int count = subscriberCounts.get(name);
                if(count <= 0){
                    synchronized (subscribedRecords) {
                        subscribedRecords.put(name, record);
                    }
                }
                subscriberCounts.modify(name, 1);
            }
        } catch(Exception e) {
            GlobalSystem.getLogFacility().error().write(getName() +
                    " has failed to subscribe for " + name, e);
        }
        if(accumulateNonSubscribed) {
            IRDRecord recordState = null;
            try {
                synchronized(pendingRecords) {
                    // Pending state is taken out of the map so it is applied at most once; it is
                    // then passed as the update context, which onRecordUpdate copies into the new
                    // record.
                    recordState = pendingRecords.remove(name);
                }
                if(recordState != null)
                    synchronized (recordState) {
                        invokeOnRecordUpdate(record, recordState);
                    }
            } catch(Exception e) {
                GlobalSystem.getLogFacility().warning().write(getName() +
                        " has failed to apply cached update for " + name +
                        (e.getMessage() == null ? "" : (": " + e.getMessage())));
            }
        }
    }

    @Override
    public int getSubscribedInstrumentsCount() {
        int result = -1;
        synchronized (subscribedRecords) {
            result = subscribedRecords.size();
        }
        return result;
    }

    @Override
    public void handleDataUpdate(String recordName, Iterable<Pair<Integer, String>> data){
        // Subscribed names get the update at once; other names are dropped unless accumulation is
        // on.
        IRDRecord record = null;
        synchronized (subscribedRecords) {
            record = subscribedRecords.get(recordName);
        }
        if(record != null)
            invokeOnRecordUpdate(record, data);
        else if(accumulateNonSubscribed) {
            IRDRecord recordState = null;
            synchronized(pendingRecords) {
                recordState = pendingRecords.get(recordName);
                if(recordState == null) {
                    // A detached record is created on first sight of a name and initialized with
                    // the facility's context, so field types can be looked up while converting
                    // later updates.
                    IRDRecordContext recordContext = getRecordFacility().getContext();
                    recordState = new RDRecord();
                    recordState.initialize(0, recordContext);
                    recordState.setName(recordName);
                    pendingRecords.put(recordName, recordState);
                }
            }
            // The detached record is locked on its own, so updates to different pending names do
            // not wait for each other.
            synchronized (recordState) {
                propagateUpdate(recordState, data);
            }
        }
    }

    @Override
    protected synchronized void setPropertiesResource(String propertiesResource)
            throws BadConfigFileException {
        super.setPropertiesResource(propertiesResource);

        if(propertiesResource == null) {
            throw new BadConfigFileException(getName() +
                    ": properties resource is required, but not set.");
        }

        // The resource is read fully into a string and then parsed as Java properties; load and
        // I/O failures are both rethrown as BadConfigFileException.
        Properties properties = new Properties();
        try {
            String contents = UtilityFunctions.bytesToString(ResourceLoader.load(propertiesResource));
            StringReader sr = new StringReader(contents);
            properties.load(new BufferedReader(sr));
        } catch (ResourceLoaderException e) {
            throw new BadConfigFileException(e);
        } catch (IOException e) {
            throw new BadConfigFileException(e);
        }

        location = properties.getProperty(CFG_LOCATION, null);
        if (location == null) {
            throw new BadConfigFileException("" + getName() + ": "
                    + CFG_LOCATION + " is required, but not set in '"
                    + propertiesResource + "'.");
        }
        location = location.trim();
        // A missing directory only produces a warning; polling still runs, and listMatchingFiles
        // then finds nothing until the directory appears.
        if (!new File(location).exists()) {
            GlobalSystem.getLogFacility().warning().write(
                    "" + getName()+ " configured " + CFG_LOCATION + " does not exist: " + location);
        }

        location = properties.getProperty(CFG_LOCATION, null);
        if (location == null) {
            throw new BadConfigFileException("" + getName() + ": "
                    + CFG_LOCATION + " is required, but not set in '"
                    + propertiesResource + "'.");
        }
        location = location.trim();

        namePattern = properties.getProperty(CFG_NAME_PATTERN, null);
        if (namePattern == null) {
            throw new BadConfigFileException("" + getName() + ": "
                    + CFG_NAME_PATTERN + " is required, but not set in '"
                    + propertiesResource + "'.");
        }
        namePattern = namePattern.trim();

        String loaderClassProperty = properties
                .getProperty(CFG_RDF_DATA_LOADER_CLASS, null);
        if (loaderClassProperty == null) {
            throw new BadConfigFileException("" + getName() + ": "
                    + CFG_RDF_DATA_LOADER_CLASS
                    + " is required, but not set in '" + propertiesResource
                    + "'.");
        }
        String loaderClassName = loaderClassProperty.trim();
        try {
            // The loader class needs a public no-argument constructor; any failure to find, create
            // or cast it aborts configuration.
            dataLoader = (IRDFDataLoader) Class.forName(loaderClassName)
                    .newInstance();
        } catch (Exception e) {
            throw new BadConfigFileException(e);
        }

        if (namePattern == null) {
            throw new BadConfigFileException("" + getName() + ": "
                    + CFG_NAME_PATTERN + " is required, but not set in '"
                    + propertiesResource + "'.");
        }
        namePattern = namePattern.trim();

        long timeIntervalInSeconds = readLongSetting(
                CFG_TIME_INTERVAL_SECONDS,
                properties.getProperty(CFG_TIME_INTERVAL_SECONDS, null),
                propertiesResource, DEFAULT_TIME_INTERVAL_SECONDS_SECONDS);
        // Seconds become the timer period in milliseconds, for example timeIntervalInSeconds=30
        // gives 30000.
        timeIntervalMillis = timeIntervalInSeconds * 1000;

        // Boolean.valueOf returns true only for "true" in any case; an absent or other value means
        // false.
        accumulateNonSubscribed = Boolean.valueOf(
                properties.getProperty(CFG_ACCUMULATE_DATA_FOR_NON_SUBSCRIBED_IDS, null));

        long minFileAgeSeconds = readLongSetting(CFG_MIN_FILE_AGE_SECONDS,
                properties.getProperty(CFG_MIN_FILE_AGE_SECONDS, null),
                propertiesResource, DEFAULT_MIN_FILE_AGE_SECONDS);
        // For example the default of 1 second gives 1000 ms; files changed more recently than that
        // are not loaded on the current poll.
        minFileAgeMillis = minFileAgeSeconds * 1000;

        configured = true;
    }

    @Override
    protected void onFacilityIsReady(){
        // Without a successful configuration no polling is started, and the status tells
        // subscribers the feed is down.
        if(!configured)
            updateStatus("disconnected", null);
        else{
            updateStatus("connected", null);
            startPolling();
        }
        super.onFacilityIsReady();
    }

    @Override
    protected String getSubscriptionInfo() {
        StringBuilder result = new StringBuilder();
        result.append("Subscribed for IDs:");
        synchronized(subscribedRecords) {
            // Copying the keys into a TreeSet sorts them, so the report lists IDs in a stable
            // alphabetical order.
            result.append(new TreeSet<String>(subscribedRecords.keySet()));
        }
        if(!accumulateNonSubscribed)
            result.append("; not accumulating updates for non-subscribed IDs.");
        else {
            result.append("; accumulating updates for ");
            synchronized(pendingRecords) {
                Set<String> ids = pendingRecords.keySet();
                result.append(ids.size()).append(" non-subscribed IDs: ").
                    append(new TreeSet<String>(ids)).append(".");
            }
        }
        return result.toString();
    }

    @Override
    protected void unsubscribe(String recordName){
        IRDRecord recordToRetain = null;
        try {
            synchronized(subscriberCounts) {
                int cnt = subscriberCounts.get(recordName);
                // A count of exactly 1 means this is the last subscriber, so the live record is
                // removed; a count below 1 is only logged.
                if(cnt <= 1) {
                    if(cnt < 1)
                        GlobalSystem.getLogFacility().warning().write(
                                getName() + " received unsubscribe request for not subscribed " +
                                recordName + ".");
                    else
                        synchronized (subscribedRecords) {
                            recordToRetain = subscribedRecords.remove(recordName);
                        }
                }
                subscriberCounts.modify(recordName, -1);
            }
        } catch(RuntimeException e) {
            GlobalSystem.getLogFacility().error().write(
                    getName() + " has failed to unsubscribe from " +
                    recordName + ".", e);
        }
        if(accumulateNonSubscribed && recordToRetain != null)
            try {
                IRDRecord recordState = null;
                // The record is cloned under its update lock so the copy is taken while no update
                // is being applied to it, and later updates can keep accumulating in the copy.
                synchronized (getLockObjForRecord(recordToRetain)) {
                    recordState = (IRDRecord)recordToRetain.clone();
                }
                synchronized (pendingRecords) {
                    pendingRecords.put(recordName, recordState);
                }
            } catch(RuntimeException e) {
                GlobalSystem.getLogFacility().error().write(
                        getName() + " has failed to store record's state for " +
                        recordName + " on unsubscription", e);
            }
    }

    @Override
    protected void onRecordUpdate(IRDRecord record, Object context){
        // Iterable contexts come from handleDataUpdate; an IRDRecord context is pending state
        // handed over by subscribe.
        if(context instanceof Iterable<?>)
            propagateUpdate(record, (Iterable<Pair<Integer, String>>)context);
        else if(accumulateNonSubscribed && context instanceof IRDRecord) {
            IRDRecord recordState = (IRDRecord)context;
            record.copyFieldsFromRecord(recordState);
            return;
        }
        else
            GlobalSystem.getLogFacility().error().write(
                    getName() + " has received and update on non-expected type: " +
                    (context == null ? "null" : context.getClass()) + ".");
    }

    @Override
    protected boolean disconnectImpl() throws Exception {
        // Cancelling the task and marking the status disconnected both stop loading, because a
        // task that is already queued checks the status before it loads.
        stopPolling();
        updateStatus("disconnected", null);
        return true;
    }

    @Override
    protected void reconnectImpl() throws Exception {
        // Polling is stopped first because startPolling throws if a task still exists; stopPolling
        // only warns when nothing is running.
        stopPolling();
        updateStatus("connected", null);
        startPolling();
    }

    private void propagateUpdate(IRDRecord record, Iterable<Pair<Integer, String>> data){
        // One Value instance is reused for every pair; its type is reset each time before parsing.
        Value v = new Value();
        for(final Pair<Integer, String> currData: data)
            try {
                IRDRecordContext context = (IRDRecordContext)record.getRecordContext();
                int fieldID = currData.getFirst();
                String fieldValue = currData.getSecond();
                // Non-numeric fields take the text as is; numeric fields get a blank text mapped
                // to missingNumericValue, otherwise the text is parsed according to the field's
                // declared type and converted to a double.
                if(!context.isFieldNumeric(fieldID)) {
                    if(record.getStringFieldValue(fieldID) !=
                            fieldValue)
                        setFieldValue(record, fieldID, fieldValue);
                } else if(fieldValue.length() == 0 || fieldValue.trim().length() == 0)
                    setFieldValue(record, fieldID,
                            missingNumericValue(getRecordFacility()));
                else {
                    v.setType(context.getFieldType(fieldID));
                    v.setValue(fieldValue);
                    double newValue = v.doubleValue();
                    // The field is set only when the parsed number differs from the stored one, so
                    // unchanged values are not written again.
                    if(record.getDoubleFieldValue(fieldID) != newValue)
                        setFieldValue(record, fieldID, newValue);
                }
            } catch(RuntimeException e) {
                // A failure caused by a field id unknown to the record's context is reported once
                // as a warning instead of an error per update; any other failure is logged as an
                // error with the exception text.
                boolean logFailure = true;
                try {
                    int fieldID = currData.getFirst();
                    if(!record.isFieldInContext(fieldID)) {
                        logFailure = false;
                        if(!unknownFieldIds.contains(fieldID)) {
                            unknownFieldIds.add(fieldID);
                            GlobalSystem.getLogFacility().warning().write(getName() +
                                    " has received an update with unknown field identifier " + fieldID +
                                    ". Updates for this field will be ignored from now (till the process is restarted)." +
                                    " The field should be registered in provider's metadata.");
                        }
                    }
                } catch(RuntimeException ex) {}
                if(logFailure)
                    GlobalSystem.getLogFacility().error().write(getName() +
                            " has failed to propagate update from " + currData +
                            " to '" + record.getName() + "' due to " +
                            UtilityFunctions.exceptionToString(e));
            }
    }

    private long readLongSetting(String settingsName,
            String settingValue, String propertiesResource,
            long defaultSettingValue) {
        // The default is used when the value is absent, unparsable or not positive; for example
        // "abc" fails to parse and "0" or "-5" fail the positive check, and all three give
        // defaultSettingValue.
        long result = defaultSettingValue;
        if (settingValue == null) {
            GlobalSystem.getLogFacility().warning().write(getName(), settingsName
                    + " is not set in '" + propertiesResource
                    + "', using default value of " + defaultSettingValue + ".");
        } else {
            try {
                result = Long.parseLong(settingValue.trim());
            } catch (RuntimeException e) {
                GlobalSystem.getLogFacility().warning().write(getName(), " could not parse "
                        + settingsName + " in '" + propertiesResource
                        + "', using default value of " + defaultSettingValue
                        + ". Parse error was: " + e.getMessage());
            }
            if (result <= 0) {
                GlobalSystem.getLogFacility().warning().write(getName(), settingsName + " in '" + propertiesResource
                        + "' is not positive, using default value of "
                        + defaultSettingValue + ". " + settingsName
                        + " was " + settingValue + ".");
                result = defaultSettingValue;
            }
        }
        return result;
    }

    // Value stored into a numeric field whose update is empty.
    private double missingNumericValue(IRDRecordFacility facility){
        double result;
        // Which of the two is used depends only on the facility's class: NaN for the RMI outward
        // adapter, negative infinity for every other facility.
        if(facility instanceof RDRmiRecordFacilityOutwardAdapter)
            result = Double.NaN;
        else
            result = Double.NEGATIVE_INFINITY;
        return result;
    }

    private synchronized void startPolling() {
        // At most one poll task may exist. Callers must cancel it first through
        // stopPolling.
        if(pollTask != null)
            throw new IllegalStateException(getName() + " is already started!");
        pollTask = createPollTask();
        // Delay 0 makes the first poll run as soon as the timer thread is free; later polls follow
        // every timeIntervalMillis.
        timer.schedule(pollTask, 0, timeIntervalMillis);
    }

    private synchronized void stopPolling() {
        if(pollTask == null)
            GlobalSystem.getLogFacility().warning().write(getName() +
                    " was requested to disconnect, but it is not connected.");
        else {
            // TimerTask.cancel does not interrupt a run in progress; it only prevents further
            // executions of this task.
            pollTask.cancel();
            pollTask = null;
        }
    }

    private TimerTask createPollTask() {
        return new TimerTask() {
            @Override
            public void run() {
                if(debug)
                    GlobalSystem.getLogFacility().debug().write("timer fired.");
                // Polls are skipped while the status is anything other than "connected", which
                // covers a task that fires after a disconnect.
                if("connected".equals(getProviderStatus()))
                    try {
                        // Exceptions are caught here so one failed poll does not end the shared
                        // timer thread and stop polling for every provider.
                        loadMatchingFiles();
                    } catch (Exception e) {
                        GlobalSystem.getLogFacility().error().write(
                                getName() + " failed to load data from '" +
                                location + "'", e);
                    }
            }
        };
    }

    private void loadMatchingFiles() {
        if(location == null)
            return;
        List<String> matchingFiles = listMatchingFiles();
        // Sorting by modification time loads files oldest first, so data from newer files is
        // applied after data from older ones.
        Collections.sort(matchingFiles, lastModificationComparator);
        if(debug)
            GlobalSystem.getLogFacility().debug().write("files matching name pattern: " +
                    matchingFiles + ".");
        for (String file : matchingFiles) {
            // On the first run the first file is loaded whatever isUpdated returns; isUpdated is
            // still called so its time is recorded. The flag is cleared after that file, so later
            // files in the list must pass isUpdated.
            if (isUpdated(file)||firstRun)
                loadFile(file);
            if (firstRun)
                firstRun = false;
        }
    }

    private List<String> listMatchingFiles() {
        List<String> result = new LinkedList<String>();
        try {
            File locationDirectory = new File(location);
            // Paths are built from the canonical directory path, so the keys in lastModifiedTimes
            // stay the same even if location is relative or contains links.
            String canonicalPath = locationDirectory.getCanonicalPath();
            String[] possibleMatchedFiles = locationDirectory.list();
            // File.list returns null when location is not a directory or cannot be read; the
            // result is then simply empty.
            if (possibleMatchedFiles != null) {
                for (String file : possibleMatchedFiles) {
                    if (UtilityFunctions.isStringLike(file, namePattern))
                        result.add(canonicalPath + File.separator + file);
                }
            }
        } catch (RuntimeException e) {
            GlobalSystem.getLogFacility().error().write(getName() + " failed to obtain list of matching resources", UtilityFunctions.exceptionToString(e));
        } catch (IOException e) {
            GlobalSystem.getLogFacility().error().write(getName() + " failed to obtain list of matching resources", UtilityFunctions.exceptionToString(e));
        }
        return result;
    }

    private boolean isUpdated(String resource) {
        File file = new File(resource);
        long lastMod = file.lastModified();
        // For example with a 1000 ms minimum age, a file modified 400 ms ago is not old enough and
        // is checked again on a later poll.
        boolean oldEnough = (System.currentTimeMillis() - lastMod) > minFileAgeMillis;
        // Files that are too new keep -1, and then are never reported as updated, whatever their
        // time.
        Long storedLastModified = -1L;
        if(oldEnough) {
            storedLastModified = lastModifiedTimes.get(resource);
            if (storedLastModified == null)
                storedLastModified = -1L;
            if(debug)
                GlobalSystem.getLogFacility().debug().write(file.getName() + " was last modified on " +
                    new Date(lastMod) +
                    ", while previous stored proper last-modified for it is " +
                    (storedLastModified == -1L ? "N/A" :
                        (storedLastModified == lastMod ? "(the same)" :
                            new Date(storedLastModified))) +
                        ".");
        }
        // A file counts as updated only when it is old enough and its time differs from the stored
        // one; a file never seen before has -1 stored and so counts as updated.
        boolean result = oldEnough && storedLastModified != lastMod;
        // On the first run the time is stored even when the file is not reported as updated, so
        // that state becomes the baseline for later polls.
        if (result || firstRun)
            lastModifiedTimes.put(resource, lastMod);
        return result;
    }

    private void loadFile(String file) {
        if(debug)
            GlobalSystem.getLogFacility().debug().write("loading '" + file + "'...");
        try {
            // polling is stopped while the file is loaded and restarted afterwards
            stopPolling();
            dataLoader.load(this, file);
        } catch (Exception e) {
            GlobalSystem.getLogFacility().error().write(getName(), e);
        } finally {
            // Runs in finally so polling resumes even when the loader throws.
            startPolling();
        }
    }

    private static class LastModificationComparator implements Comparator<String> {
        @Override
        public int compare(String o1, String o2) {
            return Long.valueOf(new File(o1).lastModified()) . compareTo(
                    Long.valueOf(new File(o2).lastModified()));
        }
    }
}
