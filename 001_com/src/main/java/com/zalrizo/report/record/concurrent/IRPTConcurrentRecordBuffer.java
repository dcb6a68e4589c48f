package com.zalrizo.report.record.concurrent;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordUpdate;

/**
 * Buffers record adds, removes and field updates between flushes; writers take the read side of a
 * data lock, a flush takes the write side.
 */
interface IRPTConcurrentRecordBuffer {
    /**
     * Adds record to buffer
     *
     * @param iRPTRecord
     */
    void addRecord(IRPTRecord iRPTRecord);

    /**
     * Puts record update to buffer
     *
     * @param iRPTRecordUpdate
     */
    void updateRecord(IRPTRecordUpdate iRPTRecordUpdate);

    /**
     * Removes record from buffer
     *
     * @param iRPTRecord
     */
    void removeRecord(IRPTRecord iRPTRecord);

    /**
     * Returned monitor serializes periodic flushes; hold it without the data lock.
     */
    Object getFlushLock();

    /**
     * Flushes pending changes and returns the report's records taken under the same write lock.
     */
    Object[] flushWhenStateIsRequested();

    /**
     * Start sending events to reports after initialization
     */
    void startSending();

    /**
     * Stop sending events to reports.
     */
    void stopSending();
}
