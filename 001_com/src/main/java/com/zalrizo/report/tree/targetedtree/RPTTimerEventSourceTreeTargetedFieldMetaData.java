package com.zalrizo.report.tree.targetedtree;

import com.zalrizo.report.targeting.IRPTTimerEventSourceTargetedFieldMetaData;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Provides meta data for tree based targeted timer filed
 */
public class RPTTimerEventSourceTreeTargetedFieldMetaData extends RPTTreeTargetedFieldMetaData implements
        IRPTTimerEventSourceTargetedFieldMetaData
{

    /**
     * Specifies counter for generating unique ids
     */
    private static AtomicInteger idCounter = new AtomicInteger();

    /**
     * Timer field metadata whose record field id is generated, never configured.
     */
    public RPTTimerEventSourceTreeTargetedFieldMetaData()
    {
    }

    public RPTTimerEventSourceTreeTargetedFieldMetaData(Object identifier)
    {
        super(identifier);
    }

    /**
     * Generates a unique record field id
     *
     * @return the generated record field id
     */
    private String generateRecordFieldId()
    {
        return "RPTTimerEventSourceTreeTargetedField" + idCounter.incrementAndGet();
    }

    @Override
    public String getRecordFieldId()
    {
        // The id is created on first use and then kept; the counter is shared by all instances, so
        // ids differ, e.g. "RPTTimerEventSourceTreeTargetedField1", then ...2.
        if (recordFieldId_ == null)
        {
            recordFieldId_ = generateRecordFieldId();
        }

        return recordFieldId_;
    }

    /**
     * Ignores the value on purpose, so configuration cannot replace the generated id.
     */
    @Override
    public void setRecordFieldId(String recordFieldId_)
    {
    }

}
