/*
 * Gives empty bodies for all five IRPTFastRecordListener callbacks, so a subclass can override
 * only the callbacks it needs and ignore the rest.
 */
package com.zalrizo.report.fast;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordUpdate;

public class RPTFastRecordListenerAdapter implements IRPTFastRecordListener
{

    @Override
    public void processStateRecord(IRPTRecord rec, long msgIdentity)
    {
    }

    @Override
    public void processRecord(IRPTRecord rec, int recordIndex)
    {
    }

    @Override
    public void processRecordUpdate(IRPTRecordUpdate recUpdate)
    {
    }

    @Override
    public void onRecordFilteredOut(IRPTRecord filteredRec)
    {
    }

    @Override
    public void onReportFlushed(boolean isReportDeleted)
    {
    }
}
