/*
 * Generates a random walk of time series records once per second and fires each one as an insert
 * event to the registered listeners. The first listener starts a task on a shared java.util.Timer,
 * and removing the last listener cancels it. Each tick builds its record from lastRecord, so
 * values drift away from their previous ones. A state request is answered with the most recently
 * fired event only.
 */
package com.zalrizo.report.external.test;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTCompleteStateQuery;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.external.RPTExternalAdapter;
import com.zalrizo.report.external.RPTExternalAdapterSpec;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.record.RPTRecordEventContext;
import com.zalrizo.report.timeseries.IRPTTimeSeriesRecord;
import com.zalrizo.report.timeseries.IRPTTimeSeriesRecordContext;
import com.zalrizo.report.timeseries.RPTTimeSeriesElementSpec;
import com.zalrizo.report.timeseries.RPTTimeSeriesRecord;
import com.zalrizo.report.timeseries.RPTTimeSeriesRecordContext;
import com.zalrizo.report.timeseries.RPTTimeSeriesRecordEvent;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UtilityFunctions;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Time series data adapter that fires new position's value each second and executes all
 * calculation steps: it uses the value obtained on the previous step and modifies it a little.
 */
public class RPTTSTestAdapter extends RPTExternalAdapter {

    /**
     * Removed from the per-record fields and held in the common context instead.
     */
    private static final Object EXP_DATE_FIELD = "Exp Date";

    /**
     * Static, so the ticks of all instances run one after another on a single timer thread.
     */
    private static Timer timer = new Timer("RPTTSTestAdapter Timer");

    private static Random random = new Random(System.currentTimeMillis());

    /**
     * The only state returned to a new state request.
     */
    private RPTEvent lastEvent;

    /**
     * Base for the next record's numeric values; null until the first tick.
     */
    private IRPTTimeSeriesRecord lastRecord;

    private FiringTask firingTask;

    private boolean firingStarted;

    private RPTTimeSeriesRecordContext recordContext;

    private IFieldsMetaData fieldsMetaData = RPTTimeSeriesElementSpec.getDefaultMetaData().getFieldsMetaData();

    public RPTTSTestAdapter(RPTExternalAdapterSpec spec) throws RPTElementStructureException {
        super(spec);
    }

    /**
     * Built lazily, once per instance. The common context holds only the Exp Date field, and the
     * per-record context holds every other metadata field in the same ID order, with types taken
     * from the metadata.
     */
    protected RPTTimeSeriesRecordContext getRecordContext() {
        if (recordContext == null) {
            Object cValues[] = new Object[] {"MSFT", "SUN"};
            RPTRecordContext commonContext =
                    new RPTRecordContext(new Object[] {EXP_DATE_FIELD}, new int[] {6});
            Object fieldIds[] = fieldsMetaData.getAllFieldIds();
            int i = UtilityFunctions.indexOfInArray(EXP_DATE_FIELD, fieldIds);
            if (i != -1) {
                // Drops the Exp Date ID by copying around it. For IDs [A, Exp Date, B], i is 1, so
                // A is copied, then B moves to index 1, giving [A, B].
                Object newFieldIds[] = new Object[fieldIds.length - 1];
                System.arraycopy(fieldIds, 0, newFieldIds, 0, i);
                System.arraycopy(fieldIds, i + 1, newFieldIds, i, newFieldIds.length - i);
                fieldIds= newFieldIds;
            }
            int ft[] = new int[fieldIds.length];
            for (int j = 0; j < fieldIds.length; j++) {
                ft[j] = fieldsMetaData.getFieldMetaDataById(fieldIds[j]).getType();
            }
            RPTRecordContext rc = new RPTRecordContext(fieldIds, ft);
            recordContext = new RPTTimeSeriesRecordContext(cValues, commonContext, rc);
        }
        return recordContext;
    }

    protected IRPTEventContext createEventContext() {
        return new RPTRecordEventContext(getRecordContext());
    }

    protected IRPTTimeSeriesRecord createRecord(IRPTTimeSeriesRecord previousRecord, long timestamp) {
        RPTTimeSeriesRecord record = new RPTTimeSeriesRecord(timestamp + "", getRecordContext());
        // The common Exp Date field receives the timestamp, which is also the record ID.
        record.setCommonNumericFieldValueAt(0, timestamp);
        IRPTTimeSeriesRecordContext rc = (IRPTTimeSeriesRecordContext) record.getRecordContext();
        // Indexes below off belong to the common context's fields, so the loop fills only the
        // per-record fields.
        int off = rc.getCommonRecordContext().getNumericFieldCount() + rc.getCommonRecordContext().getStringFieldCount();
        int length = rc.getNumericFieldCount() + rc.getStringFieldCount();
        for (int i = off; i < length; i++) {
            if (rc.isFieldNumericAt(i)) {
                // Each step adds 0.05 minus a value in [0, 0.1), so the change lies in (-0.05,
                // 0.05]. For example, 0.40 with a random draw of 0.3 becomes 0.42. Without a
                // previous record, the value is drawn from [0, 1).
                record.setNumericFieldValueAt(i, previousRecord != null ?
                        previousRecord.getNumericFieldValueAt(i) + 0.05 - random.nextDouble() / 10 :
                        random.nextDouble());
            } else {
                // A field with a value list in the metadata gets one of those values at random;
                // any other string field gets "String0" to "String9".
                if (fieldsMetaData.getFieldMetaDataById(rc.getFieldIdentifierAt(i)).hasValues()) {
                    Object values[] = fieldsMetaData.getFieldMetaDataById(rc.getFieldIdentifierAt(i)).getValueArray();
                    record.setStringFieldValueAt( i, String.valueOf(values[random.nextInt(values.length)]));
                } else {
                    record.setStringFieldValueAt( i, "String" + random.nextInt(10));
                }
            }
        }
        return record;
    }

    protected FiringTask createFiringTask() {
        return new FiringTask();
    }

    protected void startFiring() {
        // The guard keeps repeated addListener calls down to one scheduled task.
        if (!isFiringStarted()) {
            firingTask = createFiringTask();
            // java.util.Timer takes milliseconds, so the task runs every second after a one-second
            // delay.
            long interval = 1000L;
            if (interval > 0) {
                timer.schedule(firingTask, interval, interval);
                firingStarted = true;
            }
            // Fire the first event immediately.
            firingTask.run();
        }
    }

    protected void stopFiring() {
        if (isFiringStarted()) {
            // A cancelled TimerTask cannot be scheduled again, which is why startFiring creates a
            // new one each time.
            firingTask.cancel();
            firingTask = null;
            firingStarted = false;
        }
    }

    public boolean isFiringStarted() {
        return firingStarted;
    }

    /**
     * Synchronized with removeListener, so the listener count and the firing state change
     * together.
     */
    public synchronized void addListener(IRPTEventListener listener, IRPTStateQuery query)
        throws RPTIllegalListenerException, RPTAccessException {
        super.addListener(listener, query);
        startFiring();
    }

    public synchronized void removeListener(IRPTEventListener listener) throws RPTAccessException {
        super.removeListener(listener);
        // Firing stops only when no listener is left.
        if (getListenerCount() <= 0) {
            stopFiring();
        }
    }

    protected RPTStateEvent[] createFullStateEventFlow(RPTCompleteStateQuery query) {
        // Before the first tick, the state event carries a null event array.
        RPTEvent[] lastRecordEvent = lastEvent != null ? new RPTEvent[] {lastEvent} : null;
        return new RPTStateEvent[] {new RPTStateEvent(this, lastRecordEvent, query, false)};
    }

    protected void clearState() {
        // lastRecord is kept, so values continue from where they were.
        lastEvent = null;
    }

    protected void applySpec(IRPTElementSpec spec) {
        // The spec is not read; a running adapter is simply restarted, which also fires one event
        // at once.
        if (isFiringStarted()) {
            stopFiring();
            startFiring();
        }
    }

    protected RPTEvent createEvent(long timestamp) {
        IRPTTimeSeriesRecord record = createRecord(lastRecord, timestamp);
        // Stored before the event is built, so the next tick derives its values from this record.
        lastRecord = record;
        return new RPTTimeSeriesRecordEvent(this, getEventContext(), RPTRecordEvent.EVENT_RECORD_INSERTED, record, false);
    }

    // Each second task that generates next position's value
    protected class FiringTask extends TimerTask {

        public void run() {
            RPTEvent event = createEvent(System.currentTimeMillis());
            fireRPTEvent(event);
            // Set only after firing, so the state flow replays the event that was last sent.
            lastEvent = event;
        }

    }

}
