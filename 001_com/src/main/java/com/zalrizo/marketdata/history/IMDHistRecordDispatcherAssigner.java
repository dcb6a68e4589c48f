/*
 * Contract for picking, for each history record, one dispatcher from the array handed to
 * initialize.
 */
package com.zalrizo.marketdata.history;

import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.util.IEventDispatcher;
import com.zalrizo.util.xml.XMLData;

public interface IMDHistRecordDispatcherAssigner {
    void initialize(XMLData cfg, IEventDispatcher<RPTDefaultRecord>[] dispatchers);
    IEventDispatcher<RPTDefaultRecord> getRecordProcessor(RPTDefaultRecord inputRecord);
}
