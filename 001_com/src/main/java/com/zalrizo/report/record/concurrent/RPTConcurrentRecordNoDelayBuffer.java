/*
 * Collects record inserts, removals and field updates for one report and merges them per
 * identifier. One background thread, shared by every instance, turns them into separate record
 * events in the order each identifier first arrived. Producers merge under the read lock of
 * dataLock_, then set hasPendingWork on the task's lock and notify. The sending thread walks the
 * registered buffers and calls flushBuffer on each. flushBuffer swaps the accumulating and
 * flushing data under the write lock and fires events after releasing it. A buffer joins the
 * thread's list only after startSending.
 */
package com.zalrizo.report.record.concurrent;

import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.buffered.RPTBufferedElementSpec;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTDefaultRecordUpdate;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.util.GlobalSystem;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.GuardedBy;

class RPTConcurrentRecordNoDelayBuffer implements IRPTConcurrentRecordBuffer {
    /**
     * Producers hold the read lock while merging, and the flush holds the write lock only for the
     * swap. A swap therefore never splits a merge. Many producers can enter at once because the
     * BufferedData methods serialize themselves.
     */
    ReentrantReadWriteLock dataLock_;
    BufferedData accumulatingData_ = new BufferedData();
    /**
     * The two sets trade roles on each non-empty flush. The flushing set is drained and cleared
     * after the write lock is released, ready to become the accumulating set at the next swap.
     */
    BufferedData flushingData_ = new BufferedData();
    /**
     * should be acquired alone, without dataLock, otherwise deadlock may occur
     */
    private final Object flushLock = new Object();

    private boolean diagnosticsEnabled = false;
    private IRPTEventContext eventContext;
    private RPTConcurrentRecordReport<?> report;
    /**
     * Static, so every buffer shares one task and therefore one sending thread.
     */
    private static final SendingTask sharedSendingTask = new SendingTask();
    @Nonnull
    private final SendingTask sendingTask;
    @Nonnull
	private final RPTConcurrentRecordReport.EventSource eventSource;

    // public methods

    /**
     * Constructs a buffer instance.
     *
     * @param spec The element spec associated with this buffer.
     */
    public RPTConcurrentRecordNoDelayBuffer(RPTBufferedElementSpec spec, IRPTEventContext eventContext, RPTConcurrentRecordReport<?> report, RPTConcurrentRecordReport.EventSource eventSource) {
        this.dataLock_ = new ReentrantReadWriteLock();
        this.eventSource = eventSource;
        this.report = report;
        this.eventContext = eventContext;
        sendingTask = sharedSendingTask;
        // Only the first construction starts the thread. Later ones reuse it.
        sendingTask.startThread();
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
        // Until a buffer is registered, the sending thread never flushes it, even though producer
        // calls still accumulate changes and signal the thread.
        sendingTask.addBuffer(this);
    }

    @Override
    public void stopSending() {
        // Changes already buffered stay in accumulatingData_ until some caller flushes directly.
        sendingTask.removeBuffer(this);
    }

    /**
     * This method flushes the buffered events.
     */
    public void flushBuffer() {
        // Serializes flushes with callers that hold the lock obtained from getFlushLock. It must
        // be taken before dataLock_, never while holding it. flushWhenStateIsRequested does not
        // take it itself.
        synchronized (flushLock) {
            flushInternal(false);
        }
    }

    private Object[] flushInternal(boolean flushWhenStateIsRequested) {
        Object[] records = null;
        boolean dataUsedInEvent = false;

        // Example: the accumulating set holds an insert of A and the flushing set is empty. After
        // the swap, producers write into the empty set while this thread fires A.
        dataLock_.writeLock().lock();
        try {
            if (!accumulatingData_.isEmpty()) {
                dataUsedInEvent = true;
                BufferedData dataTemp = accumulatingData_;
                accumulatingData_ = flushingData_;
                flushingData_ = dataTemp;
            }

            // take a snapshot of the report's records when the state is requested
            if (flushWhenStateIsRequested) {
                // The write lock keeps every producer out, so the record snapshot and the swapped
                // changes split at the same point. Changes made before the swap go out in this
                // flush, and later ones in the next.
                records = report.getRecords();
            }
        } finally {
            dataLock_.writeLock().unlock();
        }

        // Events are fired outside the data lock, so listeners never block producers.
        if (dataUsedInEvent) {
        	// fire the events
            flushingData_.fireRPTEvents();
            flushingData_.clear();
        }
        return records;
    }

    /**
     * Buffer a record status change.
     *
     * @param evt the event to buffer
     */
    @Override
    public void updateRecord(IRPTRecordUpdate evt) {
        // An update that changes no numeric or string field is dropped and does not wake the
        // thread.
        if (evt.getUpdatedNumericFieldCount() > 0 || evt.getUpdatedStringFieldCount() > 0) {
            dataLock_.readLock().lock();
            try {
                accumulatingData_.processRecordUpdate(evt);
            } finally {
                dataLock_.readLock().unlock();
            }
            // The flag is set under the task lock, so a wake-up is not lost while the thread is
            // between checking the flag and waiting. Several signals before the thread runs
            // collapse into one pass.
            synchronized (sendingTask.lock) {
                sendingTask.hasPendingWork = true;
                sendingTask.lock.notifyAll();
            }
        }
    }

    @Override
    public void addRecord(IRPTRecord record) {
        dataLock_.readLock().lock();
        try {
            accumulatingData_.processRecord(record, RPTRecordEvent.EVENT_RECORD_INSERTED);
        } finally {
            dataLock_.readLock().unlock();
        }
        synchronized (sendingTask.lock) {
            sendingTask.hasPendingWork = true;
            sendingTask.lock.notifyAll();
        }
    }

    @Override
    public void removeRecord(IRPTRecord record) {
        dataLock_.readLock().lock();
        try {
            accumulatingData_.processRecord(record, RPTRecordEvent.EVENT_RECORD_REMOVED);
        } finally {
            dataLock_.readLock().unlock();
        }
        synchronized (sendingTask.lock) {
            sendingTask.hasPendingWork = true;
            sendingTask.lock.notifyAll();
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
        /**
         * Each identifier in first-arrival order. An identifier can appear twice. For example, an
         * insert of A, then its removal, then a new insert of A appends A twice. Firing removes
         * the map entry on first sight, so later copies are skipped.
         */
        private ConcurrentLinkedQueue<Object> insertionOrder = new ConcurrentLinkedQueue<Object>();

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
            RecordAndAction present = recordsByIdentifier.get(evt.getIdentifier());
            // the record already exists, just update the fields of the record
            // without issuing an event for this partial update
            if (present != null) {
                // An update to a record that is buffered as removed is discarded. Otherwise it is
                // folded into the buffered copy, and no separate update event is produced.
                if (present.action_ != RPTRecordEvent.EVENT_RECORD_REMOVED) {
                    ((RPTDefaultRecord) present.record_).updateFieldValues(evt);
                }
            }
            // the record does not exist, cache the update
            // in the buffer
            else {
                RPTDefaultRecordUpdate currentVal = updatesByIdentifier.get(evt.getIdentifier());
                if (currentVal != null) {
                    // Repeated updates to an absent record merge into one pending update. Three
                    // updates to X before a flush fire as a single update event.
                    currentVal.merge(evt);
                } else {
                    updatesByIdentifier.put(evt.getIdentifier(), evt.createDefaultUpdate());
                    insertionOrder.add(evt.getIdentifier());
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

            // Inserted or changed records are wrapped in a new RPTDefaultRecord, which later
            // updates modify. Removed records keep the caller's object.
            IRPTRecord newRecord = action != RPTRecordEvent.EVENT_RECORD_REMOVED ? new RPTDefaultRecord(record) : record;
            int newAction = action;
            RecordAndAction current = recordsByIdentifier.get(newRecord.getIdentifier());
            if (current == null) {
                current = new RecordAndAction(newRecord, action);
                // The identifier is queued before the map entry is added. Any pending update for
                // it is dropped, so an update followed by an insert of Y fires only the insert.
                insertionOrder.add(newRecord.getIdentifier());
                recordsByIdentifier.put(newRecord.getIdentifier(), current);
                // remove the update for the record which has been just added or removed
                updatesByIdentifier.remove(newRecord.getIdentifier());
            } else {
                // deletion after addition cancels the buffered addition
                if (newAction == RPTRecordEvent.EVENT_RECORD_REMOVED && current.action_ == RPTRecordEvent.EVENT_RECORD_INSERTED) {
                    // An insert followed by a removal before a flush cancels both, and nothing
                    // fires for that identifier.
                    recordsByIdentifier.remove(newRecord.getIdentifier());
                } else {
                    // addition after deletion becomes action 2
                    if (newAction == RPTRecordEvent.EVENT_RECORD_INSERTED && current.action_ == RPTRecordEvent.EVENT_RECORD_REMOVED) {
                        // A removal followed by an insert fires one changed event carrying the new
                        // record. Any other pair simply keeps the newer record and action, so a
                        // change followed by a removal fires a removal.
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
            insertionOrder.clear();
        }

        public void fireRPTEvents() {
            for (Object identifier : insertionOrder) {
                // Removing the entry makes a repeated identifier in the queue fire at most once. A
                // buffered record takes precedence over a pending update.
                RecordAndAction recordAndAction = recordsByIdentifier.remove(identifier);
                if (recordAndAction != null) {
                    eventSource.fireRPTEvent(new RPTRecordEvent(report, getEventContext(), recordAndAction.action_, recordAndAction.record_, false));
                } else {
                    RPTDefaultRecordUpdate rptDefaultRecordUpdate = updatesByIdentifier.remove(identifier);
                    if (rptDefaultRecordUpdate != null) {
                        eventSource.fireRPTEvent(new RPTRecordEvent(report, getEventContext(), rptDefaultRecordUpdate, false));
                    }
                }
            }
        }
    }

    static class SendingTask implements Runnable {
        /**
         * Copy-on-write: addBuffer and removeBuffer build a new list and swap the volatile
         * reference. The sending thread iterates a list that never changes under it, without
         * locking.
         */
        @Nonnull
        private volatile List<RPTConcurrentRecordNoDelayBuffer> buffers = new ArrayList<RPTConcurrentRecordNoDelayBuffer>();
        @Nonnull
        private final Object lock = new Object();
        /**
         * Read and written only inside the synchronized startThread.
         */
        private boolean threadStarted = false;

        @GuardedBy("eventsAccumulatedNotificationLock_")
        private boolean hasPendingWork = false;

        @Override
        public void run() {
            Thread.currentThread().setName("Concurrent record reports sending thread");
            while (true) {
                try {
                    List<RPTConcurrentRecordNoDelayBuffer> buffers = this.buffers;
                    synchronized (lock) {
                        // The loop guards against spurious wake-ups. The flag is cleared before
                        // the scan, so a signal that arrives during the scan causes another pass.
                        while (!hasPendingWork) {
                            lock.wait();
                        }
                        hasPendingWork = false;
                    }

                    for (int i = 0; i < buffers.size(); i++) {
                        RPTConcurrentRecordNoDelayBuffer reportBuffer = buffers.get(i);
                        try {
                            // A buffer with nothing accumulated is skipped without taking
                            // flushLock.
                            if (!reportBuffer.accumulatingData_.isEmpty()) {
                                reportBuffer.flushBuffer();
                            }
                        } catch (Exception e) {
                            GlobalSystem.getLogFacility().error().write("Cannot send accumulated events for the report = " + reportBuffer.report.getName());
                            GlobalSystem.getLogFacility().error().write(e);
                        }
                    }

                } catch (Throwable t) {
                    GlobalSystem.getLogFacility().error().write(t);
                }
            }
        }

        private synchronized void addBuffer(RPTConcurrentRecordNoDelayBuffer buffer) {
            List<RPTConcurrentRecordNoDelayBuffer> newBuffers = new ArrayList<RPTConcurrentRecordNoDelayBuffer>(buffers);
            newBuffers.add(buffer);
            this.buffers = newBuffers;
        }

        private synchronized void removeBuffer(RPTConcurrentRecordNoDelayBuffer buffer) {
            List<RPTConcurrentRecordNoDelayBuffer> newBuffers = new ArrayList<RPTConcurrentRecordNoDelayBuffer>(buffers);
            newBuffers.remove(buffer);
            this.buffers = newBuffers;
        }

        private synchronized void startThread() {
            if (!threadStarted) {
                // The executor is not kept and run has no exit, so this single thread serves every
                // buffer for the rest of the process.
                Executor executor = Executors.newSingleThreadExecutor();
                executor.execute(this);
                threadStarted = true;
            }
        }
    }

}
