/*
 * Loads a delimited text file into report records and delivers them to one listener per request as
 * state events. requestState creates a RequestStateTask, prepares its RecordLoader in init and
 * runs the load on a new thread. RecordLoader calls process for each row, which builds a record
 * and sends records in batches of 100, and run then sends the remainder as the last batch. When
 * period is positive, a timer repeats init and the load on the same task until the listener is no
 * longer registered, and init skips the load while the file's modification time is unchanged.
 */
package com.zalrizo.report.external.file;

import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTErrorEvent;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.external.RPTExternalAdapter;
import com.zalrizo.report.external.RPTExternalAdapterSpec;
import com.zalrizo.report.record.IRPTMutableRecord;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.record.RPTRecordEventContext;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.BaseFieldMetaData;
import com.zalrizo.util.BaseFieldsMetaData;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.TimerTask;
import com.zalrizo.util.dataloader.IRecordProcessor;
import com.zalrizo.util.dataloader.RecordLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RPTFileAdapter extends RPTExternalAdapter {

    /**
     * Built once from the field metadata; every record the tasks build uses it, and eventContext
     * wraps it.
     */
    private IRPTRecordContext recordContext;

    private IRPTEventContext eventContext;

    private String resourcePath;

    /**
     * Reload interval, passed to the global timer as both delay and repeat; zero or less means the
     * file is read once per request.
     */
    private int period;

    /**
     * Null leaves the loader's own delimiters in place.
     */
    private String delimiters;

    public RPTFileAdapter(RPTExternalAdapterSpec spec, String resourcePath, int period, String delimiters, IFieldsMetaData fieldsMetaData) throws RPTException {
        super(spec);
        this.resourcePath = resourcePath;
        this.period = period;
        this.delimiters = delimiters;
        this.recordContext = RPTUtilityFunctions.createRecordContext(fieldsMetaData);
        this.eventContext = new RPTRecordEventContext(recordContext);
    }

    /**
     * If init fails, the listener has already received an error event before the failure is
     * wrapped in RPTAccessException. On success the first load runs on its own thread, so this
     * returns before any record is sent.
     */
    public void requestState(IRPTEventListener listener, IRPTStateQuery query) throws RPTIllegalListenerException, RPTAccessException {
        final RequestStateTask requestStateTask;
        try {
            requestStateTask = new RequestStateTask(listener);
            requestStateTask.init(query);
        } catch (ResourceLoaderException ex) {
            throw new RPTAccessException(ex);
        }
        startTask(requestStateTask);
        if (period > 0) {
            scheduleRepeat(requestStateTask);
        }
    }

    private void scheduleRepeat(final RequestStateTask requestStateTask) {
        TimerTask timerTask = new TimerTask() {
            protected void onTimerEvent() {
                // Repeats stop once the listener has been removed from the adapter.
                if (!containsListener(requestStateTask.listener)) {
                    cancel();
                    return;
                }
                try {
                    // Reloads keep the request's query, so their state events carry it too.
                    requestStateTask.init(requestStateTask.query);
                    startTask(requestStateTask);
                } catch (ResourceLoaderException ex) {
                    // A failed reload is logged and ends the repeats; init has already sent the
                    // listener an error event.
                    GlobalSystem.getLogFacility().error().write(ex);
                    cancel();
                }
            }
        };
        GlobalSystem.getTimer().schedule(timerTask, period, period);
    }

    private void startTask(RequestStateTask task) {
        // Each load gets a new thread, so neither the caller nor the timer is held while the file
        // is read.
        Thread thread = new Thread(task);
        thread.start();
    }

    private IRPTRecordContext getRecordContext() {
        return recordContext;
    }

    public IRPTEventContext getEventContext() {
        return eventContext;
    }

    /**
     * One task serves one listener for the whole request. The same instance is reset by init and
     * rerun on each timer tick, so its fields carry state between loads.
     */
    private class RequestStateTask implements IRecordProcessor, Runnable {

        private static final int BATCH_SIZE = 100;

        private IRPTEventListener listener;

        private IRPTStateQuery query;

        private RecordLoader loader;

        /**
         * Collects records until BATCH_SIZE is reached or the load ends.
         */
        private List<IRPTRecord> pendingRecords = new ArrayList<IRPTRecord>(BATCH_SIZE);

        /**
         * Marks the next state event as the first of a load; init resets it.
         */
        private boolean firstBatch = true;

        /**
         * Source of record IDs; init resets it, so IDs restart at 0 for every load.
         */
        private long recordCounter = 0;

        /**
         * Kept across loads to detect a file that has not changed.
         */
        private long lastModified = 0;

        /**
         * Maps each file column to a field index in the record context, or to -1 when the metadata
         * lacks the field.
         */
        private int fieldIndexes[];

        public RequestStateTask(IRPTEventListener listener) {
            this.listener = listener;
        }

        /**
         * Synchronized with run, so a timer-driven init waits for a load still running on the same
         * task before resetting its state.
         */
        public synchronized void init(IRPTStateQuery query) throws ResourceLoaderException {
            this.query = query;
            this.firstBatch = true;
            this.recordCounter = 0;
            this.loader = null;
            try {
                long lm = new File(resourcePath).lastModified();
                // File.lastModified gives 0 when the file is missing or unreadable, so that case
                // always builds a loader. Example: the first load sees 1000 and stores it; a later
                // tick that still sees 1000 leaves loader null, so run sends nothing for that
                // tick.
                if (lm == 0 || lm != lastModified) {
                    lastModified = lm;
                    loader = new RecordLoader(resourcePath, this, true, true, true);
                    if (delimiters != null) {
                        loader.setDelimiters(delimiters);
                    }
                }
            } catch (ResourceLoaderException ex) {
                // Sends the pending records as a last batch ahead of the error event, then
                // rethrows to the caller.
                flush(true);
                listener.processEvent(new RPTErrorEvent(RPTFileAdapter.this, ex.getMessage(), null, ex));
                throw ex;
            }
        }

        public synchronized void run() {
            // A null loader means the file is unchanged, so no events are sent.
            if (loader != null) {
                loader.run();
                // Sends what is left as the last batch. After 250 rows this batch holds 50
                // records; after exactly 200 rows it is empty but still marks the end.
                flush(true);
            }
        }

        public void process(String recordId, String action, String[] fieldIds, String[] fieldValues, int lineNumber) {
            // This action is a marker, not a data row.
            if ("END_OF_REPLAY".equals(action)) {
                return;
            }
            pendingRecords.add(buildRecord(fieldIds, fieldValues));
            // Example: with 250 rows, batches go out at rows 100 and 200 with last set to false,
            // and only the first of them is marked first.
            if (pendingRecords.size() == BATCH_SIZE) {
                flush(false);
            }
        }

        private void flush(boolean last) {
            // Each pending record becomes an insert event, and all of them go together in one
            // state event tagged with the request's query.
            RPTEvent events[] = new RPTEvent[pendingRecords.size()];
            int index = 0;
            for (IRPTRecord record : pendingRecords) {
                events[index++] = new RPTRecordEvent(RPTFileAdapter.this, RPTFileAdapter.this.getEventContext(), RPTRecordEvent.EVENT_RECORD_INSERTED, record, false);
            }
            RPTStateEvent event = new RPTStateEvent(RPTFileAdapter.this, events, query, firstBatch, last, false);
            listener.processEvent(event);
            // Cleared after sending, so only the first state event of a load is flagged first.
            firstBatch = false;
            pendingRecords.clear();
        }

        private IRPTRecord buildRecord(String[] fieldIds, String[] fieldValues) {
            IRPTRecord record;
            IRPTRecordContext rc = getRecordContext();
            // The ID is the row's position within the current load, boxed as a Long.
            Object recordId = recordCounter++;
            record = new RPTDefaultRecord(recordId, rc);
            IRPTMutableRecord mutableRecord = (IRPTMutableRecord) record;
            // The column mapping is rebuilt when none exists or when this row has a different
            // number of values than the mapping has entries.
            if (fieldIndexes == null || fieldIndexes.length != fieldValues.length) {
                fieldIndexes = resolveFieldIndexes(rc, fieldIds);
            }
            for (int i = 0; i < fieldValues.length; i++) {
                int j = fieldIndexes[i];
                // Columns whose field is not in the metadata are dropped.
                if (j < 0) continue;
                String t = fieldValues[i];
                if (rc.isFieldNumericAt(j)) {
                    // Null, empty or unparseable numeric text is stored as NaN instead of failing
                    // the row.
                    double v = Double.NaN;
                    try {
                        if (t != null && t.length() > 0) v = Double.valueOf(t);
                    } catch (NumberFormatException e) {
                    }
                    mutableRecord.setNumericFieldValueAt(v, j);
                } else {
                    mutableRecord.setStringFieldValueAt(t, j);
                }
            }
            return record;
        }

        private int[] resolveFieldIndexes(IRPTRecordContext rc, String[] fieldIds) {
            int ii[] = new int[fieldIds.length];
            for (int i = 0; i < fieldIds.length; i++) {
                // A negative index means the metadata has no field with this ID. It is logged with
                // this method's location and kept as -1, so buildRecord skips that column.
                int j = rc.getFieldIndex(fieldIds[i]);
                if (j < 0) {
                    GlobalSystem.getLogFacility().error().write(
                            "Metadata doesn't contain field with ID=" + fieldIds[i] + " at " + new Exception().getStackTrace()[0]);
                }
                ii[i] = j;
            }
            return ii;
        }

    }

    /**
     * Builds an adapter with an empty resource path and no reload period, then registers a
     * listener that prints each event it receives.
     */
    public static void main(String[] args) throws RPTException {
        RPTExternalAdapterSpec spec = new RPTExternalAdapterSpec(null, "test report", new String[] {}, new String[] {});
        BaseFieldsMetaData fmd = new BaseFieldsMetaData(
                new BaseFieldMetaData("Number", 1),
                new BaseFieldMetaData("DiskNumber", 1),
                new BaseFieldMetaData("Name", 3),
                new BaseFieldMetaData("Director", 3));
        RPTFileAdapter adapter = new RPTFileAdapter(spec, "", 0, null, fmd);
        adapter.addListener(new IRPTEventListener() {

            public void processEvent(RPTEvent event) {
                System.out.println(event);
            }
        }, null);
    }
}
