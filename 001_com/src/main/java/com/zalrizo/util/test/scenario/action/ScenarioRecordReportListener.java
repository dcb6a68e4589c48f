/*
 * Keeps a live set of one report's records, keyed by identifier, and lets scenario threads block
 * until records appear or reach expected field values. Report events arrive through processRecord
 * and processRecordUpdate, which update recordsById, append records first seen after the initial
 * state to addedRecords, and wake waiters with notifyAll. The wait methods run while holding this
 * object's monitor and loop on wait with the remaining timeout, rechecking the shared collections
 * after each wake-up. afterPropertiesSet subscribes and then blocks until the initial state
 * arrives, while a scenario start or a feed disconnect empties both collections.
 */
package com.zalrizo.util.test.scenario.action;

import com.zalrizo.report.RPTAbstractStateQuery;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTCompleteStateQuery;
import com.zalrizo.report.record.IRPTMutableRecord;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTAbstractRecordEventListener;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.system.RPTSystemUtils;
import com.zalrizo.report.tree.query.RPTLevelNodeRecordsStateQuery;
import com.zalrizo.report.util.RPTRecordValueProvider;
import com.zalrizo.util.FieldsContainer;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.ExprUtils;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.iterator.ReverseListIterator;
import com.zalrizo.util.map.ObjectToDoubleHashMap;
import com.zalrizo.util.test.scenario.ScenarioActionException;
import com.zalrizo.util.test.scenario.ScenarioStateListenerAdapter;
import com.zalrizo.util.value.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.GuardedBy;

import org.springframework.beans.factory.InitializingBean;

public class ScenarioRecordReportListener extends RPTAbstractRecordEventListener implements ScenarioStateListenerAdapter,
    IScenarioProcessReloadListener, IScenarioRecordReportListener, InitializingBean
{
    /**
     * Set by onInitialStateReceived and reset on disconnect; waitForState loops on it, and
     * processRecord lists a new record as added only while it is true.
     */
    private volatile boolean initialStateReceived = false;
    /**
     * Records currently held, keyed by identifier; entries are built in processRecord and then
     * changed in place by later events, so waiters see current field values.
     */
    private Map<Object, IRPTMutableRecord> recordsById = new HashMap<>();
    /**
     * Records first seen after the initial state, in arrival order; waitForAddedRecords clears it
     * on entry, while waitForAddedRecord keeps entries and marks the ones it has returned through
     * their wait flag.
     */
    @GuardedBy("this")
    private List<RecordData> addedRecords = new ArrayList<>();
    private String reportName;
    private String managerName;
    /**
     * When set, the subscription asks only for that level node's records instead of the complete
     * report state.
     */
    private String levelId;
    /**
     * onProcessReloaded waits for a fresh state only when this is set.
     */
    private String processName;

    public void setReportName(String reportName)
    {
        this.reportName = reportName;
    }

    public void setManagerName(String managerName)
    {
        this.managerName = managerName;
    }

    public void setLevelId(String levelId)
    {
        this.levelId = levelId;
    }

    public void setProcessName(String processName)
    {
        this.processName = processName;
    }

    /**
     * Runs once the setters have been applied, so the manager, report and level are known before
     * subscribing; waitForState then blocks, with no timeout, until the initial state is
     * delivered.
     */
    @Override
    public void afterPropertiesSet() throws Exception
    {
        subscribe();
        waitForState();
    }

    /**
     * Chooses the query from levelId, falling back to the default complete-state query, and
     * registers this object as the report listener.
     */
    public void subscribe() throws Exception
    {
        final RPTAbstractStateQuery query;

        if (levelId != null)
        {
            query = new RPTLevelNodeRecordsStateQuery(levelId);
        }
        else
        {
            query = RPTCompleteStateQuery.getDefaultInstance();
        }

        RPTSystemUtils.addReportListener(managerName, reportName, query, this);
    }

    /**
     * Removal failures are logged rather than rethrown, so callers can tear down without handling
     * report access errors.
     */
    public void unsubscribe()
    {
        try
        {
            RPTSystemUtils.removeReportListener(managerName, reportName, this);
        }
        catch (RPTAccessException e)
        {
            GlobalSystem.getLogFacility().error().write(e);
        }
    }

    @Override
    public String getProcessName()
    {
        return processName;
    }

    @Override
    public void onProcessReloaded()
    {
        if (processName != null)
        {
            waitForState();
        }
    }

    /**
     * Forgets records from the previous scenario so they neither match nor count as added;
     * initialStateReceived is kept, so records arriving afterwards go straight into addedRecords.
     */
    @Override
    public synchronized void onScenarioStarted(String scenarioName)
    {
        addedRecords.clear();
        recordsById.clear();
    }

    /**
     * Wakes threads blocked in waitForState; records delivered before this point were stored but
     * not listed as added.
     */
    @Override
    protected synchronized void onInitialStateReceived()
    {
        initialStateReceived = true;
        notifyAll();
    }

    /**
     * Clearing the flag makes waitForState block again and keeps the rebuilt state, when it
     * arrives, from being reported as added records.
     */
    @Override
    public synchronized void onReportDataFeedDisconnected()
    {
        initialStateReceived = false;
        recordsById.clear();
        addedRecords.clear();
    }

    @Override
    public void onReportDataFeedReconnected()
    {
        waitForState();
    }

    /**
     * Loops on wait to cope with spurious wake-ups; an interrupt is logged and ends the wait
     * early, possibly with the flag still false.
     */
    @Override
    public synchronized void waitForState()
    {
        try
        {
            while (!initialStateReceived)
            {
                wait();
            }
        }
        catch (InterruptedException e)
        {
            GlobalSystem.getLogFacility().error().write(e);
        }
    }

    /**
     * Returns the identifiers of exactly nComponentSize records added after the call; the caller
     * must already hold this object's monitor, otherwise IllegalStateException is thrown.
     */
    @Override
    @GuardedBy("this")
    public Object[] waitForAddedRecords(int nComponentSize, long timeout) throws
            ScenarioActionException, InterruptedException, IllegalStateException
    {
        if (!Thread.holdsLock(this))
        {
            throw new IllegalStateException();
        }
        long startTime = System.currentTimeMillis();
        long pasTime = 0;
        // Clearing first means only records added after the call count.
        addedRecords.clear();
        while (pasTime < timeout && addedRecords.size() != nComponentSize)
        {
            synchronized (this)
            {
                // Waits for the remaining time, e.g. timeout 5000 with 1200 ms passed waits at
                // most 3800 ms; each notifyAll from processRecord ends the wait early so the count
                // is rechecked.
                wait(timeout > 0 ? timeout - pasTime : timeout);
            }
            pasTime = System.currentTimeMillis() - startTime;
        }
        // Any count other than nComponentSize, more as well as fewer, throws.
        if (addedRecords.size() != nComponentSize)
        {
            throw new ScenarioActionException("Only " + addedRecords.size() + " were added");
        }
        Object[] res = new Object[nComponentSize];
        for (int n = 0; n < res.length; n++)
        {
            // Identifiers come out in arrival order.
            res[n] = addedRecords.get(n).record.getIdentifier();
        }
        addedRecords.clear();
        return res;
    }

    /**
     * Collects exactly nComponentSize records that match the reference fields and cond, first
     * among records already held, then among records added while waiting; one match beyond that
     * count throws at once.
     */
    @Override
    public synchronized IRPTRecord[] waitForAddedRecords(int nComponentSize, FieldsContainer reference, BoolExpr cond,
        long timeout) throws ScenarioActionException, InterruptedException, IllegalStateException
    {
        long startTime = System.currentTimeMillis();
        long pasTime = 0;
        addedRecords.clear();
        IRPTRecord res[] = new IRPTRecord[nComponentSize];
        int nSize = 0;
        // Records held before the call count too; HashMap iteration order decides their order in
        // the result.
        for (IRPTMutableRecord rec : recordsById.values())
        {
            if (checkRecordMatch(rec, reference, cond, Integer.MAX_VALUE) == null)
            {
                // E.g. with nComponentSize 2, a third matching record throws here instead of
                // overflowing the array.
                if (nSize == nComponentSize)
                {
                    throw new ScenarioActionException("Too much added records found");
                }

                res[nSize++] = rec;
            }
        }
        while (pasTime < timeout && nSize != nComponentSize)
        {
            wait(timeout > 0 ? timeout - pasTime : timeout);
            // Only records added since the last pass are checked, and the list is cleared
            // afterwards so none is counted twice; held records that start matching only after an
            // update are not rechecked.
            for (RecordData d : addedRecords)
            {
                IRPTRecord rec = d.record;

                if (checkRecordMatch(rec, reference, cond, Integer.MAX_VALUE) == null)
                {
                    if (nSize == nComponentSize)
                    {
                        throw new ScenarioActionException("Too much added records found");
                    }
                    res[nSize++] = rec;
                }
            }
            addedRecords.clear();
            pasTime = System.currentTimeMillis() - startTime;
        }
        if (nSize != nComponentSize)
        {
            throw new ScenarioActionException("Only " + nSize + " were added");
        }

        return res;
    }

    /**
     * Returns the newest added record that is still unclaimed and matches, clearing its wait flag
     * so a later call cannot return it again; the list is not cleared, so records added before the
     * call also qualify.
     */
    @Override
    public synchronized IRPTRecord waitForAddedRecord(FieldsContainer reference, BoolExpr cond, long timeout)
            throws ScenarioActionException, InterruptedException
    {
        long startTime = System.currentTimeMillis();
        long pasTime = 0;

        while (pasTime < timeout)
        {
            // Scanning backwards means that with two matching candidates the later arrival is
            // returned.
            for (int n = addedRecords.size() - 1; n >= 0; n--)
            {
                RecordData md = addedRecords.get(n);

                if (!md.waitFlag)
                {
                    continue;
                }
                IRPTRecord msg = md.record;

                if (null == checkRecordMatch(msg, reference, cond, Integer.MAX_VALUE))
                {
                    md.clearWaitFlag();
                    return msg;
                }
            }
            // A timeout of zero or less skips the loop, so the method throws at once without
            // checking any record.
            wait(timeout > 0 ? timeout - pasTime : timeout);
            pasTime = System.currentTimeMillis() - startTime;
        }

        // On timeout the newest unclaimed record, or null when none is left, is used to explain
        // the failure with its own mismatch message.
        IRPTRecord lastChecked = new ReverseListIterator<>(addedRecords).stream().filter(md -> md.waitFlag).
            findFirst().map(md -> md.record).orElse(null);

        throw new ScenarioActionException("Could not find record matching. Last record is " + lastChecked +
            (lastChecked != null ? ". Match message " + checkRecordMatch(lastChecked, reference, cond, Integer.MAX_VALUE) : ""));
    }

    /**
     * Waits until the record with this identifier exists and matches, with precision passed on to
     * the numeric comparison; the exception carries the last mismatch text, or "No record found"
     * if the identifier never appeared.
     */
    @Override
    public synchronized IRPTRecord waitForRecord(Object id, FieldsContainer reference, BoolExpr cond, int precision,
        long timeout) throws ScenarioActionException, InterruptedException
    {
        long startTime = System.currentTimeMillis();
        long pasTime = 0;
        String lastCheck_ = "No record found";

        while (pasTime < timeout)
        {
            IRPTRecord rec = recordsById.get(id);

            if (rec != null)
            {
                lastCheck_ = checkRecordMatch(rec, reference, cond, precision);

                if (lastCheck_ == null)
                {
                    return rec;
                }
            }
            wait(timeout > 0 ? timeout - pasTime : timeout);
            pasTime = System.currentTimeMillis() - startTime;
        }
        GlobalSystem.getLogFacility().debug().write("Record with ID=" + id + " is " + recordsById.get(id));

        throw new ScenarioActionException(lastCheck_);
    }

    /**
     * Returns null on a match, otherwise text naming the first difference, checking string fields,
     * then numeric fields, then cond; reference must not be null, since its fields are iterated
     * directly.
     */
    private static String checkRecordMatch(@Nonnull IRPTRecord rec, FieldsContainer reference, BoolExpr cond, int precision)
            throws ScenarioActionException
    {
        IRPTRecordContext rc = rec.getRecordContext();

        for (Iterator<Map.Entry<String, String>> iterator = reference.getStringFields(); iterator.hasNext(); )
        {
            Map.Entry<String, String> entry = iterator.next();

            String str = rec.getStringFieldValueAt(rc.getFieldIndex(entry.getKey()));
            // A null record value and a null reference value both become empty strings, so they
            // count as equal.
            if (str == null)
            {
                str = "";
            }
            String str2 = entry.getValue() != null ? entry.getValue() : "";
            if (!Objects.equals(str, str2))
            {
                return "Record field value '" + str + "' is not equal to reference value '" + str2 + "' of field " +
                    entry.getKey();
            }
        }
        for (Iterator<ObjectToDoubleHashMap.Entry<String>> iterator = reference.getNumericFields(); iterator.hasNext(); )
        {
            ObjectToDoubleHashMap.Entry<String> entry = iterator.next();

            int n = rc.getFieldIndex(entry.getKey());
            double v = rec.getNumericFieldValueAt(n);
            // The field's type decides whether the precision tolerance applies.
            if (compare(v, entry.getValue(), rc.getFieldTypeAt(n), precision) != 0)
            {
                return "Record field value '" + v + "' is not equal to reference value '" + entry.getValue() +
                    "' of field " + entry.getKey();
            }
        }
        if (cond != null)
        {
            try
            {
                RPTRecordValueProvider vp = new RPTRecordValueProvider(rec);
                if (!cond.evaluate(vp))
                {
                    return "Record doesn't satisfy condition '" + ExprUtils.toString(cond, vp) + "'";
                }
            }
            catch (ExprException e)
            {
                // Expression errors are not a mismatch: they abort the wait as
                // ScenarioActionException.
                throw new ScenarioActionException(e);
            }
        }

        return null;
    }

    /**
     * Returns 0 for equal and 1 otherwise, never a negative number. Double.compare counts two NaNs
     * as equal. With a table entry of 100 at precision 2 the tolerance is 0.005, so 2.004 and 2.0
     * give 0. Integer.MAX_VALUE can never be below an array length, so callers passing it get
     * exact comparison only. Precision must not be negative.
     */
    static int compare(double v1, double v2, int type, int precision)
    {
        if (Double.compare(v1, v2) == 0)
        {
            return 0;
        }
        if (Value.isTypeRepresentedAsDouble(type) && precision < UtilityFunctions.POWERS_OF_TEN.length &&
                Math.abs(v1 - v2) < 0.5 / UtilityFunctions.POWERS_OF_TEN[precision])
        {
            return 0;
        }

        return 1;
    }

    /**
     * Removal drops the entry; an unknown identifier gets a new stored record, listed as added
     * only after the initial state; a known one has its fields updated in place. Each event,
     * removal included, wakes waiters.
     */
    @Override
    protected synchronized void processRecord(IRPTRecord record, int changeFlag)
    {
        // change flag 1 drops the record
        if (changeFlag == RPTRecordEvent.EVENT_RECORD_REMOVED)
        {
            recordsById.remove(record.getIdentifier());
        }
        else
        {
            IRPTMutableRecord r = recordsById.get(record.getIdentifier());

            if (r == null)
            {
                // The stored record is a new RPTDefaultRecord built from the event record, and the
                // cast assumes it implements IRPTMutableRecord so later updates can change it.
                IRPTRecord r2 = new RPTDefaultRecord(record);
                recordsById.put(r2.getIdentifier(), (IRPTMutableRecord) r2);
                if (initialStateReceived)
                {
                    addedRecords.add(new RecordData(r2));
                }
            }
            else
            {
                r.updateFieldValues(record);
            }
        }

        notifyAll();
    }

    /**
     * Updates for identifiers not held are ignored and wake no one.
     */
    @Override
    protected synchronized void processRecordUpdate(IRPTRecordUpdate recordUpdate)
    {
        IRPTMutableRecord r = recordsById.get(recordUpdate.getIdentifier());

        if (r != null)
        {
            r.updateFieldValues(recordUpdate);
            notifyAll();
        }
    }

    /**
     * Pairs an added record with a flag that waitForAddedRecord clears when it returns that
     * record, so each entry is handed out by that method at most once.
     */
    private static class RecordData
    {
        @Nonnull
        private final IRPTRecord record;
        private boolean waitFlag = true;

        private RecordData(@Nonnull IRPTRecord record)
        {
            this.record = record;
        }

        private void clearWaitFlag()
        {
            waitFlag = false;
        }

        @Override
        public String toString()
        {
            return "MessageData{" +
                "waitFlag_=" + waitFlag +
                ", record_=" + record +
                '}';
        }
    }
}
