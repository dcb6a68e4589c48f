package com.zalrizo.report.util;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.util.IValueFiller;

/**
 * Implemetors of this interface used by grouping system for fill field values for records.
 * Returned instance can cache internally values filled before parameter new record passed,
 * after new record passed implementor should purge cached values to free memory.
 */
public interface IRPTRecordFieldValueFiller<T extends IRPTRecord> extends IValueFiller {
    /**
     * Sets new record for calculation (fill field values).
     *
     * @param record new record.
     */
    public IValueFiller getInstance(T record);

    /**
     * After this implementor cannot be used longer, until get instance is not called.
     */
    public void purge();
}
