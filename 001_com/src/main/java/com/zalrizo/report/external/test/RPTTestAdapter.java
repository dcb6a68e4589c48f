/*
 * Every second, fires an event carrying a fresh random record over a fixed eleven-field context,
 * without reading any previous values. Firing starts with the first listener and stops with the
 * last. A state request is answered with the last fired event only. The record and event contexts
 * are static and built lazily on first use.
 */
package com.zalrizo.report.external.test;

import com.zalrizo.report.IRPTElementCreator;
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
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.record.RPTRecordEventContext;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Adapter that fires new data (all record's field values are updated) every second without
 * taking into account current system state.
 * Record and event contexts are shared by all instances.
 */
public class RPTTestAdapter extends RPTExternalAdapter {

    /**
     * Field positions here are the indexes createEvent writes to: 0 to 3 receive strings and 4 to
     * 10 receive numbers.
     */
    private static RPTRecordContext sharedRecordContext = null;

    private static RPTRecordContext getSharedRecordContext() {
        if (sharedRecordContext == null) {
            Object fieldIds[] = new Object[] {"Account", "Industry", "Product", "Instrument", "Exp Date", "Last Open",
                    "Position", "TV", "Delta", "Gamma", "Last Prc"};
            // One type code per field ID, in the same order.
            int fieldTypes[] = new int[] {3, 3, 3, 3, 6, 14, 2, 2, 2, 2, 14};
            sharedRecordContext = new RPTRecordContext(fieldIds, fieldTypes);
        }
        return sharedRecordContext;
    }

    private static IRPTEventContext sharedEventContext = null;

    /**
     * Both getEventContext and createEventContext return this one instance, so every adapter
     * shares it.
     */
    private static IRPTEventContext getSharedEventContext() {
        if (sharedEventContext == null) {
            sharedEventContext = new RPTRecordEventContext(getSharedRecordContext());
        }
        return sharedEventContext;
    }

    protected class FiringTask extends TimerTask {

        public void run() {
            // Sets lastEvent only after firing, so the state flow replays the event most recently
            // sent.
            RPTEvent event = createEvent(System.currentTimeMillis());
            fireRPTEvent(event);
            lastEvent = event;
        }

    }

    private static IRPTElementCreator elementCreator = null;

    /**
     * Static, so the ticks of all instances run on one timer thread.
     */
    private static Timer timer = new Timer("RPTTestAdapter Timer");

    private static Random random = new Random(System.currentTimeMillis());

    /**
     * The only state replayed to a new state request; null until the first tick.
     */
    private RPTEvent lastEvent = null;

    private FiringTask firingTask;

    private boolean firingStarted;

    public RPTTestAdapter(RPTExternalAdapterSpec spec) throws RPTElementStructureException {
        super(spec);
    }

    protected FiringTask createFiringTask() {
        return new FiringTask();
    }

    public IRPTEventContext getEventContext() {
        return getSharedEventContext();
    }

    protected void startFiring() {
        if (!isFiringStarted()) {
            firingTask = createFiringTask();
            // java.util.Timer takes milliseconds, so this gives a one-second delay and period.
            long interval = 1000L;
            if (interval > 0) {
                timer.schedule(firingTask, interval, interval);
                firingStarted = true;
            }
            // Fires one event at once; the timer's first run follows one interval later.
            firingTask.run();
        }
    }

    protected void stopFiring() {
        if (isFiringStarted()) {
            // A cancelled TimerTask cannot be rescheduled, which is why startFiring creates a
            // fresh one.
            firingTask.cancel();
            firingTask = null;
            firingStarted = false;
        }
    }

    protected IRPTEventContext createEventContext() {
        return getSharedEventContext();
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

    protected RPTStateEvent[] createFullStateEventFlow( RPTCompleteStateQuery query) {
        // Before the first tick, the state event carries a null event array.
        RPTEvent[] lastRecordEvent = lastEvent != null ? new RPTEvent[] {lastEvent} : null;
        return new RPTStateEvent[] {new RPTStateEvent(this, lastRecordEvent, query, false)};
    }

    protected void clearState() {
        lastEvent = null;
    }

    protected void applySpec(IRPTElementSpec spec) {
        // The spec is not read; a running adapter is restarted and fires one event at once.
        if (isFiringStarted()) {
            stopFiring();
            startFiring();
        }
    }

    protected RPTEvent createEvent(long timestamp) {
        // The record ID is drawn from 0 to 499, so IDs repeat across ticks, and every event is
        // tagged as a record change.
        RPTDefaultRecord record = new RPTDefaultRecord(String.valueOf(random.nextInt(500)),
                getSharedRecordContext());
        // Each string value is its field name followed by a number from 0 to 99.
        record.setStringFieldValueAt("Account" + random.nextInt(100), 0);
        record.setStringFieldValueAt("Industry" + random.nextInt(100), 1);
        record.setStringFieldValueAt("Product" + random.nextInt(100), 2);
        record.setStringFieldValueAt("Instrument" + random.nextInt(100), 3);
        // Fields 4 to 10 all receive whole numbers from 0 to 99, whatever their type code.
        record.setNumericFieldValueAt(random.nextInt(100), 4);
        record.setNumericFieldValueAt(random.nextInt(100), 5);
        record.setNumericFieldValueAt(random.nextInt(100), 6);
        record.setNumericFieldValueAt(random.nextInt(100), 7);
        record.setNumericFieldValueAt(random.nextInt(100), 8);
        record.setNumericFieldValueAt(random.nextInt(100), 9);
        record.setNumericFieldValueAt(random.nextInt(100), 10);
        return new RPTRecordEvent(this, getEventContext(), RPTRecordEvent.EVENT_RECORD_CHANGED, record, false);
    }

}
