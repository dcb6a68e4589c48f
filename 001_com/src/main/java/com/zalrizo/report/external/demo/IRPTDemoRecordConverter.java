/*
 * Declares how the demo adapter turns parsed table rows into records: a record context built from
 * the header texts and the first data row, then one record per row, plus the event context and
 * record event that carry records to listeners.
 */
package com.zalrizo.report.external.demo;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.record.RPTRecordEventContext;
import com.zalrizo.util.IFieldsMetaData;

import java.util.List;

public interface IRPTDemoRecordConverter
{
    public void setFieldsMetaData(IFieldsMetaData fieldsMetaData);

    public IRPTRecordContext convertContext(List headerList, List valueList);

    public IRPTRecord convertRecord(IRPTRecordContext context, List valueList);

    public RPTRecordEventContext createEventContext(IRPTRecordContext recordContext);

    public RPTRecordEvent createEvent(Object source, RPTRecordEventContext eventContext, IRPTRecord record);
}
