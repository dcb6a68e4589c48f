/*
 * Metadata for a targeted table field fed by a timer event source. Its record field id is
 * generated on first request rather than set from outside.
 */
package com.zalrizo.report.table.targetedtable;

import com.zalrizo.report.targeting.IRPTTimerEventSourceTargetedFieldMetaData;

import java.util.concurrent.atomic.AtomicInteger;

public class RPTTimeEventSourceTargetedTableFieldMetaData extends RPTTargetedTableFieldMetaData implements IRPTTimerEventSourceTargetedFieldMetaData{
    /**
     * Shared by all instances and incremented atomically, so generated ids differ within one run;
     * for example, the first three end in 1, 2 and 3.
     */
    private static AtomicInteger idCounter = new AtomicInteger();

    public RPTTimeEventSourceTargetedTableFieldMetaData() {
    }

    public RPTTimeEventSourceTargetedTableFieldMetaData(Object identifier) {
        super(identifier);
    }

    @Override
    public String getRecordFieldId() {
        if (recordFieldId_ == null) {
            recordFieldId_ = generateRecordFieldId();
        }
        return recordFieldId_;
    }

    private String generateRecordFieldId() {
        return "RPTTimeEventSourceTargetedTableField" + String.valueOf(idCounter.incrementAndGet());
    }

    @Override
    public void setRecordFieldId(String recordFieldId) {
        // the record field id is always generated, so it is never set from outside
    }
}
