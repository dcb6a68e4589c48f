/*
 * Watches a data provider for silence and tries to reconnect it. The constructor reads the XML
 * settings, subscribes the named records, registers itself on each record's provider data and
 * starts a task on a shared timer. Record updates set hasUpdates and copy the watched field's
 * value into currentValues. Each timer tick judges that state, reconnects if needed, and then
 * snapshotValues copies current into previous and clears the flags, so each tick judges only the
 * period since the one before. Holiday checks can mark records inactive so that quiet markets do
 * not trigger reconnects.
 */
package com.zalrizo.recorddata;

import com.zalrizo.recorddata.alivewatcher.FreshL2DataChecker;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.SystemUtilities;
import com.zalrizo.util.TimeUnitUtil;
import com.zalrizo.util.TimerTask;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;

import java.util.Arrays;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class RDProviderAliveWatcher
{
    private static final String NAME_ATTR = "name";
    private static final String INTERVAL_ATTR = "interval";
    private static final String START_TIME_ATTR = "startTime";
    private static final String END_TIME_ATTR = "endTime";
    private static final String FIELD_TO_CHECK_ATTR = "fieldToCheck";
    private static final String SUPPRESS_NOTIFICATIONS_ATTR = "suppressNotifications";
    private static final String MAX_RECONNECT_ATTEMPTS_ATTR = "maxReconnectAttempts";
    private static final String HOLIDAY_INFO_PROVIDER_ATTR = "holidayInfoProvider";
    private static final String RECONNECT_ATTR = "reconnect";
    private static final String CHECK_HOLIDAYS_ATTR = "checkHolidaysForAllInstruments";
    private static final String DEFAULT_TIME_GMT = "00:00:00 GMT";
    private static final String AW_NAME_PREFIX = "AW-";
    private static final String WILDCARD = "*";
    private static final String ALLOWED_TIME_DIFF_ATTR = "allowedTimeDifferenceBetweenNBBOAndL2";
    private static final String DUMP_STACKS_ATTR = "dumpAllStacksBeforeReconnect";

    /**
     * Shared by all watchers, so unnamed watchers get distinct names AW-1, AW-2 and so on, in
     * creation order.
     */
    private static AtomicInteger watcherCounter = new AtomicInteger();

    private boolean          timeIntervalInvalid = false;
    private String           watcherName;
    private String[]         recordNames;
    /**
     * Stays -1 when no field is configured, the field name is unknown, or no record could be
     * fetched; checks then rely on hasUpdates alone.
     */
    private int              fieldTag = -1;
    private long             intervalSeconds;
    private int              maxReconnectAttempts = 0;
    private boolean          suppressNotifications = false;
    private AliveWatcherTask watcherTask;

    private IInstrumentHolidayInfoProvider holidayInfoProvider;

    // field values snapshot

    private boolean hasUpdates = false;
    /**
     * Indexed like recordNames and allocated only when a field tag was resolved; otherwise these
     * arrays stay null.
     */
    private Value[] currentValues;
    private Value[] previousValues;
    /**
     * One entry per named record, set false when the holiday provider reports a holiday;
     * checkHolidays refreshes it on each tick.
     */
    private boolean[] recordActive;

    private AliveWatcherTimeInterval timeInterval;

    /**
     * True when the configured names contain "*"; recordNames is then set to null, so hasRecords()
     * and checksAllRecords() are never both true.
     */
    private boolean allRecords;
    private boolean checkHolidaysForAllInstruments = false;
    /**
     * The first subscribed instrument found not on holiday by checkHolidays; snapshotValues clears
     * it on each tick.
     */
    private String nonHolidayInstrument = null;

    private String fieldName;
    private RDProvider      provider;

    /**
     * A single daemon timer thread runs the task of every watcher, so one slow tick delays the
     * others.
     */
    private static Timer    timer = new Timer("AliveWatcher Timer", true);

    private final boolean reconnect;
    /**
     * Created only when allowedTimeDifferenceBetweenNBBOAndL2 is above zero; a stale verdict from
     * it wins over the update checks.
     */
    private final FreshL2DataChecker l2DataChecker;
    private boolean dumpStacksBeforeReconnect;
    
    /**
     * The order of steps matters: the wildcard step settles recordNames before the arrays are
     * sized, and the field tag is resolved from the record that subscribeSymbols returns.
     * Exceptions from creating a configured holiday provider propagate to the caller.
     */
    RDProviderAliveWatcher(XMLData watcherConfig, String[] recordNames, RDProvider provider) throws Exception
    {
        this.provider = provider;
        this.recordNames = recordNames;

        allRecords = containsWildcard(this.recordNames);
        if (checksAllRecords()) {
            this.recordNames = null;
            checkHolidaysForAllInstruments = watcherConfig.getAttributeBooleanValue(CHECK_HOLIDAYS_ATTR, false);
        }

        watcherName = watcherConfig.getAttributeStringValue(NAME_ATTR, "");
        if (watcherName.length() == 0) {
            watcherName = AW_NAME_PREFIX + watcherCounter.incrementAndGet();
        } 
        
        // Seconds is the default unit; for example, a value of 30 gives a first delay and a period
        // of 30000 ms in scheduleWatcherTask.
        intervalSeconds = TimeUnitUtil.valueWithDefaultUnit(watcherConfig.getAttributeStringValue(INTERVAL_ATTR), TimeUnit.SECONDS);
  
        suppressNotifications = watcherConfig.getAttributeBooleanValue(SUPPRESS_NOTIFICATIONS_ATTR, false);

        String fieldToCheck = watcherConfig.getAttributeStringValue(FIELD_TO_CHECK_ATTR, null);
        
        String holidayProviderClassName = watcherConfig.getAttributeStringValue(HOLIDAY_INFO_PROVIDER_ATTR, null);
        holidayInfoProvider = createHolidayInfoProvider(holidayProviderClassName);
        
        // Zero, the default, means reconnect attempts are unlimited (see reconnect).
        maxReconnectAttempts = watcherConfig.getAttributeIntValue(MAX_RECONNECT_ATTEMPTS_ATTR, maxReconnectAttempts);

        int allowedTimeDifferenceBetweenNBBOAndL2 = watcherConfig.getAttributeIntegerValue(ALLOWED_TIME_DIFF_ATTR, 0);
        l2DataChecker = allowedTimeDifferenceBetweenNBBOAndL2 > 0 ? new FreshL2DataChecker(allowedTimeDifferenceBetweenNBBOAndL2) : null;

        reconnect = watcherConfig.getAttributeBooleanValue(RECONNECT_ATTR, true);

        String startTime = watcherConfig.getAttributeStringValue(START_TIME_ATTR, DEFAULT_TIME_GMT);
        String endTime = watcherConfig.getAttributeStringValue(END_TIME_ATTR, DEFAULT_TIME_GMT);
        // A parse failure leaves timeInterval null and marks it invalid; the watcher then acts
        // as disabled.
        try {
            timeInterval = AliveWatcherTimeInterval.parse(startTime, endTime);
        }
        catch (Exception e) {
            // invalid time format in config file
            timeIntervalInvalid = true;
            GlobalSystem.getLogFacility().error().write("'" + getAliveWatcherName() + "' AliveWatcher for " + this.provider.getName(),
                    "Invalid start or end times in diagnostic interval. [startTime=" + startTime +"  endTime="+endTime+"]: " + e);
        }

        fieldName = fieldToCheck;

        // subscribe for our records
        IRDRecord rec = subscribeSymbols();

        // A field check needs a concrete record to resolve its tag, so it is skipped in the
        // wildcard case, where rec is null.
        if (fieldToCheck != null && rec != null)
        {
            IRDRecordContext ctx = rec.getContext();
            fieldTag = ctx.getFieldTag(fieldToCheck);
            if (fieldTag < 0)
            {
                // wrong field specified in config file
                GlobalSystem.getLogFacility().warning().write("'" + getAliveWatcherName() + "' AliveWatcher for " + provider.getName(),
                        "Invalid field name specified: " + fieldToCheck);
                fieldName = null;
            }
            else
            {
                // Numeric fields get one Value type and all other fields get another;
                // onRecordUpdate and snapshotValues pick the double or string setter from that
                // type.
                int valueType = ctx.isFieldNumeric(fieldTag) ? 2 : 3;
                currentValues = new Value[this.recordNames.length];
                previousValues = new Value[this.recordNames.length];
                for (int i = 0; i < this.recordNames.length; ++i)
                {
                    currentValues[i] = new Value(valueType);
                    previousValues[i] = new Value(valueType);
                }
            }
        }

        dumpStacksBeforeReconnect = watcherConfig.getAttributeBooleanValue(DUMP_STACKS_ATTR, false);

        // Every record starts active until the first tick's holiday check.
        if (hasRecords())
        {
            recordActive = new boolean[this.recordNames.length];
            Arrays.fill(recordActive, true);
        }

        // Scheduling comes last, so the first tick runs one full interval after construction.
        scheduleWatcherTask();

        GlobalSystem.getLogFacility().debug().write("AliveWatcher for " + provider.getName(), "Created " + this);
    }

    /**
     * A null array counts as having no wildcard.
     */
    private static boolean containsWildcard(String[] instruments)
    {
        return instruments != null && UtilityFunctions.indexOfInArray(WILDCARD, instruments) >= 0;
    }

    /**
     * Adds this watcher to the record's provider-data watcher array, at most once, by copying the
     * array into a new one that is one longer. The record lock is taken before the provider-data
     * lock, so other code that takes both should keep the same order. Records that are not
     * internal, and records without provider data, are left unchanged.
     */
    protected void setAWData(IRDRecord rec)
    {
        if (rec instanceof RDInternalRecord)
        {
            synchronized (provider.getLockObjForRecord(rec))
            {
                RDProvider.ProviderDataForRecord pdfr = ((RDInternalRecord)rec).getProviderData();
                
                if (pdfr != null)
                {
                    synchronized (pdfr)
                    {
                        // store reference to this AW
                        if (pdfr.recordAliveWatchers_ == null)
                        {
                            pdfr.recordAliveWatchers_ = new RDProviderAliveWatcher[1];
                            pdfr.recordAliveWatchers_[0] = this;
                        }
                        else
                        {
                            // find our place in array - maybe we are there already
                            int i;
                            for (i = 0; i < pdfr.recordAliveWatchers_.length; ++i)
                                if (pdfr.recordAliveWatchers_[i] == this)
                                    break;

                            if (i == pdfr.recordAliveWatchers_.length)
                            {
                                // we still not in array
                                RDProviderAliveWatcher[] aws = new RDProviderAliveWatcher[pdfr.recordAliveWatchers_.length+1];
                                System.arraycopy(pdfr.recordAliveWatchers_, 0, aws, 0, pdfr.recordAliveWatchers_.length);
                                aws[pdfr.recordAliveWatchers_.length] = this; // we add here in array
                                pdfr.recordAliveWatchers_ = aws;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches, registers on and subscribes each named record; a failing name is logged and
     * skipped. Returns the last record that was fetched, or null if none was fetched or in the
     * wildcard case; the constructor uses it only for its field context.
     */
    IRDRecord subscribeSymbols()
    {
        IRDRecord rec = null;
        // subscribe for specific records that are checked
        if (hasRecords()) {
            for (String recordName : recordNames)
            {
                try {
                    rec = provider.getRecordFacility().getRecord(recordName);
                    setAWData(rec);
                    provider.subscribe(rec);
                } catch (RDException e)
                {
                    GlobalSystem.getLogFacility().error().write(
                            "'" + getAliveWatcherName() + "' AliveWatcher for " + provider.getName(),
                            "Cannot subscribe for " + recordName + ".");
                }
            }
        }
        return rec;
    }

    String[] getRecordNames()
    {
        return recordNames;
    }

    AliveWatcherTimeInterval getTimeInterval()
    {
        return timeInterval;
    }
    
    boolean hasRecords()
    {
        return recordNames != null;
    }

    boolean checksAllRecords()
    {
        return allRecords;
    }

    /**
     * Does nothing if a task already exists, so repeated calls do not stack tasks; intervalSeconds
     * must be positive, because Timer rejects a zero period.
     */
    void scheduleWatcherTask()
    {
        if (watcherTask == null)
        {
            long ms = intervalSeconds * 1000;
            watcherTask = new AliveWatcherTask();
            timer.scheduleAtFixedRate(watcherTask, ms, ms);
        }
    }

    /**
     * Cancelling stops future ticks but lets a tick that is already running finish; clearing the
     * field lets scheduleWatcherTask start a new task.
     */
    void cancel()
    {
        if (watcherTask != null)
        {
            watcherTask.cancel();
            watcherTask = null;
        }
    }
    
    public String getAliveWatcherName()
    {
        return watcherName;
    }    

    /**
     * Used in the creation debug log; for example "'AW-1' Alive Watcher for 'P' provider (enabled)
     * [records=[A, B], field name=Bid, ..., interval=30]".
     */
    public String toString()
    {
        StringBuilder res = new StringBuilder();

        res.append("'").append(getAliveWatcherName()).append("' Alive Watcher for '").append(provider.getName()).
            append("' provider (").append(timeInterval != null && timeInterval.isEnabled() ? "enabled" : "disabled").append(") [");

        if (hasRecords())
        {
            res.append("records=").append(Arrays.toString(getRecordNames()));
            if (fieldName != null)
                res.append(", field name=").append(fieldName);
        }
        else
        {
            if (checksAllRecords())
            {
                res.append("all records, check for holidays: ").append(checkHolidaysForAllInstruments);
            }
            else
            {
                res.append("no records");
            }
        }

        res.append(", ").append(timeInterval);

        res.append(", interval=").append(intervalSeconds);

        // timeIntervalInvalid is set only when the configured times fail to parse.
        if (timeIntervalInvalid)
        {
            if (timeInterval == null)
            {
                res.append(", time intervals are invalid");
            }
            else
            {
                res.append(", time interval:[");
                res.append("[").append(timeInterval.startTimeInGMT_).append("..").append(timeInterval.endTimeInGMT_).append("]");
            }
        }

        res.append("]");
        return res.toString();
    }

    ////////////////////////////////////////////////////////////////////////
    // Helper functions
    ////////////////////////////////////////////////////////////////////////

    void onRecordUpdate(IRDRecord record)
    {
        // Updates are ignored while the time interval is missing or disabled, or when there is
        // nothing to watch.
        if (timeInterval != null && timeInterval.isEnabled() && (hasRecords() || checksAllRecords()))
        {
            hasUpdates = true;

            // Values are copied only while current and previous still match, so once any record's
            // value differs from the snapshot, no more values are copied until the next tick takes
            // a new snapshot.
            if (fieldTag >= 0 && record.isFieldValueSet(fieldTag) && !valuesChanged())
            {
                int indexOfRec = findRecordIndex(record);

                if (indexOfRec >= 0)
                {
                    if (Value.canHaveNumericRepresentation(currentValues[indexOfRec].type()))
                        currentValues[indexOfRec].setValue(record.getDoubleFieldValue(fieldTag));
                    else
                        currentValues[indexOfRec].setValue(record.getStringFieldValue(fieldTag));
                }
            }
        }
        // else - don't need to do anything for invalid AW or if aw is disabled
    }

    /**
     * Decides whether the last period counts as alive. Without a field tag, any update counts. In
     * all-records mode with holiday checks, finding no non-holiday instrument also counts; without
     * holiday checks, having no subscribed instruments counts. Named records with no update do not
     * count. With a field tag, only a changed value counts, compared element by element through
     * Arrays.equals, so updates that leave the field unchanged still look dead.
     */
    private boolean valuesChanged()
    {
        if (fieldTag < 0)
        {
            if (hasUpdates)
                return hasUpdates;
            
            if (checksAllRecords()) {
                if (checkHolidaysForAllInstruments) {
                    return nonHolidayInstrument == null;
                }
                
                // Without holiday checks, having no subscribed instruments counts as nothing to watch.
                String[] subscribedInstruments = UtilityFunctions.getTokens(provider.getSubscribedInstrumentNames(), ",");
                if (subscribedInstruments.length == 0) {
                    GlobalSystem.getLogFacility().debug().write(getLogPrefix(false), "No updates are coming, but no instruments are subscribed.");
                }
                return subscribedInstruments.length == 0;
            }
            else {
                return false;
            }
        }
        else
        {
            return !Arrays.equals(currentValues, previousValues);
        }
    }

    /**
     * Runs on each tick before valuesChanged. For named records it refreshes recordActive. In
     * all-records mode with holiday checks, and only when no update arrived, it scans the
     * comma-separated subscribed instruments for the first one not on holiday and logs which case
     * applies.
     */
    private void checkHolidays()
    {
        if (hasRecords()) {
            for (int i=0; i<recordNames.length; i++) {
                recordActive[i] = !holidayInfoProvider.isInstrumentHoliday(recordNames[i]);
            }
        }
        else if (checksAllRecords() && checkHolidaysForAllInstruments) {
            nonHolidayInstrument = null;
            // Should not do anything if data is flowing.
            if (!hasUpdates) {
                String[] instruments = UtilityFunctions.getTokens(provider.getSubscribedInstrumentNames(), ",");
                for (String instrument: instruments) {
                    if (!holidayInfoProvider.isInstrumentHoliday(instrument)) {
                        nonHolidayInstrument = instrument;
                        break;
                    }
                }
                if (instruments.length == 0) {
                    GlobalSystem.getLogFacility().debug().write(getLogPrefix(false), "No updates are coming, but no instruments are subscribed.");
                }
                else if (nonHolidayInstrument == null) {
                    GlobalSystem.getLogFacility().debug().write(getLogPrefix(false),
                            "No updates are coming, but all " +instruments.length+ " instruments have holiday.");
                }
                else {
                    GlobalSystem.getLogFacility().debug().write(getLogPrefix(false),  "No updates are coming, detected non-holiday instrument '" +nonHolidayInstrument+ "'.");
                }
            }
        }
    }

    /**
     * Returns zero in the wildcard case, which the task handles through checksAllRecords instead.
     */
    private int countActiveRecords()
    {
        int nRes = 0;
        if (hasRecords())
        {
            for (boolean active : recordActive)
            {
                if (active)
                    ++nRes;
            }
        }

        return nRes;
    }

    /**
     * Returns -1 when neither the record's name nor its parent's name is among the configured
     * names.
     */
    private int findRecordIndex(IRDRecord record)
    {
        int indexOfRec = UtilityFunctions.indexOfInArray(record.getName(), getRecordNames());
        if (indexOfRec < 0)
        {
            // maybe it's pool record
            String parentName = record.getParentRecordName();
            if (parentName != null)
            {
                indexOfRec = UtilityFunctions.indexOfInArray(parentName, getRecordNames());
            }
        }
        return indexOfRec;
    }

    /**
     * A null class name, or a null result from createInstance, falls back to a provider that
     * reports no holidays.
     */
    private IInstrumentHolidayInfoProvider createHolidayInfoProvider(String className) throws Exception
    {
        IInstrumentHolidayInfoProvider provider = null;
        if (className != null) {
            provider = (IInstrumentHolidayInfoProvider)UtilityFunctions.createInstance(className);
        }
        if (provider == null) {
            provider = new DefaultInstrumentHolidayInfoProvider();
        }
        return provider;
    }

    /**
     * Returns false when the interval failed to parse, so with an invalid setting every tick
     * returns at once.
     */
    public boolean isTimeInInterval(long currentTimeInMillis)
    {
        return timeInterval != null && timeInterval.isTimeInInterval(currentTimeInMillis);
    }

    /**
     * Gives "null" when the interval failed to parse.
     */
    public String timeIntervalToString()
    {
        return String.valueOf(timeInterval);
    }

    /**
     * When obscured is true the provider alias replaces the provider name; every call here passes
     * false.
     */
    private final String getLogPrefix(boolean obscured) {
        return "'" + getAliveWatcherName() + "' AliveWatcher for " 
            + provider.getRecordFacility().getName() + "::" + (obscured ? provider.getProviderAlias() : provider.getName());
    }
    
    /**
     * There is one task per watcher, and reconnectAttempts belongs to the task, so the counter
     * starts at zero again whenever cancel() and scheduleWatcherTask() replace the task.
     */
    private class AliveWatcherTask extends TimerTask
    {
        private int reconnectAttempts = 0;

        AliveWatcherTask()
        {
            super(false);    
        }
        
        /**
         * Outside the time window a tick returns at once. Otherwise the first problem found wins:
         * stale L2 data, then a silent period, then a provider status that asks for a reconnect. A
         * problem is logged, at debug level when notifications are suppressed and reconnecting is
         * on, and at error level otherwise. Stacks may then be dumped, a reconnect may be tried,
         * and the provider's watchers are rescheduled. The snapshot is taken whether or not a
         * problem was found.
         */
        public void onTimerEvent()
        {
            long currentTimeInGMT = System.currentTimeMillis();

            if (!isTimeInInterval(currentTimeInGMT))
                return;

            String errMsg = null;
            
            if (errMsg == null && l2DataChecker != null && !l2DataChecker.isL2DataActive())
            {
                // L2 data may still arrive but carry only stale pricing information.
                errMsg = "L2 seems to be stale";
            }
            
            if (errMsg == null)
            {
                checkHolidays();
                
                // Named records that are all on holiday skip the silence check; all-records mode
                // always runs it.
                if (countActiveRecords() > 0 || checksAllRecords())
                {
                    if (!valuesChanged())
                    {
                        if (reconnectAttempts == 0)
                        {
                            errMsg = "Provider stopped providing price updates for " + intervalSeconds + " second(s)";
                        }
                        else
                        {
                            // After a failed reconnect the message counts the next attempt; for
                            // example, it says attempt 2 when reconnectAttempts is 1.
                            errMsg = "Connection attempt " + (reconnectAttempts + 1) + " to reconnect provider";
                        }
                    }
                }
            }
            // Checked only when nothing else was found, so one tick leads to at most one
            // reconnect.
            if (errMsg == null && provider.shouldTryToReconnect())
            {
                errMsg = "Found provider in " + provider.getProviderStatus() + " (" + provider.getProviderStatusEx() +") status. Trying to reconnect...";
            }

            if (errMsg != null)
            {
                (suppressNotifications && reconnect
                    ? GlobalSystem.getLogFacility().debug() 
                    : GlobalSystem.getLogFacility().error()).write(getLogPrefix(false), errMsg);
                dumpAllStacksIfNecessary();
                if (reconnect)
                {
                    reconnect();
                }
                
                provider.rescheduleAliveWatchers();
            }
            
            snapshotValues();

            // A connected status clears the counter. Otherwise, with notifications suppressed and
            // reconnecting on, a disconnect event is fired on each tick, since the problem itself
            // was logged only at debug level.
            if ("connected".equals(provider.getProviderStatus()))
            {
                reconnectAttempts = 0;
            }
            else if (suppressNotifications && reconnect)
            {
                String errMsg2 = "'" + getAliveWatcherName() + "' AliveWatcher failed to reconnect provider";
                provider.fireDataFeedDisconnected(errMsg2, null);
            }
        }

        /**
         * Because of the postfix increment, with maxReconnectAttempts 3 the calls at counter
         * values 0, 1 and 2 reconnect. Later calls skip the reconnect but still raise the counter,
         * until a connected status resets it.
         */
        private void reconnect()
        {
            // a maximum of 0 attempts means no limit
            if (reconnectAttempts++ < maxReconnectAttempts || maxReconnectAttempts == 0)
            {
                // The provider's counter is raised only for the duration of the reconnect call.
                if (suppressNotifications)
                    ++provider.suppressNotificationsCount_;
                
                provider.reconnectAndResubscribeOnProvider();

                if (suppressNotifications)
                    --provider.suppressNotificationsCount_;
                
                if ("connected".equals(provider.getProviderStatus()))
                {
                    reconnectAttempts = 0;
                }
            }            
        }
        
        /**
         * Dumps all thread stacks to the debug log when configured to do so.
         */
        void dumpAllStacksIfNecessary()
        {
            if (dumpStacksBeforeReconnect)
            {
                SystemUtilities.dumpAllStacksToLog(GlobalSystem.getLogFacility().debug(), getLogPrefix(false), "dumpAllStacksBeforeReconnect\n");
            }
        }
        
        /**
         * Starts a new period: clears hasUpdates and nonHolidayInstrument, then copies each
         * current value into previous using the double or string setter chosen by its type.
         */
        private void snapshotValues()
        {
            // save current field values
            hasUpdates = false;
            nonHolidayInstrument = null;
            if (currentValues != null)
            {
                for (int i = 0; i < currentValues.length; ++i)
                {
                    if (Value.canHaveNumericRepresentation(currentValues[i].type()))
                        previousValues[i].setValue(currentValues[i].doubleValue());
                    else
                        previousValues[i].setValue(currentValues[i].stringValue());
                }
            }
        }
        
    }
    
    /**
     * Used when no holiday provider class is configured; no instrument is ever on holiday, so
     * every record stays active.
     */
    private static class DefaultInstrumentHolidayInfoProvider implements IInstrumentHolidayInfoProvider
    {
        public boolean isInstrumentHoliday(String instrumentName)
        {
            return false;
        }
    }

}
