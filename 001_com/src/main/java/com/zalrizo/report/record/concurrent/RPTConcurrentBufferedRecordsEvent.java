package com.zalrizo.report.record.concurrent;

import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.buffered.record.RPTBufferedRecordsEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTRecordExternalizationHelper;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.BitSet;

/**
 * An event denoting multiple RPT record-level changes.
 * <p/>
 * <p>Removed records are externalized by their identifier only.</p>
 */
public class RPTConcurrentBufferedRecordsEvent extends RPTBufferedRecordsEvent {
    // public methods

    /**
     * Create an empty event - Externalizable
     */
    public RPTConcurrentBufferedRecordsEvent() {
        // intentionally blank
    }


    /**
     * Create a new event
     *
     * @param source       source of the event
     * @param eventContext event context
     * @param records      an array of changed records
     * @param actions      an array of action for each record in the 'records' array
     * @param updates      an array of issued updates for records
     * @param filteredOut  a bitset passed to the base event
     * @param has1Filter   a flag passed to the base event
     */
    public RPTConcurrentBufferedRecordsEvent(Object source,
                                             IRPTEventContext eventContext,
                                             IRPTRecord[] records,
                                             int[] actions,
                                             IRPTRecordUpdate[] updates,
                                             BitSet filteredOut,
                                             boolean has1Filter) {
        super(source, eventContext, records, actions, updates, filteredOut, has1Filter);
    }

    /**
     * Removed records carry only their identifier on the wire, so fields and values are not read
     * back.
     */
    @Override
    protected IRPTRecord readRemovedRecord(ObjectInput in, StringBuilder stringBuilder) throws IOException, ClassNotFoundException {
        // Must mirror writeRemovedRecord: one object, the identifier, per removed record.
        Object identifier = in.readObject();
        return new RemovedRecord(identifier);
    }

    @Override
    protected void writeRemovedRecord(ObjectOutput out, IRPTRecord record, RPTRecordExternalizationHelper externalizationHelper) throws IOException {
        // Only the identifier is written; the reader rebuilds a placeholder record from it.
        out.writeObject(record.getIdentifier());
    }
}
