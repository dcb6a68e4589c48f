/*
 * Contract for fetching the report records that match a state query; the call may block and can be
 * interrupted.
 */
package com.zalrizo.util.test.scenario.action;

import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.record.IRPTRecord;

public interface IScenarioReportRecordsAccessor {
	public IRPTRecord[] requestRecords(IRPTStateQuery query) throws RPTException, InterruptedException;
}
