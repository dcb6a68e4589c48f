package com.zalrizo.report.record.concurrent;

import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.buffered.RPTBufferedElementSpec;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTDefaultRecordUpdate;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.GlobalSystem;

import java.util.BitSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;

/**
 * Double-buffered collector: writers fill accumulatingData_ under the read lock, and a flush swaps
 * it with flushingData_ under the write lock, then fires one batched event outside the lock.
 */
public class RPTConcurrentRecordBuffer extends RPTConcurrentBuffer implements IRPTConcurrentRecordBuffer {
    /**
     * The read lock is shared by all writers because BufferedData uses concurrent maps; the write
     * lock only excludes writers during the swap.
     */
    ReentrantReadWriteLock dataLock_;
    BufferedData accumulatingData_ = new BufferedData();
    BufferedData flushingData_ = new BufferedData();
    /**
     * should be acquired alone, without dataLock, otherwise dead lock may occur
     */
    private final Object flushLock = new Object();

    private boolean diagnosticsEnabled = false;
    private IRPTEventContext eventContext;
    private RPTConcurrentRecordReport<?> report;
    @Nonnull
	private final RPTConcurrentRecordReport.EventSource eventSource;

    // public methods

    /**
     * Constructs a buffer instance.
     *
     * @param spec The element spec associated with this buffer.
     */
    public RPTConcurrentRecordBuffer(RPTBufferedElementSpec spec, IRPTEventContext eventContext, RPTConcurrentRecordReport<?> report, @Nonnull RPTConcurrentRecordReport.EventSource eventSource) {
        super(spec);
        this.dataLock_ = new ReentrantReadWriteLock();
        this.eventSource = eventSource;
        this.report = report;
        this.eventContext = eventContext;
    }

    @Override
    public Object getFlushLock() {
        return flushLock;
    }

    @Override
    public Object[] flushWhenStateIsRequested() {
        return flushInternal(true);
    }

    @Override
    public void startSending() {
        setupTimer();
    }

    @Override
    public void stopSending() {
        cancelTimer();
    }

    /**
     * This method flushes the buffered events.
     */
    @Override
    public void flushBuffer() {
        synchronized (flushLock) {
            flushInternal(false);
        }
    }

    /**
     * When true, returns the report's records captured atomically with the swap, so the snapshot
     * and the fired event do not overlap or miss changes; otherwise returns null.
     */
    private Object[] flushInternal(boolean flushWhenStateIsRequested) {
        boolean dataUsedInEvent = false;
        Object[] records = null;

        dataLock_.writeLock().lock();
        try {
            // swap the accumulating and flushing buffers
            if (!accumulatingData_.isEmpty()) {
                dataUsedInEvent = true;
                BufferedData dataTemp = accumulatingData_;
                accumulatingData_ = flushingData_;
                flushingData_ = dataTemp;
            }

            // take a snapshot of the report's records when the state is requested
            if (flushWhenStateIsRequested) {
                // Taken under the write lock so no writer can change the buffer between swap and
                // snapshot.
                records = report.getRecords();
            }
        } finally {
            dataLock_.writeLock().unlock();
        }

        if (dataUsedInEvent) {

            // fire the event
            RPTConcurrentBufferedRecordsEvent evt = flushingData_.createEvent(report);
            this.eventSource.fireRPTEvent(evt);

            logFlushReason("timeout");

            // Clears flushingData_ so it can become the accumulating buffer on the next swap.
            clearState();

            // reinstate the flush timer
            setupTimer();
        }
        return records;
    }

    private void logDiagnostic(String message) {
        GlobalSystem.getLogFacility().debug().write(RPTUtilityFunctions.getDiagnosticMessagePrefix(this) + message, GlobalSystem.getDiagnosticsCenter().getEventDiagnosticsToStandartOutput());
    }

    private void logFlushReason(String reason) {
        if (GlobalSystem.getDiagnosticsCenter().isEventDiagnosticsEnabled(this)) {
            logDiagnostic("flushes because of " + reason + " " + getAdditionalFlushDiagnostic());
        }
    }

    @Override
    protected void clearState() {
        super.clearState();
        flushingData_.clear();
    }

    /**
     * Buffer a record status change.
     *
     * @param evt the event to buffer
     */
    @Override
    public void updateRecord(IRPTRecordUpdate evt) {
        // Updates touching no numeric or string field are dropped.
        if (evt.getUpdatedNumericFieldCount() > 0 || evt.getUpdatedStringFieldCount() > 0) {
            dataLock_.readLock().lock();
            try {
                accumulatingData_.processRecordUpdate(evt);
            } finally {
                dataLock_.readLock().unlock();
            }
        }
    }

    @Override
    public void addRecord(IRPTRecord record) {
        dataLock_.readLock().lock();
        try {
            // Action 0 is an addition; the buffer stores a copy of the record.
            accumulatingData_.processRecord(record, RPTRecordEvent.EVENT_RECORD_INSERTED);
        } finally {
            dataLock_.readLock().unlock();
        }
    }

    @Override
    public void removeRecord(IRPTRecord record) {
        dataLock_.readLock().lock();
        try {
            // Action 1 is a removal; the record itself is kept, not copied.
            accumulatingData_.processRecord(record, RPTRecordEvent.EVENT_RECORD_REMOVED);
        } finally {
            dataLock_.readLock().unlock();
        }
    }

    protected String getAdditionalFlushDiagnostic() {
        return "Report name \"" + report.getName() + "\"";
    }

    // inner classes

    /**
     * A pair of a RPT record and an action performed on it.
     */
    private static class RecordAndAction {
        // private and protected variables
        IRPTRecord record_;
        int action_;

        // public methods
        public RecordAndAction(IRPTRecord record, int action) {
            this.record_ = record;
            this.action_ = action;
        }
    }

    /**
     * A class that encapsulates all the data associated with an RPTConcurrentBufferedEvent.
     */
    private class BufferedData {
        // private and protected variables
        private ConcurrentMap<Object, RecordAndAction> recordsByIdentifier = new ConcurrentHashMap<Object, RecordAndAction>();
        private ConcurrentMap<Object, RPTDefaultRecordUpdate> updatesByIdentifier = new ConcurrentHashMap<Object, RPTDefaultRecordUpdate>();

        private final BitSet changedFields = new BitSet();

        // public methods
        /*
		 * Constructor for the nested class
		 */
        public BufferedData() {
        }

        /**
         * Merge a record status change
         *
         * @param evt
         *            the event to merge
         */
        public synchronized void processRecordUpdate(IRPTRecordUpdate evt) {
            // An update for a record already buffered as added is folded into that record's copy;
            // for a buffered removal it is discarded.
            RecordAndAction present = recordsByIdentifier.get(evt.getIdentifier());
            // the record already exists, just update the fields of the record
            // without issuing an event for this partial update
            if (present != null) {
                if (present.action_ != RPTRecordEvent.EVENT_RECORD_REMOVED) {
                    ((RPTDefaultRecord) present.record_).updateFieldValues(evt);
                }
            }
            // the record does not exist, cache the update
            // in the buffer
            else {
                RPTDefaultRecordUpdate currentVal = updatesByIdentifier.get(evt.getIdentifier());
                if (currentVal != null) {
                    currentVal.merge(evt);
                } else {
                    // Stores a default-update form so later updates can merge into it.
                    updatesByIdentifier.put(evt.getIdentifier(), evt.createDefaultUpdate());
                }
            }
        }

        /**
         * Merge a record add or deletion.
         */
        public synchronized void processRecord(IRPTRecord record, int action) {
            if (GlobalSystem.getDiagnosticsCenter().isEventDiagnosticsEnabled(this)) {
                if (!diagnosticsEnabled) {
                    diagnosticsEnabled = true;
                }
            } else {
                diagnosticsEnabled = false;
            }

            // Additions are copied so later updates can change fields without touching the
            // caller's record.
            IRPTRecord newRecord = action != RPTRecordEvent.EVENT_RECORD_REMOVED ? new RPTDefaultRecord(record) : record;
            int newAction = action;
            RecordAndAction current = recordsByIdentifier.get(newRecord.getIdentifier());
            // First change for this id supersedes any pending field updates.
            if (current == null) {
                current = new RecordAndAction(newRecord, action);
                recordsByIdentifier.put(newRecord.getIdentifier(), current);
                // remove the update for the record which has been just added or removed
                updatesByIdentifier.remove(newRecord.getIdentifier());
            } else {
                // deletion after addition cancels the buffered addition
                if (newAction == RPTRecordEvent.EVENT_RECORD_REMOVED && current.action_ == RPTRecordEvent.EVENT_RECORD_INSERTED) {
                    recordsByIdentifier.remove(newRecord.getIdentifier());
                } else {
                    // addition after deletion becomes action 2
                    if (newAction == RPTRecordEvent.EVENT_RECORD_INSERTED && current.action_ == RPTRecordEvent.EVENT_RECORD_REMOVED) {
                        // Remove then add becomes action 2, e.g. remove(1) then add(0) is sent as
                        // 2 with the new record.
                        newAction = RPTRecordEvent.EVENT_RECORD_CHANGED;
                    }

                    current.record_ = newRecord;
                    current.action_ = newAction;
                }
            }
        }

        protected IRPTEventContext getEventContext() {
            return eventContext;
        }

        /**
         * Create an event from the data buffered
         *
         * @param source event's source
         * @return a new event
         */
        private RPTConcurrentBufferedRecordsEvent createEvent(Object source) {
            // Arrays are sized once; the loop reads size again, so entries arriving during the
            // iteration could misalign records and actions.
            IRPTRecord[] records = new IRPTRecord[recordsByIdentifier.size()];
            int[] actions = new int[recordsByIdentifier.size()];
            Iterator<RecordAndAction> iterator = recordsByIdentifier.values().iterator();
            for (int i = 0; i < recordsByIdentifier.size(); i++) {
                RecordAndAction recordAndAction = iterator.next();
                records[i] = recordAndAction.record_;
                actions[i] = recordAndAction.action_;
            }
            IRPTRecordUpdate [] updatesArray = updatesByIdentifier.values().toArray(new IRPTRecordUpdate[updatesByIdentifier.size()]);
            return new RPTConcurrentBufferedRecordsEvent(source, getEventContext(),
                        records, actions, updatesArray, changedFields, false);
        }

        public boolean isEmpty() {
            return recordsByIdentifier.size() == 0 && updatesByIdentifier.size() == 0;
        }

        public int size() {
            return recordsByIdentifier.size() + updatesByIdentifier.size();
        }

        public void clear() {
            recordsByIdentifier.clear();
            updatesByIdentifier.clear();
        }
    }
}
