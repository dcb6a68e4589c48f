/*
 * Holds one connection's timing statistics as a fixed set of named records, each a nanosecond or
 * millisecond ExecStatsRecord. Every record is both a final field, reached through its own getter
 * by the code that measures it, and an entry in the records array, which reset, report and
 * getAllRecords walk in array order. The copy constructor, used by clone, rebuilds both from the
 * source's records in the same order. A new record must be declared here, created at the same
 * array position in both constructors, and given a getter.
 */
package com.zalrizo.eltrader.engine.stats;

import com.zalrizo.util.execstats.ExecStatsRecord;
import com.zalrizo.util.execstats.ExecStatsRecordMillis;
import com.zalrizo.util.execstats.ExecStatsRecordNanos;

/**
 * Implements Cloneable, but clone below builds through the copy constructor rather than
 * Object.clone, so the copy's final fields and array are assigned by a constructor.
 */
public final class ELTConnectionStats implements Cloneable {

    private final ExecStatsRecordNanos inTableWriteTimeRecord;
    private final ExecStatsRecordNanos outTableWriteTimeRecord;
    private final ExecStatsRecordNanos pendTableWriteTimeRecord;
    private final ExecStatsRecordNanos sessionInfoTableUpdateTimeRecord;
    private final ExecStatsRecordNanos parsingTimeRecord;
    private final ExecStatsRecordNanos formattingTimeRecord;
    private final ExecStatsRecordNanos socketWritingTimeRecord;
    /**
     * One of four records created with createMillisRecord, along with the three MQGate reading and
     * queue-sitting records; the rest are nanosecond records. Each field's declared type must
     * match the factory used for it, or the assignment inside the array initializer does not
     * compile.
     */
    private final ExecStatsRecordMillis outOfProcessTravelTimeRecord;
    private final ExecStatsRecordNanos fromParsingToPublishTimeRecord;
    private final ExecStatsRecordNanos inSendingQueueTimeRecord;
    private final ExecStatsRecordNanos validationTimeRecord;
    private final ExecStatsRecordNanos inProcessSendingTotalTimeRecord;
    private final ExecStatsRecordNanos inProcessReceivingTotalTimeRecord;
    private final ExecStatsRecordNanos cppSendingTimeRecord;
    private final ExecStatsRecordNanos cppToJavaBridgeTimeRecord;
    private final ExecStatsRecordNanos replyTimeRecord;
    private final ExecStatsRecordMillis mqGateReadingFromMqTimeRecord;
    /**
     * Nanosecond record for the reading step alone, unlike its millisecond neighbours, whose spans
     * start at the put timestamp or at the start of reading.
     */
    private final ExecStatsRecordNanos mqGatePureReadingFromMqTimeRecord;
    private final ExecStatsRecordMillis mqMessageSittingInQueueTimeRecord;
    private final ExecStatsRecordMillis mqGatePutToEndReadingFromMqTimeRecord;
    private final ExecStatsRecordNanos mqGateTotalMqMessageProcessingTimeRecord;
    private final ExecStatsRecordNanos mqGateTotalFixMessageProcessingTimeRecord;
    private final ExecStatsRecordNanos mqGateReconnectToWriteQueueTimeRecord;
    private final ExecStatsRecordNanos mqGateEncodingMessageForPutToMqQueueTimeRecord;
    private final ExecStatsRecordNanos mqGatePutToMqQueueTimeRecord;
    private final ExecStatsRecordNanos mqGatePersistLastProcessedMessageIdTimeRecord;
    private final ExecStatsRecordNanos mqGateReadQueueMessageControllerTimeRecord;
    private final ExecStatsRecordNanos mqGateWriteQueueMessageControllerTimeRecord;
    private final ExecStatsRecordNanos engineManagerAuthenticationTimeRecord;
    private final ExecStatsRecordNanos connectionAuthenticationTimeRecord;
    private final ExecStatsRecordNanos updateInProcessDirectSubscribersTimeRecord;
    private final ExecStatsRecordNanos updateOutOfProcessDirectSubscribersTimeRecord;
    private final ExecStatsRecordNanos updateEventServiceSubscribersTimeRecord;

    /**
     * Holds every record field exactly once and is never reassigned after construction. Its
     * element order, not the field declaration order above, decides the sequence used by reset,
     * report and getAllRecords.
     */
    private final ExecStatsRecord<?>[] records;

    /**
     * Each array element is an assignment expression whose value is the new record, so one pass
     * both sets the final field and stores the same object in records. Since fields are assigned
     * only inside the array, no field can be left out of it, and the compiler rejects a
     * constructor that skips one. Labels starting with two spaces and an asterisk sit right after
     * the total they break down, so moving an entry changes which total it follows.
     */
    public ELTConnectionStats() {
        records = new ExecStatsRecord[] {
                cppSendingTimeRecord = ExecStatsRecord.createNanosRecord("Total sending from C++"),
                cppToJavaBridgeTimeRecord = ExecStatsRecord.createNanosRecord("  * Cpp to Java bridge time"),
                outOfProcessTravelTimeRecord = ExecStatsRecord.createMillisRecord("Out-of process travel time"),
                inProcessSendingTotalTimeRecord = ExecStatsRecord.createNanosRecord( "Total in-process sending (including writing to socket but excluding out-of process travel time)"),
                pendTableWriteTimeRecord = ExecStatsRecord.createNanosRecord("  * Writing to PEND table"),
                inSendingQueueTimeRecord = ExecStatsRecord.createNanosRecord("  * Time message was waiting in sending queue."),
                outTableWriteTimeRecord = ExecStatsRecord.createNanosRecord("  * Writing to OUT table"),
                formattingTimeRecord = ExecStatsRecord.createNanosRecord("  * FIX formatting (excluding writing to socket)"),
                socketWritingTimeRecord = ExecStatsRecord.createNanosRecord("  * Writing to socket"),
                inProcessReceivingTotalTimeRecord = ExecStatsRecord.createNanosRecord( "Total in-process receiving (including parsing but excluding publishing time)"),
                parsingTimeRecord = ExecStatsRecord.createNanosRecord("  * FIX parsing (including reading from socket)"),
                inTableWriteTimeRecord = ExecStatsRecord.createNanosRecord("  * Writing to IN table"),
                fromParsingToPublishTimeRecord = ExecStatsRecord.createNanosRecord( "  * From parsing to publish (excluding parsing and excluding publishing time)"),
                sessionInfoTableUpdateTimeRecord = ExecStatsRecord.createNanosRecord("SessionInfo table update" ),
                validationTimeRecord = ExecStatsRecord.createNanosRecord( "Message validation"),
                replyTimeRecord = ExecStatsRecord.createNanosRecord("Reply time"),
                mqGateReadingFromMqTimeRecord = ExecStatsRecord.createMillisRecord("MQGate: " +
                        "" + "Time between either MQ message put timestamp or when reading started to the moment engine finished reading it out from the queue"),
                mqGatePureReadingFromMqTimeRecord = ExecStatsRecord.createNanosRecord("MQGate: " + "Time of MQ message reading out from the queue"),
                mqMessageSittingInQueueTimeRecord = ExecStatsRecord.createMillisRecord("MQGate: " + "Time of MQ message sitting in queue before engine started reading it out"),
                mqGatePutToEndReadingFromMqTimeRecord = ExecStatsRecord.createMillisRecord("MQGate: " + "Time between MQ message put timestamp to the moment engine finished reading it out from the queue"),
                mqGateTotalMqMessageProcessingTimeRecord = ExecStatsRecord.createNanosRecord("MQGate: " +
                        "Time between MQ message was read out of the queue and to the moment when engine's sendMessage() call returned"),
                mqGateTotalFixMessageProcessingTimeRecord = ExecStatsRecord.createNanosRecord("MQGate: " + "Total time of FIX message processing"),
                mqGateReconnectToWriteQueueTimeRecord = ExecStatsRecord.createNanosRecord("MQGate: " + "Time spent on reconnecting to write queue"),
                mqGateEncodingMessageForPutToMqQueueTimeRecord = ExecStatsRecord.createNanosRecord("MQGate: " + "encoding FIX message into string for MQQueue.put call"),
                mqGatePutToMqQueueTimeRecord = ExecStatsRecord.createNanosRecord("MQGate: " +  "Time spent in MQQueue.put call"),
                mqGatePersistLastProcessedMessageIdTimeRecord = ExecStatsRecord.createNanosRecord("MQGate: " +  "Time spent persisting last processed FIX message's ID."),
                mqGateReadQueueMessageControllerTimeRecord = ExecStatsRecord.createNanosRecord("MQGate: " +  "Time spent filtering messages by read queue message controller"),
                mqGateWriteQueueMessageControllerTimeRecord = ExecStatsRecord.createNanosRecord("MQGate: " + "Time spent filtering messages by write queue message controller"),
                engineManagerAuthenticationTimeRecord = ExecStatsRecord.createNanosRecord("Engine Manager Authorization" ),
                connectionAuthenticationTimeRecord = ExecStatsRecord.createNanosRecord("Connection Authorization" ),
                updateInProcessDirectSubscribersTimeRecord = ExecStatsRecord.createNanosRecord("Updating in-process direct subscribers" ),
                updateOutOfProcessDirectSubscribersTimeRecord = ExecStatsRecord.createNanosRecord("Updating out-of-process direct subscribers" ),
                updateEventServiceSubscribersTimeRecord = ExecStatsRecord.createNanosRecord("Updating event service subscribers" ),
        };
    }

    @Override
    public Object clone() {
        // Object.clone would copy field by field, leaving the copy's final fields and records
        // array pointing at the source's objects; the copy constructor gives the copy its own
        // array and fields.
        return new ELTConnectionStats(this);
    }

    /**
     * Sets each field from makeClone on the matching record of that, in exactly the no-argument
     * constructor's order, so the copy lists its records in the same sequence. A null argument
     * throws NullPointerException on the first field access.
     */
    public ELTConnectionStats(ELTConnectionStats that) {
        records = new ExecStatsRecord[] {
                cppSendingTimeRecord = that.cppSendingTimeRecord.makeClone(),
                cppToJavaBridgeTimeRecord = that.cppToJavaBridgeTimeRecord.makeClone(),
                outOfProcessTravelTimeRecord = that.outOfProcessTravelTimeRecord.makeClone(),
                inProcessSendingTotalTimeRecord = that.inProcessSendingTotalTimeRecord.makeClone(),
                pendTableWriteTimeRecord = that.pendTableWriteTimeRecord.makeClone(),
                inSendingQueueTimeRecord = that.inSendingQueueTimeRecord.makeClone(),
                outTableWriteTimeRecord = that.outTableWriteTimeRecord.makeClone(),
                formattingTimeRecord = that.formattingTimeRecord.makeClone(),
                socketWritingTimeRecord = that.socketWritingTimeRecord.makeClone(),
                inProcessReceivingTotalTimeRecord = that.inProcessReceivingTotalTimeRecord.makeClone(),
                parsingTimeRecord = that.parsingTimeRecord.makeClone(),
                inTableWriteTimeRecord = that.inTableWriteTimeRecord.makeClone(),
                fromParsingToPublishTimeRecord = that.fromParsingToPublishTimeRecord.makeClone(),
                sessionInfoTableUpdateTimeRecord = that.sessionInfoTableUpdateTimeRecord.makeClone(),
                validationTimeRecord = that.validationTimeRecord.makeClone(),
                replyTimeRecord = that.replyTimeRecord.makeClone(),
                mqGateReadingFromMqTimeRecord = that.mqGateReadingFromMqTimeRecord.makeClone(),
                mqGatePureReadingFromMqTimeRecord = that.mqGatePureReadingFromMqTimeRecord.makeClone(),
                mqMessageSittingInQueueTimeRecord = that.mqMessageSittingInQueueTimeRecord.makeClone(),
                mqGatePutToEndReadingFromMqTimeRecord = that.mqGatePutToEndReadingFromMqTimeRecord.makeClone(),
                mqGateTotalMqMessageProcessingTimeRecord = that.mqGateTotalMqMessageProcessingTimeRecord.makeClone(),
                mqGateTotalFixMessageProcessingTimeRecord = that.mqGateTotalFixMessageProcessingTimeRecord.makeClone(),
                mqGateReconnectToWriteQueueTimeRecord = that.mqGateReconnectToWriteQueueTimeRecord.makeClone(),
                mqGateEncodingMessageForPutToMqQueueTimeRecord = that.mqGateEncodingMessageForPutToMqQueueTimeRecord.makeClone(),
                mqGatePutToMqQueueTimeRecord = that.mqGatePutToMqQueueTimeRecord.makeClone(),
                mqGatePersistLastProcessedMessageIdTimeRecord = that.mqGatePersistLastProcessedMessageIdTimeRecord.makeClone(),
                mqGateReadQueueMessageControllerTimeRecord = that.mqGateReadQueueMessageControllerTimeRecord.makeClone(),
                mqGateWriteQueueMessageControllerTimeRecord = that.mqGateWriteQueueMessageControllerTimeRecord.makeClone(),
                engineManagerAuthenticationTimeRecord = that.engineManagerAuthenticationTimeRecord.makeClone(),
                connectionAuthenticationTimeRecord = that.connectionAuthenticationTimeRecord.makeClone(),
                updateInProcessDirectSubscribersTimeRecord = that.updateInProcessDirectSubscribersTimeRecord.makeClone(),
                updateOutOfProcessDirectSubscribersTimeRecord = that.updateOutOfProcessDirectSubscribersTimeRecord.makeClone(),
                updateEventServiceSubscribersTimeRecord = that.updateEventServiceSubscribersTimeRecord.makeClone(),
        };
    }

    public ExecStatsRecord<?>[] getAllRecords() {
        // Returns a shallow copy of the array: callers may reorder or overwrite entries without
        // touching this object's array, but the elements are the same record objects, so resetting
        // or updating one through the result changes these statistics.
        return (ExecStatsRecord[])records.clone();
    }

    public void reset() {
        // Covers all 33 records, since the constructors place every field in records.
        for (ExecStatsRecord record: records) {
            record.reset();
        }
    }

    public ExecStatsRecordNanos getInTableWriteTimeRecord() {
        return inTableWriteTimeRecord;
    }

    public ExecStatsRecordNanos getOutTableWriteTimeRecord() {
        return outTableWriteTimeRecord;
    }

    public ExecStatsRecordNanos getPendTableWriteTimeRecord() {
        return pendTableWriteTimeRecord;
    }

    public ExecStatsRecordNanos getSessionInfoTableUpdateTimeRecord() {
        return sessionInfoTableUpdateTimeRecord;
    }

    public ExecStatsRecordNanos getParsingTimeRecord() {
        return parsingTimeRecord;
    }

    public ExecStatsRecordNanos getFormattingTimeRecord() {
        return formattingTimeRecord;
    }

    public ExecStatsRecordNanos getSocketWritingTimeRecord() {
        return socketWritingTimeRecord;
    }

    /**
     * One of the four millisecond-typed records; the getters around it return nanosecond records.
     */
    public ExecStatsRecordMillis getOutOfProcessTravelTimeRecord() {
        return outOfProcessTravelTimeRecord;
    }

    public ExecStatsRecordNanos getFromParsingToPublishTimeRecord() {
        return fromParsingToPublishTimeRecord;
    }

    public ExecStatsRecordNanos getInSendingQueueTimeRecord() {
        return inSendingQueueTimeRecord;
    }

    public ExecStatsRecordNanos getValidationTimeRecord() {
        return validationTimeRecord;
    }

    /**
     * Returns cppSendingTimeRecord; this getter, like the three MQGate controller and persist
     * getters below, lacks the Record suffix, so search for it by this exact name.
     */
    public ExecStatsRecordNanos getCppSendingTime() {
        return cppSendingTimeRecord;
    }

    public ExecStatsRecordNanos getCppToJavaBridgeTimeRecord() {
        // In records order this is the sub-item right after the C++ sending total.
        return cppToJavaBridgeTimeRecord;
    }

    //  This record does not include out-of-process time.
    public ExecStatsRecordNanos getInProcessSendingTotalTimeRecord() {
        // In records order this total is followed by its five sub-items: PEND table write,
        // sending-queue wait, OUT table write, FIX formatting and socket writing.
        return inProcessSendingTotalTimeRecord;
    }

    // Does not include publishing time
    public ExecStatsRecordNanos getInProcessReceivingTotalTimeRecord() {
        // In records order this total is followed by its three sub-items: FIX parsing, IN table
        // write, and the gap from parsing to publish.
        return inProcessReceivingTotalTimeRecord;
    }

    public ExecStatsRecordNanos getReplyTimeRecord() {
        return replyTimeRecord;
    }

    /**
     * Millisecond record, like the sitting-in-queue and put-to-end-of-reading records below; the
     * pure reading record between them is in nanoseconds.
     */
    public ExecStatsRecordMillis getMqGateReadingFromMqTimeRecord() {
        return mqGateReadingFromMqTimeRecord;
    }

    public ExecStatsRecordNanos getMqGatePureReadingFromMqTimeRecord() {
        return mqGatePureReadingFromMqTimeRecord;
    }

    public ExecStatsRecordMillis getMqMessageSittingInQueueTimeRecord() {
        return mqMessageSittingInQueueTimeRecord;
    }

    public ExecStatsRecordMillis getMqGatePutToEndReadingFromMqTimeRecord() {
        return mqGatePutToEndReadingFromMqTimeRecord;
    }

    public ExecStatsRecordNanos getMqGateTotalMqMessageProcessingTimeRecord() {
        return mqGateTotalMqMessageProcessingTimeRecord;
    }

    public ExecStatsRecordNanos getMqGateTotalFixMessageProcessingTimeRecord() {
        return mqGateTotalFixMessageProcessingTimeRecord;
    }

    public ExecStatsRecordNanos getMqGateReconnectToWriteQueueTimeRecord() {
        return mqGateReconnectToWriteQueueTimeRecord;
    }

    public ExecStatsRecordNanos getMqGateEncodingMessageForPutToMqQueueTimeRecord() {
        return mqGateEncodingMessageForPutToMqQueueTimeRecord;
    }

    public ExecStatsRecordNanos getMqGatePutToMqQueueTimeRecord() {
        return mqGatePutToMqQueueTimeRecord;
    }

    public ExecStatsRecordNanos getMqGatePersistLastProcessedMessageIdTime() {
        return mqGatePersistLastProcessedMessageIdTimeRecord;
    }

    public ExecStatsRecordNanos getMqGateReadQueueMessageControllerTime() {
        return mqGateReadQueueMessageControllerTimeRecord;
    }

    public ExecStatsRecordNanos getMqGateWriteQueueMessageControllerTime() {
        return mqGateWriteQueueMessageControllerTimeRecord;
    }

    public ExecStatsRecordNanos getEngineManagerAuthenticationTimeRecord() {
        return engineManagerAuthenticationTimeRecord;
    }

    public ExecStatsRecordNanos getConnectionAuthenticationTimeRecord() {
        return connectionAuthenticationTimeRecord;
    }

    public ExecStatsRecordNanos getUpdateInProcessDirectSubscribersTimeRecord() {
        return updateInProcessDirectSubscribersTimeRecord;
    }

    public ExecStatsRecordNanos getUpdateOutOfProcessDirectSubscribersTimeRecord() {
        return updateOutOfProcessDirectSubscribersTimeRecord;
    }

    public ExecStatsRecordNanos getUpdateEventServiceSubscribersTimeRecord() {
        return updateEventServiceSubscribersTimeRecord;
    }

    /**
     * Concatenates the reportState output of each record in array order, passing prefix and
     * resetRequested unchanged. Records with a count of zero are skipped entirely, so an idle
     * connection yields an empty string, and a true resetRequested never reaches those records
     * through this call; reset covers every record.
     */
    public String report(String prefix, boolean resetRequested) {
        StringBuilder reporter = new StringBuilder();
        for (ExecStatsRecord record: records) {
            if (record.getCount() != 0) {
                reporter.append(record.reportState(prefix, resetRequested));
            }
        }
        return reporter.toString();
    }
}
