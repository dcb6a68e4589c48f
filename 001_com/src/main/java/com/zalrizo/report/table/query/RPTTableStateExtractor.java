/*
 * Builds the initial state for a table record set query. extractState asks the query for its
 * record acceptor, configured with the event source's spec, and then, if the source holds records,
 * walks them in iterator order. Each accepted record becomes a record-inserted table event and is
 * reported through onRecordAcceptedForState. The collected events are converted to state events
 * and handed to the listener one by one.
 */
package com.zalrizo.report.table.query;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTStateExtractor;
import com.zalrizo.report.IRPTStateExtractorHelper;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordHolder;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.table.RPTTableEvent;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.GlobalSystem;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * State extractor for RPTTableRecordSetStateQuery.
 */
public class RPTTableStateExtractor implements IRPTStateExtractor {
    private RPTTableRecordSetStateQuery query;
    /**
     * Only silences the log entry written when the event source is not a record holder; acceptor
     * configuration errors are still logged.
     */
    private boolean suppressSourceErrors;
    
    public RPTTableStateExtractor(RPTTableRecordSetStateQuery query) {
        this(query, false);
    }

    public RPTTableStateExtractor(RPTTableRecordSetStateQuery query, boolean suppressSourceErrors) {
        if (query == null)
            throw new IllegalArgumentException("Query cannot be null.");

        this.query = query;
        this.suppressSourceErrors = suppressSourceErrors;
    }

    /**
     * Extracts initial state from the event source using limit in initialStateRecordLimit.
     * Errors are output only if suppressSourceErrors = false.
     */
    public void extractState(IRPTEventListener listener, IRPTStateExtractorHelper helper) {
        IRPTTableRecordAcceptor acceptor = null;
        try {
            // The query updates an expression acceptor with this spec before returning it. If that
            // fails, the error is logged and extraction carries on.
            acceptor = query.getRecordAcceptor(((IRPTElement) helper.getEventSource()).getSpec());
        } catch (RPTAccessException ex) {
            GlobalSystem.getLogFacility().error().write("Cannot configure record acceptor with source spec. State may not come.");
            GlobalSystem.getLogFacility().error().write(ex);
        }

        if (helper.getEventSource() instanceof IRPTRecordHolder) {
            RPTStateEvent[] events = createRecordsState(acceptor, (IRPTRecordHolder) helper.getEventSource());
            for (int i = 0; i < events.length; ++i) {
                listener.processEvent(events[i]);
            }
        } else if (!suppressSourceErrors) {
            GlobalSystem.getLogFacility().error().write("Cannot extract state from event source:\n" + helper.getEventSource());
        }
    }

    /**
     * Constructs records state using acceptor and initial state limit. The records state is then converted into
     * start state events as it is considered to be an initial state.
     */
    protected RPTStateEvent[] createRecordsState(IRPTTableRecordAcceptor acceptor, IRPTRecordHolder recordHolder) {
        ArrayList eventsList = new ArrayList();

        // A limit of zero means every record is considered; the query's constructor turns negative
        // limits into zero.
        if (query.getInitialStateRecordLimit() > 0) {
            // Only the last records by position qualify, e.g. 10 records with limit 3 give from =
            // 7, so indexes 7 to 9 are checked. If the limit exceeds the count, from is negative
            // and all records qualify.
            int from = recordHolder.getRecordCount() - query.getInitialStateRecordLimit();
            int index = 0;
            for (Iterator someRecords = recordHolder.iterator(); someRecords.hasNext();) {
                IRPTRecord currentRecord = (IRPTRecord) someRecords.next();
                // The index grows for every record, accepted or not, so the window is by position
                // and the acceptor may yield fewer records than the limit.
                boolean validRecordPosition = index++ >= from;
                if (validRecordPosition && acceptor.acceptRecord(currentRecord)) {
                    eventsList.add(new RPTTableEvent(recordHolder, RPTRecordEvent.EVENT_RECORD_INSERTED, currentRecord, true));
                    onRecordAcceptedForState(currentRecord);
                }
            }
        } else {
            for (Iterator someRecords = recordHolder.iterator(); someRecords.hasNext();) {
                IRPTRecord currentRecord = (IRPTRecord) someRecords.next();
                if (acceptor.acceptRecord(currentRecord)) {
                    eventsList.add(new RPTTableEvent(recordHolder, RPTRecordEvent.EVENT_RECORD_INSERTED, currentRecord, true));
                    onRecordAcceptedForState(currentRecord);
                }
            }
        }

        return RPTUtilityFunctions.convertEventsToStateEvents(recordHolder, query, eventsList, true);
    }

    /**
     * Callback for processing an accepted record. To modify a behaviour, create a subclass and overwrite this method.
     */
    protected void onRecordAcceptedForState(IRPTRecord record) {
        // By default the query adds the record to its filter when that filter is an event filter
        // element.
        query.onRecordAcceptedForState(record);
    }
}
